/*
 * Stores and loads each player's button bindings from SharedPreferences, and in a second role
 * forwards USB reports and slot changes for one device session. The object held in each field
 * depends on the constructor. The Context form holds a binding cache, the preferences file and a
 * PlayerSlotStore; the session form holds an InputDeviceManager, a session array and an
 * InputDeviceInfo. Methods cast the fields to the types their form stores, so loadBindings,
 * matchesDevice, sourceName and clearCache need the Context form, and storeState and clearSlot
 * need the session form.
 */
package app.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.arcade.callbacks.InputDeviceManager;
import app.player.PlayerSlotStore;

public final class PlayerProfileStore {
    // The fields hold different objects depending on the constructor used.
    public final Object preferences;
    public final Object deviceSettings;
    public final Object cache;

    /**
     * Session form: the first element of sessions is the session this object reports for, and
     * device supplies the key under which that session must still be registered.
     */
    public PlayerProfileStore(
            InputDeviceManager manager,
            DeviceSession[] sessions,
            InputDeviceInfo device) {
        cache = manager;
        preferences = sessions;
        deviceSettings = device;
    }

    public PlayerProfileStore(Context context) {
        // The cache stores null results too, so a missing profile is not reread until clearCache
        // is called.
        cache = new HashMap<Integer, PlayerBindings>();
        preferences =
                context.getApplicationContext()
                        .getSharedPreferences("player_profiles_v1", Context.MODE_PRIVATE);
        deviceSettings = new PlayerSlotStore(context);
    }

    /**
     * Holds a name and two buttons; no method of this class reads the fields in this form.
     */
    public PlayerProfileStore(String name, PadButton first, PadButton second) {
        preferences = name;
        deviceSettings = first;
        cache = second;
    }

    /**
     * Builds a key prefix such as player.1., which gives keys like player.1.UP.
     */
    public static String playerPrefix(int playerIndex) {
        return "player." + playerIndex + ".";
    }

    public static boolean isValidPlayer(int playerIndex) {
        return playerIndex >= 0 && playerIndex < 2;
    }

