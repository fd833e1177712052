/*
 * Wraps one object behind an integer kind so one class can act as many small adapters and
 * callbacks. Each constructor fixes kind and stores the object later methods cast wrapped to, such
 * as a ContentInfo or its builder, a ROM title map, SharedPreferences, the states directory, a
 * menu view or popup, or an arcade activity. Methods that switch on kind pick a branch from it;
 * the rest assume the matching constructor was used and fail with ClassCastException otherwise.
 * Titles come from a JSON asset, save states are written atomically under the states directory,
 * and pad buttons go to the wrapped activity.
 */
package app.arcade.controls;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.profileinstaller.ProfileInstallReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.pelrodex.arcade.OnlineDownloadActivity;
import net.pelrodex.arcade.PauseMenuActivity;
import net.pelrodex.arcade.RomListActivity;
import net.pelrodex.arcade.SegaActivity;

import app.arcade.callbacks.ActionKindUtil;
import app.arcade.callbacks.StateCallback;
import app.input.CoreSystem;
import app.input.DeviceUtils;
import app.input.InputDeviceInfo;
import app.input.PadButton;
import app.input.SegaTask;
import app.player.PlayerSlotStore;
import app.player.TextViewHelper;
import emoji.EditTextHelper;
import inputcontent.PlatformInputContentInfo;
import menu.CascadingPopup;
import menu.HoverAction;
import menu.MenuCallback;
import menu.MenuItemModel;
import menu.MenuModel;
import menu.OpenMenuInfo;
import menu.PresenterCallback;
import menu.SubMenuModel;
import widget.ActionPresenter;
import widget.ItemHoverListener;
import widget.MenuItemClickListener;
import widget.ProgressListener;
import widget.ToolbarItemClickListener;

public class VariantHolder implements ContentReceiver, ContentInfoAccessor, StateCallback, androidx.emoji2.text.j_2, ItemHoverListener, PresenterCallback, MenuCallback, ProgressListener {
    /**
     * Fixed at construction; resetSelection, dispatchButton and toString switch on it. Values set
     * here include 0 and 1 for content info, 3 for input content, 5 and 6 for text helpers, 17 for
     * preferences, 21 for the title map and 24 for no object.
     */
    public final int kind;
    /**
     * Each method casts this to the type its kind implies; the no-argument constructor leaves it
     * null.
     */
    public Object wrapped;

    /**
     * With wrapped null, only members that never read it, such as the empty callbacks, r and
     * onAssetCompressed, can be used on this holder.
     */
    public VariantHolder(){
        this.kind = 24;
    }

    public VariantHolder(Uri uri, ClipDescription clipDescription, Uri uri2) {
        this.kind = 3;
        // API 25 and above get the platform-backed wrapper; older releases get
        // LegacyInputContentInfo with the same three arguments.
        this.wrapped = Build.VERSION.SDK_INT >= 25 ? new PlatformInputContentInfo(uri, clipDescription, uri2) : new LegacyInputContentInfo(uri, clipDescription, uri2);
    }

    public VariantHolder(ClipData clipData, int source) {
        this.kind = 0;
        // wrapped holds whatever ContentInfoBuilders.create returns; setFlags, receiveUri,
        // receiveExtras and toHolder cast it to ContentInfo.Builder.
        this.wrapped = ContentInfoBuilders.create(clipData, source);
    }

    public VariantHolder(ContentInfo contentInfo) {
        this.kind = 1;
        // Null check: getClass on a null reference throws NullPointerException before the field is
        // assigned.
        contentInfo.getClass();
        this.wrapped = contentInfo;
    }

    public VariantHolder(EditText editText) {
        this.kind = 5;
        Objects.requireNonNull(editText, "editText cannot be null");
        this.wrapped = new EditTextHelper(editText);
    }

    public VariantHolder(TextView textView) {
        this.kind = 6;
        Objects.requireNonNull(textView, "textView cannot be null");
        this.wrapped = new TextViewHelper(textView);
    }

    /**
     * Generic constructor: wrapped must be of the type the methods used with kind cast it to.
     */
    public VariantHolder(int kind, Object wrapped) {
        this.kind = kind;
        this.wrapped = wrapped;
    }

