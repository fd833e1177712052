/*
 * Lists the logical buttons, each with a display label and a default Android key code that
 * CoreSystem.toKeyCode falls back to; MENU uses -1 for no key. KEY_ORDER and BUTTON_ORDER hold the
 * same sequence, directions first.
 */
package app.input;

import android.view.KeyEvent;

/** Logical controller buttons. */
public enum PadButton {
    UP("D-PAD UP", KeyEvent.KEYCODE_DPAD_UP),
    DOWN("D-PAD DOWN", KeyEvent.KEYCODE_DPAD_DOWN),
    LEFT("D-PAD LEFT", KeyEvent.KEYCODE_DPAD_LEFT),
    RIGHT("D-PAD RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT),
    A("A", KeyEvent.KEYCODE_BUTTON_Y),
    B("B", KeyEvent.KEYCODE_BUTTON_B),
    C("C", KeyEvent.KEYCODE_BUTTON_A),
    D("D", KeyEvent.KEYCODE_BUTTON_X),
    START("START", KeyEvent.KEYCODE_BUTTON_START),
    SELECT("SELECT", KeyEvent.KEYCODE_BUTTON_SELECT),
    MENU("MENU", -1);

    public final String label;
    public final int keyCode;
    PadButton(final String label, final int keyCode) { this.label = label; this.keyCode = keyCode; }

    public static final PadButton[] KEY_ORDER = {
            LEFT, RIGHT, UP, DOWN, A, B, C, D, START, SELECT, MENU
    };

    public static final PadButton[] BUTTON_ORDER = {
            LEFT, RIGHT, UP, DOWN, A, B, C, D, START, SELECT, MENU
    };

    /** Returns a copy of the button order. */
    public static PadButton[] copyButtons() {
        // Callers get a clone, so changing it cannot reorder the shared BUTTON_ORDER array.
        return BUTTON_ORDER.clone();
    }
}
