/*
 * Runs the native synthesizer and the exporters under Robolectric against the bank under
 * target/assets. The first test opens the bank through SoundFont and checks its preset list, how
 * note and mix add sound into a buffer, silence, channel and mix gains, the drum kit on channel 9
 * and panning. It also checks that a file that is not a bank is refused with a fixed message. The
 * second test builds a short Song, exports it to WAV and MP3 in memory, and checks the size of
 * each output and that it holds sound. The level and peak helpers read the buffers that mix fills.
 */
package com.bratetra.studiopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeLibrariesTest {
    /**
     * Relative path, so it resolves against the directory the tests run from.
     */
    private static final File BANK = new File("target/assets/TimGM6mb.sf2");

    @Test
    public void soundFontListsPresetsPlaysNotesAndKeepsChannelLevels() throws IOException {
        // Try-with-resources closes the native font even when an assertion fails; 48000 is the
        // sample rate every buffer size below is reckoned in.
        try (SoundFont font = new SoundFont(BANK, 48000)) {
            assertTrue(font.count() > 100);
            int piano = font.findExact(0, 0), kit = -1;
            assertTrue("banco 0 programa 0", piano >= 0);
            assertTrue(font.name(piano).length() > 0);
            // Keeps the last preset found in bank 128, where the percussion kits are expected.
            for (int i = 0; i < font.count(); i++) if (font.bank(i) == 128) kit = i;
            assertTrue("um kit no banco 128", kit >= 0);

            // A note adds to what the buffer holds, from the frame offset on; silence ends it.
            font.configure(0, piano, 1, 0);
            font.note(0, 60, 100);
            // 4800 interleaved stereo frames, which is 0.1 s at 48 kHz.
            float[] buffer = new float[4800 * 2];
            java.util.Arrays.fill(buffer, .25f);
            // Starts at frame 100 and writes 4700 frames, which ends exactly at frame 4800, the
            // end of the buffer.
            font.mix(buffer, 100, 4700);
            // The first 100 frames are 200 floats; they must keep the fill value.
            for (int i = 0; i < 200; i++) assertEquals(.25f, buffer[i], 0f);
            // The peak is measured from the 0.25 fill, so only the added sound counts.
            assertTrue(peak(buffer, .25f) > .01f);
            font.silence(0);
            assertTrue(level(font) < 1e-6f);

            // Channel gain 0, or a kept mix gain 0, keeps a channel silent; the kit sounds on 9.
            font.configure(1, piano, 0, 0);
            font.note(1, 60, 127);
            assertTrue(level(font) < 1e-6f);
            font.mixGain(2, 0);
            font.configure(2, piano, 1, 0);
            font.note(2, 64, 127);
            assertTrue(level(font) < 1e-6f);
            font.mixGain(2, 1);
            // Velocity 0 releases the note that is sounding, so the next note starts from a clean
            // channel.
            font.note(2, 64, 0);
            font.note(2, 67, 127);
            assertTrue(level(font) > .01f);
            font.silence(2);
            font.configure(9, kit, 1, 0);
            font.note(9, 38, 127);
            assertTrue(level(font) > .01f);
            font.silence(9);

            // Pan -1 puts the sound on the left.
            font.configure(3, piano, 1, -1);
            font.note(3, 60, 127);
            float[] panned = new float[4800 * 2];
            font.mix(panned, 0, 4800);
            float left = 0, right = 0;
            // Even indices are left samples and odd indices are right samples.
            for (int i = 0; i < panned.length; i += 2) { left += Math.abs(panned[i]); right += Math.abs(panned[i + 1]); }
            assertTrue(left > right * 20);
        }

        // The file starts with a RIFF tag but has no bank data, so it can only fail past a header
        // check.
        File notBank = File.createTempFile("not-a-bank", ".sf2");
        Files.write(notBank.toPath(), "RIFF nada de banco aqui".getBytes());
        try (SoundFont font = new SoundFont(notBank, 48000)) {
            // Reached only if the constructor accepts the file.
            fail("abriu um arquivo que não é banco");
        } catch (IOException expected) {
            assertEquals("Banco SF2 inválido ou incompatível.", expected.getMessage());
        }
    }

    @Test
    public void exportsWriteWavWithSoundAndMp3AtItsBitrate() throws IOException {
        Song song = new Song();
        song.bank = BANK;
        Song.Track track = song.addTrack("Piano", true, 0, 0);
        track.notes.add(new Song.Note(60, 110, 0, 24000));
        track.notes.add(new Song.Note(67, 110, 24000, 48000));
        // 72000 frames is 1.5 s at 48 kHz, the length both exports are measured against.
        long frames = 48000 + 24000;

        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        Renderer.export(song, wav);
        byte[] data = wav.toByteArray();
        // A 44-byte WAV header, then 6 bytes per frame: two channels of 3 bytes each.
        assertEquals(44 + frames * 6, data.length);
        int loudest = 0;
        for (int i = 44; i < data.length; i += 3) {
            // Little-endian 24-bit sample; the top byte is left unmasked, so it sign-extends and
            // negative samples stay negative.
            int sample = (data[i] & 255) | (data[i + 1] & 255) << 8 | data[i + 2] << 16;
            loudest = Math.max(loudest, Math.abs(sample));
        }
        // 80000 is about 1% of the 24-bit full scale of 8388608.
        assertTrue("o WAV tem som", loudest > 80_000);

        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        Renderer.exportMp3(song, mp3);
        byte[] encoded = mp3.toByteArray();
        // 0xFF and then the top three bits of the next byte are the 11-bit MPEG frame sync.
        assertEquals(0xff, encoded[0] & 0xff);
        assertEquals(0xe0, encoded[1] & 0xe0);
        // 320000 / 8 = 40000 bytes per second, times 1.5 s = 60000 bytes, with a tolerance of
        // 6000.
        double expected = 320_000 / 8.0 * frames / 48000;
        assertEquals(expected, encoded.length, expected * .1);
    }

    /** The peak of the next 0.1 s, past FluidSynth's 64-frame block that may still hold old sound. */
    private static float level(SoundFont font) {
        float[] buffer = new float[4800 * 2];
        font.mix(buffer, 0, 4800);
        // Drops the first 128 floats, which are the 64 stereo frames of that block.
        return peak(java.util.Arrays.copyOfRange(buffer, 128, buffer.length), 0);
    }

    private static float peak(float[] buffer, float base) {
        float peak = 0;
        // Distance from base, so a buffer that was prefilled reports only what mix added.
        for (float value : buffer) peak = Math.max(peak, Math.abs(value - base));
        return peak;
    }
}
