/*
 * Describes one input device built from either a raw UsbDevice or an Android InputDevice: ids,
 * names, a key for telling devices apart, a permission flag and a numeric type. The USB
 * constructor asks the UsbManager for permission and picks the type through name checks, then
 * InputDevices with the same vendor and product ids, then interface and name fallbacks; the
 * InputDevice constructor takes the type from classify. Whether usbDevice is null tells which
 * constructor built the instance.
 */
package app.input;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.view.InputDevice;

import java.util.Locale;

public final class InputDeviceInfo {
   public final int vendorId;
   public final int productId;
   public final int type;
   public final int inputDeviceId;
   public final String deviceKey;
   public final String name;
   public final String displayName;
   public final String descriptor;
   public final boolean hasPermission;
   public final UsbDevice usbDevice;

   public InputDeviceInfo(UsbManager usbManager, UsbDevice device, String fingerprint, int duplicateIndex) {
      this.usbDevice = device;
      this.vendorId = device.getVendorId();
      this.productId = device.getProductId();
      this.name = describeUsb(device);
      this.displayName = this.name + " [HID] · USB ID " + device.getDeviceId();
      // The duplicate index keeps identical devices that share a fingerprint apart, giving keys
      // ending #0, #1 and so on.
      this.deviceKey = fingerprint + "#" + duplicateIndex;
      this.hasPermission = usbManager.hasPermission(device);
      if (DeviceUtils.isMtkDevice(this.name)) {
         this.type = 3;
      } else if (DeviceUtils.isUsbCompositeDevice(this.name)) {
         this.type = 2;
      } else {
         // Stays 4 when no matching InputDevice yields a better result.
         int bestHardwareType = 4;
         int[] deviceIds = InputDevice.getDeviceIds();
         int count = deviceIds.length;

         for(int index = 0; index < count; ++index) {
            int id = deviceIds[index];
            InputDevice hardware = InputDevice.getDevice(id);
            if (DeviceUtils.isGamepadCandidate(hardware) && hardware.getVendorId() == device.getVendorId() && hardware.getProductId() == device.getProductId()) {
               // Ranking among matches: 1 ends the search at once, 2 replaces 3 or 4, and 3 only
               // replaces 4; matches classified 3 then 2 leave 2.
               int hardwareType = classify(hardware);
               if (hardwareType == 1) {
                  bestHardwareType = 1;
                  break;
               }

               if (hardwareType == 2) {
                  bestHardwareType = 2;
               } else if (hardwareType == 3 && bestHardwareType == 4) {
                  bestHardwareType = 3;
               }
            }
         }

         // Without a hardware match the fallbacks run in order: remote name gives 3, a
         // boot-keyboard interface or keyboard name gives 2, gamepad-like words in the name give
         // 1, else 4.
         if (bestHardwareType != 4) {
            this.type = bestHardwareType;
         } else if (DeviceUtils.isRemoteName(this.name)) {
            this.type = 3;
         } else if (this.hasKeyboardInterface(device)) {
            this.type = 2;
         } else if (DeviceUtils.isKeyboardName(this.name)) {
            this.type = 2;
         } else {
            // Locale.ROOT keeps lower-casing independent of the default locale.
            String lower = this.name.toLowerCase(Locale.ROOT);
            if (lower.contains("gamepad") || lower.contains("game pad") || lower.contains("controller") || lower.contains("joystick")) {
               this.type = 1;
            } else {
               this.type = 4;
            }
         }
      }

      this.inputDeviceId = -1;
      this.descriptor = null;
   }

   private boolean hasKeyboardInterface(UsbDevice device) {
      // One matching interface is enough; a device with no interfaces returns false.
      for(int i = 0; i < device.getInterfaceCount(); ++i) {
         UsbInterface iface = device.getInterface(i);
         // HID class with the boot keyboard protocol
         if (iface.getInterfaceClass() == 3 && iface.getInterfaceProtocol() == 1) {
            return true;
         }
      }

      return false;
   }

   public InputDeviceInfo(InputDevice device) {
      this.usbDevice = null;
      this.inputDeviceId = device.getId();
      this.descriptor = device.getDescriptor();
      this.vendorId = device.getVendorId();
      this.productId = device.getProductId();
      this.name = device.getName() == null ? "Hardware input device" : device.getName();
      this.displayName = this.name + " [API] · INPUT ID " + this.inputDeviceId;
      this.deviceKey = DeviceUtils.getDeviceKey(device);
      // No UsbManager check applies to this path, so permission is recorded as granted.
      this.hasPermission = true;
      this.type = classify(device);
   }

   /**
    * Checks run in priority order: a composite name yields 2 before sources are read, and sources
    * containing both the gamepad and keyboard masks yield 1 because gamepad is tested first.
    */
   public static int classify(InputDevice device) {
      String name = device.getName();
      if (DeviceUtils.isUsbCompositeDevice(name)) {
         return 2;
      } else if (DeviceUtils.isKeyboardOrRemote(device)) {
         return 3;
      } else if (DeviceUtils.isKeyboardName(name)) {
         return 2;
      } else {
         int sources = device.getSources();
         // Every bit of a mask must be present.
         if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
               || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            return 1;
         } else {
            return (sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD ? 2 : 4;
         }
      }
   }

   /**
    * Prefers the product name, prefixed with the manufacturer unless the product already contains
    * it ignoring case: manufacturer Foo with product Pad gives Foo Pad, with product Foo Pad just
    * Foo Pad.
    */
   public static String describeUsb(UsbDevice device) {
      try {
         String product = device.getProductName();
         String manufacturer = device.getManufacturerName();
         if (product != null && !product.trim().isEmpty()) {
            if (manufacturer != null && !manufacturer.trim().isEmpty() && !product.toLowerCase(Locale.ROOT).contains(manufacturer.toLowerCase(Locale.ROOT))) {
               return manufacturer.trim() + " " + product.trim();
            } else {
               return product.trim();
            }
         }
      } catch (SecurityException ignored) {
      }

      // Used when no non-blank product name exists or reading names threw SecurityException; ids
      // are zero-padded hex, so vendor 0x45 prints as 0045.
      return String.format(Locale.ROOT, "USB HID %04X:%04X", device.getVendorId(), device.getProductId());
   }

   public final boolean isUsbDevice() {
      return this.usbDevice != null;
   }
}
