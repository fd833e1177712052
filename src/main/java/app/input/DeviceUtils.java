/*
 * Static helpers that sort Android input devices into kinds by their names and source flags, and
 * merge USB HID devices and input devices into one sorted list of controllers with duplicates
 * removed. They also manage an online-roms download folder under the app's files and cache
 * directories, list bundled ROM assets, and cache three typefaces that load on first use.
 * listInputDevices feeds findInputDevice, and isGamepadCandidate relies on isIgnoredDevice. The
 * name tests isRemoteName, isIrRemoteName, isMtkDevice and isConsumerControl call one another, and
 * all of them upper-case the name and turn underscores and hyphens into spaces first.
 */
package app.input;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.StatFs;
import android.view.InputDevice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class DeviceUtils {
    /**
     * Matched as substrings of the trimmed, upper-cased name, so "Gamepad" matches through both
     * GAME and PAD, and any name merely containing "PAD" counts.
     */
    public static final String[] GAMING_KEYWORDS = {"GAME", "PAD", "JOYSTICK", "XBOX", "PSX", "PLAYSTATION", "NINTENDO", "GAMING", "SIMULATION"};
    /**
     * Each typeface is set once by its synchronized getter and kept for the process; if the font
     * fails to load, a fallback is stored, so the asset is never retried.
     */
    public static Typeface boldTypeface;
    public static Typeface iconTypeface;
    public static Typeface regularTypeface;

    /**
     * Sums file lengths by recursing into directories; a missing file, a null argument or a
     * directory whose listing fails adds 0 rather than throwing.
     */
    public static long totalSize(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }

        if (file.isFile()) {
            return file.length();
        }

        long totalSize = 0L;
        File[] children = file.listFiles();
        if (children == null) {
            return 0L;
        }

        for (File child : children) {
            totalSize += totalSize(child);
        }
        return totalSize;
    }

    public static boolean isKeyboardName(String deviceName) {
        if (deviceName == null) {
            return false;
        }

        String normalized = deviceName.trim().toUpperCase(Locale.ROOT);
        // The composite test uses the raw name, which isUsbCompositeDevice trims itself, so "  usb
        // composite device " counts as a keyboard.
        return isUsbCompositeDevice(deviceName) || normalized.contains("KEYBOARD") || normalized.contains("KEYPAD");
    }

    /**
     * Only a count of exactly 1 stays singular: formatAgo(1, "minute") gives "1 minute ago", while
     * 0 or 3 give "0 minutes ago" and "3 minutes ago".
     */
    public static String formatAgo(long count, String unit) {
        return new StringBuilder().append(count).append(" ").append(unit).append(count == 1L ? "" : "s").append(" ago").toString();
    }

    /**
     * Returns InputDeviceInfo entries: first each USB HID device, then each enabled gamepad-like
     * input device that no entry already added matches. The list is sorted before it is returned.
     */
    public static ArrayList listInputDevices(Context context) {
        ArrayList controllers = new ArrayList();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ArrayList usbDevices = new ArrayList();

        if (manager != null) {
            for (UsbDevice usbDevice : manager.getDeviceList().values()) {
                if (usbDevice == null) {
                    continue;
                }

                // Keep HID devices, either by device class or by any HID interface.
                boolean isGamepadClass = usbDevice.getDeviceClass() == 3;
                // The loop stops at the first interface whose class is 3, the USB HID class,
                // because the flag ends the loop condition.
                for (int i = 0; !isGamepadClass && i < usbDevice.getInterfaceCount(); i++) {
                    isGamepadClass = usbDevice.getInterface(i).getInterfaceClass() == 3;
                }
                if (isGamepadClass) {
                    usbDevices.add(usbDevice);
                }
            }
        }

        // USB devices are put in a fixed order before keys are numbered, so two identical devices
        // get the same occurrence index on every call.
        usbDevices.sort(Comparator.comparing(new DeviceFieldExtractor(3))
                .thenComparingInt(new UsbIdExtractor(0))
                .thenComparingInt(new UsbIdExtractor(1))
                .thenComparing(new DeviceFieldExtractor(1)));

        HashMap serialCounts = new HashMap();
        for (UsbDevice usbDevice : (ArrayList<UsbDevice>) usbDevices) {
            String serialNumber = null;
            // Reading the serial number can throw SecurityException without USB permission; the
            // code then falls back to the description as with a blank serial.
            try {
                serialNumber = usbDevice.getSerialNumber();
            } catch (SecurityException ignored) {
            }

            String identity = serialNumber == null || serialNumber.trim().isEmpty()
                    ? InputDeviceInfo.describeUsb(usbDevice).toLowerCase(Locale.ROOT)
                    : serialNumber.trim();
            // With no serial, two identical pads share one key; the first gets occurrence index 0
            // and the second 1, which tells them apart.
            String deviceKey = usbDevice.getVendorId() + ":" + usbDevice.getProductId() + ":" + identity;
            int previousCount = serialCounts.containsKey(deviceKey) ? (Integer) serialCounts.get(deviceKey) : 0;
            serialCounts.put(deviceKey, previousCount + 1);
            controllers.add(new InputDeviceInfo(manager, usbDevice, deviceKey, previousCount));
        }

        for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice inputDevice = InputDevice.getDevice(deviceId);
            if (!isGamepadCandidate(inputDevice)) {
                continue;
            }

            boolean matchesUsbDevice = false;
            // The list also holds input devices added earlier in this loop, so a second input
            // device with the same descriptor is not added again.
            for (Iterator iterator = controllers.iterator(); iterator.hasNext(); ) {
                if (matchesDevice((InputDeviceInfo) iterator.next(), inputDevice)) {
                    matchesUsbDevice = true;
                    break;
                }
            }
            if (!matchesUsbDevice) {
                controllers.add(new InputDeviceInfo(inputDevice));
            }
        }

        // Final order comes from two extracted fields; the USB-first insertion order survives only
        // where both keys tie.
        controllers.sort(Comparator.comparing(new DeviceFieldExtractor(2)).thenComparing(new DeviceFieldExtractor(4)));
        return controllers;
    }

    /**
     * USB-backed entries match on vendor and product ids, or on a case-insensitive name when both
     * ids are 0; other entries match only on an equal, non-null descriptor.
     */
    public static boolean matchesDevice(InputDeviceInfo controller, InputDevice inputDevice) {
        if (controller == null || inputDevice == null) {
            return false;
        }
        if (controller.usbDevice == null) {
            return controller.descriptor != null && controller.descriptor.equals(inputDevice.getDescriptor());
        }

        int controllerProduct = controller.productId;
        int controllerVendor = controller.vendorId;
        if (controllerVendor == 0 && controllerProduct == 0) {
            return inputDevice.getName() != null && inputDevice.getName().equalsIgnoreCase(controller.name);
        }
        return controllerVendor == inputDevice.getVendorId() && controllerProduct == inputDevice.getProductId();
    }

    /**
     * Returns true at once for a requirement of 0 or less. Otherwise it frees space only by
     * deleting finished files from the files-directory folder, and it returns false if that folder
     * cannot be listed.
     */
    public static boolean ensureFreeSpace(Context context, long requiredBytes) {
        if (requiredBytes <= 0L || availableBytes(context) >= requiredBytes) {
            return true;
        }

        File[] files = new File(context.getFilesDir(), "online-roms").listFiles();
        if (files == null) {
            return false;
        }

        ArrayList keepers = new ArrayList();
        for (File file : files) {
            // Files ending in .part are never deleted here, and neither are subdirectories.
            if (file.isFile() && !file.getName().endsWith(".part")) {
                keepers.add(file);
            }
        }
        // Modification times sort ascending, so the oldest file is deleted first; files with equal
        // times are ordered by a second extracted key.
        keepers.sort(Comparator.comparingLong(new FileModifiedTimeFunction()).thenComparing(new DeviceFieldExtractor(0)));

        // Delete finished downloads in sorted order until enough space is free.
        for (File file : (ArrayList<File>) keepers) {
            deleteFile(file);
            // Free space is checked after every deletion, so no more files are removed than
            // needed.
            if (availableBytes(context) >= requiredBytes) {
                return true;
            }
        }
        return availableBytes(context) >= requiredBytes;
    }

    public static long availableBytes(Context context) {
        // StatFs measures the volume that holds the files directory, which is where finished
        // downloads are stored.
        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
        return stat.getAvailableBytes();
    }

    public static void clearPartialDownloads(Context context) {
        // The whole cache-side folder goes, but in the files-side folder only .part files are
        // removed, so finished downloads survive.
        deleteRecursively(new File(context.getCacheDir(), "online-roms"));
        File[] partialFiles = new File(context.getFilesDir(), "online-roms").listFiles();
        if (partialFiles == null) {
            return;
        }

        for (File partialFile : partialFiles) {
            if (partialFile.isFile() && partialFile.getName().endsWith(".part")) {
                deleteFile(partialFile);
            }
        }
    }

    public static File getDownloadFile(Context context, String name, boolean finalFile) {
        // finalFile chooses the files directory; otherwise the file goes to the cache directory,
        // which clearPartialDownloads wipes.
        File directory = finalFile ? new File(context.getFilesDir(), "online-roms") : new File(context.getCacheDir(), "online-roms");

        // Path separators become underscores, so "a/b\c.zip" becomes "a_b_c.zip" and cannot leave
        // the folder; a null name gives download.zip.
        return new File(directory, name == null ? "download.zip" : name.replaceAll("[/\\\\]", "_"));
    }

    /**
     * A mapped name, looked up by the lower-cased file name, wins. Otherwise "Super_Game (USA)
     * [!].zip" loses its extension, turns underscores into spaces, and replaces each bracketed
     * group with a space. Runs of spaces then collapse and the ends are trimmed, giving "Super
     * Game". If nothing is left, as for "(x).zip", the file name is returned unchanged. Both
     * arguments must be non-null.
     */
    public static String getDisplayName(String fileName, Map names) {
        String mappedName = (String) names.get(fileName.toLowerCase(Locale.ROOT));
        return mappedName != null ? mappedName : fileName.replaceFirst("\\.[^.]+$", "").replace('_', ' ').replaceAll("\\s*[\\[(][^\\])]*[\\])]", " ").replaceAll("\\s+", " ").trim().isEmpty() ? fileName : fileName.replaceFirst("\\.[^.]+$", "").replace('_', ' ').replaceAll("\\s*[\\[(][^\\])]*[\\])]", " ").replaceAll("\\s+", " ").trim();
    }

    public static boolean isConsumerControl(String deviceName) {
        if (deviceName == null) {
            return false;
        }

        String normalized = deviceName.trim().toUpperCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
        // The suffix and exact-word checks accept names such as "USB Consumer" without matching
        // words that merely contain CONSUMER.
        return normalized.contains("CONSUMER CONTROL") || normalized.contains("CONSUMERCONTROL") || normalized.equals("CONSUMER") || normalized.endsWith(" CONSUMER");
    }

    /**
     * The context is used only on the first successful call; later calls return the cached
     * typeface whatever context they pass.
     */
    public static synchronized Typeface getBoldTypeface(Context context) {
        if (boldTypeface == null) {
            try {
                boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/RevolutionGothic_ExtraBold.otf");
            } catch (RuntimeException ignored) {
                boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
            }
        }
        return boldTypeface;
    }

    /**
     * Keys start with "input:". Without a descriptor the key is built from vendor id, product id
     * and the lower-cased name. A descriptor shared by several live devices gets ":id:" plus the
     * device id appended, so each copy has its own key. A null device gives an empty key.
     */
    public static String getDeviceKey(InputDevice device) {
        if (device == null) {
            return "";
        }

        String descriptor = device.getDescriptor();
        if (descriptor == null || descriptor.isEmpty()) {
            String name = device.getName() == null ? "hardware input device" : device.getName().toLowerCase(Locale.ROOT);
            return "input:" + device.getVendorId() + ":" + device.getProductId() + ":" + name;
        }

        int sameDescriptorCount = 0;
        for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice candidate = InputDevice.getDevice(deviceId);
            if (candidate != null && descriptor.equals(candidate.getDescriptor())) {
                sameDescriptorCount++;
            }
        }
        // Example: if descriptor "abc" appears on two devices, device 7 gets "input:abc:id:7"; if
        // it appears once, the key is "input:abc".
        return sameDescriptorCount <= 1 ? "input:" + descriptor : "input:" + descriptor + ":id:" + device.getId();
    }

    public static synchronized Typeface getIconTypeface(Context context) {
        if (iconTypeface == null) {
            try {
                iconTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/FontAwesome7Free-Solid-900.otf");
            } catch (RuntimeException ignored) {
                iconTypeface = Typeface.DEFAULT;
            }
        }
        return iconTypeface;
    }

    /**
     * Searches the full merged listing first, so keys made for USB entries are found. Only then
     * does it rebuild keys for raw input devices, so a device that listInputDevices filtered out
     * can still be found by its key.
     */
    public static InputDeviceInfo findInputDevice(Context context, String deviceKey) {
        if (deviceKey == null || deviceKey.isEmpty()) {
            return null;
        }

        for (InputDeviceInfo deviceInfo : (ArrayList<InputDeviceInfo>) listInputDevices(context)) {
            if (deviceInfo.deviceKey.equals(deviceKey)) {
                return deviceInfo;
            }
        }

        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds) {
            InputDevice candidate = InputDevice.getDevice(deviceId);
            if (candidate != null && deviceKey.equals(getDeviceKey(candidate))) {
                return new InputDeviceInfo(candidate);
            }
        }
        return null;
    }

    public static boolean isGamepadCandidate(InputDevice device) {
        // A null device is treated as ignored, so the isEnabled call is never reached with null.
        if (isIgnoredDevice(device) || !device.isEnabled()) {
            return false;
        }

        // Keyboard, gamepad, joystick or D-pad sources.
        int sources = device.getSources();
        // Each mask holds a class bit and a device bit, and both must be set, so a device that
        // shares only the class bit with a D-pad or keyboard is not accepted.
        return (sources & 0x101) == 257 || (sources & 0x401) == 1025 || (sources & 0x1000010) == 16777232 || (sources & 0x201) == 513;
    }

    public static boolean isUsbCompositeDevice(String deviceName) {
        return deviceName != null && deviceName.trim().equalsIgnoreCase("USB Composite Device");
    }

    /**
     * romType 1 to 4 each keep only matching extensions and drop null names; any other type keeps
     * every entry. An empty folder or an IOException gives an empty list.
     */
    public static List listRomFiles(AssetManager assetManager, String directory, int romType) {
        try {
            String[] files = assetManager.list(directory);
            if (files == null || files.length == 0) {
                return Collections.emptyList();
            }

            ArrayList roms = new ArrayList();
            for (String file : files) {
                if (romType == 1) {
                    if (file == null) {
                        continue;
                    }
                    String extension = file.toLowerCase(Locale.ROOT);
                    if (!extension.endsWith(".bin") && !extension.endsWith(".smd") && !extension.endsWith(".md") && !extension.endsWith(".sms")) {
                        continue;
                    }
                }

                if (romType == 2) {
                    if (file == null) {
                        continue;
                    }
                    String extension = file.toLowerCase(Locale.ROOT);
                    // Only zip files pass, minus three names listed as excluded here.
                    boolean isValidArcadeRom = extension.endsWith(".zip")
                            && !extension.equals("neogeo.zip")
                            && !extension.equals("aes.zip")
                            && !extension.startsWith("uni-bios");
                    if (!isValidArcadeRom) {
                        continue;
                    }
                }

                if (romType == 3 && (file == null || !file.toLowerCase(Locale.ROOT).endsWith(".zip"))) {
                    continue;
                }
                if (romType == 4 && (file == null || !file.toLowerCase(Locale.ROOT).endsWith(".nes"))) {
                    continue;
                }
                roms.add(file);
            }

            // Sorted without regard to case, so "b.zip" follows "A.zip".
            Collections.sort(roms, String.CASE_INSENSITIVE_ORDER);
            return roms;
        } catch (IOException ignored) {
            return Collections.emptyList();
        }
    }

    public static boolean isIrRemoteName(String deviceName) {
        if (deviceName == null) {
            return false;
        }

        String normalized = deviceName.trim().toUpperCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
        // The bare IR token must stand alone or at an edge after normalising, so "my-ir" matches
        // through " IR" while "SHIRT" does not.
        return normalized.contains("IR RECEIVER")
                || normalized.contains("IR REMOTE")
                || normalized.contains("INFRARED RECEIVER")
                || normalized.contains("INFRARED REMOTE")
                || normalized.equals("IR")
                || normalized.startsWith("IR ")
                || normalized.endsWith(" IR");
    }

    /**
     * The order of checks matters. IR, MTK and consumer-control names win even on gamepads. Any
     * other device reporting gamepad or joystick sources is rejected before the remote-name and
     * keyboard checks run.
     */
    public static boolean isKeyboardOrRemote(InputDevice device) {
        if (device == null) {
            return false;
        }

        if (isMtkDevice(device.getName()) || isIrRemoteName(device.getName()) || isConsumerControl(device.getName())) {
            return true;
        }

        int sources = device.getSources();
        if ((sources & 0x401) == 1025 || (sources & 0x1000010) == 16777232) {
            return false;
        }

        if (isRemoteName(device.getName())) {
            return true;
        }
        // Keyboard type 1 is a non-alphabetic keyboard; a D-pad device also counts unless it has
        // an alphabetic keyboard, type 2.
        if (device.getKeyboardType() == 1) {
            return true;
        }
        return (sources & 0x201) == 513 && device.getKeyboardType() != 2;
    }

    public static boolean isMtkDevice(String deviceName) {
        if (deviceName == null) {
            return false;
        }

        String normalized = deviceName.trim().toUpperCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
        // Padding both ends makes this a whole-word test, so "MTK-KPD" matches but "MTKX" does
        // not.
        return (" " + normalized + " ").contains(" MTK ");
    }

    public static boolean isRemoteName(String deviceName) {
        if (isIrRemoteName(deviceName) || isMtkDevice(deviceName)) {
            return true;
        }
        if (deviceName == null) {
            return false;
        }

        String normalized = deviceName.trim().toUpperCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
        // Includes brand and TV-platform strings. Unlike isIgnoredDevice, any name containing
        // REMOTE counts, so "Virtual Remote" also matches here.
        return normalized.contains("REMOTE")
                || normalized.contains("HDMI CEC")
                || normalized.startsWith("CEC ")
                || normalized.endsWith(" CEC")
                || normalized.contains("GOOGLE TV")
                || normalized.contains("ANDROID TV")
                || normalized.contains("XIAOMI")
                || normalized.contains("MI TV")
                || normalized.contains("MITV")
                || normalized.contains("MI BOX")
                || normalized.contains("MIBOX")
                || normalized.equals("GPIO KEYS")
                || normalized.startsWith("GPIO ")
                || normalized.contains("MTK KPD")
                || normalized.contains("ADC KEYS")
                || normalized.contains("VOICE SEARCH")
                || isConsumerControl(deviceName);
    }

    public static boolean isGameName(String deviceName) {
        if (deviceName == null) {
            return false;
        }

        String normalized = deviceName.trim().toUpperCase(Locale.ROOT);
        for (String keyword : GAMING_KEYWORDS) {
            if (normalized.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // The result of delete is discarded; callers detect failure only by checking free space or
        // listing the folder again.
        file.delete();
    }

    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        // Children are removed first because a directory must be empty before it can be deleted.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    /**
     * A null device is ignored, but a device with a null name is not. The negated chain is true as
     * soon as any one listed pattern matches.
     */
    public static boolean isIgnoredDevice(InputDevice device) {
        if (device == null) {
            return true;
        }

        String deviceName = device.getName();
        if (deviceName == null) {
            return false;
        }

        String normalized = deviceName.trim().toUpperCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
        return !(!normalized.contains("POWER BUTTON")
                && !normalized.contains("VOICE")
                && !normalized.contains("GPIO KEYS")
                && !normalized.contains("ADC KEYS")
                && !normalized.contains("ADC KEYPAD")
                && !normalized.startsWith("IR KEYPAD")
                && !normalized.contains("MESON IR")
                && !normalized.contains("SUNXI IR")
                && !normalized.contains("HDMI CEC")
                && !normalized.contains("MTK KPD")
                && !normalized.contains("AML KEYPAD")
                && !normalized.contains("CONSUMER CONTROL")
                && !normalized.contains("SYSTEM CONTROL")
                && !normalized.contains("HEADSET")
                && !normalized.equals("USB COMPOSITE DEVICE")
                && !normalized.contains("2.4G RECEIVER")
                && !normalized.equals("USB RECEIVER")
                && !normalized.equals("VIRTUAL REMOTE")
                && !normalized.equals("VIRTUAL SEARCH")
                && !normalized.equals("IR KEYPAD 0")
                && !normalized.equals("IR KEYPAD0 0")
                && !normalized.equals("VAD KEYPAD")
                && !normalized.equals("CEC INPUT")
                && !normalized.equals("INPUT BTRCU")
                && !normalized.equals("INPUT ETHRCU")
                && !normalized.equals("VIRTUAL"));
    }

    public static synchronized Typeface getRegularTypeface(Context context) {
        if (regularTypeface == null) {
            try {
                regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/RevolutionGothic_Regular.otf");
            } catch (RuntimeException ignored) {
                regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
            }
        }
        return regularTypeface;
    }
}
