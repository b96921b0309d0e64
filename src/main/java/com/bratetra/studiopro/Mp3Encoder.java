/*
 * Wraps a native MP3 encoder behind a stream-like API. The constructor opens a native handle at a
 * fixed bitrate and sizes one reusable output buffer. write encodes each block of float samples
 * into that buffer and copies the produced bytes to the stream, finish writes what the encoder
 * still holds, and close frees the handle.
 */
package com.bratetra.studiopro;

import java.io.IOException;
import java.io.OutputStream;

final class Mp3Encoder implements AutoCloseable {
    static final int BITRATE_KBPS = 320;

    static {
        System.loadLibrary("studiomp3");
    }

    private final OutputStream out;
    private final byte[] encoded;
    private long handle;

    Mp3Encoder(OutputStream out, int sampleRate, int maxBlockSize) throws IOException {
        this.out = out;
        // Worst-case MP3 output for one block: 1.25 * samples (rounded up) + 7200 bytes.
        encoded = new byte[(maxBlockSize * 5 + 3) / 4 + 7200];
        handle = open(sampleRate, BITRATE_KBPS);
        if (handle == 0) throw new IOException("Não foi possível iniciar a exportação MP3.");
    }

    void write(float[] samples, int frames) throws IOException {
        writeEncoded(encode(handle, samples, frames, encoded));
    }

    void finish() throws IOException {
        writeEncoded(flush(handle, encoded));
    }

    @Override
    public void close() {
        if (handle != 0) release(handle);
        // Zeroing the handle means a second close does not release the native handle again.
        handle = 0;
    }

    private void writeEncoded(int bytes) throws IOException {
        // The native calls return the byte count written into encoded, and a negative count
        // signals failure.
        if (bytes < 0) throw new IOException("Não foi possível codificar a música em MP3.");
        out.write(encoded, 0, bytes);
    }

    private static native long open(int sampleRate, int bitrate);
    private static native int encode(long handle, float[] samples, int frames, byte[] output);
    private static native int flush(long handle, byte[] output);
    private static native void release(long handle);
}
