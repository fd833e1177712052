/*
 * Immutable value for one library-menu row. The long constructor sets every field; the short one
 * and the two factories fill in defaults for rows that need fewer of them.
 */
package library;

import app.input.CoreSystem;

/**
 * One row of the library menu. kind is the row's action (1 game, 2 saved state, 3 player
 * calibration, 4 to 16 the CONTROLLERS, SETTINGS, INFO and EXIT actions); 0 is a placeholder row
 * that only shows its title. value is the right-hand column of a settings row, detail the age of a
 * saved state, playerIndex the player of a calibration row (-1 otherwise).
 */
public final class RomEntry {
    public final String title;
    public final String value;
    public final String detail;
    public final int kind;
    public final String romName;
    public final int playerIndex;
    public final CoreSystem system;
    public final boolean enabled;
    public final boolean downloaded;

    public RomEntry(String title, String value, String detail, int kind, String romName, int playerIndex,
            CoreSystem system) {
        // Rows made this way are enabled and not marked downloaded.
        this(title, value, detail, kind, romName, playerIndex, system, true, false);
    }

    public RomEntry(String title, String value, String detail, int kind, String romName, int playerIndex,
            CoreSystem system, boolean enabled, boolean downloaded) {
        this.title = title;
        this.value = value;
        this.detail = detail;
        this.kind = kind;
        this.romName = romName;
        this.playerIndex = playerIndex;
        this.system = system;
        this.enabled = enabled;
        this.downloaded = downloaded;
    }

    /**
     * A title-only row: kind 0, no value, detail, rom or system, and playerIndex -1.
     */
    public static RomEntry placeholder(String text) {
        return new RomEntry(text, null, null, 0, null, -1, null);
    }

    /**
     * An action row carries only its text and kind; which action it runs is up to the caller that
     * reads kind.
     */
    public static RomEntry action(String text, int kind) {
        return new RomEntry(text, null, null, kind, null, -1, null);
    }
}
