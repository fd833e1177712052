/*
 * Process-wide setup in onCreate schedules ROM cleanup and clears partial downloads. It then sets
 * the keep_online_files preference from free storage, registers a receiver for USB attach and
 * detach broadcasts, and creates the shared SoundPlayer, which activities read through
 * getApplication and which is preloaded on a background thread.
 */
package net.pelrodex.arcade;

import compat.CompatHelper;

import app.arcade.callbacks.InputDeviceManager;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import usb.UsbDeviceReceiver;

import app.input.RomsCleanup;
import app.input.DeviceUtils;
import app.input.SoundPlayer;

public class SegaApplication extends Application {

  public SoundPlayer audioPlayer;

  public InputDeviceManager inputDeviceManager;

  @Override public final void onCreate() {
    super.onCreate();
    RomsCleanup.scheduleRomsCleanup(this);
    DeviceUtils.clearPartialDownloads(this);
    // Default keep-online-files to on with more than 3 GiB available; turn it off below 1 GiB
    SharedPreferences prefs = getApplicationContext().getSharedPreferences("emulation_settings", Context.MODE_PRIVATE);
    long freeStorage = DeviceUtils.availableBytes(this);
    if (!prefs.contains("keep_online_files")) {
      // Example: with 2 GiB free, a new install starts with the option off; an existing setting is
      // only ever forced off, below 1 GiB, and never forced on.
      prefs.edit().putBoolean("keep_online_files", freeStorage > 3L << 30).apply();
    } else if (freeStorage < 1L << 30) {
      prefs.edit().putBoolean("keep_online_files", false).apply();
    }
    InputDeviceManager usbManager = new InputDeviceManager(this);
    inputDeviceManager = usbManager;
    // The registered flag prevents registering the same receiver twice.
    if (!usbManager.registered) {
      IntentFilter filter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED");
      filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
      UsbDeviceReceiver receiver = (UsbDeviceReceiver) usbManager.receiver;
      Context context = (Context) usbManager.context;
      // API 33 and later register through the compat helper; older versions register directly.
      if (Build.VERSION.SDK_INT >= 33) {
        CompatHelper.registerReceiver(context, receiver, filter);
      } else {
        context.registerReceiver(receiver, filter);
      }
      usbManager.registered = true;
    }
    usbManager.start();
    audioPlayer = new SoundPlayer(this);
    // Load the sound effects off the main thread
    Thread preloadThread = new Thread(new androidx.activity.DeferredTask(14, audioPlayer), "arcade-sfx-preload");
    // Priority 4 is one below Thread.NORM_PRIORITY.
    preloadThread.setPriority(4);
    preloadThread.start();
  }
}
