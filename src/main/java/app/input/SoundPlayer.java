/*
 * Plays short UI sound effects from app assets through BASS. load reads an asset fully into a
 * direct buffer and creates a sample from it. playSound restarts the channel stored for an SFX
 * index while holding the shared lock. samples and channels run parallel to SFX.
 */
package app.input;

import android.content.Context;
import android.content.res.AssetManager;

import com.un4seen.bass.BASS;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Small UI sound effects using Un4seen BASS. */
public final class SoundPlayer {
    public static final String[] SFX = {
        "sfx/SCPH-10000_00028.wav", "sfx/SYS_00000054.wav", "sfx/SYS_00000065.wav",
        "sfx/SCPH-10000_00023.wav", "sfx/SYS_00000053.wav", "sfx/key.wav",
        "sfx/SYS_00000051.wav"
    };

    public final AssetManager assets;
    public final Object lock = new Object();
    public final int[] samples = new int[SFX.length];
    public final int[] channels = new int[SFX.length];
    public boolean loaded;
    public boolean enabled;

    public SoundPlayer(final Context context) {
        assets = context.getApplicationContext().getAssets();
    }

    public static int load(final AssetManager assets, final String path) {
        byte[] data;
        try (InputStream stream = assets.open(path); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = stream.read(buffer)) > 0) out.write(buffer, 0, count);
            data = out.toByteArray();
        } catch (Exception ignored) {
            // Any failure to open or read the asset returns 0, the same value BASS uses for no
            // handle.
            return 0;
        }
        ByteBuffer bytes = ByteBuffer.allocateDirect(data.length);
        ((Buffer) bytes.put(data)).position(0);
        // Loads from memory with at most one simultaneous playback of the sample.
        return BASS.BASS_SampleLoad(bytes, 0L, data.length, 1, 0);
    }

    public void playSound(final int index) {
        synchronized (lock) {
            if (!enabled || index < 0 || index >= samples.length) {
                return;
            }
            int channel = channels[index];
            // A zero channel means nothing was loaded for that slot; passing true restarts
            // playback from the beginning.
            if (channel != 0) BASS.BASS_ChannelPlay(channel, true);
        }
    }
}
