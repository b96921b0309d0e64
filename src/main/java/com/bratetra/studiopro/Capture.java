/*
 * Records one take from an AudioRecord on a dedicated thread into a temporary WAV file, reads it
 * back as a Wave and reports it through Events. start runs capture on a new thread, while stop,
 * from any thread, sets a volatile flag and stops the shared record so that a blocking read
 * returns. capture opens the input with open, streams converted samples after a 44-byte
 * placeholder, pads the data, patches the header with AudioFiles and then reads the file back. Its
 * finally block releases the recorder, deletes the file and calls complete exactly once with a
 * Wave or an error.
 */
package com.bratetra.studiopro;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;

final class Capture {
    interface Events {
        void route(String description);
        void complete(Wave wave, String error);
    }

    private final File cache;
    private final AudioDeviceInfo device;
    private final int mode;
    private final int wantedRate;
    private final Events events;
    /**
     * Written by stop on the caller's thread and read by the capture thread, so it must stay
     * volatile.
     */
    private volatile boolean stopping;
    private volatile AudioRecord record;
    /**
     * Largest absolute sample value in the most recently processed block, published for other
     * threads to poll.
     */
    volatile float peak;

    Capture(File cache, AudioDeviceInfo device, int mode, int wantedRate, Events events) {
        this.cache = cache;
        this.device = device;
        this.mode = mode;
        this.wantedRate = wantedRate;
        this.events = events;
    }

    void start() { new Thread(this::capture, "Gravação do Studio Pro").start(); }
    /**
     * If stop runs before open has assigned record, the flag is still seen at the check right
     * after open. The exception is ignored because the recorder may already be stopped.
     */
    void stop() {
        stopping = true;
        AudioRecord active = record;
        if (active != null) { try { active.stop(); } catch (IllegalStateException ignored) {} }
    }

    private void capture() {
        File target = null; AudioRecord active = null; Wave payload = null; String error = null;
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            target = File.createTempFile("take-", ".wav", cache);
            active = open(); record = active;
            // A stop that arrived during open ends here, and the finally block reports complete
            // with no Wave and no error.
            if (stopping) return;
            active.startRecording();
            if (active.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IOException("O microfone está indisponível.");
            int inputChannels = active.getChannelCount();
            // Mode 2 writes two channels per frame, while modes 0 and 1 write only the one channel
            // picked by source.
            int outputChannels = mode == 2 ? 2 : 1;
            int hz = active.getSampleRate();
            boolean floatPcm = active.getAudioFormat() == AudioFormat.ENCODING_PCM_FLOAT;
            // Float input is stored as 24-bit samples.
            int bits = floatPcm ? 24 : 16;
            int frames = 1024;
            float[] decimal = new float[frames * inputChannels];
            short[] fixed = new short[frames * inputChannels];
            long data = 0;
            // Caps a take at 180 seconds of frames, for example 48000 Hz gives 8,640,000 frames.
            int max = hz * 180;
            boolean routeNoticeSent = false;
            try (OutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
                // Placeholder for the WAV header, written once the length is known.
                output.write(new byte[44]);
                while (!stopping && data < max) {
                    int read = floatPcm ? active.read(decimal, 0, decimal.length, AudioRecord.READ_BLOCKING)
                            : active.read(fixed, 0, fixed.length, AudioRecord.READ_BLOCKING);
                    if (read < 0) {
                        // A negative read after stop is a normal end of take, not a disconnect.
                        if (stopping) break;
                        throw new IOException("A entrada de áudio foi desconectada.");
                    }
                    // Routing is checked once, on the first non-empty read, and a requested device
                    // that was not honored fails the take.
                    if (!routeNoticeSent && read > 0) {
                        AudioDeviceInfo routed = active.getRoutedDevice();
                        if (device != null && (routed == null || routed.getId() != device.getId()))
                            throw new IOException("O Android direcionou a gravação para outra entrada.");
                        String label = routed == null ? "Entrada do sistema" : routed.getProductName().toString();
                        events.route(label + " • " + hz + " Hz • " + (floatPcm ? "PCM float" : "16 bits"));
                        routeNoticeSent = true;
                    }
                    // read counts samples across all channels, so it is turned into frames and
                    // clamped to the remaining limit. For example, 2048 stereo samples give 1024
                    // frames.
                    int samples = Math.min(read / inputChannels, max - (int) data);
                    float captured = 0f;
                    for (int index = 0; index < samples; index++) {
                        // Mode 1 takes the second input channel.
                        int source = index * inputChannels + (mode == 1 ? 1 : 0);
                        for (int channel = 0; channel < outputChannels; channel++) {
                            int position = source + channel;
                            // 16-bit values are scaled into the range -1 to 1 only for the peak
                            // meter, and the raw short is written.
                            float value = floatPcm ? decimal[position] : fixed[position] / 32768f;
                            if (floatPcm) Wave.sample24(output, value); else Wave.write16(output, fixed[position]);
                            captured = Math.max(captured, Math.abs(value));
                        }
                    }
                    peak = captured;
                    data += samples;
                }
                // The data chunk is padded to an even length.
                long audioBytes = data * outputChannels * (bits / 8);
                if ((audioBytes & 1L) != 0) output.write(0);
            }
            // An empty take reports neither a Wave nor an error.
            if (data > 0) {
                AudioFiles.updateHeader(target, data, outputChannels, hz, bits);
                try (InputStream input = new FileInputStream(target)) { payload = Wave.read(input); }
            }
        } catch (Exception failure) {
            error = failure.getMessage() == null || failure.getMessage().isEmpty() ? "Falha ao gravar a entrada de áudio." : failure.getMessage();
        } finally {
            // Cleared before release so that a later stop does not call stop on a released
            // recorder.
            record = null;
            if (active != null) active.release();
            if (target != null) target.delete();
            events.complete(payload, error);
        }
    }

