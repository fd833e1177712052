/*
 * Immutable holder of one device's state at a moment: its info, whether it was reading, its last
 * raw report and the time that report arrived in milliseconds.
 */
package app.input;

/**
 * A session's last report, copied under the manager's lock for a listener that was just added.
 */
public final class DeviceSnapshot {
    public final InputDeviceInfo device;
    public final boolean reading;
    public final byte[] report;
    public final long receivedAtMs;

    public DeviceSnapshot(InputDeviceInfo device, boolean reading, byte[] report, long receivedAtMs) {
        this.device = device;
        this.reading = reading;
        this.report = report;
        this.receivedAtMs = receivedAtMs;
    }
}
