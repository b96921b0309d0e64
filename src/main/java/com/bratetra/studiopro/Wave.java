/*
 * Holds decoded stereo or mono audio as float samples in [-1, 1], with a coarse peak envelope for
 * waveform display. read parses a RIFF/WAVE stream chunk by chunk, validates the format chunk
 * against the data chunk, and resamples the data linearly to 48 kHz while it reads, so the whole
 * source is never buffered. write saves the samples as 24-bit PCM with a header from header(),
 * which other code can also call. Mono is represented by both channel fields referring to the same
 * array.
 */
package com.bratetra.studiopro;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class Wave {
    /** Three minutes at 48 kHz. */
    static final int MAX_FRAMES = Song.RATE * 180;
    /**
     * Upper limit on envelope points; shorter audio gets one point per frame.
     */
    private static final int PEAK_BUCKETS = 384;
    final float[] left;
    final float[] right;
    final float[] peaks;

    Wave(float[] left, float[] right) {
        // Rejects empty audio and channels of unequal length; a null right channel means mono.
        if (left.length == 0 || right != null && left.length != right.length) {
            throw new IllegalArgumentException("Faixa vazia ou canais de tamanhos diferentes.");
        }
        this.left = left;
        this.right = right == null ? left : right;
        peaks = new float[Math.min(PEAK_BUCKETS, left.length)];
        for (int i = 0; i < left.length; i++) {
            // Maps frame i to a bucket in proportion; with 1000 frames and 384 buckets, frame 999
            // lands in bucket 383, and each bucket keeps the largest absolute sample of either
            // channel.
            int bucket = (int) ((long) i * peaks.length / left.length);
            float value = Math.max(Math.abs(left[i]), Math.abs(this.right[i]));
            peaks[bucket] = Math.max(peaks[bucket], value);
        }
    }

    int frames() { return left.length; }
    boolean mono() { return left == right; }

    static Wave read(InputStream asset) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(asset));
        if (!"RIFF".equals(four(in))) {
            throw new IOException("O arquivo não é WAV.");
        }
        // The RIFF size is ignored; parsing relies on the chunk sizes instead.
        read32(in);
        if (!"WAVE".equals(four(in))) {
            throw new IOException("O arquivo não é WAV.");
        }
        int format = 0, channels = 0, rate = 0, align = 0, bits = 0;
        boolean floatData = false;
        // If the stream ends before a data chunk, four() fails with EOFException, which ends the
        // loop.
        while (true) {
            String id = four(in);
            int size = read32(in);
            // Sizes above 2^31 - 1 read as negative because read32 returns a signed int.
            if (size < 0) throw new IOException("Bloco WAV grande demais.");
            if ("fmt ".equals(id)) {
                if (size < 16 || size > 4096) throw new IOException("Cabeçalho WAV inválido.");
                byte[] chunk = new byte[size];
                in.readFully(chunk);
                format = u16(chunk, 0);
                channels = u16(chunk, 2);
                rate = u32(chunk, 4);
                align = u16(chunk, 12);
                bits = u16(chunk, 14);
                // For WAVE_FORMAT_EXTENSIBLE the real format code is the first two bytes of the
                // sub-format GUID.
                if (format == 0xFFFE && size >= 40) format = u16(chunk, 24);
            } else if ("data".equals(id)) {
                // The data chunk is checked against the fmt chunk read earlier, so a data chunk
                // before any fmt chunk fails with format 0.
                boolean pcm = format == 1 && (bits == 8 || bits == 16 || bits == 24 || bits == 32);
                floatData = format == 3 && bits == 32;
                if ((!pcm && !floatData) || channels < 1 || channels > 2
                        || align != channels * bits / 8 || rate < 8000 || rate > 192_000
                        || size < align || size % align != 0) {
                    throw new IOException("Use WAV PCM mono ou estéreo.");
                }
                int frames = size / align;
                // Length after resampling to 48 kHz; 3 minutes at 44.1 kHz is 7,938,000 frames,
                // which becomes 8,640,000.
                long target = Math.round(frames * 48_000d / rate);
                if (target < 1 || target > MAX_FRAMES || size > 96 * 1024 * 1024) {
                    throw new IOException("Cada áudio pode ter até 3 minutos.");
                }
                return readSamples(in, channels, rate, bits, floatData, frames, (int) target);
            } else {
                skipFully(in, size);
            }
            // RIFF chunks are padded to an even length, so an odd-sized chunk is followed by one
            // filler byte.
            if ((size & 1) != 0) in.readByte();
        }
    }

    private static Wave readSamples(DataInputStream in, int channels, int rate,
            int bits, boolean floatData, int frames, int output) throws IOException {
        float[] left = new float[output];
        float[] right = channels == 2 ? new float[output] : left;
        // current and next hold source frames index and index + 1; frame is scratch space for the
        // interpolated result.
        float[] current = new float[2], next = new float[2], frame = new float[2];
        readFrame(in, channels, bits, floatData, current);
        if (frames > 1) readFrame(in, channels, bits, floatData, next);
        else System.arraycopy(current, 0, next, 0, 2);
        double step = rate / 48_000d;
        int source = 0;
        for (int i = 0; i < output; i++) {
            // Output frame i sits at i × rate / 48000 source frames, clamped to the last frame; at
            // 24 kHz, i = 3 gives x = 1.5 and a blend of 0.5 between frames 1 and 2.
            double x = Math.min(i * step, frames - 1d);
            int index = (int) x;
            while (source < index) {
                source++;
                // Reads the new 'next' frame into the old 'current' buffer and then swaps, so no
                // array is allocated; past the end, the last frame is duplicated.
                if (source + 1 < frames) readFrame(in, channels, bits, floatData, current);
                else System.arraycopy(next, 0, current, 0, 2);
                float[] tmp = next; next = current; current = tmp;
            }
            float blend = (float) (x - index);
            for (int ch = 0; ch < channels; ch++) {
                frame[ch] = current[ch] + (next[ch] - current[ch]) * blend;
            }
            left[i] = frame[0];
            if (channels == 2) right[i] = frame[1];
        }
        // Drain the frames that were not needed for resampling.
        for (int pending = source + 2; pending < frames; pending++) {
            readFrame(in, channels, bits, floatData, next);
        }
        return new Wave(left, right);
    }

    private static void readFrame(DataInputStream in, int channels, int bits,
            boolean floatData, float[] out) throws IOException {
        for (int ch = 0; ch < channels; ch++) {
            int raw = in.readUnsignedByte();
            // Bytes are assembled little-endian into the low bits of raw.
            if (bits >= 16) raw |= in.readUnsignedByte() << 8;
            if (bits >= 24) raw |= in.readUnsignedByte() << 16;
            if (bits == 32) raw |= in.readUnsignedByte() << 24;
            float value;
            if (floatData) value = Float.intBitsToFloat(raw);
            else if (bits == 8) value = (raw - 128) / 128f;
            else if (bits == 16) value = (short) raw / 32768f;
            else if (bits == 24) value = (raw << 8) / 2147483648f;
            else value = raw / 2147483648f;
            // NaN and infinite float samples become silence, and everything else is limited to
            // [-1, 1].
            out[ch] = Float.isFinite(value) ? clamp(value) : 0f;
        }
    }

    /**
     * Writes a 44-byte canonical PCM header: RIFF size, a 16-byte fmt chunk with format 1, then
     * the data chunk size.
     */
    static void header(OutputStream out, long frames, int channels, int rate,
            int bitDepth) throws IOException {
        long data = frames * channels * bitDepth / 8L;
        // 0xFFFFFFDA is the largest data size for which 36 + data plus a pad byte still fits the
        // unsigned 32-bit RIFF size.
        if (data < 0 || data > 0xFFFFFFDAL) throw new IOException("O WAV excede o limite do formato.");
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts the 36 header bytes after it plus the data and its pad byte.
        write32(out, (int) (36 + data + (data & 1)));
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        write32(out, 16);
        write16(out, 1);
        write16(out, channels);
        write32(out, rate);
        write32(out, rate * channels * bitDepth / 8);
        write16(out, channels * bitDepth / 8);
        write16(out, bitDepth);
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        write32(out, (int) data);
    }

    void write(OutputStream output) throws IOException {
        int channels = mono() ? 1 : 2;
        header(output, frames(), channels, Song.RATE, 24);
        for (int i = 0; i < frames(); i++) {
            sample24(output, left[i]);
            if (channels == 2) sample24(output, right[i]);
        }
        // 24-bit samples make the data length odd whenever frames × channels is odd, so a pad byte
        // keeps it even, matching the RIFF size written in header.
        if ((frames() * channels & 1) != 0) output.write(0);
    }

    static void sample24(OutputStream output, float value) throws IOException {
        value = clamp(value);
        // Negative and positive values use different scales, so -1 maps to -8,388,608 and 1 to
        // 8,388,607, the full signed 24-bit range.
        int sample = Math.round(value * (value < 0 ? 8_388_608f : 8_388_607f));
        // OutputStream.write(int) keeps only the low 8 bits, so these three calls emit the sample
        // little-endian.
        output.write(sample);
        output.write(sample >>> 8);
        output.write(sample >>> 16);
    }

    static float clamp(float value) { return Math.max(-1f, Math.min(1f, value)); }

    private static String four(DataInputStream in) throws IOException {
        byte[] value = new byte[4];
        in.readFully(value);
        return new String(value, StandardCharsets.US_ASCII);
    }
    /**
     * DataInputStream reads big-endian; reversing the bytes gives the little-endian value RIFF
     * uses.
     */
    private static int read32(DataInputStream in) throws IOException { return Integer.reverseBytes(in.readInt()); }
    private static int u16(byte[] value, int offset) { return (value[offset] & 255) | ((value[offset + 1] & 255) << 8); }
    private static int u32(byte[] value, int offset) { return u16(value, offset) | (u16(value, offset + 2) << 16); }
    static void write16(OutputStream output, int value) throws IOException {
        output.write(value); output.write(value >>> 8);
    }
    static void write32(OutputStream output, int value) throws IOException {
        write16(output, value); write16(output, value >>> 16);
    }
    /**
     * When skip makes no progress, one byte is read to tell a stall from end of stream, which
     * raises EOFException.
     */
    private static void skipFully(InputStream input, int count) throws IOException {
        if (count > 96 * 1024 * 1024) throw new IOException("Bloco WAV grande demais.");
        while (count > 0) {
            int skipped = (int) input.skip(count);
            if (skipped > 0) count -= skipped;
            else if (input.read() >= 0) count--;
            else throw new EOFException("WAV incompleto.");
        }
    }
}
