/*
 * Deletes the app's roms folder without blocking the caller. scheduleRomsCleanup renames the
 * folder to a dot-prefixed cleanup name, gathers such folders left by earlier runs as well, and
 * hands them all to a single background thread one second later.
 */
package app.input;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class RomsCleanup {
    public static final Object cleanupLock = new Object();
    public static final ScheduledExecutorService cleanupExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(2));

    /**
     * Deletes depth-first, so each directory is empty before its own delete; failed deletes are
     * ignored.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File file2 : files) {
                    deleteRecursively(file2);
                }
            }
        }
        if (file.exists()) {
            file.delete();
        }
    }

    public static void scheduleRomsCleanup(Context context) {
        File filesDir = context.getApplicationContext().getFilesDir();
        ArrayList arrayList = new ArrayList();
        // The lock keeps one call's scan and rename from interleaving with another's.
        synchronized (cleanupLock) {
            File[] files = filesDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().startsWith(".roms-cleanup-")) {
                        arrayList.add(file);
                    }
                }
            }
            File file2 = new File(filesDir, "roms");
            if (file2.exists()) {
                // Move the folder aside so the actual deletion can happen later in the background.
                File file3 = new File(filesDir, ".roms-cleanup-" + System.nanoTime());
                if (file2.renameTo(file3)) {
                    arrayList.add(file3);
                } else {
                    // If the rename fails, the folder is deleted here, synchronously, while the
                    // lock is held.
                    deleteRecursively(file2);
                }
            }
        }
        cleanupExecutor.schedule(new androidx.activity.DeferredTask(11, arrayList), 1000L, TimeUnit.MILLISECONDS);
    }
}
