/*
 * Drives each studio job through a live MainActivity under Robolectric, the way a user reaches it.
 * Each test builds the activity with studio(), acts through taps, drags, dialog buttons and picker
 * results, and then reads the song, playback and status fields the app exposes. Sound is judged by
 * polling playback.peak and playback.position, which the audio thread keeps updating, so timing
 * helpers wait instead of asserting at once. The controller field holds the activity of the
 * running test so that close() can end it even after a failed assertion.
 */
package com.bratetra.studiopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/** The studio's jobs, through MainActivity as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StudioTest {
    /**
     * Holds the current test's activity. The session test replaces it mid-test, so close() always
     * ends whichever one is live.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Builds the studio through Screens and lets it settle before the test touches any view. The
     * controller is stored first, so teardown still works if settling throws.
     */
    private MainActivity studio() {
        controller = Screens.studio();
        Screens.settle(controller.get());
        return controller.get();
    }

    @After
    public void close() {
        // The audio thread never blocks on the host's AudioTrack, so every test ends its activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Covers the transport, a loop ended at a tapped cursor, the click, the tempo dialog, grid
     * snapping and zoom.
     */
    @Test
    public void transportLoopClickTempoGridAndZoom() throws Exception {
        MainActivity app = studio();
        Screens.click(app, "Tocar");
        assertTrue(app.playback.playing);
        Screens.click(app, "Pausar");
        assertFalse(app.playback.playing);
        // A tap near the right edge of track 0's row moves the cursor far from zero. The short
        // sleep gives the audio thread time to publish the new position.
        tap(app.timeline, app.timeline.getWidth() - 20, row(app, 0));
        Thread.sleep(50);
        long tapped = app.playback.position;
        assertTrue(tapped > 0);
        Screens.click(app, "Loop");
        // The loop end is taken from the cursor, so it must equal the tapped position exactly.
        Screens.click(app, "Fim do loop");
        assertEquals(tapped, app.song.loopEnd);
        Screens.click(app, "Início");
        Thread.sleep(50);
        assertEquals(0, app.playback.position);
        Screens.click(app, "Clique");
        assertTrue(app.song.loop && app.song.click);
        assertTrue("o clique soa", played(app));
        // With the loop on, playing past the tapped loop end wraps back, so the position can never
        // exceed it.
        assertTrue("o loop volta ao início", app.playback.position <= tapped);
        Screens.click(app, "Pausar");

        Screens.click(app, "Andamento");
        AlertDialog tempo = ShadowAlertDialog.getLatestAlertDialog();
        View form = shadowOf(tempo).getView();
        ((EditText) Screens.all(form, "Batidas").get(0)).setText("300");
        ((EditText) Screens.all(form, "Tempos").get(0)).setText("3");
        // 300 is typed into the tempo field, but the test expects the song to hold 250, so the app
        // caps the tempo there. The 3 for the beats is kept as typed.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(250, app.song.bpm);
        assertEquals(3, app.song.beats);
        Screens.click(app, "Grade");
        assertFalse(app.timeline.snap);
        float bars = app.timeline.bars;
        Screens.click(app, "+");
        // "+" zooms in, so fewer bars fit across the timeline. "−" must bring back the same count
        // within a hundredth.
        assertTrue(app.timeline.bars < bars);
        Screens.click(app, "−");
        assertEquals(bars, app.timeline.bars, .01f);
    }

    /**
     * Covers selecting a track, the mute and solo badges, moving and trimming a clip by drag,
     * playing the edit, filling up to the track limit and scrolling the rows.
     */
    @Test
    public void tracksAreSelectedMutedSoloedEditedAndAddedUpToSixteen() throws Exception {
        MainActivity app = studio();
        Song.Track voice = app.song.tracks.get(0);
        // A 96000-frame clip of constant level 0.5 on track 0, starting at frame 0. changed()
        // makes the timeline and audio pick it up.
        voice.clips.add(new Song.Clip("Tom", tone(96000), 0, 0, 96000));
        app.changed();
        tap(app.timeline, app.timeline.getWidth() - 5, row(app, 2));
        assertEquals(2, app.timeline.selected);
        // Both badges sit on track 1's row, 40 dp below its top: the header is 34 dp and each row
        // is 65 dp. They lie 45 dp and 15 dp left of the 108 dp point where the clip area starts.
        float badge = app.dp(108), top = app.dp(34) + app.dp(65) * 1 + app.dp(40);
        tap(app.timeline, badge - app.dp(45), top);
        tap(app.timeline, badge - app.dp(15), top);
        assertTrue(app.song.tracks.get(1).mute && app.song.tracks.get(1).solo);

        // Clips start drawing 108 dp from the left. The grab point is 5 px into the clip, and the
        // drag ends 60 dp into the clip area.
        float clipX = app.dp(108);
        drag(app.timeline, clipX + 5, row(app, 0), clipX + app.dp(60));
        Song.Clip moved = voice.clips.get(0);
        assertTrue("o clipe andou", moved.start > 0);
        // The clip's end frame is mapped to pixels. The test takes the clip area, from 108 dp to
        // the view's width, to span 768000 frames.
        float end = clipX + moved.end() * (app.timeline.getWidth() - clipX) / 768000f;
        // The y is row(1) minus 15 dp, which is 96 dp from the top and so still inside track 0's
        // row, which runs from 34 dp to 99 dp. Dragging the end 20 dp left trims the clip without
        // moving its start.
        drag(app.timeline, end - 2, row(app, 1) - app.dp(15), end - app.dp(20));
        Song.Clip trimmed = voice.clips.get(0);
        assertEquals(moved.start, trimmed.start);
        assertTrue("o clipe encurtou", trimmed.length < 96000 && trimmed.length > 2000);
        app.song.tracks.get(1).solo = false;
        app.song.tracks.get(1).mute = false;
        // A 2000-frame loop from the trimmed clip's start keeps playback on the edited audio. The
        // solo is cleared first so track 0 is not silenced.
        app.song.loop = true;
        app.song.loopStart = trimmed.start;
        app.song.loopEnd = trimmed.start + 2000;
        app.changed();
        app.playback.seek(trimmed.start);
        assertTrue("a edição soa ao tocar", played(app));
        Screens.click(app, "Pausar");

        // i starts at the current count. Odd values of i press the neutral button and even values
        // press positive. The assertions on tracks 5 and 6 show that neutral adds an audio track
        // and positive adds an instrument track.
        for (int i = app.song.tracks.size(); i < Song.TRACK_LIMIT; i++) {
            Screens.click(app, "+ Faixa");
            press(i % 2 == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL);
        }
        assertEquals(16, app.song.tracks.size());
        assertFalse(app.song.tracks.get(5).instrument);
        assertTrue(app.song.tracks.get(6).instrument);
        // With the limit reached, another add must leave sixteen tracks and report the limit in
        // the status.
        Screens.click(app, "+ Faixa");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(16, app.song.tracks.size());
        assertEquals("Limite de faixas atingido.", app.status.getText().toString());
        // The rows scroll: a swipe moves them and selects nothing, then the sixteenth takes a tap.
        ViewGroup rows = (ViewGroup) app.timeline.getParent();
        Screens.idle(50);
        // The timeline is 34 dp of header plus 65 dp per track, so it grows taller than the scroll
        // container that holds it.
        assertEquals(app.dp(34 + 65 * 16), app.timeline.getHeight());
        int chosen = app.timeline.selected;
        for (int i = 0; i < 3; i++) swipe(rows, rows.getHeight() - 10, 10);
        assertTrue("as faixas rolam", rows.getScrollY() > 0);
        assertEquals(chosen, app.timeline.selected);
        // The container's coordinates are the timeline's minus the scroll offset. Subtracting
        // getScrollY() puts the tap on the sixteenth row.
        tap(rows, rows.getWidth() - 5, row(app, 15) - rows.getScrollY());
        assertEquals(15, app.timeline.selected);
    }

    /**
     * Each mixer control is set while a 24000-frame loop plays. Silence is measured with peakSoon,
     * so the audio thread must already have taken the change.
     */
    @Test
    public void mixerMovesAreHeardAtOnceWhilePlaying() throws Exception {
        MainActivity app = studio();
        app.song.tracks.get(0).clips.add(new Song.Clip("Tom", tone(48000), 0, 0, 48000));
        app.song.loop = true;
        app.song.loopEnd = 24000;
        app.changed();
        assertTrue(played(app));
        setLevel(Screens.find(app, "Volume de Voz"), 0);
        assertEquals(0f, peakSoon(app), 0f);
        setLevel(Screens.find(app, "Volume de Voz"), 100);
        assertTrue(heard(app));
        setLevel(Screens.find(app, "Pan"), 0);
        setLevel(Screens.find(app, "Brilho"), 90);
        setLevel(Screens.find(app, "Saturação"), 40);
        setLevel(Screens.find(app, "Delay"), 30);
        setLevel(Screens.find(app, "Compressor"), 20);
        // Control values run from 0 to 100. Pan 0 becomes -1, fully left. The effect controls map
        // linearly, so 90 becomes 0.9.
        assertEquals(-1f, app.song.tracks.get(0).pan, 0f);
        assertEquals(.9f, app.song.tone, 1e-6f);
        assertEquals(.4f, app.song.drive, 1e-6f);
        assertEquals(.3f, app.song.delay, 1e-6f);
        assertEquals(.2f, app.song.compressor, 1e-6f);
        setLevel(Screens.find(app, "Master"), 0);
        assertEquals(0f, peakSoon(app), 0f);
    }

    /**
     * Covers importing SF2 banks, the cap of two imported banks, switching banks from the menu and
     * refusing a file that is not a bank.
     */
    @Test
    public void banksAreImportedUnderTheirDigestSwitchedAndKeptToTheTrial() throws Exception {
        MainActivity app = studio();
        assertEquals(app.bundled, app.song.bank);
        byte[] bank = Files.readAllBytes(app.bundled.toPath());
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            // One byte is changed per copy so each file has its own SHA-256 digest, and so its own
            // stored name under app.banks.
            bank[44] = (byte) ('a' + i);
            files[i] = write(app.getCacheDir(), "Banco " + i + ".sf2", bank);
        }
        importBank(app, files[0]);
        File first = new File(app.banks, BankFiles.fileName(sha256(files[0])));
        assertEquals(first, app.song.bank);
        assertEquals("Banco 0", app.song.bankName);
        importBank(app, files[1]);
        File second = app.song.bank;
        importBank(app, files[2]);
        // A third import is refused with the status message, and the bank chosen before it stays
        // in use.
        assertEquals("Os dois SF2 do teste já foram selecionados.", app.status.getText().toString());
        assertEquals(second, app.song.bank);

        Screens.click(app, "Bancos SF2");
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        // The menu lists the bundled bank, then each imported bank by name, with a check on the
        // current one, and "Importar SF2" last.
        assertEquals("[TimGM6mb • General MIDI, Banco 0, Banco 1 ✓, Importar SF2]", Arrays.toString(items));
        choose(1);
        Screens.settle(app);
        assertEquals(first, app.song.bank);
        assertEquals("Banco 0", app.song.bankName);

        // A refused import must leave the bank folder listing, and the current bank, unchanged.
        String[] before = app.banks.list();
        importBank(app, write(app.getCacheDir(), "texto.sf2", "não sou um banco".getBytes("UTF-8")));
        assertEquals("Banco SF2 inválido ou incompatível.", app.status.getText().toString());
        assertEquals(Arrays.asList(before), Arrays.asList(app.banks.list()));
        assertEquals(first, app.song.bank);
    }

    /**
     * Instrument needs a selected MIDI track. Track 2 is selected by tapping its row, and preset
     * 19 of bank 0 is then chosen from the list of all presets in the font.
     */
    @Test
    public void instrumentGivesTheSelectedMidiTrackAPresetOfTheBank() throws Exception {
        MainActivity app = studio();
        Screens.click(app, "Instrumento");
        assertEquals("Escolha uma faixa MIDI.", app.status.getText().toString());
        tap(app.timeline, app.timeline.getWidth() - 5, row(app, 2));
        Song.Track bass = app.song.tracks.get(2);
        bass.notes.add(new Song.Note(48, 110, 0, 24000));
        app.song.loop = true;
        app.song.loopEnd = 12000;
        app.changed();
        assertTrue("o banco padrão toca", played(app));
        Screens.click(app, "Pausar");
        Screens.click(app, "Instrumento");
        CharSequence[] presets = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals(app.font.count(), presets.length);
        // findExact gives the list index of the preset with bank 0 and program 19, and that index
        // is clicked.
        choose(app.font.findExact(0, 19));
        assertEquals(0, bass.bank);
        assertEquals(19, bass.program);
        assertTrue(played(app));
    }

    /**
     * Covers a refused microphone permission, a recorded take, and an input that fails during
     * recording.
     */
    @Test
    public void recordingTakesAClipAtTheStartPositionOrGivesTheRefusal() throws Exception {
        MainActivity app = studio();
        Screens.click(app, "Gravar");
        // A result of -1 for RECORD_AUDIO, which is PackageManager.PERMISSION_DENIED, must give
        // the permission message.
        app.onRequestPermissionsResult(MainActivity.RECORD_PERMISSION,
                new String[]{android.Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals("Permita o microfone para gravar.", app.status.getText().toString());
        shadowOf(app.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(record -> input(.5f));
        tap(app.timeline, app.timeline.getWidth() - 20, row(app, 0));
        Thread.sleep(50);
        long start = app.playback.position;
        Screens.click(app, "Gravar");
        assertTrue(app.recording && app.playback.playing);
        Thread.sleep(200);
        Screens.click(app, "Parar");
        // The take reaches the track only after recording ends. The loop waits up to about 100
        // rounds of 20 ms, driving the main looper each time.
        for (int i = 0; i < 100 && app.song.tracks.get(0).clips.isEmpty(); i++) { Thread.sleep(20); Screens.idle(20); }
        Song.Clip take = app.song.tracks.get(0).clips.get(0);
        assertEquals("Gravação 1", take.name);
        assertEquals(start, take.start);
        // The shadow source fills every sample with 0.5, so the take keeps that level within 0.01.
        assertEquals(.5f, take.wave.left[100], .01f);

        // The NaN source makes each read return a negative count. Recording must stop by itself
        // with the disconnect message, stop playback and add no clip.
        ShadowAudioRecord.setSourceProvider(record -> input(Float.NaN));
        Screens.click(app, "Gravar");
        for (int i = 0; i < 100 && app.recording; i++) { Thread.sleep(20); Screens.idle(20); }
        assertEquals("A entrada de áudio foi desconectada.", app.status.getText().toString());
        assertFalse(app.playback.playing);
        assertEquals(1, app.song.tracks.get(0).clips.size());
    }

    /**
     * An imported WAV lands on the selected track at the cursor. A text file is refused and adds
     * nothing.
     */
    @Test
    public void importedWaveLandsAtTheCursorAndOtherFilesAreRefused() throws Exception {
        MainActivity app = studio();
        tap(app.timeline, app.timeline.getWidth() - 20, row(app, 1));
        Thread.sleep(50);
        long cursor = app.playback.position;
        Screens.click(app, "Importar áudio");
        hand(app, Uri.fromFile(write(app.getCacheDir(), "baixo.wav",
                StudioRulesTest.wav(1, 16, 2, 44100, 4410, .25))));
        Song.Clip clip = app.song.tracks.get(1).clips.get(0);
        assertEquals("baixo.wav", clip.name);
        assertEquals(cursor, clip.start);
        // The test expects the imported clip to hold 4800 frames.
        assertEquals(4800, clip.length);
        Screens.click(app, "Importar áudio");
        hand(app, Uri.fromFile(write(app.getCacheDir(), "nota.txt", "texto".getBytes("UTF-8"))));
        assertEquals(1, app.song.tracks.get(1).clips.size());
        assertEquals("Nenhuma faixa de áudio encontrada.", app.status.getText().toString());
    }

    /**
     * Covers live keys on the piano, controller notes across a screen change, a recorded take
     * inside a loop, the octave shift and toggling notes in the piano roll.
     */
    @Test
    public void keyboardPlaysRecordsAndThePianoRollToggles() throws Exception {
        MainActivity app = studio();
        tap(app.timeline, app.timeline.getWidth() - 5, row(app, 2));
        View piano = app.piano;
        float x = piano.getWidth() / 2f, y = piano.getHeight() - 5;
        long now = SystemClock.uptimeMillis();
        piano.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        assertTrue("a tecla soa no instrumento da faixa", heard(app));
        piano.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Song.Track bass = app.song.tracks.get(2);
        // Playing the keys while not recording adds no notes.
        assertTrue(bass.notes.isEmpty());
        // A controller key held across "Palco" and back ends with its release.
        bass.program = 19;
        app.changed();
        // For each screen, a controller note starts, the screen changes, and then its velocity-0
        // note-off arrives. Screens.steady must read silence, so the release still reaches the
        // voice after the switch.
        for (String screen : new String[] {"Palco", "Estúdio"}) {
            if (screen.equals("Estúdio")) Screens.click(app, "Órgão");
            app.midiIn(PatchBook.NOTE, 0, 60, 100);
            assertTrue(screen, heard(app));
            Screens.click(app, screen);
            app.midiIn(PatchBook.NOTE, 0, 60, 0);
            assertEquals(screen, 0f, Screens.steady(app), 0f);
        }

        app.song.loop = true;
        app.song.loopStart = app.playback.position;
        // A 4800-frame loop from the cursor. While recording, playback must run past its end
        // instead of wrapping. After a normal Tocar, it must wrap again.
        app.song.loopEnd = app.song.loopStart + 4800;
        app.changed();
        Screens.click(app, "Gravar");
        long start = app.recordStart;
        piano.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(30);
        piano.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // This waits up to 500 rounds of 10 ms for the position to pass the loop end.
        for (int i = 0; i < 500 && app.playback.position <= app.song.loopEnd; i++) Thread.sleep(10);
        assertTrue("a take runs through the loop", app.playback.position > app.song.loopEnd);
        Screens.click(app, "Parar");
        Screens.click(app, "Tocar");
        for (int i = 0; i < 500 && app.playback.position > app.song.loopEnd; i++) Thread.sleep(10);
        assertTrue("playing loops again", app.playback.position <= app.song.loopEnd);
        Screens.click(app, "Parar");
        app.song.loop = false;
        app.changed();
        assertEquals(1, bass.notes.size());
        // The recorded note's key is the one the piano maps to the touched point. It must start at
        // or after recordStart and have a positive length.
        assertEquals(app.piano.noteAt(x, y), bass.notes.get(0).key);
        assertTrue(bass.notes.get(0).start >= start && bass.notes.get(0).end > bass.notes.get(0).start);

        Screens.click(app, "Oitava +");
        // The octave button moves the piano and the roll together, both to base 60.
        assertEquals(60, app.piano.base);
        assertEquals(60, app.roll.base);
        bass.notes.clear();
        View roll = app.roll;
        // The bottom-right cell holds the base key. A first tap adds note 60 there and a second
        // tap removes it.
        tap(roll, roll.getWidth() - 3, roll.getHeight() - 3);
        assertEquals(1, bass.notes.size());
        assertEquals(60, bass.notes.get(0).key);
        tap(roll, roll.getWidth() - 3, roll.getHeight() - 3);
        assertTrue(bass.notes.isEmpty());
        tap(roll, 2, roll.getHeight() - 3);
        assertTrue("a tap on the labels toggles nothing", bass.notes.isEmpty());
    }

    /**
     * Covers exports: an empty song is refused, then WAV, MP3 and MIDI are each written to the
     * document the create intent returns.
     */
    @Test
    public void exportsWriteTheChosenDocumentsAndRefuseAnEmptySong() throws Exception {
        MainActivity app = studio();
        Screens.click(app, "Exportar WAV");
        hand(app, Uri.fromFile(new File(app.getCacheDir(), "vazio.wav")));
        assertEquals("Grave ou importe antes de exportar.", app.status.getText().toString());
        app.song.tracks.get(2).notes.add(new Song.Note(45, 100, 0, 12000));
        String[] kinds = {"WAV", "MP3", "MIDI"};
        for (String kind : kinds) {
            Screens.click(app, "Exportar " + kind);
            Intent asked = shadowOf(app).peekNextStartedActivity();
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
            assertTrue(asked.getStringExtra(Intent.EXTRA_TITLE).startsWith("Meu estúdio."));
            hand(app, Uri.fromFile(new File(app.getCacheDir(), "song." + kind)));
        }
        byte[] wav = Files.readAllBytes(new File(app.getCacheDir(), "song.WAV").toPath());
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        Wave mix = StudioRulesTest.read(wav);
        // The WAV holds the 12000-frame note plus 24000 more frames, 36000 in all.
        assertEquals(12000 + 24000, mix.frames());
        float loudest = 0;
        for (float peak : mix.peaks) loudest = Math.max(loudest, peak);
        assertTrue("a nota soa no WAV", loudest > .01f);
        byte[] mp3 = Files.readAllBytes(new File(app.getCacheDir(), "song.MP3").toPath());
        // The MP3 must begin with a 0xFF byte, the first byte of an MPEG frame sync.
        assertEquals(0xff, mp3[0] & 0xff);
        byte[] midi = Files.readAllBytes(new File(app.getCacheDir(), "song.MIDI").toPath());
        assertEquals(45, MidiFile.read(new java.io.ByteArrayInputStream(midi)).parts.get(0).notes.get(0).key);
    }

    /**
     * A MIDI file written from a two-track song at 90 bpm is imported. Its tracks are added as
     * instrument tracks, and the song takes the file's tempo.
     */
    @Test
    public void midiFilesBecomeMidiTracksWithTheirTempo() throws Exception {
        MainActivity app = studio();
        Song source = new Song();
        source.bpm = 90;
        source.addTrack("p", true, 0, 5).notes.add(new Song.Note(60, 90, 0, 32000));
        source.addTrack("d", true, 128, 0).notes.add(new Song.Note(36, 100, 16000, 20000));
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        MidiFile.write(source, bytes);
        Screens.click(app, "Importar MIDI");
        hand(app, Uri.fromFile(write(app.getCacheDir(), "a.mid", bytes.toByteArray())));
        // The five starting tracks plus the two from the file make seven.
        assertEquals(7, app.song.tracks.size());
        assertEquals(90, app.song.bpm);
        Song.Track piano = app.song.tracks.get(5), drums = app.song.tracks.get(6);
        assertTrue(piano.instrument && drums.instrument);
        assertEquals(5, piano.program);
        assertEquals(128, drums.bank);
        // The note start may differ by one frame after the round trip through MIDI ticks.
        assertEquals(16000, drums.notes.get(0).start, 1);
        Screens.click(app, "Importar MIDI");
        // A file cut to its first 20 bytes must be refused with the invalid-MIDI status.
        hand(app, Uri.fromFile(write(app.getCacheDir(), "b.mid", Arrays.copyOf(bytes.toByteArray(), 20))));
        assertEquals("Arquivo MIDI inválido.", app.status.getText().toString());
    }

    /**
     * A project saved to a zip brings back its title, its clips and its imported bank, even after
     * the bank file is deleted. The session also survives a full activity restart.
     */
    @Test
    public void projectsAreSavedOpenedWithTheirBankAndTheSessionSurvives() throws Exception {
        MainActivity app = studio();
        byte[] bank = Files.readAllBytes(app.bundled.toPath());
        bank[44] = 'x';
        importBank(app, write(app.getCacheDir(), "Meu banco.sf2", bank));
        File imported = app.song.bank;
        app.song.title = "Ensaio";
        app.song.tracks.get(0).clips.add(new Song.Clip("Tom", tone(4800), 100, 0, 4800));
        Screens.click(app, "Salvar projeto");
        File saved = new File(app.getCacheDir(), "ensaio.zip");
        hand(app, Uri.fromFile(saved));
        app.song.title = "Outro";
        // Deleting the bank means only the project zip can restore it when the project opens.
        imported.delete();
        Screens.click(app, "Abrir projeto");
        hand(app, Uri.fromFile(saved));
        assertEquals("Ensaio", app.song.title);
        assertEquals(imported, app.song.bank);
        assertTrue("o banco veio no projeto", imported.isFile());
        assertEquals("Meu banco", app.song.bankName);
        assertEquals(100, app.song.tracks.get(0).clips.get(0).start);
        // The mixer must show one "Volume de" strip for each track of the opened song.
        assertEquals(app.song.tracks.size(), Screens.all(app.mixer, "Volume de").size());

        // The activity is destroyed and a new one is built, so the song must come back from the
        // saved session, not from memory.
        controller.pause().stop().destroy();
        controller = Screens.studio();
        Screens.settle(controller.get());
        assertEquals("Ensaio", controller.get().song.title);
        assertEquals(imported, controller.get().song.bank);
    }

    /**
     * Covers choosing the input device, the channel mode and the output from the settings menu.
     */
    @Test
    public void inputChannelModeAndOutputAreChosen() throws Exception {
        MainActivity app = studio();
        android.media.AudioDeviceInfo usb = AudioDeviceInfoBuilder.newBuilder()
                .setType(android.media.AudioDeviceInfo.TYPE_USB_DEVICE).build();
        shadowOf(app.getSystemService(android.media.AudioManager.class)).setInputDevices(Arrays.asList(usb));
        Screens.click(app, "Entrada e saída");
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals("[Entrada: Entrada do sistema, Canais: Canal 1, Saída: Saída do sistema]", Arrays.toString(items));
        choose(0);
        // Choosing Entrada opens a list of two inputs: the system input and the USB device.
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        choose(1);
        assertEquals(usb, app.inputDevice);
        Screens.click(app, "Entrada e saída");
        choose(1);
        choose(2);
        assertEquals(2, app.captureMode);
        Screens.click(app, "Entrada e saída");
        choose(2);
        choose(0);
        // The host routes nothing: its AudioTrack refuses every preferred device, and Playback says so.
        for (int i = 0; i < 50 && app.status.getText().toString().startsWith("Saída"); i++) { Thread.sleep(10); Screens.idle(10); }
        assertEquals("O Android recusou essa saída.", app.status.getText().toString());
    }

    // ---- helpers ----

    static void importBank(MainActivity app, File file) {
        // The last item in the bank menu is always the import entry, which opens the picker that
        // hand() answers.
        Screens.click(app, "Bancos SF2");
        choose(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length - 1);
        hand(app, Uri.fromFile(file));
    }

    static byte[] sha256(File file) throws Exception {
        return java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
    }

    /**
     * A mono wave at constant level 0.5. The right channel is null.
     */
    static Wave tone(int frames) {
        float[] left = new float[frames];
        Arrays.fill(left, .5f);
        return new Wave(left, null);
    }

    static float row(MainActivity app, int track) {
        // The y of a track's row: below the 34 dp header, 65 dp per track, then 12 dp into the
        // row.
        return app.dp(34) + app.dp(65) * track + app.dp(12);
    }

    static void tap(View view, float x, float y) {
        drag(view, x, y, x);
    }

    /**
     * Down, one move to the target x and up, spread over 90 ms at a fixed y. A tap is a drag that
     * ends where it began.
     */
    static void drag(View view, float x, float y, float to) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 90, MotionEvent.ACTION_UP, to, y, 0));
        Screens.idle(50);
    }

    /** A vertical drag from one height to another, as a finger swipes. */
    static void swipe(View view, float from, float to) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, from, 0));
        // The first 40 px move starts the drag before the long move to the target height.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, from - 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_MOVE, x, to, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, x, to, 0));
        Screens.idle(50);
    }

    /**
     * The level is set through the accessibility SET_PROGRESS action, the same path a slider with
     * accessibility support takes.
     */
    static void setLevel(View control, int value) {
        Bundle arguments = new Bundle();
        arguments.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, value);
        control.performAccessibilityAction(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), arguments);
    }

    /** Plays and tells whether the audio thread renders sound within two seconds. */
    static boolean played(MainActivity app) throws InterruptedException {
        if (!app.playback.playing) Screens.click(app, "Tocar");
        return heard(app);
    }

    /**
     * This busy-polls the peak for up to two seconds. A peak above zero means the audio thread
     * rendered sound.
     */
    static boolean heard(MainActivity app) throws InterruptedException {
        Thread.sleep(20);
        for (long end = System.nanoTime() + 2_000_000_000L; System.nanoTime() < end; ) if (app.playback.peak > 0) return true;
        return false;
    }

    /** The loudest block rendered over 50 ms, once the audio thread took the last change. */
    static float peakSoon(MainActivity app) throws InterruptedException {
        // Two new positions mean that a whole pass of the audio thread began after the last command.
        long seen = app.playback.position;
        // Waits for two position changes, so that a full audio pass began after the last command.
        // The attempts are capped at 2000, about two seconds or more, which stops an audio thread
        // that has stopped from hanging the test.
        for (int changes = 0, i = 0; changes < 2 && i < 2000; i++) {
            if (app.playback.position == seen) Thread.sleep(1);
            else { seen = app.playback.position; changes++; }
        }
        float peak = 0;
        // Only the highest peak over the next 50 ms counts.
        for (long end = System.nanoTime() + 50_000_000L; System.nanoTime() < end; ) peak = Math.max(peak, app.playback.peak);
        return peak;
    }

    static void hand(MainActivity app, Uri uri) {
        // Takes the intent the app started and answers it with RESULT_OK and the uri, as a
        // document picker returns, then lets the app settle.
        Intent asked = shadowOf(app).getNextStartedActivity();
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        Screens.settle(app);
    }

    /** The host's microphone: a steady level, or a dead input for NaN. */
    static ShadowAudioRecord.AudioRecordSource input(float level) {
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The short read fills the level scaled to 16 bits, then uses the float read for
                // its pacing and return value.
                Arrays.fill(data, offset, offset + size, (short) (level * 32767));
                return readInFloatArray(new float[size], 0, size, blocking);
            }
            @Override public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, level);
                // Each read sleeps 5 ms so the recording thread runs near a real device's rate
                // rather than spinning.
                SystemClock.sleep(5);
                return Float.isNaN(level) ? -6 : size;
            }
        };
    }

    /**
     * Clicks a button of the latest dialog and idles so its handler runs before the next
     * assertion.
     */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Screens.idle(50);
    }

    /**
     * Clicks a list item of the latest dialog. Items that open another dialog leave that dialog as
     * the latest one, which lets choose calls chain.
     */
    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Screens.idle(50);
    }

    static File write(File dir, String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }
}
