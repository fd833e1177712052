/*
 * Delivers one HID report on the main thread and stores it through the manager's callback only
 * while the manager's generation still matches the one captured at read time.
 */
package app.input;

public final class HidReportDispatch implements Runnable {
    public final UsbHidManager owner;
    public final int generation;
    public final byte[] report;
    public final long timestamp;

    public HidReportDispatch(final UsbHidManager owner, final int generation, final byte[] report, final long timestamp) { this.owner = owner; this.generation = generation; this.report = report; this.timestamp = timestamp; }

    @Override public void run() {
        if (generation == owner.generation) owner.callback.storeState(owner, report, timestamp);
    }
}
