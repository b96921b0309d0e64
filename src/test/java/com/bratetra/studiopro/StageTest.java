/*
 * Drives the Stage screen end to end under Robolectric. Each test opens the studio through
 * Screens, clicks Palco, and then works the app through the words and descriptions on its views,
 * accessibility actions on DigitalControls, and touches on the stage piano. Sound is judged by the
 * playback peak through Screens.steady, so each press or control change is followed by a wait
 * before its effect is read. Imports go through a picker answered with URIs from the nested
 * Documents provider, which serves files written into a temporary folder. The controller field and
 * the static Documents.root are shared between a test and its teardown.
 */
package com.bratetra.studiopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Stage's jobs through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StageTest {
    /**
     * Set by stage() and by tests that restart the app; teardown destroys whichever activity it
     * holds last.
     */
    private ActivityController<MainActivity> controller;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        // The provider's folder is static, so it is cleared here; doc() then makes and registers a
        // new one in the next test.
        Documents.root = null;
    }

    @Test
    public void padsAreSavedPlayedSteppedClearedAndKeptWithTheTrialsBanks() throws Exception {
        MainActivity app = stage();
        // Two copies of the bundled font go into the bank folder under names of the same pattern.
        // Only the first is remembered as a trial bank, and the asserted list offers only it for a
        // pad, besides the bundled font.
        File allowed = new File(app.banks, "bank-" + "a".repeat(64) + ".sf2");
        File refused = new File(app.banks, "bank-" + "b".repeat(64) + ".sf2");
        Files.copy(app.bundled.toPath(), allowed.toPath());
        Files.copy(app.bundled.toPath(), refused.toPath());
        app.license.rememberTrialBank(allowed, "Permitido");
        app.patchBook.remember(allowed, "Permitido");
        app.patchBook.remember(refused, "Recusado");

        Screens.find(app, "Memória 1").performLongClick();
        AlertDialog banks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("TimGM6mb • General MIDI", "Permitido"), Arrays.asList(items(banks)));
        choose(app, banks, "Permitido");
        // Items begin with bank:program. The trailing space ends the number, so the prefix can't
        // also match a longer one.
        choose(app, ShadowAlertDialog.getLatestAlertDialog(), "0:19 ");
        assertEquals(19, app.patchBook.pad(0).program);
        Screens.find(app, "Piano 2").performLongClick();
        choose(app, ShadowAlertDialog.getLatestAlertDialog(), "TimGM6mb");
        choose(app, ShadowAlertDialog.getLatestAlertDialog(), "0:0 ");
        // Long-pressing Piano 2 saves into the piano group's pad at PIANO.bank(1).
        int piano = PatchBook.InstrumentGroup.PIANO.bank(1);
        assertEquals(0, app.patchBook.pad(piano).program);

        // Bank B's first memory is empty, so the status starts with Vazio. Back on bank A, the
        // label names the pad and its layer.
        Screens.click(app, "Banco B");
        Screens.click(app, "Memória 1");
        assertTrue(status(app).startsWith("Vazio"));
        Screens.click(app, "Banco A");
        Screens.click(app, "Memória 1");
        assertTrue(text(app, "A1 · ").getText().toString().endsWith("Camada 1"));
        assertTrue("the pad sounds", sounds(app, 72));
        release(app);
        // Próximo and anterior timbre step between the saved pads: from A1 to the Piano 2 pad and
        // back.
        Screens.click(app, "Próximo timbre");
        assertTrue(text(app, "Piano 2 · ") != null);
        Screens.click(app, "Timbre anterior");
        assertTrue(text(app, "A1 · ") != null);

        Screens.find(app, "Memória 1").performLongClick();
        AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
        // The long-press menu on a saved pad ends with Limpar.
        assertEquals("Limpar", items(clear)[items(clear).length - 1]);
        choose(app, clear, "Limpar");
        assertNull(app.patchBook.pad(0));

        // A restart reads the pads again: the cleared pad stays empty, and the piano group still
        // plays its saved pad.
        controller.pause().stop().destroy();
        app = stage();
        assertNull(app.patchBook.pad(0));
        Screens.click(app, "Grupo Piano");
        assertTrue("a group plays its saved pad", text(app, "Piano 2 · ") != null);
    }

    @Test
    public void layersSoundTogetherAndTheSelectedTrackJoins() throws Exception {
        controller = Screens.studio();
        MainActivity app = controller.get();
        Screens.settle(app);
        // Organs (16..19) hold their sound while the audio thread runs ahead of real time.
        for (int i = 0; i < 3; i++) app.patchBook.setPad(i, app.bundled, "Timbre " + i, 0, 16 + i);
        // Track 4 gets an organ program too, and the change is pushed to playback for the
        // layer-track check at the end.
        app.song.tracks.get(4).program = 19;
        app.playback.update(app.song.snapshot());
        Screens.click(app, "Palco");
        // In layer mode, a Camada click picks a layer and the next Memória click fills it, so the
        // three layers get the three organ pads; the later label Camada 3 · Timbre 2 confirms
        // this.
        Screens.click(app, "Camadas");
        Screens.click(app, "Memória 1");
        Screens.click(app, "Camada 2");
        Screens.click(app, "Memória 2");
        Screens.click(app, "Camada 3");
        Screens.click(app, "Memória 3");
        assertTrue(sounds(app, 72));
        release(app);
        // Two clicks each on layers 1 and 2 leave layer 3 alone, as its label and sound show. Two
        // clicks on layer 3 leave no layer sounding.
        Screens.click(app, "Camada 1");
        Screens.click(app, "Camada 1");
        Screens.click(app, "Camada 2");
        Screens.click(app, "Camada 2");
        assertTrue(text(app, "Camada 3 · Timbre 2") != null);
        assertTrue("layer 3 alone sounds in layer mode", sounds(app, 72));
        release(app);
        Screens.click(app, "Camada 3");
        Screens.click(app, "Camada 3");
        assertEquals("every layer is off", 0f, held(app, 72), 0f);
        release(app);
        // Layer mode is left, track 4 is selected, and layer mode is entered again; the selected
        // MIDI track then sounds as a layer. Leaving layer mode again makes key 72 silent.
        Screens.click(app, "Camadas");
        app.timeline.selected = 4;
        Screens.click(app, "Camadas");
        assertTrue("the selected MIDI track joins as the layer track", sounds(app, 72));
        release(app);
        Screens.click(app, "Camadas");
        assertEquals(0f, held(app, 72), 0f);
        release(app);
    }

    @Test
    public void organAndSynthControlsChangeTheSound() throws Exception {
        MainActivity app = stage();
        // Órgão switches the stage to the organ. Setting every drawbar to 0 must give silence, and
        // the 8′ alone must sound.
        Screens.click(app, "Órgão");
        assertTrue(held(app, 60) > 0);
        for (String bar : StageTone.DRAWBARS) set(app, bar, 0);
        assertEquals("all drawbars in is silence", 0f, Screens.steady(app), 0f);
        set(app, "8′", 8);
        assertTrue(Screens.steady(app) > 0);
        // Rotor and Percussão change the organ without silencing it, and the rotor button then
        // reads Lento.
        Screens.click(app, "Rotor");
        Screens.click(app, "Percussão");
        assertTrue(text(app, "Rotor: Lento") != null && Screens.steady(app) > 0);
        release(app);

        Screens.click(app, "Synth");
        // Synth replaces the organ controls, so no 8′ drawbar is found.
        assertNull(Screens.find(app, "8′"));
        set(app, "Sustain", 100);
        set(app, "Cutoff", 100);
        // With sustain full, the peak of a held 57 is taken with the cutoff open and compared once
        // the cutoff is closed.
        float open = held(app, 57);
        set(app, "Cutoff", 0);
        float closed = Screens.steady(app);
        assertTrue("a low cutoff softens", closed < open * .8f);
        // The wave button's label changes with each click. The peak after the first click must
        // exceed the one after the second by 15%.
        Screens.click(app, "Onda: Serra");
        float square = Screens.steady(app);
        Screens.click(app, "Onda: Quadrada");
        assertTrue("the wave changes the tone", square > Screens.steady(app) * 1.15f);
        set(app, "Cutoff", 30);
        float plain = Screens.steady(app);
        set(app, "Ressonância", 100);
        assertTrue("resonance lifts the cutoff", Screens.steady(app) > plain * 1.1f);
        set(app, "Decay", 5);
        set(app, "Sustain", 0);
        release(app);
        held(app, 57);
        assertEquals("sustain 0 ends the held note", 0f, Screens.steady(app), .002f);
        release(app);
    }

    @Test
    public void keyboardTransposesNamesSustainsMutesAndSendsChordsBelowTheSplit() throws Exception {
        MainActivity app = stage();
        Screens.click(app, "Órgão");
        held(app, 60);
        release(app);
        // After a key is played its name shows on the keyboard: Dó4 for 60 by default.
        assertEquals("Dó4", text(app, "Dó4").getText().toString());
        // C/Dó switches to letter names, and Transpor + raises the played note a semitone, so key
        // 60 shows C♯4 / D♭4. ♯/♭ then swaps which name comes first.
        Screens.click(app, "C/Dó");
        Screens.click(app, "Transpor +");
        held(app, 60);
        release(app);
        assertTrue(text(app, "C♯4 / D♭4") != null);
        Screens.click(app, "♯/♭");
        assertTrue(text(app, "D♭4 / C♯4") != null);
        Screens.click(app, "Transpor −");
        // With the transpose undone, Oitava + puts the keyboard's base at 60, and key 72 is named
        // C5 (72 / 12 − 1 = 5).
        Screens.click(app, "Oitava +");
        assertEquals(60, app.stage.piano.base);
        held(app, 72);
        release(app);
        assertTrue(text(app, "C5") != null);
        Screens.click(app, "Oitava −");

        set(app, "Velocidade", 127);
        // At velocity 40 the peak must be under half the peak at 127.
        float loud = held(app, 72);
        release(app);
        set(app, "Velocidade", 40);
        assertTrue(held(app, 72) < loud * .5f);
        set(app, "Pitch", 16383);
        set(app, "Mod", 127);
        assertTrue(Screens.steady(app) > 0);
        release(app);
        set(app, "Pitch", 8192);
        // With Sustain on, a released key keeps sounding; turning it off silences it. With Teclado
        // off, no key plays.
        Screens.click(app, "Sustain");
        held(app, 72);
        release(app);
        assertTrue("sustain holds the released key", Screens.steady(app) > 0);
        Screens.click(app, "Sustain");
        assertEquals(0f, Screens.steady(app), 0f);
        Screens.click(app, "Teclado");
        assertEquals("the keyboard is off", 0f, held(app, 72), 0f);
        release(app);
        Screens.click(app, "Teclado");

        // In the Seguir chord mode, key 48 goes to the rhythm. No rhythm is running, so it is
        // silent, while 60 above it plays the instrument.
        Screens.click(app, "Acordes");
        assertTrue(text(app, "Acordes: Seguir") != null);
        assertEquals("the chord zone goes to the rhythm", 0f, held(app, 48), 0f);
        release(app);
        assertTrue(held(app, 60) > 0);
        release(app);

        // adjustZoom is called with 2 between the two Zoom clicks. The result must exceed 1.5 and
        // read the same after a restart.
        Screens.click(app, "Zoom");
        app.stage.piano.adjustZoom(2);
        Screens.click(app, "Zoom");
        float zoom = app.stage.piano.zoom();
        assertTrue(zoom > 1.5f);
        controller.pause().stop().destroy();
        app = stage();
        assertEquals("the zoom is kept", zoom, app.stage.piano.zoom(), 1e-4f);
    }

    @Test
    public void sustainAndModStayThroughAKindTheKeyboardPowerAndANewPad() throws Exception {
        MainActivity app = stage();
        // Two organ pads, for the pad switch at the end.
        for (int i = 0; i < 2; i++) app.patchBook.setPad(i, app.bundled, "Timbre " + i, 0, 16 + i);
        // Sustain and Mod are set once. sustains checks after each later change of kind, power and
        // pad that a released key still sounds.
        Screens.click(app, "Sustain");
        set(app, "Mod", 100);
        Screens.click(app, "Órgão");
        assertTrue("after Órgão", sustains(app));
        Screens.click(app, "Teclado");
        Screens.click(app, "Teclado");
        assertTrue("after Teclado off and on", sustains(app));
        Screens.click(app, "SF2");
        Screens.click(app, "Memória 1");
        // The result after the first pad is not checked. After the second pad the key must hold,
        // and the live layer must carry the Mod value, read from the renderer's private fields.
        sustains(app);
        Screens.click(app, "Memória 2");
        assertTrue("after a second pad", sustains(app));
        Object renderer = Screens.field(app.playback, "renderer"), layer = ((Object[]) Screens.field(renderer, "liveFonts"))[0];
        assertEquals("the new pad's Mod", 100, ((int[]) Screens.field(layer, "modulation"))[0]);
    }

    @Test
    public void rhythmsComeFromFilesZipsAndFoldersAndANewBankOnlyWhenComplete() throws Exception {
        MainActivity app = stage();
        // RhythmTest builds the files: MIDI files with section names, a style that wraps one, an
        // AC7, and a one-byte file.
        byte[] samba = RhythmTest.smf(100, new String[] {"Main A", "Main B"}, 9);
        Uri[] files = {doc("f/Samba.mid", samba), doc("f/Valsa.sty", RhythmTest.casm(RhythmTest.smf(90, new String[] {"SFF1", "Main A"}, 0), "Main A", 0, 2, 8)),
                doc("f/Forro.ac7", RhythmTest.ac7(0, 33)), doc("f/Ruim.ckf", new byte[] {1}), doc("f/notas.txt", new byte[] {1}),
                doc("f/pacote.zip", zip("Rock.mid", RhythmTest.smf(130, new String[0], 9), "x/Samba.mid", samba, "leia.txt", new byte[] {1}))};
        pick(app, "Importar ritmos", files);
        // Counted: Samba.mid, Valsa.sty, Forro.ac7 and the zip's Rock.mid are saved (4). The zip's
        // x/Samba.mid matches the Samba already saved (1). Ruim.ckf and notas.txt are refused,
        // each with a reason (2), while the zip's leia.txt appears in no count.
        assertEquals("4 ritmos salvos · 1 já estava no banco · 2 recusados\nRuim.ckf — Para Casio CKF, use uma cópia do ritmo "
                + "em AC7 ou MIDI.\nnotas.txt — Use um ritmo Yamaha SFF1/SFF2, Casio AC7 ou MIDI.", status(app));
        // A folder import goes into subfolders: sub/Bossa.mid is saved and Samba is already in the
        // bank. The ._Samba.mid file appears in no count.
        doc("p/sub/Bossa.mid", RhythmTest.smf(70, new String[0], 9));
        doc("p/Samba.mid", samba);
        doc("p/._Samba.mid", new byte[] {0, 5, 22, 7});
        pick(app, "Importar pasta", DocumentsContract.buildTreeDocumentUri("stage.docs", "p"));
        assertEquals("1 ritmo salvo · 1 já estava no banco", status(app));
        doc("n/Xote.mid", RhythmTest.smf(140, new String[0], 9));
        doc("n/Ruim.ckf", new byte[] {1});
        // With Ruim.ckf refused, the new bank doesn't replace the old one, which keeps its five
        // rhythms.
        pick(app, "Novo banco de ritmos", DocumentsContract.buildTreeDocumentUri("stage.docs", "n"));
        assertEquals("1 ritmo no novo banco · 1 recusado O banco anterior foi mantido.\nRuim.ckf — Para Casio CKF, use uma "
                + "cópia do ritmo em AC7 ou MIDI.", status(app));
        assertEquals(5, app.stage.catalog.entries.size());
        // Once the bad file is gone and Samba is added, the new bank takes over with its two
        // rhythms.
        new File(Documents.root, "n/Ruim.ckf").delete();
        doc("n/Samba.mid", samba);
        pick(app, "Novo banco de ritmos", DocumentsContract.buildTreeDocumentUri("stage.docs", "n"));
        assertEquals("2 ritmos no novo banco", status(app));
        assertEquals("Samba", app.stage.catalog.entries.get(0).name);
        assertEquals("Xote", app.stage.catalog.entries.get(1).name);
    }

    @Test
    public void rhythmsAreListedChosenPutOnQuickButtonsAndRemoved() throws Exception {
        MainActivity app = stage();
        // The three imports take quick buttons 1 to 3, so the list item for Xote names Botão 3.
        pick(app, "Importar ritmos", doc("Bossa.mid", RhythmTest.smf(70, new String[0], 9)),
                doc("Samba.mid", RhythmTest.smf(100, new String[0], 9)), doc("Xote.mid", RhythmTest.smf(140, new String[0], 9)));
        Screens.click(app, "Ritmos");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Xote · MIDI · 140 BPM · Botão 3", items(list)[2]);
        choose(app, list, "Xote");
        // Moving Xote to Botão 5 empties button 3, and clicking button 5 then loads Xote and shows
        // it.
        choose(app, ShadowAlertDialog.getLatestAlertDialog(), "Botão 5");
        assertEquals("—", text(app, "Ritmo rápido 3").getText().toString());
        Screens.click(app, "Ritmo rápido 5");
        Screens.settle(app);
        assertTrue(text(app, "Xote · MIDI") != null);
        Screens.click(app, "Ritmos");
        // Escolher makes Samba current. Remover deletes Bossa from the catalog and clears its
        // quick button 1, which then reports it has no rhythm.
        choose(app, ShadowAlertDialog.getLatestAlertDialog(), "Samba");
        choose(app, ShadowAlertDialog.getLatestAlertDialog(), "Escolher");
        assertTrue(text(app, "Samba · MIDI") != null);
        Screens.click(app, "Ritmos");
        choose(app, ShadowAlertDialog.getLatestAlertDialog(), "Bossa");
        choose(app, ShadowAlertDialog.getLatestAlertDialog(), "Remover");
        assertEquals(2, app.stage.catalog.entries.size());
        assertEquals("—", text(app, "Ritmo rápido 1").getText().toString());
        Screens.click(app, "Ritmo rápido 1");
        assertEquals("Botão 1 sem ritmo.", status(app));
    }

    @Test
    public void theRhythmStartsMovesThroughSectionsTempoAndTapAndEnds() throws Exception {
        MainActivity app = stage();
        pick(app, "Importar ritmos", doc("Bateria.mid", RhythmTest.smf(100, new String[] {"Main A", "Fill In AB", "Main B", "Ending A"}, 9)));
        Screens.click(app, "Ritmo rápido 1");
        Screens.settle(app);
        Screens.click(app, "▶ Ritmo");
        boolean heard = false;
        // Waits up to 5000 sleeps of 1 ms for the playback peak to rise. sleep() returns false, so
        // the loop goes on until sound is heard.
        for (int i = 0; i < 5000 && !heard; i++) heard = app.playback.peak > 0 || sleep();
        assertTrue("the drums play", heard);
        Screens.idle(200);
        assertTrue(text(app, "■ Ritmo") != null);
        Screens.click(app, "Variação B");
        assertTrue("Variação B plays", reaches(app, RhythmStyle.Section.MAIN_B));
        // Tempo + adds 1 BPM to the file's 100.
        Screens.click(app, "Tempo +");
        assertTrue(text(app, "101 BPM") != null);
        // The two taps are 500 ms apart: the 450 ms idle plus the 50 ms that click waits, and
        // 60000 / 500 = 120 BPM. After a 5 s pause, one tap leaves 120; the next tap, 250 + 50 =
        // 300 ms later, gives 200.
        Screens.click(app, "Tap");
        Screens.idle(450);
        Screens.click(app, "Tap");
        assertTrue(text(app, "120 BPM") != null);
        Screens.idle(5000);
        Screens.click(app, "Tap");
        assertTrue("a tap after a pause starts a new count", text(app, "120 BPM") != null);
        Screens.idle(250);
        Screens.click(app, "Tap");
        assertTrue(text(app, "200 BPM") != null);
        Screens.click(app, "Final");
        // Final plays the ending and stops the rhythm. Up to 5 s are allowed, and the button then
        // reads ▶ again.
        for (int i = 0; i < 500 && app.playback.rhythmPlaying(); i++) Thread.sleep(10);
        assertFalse("the ending stops the rhythm", app.playback.rhythmPlaying());
        Screens.idle(200);
        assertTrue(text(app, "▶ Ritmo") != null);
    }

    @Test
    public void chordsFollowBelowTheSplitWithVolumeAndTranspose() throws Exception {
        MainActivity app = stage();
        pick(app, "Importar ritmos", doc("Acordes.mid", RhythmTest.smf(120, new String[] {"Main A", "Main B"}, 0)));
        Screens.click(app, "Ritmo rápido 1");
        Screens.settle(app);
        Screens.click(app, "▶ Ritmo");
        // With Acordes off the chord keys are silent. With it on they drive the accompaniment,
        // which Volume do ritmo at 0 silences and Transpor + keeps sounding.
        assertEquals("no chord while chords are off", 0f, chord(app), 0f);
        Screens.click(app, "Acordes");
        assertTrue("a chord below the split plays the accompaniment", chord(app) > 0);
        set(app, "Volume do ritmo", 0);
        assertEquals(0f, Screens.steady(app), 0f);
        set(app, "Volume do ritmo", 100);
        Screens.click(app, "Transpor +");
        assertTrue("the transposed chord keeps sounding", Screens.steady(app) > 0);
        Screens.click(app, "Acordes");
        assertEquals("drums only", 0f, chord(app), 0f);
        Screens.click(app, "■ Ritmo");
    }

    private MainActivity stage() {
        // Every test starts here: the studio is open, background work is done and the Palco screen
        // is showing.
        controller = Screens.studio();
        MainActivity app = controller.get();
        Screens.settle(app);
        Screens.click(app, "Palco");
        assertTrue(app.stage.showing());
        return app;
    }

    /** Holds C-E-G in the keyboard's lowest octave and returns the steady peak. */
    private static float chord(MainActivity app) throws Exception {
        for (int key : new int[] {48, 52, 55}) app.performanceKeys.touch(key, 100);
        float peak = Screens.steady(app);
        for (int key : new int[] {48, 52, 55}) app.performanceKeys.touch(key, 0);
        return peak;
    }

    /**
     * Sleeps 1 ms and yields false, so it can stand on the right of || in a polling loop.
     */
    private static boolean sleep() throws InterruptedException {
        Thread.sleep(1);
        return false;
    }

    /**
     * Watches the rhythm, without sleeping, until it reaches the section to. The audio thread runs
     * unthrottled on the host and plays a fill in a few milliseconds, too short to watch from
     * here; RhythmTest checks that bridge block by block.
     */
    private static boolean reaches(MainActivity app, RhythmStyle.Section to) {
        for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end; ) {
            if (app.playback.rhythmSection() == to) return true;
        }
        return false;
    }

    /** Answers the document picker the word opens with these documents. */
    private static void pick(MainActivity app, String word, Uri... uris) {
        Screens.click(app, word);
        Intent data = new Intent();
        // Importar ritmos takes many documents as ClipData items. The folder and bank pickers take
        // one tree URI as the data.
        if (word.startsWith("Importar ritmos")) {
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        } else data.setData(uris[0]);
        // Answers the activity that the click started for a result, as a picker returning OK
        // would.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        Screens.settle(app);
    }

    /** Writes a document under the provider's folder and returns its URI. */
    private Uri doc(String path, byte[] bytes) throws Exception {
        // The folder and provider are made once per test, on its first document.
        if (Documents.root == null) {
            Documents.root = folder.newFolder("docs");
            Robolectric.setupContentProvider(Documents.class, "stage.docs");
        }
        File file = new File(Documents.root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        // The host's descriptors need java.io opened; the resolver hands out the file instead.
        Uri uri = null;
        // A stream is registered for the document under two trees, its top folder and ".", so it
        // opens through either. The URI under "." is the one returned.
        for (String tree : new String[] {path.split("/")[0], "."}) {
            uri = DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri("stage.docs", tree), path);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> stream(file));
        }
        return uri;
    }

    private static InputStream stream(File file) {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return bytes.toByteArray();
    }

    /** The host's documents provider, over a folder: tree/…/document/<path>[/children]. */
    public static final class Documents extends ContentProvider {
        static File root;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Segment 3 of tree/<tree>/document/<path> is the path under root. A fifth segment
            // (children) lists that folder's files instead of describing the folder.
            File file = new File(root, uri.getPathSegments().get(3));
            MatrixCursor cursor = new MatrixCursor(columns);
            for (File item : uri.getPathSegments().size() > 4 ? file.listFiles() : new File[] {file}) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // The id is the item's path relative to root, the form that segment 3 is read
                    // back in. Other columns get the display name or the MIME type, with
                    // directories marked as such.
                    row[i] = columns[i].equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                            ? root.toURI().relativize(item.toURI()).getPath()
                            : columns[i].equals(OpenableColumns.DISPLAY_NAME) ? item.getName()
                            : item.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream";
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * The provider is read-only: type, insert, delete and update do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private static String status(MainActivity app) {
        return app.status.getText().toString();
    }

    private static TextView text(MainActivity app, String start) {
        return (TextView) Screens.find(app, start);
    }

    private static String[] items(AlertDialog dialog) {
        // The dialog's list items as plain strings.
        CharSequence[] items = shadowOf(dialog).getItems();
        return Arrays.stream(items).map(CharSequence::toString).toArray(String[]::new);
    }

    private static void choose(MainActivity app, AlertDialog dialog, String start) {
        // Clicks the first item that starts with the prefix and waits for the app's background
        // work. If none matches, the test fails with every item listed.
        String[] items = items(dialog);
        for (int i = 0; i < items.length; i++) {
            if (items[i].startsWith(start)) {
                shadowOf(dialog).clickOnItem(i);
                Screens.settle(app);
                return;
            }
        }
        fail("Sem item " + start + " em " + Arrays.toString(items));
    }

    /** Sets a DigitalControl as accessibility does. */
    private static void set(MainActivity app, String label, int value) {
        // Only DigitalControls count, so a button with the same label, such as Sustain, is
        // skipped. The value goes in as a float through ACTION_SET_PROGRESS.
        for (View view : Screens.all(app.getWindow().getDecorView(), label)) {
            if (!(view instanceof DigitalControl)) continue;
            Bundle arguments = new Bundle();
            arguments.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, value);
            view.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), arguments);
            return;
        }
        fail("Sem controle " + label);
    }

    /** Presses a white key of the stage piano and returns the steady peak. */
    private static float held(MainActivity app, int note) throws Exception {
        StudioViews.Piano piano = app.stage.piano;
        // Scans the row 4 px above the bottom from left to right and presses the first x that
        // noteAt maps to the note. A note that isn't on the keyboard fails the test.
        float y = piano.getHeight() - 4;
        for (int x = 0; x < piano.getWidth(); x++) {
            if (piano.noteAt(x, y) == note) {
                piano.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                return Screens.steady(app);
            }
        }
        throw new AssertionError("Tecla fora do teclado: " + note);
    }

    /** Whether a held key sounds once the pads' fonts have loaded (a note before that is lost). */
    private static boolean sounds(MainActivity app, int note) throws Exception {
        for (int i = 0; i < 20; i++) {
            if (held(app, note) > 0) return true;
            release(app);
        }
        return false;
    }

    /** Whether key 72, released once the sound (and what the patch callback posts) is in, keeps sounding. */
    private static boolean sustains(MainActivity app) throws Exception {
        // Key 72 must sound; 50 ms more then let the posted patch work run before the release.
        boolean sounded = sounds(app, 72);
        Screens.idle(50);
        release(app);
        return sounded && Screens.steady(app) > 0;
    }

    private static void release(MainActivity app) throws Exception {
        // A single ACTION_UP at 0,0 ends the held touch, and the sound is then left to settle.
        app.stage.piano.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Screens.steady(app);
    }

}
