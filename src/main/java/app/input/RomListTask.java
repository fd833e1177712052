/*
 * One Runnable whose kind picks the job. The jobs are: reveal the library after startup, count
 * frames for the FPS readout, scroll to the selection, delete the online-roms folder, refresh
 * menus, scan the ROM assets, start gamepad input, or recompute the menu offset. Kinds chain into
 * each other: kind 0 queues kind 6 on backgroundExecutor, kinds 3 and 4 post kind 5 to uiHandler,
 * and kind 6 posts its results to uiHandler as a ClickRunnable.
 */
package app.input;

import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import app.arcade.callbacks.ClickRunnable;
import app.arcade.controls.VariantHolder;
import net.pelrodex.arcade.RomListActivity;

public final class RomListTask implements Runnable {
    public final RomListActivity activity;

    public final int kind;

    public RomListTask(RomListActivity owner, int kind) {
        this.kind = kind;
        activity = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                RomListActivity a = activity;
                // libraryShown is set before queuing, so later runs of kind 0 do not queue the
                // scan again, and nothing is queued once destroyed.
                if (!a.libraryShown && !a.destroyed) {
                    a.libraryShown = true;
                    try {
                        // If the executor rejects the task, the exception is swallowed, no scan
                        // runs, and libraryShown stays true.
                        a.backgroundExecutor.execute(new RomListTask(a, 6));
                    } catch (RejectedExecutionException ignored2) {
                    }
                }
                // On a cold start with a splash, the reveal waits for the 400 ms fade, after which
                // ViewRemovalTask mode 1 removes the splash and reveals content.
                if (a.coldStart && a.splashFade != null) {
                    // Fade out the splash, remove it, then reveal content.
                    final View splash = a.splashFade;
                    splash.animate()
                            .alpha(0f)
                            .setDuration(400)
                            .setInterpolator(new LinearInterpolator())
                            .withEndAction(new ViewRemovalTask(a, splash, 1))
                            .start();
                } else {
                    a.revealAllowed = true;
                    a.revealContent();
                }
                return;
            }
            case 1: {
                RomListActivity a = activity;
                if (!a.fpsCounterEnabled) return;
                long now = System.nanoTime();
                int rounded = -1;
                synchronized (a.fpsLock) {
                    // The first call only opens the sample window and counts no frame.
                    if (a.fpsSampleStart == 0) {
                        a.fpsSampleStart = now;
                        a.fpsFrameCount = 0;
                        return;
                    }
                    a.fpsFrameCount++;
                    long elapsed = now - a.fpsSampleStart;
                    // Refresh the readout once per second.
                    if (elapsed >= 1_000_000_000L) {
                        // Frames per second from nanoseconds, e.g. 61 frames over 1.02e9 ns gives
                        // round(59.8) = 60.
                        rounded = (int) Math.round(1e9 * a.fpsFrameCount / elapsed);
                        a.fpsSampleStart = now;
                        a.fpsFrameCount = 0;
                    }
                }
                // The readout is updated through uiHandler, not from the thread doing the
                // counting.
                if (rounded >= 0) a.uiHandler.post(new UiUpdateRunnable(a, rounded, 1));
                return;
            }
            case 2:
                activity.scrollToSelection();
                return;
            case 3: {
                RomListActivity a = activity;
                Context appContext = a.getApplicationContext();
                // Deletes the online-roms folder under the app files directory, then posts kind 5
                // so menus are refreshed on the handler's thread.
                DeviceUtils.deleteRecursively(new File(appContext.getFilesDir(), "online-roms"));
                a.uiHandler.post(new RomListTask(a, 5));
                return;
            }
            case 4: {
                RomListActivity a = activity;
                Context appContext = a.getApplicationContext();
                // Same work as kind 3.
                DeviceUtils.deleteRecursively(new File(appContext.getFilesDir(), "online-roms"));
                a.uiHandler.post(new RomListTask(a, 5));
                return;
            }
            case 5:
                RomListActivity.refreshMenus(activity);
                return;
            case 6: {
                RomListActivity a2 = activity;
                VariantHolder table = VariantHolder.loadRomTitles(a2.getAssets());
                // The Sega name list from the title table drops each name that matches a file in
                // the sega asset folder, compared in lower case with Locale.ROOT.
                List<String> segaZip = DeviceUtils.listRomFiles(a2.getAssets(), "sega", 1);
                ArrayList<String> segaBios = new ArrayList<>(table.listGameNames(CoreSystem.SEGA));
                HashSet<String> consumed = new HashSet<>();
                for (String f : segaZip) consumed.add(f.toLowerCase(Locale.ROOT));
                // Iterates backwards so that removing by index does not shift entries still to be
                // checked.
                for (int i = segaBios.size() - 1; i >= 0; i--) {
                    if (consumed.contains(segaBios.get(i).toLowerCase(Locale.ROOT))) segaBios.remove(i);
                }
                List<String> neogeo = DeviceUtils.listRomFiles(a2.getAssets(), "neogeo", 2);
                List<String> arcadeZip = DeviceUtils.listRomFiles(a2.getAssets(), "arcade", 3);
                ArrayList<String> arcadeBios = new ArrayList<>(table.listGameNames(CoreSystem.ARCADE));
                // Arcade names lose each entry also listed in the neogeo or arcade folders, and
                // unlike the Sega step this match is case-sensitive.
                arcadeBios.removeAll(neogeo);
                arcadeBios.removeAll(arcadeZip);
                MenuState lists = new MenuState(
                        segaZip, segaBios, neogeo, arcadeZip, arcadeBios,
                        DeviceUtils.listRomFiles(a2.getAssets(), "nes", 4),
                        table.listGameNames(CoreSystem.PLAYSTATION), table);
                // ClickRunnable kind 5 carries all the scanned lists and the title table to
                // uiHandler.
                a2.uiHandler.post(new ClickRunnable(a2, 5, lists));
                return;
            }
            case 7: {
                RomListActivity a = activity;
                if (a.destroyed) return;
                // inputStarted is set even when not resumed; the gamepad is restarted only while
                // resumed.
                a.inputStarted = true;
                // Also needs an inputHandler; the profile cache is cleared before the handler is
                // reset and started.
                if (a.resumed && a.inputHandler != null) {
                    a.playerProfiles.clearCache();
                    a.inputHandler.reset();
                    a.inputHandler.start();
                }
                return;
            }
            default:
                // Every kind not listed above recomputes the menu offset.
                activity.updateMenuOffset();
                return;
        }
    }

}
