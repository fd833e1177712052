/*
 * Runs a full-screen controller setup for one of two players: it asks for each button of
 * PadButton.BUTTON_ORDER in turn, turns each press into an InputCondition and saves the finished
 * set to SharedPreferences. Key and joystick events first pass through acceptDevice, which locks
 * the session to the first usable device and turns away devices held by the other player. They
 * then reach recordBinding, which rejects repeats and clashes before advancing step.
 * finishCalibration either prompts for steps[step] or, once every step is bound, writes the slot
 * and profile preferences and fades out. detectBinding derives a condition from the change between
 * two raw byte reports, and mode, step and deviceId are the state these methods share.
 */
package net.pelrodex.arcade;

import app.arcade.callbacks.InputDeviceManager;
import app.arcade.controls.InsetsHelper;
import app.input.DeviceUtils;
import app.input.EventDispatcher;
import app.input.GamepadView;
import app.input.InputCondition;
import app.input.InputDeviceInfo;
import app.input.PadButton;
import app.input.PlayerBindings;
import app.input.PlayerProfileStore;
import app.input.SoundPlayer;
import app.player.PlayerSlotStore;

import androidx.fragment.app.IntEnum;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class CalibrationActivity extends Activity {

    public static final int INITIAL_STATE;
    /**
     * Values of mode: waiting for the first device, recording from the locked device, and idle. In
     * idle, key and motion events are swallowed and acceptDevice rejects everything.
     */
    private static final int MODE_WAITING = 1;
    private static final int MODE_RECORDING = 2;
    private static final int MODE_IDLE = 3;

    static {
        INITIAL_STATE = 0;
    }

    /**
     * Cloned so this activity owns its button order; step indexes into it and equals steps.length
     * once every button is bound.
     */
    public final PadButton[] steps = PadButton.BUTTON_ORDER.clone();
    public final HashMap seenDevices = new HashMap<>();
    /**
     * Registered with deviceMonitor in onResume only while not recording. It is removed when a
     * device is locked, on pause and on destroy.
     */
    public final EventDispatcher deviceCallback = new EventDispatcher(0, this);
    /**
     * Set once, when the last step is saved, so later calls to finishCalibration or recordBinding
     * do nothing.
     */
    public boolean finished;
    public boolean locked;
    /**
     * Key of the locked device; it stays null until acceptDevice starts recording. In the event
     * handlers the mode == MODE_RECORDING test comes first, and that mode is set together with
     * deviceId, so equals is called on a value.
     */
    public String deviceId;
    public boolean resumed;
    public InputCondition lastBinding;
    public boolean pendingRelease;
    public String lastDeviceName;
    public TextView promptLabel;
    public PlayerBindings bindings;
    public PlayerProfileStore inputStore;
    public PlayerSlotStore playerSlotStore;
    public InputDeviceManager deviceMonitor;
    public InputDeviceInfo connectedDevice;
    public byte[] lastState;
    public SoundPlayer soundPlayer;
    public int mode;
    public String deviceLabel;
    public int playerIndex;
    public int step;
    public GamepadView progressView;
    public FrameLayout rootView;
    public TextView mainPrompt;
    public Typeface labelFont, bigFont;

    public CalibrationActivity() {
        mode = MODE_WAITING;
    }

    /**
     * The four directions are the only steps that may bind a hat or axis change, in both
     * detectBinding and dispatchGenericMotionEvent.
     */
    public static boolean isDirectional(PadButton button) {
        return button == PadButton.LEFT || button == PadButton.RIGHT
                || button == PadButton.UP || button == PadButton.DOWN;
    }

    /**
     * API 30 and up hides the status and navigation bars through WindowInsetsController; older
     * releases use the sticky immersive flags. Called on resume and on regaining focus, because
     * the system can bring the bars back.
     */
    public final void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                InsetsHelper.configureController(controller);
            }
            InsetsHelper.configureWindow(getWindow());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * The steps run in this order. Ignore the press after finishing. Reject a condition already
     * bound to another button of this player. If both player slots hold the same stored device,
     * also reject one the other player uses. Otherwise store it, advance step, refresh the
     * progress view, play a sound and continue through finishCalibration.
     */
    public final void recordBinding(InputCondition binding) {
        if (finished) return;
        if (step >= steps.length) return;
        if (bindings.bindings.containsValue(binding)) {
            mainPrompt.setText("PRESS A DIFFERENT " + steps[step].label);
            return;
        }
        PadButton currentStep = steps[step];
        boolean isPlayer1 = playerIndex == 0;
        int otherPlayer = isPlayer1 ? 1 : 0;
        PlayerProfileStore store = inputStore;
        // otherPlayer ^ 1 is this player, because playerIndex is clamped to 0 or 1. So samePad is
        // true when both slots hold the same fixed device value, and only then can the two
        // players' bindings clash.
        boolean samePad = ((PlayerSlotStore) store.deviceSettings).loadFixed(otherPlayer).equals(((PlayerSlotStore) store.deviceSettings).loadFixed(otherPlayer ^ 1));
        PlayerBindings otherBindings;
        PadButton conflictButton = null;
        if (!samePad) {
            otherBindings = null;
        } else {
            otherBindings = store.loadBindings(otherPlayer);
        }
        if (otherBindings != null) {
            Iterator iterator = otherBindings.bindings.entrySet().iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                Map.Entry bindingEntry = (Map.Entry) iterator.next();
                if (((InputCondition) bindingEntry.getValue()).equals(binding)) {
                    conflictButton = (PadButton) bindingEntry.getKey();
                    break;
                }
            } while (true);
        }
        // On a shared pad, both players may use one menu binding: a clash is allowed only when the
        // current step and the other player's button are both MENU.
        boolean isMenu = currentStep == PadButton.MENU;
        if (conflictButton != null && !(isMenu && conflictButton == PadButton.MENU)) {
            mainPrompt.setText("PRESS A DIFFERENT " + currentStep.label);
            return;
        }
        if (currentStep != null) {
            bindings.bindings.put(currentStep, binding);
        }
        step++;
        // Clamps to 0..buttons.length so the view never shows more slots than it has.
        int progress = Math.max(0, Math.min(step, progressView.buttons.length));
        if (progressView.itemCount != progress) {
            progressView.itemCount = progress;
            progressView.invalidate();
        }
        // Highlights the button just recorded: after binding step 0, step is 1, progress is 1 and
        // slot 0 is selected. Release events later clear it with select(-1).
        progressView.select(step - 1);
        soundPlayer.playSound(5);
        // Shows the next prompt, or saves and closes when step has reached steps.length.
        finishCalibration();
    }

    /**
     * Compares two raw reports byte by byte and picks the likeliest control. oldBytes must be at
     * least as long as newBytes. Returns null when no byte changed outside the skipped axis bytes.
     */
    public final InputCondition detectBinding(boolean isKey, byte[] oldBytes,
                                         byte[] newBytes) {
        if (isKey) {
            // Exactly one changed bit in byte 0 binds that bit. Old 0x00 and new 0x04 give mask 4
            // with direction 1; the reverse gives direction -1.
            int firstByteDiff = (oldBytes[0] ^ newBytes[0]) & 0xFF;
            if (Integer.bitCount(firstByteDiff) == 1) {
                return new InputCondition(2, 0,
                        (((newBytes[0] & 0xFF) & firstByteDiff) != 0) ? 1 : -1,
                        firstByteDiff, 0, 0);
            }
            // Otherwise, the first nonzero byte from index 2 whose value appears nowhere in
            // oldBytes is bound by that value itself.
            for (int i = 2; i < newBytes.length; i++) {
                int val = newBytes[i] & 0xFF;
                if (val == 0) continue;
                boolean seenBefore = false;
                for (byte b : oldBytes) {
                    if ((b & 0xFF) == val) {
                        seenBefore = true;
                        break;
                    }
                }
                if (!seenBefore) {
                    return new InputCondition(5, val, 0, 0, 0, val);
                }
            }
        }

        // Across all compared bytes, these track the total number of bits flipped, the last byte
        // that flipped exactly one bit, and the byte with the largest absolute change. On a tie,
        // the earlier byte keeps the lead.
        int singleBitIndex = -1, singleBitXor = 0;

        int maxDelta = -1;
        int maxDeltaIndex = 0;
        int totalBitFlips = 0;

        for (int i = 0; i < newBytes.length; i++) {
            // Bytes already bound as an axis are ignored unless a direction is being recorded
            boolean suppressHat = false;
            if (step < steps.length && !isDirectional(steps[step])) {
                for (InputCondition c : Collections.unmodifiableMap(bindings.bindings).values()) {
                    if (c.type == 4 && c.index == i) {
                        suppressHat = true;
                        break;
                    }
                }
            }
            if (suppressHat) continue;

            int oldVal = oldBytes[i] & 0xFF;
            int newVal = newBytes[i] & 0xFF;
            int xor = oldVal ^ newVal;
            if (xor == 0) continue;

            int bitCount = Integer.bitCount(xor);
            totalBitFlips += bitCount;

            if (bitCount == 1) {
                singleBitIndex = i;
                singleBitXor = xor;
            }

            int delta = Math.abs(newVal - oldVal);
            if (delta > maxDelta) {
                maxDelta = delta;
                maxDeltaIndex = i;
            }
        }

        // maxDelta stays -1 only when every byte was equal or skipped.
        if (maxDelta < 0) return null;
        int oldVal = oldBytes[maxDeltaIndex] & 0xFF;
        int newVal = newBytes[maxDeltaIndex] & 0xFF;

        // For direction steps, a move from 8 or 15 to a value in 0..7 is kept as an exact old/new
        // pair before any size test is made.
        if (step < steps.length && isDirectional(steps[step])
                && (oldVal == 8 || oldVal == 15) && newVal <= 7) {
            return new InputCondition(3, maxDeltaIndex, 0, 0, oldVal, newVal);
        }

        // Direction steps treat a change of 32 or more as a signed axis: 0x80 to 0xFF at byte 3
        // gives direction 1, and 0x80 to 0x10 gives -1.
        if (step < steps.length && isDirectional(steps[step]) && maxDelta >= 32) {
            return new InputCondition(4, maxDeltaIndex,
                    newVal >= oldVal ? 1 : -1, 0, oldVal, newVal);
        }

        // A single flipped bit in the whole report must come from one byte, so singleBitIndex is
        // set. For example, 0x10 to 0x30 binds mask 0x20 with direction 1.
        if (totalBitFlips == 1) {
            boolean bit = ((newBytes[singleBitIndex] & 0xFF) & singleBitXor) != 0;
            return new InputCondition(2, singleBitIndex, bit ? 1 : -1, singleBitXor, 0, 0);
        }

        // When several bits changed, a large change still counts as an axis, for non-direction
        // steps as well.
        if (maxDelta >= 32) {
            return new InputCondition(4, maxDeltaIndex,
                    newVal >= oldVal ? 1 : -1, 0, oldVal, newVal);
        }

        // A small multi-bit change binds the exact old and new byte values.
        return new InputCondition(3, maxDeltaIndex, 0, 0, oldVal, newVal);
    }

    /**
     * Scales by display density and rounds: 88 dp at density 2.75 gives 242 px.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (mode == MODE_IDLE) return true;
        // Requires every bit of InputDevice.SOURCE_JOYSTICK. Joystick moves are always consumed,
        // even when they bind nothing.
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            PadButton currentStep = (step < steps.length) ? steps[step] : null;
            // While recording, the locked device bringing both hat axes back within 0.5 counts as
            // a release and clears the highlight.
            if (mode == MODE_RECORDING && deviceId.equals(DeviceUtils.getDeviceKey(event.getDevice()))) {
                float dx = Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_X));
                float dy = Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y));
                if (dx <= 0.5f && dy <= 0.5f) progressView.select(-1);
            }
            // Only a direction step can bind from motion. A hat pushed past 0.5 the way that step
            // asks becomes the matching D-pad key code, so it is stored just like a D-pad key
            // press; other steps leave keyCode at -1.
            int keyCode = -1;
            if (currentStep != null) {
                float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
                float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
                switch (currentStep) {
                    case UP:
                        if (hatY < -0.5f) keyCode = KeyEvent.KEYCODE_DPAD_UP;
                        break;
                    case DOWN:
                        if (hatY > 0.5f) keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                        break;
                    case LEFT:
                        if (hatX < -0.5f) keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                        break;
                    case RIGHT:
                        if (hatX > 0.5f) keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                        break;
                }
            }
            if (keyCode != -1 && acceptDevice(event.getDevice())) {
                recordBinding(new InputCondition(1, keyCode, 0, 0, 0, 0));
            }
            return true;
        } else {
            return super.dispatchGenericMotionEvent(event);
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Back and Escape leave the screen on key down and are consumed on key up too. The
        // exception is while MENU is being asked for: then they fall through and can be bound.
        int keyCode = event.getKeyCode();
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && (step >= steps.length || steps[step] != PadButton.MENU)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) finish();
            return true;
        }
        if (mode == MODE_IDLE) return true;
        // Only the first down of a press records; auto-repeats are dropped. While recording, a
        // release from the locked device clears the highlight.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (!acceptDevice(event.getDevice())) return true;
            recordBinding(new InputCondition(1, keyCode, 0, 0, 0, 0));
        } else if (event.getAction() == KeyEvent.ACTION_UP && mode == MODE_RECORDING && deviceId.equals(DeviceUtils.getDeviceKey(event.getDevice()))) {
            progressView.select(-1);
        }
        return true;
    }

    /**
     * Decides whether an event's device may feed the session, and shows the reason when it may
     * not. Empty device keys are refused, and so is a device the other player already has bindings
     * for; mode then selects a branch.
     */
    public final boolean acceptDevice(InputDevice device) {
        if (mode == MODE_IDLE) return false;
        String eventId = DeviceUtils.getDeviceKey(device);
        if (eventId.isEmpty()) return false;
        PlayerProfileStore store = inputStore;
        if (device != null) {
            // With playerIndex 0 or 1, this loop checks just the other slot, and only when that
            // slot has saved bindings.
            for (int occupant = 0; occupant < 2; occupant++) {
                if (occupant == playerIndex) continue;
                if (store.loadBindings(occupant) == null) continue;
                if (store.matchesDevice(occupant, device)) {
                    if (occupant >= 0) {
                        promptLabel.setText(describeDevice(device));
                        mainPrompt.setText("THAT CONTROLLER IS ALREADY IN USE");
                        return false;
                    }
                    break;
                }
            }
        }
        switch (IntEnum.ordinal(mode)) {
            // Locks the session: switches to recording, stops device-change callbacks, and keeps
            // the key, label and device details for later checks and for saving.
            case 0: {
                mode = MODE_RECORDING;
                seenDevices.clear();
                resumed = false;
                deviceMonitor.removeListener(deviceCallback);
                deviceId = eventId;
                deviceLabel = describeDevice(device);
                connectedDevice = new InputDeviceInfo(device);
                promptLabel.setText(deviceLabel);
                return true;
            }
            // Later events must come from the locked device key.
            case 1: {
                if (!deviceId.equals(eventId)) {
                    promptLabel.setText(deviceLabel);
                    mainPrompt.setText("USE THE SAME CONTROLLER");
                    return false;
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Builds the header from stored device info. Vendor and product ids are masked to 16 bits and
     * shown as four hex digits, so 1118 becomes 045E.
     */
    public final String describeSession(InputDeviceInfo info) {
        return "PLAYER " + (playerIndex + 1) + "  ·  " + info.displayName.toUpperCase(Locale.ROOT) + "  ·  VID "
                + String.format(Locale.ROOT, "%04X", info.vendorId & 0xFFFF) + "  ·  PID "
                + String.format(Locale.ROOT, "%04X", info.productId & 0xFFFF);
    }

    /**
     * Called after each binding and from onCreate. While steps remain, it only prompts for
     * steps[step]; otherwise it saves and closes, once.
     */
    public final void finishCalibration() {
        if (step < steps.length) {
            mainPrompt.setText("PRESS " + steps[step].label);
            return;
        }
        if (finished) return;
        finished = true;
        mainPrompt.setText("READY");
        // Stores the locked device key in this player's slot. If the other slot holds the same
        // non-empty key, that slot is blanked, so one device is tied to one slot. This editor is
        // applied before the profile below is written.
        if (connectedDevice != null) {
            PlayerSlotStore controller = playerSlotStore;
            int pi = playerIndex;
            if (pi >= 0 && pi < 2) {
                SharedPreferences.Editor editor = ((SharedPreferences) controller.prefs).edit().putString(PlayerSlotStore.key(pi), connectedDevice.deviceKey);
                int otherPlayer = (pi == 0) ? 1 : 0;
                String newUsb = connectedDevice.deviceKey;
                if (!newUsb.isEmpty() && newUsb.equals(controller.loadFixed(otherPlayer))) {
                    editor.putString(PlayerSlotStore.key(otherPlayer), "");
                }
                editor.apply();
            }
        }
        PlayerProfileStore store = inputStore;
        PlayerBindings session = bindings;
        String eventId = deviceId;
        InputDeviceInfo info = connectedDevice;
        String displayName = info == null ? null : info.displayName;
        // Writes the profile under a per-player prefix: a configured flag, the slot's fixed
        // device, and the event device key and name, each removed when empty or absent. Then one
        // string is written per button.
        if (session != null && PlayerProfileStore.isValidPlayer(session.playerIndex)) {
            int pi = session.playerIndex;
            String prefix = PlayerProfileStore.playerPrefix(pi);
            SharedPreferences.Editor editor = ((SharedPreferences) store.preferences).edit()
                    .putBoolean(prefix + "configured", true)
                    .putString(prefix + "usb_device", ((PlayerSlotStore) store.deviceSettings).loadFixed(pi));
            if (eventId != null && !eventId.isEmpty()) {
                editor.putString(prefix + "event_device", eventId);
            } else {
                editor.remove(prefix + "event_device");
            }
            if (displayName != null && !displayName.isEmpty()) {
                editor.putString(prefix + "source_name", displayName);
            } else {
                editor.remove(prefix + "source_name");
            }
            // An unbound button has its key removed. The encodings are K:index,
            // RB:index:mask:direction, RV or RA:index:threshold:expected, and RU:index; for
            // example RB:3:32:1. An unknown type throws before apply, so none of this profile is
            // saved, though the slot change above already has been.
            for (PadButton button : PadButton.copyButtons()) {
                InputCondition cond = session.getBinding(button);
                if (cond == null) {
                    editor.remove(prefix + button.name());
                } else {
                    String value;
                    switch (IntEnum.ordinal(cond.type)) {
                        case 0:
                            value = "K:" + cond.index;
                            break;
                        case 1:
                            value = "RB:" + cond.index + ":" + cond.mask + ":" + cond.direction;
                            break;
                        case 2:
                            value = "RV:" + cond.index + ":" + cond.threshold + ":" + cond.expected;
                            break;
                        case 3:
                            value = "RA:" + cond.index + ":" + cond.threshold + ":" + cond.expected;
                            break;
                        case 4:
                            value = "RU:" + cond.index;
                            break;
                        default:
                            throw new IllegalStateException("Unsupported input binding type");
                    }
                    editor.putString(prefix + button.name(), value);
                }
                PlayerProfileStore.writeRefinedValues(editor, prefix, session, button);
            }
            // Commits the profile asynchronously, then caches the session in the store under the
            // player index.
            editor.apply();
            ((HashMap) store.cache).put(pi, session);
        }
        // Reports success to the caller, plays a sound, and fades the root out over 250 ms before
        // the end action runs.
        setResult(RESULT_OK);
        soundPlayer.playSound(4);
        rootView.animate().alpha(0.0f).setDuration(250L).setInterpolator(new LinearInterpolator()).withEndAction(new androidx.activity.DeferredTask(6, this)).start();
    }

    /**
     * Without a device it shows a generic label, and a null name becomes ANDROID INPUT. Ids use
     * the same 16-bit hex form as describeSession.
     */
    public final String describeDevice(InputDevice device) {
        if (device == null) {
            return "PLAYER " + (playerIndex + 1) + "  ·  ANDROID INPUT";
        }
        String name = device.getName() == null ? "ANDROID INPUT" : device.getName().toUpperCase(Locale.ROOT);
        return "PLAYER " + (playerIndex + 1) + "  ·  " + name + "  ·  INPUT ID " + device.getId() + "  ·  VID "
                + String.format(Locale.ROOT, "%04X", device.getVendorId() & 0xFFFF) + "  ·  PID "
                + String.format(Locale.ROOT, "%04X", device.getProductId() & 0xFFFF);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().addFlags(flags);
        // The player extra is clamped to 0 or 1 (5 gives 1, -3 gives 0). The two-slot logic in
        // recordBinding, acceptDevice and finishCalibration depends on that range.
        playerIndex = Math.max(0, Math.min(1, getIntent().getIntExtra("player", 0)));
        inputStore = new PlayerProfileStore(this);
        playerSlotStore = new PlayerSlotStore(this);
        deviceMonitor = ((SegaApplication) getApplication()).inputDeviceManager;
        bindings = new PlayerBindings(playerIndex);
        soundPlayer = ((SegaApplication) getApplication()).audioPlayer;
        labelFont = DeviceUtils.getRegularTypeface(this);
        bigFont = DeviceUtils.getBoldTypeface(this);
        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(0xFF080B14);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dpToPx(80), dpToPx(48), dpToPx(80), dpToPx(48));
        promptLabel = new TextView(this);
        promptLabel.setTextSize(18.0f);
        promptLabel.setTextColor(0xFF7E8CA8);
        promptLabel.setGravity(Gravity.CENTER);
        promptLabel.setTypeface(labelFont);
        mainPrompt = new TextView(this);
        mainPrompt.setTextSize(46.0f);
        mainPrompt.setTextColor(Color.WHITE);
        mainPrompt.setGravity(Gravity.CENTER);
        mainPrompt.setTypeface(labelFont);
        progressView = new GamepadView(this);
        // These later calls decide the face, so both labels end up bold.
        promptLabel.setTypeface(bigFont);
        mainPrompt.setTypeface(bigFont);
        promptLabel.setText("PLAYER " + (playerIndex + 1) + "  ·  ANY CONTROLLER");
        int hp = 8, tp = 4, mp = 12, bp = 12;
        promptLabel.setPadding(hp * 2, tp * 2, hp * 2, bp * 2);
        mainPrompt.setPadding(bp * 2, mp * 2, bp * 2, mp * 2 - 4);
        content.addView(promptLabel);
        content.addView(mainPrompt);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        rootView.addView(content, contentParams);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(88), Gravity.BOTTOM);
        progressParams.setMargins(dpToPx(48), 0, dpToPx(48), dpToPx(28));
        rootView.addView(progressView, progressParams);
        setContentView(rootView);
        // With step at 0, this shows the first PRESS prompt.
        finishCalibration();
    }

    @Override
    public final void onDestroy() {
        // Cancelling the fade keeps its end action from running once the activity is gone.
        deviceMonitor.removeListener(deviceCallback);
        if (rootView != null) rootView.animate().cancel();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Device-change callbacks are not wanted while paused.
        resumed = false;
        deviceMonitor.removeListener(deviceCallback);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Listens for device changes only until a device is locked, and refreshes the monitor's
        // devices before adding the listener.
        if (mode != MODE_RECORDING) {
            resumed = true;
            deviceMonitor.refreshDevices();
            deviceMonitor.addListener(deviceCallback);
        }
        hideSystemBars();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }
}
