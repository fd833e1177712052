/*
 * Lists nine menu sections; their ordinals follow declaration order.
 */
package app.input;

public enum MenuSection {
    NES,
    GAMES,
    ARCADE,
    PLAYSTATION,
    MEMORY,
    CONTROLLERS,
    SETTINGS,
    INFO,
    EXIT
}
