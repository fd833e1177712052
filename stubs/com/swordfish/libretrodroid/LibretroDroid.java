// Stand-in for LibretroDroid's native bridge (com.swordfish.libretrodroid.LibretroDroid): the one
// emulated machine. It holds the loaded core and game, counts the frames it runs and keeps the
// keys onKeyEvent delivered on each port; that machine state is what a save state holds.
package com.swordfish.libretrodroid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.TreeSet;
import java.util.zip.CRC32;

public final class LibretroDroid {
    /** onKeyEvent's action for a press; any other action is a release. */
    public static final int ACTION_DOWN = 0;

    private static final int STATE_MAGIC = 0x4C524453; // "LRDS"
    private static final int PORTS = 4;
    /** The picture the machine draws, 4:3. */
    private static final int PICTURE_WIDTH = 320;
    private static final int PICTURE_HEIGHT = 240;

    private static GLRetroViewData loaded;
    private static long frames;
    private static final TreeSet<Integer>[] keys = newKeys();
    private static int viewWidth;
    private static int viewHeight;

    private LibretroDroid() {
    }

    @SuppressWarnings("unchecked")
    private static TreeSet<Integer>[] newKeys() {
        TreeSet<Integer>[] sets = new TreeSet[PORTS];
        for (int i = 0; i < PORTS; i++) sets[i] = new TreeSet<>();
        return sets;
    }

    /** Loads the core and the game; a missing or unreadable file is refused. */
    static synchronized void load(GLRetroViewData data) {
        // Only checks that both files can be read; no core runs, unlike LibretroDroid, which loads
        // the core library and the game into it.
        requireFile(data.getCoreFilePath(), "core");
        requireFile(data.getGameFilePath(), "game");
        loaded = data;
        clear();
    }

    private static void requireFile(String path, String what) {
        if (path == null || !new File(path).isFile() || !new File(path).canRead()) {
            throw new IllegalArgumentException("Cannot load " + what + " file: " + path);
        }
    }

    static synchronized void unload(GLRetroViewData data) {
        if (loaded != data) return;
        loaded = null;
        clear();
    }

    private static void clear() {
        frames = 0;
        for (TreeSet<Integer> port : keys) port.clear();
    }

    /** Runs one frame of the loaded game. */
    static synchronized void step() {
        // Only advances the frame count; LibretroDroid's native step runs the core for one frame
        // and renders its video and audio.
        if (loaded != null) frames++;
    }

    static synchronized void reset() {
        clear();
    }

    static synchronized void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Writes only the frame count and held keys with a checksum; LibretroDroid returns the core's
     * own save state data.
     */
    static synchronized byte[] serialize() {
        if (loaded == null) throw new IllegalStateException("No game loaded");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(STATE_MAGIC);
            out.writeLong(frames);
            for (TreeSet<Integer> port : keys) {
                out.writeInt(port.size());
                for (int key : port) out.writeInt(key);
            }
            CRC32 crc = new CRC32();
            crc.update(bytes.toByteArray());
            out.writeLong(crc.getValue());
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return bytes.toByteArray();
    }

    /** Restores a state serialize made; anything else is refused with false. */
    static synchronized boolean unserialize(byte[] state) {
        if (loaded == null || state == null || state.length < 12) return false;
        CRC32 crc = new CRC32();
        crc.update(state, 0, state.length - 8);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(state))) {
            if (in.readInt() != STATE_MAGIC) return false;
            long savedFrames = in.readLong();
            TreeSet<Integer>[] savedKeys = newKeys();
            for (TreeSet<Integer> port : savedKeys) {
                int count = in.readInt();
                if (count < 0 || count > 1024) return false;
                for (int i = 0; i < count; i++) port.add(in.readInt());
            }
            if (in.readLong() != crc.getValue() || in.available() != 0) return false;
            frames = savedFrames;
            for (int i = 0; i < PORTS; i++) {
                keys[i].clear();
                keys[i].addAll(savedKeys[i]);
            }
            return true;
        } catch (IOException truncated) {
            return false;
        }
    }

    /** Delivers a key press (action 0) or release to the controller on a port. */
    public static synchronized void onKeyEvent(int port, int action, int keyCode) {
        if (loaded == null || port < 0 || port >= PORTS) return;
        if (action == ACTION_DOWN) keys[port].add(keyCode);
        else keys[port].remove(keyCode);
    }

    /**
     * The picture's bounds in the view as fractions {left, top, right, bottom}: the 4:3 picture
     * scaled to fit the view and centred.
     */
    public static synchronized float[] getVideoViewportBounds() {
        if (viewWidth <= 0 || viewHeight <= 0) return new float[]{0f, 0f, 1f, 1f};
        float scale = Math.min((float) viewWidth / PICTURE_WIDTH, (float) viewHeight / PICTURE_HEIGHT);
        float width = PICTURE_WIDTH * scale / viewWidth;
        float height = PICTURE_HEIGHT * scale / viewHeight;
        return new float[]{(1f - width) / 2f, (1f - height) / 2f, (1f + width) / 2f, (1f + height) / 2f};
    }

    /** The frames the loaded game has run. */
    public static synchronized long getFrameCount() {
        return frames;
    }

    /** The keys held on a port, in key code order. */
    public static synchronized int[] getPressedKeys(int port) {
        return keys[port].stream().mapToInt(Integer::intValue).toArray();
    }

    /** The core and game loaded now, or null. */
    public static synchronized GLRetroViewData getLoadedGame() {
        return loaded;
    }
}
