/*
 * Runs the game library screen: a row of category tabs over a vertical menu listing games, saved
 * states, controller setup, settings, information pages and an exit entry. rebuildMenu turns the
 * ROM name lists, saved states and stored preferences into RomEntry rows and matching views, and
 * caches both per category until invalidateCategory drops them. Key and motion events pass through
 * dispatchKeyEvent and dispatchGenericMotionEvent, which record held keys per device for the
 * status icons and then turn navigation keys into PadButton presses. handlePadButton moves the
 * selection, switches tabs or calls handleMenuConfirm, which launches games, opens setup
 * activities, toggles settings or shows an info overlay. Results come back through
 * onActivityResult, and the lifecycle callbacks start and stop the tickers, input handler, surface
 * view, USB receiver and background executor.
 */
package net.pelrodex.arcade;

import app.arcade.controls.InsetsHelper;
import app.arcade.controls.VariantHolder;

import app.arcade.compat.WindowHelper;
import compat.CompatHelper;

import app.player.PlayerSlotStore;

import app.arcade.callbacks.ClickRunnable;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.IntEnum;

import usb.UsbDeviceReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import app.launch.LaunchLogger;

import app.input.MenuClickListener;
import app.input.RomListTask;
import app.input.ViewRemovalTask;
import app.input.RomNameComparator;
import app.input.RomListLoader;
import app.input.RomListClickListener;
import app.input.RomListTicker;
import app.input.MenuSection;
import app.input.CountBadgeSpan;
import app.input.TypefaceSpan;
import app.input.LabelPair;
import app.input.TextPair;
import app.input.TextViewPair;
import library.RomEntry;
import app.input.FrameSurfaceView;
import app.input.DeviceUtils;
import app.input.InputDeviceInfo;
import app.input.PlayerInputHandler;
import app.input.PlayerProfileStore;
import app.input.CoreSystem;
import app.input.PadButton;
import app.input.SoundPlayer;
import app.input.NamedThreadFactory;
import app.input.TabStripView;

/**
 * A category's rows in cachedMenuRoots and its layout in cachedMenuViews are added together by
 * rebuildMenu and removed together by invalidateCategory. Any change to what a tab shows must
 * invalidate that tab, or the cached rows are shown again.
 */
public class RomListActivity extends Activity {
    public static final int FIRST_INDEX = 0;
    /**
     * Each request code is matched in onActivityResult. The online-launch result also carries the
     * fade flag that onResume reads.
     */
    private static final int REQUEST_FINE_TUNING = 43;
    private static final int REQUEST_OTA_UPDATE = 42;
    private static final int REQUEST_CALIBRATION = 40;
    private static final int REQUEST_LAUNCH_ONLINE = 41;

    public TextView statusHintLabelView;
    public View fadeViewForTransition;
    /**
     * Volatile because it is read by refreshMenus and reloadLibrary, which may be reached from
     * outside the main thread. Once set in onDestroy it stays true and makes those methods return
     * without touching views.
     */
    public volatile boolean destroyed;
    public View splashFade;
    public FrameLayout infoOverlay;
    /**
     * One-shot record that restoreSelection consumes. It is set to null before use, so a second
     * call finds nothing.
     */
    public LaunchLogger saveState;
    public VariantHolder titleStore;
    public VariantHolder saveStateStore;
    public Typeface displayTypeface;
    public Typeface menuTypeface;
    /**
     * Indexes menuItems and, in the same order, the children of menuListView. Both are filled by
     * the same loop in rebuildMenu, so one index serves both.
     */
    public int selectedItemIndex;
    /**
     * Direction of the current held-key scroll: -1 for up, 1 for down, 0 when no repeat is
     * running. handlePadButton compares it with the released button to decide whether to stop
     * repeating.
     */
    public int keyRepeatDirection;
    /**
     * Together with pendingCalibrationPlayer, this holds a calibration request that was made
     * during a press. handlePadButton opens the calibration screen only when this same button is
     * released.
     */
    public PadButton pendingCalibrationButton;
    public PadButton pressedButton;
    /**
     * True only inside the press branch of handlePadButton. While it is true, pressedButton holds
     * the button being handled, so openCalibrationIfAllowed can tell a press-driven request from
     * any other.
     */
    public boolean handlingPress;
    /**
     * Volatile so another thread can read it without locking. It is true only while the FPS
     * setting is on and the activity is resumed.
     */
    public volatile boolean fpsCounterEnabled;
    /**
     * The sample start and the frame count are reset together under fpsLock in both
     * updateFpsCounter and onPause.
     */
    public long fpsSampleStart;
    public int fpsFrameCount;
    /**
     * reloadLibrary increments this value and hands it to each loader run. A later request
     * therefore always carries a larger number than any earlier one.
     */
    public int loadGeneration;
    /**
     * An uptimeMillis deadline. onResume sets it to one second ahead after returning from a faded
     * launch, and until then handleMenuConfirm ignores entries of kind 1 and 2.
     */
    public long inputBlockedUntil;
    public PlayerProfileStore playerProfiles;
    public PlayerSlotStore playerSlotStore;
    public PlayerInputHandler inputHandler;
    public VariantHolder settingsStore;
    public SoundPlayer soundPlayer;
    /**
     * Set when a calibration or fine-tuning screen is being opened, and cleared on its result or
     * on resume. While it is set, handleMenuConfirm and the setup launchers do nothing.
     */
    public boolean controllerSetupOpen;
    /**
     * infoOverlayShown stays true for the whole fade-out. Only infoOverlayClosing marks that the
     * close has begun, which stops a second close from starting.
     */
    public boolean infoOverlayShown;
    /**
     * The device key of the most recent key-down or hat press. updateGamepadIcons prefers this
     * device for the active-device label while it still has a key held.
     */
    public String lastUserInputDevice;
    public boolean infoOverlayClosing;
    /**
     * Blocks further launches, confirms and back presses while a game, download or update screen
     * is being opened. It is cleared on resume or on the matching result.
     */
    public boolean launchInProgress;
    public FrameLayout root;
    /**
     * Copied from the online-launch result. onResume reads it once to choose how the black
     * transition cover is removed, then clears it.
     */
    public boolean fadeLibraryOnReturn;
    public FrameLayout contentLayer;
    public boolean libraryShown;
    public FrameSurfaceView surfaceView;
    /**
     * Guards every path that rebuilds the menu or updates the status line from refresh or result
     * callbacks. Navigation keys are also ignored until it is set.
     */
    public boolean libraryReady;
    public TabStripView tabStripView;
    /**
     * While false, the first button press only fades the menu in, and no row is drawn as selected.
     */
    public boolean submenuActive;
    public ScrollView menuScrollView;
    /**
     * True when the activity started without a saved bundle. A cold start gets the splash cover, a
     * delayed reveal and a fade-in. A restored start shows content at once.
     */
    public boolean coldStart;
    public LinearLayout menuListView;
    /**
     * revealAllowed starts false on a cold start. revealContent needs it together with
     * libraryReady, and uses revealed to act only once.
     */
    public boolean revealAllowed;
    public TextView clockView;
    public boolean revealed;
    public TextView weekdayView;
    /**
     * Set when content is first revealed. From then on, onResume restarts the input handler.
     */
    public boolean inputStarted;
    public ImageView categoryIconView;
    /**
     * Tracks the gap between onResume and onPause. The FPS counter, the clock ticker restart and
     * input start all check it.
     */
    public boolean resumed;
    public TextView gamepadLabelView;
    public UsbManager usbManager;
    public TextView activeDeviceView;
    /**
     * Keeps the receiver from being registered twice or unregistered when it was never registered.
     */
    public boolean usbReceiverRegistered;
    /**
     * Posts to the main looper, so the tickers and key repeat run on the UI thread even when
     * queued from elsewhere.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final Object fpsLock = new Object();
    /**
     * A single worker thread, so library loads and cache clean-ups run one at a time in submission
     * order. After shutdownNow in onDestroy, execute throws RejectedExecutionException, which the
     * callers catch.
     */
    public final ExecutorService backgroundExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    /**
     * Remembers the last selected row of each tab, indexed by MenuSection ordinal. It is saved to
     * and restored from the instance bundle.
     */
    public final int[] categorySelections = new int[MenuSection.values().length];
    /**
     * Posted on uiHandler 370 ms after an up or down press, and removed by stopKeyRepeat.
     */
    public final RomListTicker keyRepeatTask = new RomListTicker(this, 0);
    public final SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public final SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
    /**
     * The clock ticker is dropped while the FPS counter owns the clock view. Both tickers are
     * removed in onPause and onDestroy.
     */
    public final RomListTicker clockTicker = new RomListTicker(this, 1);
    public final RomListTicker deviceTicker = new RomListTicker(this, 2);
    /**
     * Holds boxed USB device ids that must not be asked for permission again. Choosing REFRESH
     * DEVICES clears it.
     */
    public final HashSet deniedUsbDevices = new HashSet<>();
    /**
     * Every device key seen in a key or motion event is added here; nothing is ever removed in
     * this class.
     */
    public final HashSet seenDeviceKeys = new HashSet<>();
    /**
     * Maps a device key to the set of key codes currently held on it, including pseudo codes 2001
     * to 2005 from hat axes and mouse buttons. A device appears only while its set is non-empty.
     */
    public final HashMap heldKeysByDevice = new HashMap<>();
    /**
     * Always replaced, never changed in place, because it may be the immutable empty list.
     * rememberDevice copies it before appending a device.
     */
    public List cachedControllerDevices = Collections.emptyList();
    public final UsbDeviceReceiver usbPermissionReceiver = new UsbDeviceReceiver(1, this);
    /**
     * The rows of the visible tab. It is the same list object stored for that tab in
     * cachedMenuRoots.
     */
    public List menuItems = new ArrayList<>();
    /**
     * Both maps are keyed by tab and hold, respectively, the rows and the LinearLayout built for
     * them.
     */
    public final EnumMap cachedMenuRoots = new EnumMap<>(MenuSection.class);
    public final EnumMap cachedMenuViews = new EnumMap<>(MenuSection.class);
    /**
     * These ROM name lists start empty, are read by rebuildMenu, updateStatusText, containsRom and
     * launchGame, and are copied before background loading.
     */
    public List segaLocalRoms = Collections.emptyList();
    public List segaOnlineRoms = Collections.emptyList();
    public List neoGeoRoms = Collections.emptyList();
    public List arcadeRoms = Collections.emptyList();
    public List arcadeOnlineRoms = Collections.emptyList();
    public List nesRoms = Collections.emptyList();
    public List playstationRoms = Collections.emptyList();
    /**
     * Unlike the ROM lists, this already holds RomEntry rows, so rebuildMenu adds them as they
     * are.
     */
    public List savedStates = Collections.emptyList();
    /**
     * The selected tab. Its ordinal picks the row builder in rebuildMenu, the hint in
     * updateStatusText and the slot in categorySelections.
     */
    public MenuSection selectedCategory = MenuSection.GAMES;
    public int pendingCalibrationPlayer = -1;
    /**
     * -1 means no USB permission request is outstanding. While it holds a device id,
     * requestNextUsbPermission sends no new request.
     */
    public int pendingPermissionDeviceId = -1;