    private AudioRecord open() throws IOException {
        // Insertion order tries the requested rate first, and a duplicate such as 48000 is tried
        // only once.
        LinkedHashSet<Integer> rates = new LinkedHashSet<>();
        if (wantedRate > 0) rates.add(wantedRate);
        rates.add(48000); rates.add(44100);
        // Only mode 0 may fall back to a single front channel, and the other modes need stereo.
        int[] channels = mode == 0
                ? new int[]{AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_FRONT}
                : new int[]{AudioFormat.CHANNEL_IN_STEREO};
        for (int rate : rates) {
            for (int channel : channels) {
                for (int encoding : new int[]{AudioFormat.ENCODING_PCM_FLOAT, AudioFormat.ENCODING_PCM_16BIT}) {
                    AudioRecord candidate = null;
                    try {
                        int minimum = AudioRecord.getMinBufferSize(rate, channel, encoding);
                        // A non-positive minimum means this rate, mask and encoding combination is
                        // unsupported.
                        if (minimum <= 0) continue;
                        candidate = new AudioRecord.Builder()
                                .setAudioSource(MediaRecorder.AudioSource.UNPROCESSED)
                                .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate).setEncoding(encoding).setChannelMask(channel).build())
                                .setBufferSizeInBytes(Math.max(minimum, 8192)).build();
                        // A candidate that fails initialization or rejects the preferred device is
                        // released below and the next combination is tried.
                        if (candidate.getState() == AudioRecord.STATE_INITIALIZED
                                && (device == null || candidate.setPreferredDevice(device))) return candidate;
                    } catch (RuntimeException ignored) {
                    }
                    if (candidate != null) candidate.release();
                }
            }
        }
        throw new IOException(mode == 0
                ? "Entrada indisponível. Confira o microfone ou USB." : "Esta entrada não aceitou dois canais. Tente Canal 1.");
    }
}
