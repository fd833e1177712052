/*
 * Turns Android key events and joystick hat motion into per-player pad button presses and
 * releases, which are reported through listener.dispatchButton. Bindings come from
 * PlayerProfileStore and each player's assigned device from PlayerSlotStore. setButtonState
 * records what each player holds so that only changes are dispatched, and releasePressed later
 * sends a release for everything still held. start registers for device notifications and builds
 * the map of players whose bindings are read from a USB device; key events from those devices are
 * swallowed here. stop and reset advance generation, detach resetTask from the device monitor and
 * empty that map, and reset then rebuilds it.
 */
package app.input;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import app.arcade.callbacks.InputDeviceManager;
import app.arcade.controls.VariantHolder;
import app.player.PlayerSlotStore;
import net.pelrodex.arcade.SegaApplication;

public final class PlayerInputHandler implements InputManager.InputDeviceListener {
    public final InputManager inputManager;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PlayerProfileStore profiles;
    public final PlayerSlotStore deviceSettings;
    public final InputDeviceManager deviceMonitor;
    public final VariantHolder listener;
    /**
     * Maps player index to button to pressed flag; a missing entry counts as released.
     */
    public final HashMap<Integer, EnumMap<PadButton, Boolean>> pressedByPlayer = new HashMap<>();

    /**
     * Maps player index to active USB slot. It is always replaced with a new map rather than
     * changed in place, so readers see either the old set or the new one.
     */
    public volatile Map<Integer, DeviceSlot> devices = Collections.emptyMap();
    /**
     * Advanced by stop, and by reset while listening.
     */
    public volatile int generation;
    /**
     * True between start and stop; keeps start from registering twice and stop from unregistering
     * twice.
     */
    public boolean listening;

    /**
     * Registered with the device monitor only while at least one USB slot is active.
     */
    public final EventDispatcher resetTask = new EventDispatcher(1, this);

    public PlayerInputHandler(
            Context context,
            PlayerProfileStore profiles,
            VariantHolder listener) {
        Context applicationContext = context.getApplicationContext();
        inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        this.profiles = profiles;
        deviceSettings = new PlayerSlotStore(context);
        // The application context must be a SegaApplication, since the device monitor is taken
        // from it; any other type fails with ClassCastException.
        deviceMonitor = ((SegaApplication) applicationContext).inputDeviceManager;
        this.listener = listener;
    }

