/*
 * Describes each launchable emulator core by an id, an optional content folder and a native
 * library name, and maps the logical PadButton set to Android key codes for each core. Callers
 * resolve a system from a stored id with fromId, build content paths with resolvePath and
 * translate buttons with toKeyCode. NEOGEO and ARCADE load the same library but keep separate ids
 * and folders.
 */
package app.input;

import android.view.KeyEvent;

/** Launchable cores and their default key bindings. */
public enum CoreSystem {
    SEGA("sega", "sega", "libgenesis_plus_gx_libretro_android.so"),
    NEOGEO("neogeo", "neogeo", "libfbneo_libretro_android.so"),
    ARCADE("arcade", "arcade", "libfbneo_libretro_android.so"),
    PLAYSTATION("playstation", "", "libpcsx_rearmed_libretro_android.so"),
    NES("nes", "nes", "libfceumm_libretro_android.so");

    public final String id;
    public final String folder;
    /**
     * Native library file name; two constants may share one.
     */
    public final String libraryName;

    CoreSystem(final String id, final String folder, final String libraryName) {
        this.id = id; this.folder = folder; this.libraryName = libraryName;
    }

    /**
     * Case-insensitive search over all constants; a null or unmatched id falls back to SEGA
     * instead of returning null, so "NES" yields NES and "xyz" yields SEGA.
     */
    public static CoreSystem fromId(final String id) {
        if (id != null) for (CoreSystem system : values()) if (system.id.equalsIgnoreCase(id)) return system;
        return SEGA;
    }

    /** Prefixes the system's folder, if it has one. */
    public String resolvePath(final String name) {
        // For NES, "game.nes" becomes "nes/game.nes"; PLAYSTATION has an empty folder, so the name
        // comes back unchanged.
        return folder.isEmpty() ? name : folder + '/' + name;
    }

    public int toKeyCode(final PadButton button) {
        // NEOGEO and ARCADE list every button, so MENU gives -1 rather than the button default,
        // and A and B are swapped relative to BUTTON_A and BUTTON_B.
        if (this == NEOGEO || this == ARCADE) {
            return switch (button) {
                case UP -> KeyEvent.KEYCODE_DPAD_UP;
                case DOWN -> KeyEvent.KEYCODE_DPAD_DOWN;
                case LEFT -> KeyEvent.KEYCODE_DPAD_LEFT;
                case RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT;
                case A -> KeyEvent.KEYCODE_BUTTON_B;
                case B -> KeyEvent.KEYCODE_BUTTON_A;
                case C -> KeyEvent.KEYCODE_BUTTON_Y;
                case D -> KeyEvent.KEYCODE_BUTTON_X;
                case START -> KeyEvent.KEYCODE_BUTTON_START;
                case SELECT -> KeyEvent.KEYCODE_BUTTON_SELECT;
                case MENU -> -1;
            };
        }
        // NES and PLAYSTATION differ only in A and B; START, SELECT and MENU fall through to the
        // button's own keyCode.
        if (this == NES) {
            return switch (button) {
                case UP -> KeyEvent.KEYCODE_DPAD_UP;
                case DOWN -> KeyEvent.KEYCODE_DPAD_DOWN;
                case LEFT -> KeyEvent.KEYCODE_DPAD_LEFT;
                case RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT;
                case A -> KeyEvent.KEYCODE_BUTTON_A;
                case B -> KeyEvent.KEYCODE_BUTTON_B;
                case C -> KeyEvent.KEYCODE_BUTTON_Y;
                case D -> KeyEvent.KEYCODE_BUTTON_X;
                default -> button.keyCode;
            };
        }
        if (this == PLAYSTATION) {
            return switch (button) {
                case UP -> KeyEvent.KEYCODE_DPAD_UP;
                case DOWN -> KeyEvent.KEYCODE_DPAD_DOWN;
                case LEFT -> KeyEvent.KEYCODE_DPAD_LEFT;
                case RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT;
                case A -> KeyEvent.KEYCODE_BUTTON_B;
                case B -> KeyEvent.KEYCODE_BUTTON_A;
                case C -> KeyEvent.KEYCODE_BUTTON_Y;
                case D -> KeyEvent.KEYCODE_BUTTON_X;
                default -> button.keyCode;
            };
        }
        // Only SEGA reaches here: D is unbound (-1) and every other button keeps its PadButton
        // default.
        return switch (button) {
            case D -> -1;
            default -> button.keyCode;
        };
    }
}
