/*
 * Runs one emulated game session. onCreate finds the core library and copies the ROM, plus any
 * BIOS or Neo Geo support file, from the app assets into private storage. It then sets core
 * variables and adds a GLRetroView with FPS and message overlays. Save, load and exit requests are
 * stored in pendingSaveAction, read in onPostResume and passed by triggerAction to a single-thread
 * executor, with actionPending blocking overlap. Pausing takes a half-size PixelCopy snapshot into
 * PauseMenuActivity's shared fields and starts the pause menu for a result, whose codes
 * onActivityResult turns back into actions. onDestroy deletes the copied game and schedules
 * further ROM cleanup.
 */
package net.pelrodex.arcade;

import app.arcade.callbacks.DispatchTask;
import app.arcade.compat.WindowHelper;
import app.arcade.controls.InsetsHelper;
import app.arcade.controls.VariantHolder;
import app.input.CoreSystem;
import app.input.DeviceUtils;
import app.input.EmptySurfaceCallback;
import app.input.FpsCounterHandler;
import app.input.FrameRenderedHandler;
import app.input.NamedThreadFactory;
import app.input.PadButton;
import app.input.PixelCopyCallback;
import app.input.PlayerInputHandler;
import app.input.PlayerProfileStore;
import app.input.RomsCleanup;
import app.input.SegaTask;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ComponentActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import com.swordfish.libretrodroid.GLRetroView;
import com.swordfish.libretrodroid.GLRetroViewData;
import com.swordfish.libretrodroid.LibretroDroid;
import com.swordfish.libretrodroid.Variable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

public class SegaActivity extends ComponentActivity {