    /**
     * Only the application context or a File is kept, never the context passed in.
     */
    public VariantHolder(Context context, int kind) {
        this.kind = kind;
        switch (kind) {
            case 17:
                // Mode 0 is Context.MODE_PRIVATE.
                this.wrapped = context.getApplicationContext().getSharedPreferences("emulation_settings", 0);
                return;
            case 22:
                // Only the path is built here; writeStateBytes creates this directory and the
                // per-system folder under it when first needed.
                this.wrapped = new File(context.getFilesDir(), "states");
                return;
            default:
                this.wrapped = context.getApplicationContext();
                return;
        }
    }

    private void releasePending() {
    }

    private void resetPending() {
    }

    /**
     * Reads one JSON object of key to title into a map keyed by the lower-cased key. Non-string
     * values are skipped and blank titles dropped, so {"A.nes": " Alpha ", "B.nes": 3, "C.nes":
     * ""} yields only a.nes mapped to Alpha. Keys differing only in case overwrite each other, the
     * later one winning.
     */
    public static Map readTitleMap(JsonReader jsonReader) throws IOException {
        HashMap map = new HashMap();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String nextName = jsonReader.nextName();
            if (jsonReader.peek() != JsonToken.STRING) {
                jsonReader.skipValue();
            } else {
                String trim = jsonReader.nextString().trim();
                if (!trim.isEmpty()) {
                    map.put(nextName.toLowerCase(Locale.ROOT), trim);
                }
            }
        }
        jsonReader.endObject();
        // Read-only, so callers of listGameNames, displayName and disambiguateTitles cannot alter
        // the shared map.
        return Collections.unmodifiableMap(map);
    }

    /**
     * Builds a kind-21 holder mapping each CoreSystem to its title map from the rom_titles.json
     * asset, whose top-level keys are system ids matched case-insensitively. A missing asset or
     * malformed JSON is swallowed by the IOException and IllegalStateException catch; other
     * exceptions propagate.
     */
    public static VariantHolder loadRomTitles(AssetManager assetManager) {
        CoreSystem coreSystem;
        EnumMap enumMap = new EnumMap(CoreSystem.class);
        try {
            InputStream stream = assetManager.open("rom_titles.json");
            try {
                JsonReader jsonReader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                try {
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String nextName = jsonReader.nextName();
                        // Linear search over the enum values; no match leaves coreSystem null.
                        int length = CoreSystem.values().length;
                        int index = 0;
                        while (true) {
                            if (index >= length) {
                                coreSystem = null;
                                break;
                            }
                            CoreSystem candidate = CoreSystem.values()[index];
                            if (candidate.id.equalsIgnoreCase(nextName)) {
                                coreSystem = candidate;
                                break;
                            }
                            index++;
                        }
                        // Unknown systems and non-object values are skipped whole, so one bad
                        // entry does not stop the others from loading.
                        if (coreSystem == null || jsonReader.peek() != JsonToken.BEGIN_OBJECT) {
                            jsonReader.skipValue();
                        } else {
                            enumMap.put(coreSystem, readTitleMap(jsonReader));
                        }
                    }
                    jsonReader.endObject();
                    jsonReader.close();
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Throwable readError) {
                    try {
                        jsonReader.close();
                    } catch (Throwable closeError) {
                        readError.addSuppressed(closeError);
                    }
                    throw readError;
                }
            } catch (Throwable streamError) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Throwable closeError) {
                        streamError.addSuppressed(closeError);
                    }
                }
                throw streamError;
            }
        } catch (IOException | IllegalStateException ignored) {
        }
        // Reached after a full read and after a swallowed error alike; in the latter case enumMap
        // holds only the systems parsed before the failure, possibly none.
        return new VariantHolder(21, enumMap);
    }

    /**
     * Returns one system's title-map keys, already lower-cased, sorted case-insensitively in a
     * read-only list; a system absent from the asset gives an empty list.
     */
    public List listGameNames(CoreSystem coreSystem) {
        Map map = (Map) ((EnumMap) this.wrapped).get(coreSystem);
        if (map == null) {
            map = Collections.emptyMap();
        }
        ArrayList arrayList = new ArrayList(map.keySet());
        Collections.sort(arrayList, String.CASE_INSENSITIVE_ORDER);
        return Collections.unmodifiableList(arrayList);
    }

    /**
     * Each getter supplies its own default for a key never written: show_fps and keep_online_files
     * off, menu_sounds on.
     */
    public boolean isShowFpsEnabled() {
        return ((SharedPreferences) this.wrapped).getBoolean("show_fps", false);
    }

    /**
     * Writes the negation of current, so passing the value just read flips the stored flag; apply
     * saves in the background.
     */
    public void setPreferenceFlag(String key, boolean current) {
        ((SharedPreferences) this.wrapped).edit().putBoolean(key, !current).apply();
    }

    public boolean isMenuSoundsEnabled() {
        return ((SharedPreferences) this.wrapped).getBoolean("menu_sounds", true);
    }

    public boolean keepOnlineFilesEnabled() {
        return ((SharedPreferences) this.wrapped).getBoolean("keep_online_files", false);
    }

    @Override
    public void onMenuClosed(MenuModel menu, boolean closeAll) {
        // A closing submenu also closes the whole tree from its parent's root, with false passed
        // to close, before the presenter's callback, if any, is told.
        if (menu instanceof SubMenuModel) {
            ((SubMenuModel) menu).parentMenu.getRootMenu().close(false);
        }
        PresenterCallback callback = ((ActionPresenter) this.wrapped).callback;
        if (callback != null) {
            callback.onMenuClosed(menu, closeAll);
        }
    }

    @Override
    public void onStateChanged(int state) {
    }

    /**
     * Hovering an item cancels pending hover work, then, if the menu is among the open menus,
     * schedules a HoverAction 200 ms later. Example: with open menus [A, B], hovering in A finds
     * index 0 and passes B as the next menu; hovering in B passes null; a menu not open posts
     * nothing.
     */
    @Override
    public void onItemHoverEnter(MenuModel menu, MenuItemModel item) {
        CascadingPopup popup = (CascadingPopup) this.wrapped;
        // A null token removes callbacks and messages for every token, not just this menu's.
        popup.handler.removeCallbacksAndMessages(null);
        int size = popup.openMenus.size();
        int index = 0;
        while (true) {
            if (index >= size) {
                index = -1;
                break;
            } else if (menu == ((OpenMenuInfo) popup.openMenus.get(index)).menu) {
                break;
            } else {
                index++;
            }
        }
        if (index != -1) {
            int nextIndex = index + 1;
            OpenMenuInfo nextInfo = nextIndex < popup.openMenus.size() ? (OpenMenuInfo) popup.openMenus.get(nextIndex) : null;
            HoverAction action = new HoverAction(this, nextInfo, item, menu);
            // Posted with menu as the token so onItemHoverExit for this menu can cancel it before
            // the 200 ms pass.
            long uptimeMillis = SystemClock.uptimeMillis() + 200;
            popup.handler.postAtTime(action, menu, uptimeMillis);
        }
    }

    @Override
    public void onModeChanged(MenuModel menu) {
        // Forwards only when the wrapped view's v field holds a callback.
        MenuCallback callback = ((ActionMenuView) this.wrapped).v;
        if (callback != null) {
            callback.onModeChanged(menu);
        }
    }

    @Override
    public boolean onItemSelected(MenuModel menu, MenuItem menuItem) {
        // Returns false whether or not a listener is set; with one, it first calls o on its
        // toolbar's G field.
        MenuItemClickListener listener = ((ActionMenuView) this.wrapped).A;
        if (listener == null) {
            return false;
        }
        ((ToolbarItemClickListener) listener).toolbar.G.o();
        return false;
    }

    /**
     * Cancels only work posted with this menu as token, leaving other menus' pending hover actions
     * in place.
     */
    @Override
    public void onItemHoverExit(MenuModel menu, MenuItem menuItem) {
        ((CascadingPopup) this.wrapped).handler.removeCallbacksAndMessages(menu);
    }

    /**
     * Returns false for the presenter's own menu. Otherwise menu must be a SubMenuModel whose item
     * is non-null, since getClass throws on null, and the answer comes from the presenter's
     * callback, or false when there is none.
     */
    @Override
    public boolean onSubMenuOpened(MenuModel menu) {
        ActionPresenter presenter = (ActionPresenter) this.wrapped;
        if (menu == presenter.menu) {
            return false;
        }
        ((SubMenuModel) menu).item.getClass();
        PresenterCallback callback = presenter.callback;
        return callback != null ? callback.onSubMenuOpened(menu) : false;
    }

    @Override
    public void onProgress(int position, float offset) {
    }

    @Override
    public void onSelected(int position) {
    }

    /**
     * An existing but empty file counts as no state, matching writeStateBytes, which refuses to
     * write zero bytes.
     */
    public boolean hasStateFile(CoreSystem coreSystem, String romName) {
        File stateFile = stateFile(coreSystem, romName);
        return stateFile.isFile() && stateFile.length() > 0;
    }

    /**
     * AtomicFile reads the whole file into one array; a missing file raises an IOException.
     */
    public byte[] readStateBytes(CoreSystem coreSystem, String romName) throws IOException {
        return new AtomicFile(stateFile(coreSystem, romName)).readFully();
    }

    /**
     * Rejects null and empty states before touching the disk, so an empty state file is never
     * produced by this method.
     */
    public void writeStateBytes(CoreSystem coreSystem, String romName, byte[] state) throws IOException {
        if (state == null || state.length == 0) {
            throw new IOException("Emulator returned an empty state");
        }
        File stateFile = stateFile(coreSystem, romName);
        File parentFile = stateFile.getParentFile();
        // mkdirs creates states/<system id> and any missing parent; a parent that cannot be
        // created ends at the final IOException.
        if (parentFile != null && (parentFile.isDirectory() || parentFile.mkdirs())) {
            AtomicFile atomicFile = new AtomicFile(stateFile);
            FileOutputStream fileOutputStream = null;
            try {
                // AtomicFile writes the new bytes separately and finishWrite commits them, so
                // readers see either the previous file or the complete new one.
                fileOutputStream = atomicFile.startWrite();
                fileOutputStream.write(state);
                atomicFile.finishWrite(fileOutputStream);
                return;
            } catch (IOException | RuntimeException e) {
                if (fileOutputStream != null) {
                    atomicFile.failWrite(fileOutputStream);
                }
                throw e;
            }
        }
        throw new IOException("Could not create state directory");
    }

    /**
     * Path is <states>/<system id>/<SHA-256 hex of romName>.state. Hashing turns any name, including
     * one with separators, into a fixed 64-character file name. wrapped must be the states File.
     */
    public File stateFile(CoreSystem coreSystem, String romName) {
        File file = new File((File) this.wrapped, coreSystem.id);
        StringBuilder sb = new StringBuilder();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(romName.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            // Each byte gives two lowercase hex digits, high nibble first. For b = (byte) 0xA3,
            // which is -93, b >>> 4 on the sign-extended int is 0x0FFFFFFA and & 15 leaves 10,
            // giving 'a'; b & 15 is 3, giving '3'.
            for (byte b : digest) {
                hex.append(Character.forDigit((b >>> 4) & 15, 16));
                hex.append(Character.forDigit(b & 15, 16));
            }
            return new File(file, sb.append(hex.toString()).append(".state").toString());
        } catch (NoSuchAlgorithmException e) {
            // Reached only if getInstance finds no SHA-256 provider; turned into an unchecked
            // error so callers need not declare it.
            throw new AssertionError("Android has no SHA-256 provider", e);
        }
    }

    /**
     * Acts on the wrapped host's c field only when its r field is non-null: it then sets y and z
     * to false, null-checks E through getClass, and passes each element from c.h() to
     * ActionKindUtil.requireNull.
     */
    public void clearFragmentState() {
        androidx.fragment.app.f host = (androidx.fragment.app.f) this.wrapped;
        androidx.fragment.app.p_2 manager = host.c;
        if (manager.r != null) {
            manager.y = false;
            manager.z = false;
            manager.E.getClass();
            for (Object stateManager : manager.c.h()) {
                ActionKindUtil.requireNull(stateManager);
            }
        }
    }

    /**
     * Kinds 18 and 19 do nothing; the default branch calls openCalibration on the emulator
     * activity with no check made in this method.
     */
    public void resetSelection() {
        switch (this.kind) {
            case 18:
                return;
            case 19:
                return;
            case 20:
                // Goes through the library's guard, so no calibration opens during a launch or
                // over one already open.
                ((RomListActivity) this.wrapped).openCalibrationIfAllowed(0);
                return;
            default:
                ((SegaActivity) this.wrapped).openCalibration(0);
                return;
        }
    }

    /**
     * Routes one pad event to the wrapped activity chosen by kind: 18 online download, 19 pause
     * menu, 20 ROM list, and any other kind the emulator activity.
     */
    public void dispatchButton(int player, PadButton button, boolean down) {
        switch (this.kind) {
            case 18:
                // Only player 0 presses matter; with the details view open, LEFT, SELECT or MENU
                // closes it and every other case is dropped.
                if (player == 0 && down) {
                    OnlineDownloadActivity onlineDownloadActivity = (OnlineDownloadActivity) this.wrapped;
                    if (onlineDownloadActivity.detailsOpen && (button == PadButton.LEFT || button == PadButton.SELECT || button == PadButton.MENU)) {
                        onlineDownloadActivity.closeDetails();
                        return;
                    }
                    return;
                }
                return;
            case 19:
                // A MENU press acts only after a MENU release has set resumeRequested and the menu
                // reports ready, so a press with no earlier release seen here is ignored. Other
                // buttons act on press and ignore release.
                if (button == PadButton.MENU) {
                    if (!down) {
                        ((PauseMenuActivity) this.wrapped).resumeRequested = true;
                        return;
                    } else if (!((PauseMenuActivity) this.wrapped).resumeRequested || !((PauseMenuActivity) this.wrapped).isMenuReady()) {
                        return;
                    } else {
                        ((PauseMenuActivity) this.wrapped).handleAction(button);
                        return;
                    }
                } else if (!down) {
                    return;
                } else {
                    ((PauseMenuActivity) this.wrapped).handleAction(button);
                    return;
                }
            case 20:
                RomListActivity romListActivity = (RomListActivity) this.wrapped;
                PlayerSlotStore playerSlotStore = romListActivity.playerSlotStore;
                // For a USB device stored for this player, key state is also updated under 1000
                // plus the button's ordinal, so ordinal 4 gives 1004, with the last argument the
                // opposite of down. handlePadButton runs in every case.
                if (playerSlotStore != null) {
                    InputDeviceInfo findInputDevice = DeviceUtils.findInputDevice(playerSlotStore.context, playerSlotStore.loadFixed(player));
                    if (findInputDevice != null && findInputDevice.isUsbDevice()) {
                        romListActivity.updateKeyState(1000 + button.ordinal(), down, findInputDevice.deviceKey, true ^ down);
                    }
                }
                romListActivity.handlePadButton(button, down);
                return;
            default:
                SegaActivity segaActivity = (SegaActivity) this.wrapped;
                // Player 1 maps to port 1 and every other player to port 0, and fastForward flips
                // them. MENU opens the pause menu only on press and not before pauseGuardUntil.
                // Buttons outside buttonLayout are ignored.
                int port = player == 1 ? 1 : 0;
                // Example: player 1 with fastForward on goes to port 0, while player 0 or 2 goes
                // to port 1.
                if (segaActivity.fastForward) {
                    port = 1 - port;
                }
                if (button == PadButton.MENU) {
                    if (down && SystemClock.uptimeMillis() >= segaActivity.pauseGuardUntil) {
                        segaActivity.pauseGame(port);
                    }
                } else if (segaActivity.buttonLayout.indexOf(button) >= 0) {
                    // The button state is always recorded under the lock. At most one SegaTask is
                    // posted until renderQueued is cleared, and none while a frame is queued.
                    synchronized (segaActivity.lock) {
                        segaActivity.buttonStates[port][button.ordinal()] = down;
                        if (segaActivity.renderQueued || segaActivity.frameQueued) {
                            return;
                        }
                        segaActivity.renderQueued = true;
                    }
                    // Posted after the synchronized block ends, so the lock is not held while
                    // queuing to the main handler.
                    segaActivity.mainHandler.post(new SegaTask(segaActivity, 4));
                }
                return;
        }
    }

    /**
     * Maps a profile installer result code to its name for logging. Codes 6, 7 and 8 log as errors
     * with extra cast to Throwable, so for them extra must be a Throwable or null; others log at
     * debug level. Every code, known or not, is then stored as the receiver's result code.
     */
    @Override
    public void onResult(int code, Object extra) {
        String message;
        switch (code) {
            case 1:
                message = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                message = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                message = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                message = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                message = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                message = "RESULT_PARSE_EXCEPTION";
                break;
            default:
                // The nested switch covers 10 and 11; any other code, 9 included, logs an empty
                // message.
                switch (code) {
                    case 10:
                        message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                        break;
                    case 11:
                        message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                        break;
                    default:
                        message = "";
                        break;
                }
        }
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", message, (Throwable) extra);
        } else {
            Log.d("ProfileInstaller", message);
        }
        ((ProfileInstallReceiver) this.wrapped).setResultCode(code);
    }

    @Override // androidx.emoji2.text.j_2
    public void r(LoadCallback callback) {
        androidx.emoji2.text.OwnerThreadFactory threadFactory = new androidx.emoji2.text.OwnerThreadFactory(0, "EmojiCompatInitializer");
        // Zero core threads, a maximum of one and an unbounded queue: the first task starts the
        // sole worker, later tasks wait their turn, and the worker ends after 15 idle seconds
        // because core timeout is allowed.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        threadPoolExecutor.execute(new androidx.emoji2.text.PayloadTask(this, callback, threadPoolExecutor, 0));
    }

    @Override
    public void onAssetCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Resolves fileName against this system's title map through DeviceUtils.getDisplayName; a
     * system with no titles passes an empty map.
     */
    public String displayName(CoreSystem coreSystem, String fileName) {
        Map map = (Map) ((EnumMap) this.wrapped).get(coreSystem);
        if (map == null) {
            map = Collections.emptyMap();
        }
        return DeviceUtils.getDisplayName(fileName, map);
    }

    /**
     * Returns one label per input name, in the same order and count, using only the NES title map.
     * A first pass counts display names by lower case; the second keeps a name whose count is 1
     * and rewrites the others.
     */
    public ArrayList disambiguateTitles(List list) {
        Map map = (Map) ((EnumMap) this.wrapped).get(CoreSystem.NES);
        if (map == null) {
            map = Collections.emptyMap();
        }
        HashMap hashMap = new HashMap();
        for (String fileName : (List<String>) list) {
            String lowerCase = DeviceUtils.getDisplayName(fileName, map).toLowerCase(Locale.ROOT);
            hashMap.put(lowerCase, ((Integer) hashMap.getOrDefault(lowerCase, 0)).intValue() + 1);
        }
        ArrayList arrayList = new ArrayList(list.size());
        for (String fileName : (List<String>) list) {
            String displayName = DeviceUtils.getDisplayName(fileName, map);
            // Titles that collide fall back to a cleaned-up file name
            if (((Integer) hashMap.get(displayName.toLowerCase(Locale.ROOT))).intValue() > 1) {
                // Example: Super_Mario  Bros.nes becomes Super Mario Bros, as only the last
                // extension is removed, underscores turn to spaces and runs of whitespace
                // collapse; a name such as .nes would become empty, so the raw name is kept.
                String replaceAll = fileName.replaceFirst("\\.[^.]+$", "").replace('_', ' ').replaceAll("\\s+", " ").trim();
                if (replaceAll.isEmpty()) {
                    replaceAll = fileName;
                }
                arrayList.add(replaceAll);
            } else {
                arrayList.add(displayName);
            }
        }
        return arrayList;
    }

    /**
     * These four accessors need the kind-1 form, where wrapped is a ContentInfo.
     */
    @Override
    public ContentInfo getContentInfo() {
        return (ContentInfo) this.wrapped;
    }

    @Override
    public int getFlags() {
        return ((ContentInfo) this.wrapped).getFlags();
    }

    @Override
    public int getSource() {
        return ((ContentInfo) this.wrapped).getSource();
    }

    @Override
    public ClipData getClip() {
        return ((ContentInfo) this.wrapped).getClip();
    }

    /**
     * These setters and toHolder need wrapped to be a ContentInfo.Builder.
     */
    @Override
    public void setFlags(int flags) {
        ContentInfoBuilders.setFlags((ContentInfo.Builder) this.wrapped, flags);
    }

    @Override
    public void receiveUri(Uri uri) {
        ContentInfoBuilders.setLinkUri((ContentInfo.Builder) this.wrapped, uri);
    }

    @Override
    public void receiveExtras(Bundle bundle) {
        ContentInfoBuilders.setExtras((ContentInfo.Builder) this.wrapped, bundle);
    }

    @Override
    public ContentHolder toHolder() {
        // Builds the platform ContentInfo and returns it inside a new kind-1 holder, so the
        // accessor methods work on the result.
        return new ContentHolder(new VariantHolder(((ContentInfo.Builder) this.wrapped).build()));
    }

    @Override // java.lang.Object
    public String toString() {
        // Only kind 1 gets a descriptive string, built from the ContentInfo's own toString; every
        // other kind uses Object's default.
        switch (this.kind) {
            case 1:
                return "ContentInfoCompat{" + ((ContentInfo) this.wrapped) + "}";
            default:
                return super.toString();
        }
    }
}