    /**
     * Reads /proc/cpuinfo as "key : value" lines and returns the first non-empty value whose key
     * matches, ignoring case. For example, "CPU implementer : 0x41" with key "CPU implementer"
     * yields "0x41". It returns null if nothing matches or the file cannot be read.
     */
    public static String readCpuInfoField(final String key) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                final int separator = line.indexOf(':');
                // Lines without a colon, such as blank separators between processor blocks, carry
                // no field.
                if (separator < 0) continue;
                final String found = line.substring(0, separator).trim();
                final String value = line.substring(separator + 1).trim();
                // Empty values are skipped, so a later line with the same key can still supply a
                // value.
                if (!value.isEmpty() && found.equalsIgnoreCase(key)) return value;
            }
        } catch (final IOException ignored) {
        }
        return null;
    }

    /**
     * Parses the file's first line as a long after trimming. It returns -1 when the file is
     * missing, empty or not a number, so callers can treat any result of zero or below as
     * unavailable.
     */
    public static long readLongFromFile(final String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            final String line = reader.readLine();
            return line == null ? -1L : Long.parseLong(line.trim());
        } catch (final IOException | NumberFormatException error) {
            return -1L;
        }
    }

    /**
     * Resets size, translation and shadow on every call, so a label's look depends only on the two
     * flags, however often the same view is restyled.
     */
    public static void styleLabel(final TextView label, final boolean selected, final boolean enabled) {
        // Alpha is 1.0 when selected, 0.52 when not, and 0.25 when disabled
        // regardless of selection.
        label.setTextColor(selected ? Color.WHITE : -6117715);
        label.setTextSize(18.0f);
        label.setTranslationX(0.0f);
        label.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
        label.setAlpha(enabled ? (selected ? 1.0f : 0.52f) : 0.25f);
    }

    /**
     * Static entry point for callers holding only the activity reference. It drops the cached
     * SETTINGS, ARCADE and PLAYSTATION menus, but rebuilds only when SETTINGS is the visible tab.
     * The other two are rebuilt the next time they are shown.
     */
    public static void refreshMenus(final RomListActivity romListActivity) {
        // After destruction or during finish, the views must not be rebuilt.
        if (romListActivity.destroyed || romListActivity.isFinishing()) return;
        romListActivity.invalidateCategory(MenuSection.SETTINGS);
        romListActivity.invalidateCategory(MenuSection.ARCADE);
        romListActivity.invalidateCategory(MenuSection.PLAYSTATION);
        if (romListActivity.libraryReady && romListActivity.selectedCategory == MenuSection.SETTINGS) {
            romListActivity.rebuildMenu();
        }
    }

    /**
     * Sizes of at least 2^30 bytes are shown in GB with two decimals; anything smaller is shown in
     * MB with one decimal, even below 1 MB. For example, 3,221,225,472 gives "3.00 GB" and
     * 536,870,912 gives "512.0 MB". Locale.ROOT keeps the decimal point a dot whatever the device
     * language.
     */
    public static String formatBytes(final long value) {
        if (value >= 1_073_741_824L) {
            return String.format(Locale.ROOT, "%.2f GB", (double) value / 1_073_741_824.0d);
        }
        return String.format(Locale.ROOT, "%.1f MB", (double) value / 1_048_576.0d);
    }

    public static FrameLayout.LayoutParams fullScreenParams() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Base label shared by menu rows, overlays and body text. Callers replace the typeface, colour
     * or line settings afterwards where they need to.
     */
    public final TextView createLabel(final float textSize, final String text) {
        final TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(this.displayTypeface);
        // With font padding off, text sits centred in the fixed 28 dp rows.
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setIncludeFontPadding(false);
        textView.setSingleLine(true);
        textView.setBackground(null);
        return textView;
    }

    /**
     * Clamps the target into the list. With 5 rows at index 4, a delta of +1 gives min(4, 5) = 4,
     * so nothing changes. With an empty list, size - 1 is -1 and the clamp yields 0.
     */
    public final void moveSelection(final int delta) {
        final int target = Math.max(0, Math.min(this.menuItems.size() - 1, this.selectedItemIndex + delta));
        // At either end of the list, pressing on plays no sound and does no restyle or scroll.
        if (target == this.selectedItemIndex) return;
        this.selectedItemIndex = target;
        // Keeps the tab's remembered row current, so switching away and back returns to it.
        this.categorySelections[this.selectedCategory.ordinal()] = this.selectedItemIndex;
        final VariantHolder settingsStore = this.settingsStore;
        if (settingsStore != null && settingsStore.isMenuSoundsEnabled()) {
            final SoundPlayer soundPlayer = this.soundPlayer;
            if (soundPlayer != null) soundPlayer.playSound(1);
        }
        refreshSelectionStyles();
        scrollToSelection();
    }

    /**
     * The large bottom padding leaves empty space below the last row inside the scroll view.
     */
    public final LinearLayout createMenuLayout() {
        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.START);
        linearLayout.setBackground(null);
        linearLayout.setPadding(0, dp(8), dp(20), dp(110));
        return linearLayout;
    }

    /**
     * The key is recorded even for devices already known. A device is appended to the cache only
     * if no cached entry has the same key and an InputDevice object is available.
     */
    public final void rememberDevice(final String deviceKey, final InputDevice inputDevice) {
        this.seenDeviceKeys.add(deviceKey);
        for (final InputDeviceInfo info : (List<InputDeviceInfo>) cachedControllerDevices) {
            if (info.deviceKey.equals(deviceKey)) return;
        }
        if (inputDevice == null) return;
        // Copies before appending because cachedControllerDevices may be Collections.emptyList(),
        // which rejects add.
        final ArrayList list = new ArrayList<>(cachedControllerDevices);
        list.add(new InputDeviceInfo(inputDevice));
        cachedControllerDevices = list;
    }

    public final void playSelectSound() {
        final VariantHolder settingsStore = this.settingsStore;
        if (settingsStore != null && settingsStore.isMenuSoundsEnabled()) {
            final SoundPlayer soundPlayer = this.soundPlayer;
            if (soundPlayer != null) soundPlayer.playSound(2);
        }
    }

    /**
     * Reuses the cached rows and layout when both exist. Otherwise it builds the rows for the
     * selected tab, creates one view per row, and caches both.
     */
    public final void rebuildMenu() {
        final List list = (List) cachedMenuRoots.get(selectedCategory);
        final LinearLayout linearLayout = (LinearLayout) cachedMenuViews.get(selectedCategory);
        // Fast path: the cached layout is reattached and the saved index is clamped, because the
        // row count can differ from when the index was stored.
        if (list != null && linearLayout != null) {
            menuItems = list;
            selectedItemIndex = Math.max(0, Math.min(selectedItemIndex, list.size() - 1));
            categorySelections[selectedCategory.ordinal()] = selectedItemIndex;
            showMenuList(linearLayout);
            refreshSelectionStyles();
            // The task is queued on the scroll view, so it runs after the current pass instead of
            // inside it.
            menuScrollView.post(new RomListTask(this, 2));
            return;
        }
        final ArrayList list2 = new ArrayList<>();
        final CoreSystem neoGeo = CoreSystem.NEOGEO;
        final CoreSystem playstation = CoreSystem.PLAYSTATION;
        final CoreSystem arcade = CoreSystem.ARCADE;
        // Categories whose empty state is added after the switch
        String emptyText = null;
        switch (selectedCategory.ordinal()) {
            case 0: {
                // disambiguateTitles returns titles in the same order as nesRoms, so index i pairs
                // each title with its file name.
                final ArrayList disambiguateTitles = titleStore.disambiguateTitles(nesRoms);
                for (int i = 0; i < nesRoms.size(); ++i) {
                    final String upperCase = ((String) disambiguateTitles.get(i)).toUpperCase(Locale.ROOT);
                    final String fileName = (String) nesRoms.get(i);
                    list2.add(new RomEntry(upperCase, null, null, 1, fileName, -1, CoreSystem.NES));
                }
                if (list2.isEmpty()) {
                    list2.add(RomEntry.placeholder("NO NES GAMES FOUND"));
                }
                break;
            }
            case 1: {
                final CoreSystem sega = CoreSystem.SEGA;
                // Local and online Sega names are merged into one list and sorted by title, so
                // online games do not form a separate block.
                for (final String fileName : (List<String>) segaLocalRoms) {
                    final String upperCase = titleStore.displayName(sega, fileName).toUpperCase(Locale.ROOT);
                    list2.add(new RomEntry(upperCase, null, null, 1, fileName, -1, sega));
                }
                for (final String fileName : (List<String>) segaOnlineRoms) {
                    final String upperCase = titleStore.displayName(sega, fileName).toUpperCase(Locale.ROOT);
                    list2.add(new RomEntry(upperCase, null, null, 1, fileName, -1, sega));
                }
                list2.sort(new RomNameComparator(0));
                if (list2.isEmpty()) {
                    emptyText = "NO GAMES FOUND";
                }
                break;
            }
            case 2: {
                for (final String fileName : (List<String>) neoGeoRoms) {
                    final String upperCase = titleStore.displayName(neoGeo, fileName).toUpperCase(Locale.ROOT);
                    // Local Neo Geo and arcade files are passed with both trailing flags true, so
                    // they count as downloaded.
                    list2.add(new RomEntry(upperCase, null, null, 1, fileName, -1, neoGeo, true, true));
                }
                for (final String fileName : (List<String>) arcadeRoms) {
                    final String upperCase = titleStore.displayName(arcade, fileName).toUpperCase(Locale.ROOT);
                    list2.add(new RomEntry(upperCase, null, null, 1, fileName, -1, arcade, true, true));
                }
                for (final String fileName : (List<String>) arcadeOnlineRoms) {
                    final String upperCase = titleStore.displayName(arcade, fileName).toUpperCase(Locale.ROOT);
                    // Online arcade entries count as downloaded only when the download file exists
                    // and is non-empty. A zero-length partial file does not count.
                    final File downloadFile = DeviceUtils.getDownloadFile(this, fileName, true);
                    final boolean downloaded = downloadFile.isFile() && downloadFile.length() > 0L;
                    list2.add(new RomEntry(upperCase, null, null, 1, fileName, -1, arcade, true, downloaded));
                }
                list2.sort(new RomNameComparator(1));
                if (list2.isEmpty()) {
                    emptyText = "NO ARCADE GAMES FOUND";
                }
                break;
            }
            case 3: {
                // PlayStation rows keep the order of playstationRoms and are not sorted. Each one
                // is checked for a local download the same way as online arcade games.
                for (final String fileName : (List<String>) playstationRoms) {
                    final String upperCase = titleStore.displayName(playstation, fileName).toUpperCase(Locale.ROOT);
                    final File downloadFile = DeviceUtils.getDownloadFile(this, fileName, true);
                    final boolean downloaded = downloadFile.isFile() && downloadFile.length() > 0L;
                    list2.add(new RomEntry(upperCase, null, null, 1, fileName, -1, playstation, true, downloaded));
                }
                if (list2.isEmpty()) {
                    list2.add(RomEntry.placeholder("NO PLAYSTATION GAMES FOUND"));
                }
                break;
            }
            case 4: {
                list2.addAll(savedStates);
                if (list2.isEmpty()) {
                    list2.add(RomEntry.placeholder("NO SAVED STATES"));
                }
                break;
            }
            // Builds one row per player for two players. The value shows where that player's input
            // comes from, or CALIBRATE when no bindings are stored.
            case 5: {
                for (int j = 0; j < 2; ++j) {
                    String value;
                    if (playerProfiles.loadBindings(j) != null) {
                        String sourceName = playerProfiles.sourceName(j);
                        // When no source name is stored, the fixed device key for the slot is
                        // resolved to a device name. If there is no key or no device is found, the
                        // value stays "<NONE>".
                        if (sourceName.isEmpty()) {
                            final PlayerSlotStore playerSlotStore = this.playerSlotStore;
                            final String deviceKey = playerSlotStore.loadFixed(j);
                            sourceName = "<NONE>";
                            if (!deviceKey.isEmpty()) {
                                final InputDeviceInfo inputDeviceInfo =
                                        DeviceUtils.findInputDevice(playerSlotStore.context, deviceKey);
                                if (inputDeviceInfo != null) sourceName = inputDeviceInfo.displayName;
                            }
                        }
                        value = sourceName.toUpperCase(Locale.ROOT);
                    } else {
                        value = "CALIBRATE";
                    }
                    list2.add(new RomEntry("PLAYER " + (j + 1), value, null, 3, null, j, null));
                }
                list2.add(RomEntry.action("REFRESH DEVICES", 4));
                list2.add(RomEntry.action("RESET MAPPINGS", 5));
                list2.add(RomEntry.action("HARDWARE TEST", 6));
                // Without player 1 bindings, FINE TUNING is built with the long constructor and
                // both trailing flags false instead of RomEntry.action. handleMenuConfirm ignores
                // entries whose enabled flag is false.
                if (playerProfiles.loadBindings(0) == null) {
                    list2.add(new RomEntry("FINE TUNING", null, null, 7, null, -1, null, false, false));
                } else {
                    list2.add(RomEntry.action("FINE TUNING", 7));
                }
                break;
            }
            case 6: {
                list2.add(new RomEntry("FPS COUNTER", settingsStore.isShowFpsEnabled() ? "ON" : "OFF", null, 8, null, -1, null));
                // AUTO SAVE is read straight from the wrapped SharedPreferences with a default of
                // false, not through a VariantHolder getter.
                list2.add(new RomEntry("AUTO SAVE", ((SharedPreferences) settingsStore.wrapped).getBoolean("auto_save", false) ? "ON" : "OFF", null, 9, null, -1, null));
                list2.add(new RomEntry("MENU SOUNDS", settingsStore.isMenuSoundsEnabled() ? "ON" : "OFF", null, 10, null, -1, null));
                list2.add(new RomEntry("KEEP FILES", settingsStore.keepOnlineFilesEnabled() ? "ON" : "OFF", null, 11, null, -1, null));
                // This size gets more steps than formatBytes: at least 2^30 gives GB, at least
                // 2^20 gives MB, at least 1024 gives KB, otherwise bytes. For example, 5,242,880
                // gives "5.0 MB", 2,048 gives "2.0 KB" and 900 gives "900 B".
                final long totalSize = DeviceUtils.totalSize(new File(getFilesDir(), "online-roms"));
                final String sizeText;
                if (totalSize >= 1_073_741_824L) {
                    sizeText = String.format(Locale.ROOT, "%.2f GB", (double) totalSize / 1_073_741_824.0d);
                } else if (totalSize >= 1_048_576L) {
                    sizeText = String.format(Locale.ROOT, "%.1f MB", (double) totalSize / 1_048_576.0d);
                } else if (totalSize >= 1024L) {
                    sizeText = String.format(Locale.ROOT, "%.1f KB", (double) totalSize / 1024.0d);
                } else {
                    sizeText = totalSize + " B";
                }
                list2.add(new RomEntry("CLEAR CACHE", sizeText, null, 12, null, -1, null));
                break;
            }
            case 7: {
                list2.add(RomEntry.action("ABOUT APP", 13));
                list2.add(RomEntry.action("CHECK FOR UPDATES", 14));
                list2.add(RomEntry.action("DEVICE SPECS", 15));
                break;
            }
            case 8: {
                list2.add(RomEntry.action("RETURN TO SYSTEM", 16));
                break;
            }
            // An unknown tab ordinal leaves the list empty, so the menu shows no rows.
            default:
                break;
        }
        if (emptyText != null) {
            list2.add(RomEntry.placeholder(emptyText));
        }

        this.menuItems = list2;
        this.cachedMenuRoots.put(this.selectedCategory, list2);
        this.selectedItemIndex = Math.max(0, Math.min(this.selectedItemIndex, this.menuItems.size() - 1));
        this.categorySelections[this.selectedCategory.ordinal()] = this.selectedItemIndex;
        // A new layout is attached before the loop, because the loop adds each row view to
        // menuListView, which showMenuList has just replaced.
        this.showMenuList(this.createMenuLayout());
        // Measures the widest title among rows that have a value, using the menu typeface at 18 sp
        // in pixels. All value rows then share one title column width.
        final TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(this.menuTypeface);
        textPaint.setTextSize(this.getResources().getDisplayMetrics().scaledDensity * 18.0f);
        float widest = 0.0f;
        for (final RomEntry romEntry : (List<RomEntry>) this.menuItems) {
            // Only titles of rows with a value count, so long action or game titles do not widen
            // the column.
            if (romEntry.value != null) widest = Math.max(widest, textPaint.measureText(romEntry.title));
        }
        // titleColumnWidth is the fixed width given to titles in value rows.
        final int titleColumnWidth = Math.round(textPaint.measureText("   ") + widest);
        for (int k = 0; k < this.menuItems.size(); ++k) {
            final RomEntry romEntry2 = (RomEntry) this.menuItems.get(k);
            final String title = romEntry2.title;
            final View view;
            // Kind 2 rows, as built by addSavedState, show the title on the left and the age text
            // right-aligned in a smaller size. The TextViewPair tag tells refreshSelectionStyles
            // how to style both parts.
            if (romEntry2.kind == 2) {
                final LinearLayout linearLayout2 = new LinearLayout(this);
                linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout2.setPadding(0, 0, this.dp(12), 0);
                final TextView label = this.createLabel(18.0f, title);
                label.setTypeface(this.menuTypeface);
                label.setEllipsize(TextUtils.TruncateAt.END);
                linearLayout2.addView(label, new LinearLayout.LayoutParams(0, this.dp(28), 1.0f));
                final TextView label2 = this.createLabel(13.0f, romEntry2.detail);
                label2.setTypeface(this.menuTypeface);
                // The detail text sits right-aligned.
                label2.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                label2.setMinWidth(this.dp(106));
                final LinearLayout.LayoutParams detailParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, this.dp(28));
                detailParams.leftMargin = this.dp(18);
                linearLayout2.addView(label2, detailParams);
                linearLayout2.setTag(new TextViewPair(label, label2));
                view = linearLayout2;
            } else if (romEntry2.value != null) {
                final LinearLayout linearLayout3 = new LinearLayout(this);
                linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout3.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout3.setPadding(0, 0, this.dp(12), 0);
                final TextView label3 = this.createLabel(18.0f, title);
                label3.setTypeface(this.menuTypeface);
                linearLayout3.addView(label3, new LinearLayout.LayoutParams(titleColumnWidth, this.dp(28)));
                final TextView label4 = this.createLabel(18.0f, romEntry2.value);
                label4.setTypeface(this.menuTypeface);
                label4.setEllipsize(TextUtils.TruncateAt.END);
                linearLayout3.addView(label4, new LinearLayout.LayoutParams(0, this.dp(28), 1.0f));
                linearLayout3.setTag(new TextPair(label3, label4));
                view = linearLayout3;
            } else if (romEntry2.kind == 1 && (romEntry2.system == neoGeo || romEntry2.system == arcade || romEntry2.system == playstation)) {
                final LinearLayout linearLayout4 = new LinearLayout(this);
                linearLayout4.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout4.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout4.setPadding(0, 0, this.dp(12), 0);
                final String icon = romEntry2.downloaded ? "\uf005" : "";
                final TextView label5 = this.createLabel(16.0f, icon);
                label5.setTypeface(DeviceUtils.getIconTypeface(this));
                label5.setTextColor(-26624);
                label5.setGravity(Gravity.CENTER);
                linearLayout4.addView(label5, new LinearLayout.LayoutParams(this.dp(26), this.dp(28)));
                final TextView label6 = this.createLabel(18.0f, title);
                label6.setTypeface(this.menuTypeface);
                label6.setEllipsize(TextUtils.TruncateAt.END);
                linearLayout4.addView(label6, new LinearLayout.LayoutParams(0, this.dp(28), 1.0f));
                linearLayout4.setTag(new LabelPair(label5, label6));
                view = linearLayout4;
            } else {
                final TextView textView = this.createLabel(18.0f, "");
                textView.setTypeface(this.menuTypeface);
                textView.setText(title);
                final MenuSection selectedCategory2 = this.selectedCategory;
                // On the ARCADE and PLAYSTATION tabs, plain rows such as the empty placeholder are
                // indented 26 dp to line up with titles that follow the icon column.
                textView.setPadding((selectedCategory2 == MenuSection.ARCADE || selectedCategory2 == MenuSection.PLAYSTATION) ? this.dp(26) : 0, 0, this.dp(12), 0);
                view = textView;
            }
            view.setFocusable(false);
            view.setClickable(true);
            view.setLayoutParams(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dp(28)));
            // The listener carries the row index k, so a tap acts on that position in menuItems.
            view.setOnClickListener(new MenuClickListener(this, k, 1));
            this.menuListView.addView(view);
        }
        this.cachedMenuViews.put(this.selectedCategory, this.menuListView);
        this.refreshSelectionStyles();
        this.menuScrollView.post(new RomListTask(this, 2));
    }

    /**
     * Order matters here: the application-wide device list is refreshed first, then player slots
     * and caches are reloaded from it, and only then is the icon cache rebuilt and the controllers
     * tab dropped.
     */
    public final void refreshDevices() {
        ((SegaApplication) getApplication()).inputDeviceManager.refreshDevices();
        this.reloadInputState();
        this.refreshControllerDevices();
        this.invalidateCategory(MenuSection.CONTROLLERS);
        if (this.libraryReady && this.selectedCategory == MenuSection.CONTROLLERS) this.rebuildMenu();
        if (this.libraryReady) this.updateStatusText();
    }

    /**
     * Nothing is loaded until both stores exist, or after destruction.
     */
    public final void reloadLibrary() {
        if (this.saveStateStore == null || this.titleStore == null || this.destroyed) return;
        // Copies are taken so the background loader works on its own lists while the UI thread may
        // replace the fields. Sega and arcade lists merge their local and online names.
        final int generation = ++this.loadGeneration;
        final ArrayList segaRoms = new ArrayList<>(this.segaLocalRoms);
        segaRoms.addAll(this.segaOnlineRoms);
        final ArrayList neoGeo = new ArrayList<>(this.neoGeoRoms);
        final ArrayList arcade = new ArrayList<>(this.arcadeRoms);
        arcade.addAll(this.arcadeOnlineRoms);
        final ArrayList nes = new ArrayList<>(this.nesRoms);
        final ArrayList playstation = new ArrayList<>(this.playstationRoms);
        try {
            this.backgroundExecutor.execute(new RomListLoader(this, segaRoms, neoGeo, arcade, nes, playstation, generation));
        } catch (RejectedExecutionException ignored) {
            // A rejected load only happens once the executor has been shut down. If the activity
            // is still alive, the selection is restored directly from the current rows.
            if (!this.destroyed) {
                this.restoreSelection();
            }
        }
    }

    /**
     * Builds one glyph per cached device, separated by spaces. Each glyph is coloured by whether
     * the device has a key held and marked by CountBadgeSpan with whether the device is bound to a
     * player.
     */
    public final void updateGamepadIcons() {
        if (this.gamepadLabelView == null) return;

        SpannableStringBuilder icons = new SpannableStringBuilder();
        int pads = 0, keys = 0, remotes = 0, other = 0;
        boolean remoteProcessed = false;
        for (InputDeviceInfo device : (List<InputDeviceInfo>) cachedControllerDevices) {
            // All remotes share one icon
            if (device.type == 3 && remoteProcessed) continue;
            // USB-level entries have no Android InputDevice, so their binding is checked by key
            // alone in isDeviceBound.
            InputDevice live = device.isUsbDevice() ? null : InputDevice.getDevice(device.inputDeviceId);
            boolean connected = isDeviceActive(device.deviceKey);
            boolean bound = isDeviceBound(device, live);
            String icon;
            int typeIndex = IntEnum.ordinal(device.type);
            if (typeIndex == 0) {
                pads++;
                icon = "\uf11b";
            } else if (typeIndex == 1) {
                keys++;
                icon = "\uf11c";
            } else if (typeIndex == 2) {
                remotes++;
                // For the remote glyph, held and bound states are OR-ed over every entry of type
                // 3. One remote being used or bound marks the shared icon.
                for (InputDeviceInfo r : (List<InputDeviceInfo>) cachedControllerDevices) {
                    if (r.type != 3) continue;
                    InputDevice live2 = r.isUsbDevice()
                            ? null : InputDevice.getDevice(r.inputDeviceId);
                    connected |= isDeviceActive(r.deviceKey);
                    bound |= isDeviceBound(r, live2);
                }
                icon = "\uf26c";
                remoteProcessed = true;
            } else {
                other++;
                icon = "\uf287";
            }

            if (icons.length() > 0) icons.append(' ');
            int start = icons.length();
            icons.append(icon);
            // White for a device with a key held.
            int iconColor = connected ? Color.WHITE : -10065035;
            icons.setSpan(new CountBadgeSpan(iconColor, bound), start, icons.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        gamepadLabelView.setText(icons);
        // Screen readers get counts per device kind instead of the glyphs.
        gamepadLabelView.setContentDescription(pads + " gamepads, " + keys
                + " keyboards, " + remotes + " remotes, " + other + " other HID devices");
        if (activeDeviceView != null) {
            String target = lastUserInputDevice;
            InputDeviceInfo lastUsed = null;

            // The last device used is preferred only while it still has a key held. Otherwise the
            // first cached device with any held key is shown, and if there is none the label is
            // blank.
            if (target != null && isDeviceActive(target)) {
                for (InputDeviceInfo d : (List<InputDeviceInfo>) cachedControllerDevices)
                    if (d.deviceKey.equals(target)) {
                        lastUsed = d;
                        break;
                    }
            }
            if (lastUsed == null) {
                for (InputDeviceInfo d : (List<InputDeviceInfo>) cachedControllerDevices)
                    if (isDeviceActive(d.deviceKey)) {
                        lastUsed = d;
                        break;
                    }
            }
            activeDeviceView.setText(lastUsed != null ? lastUsed.name : "");
            activeDeviceView.setTextColor(-10065035);
        }
    }

    /**
     * Restyles every row from the current index and enabled flags. A row is drawn as selected only
     * while the menu is active.
     */
    public final void refreshSelectionStyles() {
        for (int i = 0; i < menuListView.getChildCount(); ++i) {
            View v = menuListView.getChildAt(i);
            boolean sel = submenuActive && i == selectedItemIndex;
            // Child views beyond the end of menuItems are treated as enabled.
            boolean en = i >= menuItems.size() || ((RomEntry) menuItems.get(i)).enabled;
            Object tag = v.getTag();
            if (tag instanceof TextViewPair) {
                TextViewPair p = (TextViewPair) tag;
                styleLabel(p.firstView, sel, en);
                p.secondView.setTextColor(-7367524);
                p.secondView.setTextSize(13.0f);
                // The saved-state detail text is dimmer than its title in each state: 0.92 when
                // selected, 0.58 when not, and 0.25 when disabled.
                p.secondView.setAlpha(en ? (sel ? .92f : .58f) : .25f);
            } else if (tag instanceof LabelPair) {
                LabelPair p = (LabelPair) tag;
                styleLabel(p.valueView, sel, en);
                p.labelView.setTextColor(-26624);
                p.labelView.setAlpha(en ? (sel ? 1f : .72f) : .25f);
            } else if (tag instanceof TextPair) {
                TextPair p = (TextPair) tag;
                styleLabel(p.primaryView, sel, en);
                styleLabel(p.secondaryView, sel, en);
            } else styleLabel((TextView) v, sel, en);
        }
        // The hint line depends on the selected row, so it is refreshed after every restyle.
        updateStatusText();
    }

    /**
     * Asks for USB permission one device at a time. It returns at once while a request is
     * outstanding, and otherwise requests the first USB device without permission whose name
     * DeviceUtils.isGameName accepts and which is not in deniedUsbDevices.
     */
    public final void requestNextUsbPermission() {
        if (usbManager == null || pendingPermissionDeviceId != -1) return;
        for (InputDeviceInfo d : (ArrayList<InputDeviceInfo>) DeviceUtils.listInputDevices(this)) {
            if (d.isUsbDevice()
                    && !d.hasPermission
                    && DeviceUtils.isGameName(d.name)) {
                UsbDevice usbDevice = d.usbDevice;
                if (deniedUsbDevices.contains(usbDevice.getDeviceId())) continue;
                pendingPermissionDeviceId = usbDevice.getDeviceId();
                Intent i =
                        new Intent("net.pelrodex.arcade.USB_LIBRARY_PERMISSION")
                                .setPackage(getPackageName());
                // The device id is used as the request code, so each device gets its own
                // PendingIntent. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and
                // later.
                PendingIntent p =
                        PendingIntent.getBroadcast(
                                this,
                                pendingPermissionDeviceId,
                                i,
                                PendingIntent.FLAG_UPDATE_CURRENT
                                        | PendingIntent.FLAG_IMMUTABLE);
                try {
                    usbManager.requestPermission(usbDevice, p);
                } catch (RuntimeException ignored) {
                    // A rejected request counts as denied so it is not repeated.
                    deniedUsbDevices.add(pendingPermissionDeviceId);
                    pendingPermissionDeviceId = -1;
                }
                return;
            }
        }
    }

    /**
     * Scrolls only as far as needed. If the row is above the viewport, it scrolls to the row's
     * top. If it is below the area that leaves a 28 dp margin, it scrolls until the row's bottom
     * sits that margin above the viewport's bottom. Otherwise it stays. For example, at density 2
     * with scrollY 0 and a height of 560, the limit is 504, and a row ending at 616 gives a target
     * of 616 - 560 + 56 = 112.
     */
    public final void scrollToSelection() {
        // The index can run ahead of the child views, for example before the list has been
        // rebuilt.
        if (selectedItemIndex < 0 || selectedItemIndex >= menuListView.getChildCount()) return;
        View selected = menuListView.getChildAt(selectedItemIndex);
        int top = menuScrollView.getScrollY(), bottom = top + menuScrollView.getHeight() - dp(28);
        int target = selected.getTop() < top ? selected.getTop() : selected.getBottom() > bottom ? selected.getBottom() - menuScrollView.getHeight() + dp(28) : top;
        menuScrollView.scrollTo(0, Math.max(0, target));
    }

    /**
     * Adds or removes one key code for a device. A device whose set becomes empty is removed from
     * the map, so isDeviceActive and refreshControllerDevices see only devices with held keys.
     * Releasing a key that was never held does nothing.
     */
    public final void setKeyHeld(final int keyCode, final boolean held, final String deviceKey) {
        Set set = (Set) this.heldKeysByDevice.get(deviceKey);
        if (held) {
            this.lastUserInputDevice = deviceKey;
            if (set == null) {
                set = new HashSet<>();
                this.heldKeysByDevice.put(deviceKey, set);
            }
            set.add(Integer.valueOf(keyCode));
        } else if (set != null) {
            set.remove(Integer.valueOf(keyCode));
            if (set.isEmpty()) {
                this.heldKeysByDevice.remove(deviceKey);
            }
        }
    }

    /**
     * Returns if an overlay is already showing or the content layer is not built yet. Key repeat
     * is stopped so a held direction does not keep moving the hidden menu.
     */
    public final void showInfoOverlay(final String title, String body) {
        if (infoOverlayShown || contentLayer == null) return;
        infoOverlayShown = true;
        infoOverlayClosing = false;
        stopKeyRepeat();
        // Sizes use the longer and the shorter screen side, so the panel keeps its proportions in
        // either orientation. On 1920 x 1080, the panel is 0.66 x 1920 = 1267 px wide and 0.78 x
        // 1080 = 842 px tall, with a 153 px left margin.
        final int maximumSize =
                Math.max(
                        getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels);
        final int minimumSize =
                Math.min(
                        getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels);
        final FrameLayout overlay = new FrameLayout(this);
        overlay.setAlpha(0.0f);
        overlay.setClickable(true);
        overlay.setFocusable(true);
        // The whole overlay is clickable, so touches do not reach the menu underneath and are
        // handled by the overlay's own listener.
        overlay.setOnClickListener(new RomListClickListener(this, 0));
        final GradientDrawable background =
                new GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[] {-671088640, -1476395008, 1509949440, 402653184});
        final View view = new View(this);
        view.setBackground(background);
        overlay.addView(view, fullScreenParams());
        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.START);
        final TextView label = this.createLabel(31.0f, title);
        label.setTypeface(this.displayTypeface);
        label.setTextColor(Color.WHITE);
        label.setLetterSpacing(0.04f);
        linearLayout.addView(
                label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dp(48)));
        // The layout is chosen by exact title match, so callers must pass "DEVICE SPECS" or "ABOUT
        // APP" exactly as written here.
        final boolean deviceSpecs = "DEVICE SPECS".equals(title);
        final boolean aboutApp = "ABOUT APP".equals(title);
        final View bodyView;
        if (deviceSpecs) {
            // Device specs are split into two columns at the ANDROID section
            final int index = body.indexOf("\nANDROID\n");
            String firstColumn;
            if (index < 0) {
                firstColumn = body;
            } else {
                firstColumn = body.substring(0, index).trim();
            }
            if (index < 0) {
                body = "";
            } else {
                // Skips the leading newline, so the second column starts with the ANDROID heading.
                // Without the marker, everything goes into the first column and the second is
                // empty.
                body = body.substring(index + 1).trim();
            }
            final LinearLayout linearLayout2 = new LinearLayout(this);
            linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
            final TextView bodyText = this.createBodyText(firstColumn, 12.5f, true, true);
            final TextView bodyText2 = this.createBodyText(body, 12.5f, true, true);
            linearLayout2.addView(
                    bodyText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            final LinearLayout.LayoutParams secondColumnParams =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            secondColumnParams.leftMargin = this.dp(32);
            linearLayout2.addView(bodyText2, secondColumnParams);
            bodyView = linearLayout2;
        } else {
            bodyView =
                    this.createBodyText(
                            body, aboutApp ? 14.0f : 16.0f, aboutApp, false);
        }
        final ScrollView scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.addView(bodyView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(
                scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // The two-line credit footer appears only on the ABOUT APP and DEVICE SPECS pages.
        if (aboutApp || deviceSpecs) {
            final TextView label2 =
                    this.createLabel(
                            11.5f,
                            "Curated by Nova Pixel contact@novapixel.example\nBuilt on top of Libretro www.libretro.com");
            label2.setTypeface(this.menuTypeface);
            label2.setSingleLine(false);
            label2.setGravity(Gravity.START | Gravity.BOTTOM);
            label2.setTextColor(-3_683_374);
            label2.setLineSpacing((float) this.dp(1), 1.0f);
            linearLayout.addView(
                    label2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dp(42)));
        }
        final TextView label3 =
                this.createLabel(13.0f, "PRESS ANY BUTTON TO RETURN");
        label3.setTypeface(this.menuTypeface);
        label3.setTextColor(-7_761_245);
        label3.setLetterSpacing(0.08f);
        label3.setPadding(0, this.dp(12), 0, 0);
        linearLayout.addView(
                label3, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dp(36)));
        final FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        (int) ((aboutApp ? 0.56f : 0.66f) * maximumSize), (int) (0.78f * minimumSize),
                        Gravity.START | Gravity.CENTER_VERTICAL);
        layoutParams.leftMargin = (int) (0.08f * maximumSize);
        overlay.addView(linearLayout, layoutParams);
        // About pages also get a column of device pictures on the right. On 1920 x 1080 it is 0.23
        // x 1920 = 441 px wide and 0.72 x 1080 = 777 px tall, with a 134 px right margin.
        if (aboutApp) {
            final LinearLayout linearLayout3 = new LinearLayout(this);
            linearLayout3.setOrientation(LinearLayout.VERTICAL);
            linearLayout3.setGravity(Gravity.CENTER);
            linearLayout3.setAlpha(0.92f);
            final int[] deviceIcons = {
                R.drawable.ic_rg35xx_h,
                R.drawable.ic_x4,
                R.drawable.ic_miyoo_flip,
                R.drawable.ic_pixel,
                R.drawable.ic_rpi,
                R.drawable.ic_tv
            };
            // The loop count of six matches the six entries of deviceIcons.
            for (int i = 0; i < 6; ++i) {
                final ImageView imageView = new ImageView(this);
                imageView.setImageResource(deviceIcons[i]);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setAdjustViewBounds(true);
                imageView.setPadding(
                        this.dp(12), this.dp(6), this.dp(12), this.dp(6));
                linearLayout3.addView(
                        imageView,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
            }
            final FrameLayout.LayoutParams layoutParams2 =
                    new FrameLayout.LayoutParams(
                            (int) (0.23f * maximumSize), (int) (minimumSize * 0.72f),
                            Gravity.END | Gravity.CENTER_VERTICAL);
            layoutParams2.rightMargin = (int) (maximumSize * 0.07f);
            overlay.addView(linearLayout3, layoutParams2);
        }
        this.infoOverlay = overlay;
        // The overlay is added to the root over the content layer. The content fades out over 180
        // ms while the overlay fades in over 220 ms.
        this.root.addView(overlay, fullScreenParams());
        overlay.bringToFront();
        this.contentLayer.animate().cancel();
        this.contentLayer.animate().alpha(0.0f).setDuration(180L).setInterpolator(new LinearInterpolator()).start();
        overlay.animate().alpha(1.0f).setDuration(220L).setInterpolator(new LinearInterpolator()).start();
    }

    /**
     * Shows the library once, and only after it is loaded and the reveal is allowed. A restored
     * start shows the content at once and starts input if the activity is resumed. A cold start
     * plays the startup sound and fades in over 600 ms, and an end task runs after the fade.
     */
    public final void revealContent() {
        if (!libraryReady || !revealAllowed || revealed || contentLayer == null || destroyed) return;
        revealed = true;
        if (!coldStart) {
            contentLayer.setAlpha(1.0f);
            if (destroyed) return;
            inputStarted = true;
            if (resumed && inputHandler != null) {
                // The profile cache is cleared before the handler is reset and started, so the
                // handler works from freshly read bindings.
                playerProfiles.clearCache();
                inputHandler.reset();
                inputHandler.start();
            }
            return;
        }
        final VariantHolder settingsStore = this.settingsStore;
        if (settingsStore != null && settingsStore.isMenuSoundsEnabled()) {
            final SoundPlayer soundPlayer = this.soundPlayer;
            if (soundPlayer != null) soundPlayer.playSound(3);
        }
        contentLayer.animate().alpha(1.0f)
                .setDuration(600L)
                .setInterpolator(new LinearInterpolator())
                .withEndAction(new RomListTask(this, 7))
                .start();
    }

    /**
     * Stores the current index for the tab being left, then loads the remembered index of the new
     * tab before rebuilding. Choosing the tab already shown does nothing and plays no sound.
     */
    public final void switchCategory(final MenuSection selectedCategory) {
        if (selectedCategory == this.selectedCategory) {
            return;
        }
        this.categorySelections[this.selectedCategory.ordinal()] = this.selectedItemIndex;
        this.selectedCategory = selectedCategory;
        this.selectedItemIndex = this.categorySelections[selectedCategory.ordinal()];
        final VariantHolder settingsStore = this.settingsStore;
        if (settingsStore != null && settingsStore.isMenuSoundsEnabled()) {
            final SoundPlayer soundPlayer = this.soundPlayer;
            if (soundPlayer != null) {
                soundPlayer.playSound(1);
            }
        }
        this.tabStripView.setSelectedIndex(this.selectedCategory.ordinal(), true);
        // updateMenuOffset reads tabStripView.targetOffset, so it runs after the strip has been
        // given the new index.
        this.updateMenuOffset();
        this.updateCategoryIcon();
        this.rebuildMenu();
    }

    public final void updateCategoryIcon() {
        if (this.categoryIconView == null) {
            return;
        }
        // Tab ordinals 0 to 3 have their own pictures; every other tab shares the same fallback
        // image.
        switch (this.selectedCategory.ordinal()) {
            case 0: {
                this.categoryIconView.setImageResource(R.drawable.ic_x4);
                break;
            }
            case 1: {
                this.categoryIconView.setImageResource(R.drawable.ic_rg35xx_h);
                break;
            }
            case 2: {
                this.categoryIconView.setImageResource(R.drawable.ic_pixel);
                break;
            }
            case 3: {
                this.categoryIconView.setImageResource(R.drawable.ic_miyoo_flip);
                break;
            }
            default: {
                this.categoryIconView.setImageResource(R.drawable.ic_heart);
                break;
            }
        }
    }

    public final void updateClock() {
        // The time and the weekday are both formatted from one Date, so they cannot disagree
        // across midnight.
        final Date date = new Date();
        if (this.clockView != null) {
            this.clockView.setText(this.clockFormat.format(date));
        }
        if (this.weekdayView != null) {
            this.weekdayView.setText(this.weekdayFormat.format(date));
        }
    }

    /**
     * Shows a per-tab summary from string resources; the game tabs include their ROM counts. Sega
     * counts local plus online names, and the arcade tab counts Neo Geo, arcade and online arcade
     * together. While the menu is active, a hint for the selected row's kind replaces the summary.
     */
    public final void updateStatusText() {
        if (this.statusHintLabelView == null) {
            return;
        }
        final String summary;
        switch (this.selectedCategory.ordinal()) {
            case 0: {
                summary = this.getString(2131492906, Integer.valueOf(this.nesRoms.size()));
                break;
            }
            case 1: {
                summary = this.getString(2131492908, Integer.valueOf(this.segaLocalRoms.size() + this.segaOnlineRoms.size()));
                break;
            }
            case 2: {
                summary = this.getString(2131492901, Integer.valueOf(this.neoGeoRoms.size() + this.arcadeRoms.size() + this.arcadeOnlineRoms.size()));
                break;
            }
            case 3: {
                summary = this.getString(2131492907, Integer.valueOf(this.playstationRoms.size()));
                break;
            }
            case 4: {
                summary = this.getString(2131492905);
                break;
            }
            case 5: {
                summary = this.getString(2131492902);
                break;
            }
            case 6: {
                summary = this.getString(2131492909);
                break;
            }
            case 7: {
                summary = this.getString(2131492904);
                break;
            }
            case 8: {
                summary = this.getString(2131492903);
                break;
            }
            default: {
                summary = "";
                break;
            }
        }
        String text2 = summary;
        if (this.submenuActive && this.selectedItemIndex >= 0 && this.selectedItemIndex < this.menuItems.size()) {
            final RomEntry romEntry = (RomEntry) this.menuItems.get(this.selectedItemIndex);
            // The switch keys on IntEnum.ordinal of the row kind. Kinds without a hint keep the
            // tab summary.
            switch (IntEnum.ordinal(romEntry.kind)) {
                case 2: {
                    text2 = "Calibrate Player " + (romEntry.playerIndex + 1) + ". The first button chooses the controller source.";
                    break;
                }
                case 3: {
                    text2 = "Scan controllers again and request access to any USB HID that still needs permission.";
                    break;
                }
                case 4: {
                    text2 = "Remove both players' saved button mappings and return controller setup to its original state.";
                    break;
                }
                case 5: {
                    text2 = "Inspect attached input devices, Android key codes, scan codes, and live raw USB reports.";
                    break;
                }
                case 6: {
                    // Fine tuning gets a different hint when the row is disabled because player 1
                    // has no bindings yet.
                    if (romEntry.enabled) {
                        text2 = "Refine and verify simultaneous controls for Player 1.";
                    } else {
                        text2 = "Calibrate Player 1 before fine tuning simultaneous controls.";
                    }
                    break;
                }
                case 7: {
                    text2 = "Show the actual GL render callback rate in the top-right corner in menus and gameplay.";
                    break;
                }
                case 8: {
                    text2 = "Automatically preserve game progress when leaving and restore it on the next launch.";
                    break;
                }
                case 9: {
                    text2 = "Enable navigation, selection, startup, and exit sound effects in the library menus.";
                    break;
                }
                case 10: {
                    text2 = "Keep downloaded cloud games on this device and reuse them on the next launch.";
                    break;
                }
                case 11: {
                    text2 = "Delete all downloaded cloud games currently retained on this device.";
                    break;
                }
                case 12: {
                    text2 = "What Nova Arcade is, what you need, and how to start playing.";
                    break;
                }
                case 13: {
                    text2 = "Compare the installed APK with arcade.novapixel.example and install a newer file when available.";
                    break;
                }
                case 14: {
                    text2 = "Show this device's processor, memory, Android build, display, and manufacturer details.";
                    break;
                }
                case 15: {
                    text2 = "Close the library and return to the Android system launcher.";
                    break;
                }
                default: {
                    text2 = summary;
                    break;
                }
            }
        }
        CharSequence text = text2;
        final MenuSection selectedCategory = this.selectedCategory;
        // Only on the four game tabs, and only while the summary is shown, the part after the
        // first line break gets the display typeface and white colour.
        if ((selectedCategory == MenuSection.GAMES || selectedCategory == MenuSection.NES || selectedCategory == MenuSection.ARCADE || selectedCategory == MenuSection.PLAYSTATION) && text2.equals(summary)) {
            final SpannableString charSequence = new SpannableString(text2);
            // Text after the first line break is highlighted
            final int index = text2.indexOf(10);
            if (index >= 0) {
                charSequence.setSpan(new TypefaceSpan(this.displayTypeface), index + 1, charSequence.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                charSequence.setSpan(new ForegroundColorSpan(Color.WHITE), index + 1, charSequence.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text = charSequence;
        }
        this.statusHintLabelView.setText(text);
    }

    /**
     * Does the same bookkeeping as setKeyHeld, but ignores events that are neither down nor up and
     * redraws the device icons afterwards.
     */
    public final void updateKeyState(final int keyCode, final boolean down, final String deviceKey,
            final boolean up) {
        if (!down && !up) {
            return;
        }
        Set set = (Set) this.heldKeysByDevice.get(deviceKey);
        if (down) {
            this.lastUserInputDevice = deviceKey;
            if (set == null) {
                set = new HashSet<>();
                this.heldKeysByDevice.put(deviceKey, set);
            }
            set.add(Integer.valueOf(keyCode));
        } else if (set != null) {
            set.remove(Integer.valueOf(keyCode));
            if (set.isEmpty()) {
                this.heldKeysByDevice.remove(deviceKey);
            }
        }
        this.updateGamepadIcons();
    }

    /**
     * Switches the clock area between the time and an FPS readout. Without both views nothing
     * happens. The counter runs only while the setting is on and the activity is resumed.
     */
    public final void updateFpsCounter() {
        if (this.clockView == null || this.weekdayView == null) {
            return;
        }
        final boolean showFps = this.settingsStore != null && this.settingsStore.isShowFpsEnabled();
        this.fpsCounterEnabled = showFps && this.resumed;
        // Resets under the same lock that onPause uses, so the first reading after a switch starts
        // from a fresh sample.
        synchronized (this.fpsLock) {
            this.fpsSampleStart = 0L;
            this.fpsFrameCount = 0;
        }
        if (showFps) {
            this.uiHandler.removeCallbacks(this.clockTicker);
            // The clock ticker is stopped so it cannot overwrite the placeholder, and the weekday
            // view is hidden to free the line.
            this.clockView.setText("-- FPS");
            this.weekdayView.setVisibility(View.GONE);
        } else {
            this.weekdayView.setVisibility(View.VISIBLE);
            this.updateClock();
            if (this.resumed) {
                // Any queued tick is dropped before one is run at once, so turning FPS off shows
                // the clock immediately.
                this.uiHandler.removeCallbacks(this.clockTicker);
                this.clockTicker.run();
            }
        }
    }

    /**
     * Replaces the device cache with a fresh scan and redraws the icons. Nothing happens until the
     * status views exist.
     */
    public final void refreshControllerDevices() {
        if (this.gamepadLabelView == null) return;
        final ArrayList listInputDevices = DeviceUtils.listInputDevices(this);
        final HashSet set = new HashSet<>();
        for (final InputDeviceInfo info : (ArrayList<InputDeviceInfo>) listInputDevices) {
            set.add(info.deviceKey);
        }
        cachedControllerDevices = listInputDevices;
        // Held-key entries for devices no longer attached are dropped, so a device unplugged while
        // a key was held does not stay lit.
        this.heldKeysByDevice.keySet().retainAll(set);
        this.updateGamepadIcons();
    }

    /**
     * Acts on the selected row. It returns without effect during a launch or an open setup screen,
     * for an index outside the list, or for a disabled row.
     */
    public final void handleMenuConfirm() {
        if (this.launchInProgress || this.controllerSetupOpen || this.selectedItemIndex < 0 || this.selectedItemIndex >= this.menuItems.size()) {
            return;
        }
        final RomEntry romEntry = (RomEntry) this.menuItems.get(this.selectedItemIndex);
        if (!romEntry.enabled) {
            return;
        }
        final int kind = romEntry.kind;
        // Kind 1 and kind 2 rows are ignored until inputBlockedUntil, so a press arriving right
        // after returning from a game does not start another launch.
        if ((kind == 1 || kind == 2) && SystemClock.uptimeMillis() < this.inputBlockedUntil) {
            return;
        }
        // The cases key on IntEnum.ordinal of the row kind, not on the raw kind value.
        switch (IntEnum.ordinal(kind)) {
            default: {
                return;
            }
            case 0: {
                this.playSelectSound();
                this.launchGame(romEntry.romName, romEntry.system, false);
                return;
            }
            case 1: {
                this.playSelectSound();
                this.launchGame(romEntry.romName, romEntry.system, true);
                return;
            }
            case 2: {
                this.playSelectSound();
                this.openCalibrationIfAllowed(romEntry.playerIndex);
                return;
            }
            case 3: {
                this.playSelectSound();
                // Forgetting earlier denials and any pending request lets every USB device that
                // still lacks permission be asked again after the rescan.
                this.deniedUsbDevices.clear();
                this.pendingPermissionDeviceId = -1;
                this.refreshDevices();
                this.requestNextUsbPermission();
                return;
            }
            case 4: {
                this.playSelectSound();
                final PlayerProfileStore profiles = this.playerProfiles;
                // Removes the same per-player keys for both players that openCalibration removes
                // for one. apply writes them asynchronously, and the profile cache is cleared so
                // stale bindings are not served in the meantime.
                final SharedPreferences.Editor edit = ((SharedPreferences) profiles.preferences).edit();
                for (int i = 0; i < 2; ++i) {
                    final String playerPrefix = PlayerProfileStore.playerPrefix(i);
                    edit.remove(playerPrefix + "configured");
                    edit.remove(playerPrefix + "usb_device");
                    edit.remove(playerPrefix + "event_device");
                    edit.remove(playerPrefix + "source_name");
                    for (final PadButton padButton : PadButton.copyButtons()) {
                        edit.remove(playerPrefix + padButton.name());
                        edit.remove(playerPrefix + padButton.name() + ".refined_values");
                    }
                }
                edit.apply();
                ((HashMap) profiles.cache).clear();
                final PlayerInputHandler inputHandler = this.inputHandler;
                if (inputHandler != null) {
                    inputHandler.reset();
                }
                this.invalidateCategory(MenuSection.CONTROLLERS);
                this.rebuildMenu();
                return;
            }
            case 5: {
                this.playSelectSound();
                if (!this.launchInProgress && !this.controllerSetupOpen) {
                    this.startActivity(new Intent(this, HardwareTestActivity.class));
                    this.overridePendingTransition(0, 0);
                }
                return;
            }
            case 6: {
                this.playSelectSound();
                // Fine tuning needs player 1 bindings. controllerSetupOpen is set before
                // launching, so further confirms are ignored until the result or the next resume.
                if (!this.launchInProgress && !this.controllerSetupOpen && this.playerProfiles.loadBindings(0) != null) {
                    this.controllerSetupOpen = true;
                    this.startActivityForResult(new Intent(this, FineTuningActivity.class), REQUEST_FINE_TUNING);
                    this.overridePendingTransition(0, 0);
                }
                return;
            }
            case 7: {
                this.playSelectSound();
                final VariantHolder settingsStore = this.settingsStore;
                settingsStore.setPreferenceFlag("show_fps", settingsStore.isShowFpsEnabled());
                // After the flag is written, updateFpsCounter switches the clock area to match the
                // stored setting.
                this.updateFpsCounter();
                this.invalidateCategory(MenuSection.SETTINGS);
                this.rebuildMenu();
                return;
            }
            case 8: {
                this.playSelectSound();
                final VariantHolder settingsStore2 = this.settingsStore;
                settingsStore2.setPreferenceFlag("auto_save", ((SharedPreferences) settingsStore2.wrapped).getBoolean("auto_save", false));
                this.invalidateCategory(MenuSection.SETTINGS);
                this.rebuildMenu();
                return;
            }
            case 9: {
                // The sound plays while menu sounds are still on
                if (this.settingsStore.isMenuSoundsEnabled()) {
                    this.playSelectSound();
                    final VariantHolder settingsStore3 = this.settingsStore;
                    settingsStore3.setPreferenceFlag("menu_sounds", settingsStore3.isMenuSoundsEnabled());
                } else {
                    // Here the flag is written first, and playSelectSound then checks the stored
                    // setting.
                    final VariantHolder settingsStore4 = this.settingsStore;
                    settingsStore4.setPreferenceFlag("menu_sounds", settingsStore4.isMenuSoundsEnabled());
                    this.playSelectSound();
                }
                this.invalidateCategory(MenuSection.SETTINGS);
                this.rebuildMenu();
                return;
            }
            case 10: {
                this.playSelectSound();
                // The value is read before the write. The background task runs only when the
                // setting was on before this confirm.
                final boolean keepOnlineFilesEnabled = this.settingsStore.keepOnlineFilesEnabled();
                final VariantHolder settingsStore5 = this.settingsStore;
                settingsStore5.setPreferenceFlag("keep_online_files", settingsStore5.keepOnlineFilesEnabled());
                if (keepOnlineFilesEnabled) {
                    try {
                        this.backgroundExecutor.execute(new RomListTask(this, 3));
                    } catch (RejectedExecutionException ignored) {
                    }
                }
                this.invalidateCategory(MenuSection.SETTINGS);
                this.rebuildMenu();
                return;
            }
            case 11: {
                this.playSelectSound();
                try {
                    // The clean-up runs on the worker thread. Once the executor has shut down, the
                    // request is dropped silently.
                    this.backgroundExecutor.execute(new RomListTask(this, 4));
                } catch (RejectedExecutionException ignored) {
                }
                return;
            }
            case 12: {
                this.playSelectSound();
                this.showInfoOverlay("ABOUT APP", this.getString(R.string.about_info));
                return;
            }
            case 13: {
                this.playSelectSound();
                if (!this.launchInProgress && !this.controllerSetupOpen) {
                    // Set before startActivityForResult and cleared again if starting fails.
                    // Otherwise it is cleared when the REQUEST_OTA_UPDATE result arrives.
                    this.launchInProgress = true;
                    this.stopKeyRepeat();
                    final Intent intent = new Intent(this, OnlineDownloadActivity.class);
                    intent.putExtra("update_mode", true);
                    try {
                        this.startActivityForResult(intent, REQUEST_OTA_UPDATE);
                        this.overridePendingTransition(0, 0);
                    } catch (RuntimeException ignored) {
                        this.launchInProgress = false;
                    }
                }
                return;
            }
            case 14: {
                this.playSelectSound();
                final ActivityManager activityManager = (ActivityManager) this.getSystemService("activity");
                final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                if (activityManager != null) {
                    activityManager.getMemoryInfo(memoryInfo);
                }
                final String[] supportedAbis = Build.SUPPORTED_ABIS;
                String primaryAbi;
                // An empty ABI array would make index 0 throw, so "Unknown" is used instead.
                if (supportedAbis.length == 0) {
                    primaryAbi = "Unknown";
                } else {
                    primaryAbi = supportedAbis[0];
                }
                String cpuBrand = null;
                // Android 12 (API 31) and later expose the SoC maker directly. Older systems fall
                // back to the implementer code in /proc/cpuinfo, then to Build.HARDWARE, then to
                // "Unknown".
                if (Build.VERSION.SDK_INT >= 31 && !TextUtils.isEmpty(Build.SOC_MANUFACTURER)) {
                    cpuBrand = Build.SOC_MANUFACTURER;
                } else {
                    final String cpuInfoField = readCpuInfoField("CPU implementer");
                    if (cpuInfoField != null) {
                        switch (cpuInfoField.toLowerCase(Locale.ROOT)) {
                            case "0x41": {
                                cpuBrand = "ARM";
                                break;
                            }
                            case "0x42": {
                                cpuBrand = "Broadcom";
                                break;
                            }
                            case "0x43": {
                                cpuBrand = "Cavium";
                                break;
                            }
                            case "0x51": {
                                cpuBrand = "Qualcomm";
                                break;
                            }
                            case "0x53": {
                                cpuBrand = "Samsung";
                                break;
                            }
                            case "0x4e": {
                                cpuBrand = "NVIDIA";
                                break;
                            }
                            case "0x69": {
                                cpuBrand = "Intel";
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    if (cpuBrand == null) {
                        cpuBrand = Build.HARDWARE;
                        if (TextUtils.isEmpty(cpuBrand)) {
                            cpuBrand = "Unknown";
                        }
                    }
                }
                String cpuModel;
                if (Build.VERSION.SDK_INT >= 31 && !TextUtils.isEmpty(Build.SOC_MODEL)) {
                    cpuModel = Build.SOC_MODEL;
                } else {
                    // Different kernels name the CPU model field differently, so three keys are
                    // tried in turn before falling back to Build.BOARD.
                    cpuModel = readCpuInfoField("model name");
                    if (cpuModel == null) {
                        cpuModel = readCpuInfoField("Processor");
                    }
                    if (cpuModel == null) {
                        cpuModel = readCpuInfoField("Hardware");
                    }
                    if (cpuModel == null) {
                        cpuModel = Build.BOARD;
                        if (TextUtils.isEmpty(cpuModel)) {
                            cpuModel = "Unknown";
                        }
                    }
                }
                final int max = Math.max(1, Runtime.getRuntime().availableProcessors());
                long maxFrequency = -1L;
                // Takes the highest of both max-frequency files over every core, because cores can
                // differ in speed. A missing file gives -1 and does not lower the maximum.
                for (int j = 0; j < max; ++j) {
                    final String cpuFreqDir = "/sys/devices/system/cpu/cpu" + j + "/cpufreq/";
                    maxFrequency = Math.max(Math.max(maxFrequency, readLongFromFile(cpuFreqDir + "cpuinfo_max_freq")), readLongFromFile(cpuFreqDir + "scaling_max_freq"));
                }
                final int availableProcessors = Runtime.getRuntime().availableProcessors();
                String cpuSpeed;
                if (maxFrequency > 0L) {
                    // These files hold kHz, so dividing by 1,000,000 gives GHz. For example,
                    // 2,841,600 gives "2.84 GHz maximum".
                    cpuSpeed = String.format(Locale.ROOT, "%.2f GHz maximum", (double) maxFrequency / 1_000_000.0d);
                } else {
                    cpuSpeed = "Unavailable";
                }
                String totalRam;
                if (memoryInfo.totalMem > 0L) {
                    // For example, 8,053,063,680 bytes divided by 2^30 gives "7.50 GB".
                    totalRam = String.format(Locale.ROOT, "%.2f GB", (double) memoryInfo.totalMem / 1_073_741_824.0d);
                } else {
                    totalRam = "Unavailable";
                }
                String availableRam;
                if (memoryInfo.availMem > 0L) {
                    availableRam = String.format(Locale.ROOT, "%.2f GB", (double) memoryInfo.availMem / 1_073_741_824.0d);
                } else {
                    availableRam = "Unavailable";
                }
                final String securityPatch = Build.VERSION.SECURITY_PATCH;
                String patchText;
                if (!TextUtils.isEmpty(securityPatch)) {
                    patchText = securityPatch;
                } else {
                    patchText = "Unknown";
                }
                // StatFs reports on the partition that holds the app's files directory.
                final StatFs statFs = new StatFs(this.getFilesDir().getAbsolutePath());
                final String totalSpace = formatBytes(statFs.getTotalBytes());
                final String freeSpace = formatBytes(statFs.getAvailableBytes());
                final String abiLower = primaryAbi.toLowerCase(Locale.ROOT);
                String cpuClass;
                // "arm64" is checked before the "arm" prefix, because "arm64-v8a" also starts with
                // "arm". "x86_64" is checked before "x86" for the same reason. For example,
                // "armeabi-v7a" gives "32-bit ARM".
                if (abiLower.contains("arm64")) {
                    cpuClass = "64-bit ARM";
                } else if (!abiLower.contains("armeabi") && !abiLower.startsWith("arm")) {
                    if (abiLower.contains("x86_64")) {
                        cpuClass = "64-bit Intel/AMD";
                    } else if (abiLower.contains("x86")) {
                        cpuClass = "32-bit Intel/AMD";
                    } else {
                        cpuClass = primaryAbi;
                    }
                } else {
                    cpuClass = "32-bit ARM";
                }
                // The headings PROCESSOR, MEMORY, STORAGE, ANDROID and DEVICE must match what
                // createBodyText styles. The blank line before ANDROID is where showInfoOverlay
                // splits the two columns.
                final StringBuilder sb = new StringBuilder();
                sb.append("PROCESSOR\nCPU brand: ");
                sb.append(cpuBrand);
                sb.append("\nCPU model: ");
                sb.append(cpuModel);
                sb.append("\nCPU class: ");
                sb.append(cpuClass);
                sb.append("\nCPU speed: ");
                sb.append(cpuSpeed);
                sb.append("\nCPU cores: ");
                sb.append(availableProcessors);
                sb.append("\nPrimary ABI: ");
                sb.append(primaryAbi);
                sb.append("\nSupported ABIs: ");
                sb.append(TextUtils.join(", ", supportedAbis));
                sb.append("\n\nMEMORY\nTotal RAM: ");
                sb.append(totalRam);
                sb.append("\nAvailable RAM: ");
                sb.append(availableRam);
                sb.append("\nLow-memory state: ");
                sb.append(memoryInfo.lowMemory ? "YES" : "NO");
                sb.append("\n\nSTORAGE\nTotal space: ");
                sb.append(totalSpace);
                sb.append("\nFree space: ");
                sb.append(freeSpace);
                sb.append("\n\nANDROID\nVersion: ");
                sb.append(Build.VERSION.RELEASE);
                sb.append(" (API ");
                sb.append(Build.VERSION.SDK_INT);
                sb.append(")\nSecurity patch: ");
                sb.append(patchText);
                sb.append("\nBuild: ");
                sb.append(Build.DISPLAY);
                sb.append("\nBuild ID: ");
                sb.append(Build.ID);
                sb.append("\n\nDEVICE\nManufacturer: ");
                sb.append(Build.MANUFACTURER);
                sb.append("\nBrand: ");
                sb.append(Build.BRAND);
                sb.append("\nModel: ");
                sb.append(Build.MODEL);
                sb.append("\nProduct: ");
                sb.append(Build.PRODUCT);
                sb.append("\nDevice: ");
                sb.append(Build.DEVICE);
                sb.append("\nBoard: ");
                sb.append(Build.BOARD);
                sb.append("\nHardware: ");
                sb.append(Build.HARDWARE);
                sb.append("\nDisplay: ");
                sb.append(this.getResources().getDisplayMetrics().widthPixels);
                sb.append(" \u00d7 ");
                sb.append(this.getResources().getDisplayMetrics().heightPixels);
                sb.append(" @ ");
                sb.append(this.getResources().getDisplayMetrics().densityDpi);
                sb.append(" dpi");
                this.showInfoOverlay("DEVICE SPECS", sb.toString());
                return;
            }
            case 15: {
                // The last case falls through to the end of the switch after starting the exit.
                this.exitApp();
            }
        }
    }

    /**
     * Runs once per activity. It fades the menu in over 180 ms from fully transparent, then draws
     * the selection and brings it into view.
     */
    public final void showMenu() {
        if (this.submenuActive) return;
        this.submenuActive = true;
        final View scrollView = this.menuScrollView;
        if (scrollView != null) {
            scrollView.animate().cancel();
            this.menuScrollView.setAlpha(0.0f);
            this.menuScrollView.setVisibility(View.VISIBLE);
            this.menuScrollView.animate().alpha(1.0f).setDuration(180L).setInterpolator(new LinearInterpolator()).start();
        }
        this.refreshSelectionStyles();
        this.scrollToSelection();
    }

    /**
     * Adds a saved-state row only when a state file exists. The age is measured against the
     * passed-in time, so all rows from one load share one reference moment.
     */
    public final void addSavedState(final ArrayList list, final String title, final String romName,
            final CoreSystem coreSystem, final long now) {
        if (!this.saveStateStore.hasStateFile(coreSystem, romName)) return;
        final String upperCase = title.toUpperCase(Locale.ROOT);
        final File stateFile = this.saveStateStore.stateFile(coreSystem, romName);
        // Clamped at zero, so a file time in the future reads "just now".
        final long age = Math.max(0L, now - (stateFile.isFile() ? stateFile.lastModified() : 0L));
        String format;
        if (age < 60000L) {
            format = "just now";
        } else {
            final long minutes = age / 60000L;
            if (minutes < 60L) {
                format = DeviceUtils.formatAgo(minutes, "minute");
            } else {
                final long hours = age / 3_600_000L;
                if (hours < 24L) {
                    format = DeviceUtils.formatAgo(hours, "hour");
                } else {
                    // Whole days, folded into coarser units. Under 7 days counts days, under 30
                    // days counts weeks (days / 7), and under 365 days counts months (days / 30).
                    // For example, 10 days gives 1 week and 45 days gives 1 month.
                    long count = age / 86_400_000L;
                    String unit;
                    if (count < 7L) {
                        unit = "day";
                    } else if (count < 30L) {
                        count /= 7L;
                        unit = "week";
                    } else if (count < 365L) {
                        count /= 30L;
                        unit = "month";
                    } else {
                        count /= 365L;
                        unit = "year";
                    }
                    format = DeviceUtils.formatAgo(count, unit);
                }
            }
        }
        list.add(new RomEntry(upperCase, null, format, 2, romName, -1, coreSystem));
    }

    /**
     * Only move events update the held-key map. Hat presses past ±0.5 and any mouse button count
     * as keys. Every event, including other actions, is then offered to the input handler, and the
     * event is consumed if the handler takes it.
     */
    @Override
    public final boolean dispatchGenericMotionEvent(final MotionEvent motionEvent) {
        if (motionEvent != null && motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
            final InputDevice device = motionEvent.getDevice();
            final String deviceKey = DeviceUtils.getDeviceKey(device);
            // An empty key means the event has no identifiable device, so nothing is recorded for
            // it.
            if (!deviceKey.isEmpty()) {
                this.rememberDevice(deviceKey, device);
                final float axisValue = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X);
                final float axisValue2 = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y);
                // Hat axes and mouse buttons are tracked as pseudo key codes
                this.setKeyHeld(2001, axisValue < -0.5f, deviceKey);
                this.setKeyHeld(2002, axisValue > 0.5f, deviceKey);
                this.setKeyHeld(2003, axisValue2 < -0.5f, deviceKey);
                this.setKeyHeld(2004, axisValue2 > 0.5f, deviceKey);
                this.setKeyHeld(2005, motionEvent.getButtonState() != 0, deviceKey);
                this.updateGamepadIcons();
            }
        }
        final PlayerInputHandler inputHandler = this.inputHandler;
        if (inputHandler != null && inputHandler.onMotionEvent(motionEvent)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(motionEvent);
    }

    /**
     * Records held keys for the status icons first. While the overlay is shown, every key is
     * consumed, and only a fresh key-down closes it, so auto-repeat from a held key does not.
     */
    @Override
    public final boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        if (keyEvent != null) {
            final InputDevice device = keyEvent.getDevice();
            final String deviceKey = DeviceUtils.getDeviceKey(device);
            if (!deviceKey.isEmpty()) {
                this.rememberDevice(deviceKey, device);
                this.updateKeyState(keyEvent.getKeyCode(), keyEvent.getAction() == KeyEvent.ACTION_DOWN,
                        deviceKey, keyEvent.getAction() == KeyEvent.ACTION_UP);
            }
        }
        if (this.infoOverlayShown) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {
                this.closeInfoOverlay();
            }
            return true;
        }
        // Back goes through the normal path, which reaches onBackPressed.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(keyEvent);
        }
        final int keyCode = keyEvent.getKeyCode();
        final PadButton padButton;
        // Space, Enter, gamepad A, Select and numpad Enter all act as PadButton.A. The D-pad maps
        // to directions, and every other key goes to the input handler.
        if (keyCode != KeyEvent.KEYCODE_SPACE && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_BUTTON_A && keyCode != KeyEvent.KEYCODE_BUTTON_SELECT
                && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: {
                    padButton = PadButton.UP;
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    padButton = PadButton.DOWN;
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    padButton = PadButton.LEFT;
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    padButton = PadButton.RIGHT;
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_CENTER: {
                    padButton = PadButton.A;
                    break;
                }
                default: {
                    final PlayerInputHandler inputHandler = this.inputHandler;
                    if (inputHandler != null && inputHandler.onKeyEvent(keyEvent)) {
                        return true;
                    }
                    return super.dispatchKeyEvent(keyEvent);
                }
            }
        } else {
            padButton = PadButton.A;
        }
        if (this.libraryReady) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                // Platform auto-repeat events are ignored because held directions are repeated by
                // keyRepeatTask instead. The key is still consumed while the library is not ready.
                if (keyEvent.getRepeatCount() == 0) {
                    handlePadButton(padButton, true);
                }
            } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                handlePadButton(padButton, false);
            }
        }
        return true;
    }

    /**
     * Aligns the menu's left edge with the tab strip's target offset. On the ARCADE and
     * PLAYSTATION tabs it shifts 26 dp further left, so titles after the icon column line up with
     * the strip. For example, an offset of 240.4 at density 2 gives 240 - 52 = 188.
     */
    public final void updateMenuOffset() {
        if (this.tabStripView == null || this.menuScrollView == null) {
            return;
        }
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.menuScrollView.getLayoutParams();
        final int round = Math.round(this.tabStripView.targetOffset);
        int iconOffset;
        if (this.selectedCategory == MenuSection.ARCADE || this.selectedCategory == MenuSection.PLAYSTATION) {
            iconOffset = this.dp(26);
        } else {
            iconOffset = 0;
        }
        final int n = round - iconOffset;
        // The layout params are set again only when the margin changes.
        if (layoutParams.leftMargin == n) {
            return;
        }
        layoutParams.leftMargin = n;
        this.menuScrollView.setLayoutParams(layoutParams);
    }

    /**
     * Hides the status and navigation bars through the insets controller on Android 11 (API 30)
     * and later, and through system UI flags on older versions. It is called again on resume and
     * when focus returns, because the bars can reappear.
     */
    public final void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= 30) {
            final WindowInsetsController insetsController = this.getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                InsetsHelper.configureController(insetsController);
            }
            InsetsHelper.configureWindow(this.getWindow());
        } else {
            this.getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    /**
     * Selects the row described by the pending launch record. The row must match the record's
     * entry kind (2 stays 2, anything else becomes 1), system and ROM name.
     */
    public final void restoreSelection() {
        final LaunchLogger saveState = this.saveState;
        this.saveState = null;
        if (saveState == null) {
            return;
        }
        try {
            final CoreSystem system = CoreSystem.fromId(saveState.systemId);
            final int kind = saveState.entryType == 2 ? 2 : 1;
            for (int i = 0; i < this.menuItems.size(); ++i) {
                final RomEntry romEntry = (RomEntry) this.menuItems.get(i);
                if (romEntry.kind == kind && romEntry.system == system && saveState.romName.equals(romEntry.romName)) {
                    this.selectedItemIndex = i;
                    this.categorySelections[this.selectedCategory.ordinal()] = i;
                    this.refreshSelectionStyles();
                    this.menuScrollView.post(new RomListTask(this, 2));
                    return;
                }
            }
        } catch (RuntimeException ignored) {
        }
        // With no matching row, or on any runtime error while matching, the record file is deleted
        // so it is not tried again. The view then resets to GAMES with the first row, using fixed
        // index 1 for both the strip and categorySelections.
        this.saveState = null;
        LaunchLogger.file(this).delete();
        this.selectedCategory = MenuSection.GAMES;
        this.selectedItemIndex = 0;
        this.categorySelections[1] = 0;
        this.tabStripView.setSelectedIndex(1, false);
        this.updateCategoryIcon();
        this.rebuildMenu();
    }

    /**
     * Swaps in a layout only when it differs from the current one or has been detached.
     * removeAllViews detaches the previous list, so a cached layout has no parent and can be added
     * again later.
     */
    public final void showMenuList(final LinearLayout linearLayout) {
        if (menuListView != linearLayout || linearLayout.getParent() != menuScrollView) {
            menuScrollView.removeAllViews();
            menuListView = linearLayout;
            menuScrollView.addView(linearLayout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Clears the stored mapping for one player with the same keys that RESET MAPPINGS removes,
     * evicts that player from the profile cache, and resets input. It then reassigns default slots
     * from the current devices and opens the calibration screen for that player.
     */
    public final void openCalibration(final int n) {
        final PlayerProfileStore profiles = this.playerProfiles;
        if (PlayerProfileStore.isValidPlayer(n)) {
            final String playerPrefix = PlayerProfileStore.playerPrefix(n);
            final SharedPreferences.Editor edit = ((SharedPreferences) profiles.preferences).edit()
                    .remove(playerPrefix + "configured")
                    .remove(playerPrefix + "usb_device")
                    .remove(playerPrefix + "event_device")
                    .remove(playerPrefix + "source_name");
            for (final PadButton padButton : PadButton.copyButtons()) {
                edit.remove(playerPrefix + padButton.name());
                edit.remove(playerPrefix + padButton.name() + ".refined_values");
            }
            edit.apply();
            ((HashMap) profiles.cache).remove(Integer.valueOf(n));
        }
        if (this.inputHandler != null) {
            this.inputHandler.reset();
        }
        this.refreshControllerDevices();
        this.playerSlotStore.assignDefaults(DeviceUtils.listInputDevices(this));
        final Intent intent = new Intent(this, CalibrationActivity.class);
        intent.putExtra("player", n);
        this.startActivityForResult(intent, REQUEST_CALIBRATION);
        this.overridePendingTransition(0, 0);
    }

    /**
     * Marks a launch in progress and fades in a black cover over 250 ms. The intent is handed to
     * the cover's end action. The cover is clickable and focusable, so taps during the fade do not
     * reach the menu.
     */
    public final void launchWithFade(final Intent intent) {
        this.launchInProgress = true;
        this.stopKeyRepeat();
        final View gameFade = new View(this);
        gameFade.setBackgroundColor(Color.BLACK);
        gameFade.setAlpha(0.0f);
        gameFade.setClickable(true);
        gameFade.setFocusable(true);
        // The cover is kept so onResume can fade it out or removeTransitionFade can drop it.
        this.fadeViewForTransition = gameFade;
        this.root.addView(gameFade, fullScreenParams());
        gameFade.bringToFront();
        gameFade.animate().alpha(1.0f).setDuration(250L).setInterpolator(new LinearInterpolator()).withEndAction(new androidx.emoji2.text.PayloadTask(this, gameFade, intent, 3)).start();
    }

    /**
     * Switches on the CoreSystem ordinal, which is a different numbering from the tab ordinals
     * used elsewhere. Systems outside the five cases report false.
     */
    public final boolean containsRom(final CoreSystem coreSystem, final String s) {
        switch (coreSystem.ordinal()) {
            case 0: {
                return this.segaLocalRoms.contains(s) || this.segaOnlineRoms.contains(s);
            }
            case 1: {
                return this.neoGeoRoms.contains(s);
            }
            case 2: {
                return this.arcadeRoms.contains(s) || this.arcadeOnlineRoms.contains(s);
            }
            case 3: {
                return this.playstationRoms.contains(s);
            }
            case 4: {
                return this.nesRoms.contains(s);
            }
            default: {
                return false;
            }
        }
    }

    public final void removeTransitionFade() {
        final View view = this.fadeViewForTransition;
        // The field is cleared first, so a second call does nothing. The view is removed only if
        // it is still a child of root.
        this.fadeViewForTransition = null;
        if (view == null) {
            return;
        }
        view.animate().cancel();
        final ViewParent parent = view.getParent();
        final ViewGroup root = this.root;
        if (parent == root) {
            root.removeView(view);
        }
    }

    /**
     * Starts closing at most once. infoOverlayShown is not cleared here, so keys are still
     * swallowed until the fade-out's end action runs.
     */
    public final void closeInfoOverlay() {
        if (!this.infoOverlayShown || this.infoOverlayClosing) return;
        this.infoOverlayClosing = true;
        final View frameLayout = this.infoOverlay;
        if (frameLayout == null) {
            this.infoOverlayShown = false;
            this.infoOverlayClosing = false;
            // With no overlay view there is nothing to animate, so the content is made visible at
            // once.
            this.contentLayer.setAlpha(1.0f);
            return;
        }
        frameLayout.animate().cancel();
        this.contentLayer.animate().cancel();
        this.contentLayer.animate().alpha(1.0f).setDuration(220L).setInterpolator(new LinearInterpolator()).start();
        frameLayout.animate().alpha(0.0f).setDuration(180L).setInterpolator(new LinearInterpolator()).withEndAction(new ClickRunnable(this, 4, frameLayout)).start();
    }

    /**
     * Rounds to the nearest pixel. For example, 28 dp at density 2.625 is 73.5, which becomes 74.
     */
    public final int dp(final int n) {
        return Math.round(n * getResources().getDisplayMetrics().density);
    }

    /**
     * Resetting the direction as well stops a later release from acting on a repeat that has
     * ended.
     */
    public final void stopKeyRepeat() {
        this.keyRepeatDirection = 0;
        this.uiHandler.removeCallbacks(this.keyRepeatTask);
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Sustained performance mode needs Android 7 (API 24) or later and device support. Any
        // failure is ignored, so the screen still opens.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                final PowerManager powerManager = (PowerManager) this.getSystemService("power");
                if (powerManager != null && powerManager.isSustainedPerformanceModeSupported()) {
                    WindowHelper.enableSustainedPerformance(this.getWindow());
                }
            } catch (final Exception ignored) {
            }
        }
        this.usbManager = (UsbManager) this.getSystemService("usb");
        // The receiver listens for this app's own permission broadcast and for USB attach and
        // detach. On Android 13 (API 33) and later, registration goes through CompatHelper.
        if (!this.usbReceiverRegistered) {
            final IntentFilter intentFilter = new IntentFilter("net.pelrodex.arcade.USB_LIBRARY_PERMISSION");
            intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            if (Build.VERSION.SDK_INT >= 33) {
                CompatHelper.registerReceiver(this, this.usbPermissionReceiver, intentFilter);
            } else {
                this.registerReceiver(this.usbPermissionReceiver, intentFilter);
            }
            this.usbReceiverRegistered = true;
        }
        // A cold start waits for revealAllowed before showing content, keeps the menu active from
        // the start, and places a black splash view over the surface.
        this.coldStart = bundle == null;
        this.revealAllowed = !this.coldStart;
        if (this.coldStart) {
            this.submenuActive = true;
        }
        this.root = new FrameLayout(this);
        this.root.setBackgroundColor(Color.BLACK);
        this.surfaceView = new FrameSurfaceView(this, new RomListTask(this, 0), new RomListTask(this, 1));
        this.root.addView(this.surfaceView, fullScreenParams());
        if (this.coldStart) {
            (this.splashFade = new View(this)).setBackgroundColor(Color.BLACK);
            this.root.addView(this.splashFade, fullScreenParams());
        }
        this.setContentView(this.root);
        if (bundle != null) {
            // The stored category is clamped into the enum's range. If there were nine sections, a
            // stored 12 would become 8.
            final int max = Math.max(0, Math.min(MenuSection.values().length - 1, bundle.getInt("category", 0)));
            this.selectedCategory = MenuSection.values()[max];
            this.submenuActive = bundle.getBoolean("submenu_active", false);
            for (int i = 0; i < this.categorySelections.length; ++i) {
                this.categorySelections[i] = bundle.getInt("selection_" + i, 0);
            }
        }
        // The remembered index may exceed the tab's rows; rebuildMenu clamps it.
        this.selectedItemIndex = this.categorySelections[this.selectedCategory.ordinal()];
    }

    @Override
    public final void onPause() {
        this.resumed = false;
        // Held keys are forgotten, because their key-up events may never arrive while the activity
        // is paused.
        this.heldKeysByDevice.clear();
        this.lastUserInputDevice = null;
        this.fpsCounterEnabled = false;
        synchronized (this.fpsLock) {
            // The FPS state is reset under the same lock that updateFpsCounter uses.
            this.fpsSampleStart = 0L;
            this.fpsFrameCount = 0;
        }
        this.uiHandler.removeCallbacks(this.clockTicker);
        this.uiHandler.removeCallbacks(this.deviceTicker);
        this.stopKeyRepeat();
        if (this.inputHandler != null) this.inputHandler.stop();
        this.surfaceView.onPause();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
        // The held-key state starts clean on every resume, matching what onPause cleared.
        this.heldKeysByDevice.clear();
        this.lastUserInputDevice = null;
        if (this.clockView != null) {
            this.updateFpsCounter();
        }
        if (this.gamepadLabelView != null) {
            this.uiHandler.removeCallbacks(this.deviceTicker);
            // Any queued device tick is dropped and one is run at once, so the icons are current
            // as soon as the screen returns.
            this.deviceTicker.run();
        }
        final boolean fadeLibrary = this.fadeLibraryOnReturn;
        final View fadeView = this.fadeViewForTransition;
        // Three cases. With no cover, a return flagged for fading blocks game launches for one
        // second. With a cover and the fade flag, the cover fades out over 150 ms and
        // launchInProgress is not cleared here. With a cover but no flag, the cover is removed at
        // once.
        if (fadeView == null) {
            if (fadeLibrary) {
                this.inputBlockedUntil = SystemClock.uptimeMillis() + 1000L;
            }
            this.launchInProgress = false;
        } else if (fadeLibrary) {
            fadeView.animate().cancel();
            fadeView.setAlpha(1.0f);
            fadeView.bringToFront();
            fadeView.animate().alpha(0.0f).setDuration(150L).setInterpolator(new LinearInterpolator()).withEndAction(new ViewRemovalTask(this, fadeView, 0)).start();
        } else {
            this.removeTransitionFade();
            this.launchInProgress = false;
        }
        this.fadeLibraryOnReturn = false;
        this.controllerSetupOpen = false;
        // Input restarts only after the first reveal. Before that, revealContent starts it.
        if (this.inputStarted && this.inputHandler != null) {
            this.playerProfiles.clearCache();
            this.inputHandler.reset();
            this.inputHandler.start();
        }
        this.surfaceView.onResume();
        if (this.libraryReady) {
            this.reloadLibrary();
            final MenuSection category = this.selectedCategory;
            // These two tabs show state kept outside the activity, such as preferences and
            // bindings, so their caches are dropped and rebuilt on every return.
            if (category == MenuSection.CONTROLLERS || category == MenuSection.SETTINGS) {
                this.invalidateCategory(category);
                this.rebuildMenu();
            }
        }
        if (this.libraryReady) this.refreshControllerDevices();
        this.requestNextUsbPermission();
        this.hideSystemBars();
    }

    /**
     * Plays the exit sound and, unless downloaded files are kept, clears partial downloads.
     * finishAffinity then closes this activity and those below it in the same task.
     */
    public final void exitApp() {
        final VariantHolder settingsStore = this.settingsStore;
        if (settingsStore != null && settingsStore.isMenuSoundsEnabled()) {
            final SoundPlayer soundPlayer = this.soundPlayer;
            if (soundPlayer != null) soundPlayer.playSound(0);
        }
        final VariantHolder settingsStore2 = this.settingsStore;
        if (settingsStore2 != null && !settingsStore2.keepOnlineFilesEnabled()) {
            DeviceUtils.clearPartialDownloads(this.getApplicationContext());
        }
        this.finishAffinity();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Handles one logical button. A release may first open a deferred calibration. While the
     * overlay is shown, a press only closes it. During a launch, everything is ignored.
     */
    public final void handlePadButton(final PadButton padButton, final boolean pressed) {
        if (!pressed) {
            // Calibration waits until the button that opened it is released
            final int player = this.pendingCalibrationPlayer;
            if (player >= 0 && padButton == this.pendingCalibrationButton) {
                this.pendingCalibrationPlayer = -1;
                this.pendingCalibrationButton = null;
                this.openCalibration(player);
                return;
            }
        }
        if (this.infoOverlayShown) {
            if (pressed) this.closeInfoOverlay();
            return;
        }
        if (this.launchInProgress) return;
        if (pressed) {
            // Marks the press while it is handled, so openCalibrationIfAllowed can defer to the
            // release. finally clears the mark even if an action throws.
            this.handlingPress = true;
            this.pressedButton = padButton;
            try {
                // While the menu is hidden, the first press only shows it and does nothing else.
                if (!this.submenuActive) {
                    this.showMenu();
                    return;
                }
                switch (padButton.ordinal()) {
                    case 0: {
                        this.keyRepeatDirection = -1;
                        this.moveSelection(-1);
                        this.uiHandler.removeCallbacks(this.keyRepeatTask);
                        // The first repeat step is delayed 370 ms, so a short tap moves exactly
                        // one row.
                        this.uiHandler.postDelayed(this.keyRepeatTask, 370L);
                        break;
                    }
                    case 1: {
                        this.keyRepeatDirection = 1;
                        this.moveSelection(1);
                        this.uiHandler.removeCallbacks(this.keyRepeatTask);
                        this.uiHandler.postDelayed(this.keyRepeatTask, 370L);
                        break;
                    }
                    case 2: {
                        final MenuSection[] sections = MenuSection.values();
                        // Left and right move to the neighbouring tab, clamped at both ends. At
                        // either end the same tab is chosen, and switchCategory ignores it.
                        this.switchCategory(sections[Math.max(0, Math.min(sections.length - 1, this.selectedCategory.ordinal() - 1))]);
                        break;
                    }
                    case 3: {
                        final MenuSection[] sections = MenuSection.values();
                        this.switchCategory(sections[Math.max(0, Math.min(sections.length - 1, this.selectedCategory.ordinal() + 1))]);
                        break;
                    }
                    case 4:
                    case 8:
                    case 9: {
                        this.handleMenuConfirm();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } finally {
                this.handlingPress = false;
                this.pressedButton = null;
            }
            return;
        }
        final int direction = this.keyRepeatDirection;
        // Repeat stops only when the released button matches the repeat direction. For example,
        // while DOWN repeats, releasing UP changes nothing.
        if ((direction < 0 && padButton == PadButton.UP) || (direction > 0 && padButton == PadButton.DOWN)) {
            this.stopKeyRepeat();
        }
    }

    /**
     * Builds a multi-line body label. Line spacing is 1 dp for spec columns, 2 dp for text with
     * headings and 4 dp otherwise. Headings get the display typeface when requested.
     */
    public final TextView createBodyText(final String body, final float textSize, final boolean styleHeadings,
            final boolean specsColumn) {
        final TextView label = this.createLabel(textSize, body);
        label.setTypeface(this.menuTypeface);
        label.setSingleLine(false);
        label.setGravity(Gravity.START | Gravity.TOP);
        label.setTextColor(-6117715);
        int spacingDp;
        if (specsColumn) {
            spacingDp = 1;
        } else if (styleHeadings) {
            spacingDp = 2;
        } else {
            spacingDp = 4;
        }
        label.setLineSpacing((float) this.dp(spacingDp), 1.0f);
        label.setTextIsSelectable(false);
        if (styleHeadings) {
            // Section headings use the display typeface
            final SpannableString text = new SpannableString(body);
            final String[] headings = specsColumn ? new String[] {"PROCESSOR", "MEMORY", "STORAGE", "ANDROID", "DEVICE"} : new String[] {"LOCAL AND ON DEMAND", "GAMEPADS"};
            for (int length = headings.length, i = 0; i < length; ++i) {
                final String heading = headings[i];
                // Only the first occurrence of each heading is styled. A heading missing from the
                // body is skipped.
                final int index = body.indexOf(heading);
                if (index >= 0) {
                    text.setSpan(new TypefaceSpan(this.displayTypeface), index, index + heading.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            label.setText(text);
        }
        return label;
    }

    /**
     * Each store may not exist yet, so every step is guarded on its own.
     */
    public final void reloadInputState() {
        if (this.playerSlotStore != null) this.playerSlotStore.assignDefaults(DeviceUtils.listInputDevices(this));
        if (this.playerProfiles != null) this.playerProfiles.clearCache();
        if (this.inputHandler != null) this.inputHandler.reset();
    }

    /**
     * Both maps are cleared together, so rebuildMenu never finds rows without a layout, or a
     * layout without rows.
     */
    public final void invalidateCategory(final MenuSection menuSection) {
        this.cachedMenuRoots.remove(menuSection);
        this.cachedMenuViews.remove(menuSection);
    }

    /**
     * Checks both players that have bindings. USB entries are bound when their key equals the
     * player's fixed slot key. Other devices are matched by the profile against the live
     * InputDevice.
     */
    public final boolean isDeviceBound(final InputDeviceInfo inputDeviceInfo, final InputDevice inputDevice) {
        if (playerProfiles == null || playerSlotStore == null) return false;
        for (int i = 0; i < 2; ++i) {
            if (playerProfiles.loadBindings(i) != null) {
                if (inputDeviceInfo.isUsbDevice()) {
                    if (inputDeviceInfo.deviceKey.equals(this.playerSlotStore.loadFixed(i))) return true;
                } else if (playerProfiles.matchesDevice(i, inputDevice)) return true;
            }
        }
        return false;
    }

    public final boolean isDeviceActive(final String s) {
        final Set set = (Set) this.heldKeysByDevice.get(s);
        return set != null && !set.isEmpty();
    }

    /**
     * Accepts only players 0 and 1, and only when no setup or launch is in progress. During a
     * press, the request is stored so handlePadButton opens calibration on that button's release;
     * otherwise it opens at once. In both cases controllerSetupOpen is set, so a second request is
     * ignored.
     */
    public final void openCalibrationIfAllowed(final int n) {
        if (n < 0 || n >= 2 || this.controllerSetupOpen || this.launchInProgress) return;
        if (this.handlingPress) {
            final PadButton button = this.pressedButton;
            if (button != null) {
                this.controllerSetupOpen = true;
                this.pendingCalibrationPlayer = n;
                this.pendingCalibrationButton = button;
                return;
            }
        }
        this.controllerSetupOpen = true;
        this.openCalibration(n);
    }

    public final void launchGame(final String s, final CoreSystem coreSystem, final boolean b) {
        if (s == null || coreSystem == null) return;
        // All PlayStation games count as online. Sega and arcade games count as online only if
        // their name is in the online list.
        final boolean online = coreSystem == CoreSystem.PLAYSTATION
                || (coreSystem == CoreSystem.SEGA && this.segaOnlineRoms.contains(s))
                || (coreSystem == CoreSystem.ARCADE && this.arcadeOnlineRoms.contains(s));
        if (!this.settingsStore.keepOnlineFilesEnabled()) {
            // When downloads are not kept, an online launch deletes everything in the cache's
            // online-roms folder except the file for this game, with slashes in its name replaced
            // by underscores. For example, "pack/game.zip" keeps "pack_game.zip". A local launch
            // clears partial downloads instead.
            if (online) {
                // Keep only the file of the game being launched
                final File[] listFiles = new File(this.getCacheDir(), "online-roms").listFiles();
                if (listFiles != null) {
                    final String replaceAll = s.replaceAll("[/\\\\]", "_");
                    for (final File file : listFiles) {
                        if (!file.isFile() || !file.getName().equals(replaceAll)) {
                            DeviceUtils.deleteRecursively(file);
                        }
                    }
                }
            } else {
                DeviceUtils.clearPartialDownloads(this);
            }
        }
        final String id = coreSystem.id;
        if (online) {
            // An online launch does nothing while another launch is in progress. A complete local
            // copy starts the game directly; otherwise the download screen opens and reports back
            // under REQUEST_LAUNCH_ONLINE.
            if (!this.launchInProgress) {
                final File file2 = DeviceUtils.getDownloadFile(this, s, this.settingsStore.keepOnlineFilesEnabled());
                if (file2.isFile() && file2.length() > 0L) {
                    final Intent intent3 = new Intent(this, SegaActivity.class);
                    intent3.putExtra("rom", s);
                    intent3.putExtra("system", id);
                    intent3.putExtra("load_state", b);
                    intent3.putExtra("game_path", file2.getAbsolutePath());
                    // The game is started from the kept download path, and the player is told not
                    // to delete it on exit.
                    intent3.putExtra("delete_game_on_exit", false);
                    this.launchWithFade(intent3);
                } else {
                    this.launchInProgress = true;
                    this.stopKeyRepeat();
                    final Intent intent2 = new Intent(this, OnlineDownloadActivity.class);
                    intent2.putExtra("online_filename", s);
                    intent2.putExtra("online_rom_filename", s);
                    intent2.putExtra("online_system", id);
                    intent2.putExtra("online_title", this.titleStore.displayName(coreSystem, s));
                    intent2.putExtra("online_load_state", b);
                    try {
                        startActivityForResult(intent2, REQUEST_LAUNCH_ONLINE);
                        overridePendingTransition(0, 0);
                    } catch (RuntimeException ignored) {
                        // If the download screen cannot be started, the flag is cleared so the
                        // menu responds again.
                        this.launchInProgress = false;
                    }
                }
            }
            return;
        }
        // Local games are started through the black fade with just the ROM name, system id and
        // load-state flag.
        final Intent intent = new Intent(this, SegaActivity.class);
        intent.putExtra("rom", s);
        intent.putExtra("system", id);
        intent.putExtra("load_state", b);
        this.launchWithFade(intent);
    }

    /**
     * The platform calls this before onResume, so flags set here, such as fadeLibraryOnReturn, are
     * seen by that onResume.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_LAUNCH_ONLINE) {
            this.fadeLibraryOnReturn = intent != null && intent.getBooleanExtra("fade_library", false);
            // A download may have changed which arcade and PlayStation rows show the downloaded
            // icon, so both tabs are dropped. Only a visible one is rebuilt.
            this.invalidateCategory(MenuSection.ARCADE);
            this.invalidateCategory(MenuSection.PLAYSTATION);
            if (!this.libraryReady) return;
            if (this.selectedCategory != MenuSection.ARCADE && this.selectedCategory != MenuSection.PLAYSTATION) return;
            this.rebuildMenu();
            return;
        }
        if (requestCode == REQUEST_CALIBRATION) {
            // After calibration, bindings and slots may have changed, so caches, the handler and
            // the device list are refreshed before the controllers tab is rebuilt.
            this.controllerSetupOpen = false;
            if (this.playerProfiles != null) {
                this.playerProfiles.clearCache();
            }
            if (this.inputHandler != null) {
                this.inputHandler.reset();
            }
            this.refreshControllerDevices();
            this.invalidateCategory(MenuSection.CONTROLLERS);
            if (this.selectedCategory != MenuSection.CONTROLLERS) return;
            this.rebuildMenu();
            return;
        }
        if (requestCode == REQUEST_FINE_TUNING) {
            // Fine tuning changes only bindings, so no device rescan is needed here.
            this.controllerSetupOpen = false;
            if (this.playerProfiles != null) {
                this.playerProfiles.clearCache();
            }
            if (this.inputHandler != null) {
                this.inputHandler.reset();
            }
            this.invalidateCategory(MenuSection.CONTROLLERS);
            if (this.selectedCategory != MenuSection.CONTROLLERS) return;
            this.rebuildMenu();
            return;
        }
        if (requestCode == REQUEST_OTA_UPDATE) {
            this.launchInProgress = false;
        }
    }

    @Override
    public final void onBackPressed() {
        // Back first closes an open overlay, is ignored while a launch is in progress, and
        // otherwise exits the app.
        if (this.infoOverlayShown) {
            this.closeInfoOverlay();
            return;
        }
        if (this.launchInProgress) return;
        this.exitApp();
    }

    @Override
    public final void onDestroy() {
        // Set first, so later calls into refreshMenus or reloadLibrary return early. Partial
        // downloads are cleared only when the activity is finishing, not when it is recreated.
        this.destroyed = true;
        if (this.isFinishing() && this.settingsStore != null && !this.settingsStore.keepOnlineFilesEnabled()) {
            DeviceUtils.clearPartialDownloads(this.getApplicationContext());
        }
        this.removeTransitionFade();
        if (this.infoOverlay != null) {
            // Animations are cancelled so their end actions do not run on a destroyed activity. A
            // ViewPropertyAnimator's withEndAction does not run after cancel.
            this.infoOverlay.animate().cancel();
        }
        if (this.splashFade != null) {
            this.splashFade.animate().cancel();
        }
        if (this.contentLayer != null) {
            this.contentLayer.animate().cancel();
        }
        this.uiHandler.removeCallbacks(this.keyRepeatTask);
        this.uiHandler.removeCallbacks(this.clockTicker);
        this.uiHandler.removeCallbacks(this.deviceTicker);
        if (this.usbReceiverRegistered) {
            this.unregisterReceiver(this.usbPermissionReceiver);
            this.usbReceiverRegistered = false;
        }
        // shutdownNow interrupts a running load and makes later execute calls throw. reloadLibrary
        // and the confirm handlers catch that exception.
        this.backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(final Bundle bundle) {
        // The live index is copied into its slot first, so the bundle holds the latest position of
        // the visible tab.
        this.categorySelections[this.selectedCategory.ordinal()] = this.selectedItemIndex;
        bundle.putInt("category", this.selectedCategory.ordinal());
        bundle.putBoolean("submenu_active", this.submenuActive);
        for (int i = 0; i < this.categorySelections.length; ++i) {
            bundle.putInt("selection_" + i, this.categorySelections[i]);
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onWindowFocusChanged(final boolean b) {
        super.onWindowFocusChanged(b);
        // Bars that reappeared while focus was elsewhere are hidden again when focus returns.
        if (b) {
            this.hideSystemBars();
        }
    }
}
