/*
 * Loads an SF2 bank and plays it through one of two backends: the native library for files up to
 * IN_MEMORY_LIMIT, or a StreamingFont for larger files. The constructor copies each preset's name,
 * bank and program into three parallel arrays, so lookups never touch the backend. Every playback
 * method checks whether `disk` is null and forwards to the native handle or to the streaming
 * object. Modulation (controller 1) is kept in Java: per-channel depth plus a channel bitmask,
 * which `mix` turns into a sine pitch wobble before rendering each block.
 */
package com.bratetra.studiopro;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

final class SoundFont implements AutoCloseable {
    /**
     * 128 MiB (134,217,728 bytes); files strictly larger than this take the streaming path.
     */
    static final long IN_MEMORY_LIMIT = 128L << 20;
    static final int CHANNELS = 17;
    /**
     * Last pitch-wheel value set per channel, held apart from the modulated value so the wobble is
     * always applied on top of it; starts at the 14-bit centre 8192.
     */
    private final int[] wheel = new int[CHANNELS];
    private final int[] modulation = new int[CHANNELS];
    /**
     * Phase advance per frame for a 5.4 cycles-per-second modulation wave, e.g. 5.4 / 44100 ≈
     * 0.000122 at a 44100 rate.
     */
    private final double modulationStep;
    private double modulationPhase;
    /**
     * Bit n is set while channel n has a non-zero modulation depth; an int has room for all
     * CHANNELS bits.
     */
    private int modulatedChannels;
    private final StreamingFont disk;
    private final String[] names;
    private final int[] banks;
    private final int[] programs;
    /**
     * Native bank pointer; stays 0 on the streaming path and is reset to 0 after release.
     */
    private long handle;

    static { System.loadLibrary("studiopro"); }

    SoundFont(File file, int rate) throws IOException {
        Arrays.fill(wheel, 8192);
        modulationStep = 5.4 / rate;
        if (file.length() > IN_MEMORY_LIMIT) {
            disk = new StreamingFont(file, rate);
            Sf2Stream.Preset[] presets = disk.sf2.presets;
            names = new String[presets.length];
            banks = new int[presets.length];
            programs = new int[presets.length];
            for (int i = 0; i < presets.length; i++) {
                names[i] = presets[i].name;
                banks[i] = presets[i].bank;
                programs[i] = presets[i].program;
            }
            return;
        }
        disk = null;
        handle = open(file.getAbsolutePath(), rate);
        // A 0 result from `open` signals a bank the native loader rejected.
        if (handle == 0) throw new IOException("Banco SF2 inválido ou incompatível.");
        int count = count(handle);
        names = new String[count];
        banks = new int[count];
        programs = new int[count];
        for (int i = 0; i < count; i++) {
            names[i] = name(handle, i);
            // The packed id keeps the bank above the low 8 bits, e.g. 0x0119 gives bank 1, program
            // 25.
            int id = presetId(handle, i);
            banks[i] = id >>> 8;
            programs[i] = id & 0xff;
        }
    }

    int count() { return names.length; }
    String name(int i) { return names[i]; }
    int bank(int i) { return banks[i]; }
    int program(int i) { return programs[i]; }

    /**
     * Returns the first matching index, or 0 when nothing matches, so callers always get a usable
     * preset.
     */
    int find(int bank, int program) {
        for (int i = 0; i < names.length; i++) {
            if (banks[i] == bank && programs[i] == program) return i;
        }
        return 0;
    }

    /**
     * Same search as `find`, but reports no match as -1.
     */
    int findExact(int bank, int program) {
        for (int i = 0; i < names.length; i++) {
            if (banks[i] == bank && programs[i] == program) return i;
        }
        return -1;
    }

    void configure(int channel, int preset, float gain, float pan) {
        // Clamps into [0, count-1]; with an empty bank this still yields 0.
        preset = Math.max(0, Math.min(preset, count() - 1));
        if (disk == null) channel(handle, channel, preset, gain, pan);
        else disk.configure(channel, preset, gain, pan);
    }

    void mixGain(int channel, float gain) {
        if (disk == null) setMixGain(handle, channel, gain);
        else disk.mixGain(channel, gain);
    }

    void prepare(int bank, int program) {
        // Only the streaming backend needs preparing; an unknown bank/program prepares index 0
        // through `find`.
        if (disk != null) disk.prepare(find(bank, program));
    }

    void note(int channel, int key, int velocity) {
        if (disk == null) note(handle, channel, key, velocity);
        else disk.note(channel, key, velocity);
    }

    void cc(int channel, int controller, int value) {
        // Modulation is never forwarded to a backend. Depth 0 drops the channel from the mask and
        // restores the plain wheel value, so no leftover offset stays applied.
        if (controller == 1) {
            modulation[channel] = value;
            if (value == 0) {
                modulatedChannels &= ~(1 << channel);
                applyPitch(channel, wheel[channel]);
            } else {
                modulatedChannels |= 1 << channel;
            }
            return;
        }
        if (disk == null) control(handle, channel, controller, value);
        else disk.cc(channel, controller, value);
        // After reset-all-controllers reaches the backend, the Java-side modulation and wheel are
        // cleared too. The recursive call ends because controller 1 returns early.
        if (controller == 121) {
            cc(channel, 1, 0);
            pitch(channel, 8192);
        }
    }

    void pitch(int channel, int value) { wheel[channel] = value; applyPitch(channel, value); }
    private void applyPitch(int channel, int value) {
        if (disk == null) pitch(handle, channel, value);
        else disk.pitch(channel, value);
    }
    void silence(int channel) {
        if (disk == null) silence(handle, channel);
        else disk.silence(channel);
    }

    /**
     * The modulation offset is computed once per block, not per frame. With depth 64 at the sine
     * peak on the native path: 64 × 1638 / 127 ≈ 825, so wheel 8192 becomes 9017, clamped to
     * 0..16383.
     */
    void mix(float[] buffer, int offset, int frames) {
        if (modulatedChannels != 0) {
            int depth = disk == null ? 1638 : 546;
            double value = Math.sin(modulationPhase * 2.0 * Math.PI) * depth / 127.0;
            // Visits each set bit once; `channels & (channels - 1)` clears the lowest set bit.
            for (int channels = modulatedChannels; channels != 0; channels &= channels - 1) {
                int channel = Integer.numberOfTrailingZeros(channels);
                applyPitch(channel, Math.max(0, Math.min(16383,
                        wheel[channel] + (int) Math.round(modulation[channel] * value))));
            }
            modulationPhase += frames * modulationStep;
            // Dropping the integer part keeps the phase in [0, 1).
            modulationPhase -= (int) modulationPhase;
        }
        if (disk == null) render(handle, buffer, offset, frames);
        else disk.mix(buffer, offset, frames);
    }

    @Override public void close() {
        if (disk != null) disk.close();
        // Zeroing the handle keeps a handle from being released twice.
        if (handle != 0) { release(handle); handle = 0; }
    }

    private static native long open(String path, int sampleRate);
    private static native void release(long handle);
    private static native int count(long handle);
    private static native String name(long handle, int index);
    private static native int presetId(long handle, int index);
    private static native void render(long handle, float[] buffer, int offset, int frames);
    private static native void note(long handle, int channel, int key, int velocity);
    private static native void pitch(long handle, int channel, int value);
    private static native void silence(long handle, int channel);
    private static native void channel(long handle, int channel, int preset, float gain, float pan);
    private static native void setMixGain(long handle, int channel, float gain);
    private static native void control(long handle, int channel, int controller, int value);
}
