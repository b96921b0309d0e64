/*
 * Checks the Stage's building blocks without the activity: how PerformanceKeys merges controller
 * and touch notes, where StageRoutes sends a key, how KeyboardNotes names notes, how PatchBook
 * checks and keeps pads, how PerformanceRack shares, evicts and reports fonts, how Sf2Stream
 * handles a root key of −1, and how StageTone and StageEffects shape sound. The audio tests render
 * into interleaved stereo float buffers, two floats per frame, and measure them with the level,
 * crossings and peak helpers. The pitch and release checks treat 48000 frames as one second, so
 * 4800 frames are 100 ms.
 */
package com.bratetra.studiopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the Stage rests on. */
@RunWith(RobolectricTestRunner.class)
public class StageRulesTest {
    /**
     * A fresh folder for each test holds the banks and fonts that the test writes.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keysCountEverySourceAndRouteTheChordZone() {
        // Traced: controller 0 sends 60:90. The touch on 60 sends nothing, and neither does the
        // channel-0 release, because the other source still holds 60. Each controller press on 62
        // sends again, and key 200 sends nothing. releaseMidi then ends only the controller note
        // (62:0), and the touch release ends 60. releaseChannel(1) ends 64 but leaves 65, which is
        // held on channel 2.
        List<String> sent = new ArrayList<>();
        PerformanceKeys keys = new PerformanceKeys((note, velocity) -> sent.add(note + ":" + velocity));
        keys.controller(0, 60, 90);
        keys.touch(60, 100);
        keys.controller(0, 60, 0);
        keys.controller(3, 62, 80);
        keys.controller(3, 62, 70);
        keys.touch(200, 100);
        assertEquals(Arrays.asList("60:90", "62:80", "62:70"), sent);
        assertTrue(keys.onController(62));
        assertFalse(keys.onController(60));
        keys.releaseMidi();
        keys.touch(60, 0);
        assertEquals(Arrays.asList("60:90", "62:80", "62:70", "62:0", "60:0"), sent);
        keys.controller(1, 64, 100);
        keys.controller(2, 65, 100);
        keys.releaseChannel(1);
        assertEquals("64:0", sent.get(sent.size() - 1));
        assertTrue(keys.onController(65));

        // With the split at 48 the chord zone ends at 60. In FOLLOW mode, 59 goes to the chord and
        // 60 to the instrument. In DRUMS mode even 50, inside that span, reaches the instrument.
        assertEquals(60, StageRoutes.chordEnd(48));
        assertEquals(StageRoutes.Destination.CHORD, StageRoutes.destination(StageRoutes.Mode.FOLLOW, 48, 59));
        assertEquals(StageRoutes.Destination.INSTRUMENT, StageRoutes.destination(StageRoutes.Mode.FOLLOW, 48, 60));
        assertEquals(StageRoutes.Destination.INSTRUMENT, StageRoutes.destination(StageRoutes.Mode.DRUMS, 48, 50));

        // The octave is note / 12 − 1, so 60 is Dó4 and 127 (127 % 12 = 7) is Sol9. The first flag
        // gives letter names, and the second puts the flat name first: 46 reads Si♭2 / Lá♯2.
        assertEquals("Dó4", KeyboardNotes.played(60, false, false));
        assertEquals("C♯4 / D♭4", KeyboardNotes.played(61, true, false));
        assertEquals("Si♭2 / Lá♯2", KeyboardNotes.played(46, false, true));
        assertEquals("Sol9", KeyboardNotes.withOctave(127, false, false));
    }

    @Test
    public void padsAreCheckedSavedAndReadBack() throws Exception {
        // Each written file holds a single byte. setPad still accepts such a file, so these checks
        // are about place, extension and existence only.
        File root = folder.newFolder("banks");
        File bank = write(root, "bank-a.sf2"), other = write(root, "outro.SF2");
        File outside = write(folder.getRoot(), "fora.sf2"), text = write(root, "notas.txt");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PadTest", 0);
        // The stored book names each pad by a file inside the bank folder. On load the ../ entry
        // is dropped, so pad 1 reads back null, while the upper-case .SF2 entry survives.
        prefs.edit().putString("patch-book", "{\"pads\":[{\"file\":\"outro.SF2\",\"name\":\"Legado\"},"
                + "{\"file\":\"../fora.sf2\",\"name\":\"Fuga\"}]}").commit();
        PatchBook book = new PatchBook(root, prefs);
        assertEquals("Legado", book.pad(0).name);
        assertNull(book.pad(1));
        // Three files are refused: one outside the bank folder, a .txt, and one that doesn't
        // exist.
        assertFalse(book.setPad(2, outside, "Fora", 0, 1));
        assertFalse(book.setPad(2, text, "Texto", 0, 1));
        assertFalse(book.setPad(2, new File(root, "falta.sf2"), "Falta", 0, 1));
        assertTrue(book.setPad(2, bank, "Cordas", 0, 48));
        // PIANO.bank(1) is pad index 15, and ofBank maps that index back to the piano group.
        int drums = PatchBook.InstrumentGroup.PIANO.bank(1);
        assertEquals(15, drums);
        assertSame(PatchBook.InstrumentGroup.PIANO, PatchBook.InstrumentGroup.ofBank(drums));
        assertTrue(book.setPad(drums, other, "Kit", 128, 0));
        // Saving a new sound into the pad keeps the MIDI binding made with bindPad.
        assertTrue(book.bindPad(drums, "144:36:0:0"));
        assertTrue(book.setPad(drums, bank, "Piano", 0, 0));
        assertEquals("144:36:0:0", book.pad(drums).midi);
        book.remember(bank, "Meu banco");

        // The stored key is emptied before a second book is built. The pads, program, bank file,
        // binding and remembered banks must still come back, so they are kept beyond that key.
        prefs.edit().putString("patch-book", "{}").commit();
        PatchBook again = new PatchBook(root, prefs);
        assertEquals("Cordas", again.pad(2).name);
        assertEquals(48, again.pad(2).program);
        assertEquals(bank, again.bank(again.pad(2)));
        assertEquals("Legado", again.pad(0).name);
        assertEquals(drums, again.matchingPad("144:36:0:0"));
        assertEquals(bank, again.banks().get(0));
        // clearPad drops both the pad and its binding, and a third book shows the removal was
        // stored.
        assertTrue(again.clearPad(drums));
        assertEquals(-1, again.matchingPad("144:36:0:0"));
        assertNull(new PatchBook(root, prefs).pad(drums));
    }

    @Test
    public void rackCachesFontsEvictsIdleOnesAndReportsFailures() throws Exception {
        File root = folder.newFolder("rack");
        File a = copyBundled(root, "a.sf2"), b = copyBundled(root, "b.sf2");
        SoundFont[] used = new SoundFont[2];
        List<String> status = new ArrayList<>();
        // The callback records the font each part now plays. A failed load leaves null there, as
        // the last assert shows.
        PerformanceRack rack = new PerformanceRack((part, font, bank, program) -> used[part] = font, 2, 1);
        try {
            rack.select(0, a, 0, 0, ok -> status.add("a" + ok));
            settle(rack, status, 1);
            SoundFont first = used[0];
            rack.select(1, b, 0, 0, ok -> status.add("b" + ok));
            settle(rack, status, 2);
            // Part 0 already holds a, so when part 1 switches to a it must get the same loaded
            // object instead of a new parse.
            rack.select(1, a, 0, 24, ok -> status.add("a" + ok));
            settle(rack, status, 3);
            assertSame("a font in use is shared", first, used[1]);
            rack.select(0, b, 0, 0, ok -> status.add("b" + ok));
            settle(rack, status, 4);
            // After part 0 moves to b and part 1 is reset, no part uses a. update then lets the
            // rack evict it, so the next select loads a new object.
            rack.reset(1);
            rack.update();
            rack.select(1, a, 0, 0, ok -> status.add("a" + ok));
            settle(rack, status, 5);
            assertNotSame("the idle font was evicted and loaded again", first, used[1]);
            // Three selects in a row on part 0: by the time of the check, the two superseded ones
            // have reported nothing. The list gains a single faltafalse, and the failure leaves
            // part 0 without a font.
            rack.select(0, new File(root, "falta.sf2"), 0, 0, ok -> status.add("falta" + ok));
            rack.select(0, b, 0, 0, ok -> status.add("substituído" + ok));
            rack.select(0, new File(root, "falta.sf2"), 0, 0, ok -> status.add("falta" + ok));
            settle(rack, status, 6);
            assertEquals(Arrays.asList("atrue", "btrue", "atrue", "btrue", "atrue", "faltafalse"), status);
            assertNull(used[0]);
        } finally {
            rack.close();
        }
    }

    @Test
    public void aStreamedZoneWithRootKeyMinusOneKeepsTheSamplePitch() throws Exception {
        // The bank is read from a system path on the host machine.
        byte[] bank = Files.readAllBytes(new File("/usr/share/sounds/sf2/TimGM6mb.sf2").toPath());
        ByteBuffer data = ByteBuffer.wrap(bank).order(ByteOrder.LITTLE_ENDIAN);
        // The loop walks the 4-byte records of the first igen chunk: a short generator id, then a
        // short amount. It starts past the 8-byte chunk header and runs for the chunk's stated
        // size, setting every generator 58, the SF2 overriding root key, to −1.
        int igen = new String(bank, StandardCharsets.ISO_8859_1).indexOf("igen");
        for (int at = igen + 8; at < igen + 8 + data.getInt(igen + 4); at += 4) {
            if (data.getShort(at) == 58) data.putShort(at + 2, (short) -1);
        }
        File file = folder.newFile("raiz.sf2");
        Files.write(file.toPath(), bank);
        Sf2Stream sf2 = new Sf2Stream(file);
        // Each region must then fall back to its sample's own key: every region of preset 0 stays
        // above 20 instead of −1.
        for (Sf2Stream.Region region : sf2.regions(0)) assertTrue(region.originalKey > 20);
        sf2.close();
    }

    @Test
    public void organAndSynthVoicesFollowTheirControls() {
        StageTone tone = new StageTone();
        tone.note(69, 100);
        // A new StageTone stays silent until a kind is chosen.
        assertEquals(0f, level(tone, 4800), 0f);
        tone.kind(StageTone.Kind.ORGAN);
        tone.note(69, 100);
        float organ = level(tone, 4800);
        assertTrue(organ > .01f);
        // These are the drawbar defaults, put back later for the percussion check. Drawbar 2 is
        // the 8′ and drawbar 3 the 4′, as the pitch asserts show.
        int[] defaults = {8, 5, 8, 3, 1};
        for (int i = 0; i < 5; i++) tone.drawbar(i, 0);
        assertEquals(0f, level(tone, 4800), 0f);
        tone.drawbar(2, 8);
        // Up-crossings over 48000 frames count Hertz, so A4 (note 69) on the 8′ gives about 440.
        int plain = crossings(tone, 48000);
        assertEquals("8′ is the fundamental", 440, plain, 4);
        tone.drawbar(2, 0);
        tone.drawbar(3, 8);
        assertEquals("4′ is an octave up", 880, crossings(tone, 48000), 6);
        // 16383 is the top of the 14-bit bend and 8192 its centre. Two semitones above the 4′'s
        // 880 Hz is 880 × 2^(2/12) ≈ 988.
        tone.pitch(16383);
        assertEquals("the bend reaches two semitones", 988, crossings(tone, 48000), 8);
        tone.pitch(8192);
        tone.note(69, 0);
        // The 9600 frames let the released note die away before the next 480 are checked.
        level(tone, 9600);
        assertEquals(0f, level(tone, 480), 0f);
        for (int i = 0; i < 5; i++) tone.drawbar(i, defaults[i]);
        // The peak of a fresh note with percussion is compared with the same note after percussion
        // is off and the earlier voice has decayed.
        tone.percussion(true);
        tone.note(60, 100);
        float click = level(tone, 480);
        tone.note(60, 0);
        tone.percussion(false);
        level(tone, 9600);
        tone.note(60, 100);
        assertTrue("percussion adds a click", click > level(tone, 480) * 1.05f);
        // Controller 64 is the sustain pedal. While it is down, a note-off leaves the note
        // sounding; lifting it lets the note end.
        tone.control(64, 127);
        tone.note(60, 0);
        assertTrue("the pedal holds the note", level(tone, 9600) > .01f);
        tone.control(64, 0);
        level(tone, 9600);
        assertEquals(0f, level(tone, 480), 0f);

        tone.kind(StageTone.Kind.SYNTH);
        tone.waveform(0);
        tone.note(57, 100);
        float sine = level(tone, 9600);
        tone.waveform(3);
        float square = level(tone, 9600);
        assertTrue(square > sine * 1.1f);
        tone.cutoff(0);
        assertTrue("a low cutoff darkens and softens", level(tone, 9600) < square * .8f);
        tone.resonance(1);
        tone.cutoff(.3f);
        float resonant = level(tone, 9600);
        tone.resonance(0);
        assertTrue(resonant > level(tone, 9600) * 1.1f);
        // The asserts read the arguments as attack, decay, sustain and release. With sustain 0, a
        // held note falls silent once its decay ends.
        tone.envelope(2, 20, 0, 100);
        tone.note(57, 0);
        tone.note(57, 100);
        level(tone, 4800);
        assertEquals("sustain 0 ends a held note", 0f, level(tone, 480), .001f);
        tone.envelope(500, 20, 1, 100);
        tone.note(57, 0);
        level(tone, 9600);
        tone.note(57, 100);
        float early = level(tone, 4800);
        assertTrue("a slow attack rises", early < level(tone, 4800) * .8f);
        tone.note(57, 0);
        // 7200 frames are 150 ms, which is 1.5 × the 100 ms release; after that the voice must be
        // silent.
        level(tone, 7200);
        assertEquals("the release ends in 1.5 × its time", 0f, level(tone, 480), 0f);
    }

    @Test
    public void effectsPassDryAddChorusAndLetReverbDecay() {
        StageEffects effects = new StageEffects();
        // Each buffer holds 4800 stereo frames, and the source is a single impulse in frame 0.
        float[] source = new float[2 * 4800], target = new float[2 * 4800];
        source[0] = 1;
        source[1] = 1;
        target[0] = .5f;
        // process adds onto target: the 0.5 already there plus the dry 1 gives 1.5. With no effect
        // set, active() is false.
        effects.process(source, target, 4800);
        assertFalse(effects.active());
        assertEquals(1.5f, target[0], 0f);
        effects.chorus(1);
        Arrays.fill(target, 0);
        effects.process(source, target, 4800);
        assertTrue(effects.active());
        // The chorus copy lands between frames 600 and 1200 (17 ms is about 816 frames). Frames 2
        // to 600, after the dry impulse, stay silent.
        assertEquals(0f, peak(target, 2, 600), 0f);
        assertTrue("the chorus repeats the sound ~17 ms later", peak(target, 600, 1200) > .1f);
        effects.chorus(0);
        effects.reverb(1);
        Arrays.fill(target, 0);
        effects.process(source, target, 4800);
        float early = peak(target, 1, 4800);
        assertTrue(early > .1f);
        Arrays.fill(source, 0);
        // Twenty silent blocks, two seconds in all, must bring the reverb tail under 1% of its
        // first peak.
        for (int i = 0; i < 20; i++) {
            Arrays.fill(target, 0);
            effects.process(source, target, 4800);
        }
        assertTrue("the tail decays", peak(target, 0, 4800) < early * .01f);
    }

    /** The RMS of the second half of the next frames. */
    private static float level(StageTone tone, int frames) {
        // The sum covers indices frames to 2 × frames, the later half of the interleaved block,
        // and is divided by frames.
        float[] buffer = new float[frames * 2];
        tone.mix(buffer, frames);
        double sum = 0;
        for (int i = frames; i < frames * 2; i++) sum += buffer[i] * buffer[i];
        return (float) Math.sqrt(sum / frames);
    }