    /**
     * Writes the button's refinements as sorted comma-separated text, so {7, 1, 3} becomes 1,3,7,
     * and removes the key when there are none. Nothing is committed here.
     */
    public static void writeRefinedValues(
            SharedPreferences.Editor editor,
            String prefix,
            PlayerBindings bindings,
            PadButton button) {
        String key = prefix + button.name() + ".refined_values";
        Set<Integer> values = bindings.refinements.get(button);
        Set<Integer> refinedValues = values == null
                ? Collections.<Integer>emptySet()
                : Collections.unmodifiableSet(values);
        if (refinedValues.isEmpty()) {
            editor.remove(key);
            return;
        }
        ArrayList<Integer> sorted = new ArrayList<>(refinedValues);
        Collections.sort(sorted);
        StringBuilder builder = new StringBuilder();
        for (int value : sorted) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(value);
        }
        editor.putString(key, builder.toString());
    }

    public void clearCache() {
        ((HashMap) cache).clear();
    }

    /**
     * Returns an empty string for an invalid index or a missing value.
     */
    public String sourceName(int playerIndex) {
        if (!isValidPlayer(playerIndex)) {
            return "";
        }
        return ((SharedPreferences) preferences).getString(playerPrefix(playerIndex) + "source_name", "");
    }

    /**
     * A saved event_device key takes precedence; when it is empty, the event must come from the
     * player's fixed slot device.
     */
    public boolean matchesDevice(int playerIndex, InputDevice inputDevice) {
        if (!isValidPlayer(playerIndex)) {
            return false;
        }
        String prefix = playerPrefix(playerIndex);
        String savedDeviceKey = ((SharedPreferences) preferences).getString(prefix + "event_device", "");
        PlayerSlotStore slots = (PlayerSlotStore) deviceSettings;
        return savedDeviceKey.isEmpty()
                ? DeviceUtils.matchesDevice(
                        DeviceUtils.findInputDevice(slots.context, slots.loadFixed(playerIndex)),
                        inputDevice)
                : savedDeviceKey.equals(DeviceUtils.getDeviceKey(inputDevice));
    }

    /**
     * Under the manager's lock, the report is stored only if the entries map still maps this
     * device key to this exact session, so a replaced session receives nothing.
     */
    public void storeState(
            UsbHidManager manager,
            byte[] state,
            long receivedAtMs) {
        DeviceSession session = ((DeviceSession[]) preferences)[0];
        InputDeviceManager deviceManager = (InputDeviceManager) cache;
        boolean reading;
        synchronized (deviceManager.lock) {
            if (((HashMap) deviceManager.entries).get(((InputDeviceInfo) deviceSettings).deviceKey)
                    != session) {
                return;
            }
            // Cloned so that later changes to the caller's buffer do not alter the stored report.
            session.report = state.clone();
            session.receivedAtMs = receivedAtMs;
            session.reading = manager.pollCount == 1;
            reading = session.reading;
        }
        // Listeners run after the lock is released. Each gets its own copy of the report and the
        // reading flag captured under the lock.
        for (EventDispatcher callback
                : (CopyOnWriteArraySet<EventDispatcher>) (CopyOnWriteArraySet) deviceManager.listeners) {
            callback.dispatchUpdate(
                    (InputDeviceInfo) deviceSettings,
                    reading,
                    state.clone(),
                    receivedAtMs);
        }
    }

    public void clearSlot() {
        // Marks the session stopped only if it is still the one registered for this device key.
        DeviceSession session = ((DeviceSession[]) preferences)[0];
        InputDeviceManager deviceManager = (InputDeviceManager) cache;
        synchronized (deviceManager.lock) {
            if (((HashMap) deviceManager.entries).get(((InputDeviceInfo) deviceSettings).deviceKey)
                    == session) {
                session.running = false;
            }
        }
    }

    public PlayerBindings loadBindings(int playerIndex) {
        if (!isValidPlayer(playerIndex)) {
            return null;
        }
        HashMap<Integer, PlayerBindings> profileCache = (HashMap<Integer, PlayerBindings>) cache;
        // Uses containsKey rather than get, so a cached null is returned without rereading
        // preferences.
        if (profileCache.containsKey(playerIndex)) {
            return profileCache.get(playerIndex);
        }

        String prefix = playerPrefix(playerIndex);
        String eventDeviceKey = ((PlayerSlotStore) deviceSettings).loadFixed(playerIndex);
        // A profile exists only when the player's fixed device key is non-empty, equals the saved
        // usb_device and the configured flag is set.
        if (!eventDeviceKey.isEmpty()) {
            SharedPreferences prefs = (SharedPreferences) preferences;
            if (eventDeviceKey.equals(prefs.getString(prefix + "usb_device", ""))) {
                if (!prefs.getBoolean(prefix + "configured", false)) {
                    // An unconfigured profile is cached as null, like a missing one.
                    profileCache.put(playerIndex, null);
                    return null;
                }

                PlayerBindings bindings = new PlayerBindings(playerIndex);
                for (PadButton button : PadButton.copyButtons()) {
                    String encoded = prefs.getString(prefix + button.name(), null);
                    InputCondition condition;
                    // Encodings: K:code gives type 1. RB:index:bit:dir gives type 2, with
                    // direction 1 when dir is positive and -1 otherwise. RV:index:mask:value gives
                    // type 3. RA:index:from:to gives type 4, with direction 1 when to is at least
                    // from. RU:value gives type 5. For example, RA:3:200:10 yields index 3 and
                    // direction -1.
                    if (encoded != null && !encoded.isEmpty()) {
                        String[] parts = encoded.split(":");
                        try {
                            if (parts.length == 2 && "K".equals(parts[0])) {
                                int keyCode = Integer.parseInt(parts[1]);
                                condition = new InputCondition(1, keyCode, 0, 0, 0, 0);
                            } else if (parts.length == 4 && "RB".equals(parts[0])) {
                                int index = Integer.parseInt(parts[1]);
                                int bit = Integer.parseInt(parts[2]);
                                int direction = Integer.parseInt(parts[3]) > 0 ? 1 : -1;
                                condition = new InputCondition(2, index, direction, bit, 0, 0);
                            } else if (parts.length == 4 && "RV".equals(parts[0])) {
                                int index = Integer.parseInt(parts[1]);
                                int mask = Integer.parseInt(parts[2]);
                                int value = Integer.parseInt(parts[3]);
                                condition = new InputCondition(3, index, 0, 0, mask, value);
                            } else if (parts.length == 4 && "RA".equals(parts[0])) {
                                int index = Integer.parseInt(parts[1]);
                                int from = Integer.parseInt(parts[2]);
                                int to = Integer.parseInt(parts[3]);
                                condition = new InputCondition(4, index, to >= from ? 1 : -1, 0, from, to);
                            } else if (parts.length == 2 && "RU".equals(parts[0])) {
                                int value = Integer.parseInt(parts[1]);
                                condition = new InputCondition(5, value, 0, 0, 0, value);
                            } else {
                                condition = null;
                            }
                        } catch (IllegalArgumentException e) {
                            // Reached for a non-numeric field, since NumberFormatException is an
                            // IllegalArgumentException; the button stays unbound.
                            condition = null;
                        }
                    } else {
                        condition = null;
                    }
                    if (condition != null) {
                        bindings.bindings.put(button, condition);
                        String refinedValues =
                                prefs.getString(
                                        prefix + button.name() + ".refined_values",
                                        "");
                        // Refinements only stick to type 3 bindings, because addRefinement ignores
                        // other types.
                        if (refinedValues != null && !refinedValues.isEmpty()) {
                            for (String rawValue : refinedValues.split(",")) {
                                try {
                                    bindings.addRefinement(
                                            button,
                                            Integer.parseInt(rawValue));
                                } catch (NumberFormatException ignored) {
                                    // Skip malformed values.
                                }
                            }
                        }
                    }
                }

                // Every button in KEY_ORDER must be bound. A single missing one makes the whole
                // profile null, and that null is cached.
                for (PadButton button : PadButton.KEY_ORDER.clone()) {
                    if (!bindings.bindings.containsKey(button)) {
                        profileCache.put(playerIndex, null);
                        return null;
                    }
                }

                profileCache.put(playerIndex, bindings);
                return bindings;
            }
        }
        profileCache.put(playerIndex, null);
        return null;
    }
}
