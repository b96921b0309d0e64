/*
 * Copies streams under a size cap with periodic progress reports, loads audio from a content Uri
 * as a Wave, and rewrites the header at the start of a WAV file in place. read first tries to
 * parse the stream as WAV and, if that throws, falls back to decode. decode runs the platform
 * extractor and codec, writes raw PCM into a temporary file behind a 44-byte zeroed header, fixes
 * that header through updateHeader, then parses the file with Wave.read. Decoded audio must be
 * mono or stereo and 16, 24 or 32-bit PCM, and may last up to about three minutes.
 */
package com.bratetra.studiopro;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.function.LongConsumer;

final class AudioFiles {
    private AudioFiles() {
    }

    /**
     * Same copy with no progress callback.
     */
    static long copy(InputStream in, OutputStream out, long limit) throws IOException {
        return copy(in, out, limit, null);
    }

    static long copy(InputStream in, OutputStream out, long limit, LongConsumer progress)
            throws IOException {
        if (in == null) {
            throw new IOException("O Android não abriu o arquivo.");
        }
        // Progress fires at most once per read, after each 256 MiB boundary is crossed: the first
        // call comes at 268435456 bytes and the next threshold is then 512 MiB.
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        long nextProgress = 256L * 1024L * 1024L;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            // The check runs before the write, so the read that crosses the limit is never
            // written, though earlier reads already are; a total exactly equal to limit is
            // accepted.
            if (total > limit) {
                throw new IOException("Arquivo grande demais para este projeto.");
            }
            out.write(buffer, 0, read);
            if (progress != null && total >= nextProgress) {
                progress.accept(total);
                nextProgress += 256L * 1024L * 1024L;
            }
        }
        return total;
    }

    static Wave read(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Arquivo indisponível.");
            }
            try {
                return Wave.read(in);
            } catch (IOException error) {
                // Not a readable WAV: let the platform decoder try.
                return decode(context, uri);
            }
        }
    }

    /**
     * The header bytes produced by Wave.header overwrite the start of the file, and the PCM data
     * after them is left untouched.
     */
    static void updateHeader(File file, long frames, int channels, int rate, int bits)
            throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream(44);
        Wave.header(header, frames, channels, rate, bits);
        try (RandomAccessFile wav = new RandomAccessFile(file, "rw")) {
            wav.seek(0);
            wav.write(header.toByteArray());
        }
    }

    private static Wave decode(Context context, Uri uri) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        // The temporary file sits in the cache directory and is removed in the finally block
        // whether decoding succeeds or fails.
        File decoded = File.createTempFile("decode-", ".wav", context.getCacheDir());
        try {
            extractor.setDataSource(context, uri, null);
            MediaFormat input = null;
            // Only the first track whose MIME type starts with audio/ is selected, and any others
            // are ignored.
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String type = format.getString(MediaFormat.KEY_MIME);
                if (type != null && type.startsWith("audio/")) {
                    input = format;
                    extractor.selectTrack(index);
                    break;
                }
            }
            if (input == null) {
                throw new IOException("Nenhuma faixa de áudio encontrada.");
            }
            decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
            decoder.configure(input, null, null, 0);
            decoder.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] chunk = new byte[32 * 1024];
            boolean ended = false;
            boolean inputEnded = false;
            long audioBytes = 0;
            int sampleRate = 0;
            int channels = 0;
            int bits = 16;
            // idleSince resets whenever input is queued or output is released, so the five-second
            // check below only trips when the codec makes no progress at all.
            long idleSince = System.nanoTime();
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(decoded))) {
                // Placeholder for the WAV header, written once the sizes are known.
                out.write(new byte[44]);
                while (!ended) {
                    if (!inputEnded) {
                        // The timeout is 10,000 microseconds, so the loop keeps polling instead of
                        // blocking.
                        int sampleIndex = decoder.dequeueInputBuffer(10_000);
                        if (sampleIndex >= 0) {
                            ByteBuffer sample = decoder.getInputBuffer(sampleIndex);
                            int size = extractor.readSampleData(sample, 0);
                            // A negative size marks the end of the source, so an empty buffer
                            // carrying the end-of-stream flag is queued with its size clamped to
                            // 0.
                            inputEnded = size < 0;
                            decoder.queueInputBuffer(sampleIndex, 0,
                                    Math.max(0, size),
                                    inputEnded ? 0 : extractor.getSampleTime(),
                                    inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            if (!inputEnded) {
                                extractor.advance();
                            }
                            idleSince = System.nanoTime();
                        }
                    }
                    int outputIndex = decoder.dequeueOutputBuffer(info, 10_000);
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat output = decoder.getOutputFormat();
                        // A format change after PCM has been written is rejected, because the
                        // single header can describe only one format.
                        if (audioBytes != 0) {
                            throw new IOException("O formato do áudio mudou durante a leitura.");
                        }
                        sampleRate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        channels = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        // When the codec does not report an encoding, 16-bit PCM is assumed.
                        int encoding = output.getInteger(MediaFormat.KEY_PCM_ENCODING,
                                AudioFormat.ENCODING_PCM_16BIT);
                        if (encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED) {
                            bits = 24;
                        } else if (encoding == AudioFormat.ENCODING_PCM_32BIT) {
                            bits = 32;
                        } else if (encoding != AudioFormat.ENCODING_PCM_16BIT) {
                            throw new IOException("Formato PCM do decodificador indisponível.");
                        }
                        if (channels < 1 || channels > 2) {
                            throw new IOException("Importe áudio mono ou estéreo.");
                        }
                    } else if (outputIndex >= 0) {
                        ByteBuffer pcm = decoder.getOutputBuffer(outputIndex);
                        if (info.size > 0 && pcm != null
                                && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            pcm.position(info.offset);
                            pcm.limit(info.offset + info.size);
                            audioBytes += info.size;
                            // Two caps apply: 96 MiB of raw PCM, and 180 seconds at the reported
                            // format. For 44100 Hz stereo 16-bit, that is 180*44100*2*16/8 =
                            // 31,752,000 bytes. bits is multiplied before the division, so 24-bit
                            // rates do not truncate.
                            if (audioBytes > 96L * 1024L * 1024L
                                    || (sampleRate > 0 && channels > 0
                                    && audioBytes
                                    > 180L * sampleRate * channels
                                    * bits / 8L)) {
                                throw new IOException(
                                        "Cada áudio pode ter até 3 minutos.");
                            }
                            while (pcm.hasRemaining()) {
                                int count = Math.min(pcm.remaining(), chunk.length);
                                pcm.get(chunk, 0, count);
                                out.write(chunk, 0, count);
                            }
                        }
                        // An end-of-stream buffer may still carry data, which is written above
                        // before the loop ends.
                        ended = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        decoder.releaseOutputBuffer(outputIndex, false);
                        idleSince = System.nanoTime();
                    }
                    if (System.nanoTime() - idleSince > 5_000_000_000L) {
                        throw new IOException("O Android não conseguiu decodificar esse áudio.");
                    }
                }
            }
            if (audioBytes == 0 || sampleRate < 1 || channels < 1) {
                throw new IOException("Áudio vazio ou incompatível.");
            }
            // Frames are bytes divided by bytes per frame, so 31,752,000 bytes of 16-bit stereo
            // gives 7,938,000 frames, and a 24-bit stereo frame takes 6 bytes.
            updateHeader(decoded, audioBytes / (channels * bits / 8), channels, sampleRate, bits);
            try (InputStream in = new FileInputStream(decoded)) {
                return Wave.read(in);
            }
        } catch (RuntimeException error) {
            throw new IOException("O Android não conseguiu abrir esse áudio.", error);
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
            // By this point Wave.read has already consumed the file, so deleting it does not
            // affect the returned Wave.
            decoded.delete();
        }
    }
}