    /**
     * Each entry pairs an asset path with the file name it is copied to in the system directory.
     * All three are copied only when a SEGA game name ends in .chd, and any failed copy ends the
     * activity.
     */
    public static final String[][] biosFiles = {
            {"segacd/Sega CD (U) - M1 V1.10.bin", "bios_CD_U.bin"},
            {"segacd/Mega CD (E) - M1 V1.00.bin", "bios_CD_E.bin"},
            {"segacd/Mega CD (J) - M1 V1.00p.bin", "bios_CD_J.bin"}
    };

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so save and load tasks from triggerAction run one at a time in the order
     * they were submitted. After shutdownNow in onDestroy, any new submission throws
     * RejectedExecutionException, which triggerAction catches.
     */
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(3));

    /**
     * Read for menu sounds and FPS display, and through its wrapped SharedPreferences for the
     * auto_save flag.
     */
    public VariantHolder settings;
    public GLRetroView retroView;
    public FrameLayout rootLayout;
    public PlayerProfileStore playerProfiles;
    public PlayerInputHandler inputController;
    public TextView fpsView;
    public TextView messageView;
    public final SegaTask hideMessageTask =
            new SegaTask(this, 3);

    public File gameFile;
    /**
     * Stays true for a ROM copied from assets. A game passed by path replaces it with the
     * delete_game_on_exit extra, which defaults to false when absent.
     */
    public boolean deleteGameOnExit = true;
    public boolean loadStateOnStart;
    // 1 means no action; 2 saves, 3 loads, 4 saves and leaves the game
    public int pendingSaveAction = 1;

    /**
     * Game picture bounds passed to the pause menu. This default of 0 to 1 on both axes is
     * restored when the live bounds cannot be read.
     */
    public float[] gameViewport = new float[]{0f, 0f, 1f, 1f};

    public CoreSystem system;
    public String romName;
    public String gameTitle;
    public long startedAt;
    public VariantHolder saveStateStore;

    public Job loadJob;
    public Job fpsJob;
    public long fpsStartTime;
    public int fpsFrames;

    /**
     * Volatile so a change is seen by threads other than the main one. onDestroy sets it first, so
     * requestRender, showMessage and triggerAction stop early from then on.
     */
    public volatile boolean destroyed;
    /**
     * Set by triggerAction before a task is submitted. While it is true, further actions and
     * pauseGame are refused. In this class it is cleared only when the executor rejects the task.
     */
    public volatile boolean actionPending;
    /**
     * Set when the pause menu returns result 10. onPostResume consumes it once by posting SegaTask
     * code 2 to the view.
     */
    public boolean resumeQueued;
    public boolean renderQueued;
    public boolean frameQueued;
    /**
     * Guards renderQueued and frameQueued, which the static requestRender reads and writes from
     * whichever thread calls it.
     */
    public final Object lock = new Object();

    // Button states for two players
    public final boolean[][] buttonStates =
            new boolean[2][PadButton.values().length];
    /**
     * Same shape as buttonStates: one row for each of the two players and one column per PadButton
     * value.
     */
    public final boolean[][] previousButtonStates =
            new boolean[2][PadButton.values().length];

    /**
     * The snapshot is taken at half the view size on each side. A 1920 by 1080 view gives a 960 by
     * 540 bitmap, a quarter of the pixels.
     */
    private static final int PIXEL_COPY_DIVISOR = 2;

    /**
     * True from pauseGame until the pause menu result arrives or opening fails. openPauseMenu
     * needs it to be set already.
     */
    public boolean pauseOpen;
    /**
     * Set to 400 ms past the current uptimeMillis whenever the pause menu returns.
     */
    public long pauseGuardUntil;

    public boolean calibrationOpen;

    public View blackOverlay;
    /**
     * Set only by exitWithFade. It blocks a second exit, new actions, pausing and calibration.
     */
    public boolean finishing;

    /**
     * Flipped by pause menu result 15.
     */
    public boolean fastForward;

    /**
     * The PadButtons this system's core takes: those CoreSystem.toKeyCode maps to a key.
     */
    public List<PadButton> buttonLayout;

    /**
     * Keeps at most one SegaTask code 0 queued on the GL thread. frameQueued is tested and set
     * under lock, so later callers return early until it is cleared again. renderQueued is cleared
     * on every call, even when nothing gets queued. The view is read before locking, so after
     * onDestroy nulls retroView the call does nothing.
     */
    public static void requestRender(SegaActivity activity) {
        GLSurfaceView view = activity.retroView;

        synchronized (activity.lock) {
            activity.renderQueued = false;

            if (activity.frameQueued || view == null || activity.destroyed) return;

            activity.frameQueued = true;
        }

        try {
            view.queueEvent(new SegaTask(activity, 0));
        } catch (RuntimeException rejected) {
            synchronized (activity.lock) {
                activity.frameQueued = false;
            }
        }
    }

    /**
     * Preferences file that stores, for each copied file, the app update time at which the copy
     * was made.
     */
    private static final String COPY_CACHE_PREFS = "asset_copy_cache_v1";

    /**
     * The key is built from the absolute path, so one asset copied to two places gets two separate
     * markers.
     */
    public static String copiedMarkerKey(File local) {
        return "copied:" + local.getAbsolutePath();
    }

    /**
     * Only the first call does anything. The result carries fade_library=true back to the caller,
     * and the zero transition drops the default closing animation.
     */
    public final void exitWithFade() {
        if (finishing) return;
        finishing = true;

        if (settings != null && settings.isMenuSoundsEnabled()) {
            ((SegaApplication) getApplication()).audioPlayer.playSound(0);
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("fade_library", true);
        setResult(RESULT_OK, resultIntent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Cancels any running fade and the pending hide before showing the new text, then restarts the
     * 900 ms delay for hideMessageTask. In a burst of messages, the last one stays up 900 ms from
     * when it was shown. Does nothing once destroyed.
     */
    public final void showMessage(String text) {
        if (destroyed || messageView == null) return;

        mainHandler.removeCallbacks(hideMessageTask);
        messageView.animate().cancel();
        messageView.setText(text);
        messageView.setAlpha(1f);
        messageView.setVisibility(View.VISIBLE);
        messageView.bringToFront();
        mainHandler.postDelayed(hideMessageTask, 900L);
    }

    /**
     * Serves as the version stamp for copied assets. If the package lookup fails it falls back to
     * the APK file's modification time, so markers still go stale when the APK is replaced.
     */
    public final long getAppUpdateTime() {
        try {
            return getPackageManager()
                    .getPackageInfo(getPackageName(), 0)
                    .lastUpdateTime;
        } catch (PackageManager.NameNotFoundException failed) {
            return new File(getApplicationInfo().sourceDir).lastModified();
        }
    }

    @Override
    public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        // Request 60 is the pause menu started in openPauseMenu. Request 61 is calibration started
        // in openCalibration.
        if (request == 60) {
            pauseOpen = false;
            pauseGuardUntil = SystemClock.uptimeMillis() + 400L;
            // The snapshot taken in pauseGame is released whatever the menu returned.
            PauseMenuActivity.clearSnapshot();

            // Exit to library
            if (result == 11) {
                // The black overlay hides the game at once while an auto-save may still run. It is
                // added only once, even if the exit result comes twice.
                if (blackOverlay == null && rootLayout != null) {
                    blackOverlay = new View(this);
                    blackOverlay.setBackgroundColor(Color.BLACK);
                    blackOverlay.setClickable(true);
                    rootLayout.addView(blackOverlay,
                            new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                    blackOverlay.bringToFront();
                }

                // Expects settings.wrapped to be a SharedPreferences. auto_save defaults to false.
                boolean autoSave = ((SharedPreferences) settings.wrapped)
                        .getBoolean("auto_save", false);

                // With auto-save the exit is deferred. Action 4 is read in onPostResume and goes
                // through triggerAction, which calls exitWithFade itself when the action cannot be
                // dispatched.
                if (autoSave) {
                    pendingSaveAction = 4;
                    return;
                }

                exitWithFade();
                return;
            }

            // Save and load are not run here. They go into pendingSaveAction, so they start from
            // onPostResume once this activity is back in front.
            if (result == 10) {
                resumeQueued = true;
            } else if (result == 13) {
                pendingSaveAction = 2;
            } else if (result == 14) {
                pendingSaveAction = 3;
            } else if (result == 12) {
                // Missing data gives player 0. openCalibration ignores values outside 0 and 1.
                int reqPlayer = (data != null)
                        ? data.getIntExtra("player", 0) : 0;
                openCalibration(reqPlayer);
            } else if (result == 15) {
                fastForward = !fastForward;

                if (settings.isMenuSoundsEnabled()) {
                    ((SegaApplication) getApplication())
                            .audioPlayer.playSound(4);
                }
            }
        } else if (request == 61) {
            // The cached player profiles are dropped and input reset, so mappings changed during
            // calibration take effect.
            calibrationOpen = false;
            playerProfiles.clearCache();
            inputController.reset();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Sustained performance is requested only on API 24 and up, and only when the device
        // reports support. Any exception is swallowed so this step never stops the game.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            try {
                PowerManager pm =
                        (PowerManager) getSystemService(Context.POWER_SERVICE);

                if (pm != null && pm.isSustainedPerformanceModeSupported()) {
                    WindowHelper.enableSustainedPerformance(getWindow());
                }
            } catch (Exception ignored) { }
        }

        settings = new VariantHolder(this, 17);

        system = CoreSystem.fromId(getIntent().getStringExtra("system"));
        // Keeps, in PadButton declaration order, only the buttons this system maps to a key code
        // of 0 or more.
        buttonLayout = new ArrayList<>();
        for (PadButton button : PadButton.values()) {
            if (system.toKeyCode(button) >= 0) buttonLayout.add(button);
        }
        romName = getIntent().getStringExtra("rom");

        // A missing rom extra ends the activity before any file is touched.
        if (romName == null) {
            finish();
            return;
        }

        gameTitle = VariantHolder
                .loadRomTitles(getAssets())
                .displayName(system, romName);

        // elapsedRealtime also counts deep sleep, so the play time later sent to the pause menu
        // includes time the device slept.
        startedAt = SystemClock.elapsedRealtime();

        saveStateStore = new VariantHolder(this, 22);

        loadStateOnStart =
                getIntent().getBooleanExtra("load_state", false);

        playerProfiles = new PlayerProfileStore(this);
        inputController =
                new PlayerInputHandler(
                        this, playerProfiles,
                        new VariantHolder(23, this));

        rootLayout = new FrameLayout(this);
        setContentView(rootLayout);

        String rom = romName;
        String coreFileName = system.libraryName;
        String coreFilePath = null;

        String nativeLibraryDir =
                getApplicationInfo().nativeLibraryDir;

        // The core is looked up first among the packaged native libraries and then under
        // files/cores. If neither file exists, the activity finishes below.
        if (nativeLibraryDir != null) {
            File ndkCore = new File(nativeLibraryDir, coreFileName);

            if (ndkCore.exists()) {
                coreFilePath = ndkCore.getAbsolutePath();
            }
        }

        if (coreFilePath == null) {
            File downloadedCore =
                    new File(getFilesDir(), "cores/" + coreFileName);

            if (downloadedCore.exists()) {
                coreFilePath = downloadedCore.getAbsolutePath();
            }
        }

        if (coreFilePath == null) {
            finish();
            return;
        }

        String systemDirectoryPath =
                getFilesDir().getAbsolutePath() + "/system";
        String savesDirectoryPath =
                getFilesDir().getAbsolutePath() + "/saves";
        String romsFolderPath =
                getFilesDir().getAbsolutePath()
                        + "/roms/" + system.id;

        // Return values are ignored because mkdirs also returns false when the folder already
        // exists.
        new File(systemDirectoryPath).mkdirs();
        new File(savesDirectoryPath).mkdirs();
        new File(romsFolderPath).mkdirs();

        // NEOGEO and ARCADE both need neogeo.zip, taken from the NEOGEO asset folder and copied
        // into system/fbneo. Failing to create the folder or to copy the file ends the activity.
        if (system == CoreSystem.NEOGEO || system == CoreSystem.ARCADE) {
            File fbneoLocal =
                    new File(systemDirectoryPath, "fbneo");

            if (!fbneoLocal.exists() && !fbneoLocal.mkdirs()) {
                finish();
                return;
            }

            File neogeoZipLocal =
                    new File(fbneoLocal, "neogeo.zip");

            String neogeoZipAsset =
                    CoreSystem.NEOGEO.resolvePath("neogeo.zip");

            if (!copyAssetIfStale(neogeoZipAsset, neogeoZipLocal)) {
                finish();
                return;
            }
        }

        // The check is case-insensitive, so "Game.CHD" also triggers the BIOS copy.
        if (system == CoreSystem.SEGA
                && rom != null
                && rom.toLowerCase(Locale.ROOT).endsWith(".chd")) {

            for (String[] biosEntry : biosFiles) {
                File biosLocal =
                        new File(systemDirectoryPath, biosEntry[1]);

                if (!copyAssetIfStale(biosEntry[0], biosLocal)) {
                    finish();
                    return;
                }
            }
        }

        // Every SEGA launch deletes the save files tied to this ROM. For rom "segacd/Game.chd",
        // romWithoutSlashes is "segacd_Game.chd" and romFileBase is "segacd_Game". So both
        // "segacd_Game.srm" and "x_segacd_Game.brm" are deleted.
        if (system == CoreSystem.SEGA) {
            String romWithoutSlashes =
                    rom.replaceAll("[/\\\\]", "_");
            // Strips only the last extension: "a.b.bin" becomes "a.b".
            String romFileBase =
                    romWithoutSlashes.replaceAll("\\.[^.]+$", "");

            File saveDir = new File(savesDirectoryPath);

            File[] savesList = saveDir.listFiles();

            if (savesList != null) {
                for (File save : savesList) {
                    String saveName = save.getName();

                    if (saveName.startsWith(romWithoutSlashes)
                            || saveName.startsWith(romFileBase)
                            || saveName.contains(romFileBase)) {

                        save.delete();
                    }
                }
            }
        }

        String destinationFilePath = null;

        String requestedGamePath =
                getIntent().getStringExtra("game_path");

        // A given path is used in place only if it names a non-empty regular file. Otherwise the
        // activity finishes, destinationFilePath stays null, and onCreate returns at the null
        // check further down.
        if (requestedGamePath != null) {
            File requestedGame = new File(requestedGamePath);

            boolean validRequestedGame =
                    requestedGame.isFile()
                            && requestedGame.length() > 0L;

            if (validRequestedGame) {
                gameFile = requestedGame;
                deleteGameOnExit =
                        getIntent()
                                .getBooleanExtra("delete_game_on_exit", false);
                destinationFilePath =
                        requestedGame.getAbsolutePath();
            } else {
                finish();
            }
        } else {
            String archiveName = rom;

            // For these two ARCADE names the copy is saved under another archive name, but the
            // bytes are still read from the asset of the original name. For example, "wof.zip" is
            // read and saved as "wofr1.zip".
            if (system == CoreSystem.ARCADE && rom != null) {
                String romLower =
                        rom.toLowerCase(Locale.ROOT);

                if (romLower.equals("outrundx.zip")) {
                    archiveName = "outrundxa.zip";
                } else if (romLower.equals("wof.zip")) {
                    archiveName = "wofr1.zip";
                }
            }

            String safeRomName =
                    archiveName.replaceAll("[/\\\\]", "_");

            File romsDirectory = new File(romsFolderPath);
            File[] existingRoms = romsDirectory.listFiles();

            // Every regular file already in this system's roms folder is deleted along with its
            // copy marker, so only the current game remains there.
            if (existingRoms != null) {
                for (File existingRom : existingRoms) {
                    if (!existingRom.isFile()) continue;

                    clearCopyCache(existingRom);
                    existingRom.delete();
                }
            }

            File copiedGameFile =
                    new File(romsDirectory, safeRomName);
            gameFile = copiedGameFile;

            String romAssetPath =
                    system.resolvePath(rom);

            boolean romCopied = false;

            // ROMs are always copied fresh, with no marker check. On an IOException the partial
            // file is removed through deleteGameFile and the activity finishes.
            try (InputStream input =
                         getAssets().open(romAssetPath);
                 FileOutputStream output =
                         new FileOutputStream(copiedGameFile, false)) {

                byte[] buffer = new byte[64 * 1024];
                int readCount;

                // The loop ends when read returns -1 at the end of the stream.
                while ((readCount =
                        input.read(buffer)) > 0) {

                    output.write(buffer, 0, readCount);
                }

                romCopied = true;
            } catch (IOException failed) {
                deleteGameFile();
                finish();
            }

            if (!romCopied) return;

            destinationFilePath =
                    copiedGameFile.getAbsolutePath();
        }

        // Null here only when a given game path was rejected above.
        if (destinationFilePath == null) return;

        GLRetroViewData retroData =
                new GLRetroViewData(this);

        retroData.setCoreFilePath(coreFilePath);
        retroData.setGameFilePath(destinationFilePath);
        retroData.setSystemDirectory(systemDirectoryPath);
        retroData.setSavesDirectory(savesDirectoryPath);
        retroData.setPreferLowLatencyAudio(false);
        retroData.setSkipDuplicateFrames(false);

        Variable[] coreSettings;

        // Core variables are chosen per system. Every system not named here, SEGA included, takes
        // the last branch, which sets only the genesis_plus_gx frameskip option.
        if (system == CoreSystem.PLAYSTATION) {

            coreSettings = new Variable[]{
                    new Variable(
                            "pcsx_rearmed_drc",
                            "enabled",
                            "Dynamic Recompiler"
                    ),
                    new Variable(
                            "pcsx_rearmed_frameskip",
                            "0",
                            "Frame Skip"
                    ),
                    new Variable(
                            "pcsx_rearmed_duping_enable",
                            "disabled",
                            "Frame Duping"
                    ),
                    new Variable(
                            "pcsx_rearmed_spu_interpolation",
                            "simple",
                            "Sound Interpolation"
                    ),
                    new Variable(
                            "pcsx_rearmed_neon_enhancement_enable",
                            "disabled",
                            "Enhanced Resolution"
                    )
            };

        } else if (system == CoreSystem.NEOGEO) {

            coreSettings = new Variable[]{
                    new Variable(
                            "fbneo-frameskip-type",
                            "Auto",
                            "Frame Skip"
                    ),
                    new Variable(
                            "fbneo-frameskip-threshold",
                            "80",
                            "Frameskip Threshold"
                    ),
                    new Variable(
                            "fbneo-neogeo-mode",
                            "MVS_EUR",
                            "Neo-Geo Mode"
                    )
            };

        } else if (system == CoreSystem.ARCADE) {

            coreSettings = new Variable[]{
                    new Variable(
                            "fbneo-frameskip-type",
                            "Auto",
                            "Frame Skip"
                    ),
                    new Variable(
                            "fbneo-frameskip-threshold",
                            "80",
                            "Frameskip Threshold"
                    )
            };

        } else if (system == CoreSystem.NES) {

            coreSettings = new Variable[]{
                    new Variable(
                            "fceumm_region",
                            "Auto",
                            "Region"
                    ),
                    new Variable(
                            "fceumm_aspect",
                            "4:3",
                            "Preferred Aspect Ratio"
                    ),
                    new Variable(
                            "fceumm_turbo_enable",
                            "Player 1",
                            "Turbo Enable"
                    ),
                    new Variable(
                            "fceumm_frameskip",
                            "auto",
                            "Frame Skip"
                    )
            };

        } else {

            coreSettings = new Variable[]{
                    new Variable(
                            "genesis_plus_gx_frameskip",
                            "disabled",
                            "Frame Skip"
                    )
            };
        }

        retroData.setVariables(coreSettings);

        retroView = new GLRetroView(this, retroData);
        retroView.setFocusable(true);
        retroView.setFocusableInTouchMode(true);
        retroView.getHolder().addCallback(
                new EmptySurfaceCallback());

        // Registered as a lifecycle observer, the view receives this activity's lifecycle events.
        getLifecycle().addObserver(retroView);
        rootLayout.addView(retroView,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        fpsView = new TextView(this);
        fpsView.setText("-- FPS");
        fpsView.setTextColor(Color.WHITE);
        fpsView.setTextSize(14);
        fpsView.setTypeface(
                DeviceUtils.getBoldTypeface(this));
        fpsView.setGravity(Gravity.CENTER);
        fpsView.setIncludeFontPadding(false);
        fpsView.setSingleLine(true);
        fpsView.setPadding(
                toPixels(10), 0, toPixels(10), 0);
        fpsView.setBackgroundColor(0xA0000000);
        fpsView.setVisibility(View.GONE);

        // The FPS badge is 32 dp high, placed top right with 18 dp margins, and stays hidden until
        // onResume finds FPS display enabled.
        FrameLayout.LayoutParams fpsParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        toPixels(32),
                        Gravity.TOP | Gravity.END);

        fpsParams.topMargin = toPixels(18);
        fpsParams.rightMargin = toPixels(18);
        rootLayout.addView(fpsView, fpsParams);

        messageView = new TextView(this);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(15);
        messageView.setTypeface(
                DeviceUtils.getBoldTypeface(this));
        messageView.setGravity(Gravity.CENTER);
        messageView.setIncludeFontPadding(false);
        messageView.setSingleLine(true);
        messageView.setPadding(
                toPixels(18), 0, toPixels(18), 0);
        messageView.setBackgroundColor(0xC0000000);
        messageView.setAlpha(0f);
        messageView.setVisibility(View.GONE);

        // The message bar is 38 dp high, centred at the top, and starts hidden at zero alpha until
        // showMessage is called.
        FrameLayout.LayoutParams messageParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        toPixels(38),
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        messageParams.topMargin = toPixels(38);
        rootLayout.addView(messageView, messageParams);

        // Collects retroView's event flow in the lifecycle scope, applying FrameRenderedHandler to
        // each event. The Job is kept so onDestroy can cancel it. If subscribing throws, the
        // start-up load is dropped and a message is shown.
        if (loadStateOnStart) {
            try {
                Flow eventManager =
                        retroView.getGLRetroEvents();

                FrameRenderedHandler frameRendered =
                        new FrameRenderedHandler(this);

                Flow stateLoaded =
                        FlowKt.onEach(eventManager, frameRendered);

                loadJob = FlowKt.launchIn(
                        stateLoaded,
                        LifecycleOwnerKt.getLifecycleScope(this));
            } catch (RuntimeException loadFailed) {
                loadStateOnStart = false;
                showMessage("LOAD FAILED");
            }
        }

        // Posted to the view's queue, so SegaTask code 1 runs only after the view is attached and
        // onCreate has returned.
        retroView.post(new SegaTask(this, 1));
    }

    @Override
    public final void onDestroy() {
        destroyed = true;

        if (inputController != null) {
            inputController.stop();
        }

        // The job is taken out of the field before it is cancelled, the same pattern as in
        // stopFpsCounter.
        Job currentLoadJob = loadJob;
        loadJob = null;

        if (currentLoadJob != null) {
            currentLoadJob.cancel(null);
        }

        stopFpsCounter();
        // shutdownNow interrupts a running task and drops queued ones. Any later triggerAction
        // call lands in its rejection branch.
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);

        if (messageView != null) {
            messageView.animate().cancel();
        }

        if (fpsView != null) {
            fpsView.animate().cancel();
        }

        if (blackOverlay != null) {
            blackOverlay.animate().cancel();
        }

        PauseMenuActivity.clearSnapshot();

        // The finally block means views are released, the game file deleted and cleanup scheduled
        // even if super.onDestroy throws.
        try {
            super.onDestroy();
        } finally {
            if (rootLayout != null) {
                rootLayout.removeAllViews();
            }

            retroView = null;
            inputController = null;
            messageView = null;
            fpsView = null;
            blackOverlay = null;
            rootLayout = null;

            // Runs after the view references are cleared. A copy that deleteGameFile could not
            // remove stays for the scheduled cleanup to handle.
            deleteGameFile();
            RomsCleanup.scheduleRomsCleanup(this);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Input is reset and restarted on each resume, matching the stop in onPause.
        if (inputController != null) {
            inputController.reset();
            inputController.start();
        }

        if (fpsView != null) {
            if (!settings.isShowFpsEnabled()) {
                stopFpsCounter();
                fpsView.setVisibility(View.GONE);
            } else {
                fpsView.setText("-- FPS");
                fpsView.setVisibility(View.VISIBLE);
                fpsView.bringToFront();

                // A new collector starts only when none is running. onPause always stops it, so
                // each resume counts from zero with fpsStartTime and fpsFrames reset.
                if (fpsJob == null
                        && retroView != null) {

                    fpsStartTime = 0L;
                    fpsFrames = 0;

                    try {
                        Flow fpsEvents =
                                retroView.getGLRetroEvents();

                        FpsCounterHandler fpsHandler =
                                new FpsCounterHandler(this);

                        Flow fpsSink =
                                FlowKt.onEach(fpsEvents, fpsHandler);

                        fpsJob = FlowKt.launchIn(
                                fpsSink,
                                LifecycleOwnerKt.getLifecycleScope(this));
                    } catch (RuntimeException fpsFailure) {
                        // The badge stays visible with this text and fpsJob stays null, so the
                        // next resume tries again.
                        fpsView.setText("FPS unavailable");
                    }
                }
            }
        }

        hideSystemUi();
    }

    /**
     * On API 30 and up, status and navigation bars are hidden through the insets controller. Older
     * versions use the legacy immersive-sticky flags. onWindowFocusChanged reapplies this whenever
     * focus returns.
     */
    public final void hideSystemUi() {
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController insets =
                    getWindow().getInsetsController();

            if (insets != null) {
                insets.hide(
                        WindowInsets.Type.statusBars()
                                | WindowInsets.Type.navigationBars());

                InsetsHelper.configureController(insets);
            }

            InsetsHelper.configureWindow(getWindow());
        } else {
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Codes follow pendingSaveAction: 1 does nothing, 2 saves, 3 loads, 4 saves and leaves. A
     * request is dropped while another is pending, without a view, or while finishing or
     * destroyed. Code 4 still exits whenever the activity is not finishing. For example, an
     * auto-save exit that arrives during a running save leaves at once without a second save.
     */
    public final void triggerAction(int actionCode) {
        if (actionCode == 1
                || actionPending
                || retroView == null
                || finishing
                || destroyed) {

            if (actionCode == 4
                    && !finishing && !destroyed && !isFinishing()) {

                exitWithFade();
            }

            return;
        }

        actionPending = true;

        // The view is handed to the task now because onDestroy sets retroView to null while the
        // task may still be waiting.
        try {
            // The executor is single-threaded, so the task waits behind any earlier one. The 2
            // passed to DispatchTask is a fixed argument, separate from actionCode.
            executor.execute(
                    new DispatchTask(
                            this, actionCode,
                            retroView, 2));
        } catch (RejectedExecutionException taskRejected) {
            // The flag is cleared here because no task will run to end the action.
            actionPending = false;

            // If the executor has already shut down, code 4 leaves without saving. Save and load
            // show a failure message instead.
            if (actionCode == 4) {

                exitWithFade();
            } else {
                if (actionCode == 2) {

                    showMessage("SAVE FAILED");
                } else {
                    showMessage("LOAD FAILED");
                }
            }
        }
    }

    /**
     * Can be called with no job running; it then only resets the counters.
     */
    public final void stopFpsCounter() {
        Job activeFpsJob = fpsJob;
        fpsJob = null;

        if (activeFpsJob != null) {
            activeFpsJob.cancel(null);
        }

        fpsStartTime = 0L;
        fpsFrames = 0;
    }

    /**
     * apply writes in the background, so a following read through the same preferences object
     * already sees the removal.
     */
    public final void clearCopyCache(File local) {
        getSharedPreferences(
                COPY_CACHE_PREFS, MODE_PRIVATE)
                .edit()
                .remove(copiedMarkerKey(local))
                .apply();
    }

    /**
     * Returns true when target can be used. A copy is skipped only when target is a non-empty
     * file, its length equals the asset's length, and its marker equals getAppUpdateTime. After an
     * app update the marker differs, so the asset is copied again even if the size is unchanged.
     */
    public final boolean copyAssetIfStale(
            String assetPath, File target) {

        boolean sizeMatches = false;

        if (target.isFile()
                && target.length() > 0L) {

            try (AssetFileDescriptor af =
                         getAssets().openFd(assetPath)) {

                // If openFd throws, as it does for compressed assets, the sizes count as different
                // and the file is copied every time.
                sizeMatches = af.getLength() == target.length();
            } catch (IOException ignored) { }
        }

        boolean assetUpdateMatches = false;

        if (sizeMatches) {
            // Long.MIN_VALUE is the default, so a file with no marker never counts as current.
            long copiedAt =
                    getSharedPreferences(
                            COPY_CACHE_PREFS,
                            MODE_PRIVATE)
                            .getLong(
                                    copiedMarkerKey(target),
                                    Long.MIN_VALUE);

            assetUpdateMatches =
                    copiedAt == getAppUpdateTime();
        }

        if (assetUpdateMatches) {
            return true;
        }

        InputStream assetInput;

        try {
            assetInput = getAssets().open(assetPath);
        } catch (IOException openFailed) {
            // Without the asset, an existing non-empty copy is still usable
            return target.isFile() && target.length() > 0L;
        }

        try (InputStream input = assetInput;
             FileOutputStream output =
                     new FileOutputStream(target, false)) {

            byte[] buffer = new byte[64 * 1024];
            int readCount;

            while ((readCount =
                    input.read(buffer)) > 0) {

                output.write(buffer, 0, readCount);
            }
        } catch (IOException copyFailed) {
            // A failed copy loses both its marker and its partial file. Callers in onCreate then
            // finish the activity.
            clearCopyCache(target);

            if (target.exists()) {
                target.delete();
            }

            return false;
        }

        // The marker is written only after the whole asset has been copied.
        getSharedPreferences(
                COPY_CACHE_PREFS, MODE_PRIVATE)
                .edit()
                .putLong(copiedMarkerKey(target),
                        getAppUpdateTime())
                .apply();

        return true;
    }

    /**
     * Without deleteGameOnExit the reference is dropped and the file kept. Otherwise the marker is
     * cleared and the file deleted.
     */
    public final void deleteGameFile() {
        File localGame = gameFile;

        if (localGame == null) return;

        if (!deleteGameOnExit) {
            gameFile = null;
            return;
        }

        clearCopyCache(localGame);

        // If the delete fails, gameFile is kept, so a later call such as the one in onDestroy
        // tries again.
        if (localGame.exists()
                && !localGame.delete()) {

            return;
        }

        gameFile = null;

        // The parent folder, such as roms/<system id>, is removed once it is empty. parent.delete
        // also fails if a file was added in the meantime.
        File parent =
                localGame.getParentFile();

        if (parent != null) {
            String[] remaining = parent.list();

            if (remaining != null
                    && remaining.length == 0) {

                parent.delete();
            }
        }
    }

    /**
     * Rounds dp times density. At density 2.75, 18 dp is 49.5, which rounds to 50 px.
     */
    public final int toPixels(int dp) {
        return Math.round(
                dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Only players 0 and 1 are accepted, matching the two rows of buttonStates. The flag prevents
     * a second calibration screen, and the pause menu must be closed.
     */
    public final void openCalibration(int requestedPlayer) {
        if (requestedPlayer < 0
                || requestedPlayer >= 2
                || calibrationOpen
                || pauseOpen
                || finishing
                || isFinishing()) {

            return;
        }

        calibrationOpen = true;

        Intent calibrationIntent =
                new Intent(this, CalibrationActivity.class);

        calibrationIntent.putExtra(
                "player", requestedPlayer);

        startActivityForResult(calibrationIntent, 61);
        overridePendingTransition(0, 0);
    }

    /**
     * Must follow pauseGame, which sets pauseOpen. If the flag is clear or the activity is
     * finishing, the snapshot is released and nothing opens.
     */
    public final void openPauseMenu(int pausePlayer) {
        if (!pauseOpen
                || finishing
                || isFinishing()) {

            PauseMenuActivity.clearSnapshot();
            pauseOpen = false;
            return;
        }

        try {
            Intent pauseIntent =
                    new Intent(this, PauseMenuActivity.class);

            boolean canLoad =
                    saveStateStore.hasStateFile(
                            system, romName);

            pauseIntent.putExtra("can_load", canLoad);
            pauseIntent.putExtra(
                    "game_viewport", gameViewport);
            pauseIntent.putExtra(
                    "game_title", gameTitle);

            pauseIntent.putExtra(
                    "pause_player", pausePlayer);

            // Clamped at zero so the pause menu never gets a negative play time.
            long playTime =
                    Math.max(
                            0L,
                            SystemClock
                                    .elapsedRealtime()
                                    - startedAt);

            pauseIntent.putExtra(
                    "play_time_millis",
                    playTime);

            startActivityForResult(pauseIntent, 60);
            overridePendingTransition(0, 0);
        } catch (RuntimeException openFailed) {
            PauseMenuActivity.clearSnapshot();
            pauseOpen = false;
        }
    }

    /**
     * Refused while a menu, calibration or action is already underway, or during exit.
     */
    public final void pauseGame(int pausePlayer) {
        if (pauseOpen
                || calibrationOpen
                || actionPending
                || finishing
                || isFinishing()) {

            return;
        }

        // Any player other than 1 is treated as player 0. For example, 5 becomes 0.
        if (pausePlayer != 1) {
            pausePlayer = 0;
        }

        pauseOpen = true;

        try {
            float[] liveViewport =
                    LibretroDroid
                            .getVideoViewportBounds();

            // An array of the wrong length or null keeps the previous viewport.
            if (liveViewport != null
                    && liveViewport.length == 4) {

                gameViewport = liveViewport;
            }
        } catch (RuntimeException
                 | UnsatisfiedLinkError viewportFailed) {

            gameViewport =
                    new float[]{0f, 0f, 1f, 1f};
        }

        // Under the PauseMenuActivity class lock, the previous snapshot is recycled and the shared
        // snapshot fields are reset before a new capture starts.
        synchronized (PauseMenuActivity.class) {
            Bitmap previousSnapshot = PauseMenuActivity.snapshot;

            if (previousSnapshot != null && !previousSnapshot.isRecycled()) {
                previousSnapshot.recycle();
            }

            PauseMenuActivity.snapshot = null;
            PauseMenuActivity.snapshotListeners.clear();
            PauseMenuActivity.snapshotValid = true;
        }

        // A snapshot is tried only on API 24 and up with a laid-out view and a valid surface.
        // Otherwise the menu opens without one.
        if (android.os.Build.VERSION.SDK_INT >= 24
                && retroView != null
                && retroView.getWidth() > 0
                && retroView.getHeight() > 0) {

            Surface gameSurface =
                    retroView.getHolder().getSurface();

            if (gameSurface != null
                    && gameSurface.isValid()) {

                Bitmap snapshotBitmap;

                try {
                    // Each side is at least 2 px, so a 3 by 3 view still gets a 2 by 2 bitmap.
                    snapshotBitmap =
                            Bitmap.createBitmap(
                                    Math.max(
                                            2,
                                            retroView.getWidth()
                                                    / PIXEL_COPY_DIVISOR),
                                    Math.max(
                                            2,
                                            retroView.getHeight()
                                                    / PIXEL_COPY_DIVISOR),
                                    Bitmap.Config.ARGB_8888);
                } catch (RuntimeException
                         | OutOfMemoryError allocationFailed) {

                    // If the bitmap cannot be allocated, the menu opens without a snapshot.
                    openPauseMenu(pausePlayer);
                    return;
                }

                try {
                    // PixelCopy runs asynchronously and reports to PixelCopyCallback on
                    // mainHandler. The menu opens right away without waiting for the copy.
                    PixelCopy.request(
                            gameSurface,
                            snapshotBitmap,
                            new PixelCopyCallback(
                                    snapshotBitmap),
                            mainHandler);

                    openPauseMenu(pausePlayer);
                    return;
                } catch (RuntimeException copyFailed) {
                    // If the request throws, the bitmap is recycled and the code falls through to
                    // open the menu anyway.
                    snapshotBitmap.recycle();
                }
            }
        }

        openPauseMenu(pausePlayer);
    }

    @Override
    public final boolean dispatchGenericMotionEvent(
            MotionEvent event) {

        // Motion events go to the input handler first; only unhandled ones reach the framework.
        if (inputController != null
                && inputController.onMotionEvent(event)) {

            return true;
        }

        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Back and Escape are always consumed. Only the first down event pauses, so key repeats
        // and the up event do nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_ESCAPE) {

            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {

                pauseGame(0);
            }

            return true;
        }

        if (inputController != null
                && inputController.onKeyEvent(event)) {

            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onBackPressed() {
        // Same effect as Back in dispatchKeyEvent, for back presses that reach this method.
        pauseGame(0);
    }

    @Override
    public final void onPause() {
        // Input stops and the FPS job is cancelled before super.onPause, and onResume restarts
        // both.
        if (inputController != null) {
            inputController.stop();
        }

        stopFpsCounter();
        super.onPause();
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();

        // Resumes requested by the pause menu run here, once the activity is fully resumed, by
        // posting SegaTask code 2 to the view.
        if (resumeQueued
                && retroView != null
                && !finishing) {

            resumeQueued = false;
            retroView.post(
                    new SegaTask(this, 2));
        }

        // The action is read and reset before dispatch, so each stored request runs at most once
        // even if triggerAction drops it.
        int actionCode = pendingSaveAction;
        pendingSaveAction = 1;

        if (actionCode != 1) {
            triggerAction(actionCode);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) hideSystemUi();
    }
}
