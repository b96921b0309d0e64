/*
 * Checks how rhythm files are identified, decoded and stored, using files built in memory by the
 * helpers at the end. smf writes a type-0 MIDI file with a tempo and one bar per marker, casm
 * appends a Yamaha CASM block to it, and ac7 writes a Casio AC7 file with its element data, mixer,
 * drum and other tables. Each decode goes through a RhythmFile in the temporary folder, which is
 * closed after use. Other tests drive Accompaniment with a one-note organ pattern over a real
 * SoundFont and measure single frequencies in its output, and exercise RhythmBank's capacity,
 * duplicates, quick slots and whole replacement.
 */
package com.bratetra.studiopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the rhythms rest on; the rhythm files are made here. */
@RunWith(RobolectricTestRunner.class)
public class RhythmTest {
    /**
     * Holds the temporary rhythm files; JUnit creates a fresh folder for each test and deletes it
     * afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filesAreKnownByContentThenByNameWithinTheirLimits() throws Exception {
        // Content decides before the extension: an SMF named .sty is still MIDI, and an AC7 named
        // .mid is still Casio.
        assertEquals("MIDI", decode(smf(90, new String[0], 9), "samba.sty").format);
        assertEquals("Casio AC7", decode(ac7(0, 33), "forro.mid").format);
        // Name and expected message prefix in pairs; three bytes match no format, so only the
        // extension chooses the error.
        String[] refused = {"a.ckf", "Para Casio CKF", "a.stl", "Esta versão precisa", "a.sty", "STY sem SFF", "a.txt", "Use um ritmo"};
        for (int i = 0; i < refused.length; i += 2) assertTrue(refused[i], error(new byte[] {1, 2, 3}, refused[i]).startsWith(refused[i + 1]));
        RhythmFile big = RhythmFile.temporary(folder.getRoot());
        // temporary has created exactly one file in the folder, so the first entry listed is that
        // file; it is grown to one byte past the limit.
        try (RandomAccessFile file = new RandomAccessFile(folder.getRoot().listFiles()[0], "rw")) {
            file.setLength(RhythmFile.LIMIT + 1L);
        }
        try {
            big.decode("grande.mid");
            fail();
        } catch (IOException e) {
            assertEquals("O ritmo excede 64 MB.", e.getMessage());
        }
        big.close();
        assertTrue(RhythmFile.candidate("X.AC7") && RhythmFile.candidate("b.midi") && !RhythmFile.candidate("a.zip"));
        // Both kinds of path separator, the U+202E control character and the extension are removed
        // from the title.
        assertEquals("Samba", RhythmFile.title("pasta\\sub/\u202eSamba.STY"));
        // The substring is empty, so the fallback title is returned.
        assertEquals("Ritmo importado", RhythmFile.title("dir/.sty".substring(4, 4)));
        // 90 characters plus the extension is cut down to 80 characters.
        assertEquals(80, RhythmFile.title("é".repeat(90) + ".mid").length());
    }

    @Test
    public void midiStylesTakeTheirMarkersTempoAndCasmRules() throws Exception {
        // The SFF1 bar gets no notes; every other marker gets one bar of notes on channels 0 and
        // 9, and Rótulo names no section.
        String[] marks = {"SFF1", "Main A", "Fill In AA", "Main B", "Fill In BA", "Ending A", "Rótulo"};
        // CASM gives channel 0, in Main A and Main B only, root 2 and Ctab quality 8.
        RhythmStyle yamaha = decode(casm(smf(100, marks, 0, 9), "Main A,Main B", 0, 2, 8), "estilo.sty");
        assertEquals("Yamaha SFF1", yamaha.format);
        assertEquals(100, yamaha.tempo);
        assertSame(RhythmStyle.Section.MAIN_A, yamaha.first);
        assertTrue(yamaha.has(RhythmStyle.Section.FILL_A) && yamaha.has(RhythmStyle.Section.ENDING));
        assertTrue("Fill In BA is the break when there is none", yamaha.has(RhythmStyle.Section.BREAK));
        assertFalse(yamaha.has(RhythmStyle.Section.FILL_BA));
        RhythmStyle.Pattern main = yamaha.get(RhythmStyle.Section.MAIN_B);
        // Each bar lasts 384 ticks, since the note-off delta 0x83 0x00 is 3 × 128 + 0.
        assertEquals(384, main.ticks);
        assertEquals(0, main.events[0].tick);
        RhythmStyle.Voice bass = main.voices[0];
        assertTrue(bass.followsChord);
        assertEquals(2, bass.root);
        assertEquals("Ctab quality 8 is minor", 3, bass.third);
        // The drum channel 9 is read with bank 128.
        assertEquals(128, main.voices[9].bank);
        // Fill In AA is not listed in Sdec, so its voice keeps a third of 4, not the minor 3.
        assertEquals(4, yamaha.get(RhythmStyle.Section.FILL_A).voices[0].third);

        // 300 bpm is above the limit, so the tempo is clamped to MAX_BPM.
        RhythmStyle plain = decode(smf(300, new String[0], 0), "solo.mid");
        assertEquals("MIDI", plain.format);
        assertEquals(Accompaniment.MAX_BPM, plain.tempo);
        assertTrue(plain.has(RhythmStyle.Section.MAIN_A));
        assertFalse(plain.get(RhythmStyle.Section.MAIN_A).voices[0].followsChord);
        // Only the V1CV3 marker text differs from a plain MIDI file, and it changes the reported
        // format.
        assertEquals("Korg Pa · MIDI", decode(smf(120, new String[] {"V1CV3"}, 10), "korg.mid").format);
        // The only bar is the SFF2 bar, which smf leaves without notes.
        assertEquals("Estilo Yamaha sem seções de acompanhamento válidas.", error(smf(120, new String[] {"SFF2"}, 0), "y.sty"));
        // With no channels, the bar is only a 384-tick empty text event, so it holds no notes.
        assertEquals("Nenhuma seção com notas foi encontrada.", error(smf(120, new String[] {"Main A"}), "vazio.mid"));
    }

    @Test
    public void casioStylesAreCheckedAndKeepTheirMixer() throws Exception {
        RhythmStyle style = decode(ac7(0, 33), "forro.ac7");
        assertEquals(150, style.tempo);
        assertTrue(style.has(RhythmStyle.Section.INTRO) && style.has(RhythmStyle.Section.MAIN_A));
        assertTrue("atom 0x11 maps slot 1 to Main B too", style.has(RhythmStyle.Section.MAIN_B));
        RhythmStyle.Pattern main = style.get(RhythmStyle.Section.MAIN_A);
        // The pattern's length comes from the AC7 element data, not from a MIDI division.
        assertEquals(768, main.ticks);
        assertEquals(128, main.voices[0].bank);
        assertEquals("the bass keeps its bank", 0, main.voices[1].bank);
        assertEquals("the bass keeps its program", 33, main.voices[1].program);
        assertTrue(main.voices[1].followsChord);
        // The same base atoms without the closing 0xFF 0 bytes.
        RhythmStyle open = decode(ac7(0, 33, new byte[] {2, 1, (byte) 150, 0x11, 2, 1, 0x11}), "sem-fim.ac7");
        assertTrue("base atoms may end at the first element", open.has(RhythmStyle.Section.MAIN_B));
        byte[] bytes = ac7(0, 33);
        String invalid = "Estrutura Casio AC7 inválida ou variante incompatível.";
        // Cutting 30 bytes leaves the final 26-byte OTHR table incomplete.
        assertEquals(invalid, error(java.util.Arrays.copyOf(bytes, bytes.length - 30), "corte.ac7"));
        // OTHR is 26 bytes and DRUM is 23, so 60 bytes from the end falls in the header of the
        // 20-byte MIXR table.
        bytes[bytes.length - 60] = 'X';
        assertEquals(invalid, error(bytes, "mixer.ac7"));
        // 27 bytes is shorter than the 28-byte AC7 header.
        assertEquals(invalid, error(java.util.Arrays.copyOf(bytes, 27), "curto.ac7"));
    }

    @Test
    public void sectionsMoveThroughFillsAndEndingsWhileChordsRepitch() throws Exception {
        EnumMap<RhythmStyle.Section, RhythmStyle.Pattern> parts = new EnumMap<>(RhythmStyle.Section.class);
        for (RhythmStyle.Section section : new RhythmStyle.Section[] {RhythmStyle.Section.INTRO, RhythmStyle.Section.MAIN_A,
                RhythmStyle.Section.FILL_AB, RhythmStyle.Section.MAIN_B, RhythmStyle.Section.FILL_B, RhythmStyle.Section.ENDING}) {
            parts.put(section, organ());
        }
        RhythmStyle style = new RhythmStyle("Teste", 96, 240, parts);
        assertSame(RhythmStyle.Section.MAIN_A, style.first);
        // The fill between two mains is named after both of them.
        assertSame(RhythmStyle.Section.FILL_AB, style.transition(RhythmStyle.Section.MAIN_A, RhythmStyle.Section.MAIN_B));
        // The intro has no fill of its own, so the fill of the target main is used.
        assertSame(RhythmStyle.Section.FILL_B, style.transition(RhythmStyle.Section.INTRO, RhythmStyle.Section.MAIN_B));
        // No Fill BA pattern was given, so this move has no transition.
        assertNull(style.transition(RhythmStyle.Section.MAIN_B, RhythmStyle.Section.MAIN_A));
        // Main C is absent, so the default main is Main A.
        assertSame(RhythmStyle.Section.MAIN_A, style.defaultMain(RhythmStyle.Section.MAIN_C));
        // Marker lookup ignores case and accepts both underscore and hyphen.
        assertSame(RhythmStyle.Section.FILL_BA, RhythmStyle.Section.fromMarker("fill_in-ba"));

        // An absolute system path to the bank, unlike the path used in NativeLibrariesTest.
        try (SoundFont font = new SoundFont(new File("/usr/share/sounds/sf2/TimGM6mb.sf2"), 48000)) {
            Accompaniment band = new Accompaniment();
            band.useFont(font);
            band.style(style);
            band.tempo(240);
            band.section(RhythmStyle.Section.INTRO);
            assertTrue(band.start());
            // At 240 bpm a 4-beat bar is 1 s, or 48000 frames, so 50000 frames cross exactly one
            // bar boundary.
            float[] bar = new float[2 * 50000];
            band.mix(bar, 50000);
            assertSame("after the intro, the main", RhythmStyle.Section.MAIN_A, band.section());
            // Without a chord, voices that follow chords stay silent, so the RMS is exactly 0.
            assertEquals("no chord, no accompaniment", 0, level(bar, 0), 0);
            chord(band, 60, 64, 67);
            float[] block = listen(band);
            // The organ plays E4 (64); 329.6 Hz is E and 349.2 Hz is F.
            assertTrue("C major keeps the recorded E", level(block, 329.6) > 3 * level(block, 349.2));
            band.section(RhythmStyle.Section.MAIN_B);
            // The change is only queued and takes effect at the next bar.
            assertSame(RhythmStyle.Section.MAIN_B, band.queued());
            band.mix(bar, 50000);
            assertSame("two mains are bridged by their fill", RhythmStyle.Section.FILL_AB, band.section());
            chord(band, 62, 65, 69);
            block = listen(band);
            // With a D minor chord, the recorded E, the third above C, becomes F, the minor third
            // above D.
            assertTrue("D minor moves E to F", level(block, 349.2) > 3 * level(block, 329.6));
            band.transposeChord(2);
            block = listen(band);
            // The chord moves to E minor, so the same third sounds as G at 392 Hz.
            assertTrue("two semitones up: E minor, G", level(block, 392) > 3 * level(block, 349.2));
            band.mix(bar, 50000);
            assertSame(RhythmStyle.Section.MAIN_B, band.section());
            band.drumsOnly(true);
            chord(band, 60, 64, 67);
            assertEquals("drums only silences the melody", 0, level(listen(band), 0), 1e-4);
            band.drumsOnly(false);
            // Turning drums-only off does not bring back the chord that was held before.
            assertEquals("and needs a new chord after", 0, level(listen(band), 0), 1e-4);
            band.section(RhythmStyle.Section.ENDING);
            band.mix(bar, 50000);
            // The first bar reaches the ending and the second plays it out; afterwards the section
            // reads as the last main again.
            band.mix(bar, 50000);
            assertFalse("the ending stops", band.playing());
            assertSame(RhythmStyle.Section.MAIN_B, band.section());
        }
    }

    @Test
    public void theBankKeepsOneHundredRhythmsTenSlotsAndReplacesWhole() throws Exception {
        // The bank is built on the Robolectric application context.
        RhythmBank bank = new RhythmBank(RuntimeEnvironment.getApplication());
        long[] ids = new long[RhythmBank.CAPACITY];
        // Each rhythm has its own tempo, 40 + i, so no two files are alike.
        for (int i = 0; i < ids.length; i++) ids[i] = store(bank, "R" + (100 + i), smf(40 + i, new String[0], 9)).id;
        try {
            // The 101st distinct rhythm must be refused.
            store(bank, "Demais", smf(200, new String[0], 9));
            fail();
        } catch (RhythmBank.Full e) {
            assertEquals("Banco geral cheio (100 ritmos).", e.getMessage());
        }
        // These bytes are the same as R101's, so the stored entry is returned under its own id,
        // and nothing is added despite the new name.
        RhythmBank.Saved again = store(bank, "Outro nome", smf(41, new String[0], 9));
        assertEquals(ids[1], again.id);
        assertFalse(again.added);
        RhythmBank.Catalog catalog = bank.catalog();
        assertEquals(100, catalog.entries.size());
        // The first ten rhythms added fill the ten quick slots in order.
        assertEquals(10, catalog.quickSize);
        assertEquals(ids[9], catalog.slot(9).id);
        // Putting ids[50] into slot 0 takes the slot away from ids[0].
        bank.slot(0, ids[50]);
        assertEquals(-1, bank.catalog().find(ids[0]).slot);
        assertEquals(ids[50], bank.catalog().slot(0).id);
        // Removing a rhythm also clears the quick slot that held it.
        bank.remove(ids[50]);
        assertNull(bank.catalog().slot(0));
        assertEquals(99, bank.catalog().entries.size());
        assertEquals(42, bank.read(ids[2], "R102", folder.getRoot()).tempo);
        // The writer reports failure after storing a file, so the bank keeps all 99 entries.
        assertFalse(bank.replace(writer -> load(writer, smf(250, new String[0], 9)) && false));
        assertEquals(99, bank.catalog().entries.size());
        // Tempo 250 is new, and tempo 42 matches R102, which keeps its id and slot 2.
        assertTrue(bank.replace(writer -> load(writer, smf(250, new String[0], 9), smf(42, new String[0], 9))));
        catalog = bank.catalog();
        assertEquals(2, catalog.entries.size());
        assertEquals("the kept rhythm keeps its button", ids[2], catalog.slot(2).id);
        assertEquals("the new rhythm takes the free button", "Novo", catalog.slot(0).name);
        try {
            // R103 was not among the replacement files, so it is gone.
            bank.read(ids[3], "R103", folder.getRoot());
            fail();
        } catch (IOException e) {
            assertEquals("O ritmo não está no banco geral.", e.getMessage());
        }
        bank.close();
    }

    private RhythmBank.Saved store(RhythmBank bank, String name, byte[] bytes) throws IOException {
        try (RhythmFile file = file(bytes)) {
            // Decodes the file under the name plus .mid before adding it to the bank.
            return bank.add(name, file, file.decode(name + ".mid"));
        }
    }

    /**
     * Stores every file under the name Novo, stopping at the first IOException and returning
     * false.
     */
    private boolean load(RhythmBank.Writer writer, byte[]... files) {
        for (byte[] bytes : files) {
            try (RhythmFile file = file(bytes)) {
                writer.store("Novo", file, file.decode("novo.mid"));
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * The caller owns the returned file and must close it.
     */
    private RhythmFile file(byte[] bytes) throws IOException {
        RhythmFile file = RhythmFile.temporary(folder.getRoot());
        file.copy(new ByteArrayInputStream(bytes));
        return file;
    }

    private RhythmStyle decode(byte[] bytes, String name) throws IOException {
        try (RhythmFile file = file(bytes)) {
            return file.decode(name);
        }
    }

    /**
     * Returns aceito when decoding succeeds, so an assertion on an expected message fails and
     * shows that word.
     */
    private String error(byte[] bytes, String name) {
        try {
            decode(bytes, name);
            return "aceito";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /**
     * Only channel 0 has a voice, and E4 sounds for 380 of the 384 ticks.
     */
    private static RhythmStyle.Pattern organ() {
        RhythmStyle.Voice[] voices = new RhythmStyle.Voice[16];
        voices[0] = new RhythmStyle.Voice(0, 19, 127, 64, true, true, 0, 4, 7, 0);
        ArrayList<MidiFile.Message> events = new ArrayList<>();
        events.add(new MidiFile.Message(0, 0x90, 64, 100));
        events.add(new MidiFile.Message(380, 0x80, 64, 0));
        return new RhythmStyle.Pattern(384, 4, 4, voices, events);
    }

    private static void chord(Accompaniment band, int... keys) {
        band.resetKeys();
        for (int key : keys) band.key(key, 100);
    }

    /**
     * The first 0.2 s block is thrown away, so the block returned comes after the change has
     * settled.
     */
    private static float[] listen(Accompaniment band) {
        float[] block = new float[2 * 9600];
        band.mix(block, 9600);
        block = new float[2 * 9600];
        band.mix(block, 9600);
        return block;
    }

    /** The left channel's level at a frequency, or its RMS for 0. */
    private static double level(float[] block, double hz) {
        // A single bin of a discrete Fourier transform; for 0 Hz, re sums the squared samples
        // instead.
        double re = 0, im = 0;
        int frames = block.length / 2;
        for (int i = 0; i < frames; i++) {
            // The sample rate is taken to be 48 kHz.
            double angle = 2 * Math.PI * hz * i / 48000;
            re += block[2 * i] * (hz == 0 ? block[2 * i] : Math.cos(angle));
            im += hz == 0 ? 0 : block[2 * i] * Math.sin(angle);
        }
        return hz == 0 ? Math.sqrt(re / frames) : Math.hypot(re, im) / frames;
    }

    /** A type-0 SMF at division 96: the tempo, then a bar per marker where each channel holds a note (9 a kick). */
    static byte[] smf(int bpm, String[] markers, int... channels) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Microseconds per quarter note, for example 60000000 / 90 = 666666.
        int micros = 60000000 / bpm;
        // Set-tempo meta event 0xFF 0x51 with a 3-byte big-endian value.
        track.writeBytes(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (micros >> 16), (byte) (micros >> 8), (byte) micros});
        // At least one bar is written even when there are no markers.
        int bars = Math.max(1, markers.length);
        for (int bar = 0; bar < bars; bar++) {
            if (bar < markers.length) {
                byte[] text = markers[bar].getBytes(StandardCharsets.ISO_8859_1);
                // Marker meta event 0xFF 0x06, with the text length written as one byte.
                track.writeBytes(new byte[] {0, (byte) 0xFF, 0x06, (byte) text.length});
                track.writeBytes(text);
            }
            // A marker starting with SFF gets a bar that holds no notes.
            if (bar < markers.length && markers[bar].startsWith("SFF")) continue;
            for (int channel : channels) {
                // Program 0 and note 36 on channel 9; program 19 and note 48 on every other
                // channel.
                track.writeBytes(new byte[] {0, (byte) (0xC0 | channel), (byte) (channel == 9 ? 0 : 19)});
                track.writeBytes(new byte[] {0, (byte) (0x90 | channel), (byte) (channel == 9 ? 36 : 48), 100});
            }
            for (int i = 0; i < channels.length; i++) {
                // Only the first note-off carries the 384-tick delta, so all the channels end
                // together.
                track.writeBytes(i == 0 ? new byte[] {(byte) 0x83, 0x00} : new byte[] {0});
                track.writeBytes(new byte[] {(byte) (0x80 | channels[i]), (byte) (channels[i] == 9 ? 36 : 48), 0});
            }
            // With no channels, an empty text event 384 ticks later still moves time on by one
            // bar.
            if (channels.length == 0) track.writeBytes(new byte[] {(byte) 0x83, 0x00, (byte) 0xFF, 0x01, 0});
        }
        track.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header chunk of length 6, format 0, one track and division 96.
        out.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'});
        out.writeBytes(be(track.size()));
        out.writeBytes(track.toByteArray());
        return out.toByteArray();
    }

    /** A CASM block after the SMF: for these sections, a channel's root and chord quality. */
    static byte[] casm(byte[] smf, String sections, int channel, int root, int quality) {
        // A 22-byte Ctab with only offsets 0, 9, 18 and 19 set; every other byte stays zero.
        byte[] ctab = new byte[22];
        ctab[0] = (byte) channel;
        ctab[9] = (byte) channel;
        ctab[18] = (byte) root;
        ctab[19] = (byte) quality;
        // Sdec then Ctab inside CSEG inside CASM, each chunk with a big-endian length.
        byte[] cseg = concat(chunk("Sdec", sections.getBytes(StandardCharsets.US_ASCII)), chunk("Ctab", ctab));
        return concat(smf, chunk("CASM", chunk("CSEG", cseg)));
    }

    /** A Casio AC7 at 150 bpm: intro and main (and Main B by atom 0x11), two bars of a kick and a mixed bass note. */
    static byte[] ac7(int bank, int program) {
        return ac7(bank, program, new byte[] {2, 1, (byte) 150, 0x11, 2, 1, 0x11, (byte) 0xFF, 0});
    }

    /** The same with the given base atoms. */
    static byte[] ac7(int bank, int program, byte[] base) {
        byte[] element = concat("ELMT".getBytes(StandardCharsets.US_ASCII), new byte[] {33, 0,
                1, 1, 0x22, 6, 1, 2, 7, 1, 2, 0x20, 4, 0, (byte) 0x80, 0, (byte) 0x80,
                0x21, 4, (byte) 0xFF, (byte) 0xFF, 0, (byte) 0x80, 0x22, 2, 0x00, 0x01, (byte) 0xFF, 0});
        // The element table's 7 header bytes and two 4-byte offsets come before the base atoms, so
        // the first element starts at 15 + base.length.
        int styles = 7 + 8 + base.length;
        byte[] ts = concat(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x07, (byte) (styles + 2 * element.length), 0, 2},
                le(styles), le(styles + element.length), base, element, element);
        // The tables follow the 28-byte header and the element data, each placed directly after
        // the one before.
        int mixoff = 28 + ts.length;
        byte[] mixer = table("MIXR", mixoff, new byte[] {(byte) bank, (byte) program, 100, 64, 0, 0});
        int druoff = mixoff + mixer.length;
        byte[] drums = table("DRUM", druoff, new byte[] {0, 36, 100, 96, 36, 0, 0, (byte) 0xFC, 0});
        int othoff = druoff + drums.length;
        byte[] others = table("OTHR", othoff, new byte[] {0, 0, 0, 0, 48, 100, (byte) 200, 48, 0, 0, (byte) 0xFC, 0});
        int size = othoff + others.length;
        // AC07, the total size, four offsets with the element data at 28, and 4 zero bytes make up
        // the 28-byte header.
        return concat("AC07".getBytes(StandardCharsets.US_ASCII), le(size), le(28), le(mixoff), le(druoff), le(othoff),
                new byte[4], ts, mixer, drums, others);
    }

    private static byte[] table(String tag, int at, byte[] entry) {
        // 14 header bytes (tag, length, a 16-bit count of 1 and the entry's offset), then the
        // single entry.
        return concat(tag.getBytes(StandardCharsets.US_ASCII), le(14 + entry.length), new byte[] {1, 0}, le(at + 14), entry);
    }

    private static byte[] chunk(String tag, byte[] data) {
        return concat(tag.getBytes(StandardCharsets.US_ASCII), be(data.length), data);
    }

    private static byte[] be(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static byte[] le(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
