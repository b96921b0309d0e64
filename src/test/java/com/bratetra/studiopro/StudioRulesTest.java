/*
 * Unit tests for the rules under the studio's jobs: clip edits and their clamps, song events,
 * snapshots and track limits, the renderer's mix, loop and effects, bank files named by SHA-256,
 * WAV reading and copy limits, MIDI round trips, and project and session archives. Fixtures are
 * built in memory, either with a byte-exact WAV writer or with constant-valued waves. The archive
 * and bank tests work only inside the per-test temporary folder.
 */
package com.bratetra.studiopro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the studio's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StudioRulesTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so the bank and
     * project files from one test never reach another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A WAV file: format 1 (PCM) or 3 (float), every sample at value. */
    static byte[] wav(int format, int bits, int channels, int rate, int frames, double value) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Align is the byte count of one frame across all channels. For example, 16-bit stereo
        // gives 4, and 100 frames give a 400-byte data chunk.
        int align = channels * bits / 8, size = frames * align;
        out.write("RIFF".getBytes("US-ASCII"));
        // The RIFF size counts everything after this field: 4 bytes of "WAVE", 24 of fmt chunk and
        // 8 of data header make the 36, plus the samples.
        Wave.write32(out, 36 + size);
        out.write("WAVEfmt ".getBytes("US-ASCII"));
        Wave.write32(out, 16);
        Wave.write16(out, format);
        Wave.write16(out, channels);
        Wave.write32(out, rate);
        Wave.write32(out, rate * align);
        Wave.write16(out, align);
        Wave.write16(out, bits);
        out.write("data".getBytes("US-ASCII"));
        Wave.write32(out, size);
        // Encoding by format: float keeps the IEEE bits, 8-bit PCM is unsigned around 128, and
        // wider PCM is signed against full scale. For example, .5 gives round(191.5) = 192 at 8
        // bits and round(16383.5) = 16384 at 16 bits.
        long sample = format == 3 ? Float.floatToIntBits((float) value)
                : bits == 8 ? Math.round(value * 127 + 128) : Math.round(value * ((1L << (bits - 1)) - 1));
        // Writes the low byte first (little-endian), bits/8 bytes per sample, and the same sample
        // for every channel of every frame. OutputStream.write keeps only the low 8 bits of each
        // shifted value.
        for (int i = 0; i < frames * channels; i++) for (int b = 0; b < bits / 8; b++) out.write((int) (sample >>> (8 * b)));
        return out.toByteArray();
    }

    static Wave read(byte[] data) throws Exception {
        return Wave.read(new ByteArrayInputStream(data));
    }

    private static Wave wave(int frames, float value) {
        float[] samples = new float[frames];
        Arrays.fill(samples, value);
        return new Wave(samples, null);
    }

    @Test
    public void clipEditsSnapClampAndKeepTheSource() {
        Wave source = wave(10_000, .1f);
        Song.Clip clip = new Song.Clip("a", source, 5000, 1000, 4000);
        // A zero move returns the very same clip instance instead of a copy.
        assertSame(clip, ClipEdits.transform(clip, ClipEdits.Edit.MOVE, 0, 0));
        assertEquals(0, ClipEdits.transform(clip, ClipEdits.Edit.MOVE, -9000, 0).start);
        Song.Clip snapped = ClipEdits.transform(clip, ClipEdits.Edit.MOVE, 700, 441);
        // The moved start is 5000 + 700 = 5733, and because 5733 is exactly 13 × 441 the floored
        // grid position is 5733 itself.
        assertEquals(5733 / 441 * 441, snapped.start);
        assertEquals(4000, snapped.length);
        // A huge move is clamped so that the clip's end, start plus its 4000-frame length, lands
        // at 57,600,000.
        assertEquals(57_600_000L - 4000, ClipEdits.transform(clip, ClipEdits.Edit.MOVE, 99_000_000L, 0).start);
        // The left edge stops at the source's first frame and shifts the offset with it.
        Song.Clip left = ClipEdits.transform(clip, ClipEdits.Edit.LEFT, -3000, 0);
        // Dragging left by 3000 would need an offset of -2000. The offset stops at 0, so the edge
        // moves only 1000: the start becomes 4000 and the length 5000.
        assertEquals(4000, left.start);
        assertEquals(0, left.offset);
        assertEquals(5000, left.length);
        // Dragging the left edge past the right edge leaves a length of 1, not zero or negative.
        assertEquals(1, ClipEdits.transform(clip, ClipEdits.Edit.LEFT, 9000, 0).length);
        // The right edge stops at the source's last frame.
        Song.Clip right = ClipEdits.transform(clip, ClipEdits.Edit.RIGHT, 50_000, 0);
        // The source has 10,000 frames and the clip reads from offset 1000, so the length can
        // reach at most 9000.
        assertEquals(9000, right.length);
        assertEquals(1000, right.offset);
    }

    @Test
    public void songEventsSnapshotsAndLimits() {
        Song song = Song.initial();
        song.tracks.get(2).notes.add(new Song.Note(40, 90, 0, 6000));
        song.tracks.get(4).notes.add(new Song.Note(40, 80, 6000, 9000));
        Song.Event[] events = song.events();
        // Two notes give four events, a note-on and a note-off for each. Events[0] is the first
        // note-on, on channel 2, the index of its track.
        assertEquals(4, events.length);
        assertEquals(2, events[0].channel);
        // At one frame the note-off comes before the next note-on.
        assertEquals(0, events[1].velocity);
        assertEquals(80, events[2].velocity);
        // One grid step is 6000 frames at the initial 120 bpm, a quarter of the 24,000-frame beat
        // from the delay comment below.
        assertEquals(6000f, song.gridFrames(), 0f);

        Song copy = song.snapshot();
        song.tracks.get(0).clips.add(new Song.Clip("x", wave(10, .1f), 0, 0, 10));
        song.tracks.get(0).volume = .1f;
        song.bpm = 90;
        // None of the edits after the snapshot reach the copy: it keeps its own clip list, the
        // default track volume of .85 and 120 bpm.
        assertTrue(copy.tracks.get(0).clips.isEmpty());
        assertEquals(.85f, copy.tracks.get(0).volume, 0f);
        assertEquals(120, copy.bpm);
        // The snapshot carries the four events prepared from the notes present when it was taken.
        assertEquals(4, copy.preparedEvents.length);

        Wave shared = wave(100, .1f);
        song.tracks.get(1).clips.add(new Song.Clip("y", shared, 0, 0, 100));
        song.tracks.get(1).clips.add(new Song.Clip("z", shared, 200, 0, 100));
        song.tracks.get(1).clips.add(new Song.Clip("s", new Wave(new float[50], new float[50]), 0, 0, 50));
        // The clips count 10 for "x", 100 for the wave shared by "y" and "z" (counted once), and
        // 50 + 50 for the two arrays of "s".
        assertEquals(10 + 100 + 100, song.allocatedSamples());
        while (song.tracks.size() < Song.TRACK_LIMIT) song.addTrack("f", true, 0, 0);
        try {
            // Once TRACK_LIMIT is reached, one more track is refused with an IllegalStateException
            // and the user-facing message below.
            song.addTrack("demais", false, 0, 0);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Limite de faixas atingido.", e.getMessage());
        }
    }

    private static float[] render(Song song, long from, int frames) {
        Renderer renderer = new Renderer();
        renderer.setSong(song);
        renderer.seek(from, false);
        // The output buffer is interleaved stereo, so index 2n is the left sample of frame n and
        // 2n + 1 the right one.
        float[] out = new float[frames * 2];
        renderer.render(out, frames, true, false, true);
        return out;
    }

    /**
     * Two tracks hold a second of constant .5 and .25. With tone at .5 and master at 1, the
     * expected left sample below is just their sum times the .85 default track volume.
     */
    private static Song two() {
        Song song = new Song();
        song.addTrack("a", false, 0, 0).clips.add(new Song.Clip("a", wave(48_000, .5f), 0, 0, 48_000));
        song.addTrack("b", false, 0, 0).clips.add(new Song.Clip("b", wave(48_000, .25f), 0, 0, 48_000));
        song.tone = .5f;
        song.master = 1f;
        return song;
    }

    @Test
    public void rendererLoopsSolosMutesAndAppliesTheMix() {
        Song song = two();
        float both = render(song, 100, 1)[0];
        assertEquals((.5f + .25f) * .85f, both, 1e-4f);
        song.tracks.get(1).solo = true;
        // Solo on track b silences a. Then muting b with solo off leaves only a.
        assertEquals(.25f * .85f, render(song, 100, 1)[0], 1e-4f);
        song.tracks.get(1).mute = true;
        song.tracks.get(1).solo = false;
        assertEquals(.5f * .85f, render(song, 100, 1)[0], 1e-4f);
        song.master = .5f;
        // Halving master gives .5 × .85 × .5, the same value as .25 × .85.
        assertEquals(.25f * .85f, render(song, 100, 1)[0], 1e-4f);
        song.tracks.get(0).pan = -1f;
        float[] hard = render(song, 100, 1);
        // With track b muted and track a panned hard left, the right channel of that frame is
        // exactly zero.
        assertEquals(0f, hard[1], 0f);

        Renderer looping = new Renderer();
        song.loop = true;
        song.loopStart = 1000;
        song.loopEnd = 2000;
        looping.setSong(song);
        // Rendering 3000 frames from frame 0 with the last flag true keeps the play position
        // inside the 1000–2000 loop. The next render continues from there with the flag false and
        // runs past 2000.
        looping.render(new float[6000], 3000, true, false, true);
        assertTrue(looping.frame() >= 1000 && looping.frame() <= 2000);
        looping.render(new float[6000], 3000, true, false, false);
        assertTrue("sem loop na exportação", looping.frame() > 2000);

        // Delay repeats an impulse half a beat later (12,000 frames at 120 bpm).
        Song echo = new Song();
        float[] impulse = new float[16];
        impulse[0] = 1f;
        echo.addTrack("e", false, 0, 0).clips.add(new Song.Clip("e", new Wave(impulse, null), 0, 0, 16));
        echo.master = 1f;
        echo.delay = 1f;
        // 12,001 frames make index 24,000 the left sample of frame 12,000, where the echo of the
        // impulse falls. With delay at 0 it stays silent.
        assertTrue(render(echo, 0, 12_001)[24_000] != 0f);
        echo.delay = 0f;
        assertEquals(0f, render(echo, 0, 12_001)[24_000], 0f);
        // The compressor lowers a loud steady signal; drive raises a quiet one.
        Song loud = two();
        // Index 39,998 is the left sample of the last of 20,000 frames, read late so the effects
        // have settled on the steady input.
        float plain = render(loud, 0, 20_000)[39_998];
        loud.compressor = 1f;
        assertTrue(render(loud, 0, 20_000)[39_998] < plain * .7f);
        loud.compressor = 0f;
        loud.drive = 1f;
        assertTrue(render(loud, 0, 20_000)[39_998] > plain);
    }

    @Test
    public void bankFilesAreNamedByTheirDigestAndStoredOnce() throws Exception {
        File dir = folder.newFolder("banks");
        byte[] data = "RIFF banco de teste".getBytes("UTF-8");
        File candidate = new File(dir, "a.part");
        // Copying returns the SHA-256 of exactly the bytes it wrote, checked below against a
        // digest computed directly from the data.
        byte[] digest = BankFiles.copyToCandidate(new ByteArrayInputStream(data), candidate, null);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), digest);
        String name = BankFiles.fileName(digest);
        assertTrue(name, name.matches("bank-[0-9a-f]{64}\\.sf2"));
        // Store moves the candidate into its own folder under the digest-based name, so the
        // temporary ".part" file no longer exists afterwards.
        File stored = BankFiles.store(candidate, digest);
        assertEquals(new File(dir, name), stored);
        assertFalse(candidate.exists());
        assertArrayEquals(data, Files.readAllBytes(stored.toPath()));
        File again = new File(dir, "b.part");
        BankFiles.copyToCandidate(new ByteArrayInputStream(data), again, null);
        // Storing identical content again returns the existing file and drops the new candidate,
        // leaving a single file in the folder.
        assertEquals(stored, BankFiles.store(again, digest));
        assertFalse("a cópia repetida some", again.exists());
        assertEquals(1, dir.list().length);
    }

    private static void refused(byte[] data, String message) {
        try {
            read(data);
            // fail throws an AssertionError, which is not an Exception, so it escapes the catch
            // below. Only a read that throws with exactly this message passes.
            fail(message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void wavesAndCopiesKeepTheirFormatsAndLimits() throws Exception {
        for (int[] layout : new int[][]{{1, 8}, {1, 16}, {1, 24}, {1, 32}, {3, 32}}) {
            for (int channels = 1; channels <= 2; channels++) {
                Wave wave = read(wav(layout[0], layout[1], channels, 24000, 100, .5));
                // 100 source frames at 24,000 Hz read back as 200 frames for every sample layout
                // and channel count.
                assertEquals(200, wave.frames());
                assertEquals(channels == 1, wave.mono());
                assertEquals(.5f, wave.right[150], .01f);
            }
        }
        // 8000 × 181 frames at 8000 Hz last 181 seconds, one more than three minutes.
        refused(wav(1, 16, 1, 8000, 8000 * 181, 0), "Cada áudio pode ter até 3 minutos.");
        refused(wav(1, 16, 3, 48000, 10, 0), "Use WAV PCM mono ou estéreo.");
        refused("MThd e outras coisas".getBytes("UTF-8"), "O arquivo não é WAV.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A limit equal to the input size is accepted and returns the full 100,000 bytes copied.
        assertEquals(100_000, AudioFiles.copy(new ByteArrayInputStream(new byte[100_000]), out, 100_000));
        out.reset();
        try {
            AudioFiles.copy(new ByteArrayInputStream(new byte[100_000]), out, 99_999);
            fail();
        } catch (IOException e) {
            assertEquals("Arquivo grande demais para este projeto.", e.getMessage());
            // One byte over the limit fails, and the output holds at most the limit, never the
            // whole input.
            assertTrue(out.size() <= 99_999);
        }
    }

    @Test
    public void midiFilesWriteAndReadBackNotesBanksDrumsAndTempo() throws Exception {
        Song song = new Song();
        song.bpm = 100;
        // At 100 bpm one beat is 28,800 frames (24,000 × 120 / 100), so this note spans beat one
        // to beat two and must come back exact.
        song.addTrack("p", true, 1, 20).notes.add(new Song.Note(64, 70, 28_800, 57_600));
        song.addTrack("d", true, 128, 0).notes.add(new Song.Note(36, 127, 0, 1000));
        // The empty track is dropped on export, which is why only two parts are read back.
        song.addTrack("vazia", true, 0, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiFile.write(song, out);
        MidiFile.Imported back = MidiFile.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(100, back.bpm);
        assertEquals(2, back.parts.size());
        MidiFile.Part part = back.parts.get(0), drums = back.parts.get(1);
        assertEquals(1, part.bank);
        assertEquals(20, part.program);
        Song.Note note = part.notes.get(0);
        assertEquals(64, note.key);
        assertEquals(70, note.velocity);
        assertEquals(28_800, note.start);
        assertEquals(57_600, note.end);
        // The bank-128 track comes back on channel 9 with its bank kept.
        assertEquals(9, drums.channel);
        assertEquals(128, drums.bank);
        assertEquals(36, drums.notes.get(0).key);
        try {
            MidiFile.write(new Song(), out);
            fail();
        } catch (IOException e) {
            assertEquals("O projeto ainda não tem notas MIDI.", e.getMessage());
        }
    }

    @Test
    public void projectsRoundTripCarryTheirBankAndKeepTheirLimits() throws Exception {
        File banks = folder.newFolder("banks"), bundled = new File(banks, "TimGM6mb.sf2");
        Files.write(bundled.toPath(), new byte[]{1});
        // The file name does not match the digest of the content, so the bank read back must be
        // stored under its true digest name.
        File custom = new File(banks, "bank-" + "a".repeat(64) + ".sf2");
        byte[] content = "meu banco".getBytes("UTF-8");
        Files.write(custom.toPath(), content);
        Song song = Song.initial();
        song.title = "Ensaio";
        song.bpm = 97;
        song.loop = true;
        song.loopEnd = 5000;
        song.master = .6f;
        song.tracks.get(1).pan = -.5f;
        Wave shared = new Wave(new float[300], new float[300]);
        song.tracks.get(0).clips.add(new Song.Clip("a", shared, 10, 5, 200));
        song.tracks.get(1).clips.add(new Song.Clip("b", shared, 900, 0, 300));
        song.tracks.get(2).notes.add(new Song.Note(40, 90, 0, 6000));
        song.bank = custom;
        song.bankName = "Meu";
        File zip = folder.newFile("p.zip");
        ProjectStore.write(new FileOutputStream(zip), song, bundled);
        // With the custom bank deleted, the project can only get it back from the archive itself.
        custom.delete();
        Song back = ProjectStore.read(zip, bundled, banks);
        assertEquals("Ensaio", back.title);
        assertEquals(97, back.bpm);
        assertTrue(back.loop && back.loopEnd == 5000);
        assertEquals(.6f, back.master, 1e-6f);
        assertEquals(-.5f, back.tracks.get(1).pan, 1e-6f);
        Song.Clip a = back.tracks.get(0).clips.get(0);
        assertEquals(10, a.start);
        assertEquals(5, a.offset);
        assertEquals(200, a.length);
        // Both clips shared one wave before writing, and after reading they still share a single
        // instance.
        assertSame(a.wave, back.tracks.get(1).clips.get(0).wave);
        assertEquals(6000, back.tracks.get(2).notes.get(0).end);
        File carried = new File(banks, BankFiles.fileName(MessageDigest.getInstance("SHA-256").digest(content)));
        assertEquals(carried, back.bank);
        assertArrayEquals(content, Files.readAllBytes(carried.toPath()));
        // The session names its bank instead of carrying it.
        File session = new File(banks.getParentFile(), "session.zip");
        ProjectStore.atomicSave(session, back, bundled);
        assertEquals(carried, ProjectStore.restore(session, bundled, banks).bank);
        carried.delete();
        try {
            ProjectStore.restore(session, bundled, banks);
            fail();
        } catch (IOException e) {
            // Restoring a session whose named bank has been deleted fails with this message.
            assertEquals("O SF2 deste projeto foi removido.", e.getMessage());
        }
        Song empty = new Song();
        empty.bank = bundled;
        // Writing a song with no tracks succeeds, but reading it back is rejected by the
        // track-count check.
        ProjectStore.write(new FileOutputStream(zip), empty, bundled);
        try {
            ProjectStore.read(zip, bundled, banks);
            fail();
        } catch (IOException e) {
            assertEquals("Número de faixas inválido.", e.getMessage());
        }
    }
}