    /**
     * An exact code match wins. Otherwise a binding matches when its key name, with the KEYCODE_
     * and BUTTON_ prefixes stripped, equals the event's name, so a saved KEYCODE_BUTTON_A matches
     * an event with KEYCODE_A because both reduce to A. Returns null for null bindings or no
     * match.
     */
    public static PadButton findButton(PlayerBindings bindings, int keyCode) {
        if (bindings == null) {
            return null;
        }
        PadButton exact = bindings.findButtonByCode(keyCode);
        if (exact != null) {
            return exact;
        }
        // Fall back to key codes that share the same readable name.
        String keyName = keyName(keyCode);
        for (Map.Entry<PadButton, InputCondition> entry
                : Collections.unmodifiableMap(bindings.bindings).entrySet()) {
            InputCondition condition = entry.getValue();
            if (condition.type == 1 && keyName.equals(keyName(condition.index))) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Strips KEYCODE_ and then BUTTON_, so KEYCODE_BUTTON_L1 becomes L1.
     */
    public static String keyName(int keyCode) {
        String keyName = KeyEvent.keyCodeToString(keyCode);
        if (keyName.startsWith("KEYCODE_")) {
            keyName = keyName.substring(8);
        }
        if (keyName.startsWith("BUTTON_")) {
            keyName = keyName.substring(7);
        }
        return keyName;
    }

    public final void reset() {
        long eventTimeMs = SystemClock.uptimeMillis();
        // Held buttons are released first, so the listener gets releases for presses made under
        // the old bindings.
        releasePressed(eventTimeMs);
        // Clearing the cache makes the next loadBindings reread the saved preferences.
        profiles.clearCache();
        if (listening) {
            // Generation is advanced and resetTask detached before the map is rebuilt from the
            // fresh bindings.
            generation++;
            deviceMonitor.removeListener(resetTask);
            devices = Collections.emptyMap();
            refreshDevices();
        }
    }

    /**
     * Sends a release for every button still marked pressed, for every player, then forgets all
     * state so that a later press is dispatched again.
     */
    public final void releasePressed(long eventTimeMs) {
        for (Map.Entry<Integer, EnumMap<PadButton, Boolean>> playerEntry : pressedByPlayer.entrySet()) {
            for (Map.Entry<PadButton, Boolean> buttonEntry : playerEntry.getValue().entrySet()) {
                if (Boolean.TRUE.equals(buttonEntry.getValue())) {
                    listener.dispatchButton(playerEntry.getKey(), buttonEntry.getKey(), false);
                }
            }
        }
        pressedByPlayer.clear();
    }

    public final boolean onKeyEvent(KeyEvent event) {
        if (event == null) {
            return false;
        }

        // Devices handled through the USB path are consumed here.
        InputDevice eventDevice = event.getDevice();
        if (eventDevice != null) {
            // For each player with an active USB slot, a key from that player's assigned device is
            // consumed here without dispatching anything, whatever its key code.
            for (int playerIndex = 0; playerIndex < 2; playerIndex++) {
                if (devices.containsKey(playerIndex)) {
                    InputDeviceInfo assignedDevice = DeviceUtils.findInputDevice(
                            deviceSettings.context,
                            deviceSettings.loadFixed(playerIndex));
                    if (DeviceUtils.matchesDevice(assignedDevice, eventDevice)) {
                        return true;
                    }
                }
            }
        }

        int eventKeyCode = event.getKeyCode();
        // Back, Escape and Mode serve as a menu fallback for keys that no player has mapped.
        boolean hasMenuFallback = eventKeyCode == KeyEvent.KEYCODE_BACK
                || eventKeyCode == KeyEvent.KEYCODE_ESCAPE
                || eventKeyCode == KeyEvent.KEYCODE_BUTTON_MODE;
        boolean hasBuiltInGamepadSource;
        InputDevice sourceDevice = event.getDevice();
        // A device rejected by isIgnoredDevice never counts as a built-in gamepad source.
        if (sourceDevice != null && DeviceUtils.isIgnoredDevice(sourceDevice)) {
            hasBuiltInGamepadSource = false;
        } else {
            // Counts as built-in when the device reports a gamepad, joystick, D-pad or keyboard
            // source, or when the key code falls in the D-pad, gamepad button or numbered button
            // ranges.
            boolean gamepadSources = false;
            if (!DeviceUtils.isIgnoredDevice(sourceDevice)) {
                int sources = sourceDevice.getSources();
                gamepadSources = (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                        || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                        || (sources & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD
                        || (sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD;
            }
            int keyCode = event.getKeyCode();
            hasBuiltInGamepadSource = gamepadSources
                    || keyCode >= KeyEvent.KEYCODE_DPAD_UP
                            && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode >= KeyEvent.KEYCODE_BUTTON_A
                            && keyCode <= KeyEvent.KEYCODE_BUTTON_MODE
                    || keyCode >= KeyEvent.KEYCODE_BUTTON_1
                            && keyCode <= KeyEvent.KEYCODE_BUTTON_16;
        }

        int mappedPlayer = -1;
        boolean hasInverseDirectionalNavigation = false;

        // Player 0 is checked first, so when both players map the key on a matching device, player
        // 0 gets it.
        for (int playerIndex = 0; playerIndex < 2; playerIndex++) {
            PlayerBindings bindings = profiles.loadBindings(playerIndex);
            if (bindings != null
                    && findButton(bindings, event.getKeyCode()) != null
                    && profiles.matchesDevice(playerIndex, event.getDevice())) {
                mappedPlayer = playerIndex;
                hasInverseDirectionalNavigation = true;
                break;
            }
        }

        if (hasInverseDirectionalNavigation) {
            PadButton mappedButtons = findButton(profiles.loadBindings(mappedPlayer), event.getKeyCode());
            // Actions other than down and up are consumed without changing any state.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                setButtonState(mappedPlayer, mappedButtons, true, event.getEventTime());
            else if (event.getAction() == KeyEvent.ACTION_UP)
                setButtonState(mappedPlayer, mappedButtons, false, event.getEventTime());
        }

        if (hasInverseDirectionalNavigation) {
            return true;
        }

        // An unmapped Back, Escape or Mode key becomes MENU for player 0 and is consumed for every
        // action.
        if (hasMenuFallback) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                setButtonState(
                        0,
                        PadButton.MENU,
                        true,
                        event.getEventTime());
                return true;
            }

            if (event.getAction() == KeyEvent.ACTION_UP) {
                setButtonState(
                        0,
                        PadButton.MENU,
                        false,
                        event.getEventTime());
                return true;
            }

            return true;
        }

        // Anything else from a source that is not a gamepad is left to the system.
        if (!hasBuiltInGamepadSource) {
            return false;
        }

        InputDevice device = event.getDevice();
        int eventSource = event.getSource();
        // Ignored and virtual devices are passed through.
        if (DeviceUtils.isIgnoredDevice(device) || device != null && device.isVirtual()) {
            return false;
        }
        int source = eventSource | (device == null ? 0 : device.getSources());
        boolean isGamepad = (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
        boolean isJoystick = (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        boolean isDpad = (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
        boolean isKeyboard = (source & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD
                && (device == null
                        || device.getKeyboardType() != InputDevice.KEYBOARD_TYPE_ALPHABETIC);
        // Sources with neither the gamepad nor the joystick bit are passed through when they have
        // the D-pad bit, or a keyboard bit on a device that is not an alphabetic keyboard.
        if (!isGamepad && !isJoystick && (isDpad || isKeyboard)) {
            return false;
        }
        // Navigation and confirm keys are excluded, so they pass through unconsumed even when
        // player 0 has no mapping.
        boolean isGameplayKey = event.getKeyCode() != KeyEvent.KEYCODE_DPAD_UP
                && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_DOWN
                && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_LEFT
                && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_RIGHT
                && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER
                && event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                && event.getKeyCode() != KeyEvent.KEYCODE_NUMPAD_ENTER
                && event.getKeyCode() != KeyEvent.KEYCODE_BUTTON_SELECT
                && event.getKeyCode() != KeyEvent.KEYCODE_BUTTON_A
                && event.getKeyCode() != KeyEvent.KEYCODE_SPACE;

        // A fresh press on player one's device while player one has no saved mapping.
        if (isGameplayKey
                && DeviceUtils.matchesDevice(
                        DeviceUtils.findInputDevice(
                                deviceSettings.context,
                                deviceSettings.loadFixed(0)),
                        event.getDevice())
                && profiles.loadBindings(0) == null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            // Consumed, so the key that triggered the selection reset does not also reach the
            // system.
            listener.resetSelection();
            return true;
        }
        return false;
    }

    public final boolean onMotionEvent(MotionEvent event) {
        // Only joystick moves from a device with at least one hat axis are handled.
        if (event == null
                || event.getActionMasked() != MotionEvent.ACTION_MOVE
                || (event.getSource() & InputDevice.SOURCE_JOYSTICK)
                        != InputDevice.SOURCE_JOYSTICK) {
            return false;
        }

        InputDevice device = event.getDevice();
        if (device == null
                || (device.getMotionRange(MotionEvent.AXIS_HAT_X) == null
                        && device.getMotionRange(MotionEvent.AXIS_HAT_Y) == null)) {
            return false;
        }

        float horizontal = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float vertical = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        int playerIndex = -1;
        // Picks the first player, 0 before 1, whose assigned device is not USB, who has bindings
        // and whose saved device matches the event; players with a USB-assigned device are
        // skipped.
        for (int candidate = 0; candidate < 2; candidate++) {
            InputDeviceInfo selectedDevice = DeviceUtils.findInputDevice(
                    deviceSettings.context,
                    deviceSettings.loadFixed(candidate));
            if (selectedDevice != null
                    && !selectedDevice.isUsbDevice()
                    && profiles.loadBindings(candidate) != null
                    && profiles.matchesDevice(candidate, event.getDevice())) {
                playerIndex = candidate;
                break;
            }
        }
        if (playerIndex < 0) {
            return false;
        }

        // The hat axes act like the D-pad keys bound for this player.
        PlayerBindings bindings = profiles.loadBindings(playerIndex);
        // Each hat direction is set on every move using a 0.5 threshold. An AXIS_HAT_X of -1.0
        // presses the button bound to DPAD_LEFT and releases the one bound to DPAD_RIGHT, and 0
        // releases both, so returning to centre ends the press.
        PadButton left = bindings.findButtonByCode(KeyEvent.KEYCODE_DPAD_LEFT);
        if (left != null) {
            setButtonState(
                    playerIndex,
                    left,
                    horizontal < -0.5f,
                    event.getEventTime());
        }
        PadButton right = bindings.findButtonByCode(KeyEvent.KEYCODE_DPAD_RIGHT);
        if (right != null) {
            setButtonState(
                    playerIndex,
                    right,
                    horizontal > 0.5f,
                    event.getEventTime());
        }
        PadButton up = bindings.findButtonByCode(KeyEvent.KEYCODE_DPAD_UP);
        if (up != null) {
            setButtonState(
                    playerIndex,
                    up,
                    vertical < -0.5f,
                    event.getEventTime());
        }
        PadButton down = bindings.findButtonByCode(KeyEvent.KEYCODE_DPAD_DOWN);
        if (down != null) {
            setButtonState(
                    playerIndex,
                    down,
                    vertical > 0.5f,
                    event.getEventTime());
        }
        // Consumed once a player has matched, even if none of the four D-pad codes is bound.
        return true;
    }

    /**
     * Dispatches only on a change. A missing entry reads as released, so releasing a button never
     * pressed sends nothing, and repeating a press sends nothing either.
     */
    public final void setButtonState(
            int playerIndex,
            PadButton button,
            boolean isPressed,
            long eventTimeMs) {
        EnumMap<PadButton, Boolean> pressed = pressedByPlayer.get(playerIndex);
        if (pressed == null) {
            pressed = new EnumMap<>(PadButton.class);
            pressedByPlayer.put(playerIndex, pressed);
        }
        if (Boolean.TRUE.equals(pressed.get(button)) == isPressed) {
            return;
        }
        pressed.put(button, isPressed);
        listener.dispatchButton(playerIndex, button, isPressed);
    }

    /**
     * Does nothing if already listening or if no InputManager was obtained. The null handler makes
     * device callbacks arrive on the calling thread's looper.
     */
    public final void start() {
        if (listening || inputManager == null) {
            return;
        }
        listening = true;
        inputManager.registerInputDeviceListener(this, null);
        refreshDevices();
    }

    public final void stop() {
        // Callbacks and messages posted to the main-looper handler are dropped even when not
        // listening.
        handler.removeCallbacksAndMessages(null);
        if (!listening) {
            return;
        }
        listening = false;
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(this);
        }
        // Generation is advanced and resetTask detached before the map is emptied and held buttons
        // are released.
        generation++;
        deviceMonitor.removeListener(resetTask);
        devices = Collections.emptyMap();
        long eventTimeMs = SystemClock.uptimeMillis();
        releasePressed(eventTimeMs);
    }

    /**
     * A player gets a slot only when loadBindings returns a complete profile with at least one
     * isAxis condition and the player's assigned device resolves to a USB device. The map is built
     * separately and published in a single assignment.
     */
    public final void refreshDevices() {
        Map<Integer, DeviceSlot> activeDevices = new HashMap<>();
        for (int playerIndex = 0; playerIndex < 2; playerIndex++) {
            PlayerBindings bindings = profiles.loadBindings(playerIndex);
            if (bindings == null) {
                continue;
            }

            boolean hasUsbInput = false;
            for (InputCondition condition : bindings.bindings.values()) {
                if (condition.isAxis()) {
                    hasUsbInput = true;
                    break;
                }
            }
            if (hasUsbInput) {
                InputDeviceInfo selectedDevice = DeviceUtils.findInputDevice(
                        deviceSettings.context,
                        deviceSettings.loadFixed(playerIndex));
                if (selectedDevice != null && selectedDevice.isUsbDevice()) {
                    activeDevices.put(
                            playerIndex,
                            new DeviceSlot(
                                    playerIndex,
                                    selectedDevice.deviceKey,
                                    bindings));
                }
            }
        }
        devices = activeDevices;
        deviceMonitor.refreshDevices();
        // resetTask is added only when some slot is active; it is removed in reset and stop.
        if (!activeDevices.isEmpty()) {
            deviceMonitor.addListener(resetTask);
        }
    }

    @Override
    public final void onInputDeviceAdded(int deviceId) {}

    @Override
    public final void onInputDeviceChanged(int deviceId) {}

    /**
     * Any removed device releases every held button for both players, not just the buttons of the
     * removed device.
     */
    @Override
    public final void onInputDeviceRemoved(int deviceId) {
        long eventTimeMs = SystemClock.uptimeMillis();
        releasePressed(eventTimeMs);
    }
}
