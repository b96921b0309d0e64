package com.bratetra.studiopro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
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
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static Wave wave(int frames, float value) {
        float[] samples = new float[frames];
        Arrays.fill(samples, value);
        return new Wave(samples, null);
    }

    @Test
    public void clipEditsSnapClampAndKeepTheSource() {
        Wave source = wave(10_000, .1f);
        Song.Clip clip = new Song.Clip("a", source, 5000, 1000, 4000);
        assertSame(clip, ClipEdits.transform(clip, ClipEdits.Edit.MOVE, 0, 0));
        assertEquals(0, ClipEdits.transform(clip, ClipEdits.Edit.MOVE, -9000, 0).start);
        Song.Clip snapped = ClipEdits.transform(clip, ClipEdits.Edit.MOVE, 700, 441);
        assertEquals(5733 / 441 * 441, snapped.start);
        assertEquals(4000, snapped.length);
        assertEquals(57_600_000L - 4000, ClipEdits.transform(clip, ClipEdits.Edit.MOVE, 99_000_000L, 0).start);
        // The left edge stops at the source's first frame and shifts the offset with it.
        Song.Clip left = ClipEdits.transform(clip, ClipEdits.Edit.LEFT, -3000, 0);
        assertEquals(4000, left.start);
        assertEquals(0, left.offset);
        assertEquals(5000, left.length);
        assertEquals(1, ClipEdits.transform(clip, ClipEdits.Edit.LEFT, 9000, 0).length);
        // The right edge stops at the source's last frame.
        Song.Clip right = ClipEdits.transform(clip, ClipEdits.Edit.RIGHT, 50_000, 0);
        assertEquals(9000, right.length);
        assertEquals(1000, right.offset);
    }

    @Test
    public void songEventsSnapshotsAndLimits() {
        Song song = Song.initial();
        song.tracks.get(2).notes.add(new Song.Note(40, 90, 0, 6000));
        song.tracks.get(4).notes.add(new Song.Note(40, 80, 6000, 9000));
        Song.Event[] events = song.events();
        assertEquals(4, events.length);
        assertEquals(2, events[0].channel);
        // At one frame the note-off comes before the next note-on.
        assertEquals(0, events[1].velocity);
        assertEquals(80, events[2].velocity);
        assertEquals(6000f, song.gridFrames(), 0f);

        Song copy = song.snapshot();
        song.tracks.get(0).clips.add(new Song.Clip("x", wave(10, .1f), 0, 0, 10));
        song.tracks.get(0).volume = .1f;
        song.bpm = 90;
        assertTrue(copy.tracks.get(0).clips.isEmpty());
        assertEquals(.85f, copy.tracks.get(0).volume, 0f);
        assertEquals(120, copy.bpm);
        assertEquals(4, copy.preparedEvents.length);

        Wave shared = wave(100, .1f);
        song.tracks.get(1).clips.add(new Song.Clip("y", shared, 0, 0, 100));
        song.tracks.get(1).clips.add(new Song.Clip("z", shared, 200, 0, 100));
        song.tracks.get(1).clips.add(new Song.Clip("s", new Wave(new float[50], new float[50]), 0, 0, 50));
        assertEquals(10 + 100 + 100, song.allocatedSamples());
        while (song.tracks.size() < Song.TRACK_LIMIT) song.addTrack("f", true, 0, 0);
        try {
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
        float[] out = new float[frames * 2];
        renderer.render(out, frames, true, false, true);
        return out;
    }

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
        assertEquals(.25f * .85f, render(song, 100, 1)[0], 1e-4f);
        song.tracks.get(1).mute = true;
        song.tracks.get(1).solo = false;
        assertEquals(.5f * .85f, render(song, 100, 1)[0], 1e-4f);
        song.master = .5f;
        assertEquals(.25f * .85f, render(song, 100, 1)[0], 1e-4f);
        song.tracks.get(0).pan = -1f;
        float[] hard = render(song, 100, 1);
        assertEquals(0f, hard[1], 0f);

        Renderer looping = new Renderer();
        song.loop = true;
        song.loopStart = 1000;
        song.loopEnd = 2000;
        looping.setSong(song);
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
        assertTrue(render(echo, 0, 12_001)[24_000] != 0f);
        echo.delay = 0f;
        assertEquals(0f, render(echo, 0, 12_001)[24_000], 0f);
        // The compressor lowers a loud steady signal; drive raises a quiet one.
        Song loud = two();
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
        byte[] digest = BankFiles.copyToCandidate(new ByteArrayInputStream(data), candidate, null);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), digest);
        String name = BankFiles.fileName(digest);
        assertTrue(name, name.matches("bank-[0-9a-f]{64}\\.sf2"));
        File stored = BankFiles.store(candidate, digest);
        assertEquals(new File(dir, name), stored);
        assertFalse(candidate.exists());
        assertArrayEquals(data, Files.readAllBytes(stored.toPath()));
        File again = new File(dir, "b.part");
        BankFiles.copyToCandidate(new ByteArrayInputStream(data), again, null);
        assertEquals(stored, BankFiles.store(again, digest));
        assertFalse("a cópia repetida some", again.exists());
        assertEquals(1, dir.list().length);
    }
}
