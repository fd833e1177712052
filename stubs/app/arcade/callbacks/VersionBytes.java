// Stand-in for the AndroidX ProfileInstaller profile-version byte tables that InputDeviceManager's
// second constructor picks by API level (never reached by the app's jobs).
package app.arcade.callbacks;

final class VersionBytes {
    static final byte[] SDK_24 = {'0', '2', '4', 0};
    static final byte[] SDK_26 = {'0', '2', '6', 0};
    static final byte[] SDK_27 = {'0', '2', '7', 0};
    static final byte[] SDK_28 = {'0', '2', '8', 0};
    static final byte[] SDK_31 = {'0', '3', '1', 0};

    private VersionBytes() {
    }
}
