/*
 * Per-device read state pairing an InputDeviceInfo with its UsbHidManager; running starts true,
 * and the volatile flags make one thread's updates visible to others.
 */
package app.input;

public final class DeviceSession {
   public final InputDeviceInfo device;
   public final UsbHidManager transport;
   public volatile boolean running;
   public volatile boolean reading;
   public byte[] report;
   public long receivedAtMs;

   public DeviceSession(InputDeviceInfo device, UsbHidManager transport) {
      this.device = device;
      this.transport = transport;
      this.running = true;
   }
}
