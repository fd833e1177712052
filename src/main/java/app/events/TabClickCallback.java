/*
 * Holds only the owner reference that a tab tap is routed to; it has no behaviour of its own.
 */
package app.events;

/**
 * TabStripView's tap listener: owner is the RomListActivity whose category a tapped label selects.
 */
public final class TabClickCallback {
    public final Object owner;

    public TabClickCallback(Object owner) {
        this.owner = owner;
    }
}
