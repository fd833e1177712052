package app.input;

/**
 * A session's last report, copied under the manager's lock for a listener that was just added.
 */
public final class DeviceSnapshot {
    public final InputDeviceInfo device;
    public final boolean reading;
    public final byte[] buffer;
    public final long position;

    public DeviceSnapshot(InputDeviceInfo device, boolean reading, byte[] buffer, long position) {
        this.device = device;
        this.reading = reading;
        this.buffer = buffer;
        this.position = position;
    }
}