    /**
     * Retriggers A4 and throws away 4800 frames. It then counts left-channel samples (even
     * indices) that move from below zero to zero or above.
     */
    private static int crossings(StageTone tone, int frames) {
        tone.note(69, 0);
        tone.note(69, 100);
        float[] warm = new float[2 * 4800];
        tone.mix(warm, 4800);
        float[] buffer = new float[frames * 2];
        tone.mix(buffer, frames);
        int count = 0;
        for (int i = 1; i < frames; i++) if (buffer[2 * i - 2] < 0 && buffer[2 * i] >= 0) count++;
        return count;
    }

    private static float peak(float[] buffer, int from, int to) {
        float peak = 0;
        // from and to are frames, and both channels of each frame are checked.
        for (int i = from * 2; i < to * 2; i++) peak = Math.max(peak, Math.abs(buffer[i]));
        return peak;
    }

    private static File write(File root, String name) throws Exception {
        File file = new File(root, name);
        // A one-byte file is enough for checks on name and place.
        Files.write(file.toPath(), new byte[] {1});
        return file;
    }

    private static File copyBundled(File root, String name) throws Exception {
        File file = new File(root, name);
        // A full copy of the host's bank, so the rack parses a real font.
        Files.copy(new File("/usr/share/sounds/sf2/TimGM6mb.sf2").toPath(), file.toPath());
        return file;
    }

    private static void settle(PerformanceRack rack, List<String> status, int count) throws Exception {
        // Calls update every 10 ms, for up to 4 s, until count statuses have arrived. The final
        // update and size check catch any callback beyond count.
        for (int i = 0; i < 400 && status.size() < count; i++) {
            rack.update();
            Thread.sleep(10);
        }
        rack.update();
        assertEquals(count, status.size());
    }
}
