/*
 * Maps a value to one field chosen by fieldKind: a file name, a USB device name, or an
 * input-device name, USB description or key. The name and description are lowercased with
 * Locale.ROOT, so results do not change with the device language.
 */
package app.input;

import android.hardware.usb.UsbDevice;

import java.io.File;
import java.util.Locale;
import java.util.function.Function;

public final class DeviceFieldExtractor implements Function {
   public final int fieldKind;

   public DeviceFieldExtractor(int fieldKind) {
      this.fieldKind = fieldKind;
   }

   @Override
   public final Object apply(Object value) {
      switch (this.fieldKind) {
         case 0:
            return ((File)value).getName();
         case 1:
            return ((UsbDevice)value).getDeviceName();
         case 2:
            return ((InputDeviceInfo)value).name.toLowerCase(Locale.ROOT);
         case 3:
            return InputDeviceInfo.describeUsb((UsbDevice)value).toLowerCase(Locale.ROOT);
         // Kind 4 and any unmatched kind return deviceKey unchanged.
         default:
            return ((InputDeviceInfo)value).deviceKey;
      }
   }
}
