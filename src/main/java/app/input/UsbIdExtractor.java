/*
 * Extracts an int id from a UsbDevice: mode 0 returns the vendor id and any other mode the product
 * id; a non-UsbDevice argument fails the cast.
 */
package app.input;

import android.hardware.usb.UsbDevice;

import java.util.function.ToIntFunction;

public final class UsbIdExtractor implements ToIntFunction {
   public final int mode;

   public UsbIdExtractor(int mode) {
      this.mode = mode;
   }

   @Override
   public final int applyAsInt(Object value) {
      UsbDevice usb = (UsbDevice)value;
      switch (this.mode) {
         case 0 -> {
            return usb.getVendorId();
         }
         default -> {
            return usb.getProductId();
         }
      }
   }
}
