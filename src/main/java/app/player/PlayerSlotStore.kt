package app.player

import app.input.InputDeviceInfo
import android.content.Context
import android.content.SharedPreferences

/**
 * Stores which physical controller is assigned to each in-game player slot, persisted across app
 * launches.
 *
 * Devices are identified by their device key. [OWNER_NONE] means a slot with no physical controller.
 */
class PlayerSlotStore(@JvmField val context: Context) {

    @JvmField
    val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("usb_controller_assignments_v1", Context.MODE_PRIVATE)

    /**
     * Stored assignment for [slot]: [OWNER_NONE] (no controller) or the device's key.
     * Slots outside the supported range yield [OWNER_NONE].
     */
    fun loadFixed(slot: Int): String {
        if (slot !in 0 until SLOT_COUNT) return OWNER_NONE
        return prefs.getString(key(slot), OWNER_NONE) ?: OWNER_NONE
    }

    /**
     * Gives each slot without a stored entry a default controller from [devices]: slot 0 gets the
     * first device with a non-empty key, the other slots the first device whose key differs from
     * slot 0's. A later slot that holds the same controller as slot 0 is reassigned the same way.
     * Writes only when something changed.
     */
    fun assignDefaults(devices: ArrayList<InputDeviceInfo>) {
        val editor = prefs.edit()
        var first = prefs.getString(key(0), OWNER_NONE) ?: OWNER_NONE
        var changed = false
        for (s in 0 until SLOT_COUNT) {
            val k = key(s)
            // && binds tighter than ||, so a slot is filled when it has no entry, or when it is a
            // later slot holding slot 0's non-empty controller.
            if (!prefs.contains(k) || s != 0 && first == loadFixed(s) && first.isNotEmpty()) {
                val excluded = if (s == 0) OWNER_NONE else first
                // With no matching device the slot stores OWNER_NONE, so it has an entry on later
                // calls.
                val name = devices.firstOrNull { it.deviceKey != excluded }?.deviceKey ?: OWNER_NONE
                editor.putString(k, name)
                if (s == 0) {
                    // Pending edits are not visible through prefs until applied, so later slots
                    // compare against the key just chosen here.
                    first = name
                }
                changed = true
            }
        }
        if (changed) {
            editor.apply()
        }
    }

    companion object {
        const val OWNER_NONE = ""

        /** Number of player slots kept in the store. */
        private const val SLOT_COUNT = 2

        @JvmStatic
        fun key(slot: Int) = "player.$slot"
    }
}
