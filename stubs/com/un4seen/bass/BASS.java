// Stand-in for Un4seen BASS (com.un4seen.bass.BASS), the native sound library no registry serves.
// Only the members the app calls: samples are RIFF/WAVE PCM data (8 or 16 bit, mono or stereo);
// each channel plays its sample through an android.media.AudioTrack.
package com.un4seen.bass;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class BASS {
    private static final ArrayList<Object[]> samples = new ArrayList<>();
    private static final ArrayList<Object[]> channels = new ArrayList<>();

    /** Samples and channels are played through AudioTrack, so any output device initialises. */
    public static boolean BASS_Init(int device, int freq, int flags) {
        // Ignores device, freq and flags and never fails, unlike BASS, which returns false on an
        // init error such as being already initialised.
        return true;
    }

    /**
     * Decodes a WAV file held in memory from offset for length bytes. Returns a sample handle, or 0
     * when the data is not RIFF/WAVE PCM of 8 or 16 bits with one or two channels.
     */
    public static synchronized int BASS_SampleLoad(ByteBuffer file, long offset, int length, int max, int flags) {
        // max and flags are ignored, so every call stores one more sample with no cap on
        // playbacks, unlike BASS, which limits simultaneous playbacks to max.
        ByteBuffer wav = file.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        try {
            wav.position((int) offset);
            wav.limit((int) offset + length);
            wav = wav.slice().order(ByteOrder.LITTLE_ENDIAN);
            if (wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) return 0; // "RIFF", "WAVE"
            int format = 0, channelCount = 0, rate = 0, bits = 0;
            byte[] pcm = null;
            for (int pos = 12; pos + 8 <= wav.limit(); ) {
                int id = wav.getInt(pos), size = wav.getInt(pos + 4);
                if (size < 0 || pos + 8 + size > wav.limit()) size = wav.limit() - pos - 8;
                if (id == 0x20746d66) { // "fmt "
                    format = wav.getShort(pos + 8);
                    channelCount = wav.getShort(pos + 10);
                    rate = wav.getInt(pos + 12);
                    bits = wav.getShort(pos + 22);
                } else if (id == 0x61746164) { // "data"
                    pcm = new byte[size];
                    wav.position(pos + 8);
                    wav.get(pcm);
                }
                // Chunks are padded to an even size.
                pos += 8 + size + (size & 1);
            }
            if (format != 1 || (bits != 8 && bits != 16) || (channelCount != 1 && channelCount != 2)
                    || rate <= 0 || pcm == null || pcm.length == 0) return 0;
            samples.add(new Object[]{pcm, rate, channelCount, bits});
            return samples.size();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Returns a channel handle for the sample, or 0 for an unknown sample or a failed AudioTrack. */
    public static synchronized int BASS_SampleGetChannel(int sample, int flags) {
        if (sample <= 0 || sample > samples.size()) return 0;
        Object[] s = samples.get(sample - 1);
        byte[] pcm = (byte[]) s[0];
        int rate = (Integer) s[1];
        int channelMask = (Integer) s[2] == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int encoding = (Integer) s[3] == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        try {
            // The buffer holds the whole sample, so writing it never waits.
            int size = Math.max(pcm.length, AudioTrack.getMinBufferSize(rate, channelMask, encoding));
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate).setChannelMask(channelMask).setEncoding(encoding).build())
                    .setBufferSizeInBytes(size)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release();
                return 0;
            }
            channels.add(new Object[]{track, pcm});
            return channels.size();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Plays the channel's sample from the beginning (the app always asks for a restart). */
    public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
        // restart is ignored and playback always starts over; BASS resumes where it stopped when
        // restart is false.
        if (handle <= 0 || handle > channels.size()) return false;
        Object[] channel = channels.get(handle - 1);
        AudioTrack track = (AudioTrack) channel[0];
        byte[] pcm = (byte[]) channel[1];
        try {
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) track.pause();
            // Drops what is left of the last playback, then queues the whole sample again.
            track.flush();
            track.write(pcm, 0, pcm.length, AudioTrack.WRITE_NON_BLOCKING);
            track.play();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
