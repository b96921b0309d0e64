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
import org.robolectric.shadows.ShadowAlertDialog;

/** The studio's jobs, through MainActivity as the app joins them (issues 4 and 5). */
@RunWith(RobolectricTestRunner.class)
public class StudioTest {
    private ActivityController<MainActivity> controller;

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

    @Test
    public void transportLoopClickTempoGridAndZoom() throws Exception {
        MainActivity app = studio();
        Screens.click(app, "Tocar");
        assertTrue(app.playback.playing);
        Screens.click(app, "Pausar");
        assertFalse(app.playback.playing);
        tap(app.timeline, app.timeline.getWidth() - 20, row(app, 0));
        Thread.sleep(50);
        long tapped = app.playback.position;
        assertTrue(tapped > 0);
        Screens.click(app, "Loop");
        Screens.click(app, "Fim do loop");
        assertEquals(tapped, app.song.loopEnd);
        Screens.click(app, "Início");
        Thread.sleep(50);
        assertEquals(0, app.playback.position);
        Screens.click(app, "Clique");
        assertTrue(app.song.loop && app.song.click);
        float peak = played(app);
        assertTrue("o clique soa", peak > 0);
        assertTrue("o loop volta ao início", app.playback.position <= tapped);
        Screens.click(app, "Pausar");

        Screens.click(app, "Andamento");
        AlertDialog tempo = ShadowAlertDialog.getLatestAlertDialog();
        View form = shadowOf(tempo).getView();
        ((EditText) Screens.all(form, "Batidas").get(0)).setText("300");
        ((EditText) Screens.all(form, "Tempos").get(0)).setText("3");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(250, app.song.bpm);
        assertEquals(3, app.song.beats);
        Screens.click(app, "Grade");
        assertFalse(app.timeline.snap);
        float bars = app.timeline.bars;
        Screens.click(app, "+");
        assertTrue(app.timeline.bars < bars);
        Screens.click(app, "−");
        assertEquals(bars, app.timeline.bars, .01f);
    }

    @Test
    public void tracksAreSelectedMutedSoloedEditedAndAddedUpToSixteen() throws Exception {
        MainActivity app = studio();
        Song.Track voice = app.song.tracks.get(0);
        voice.clips.add(new Song.Clip("Tom", tone(96000), 0, 0, 96000));
        app.changed();
        tap(app.timeline, app.timeline.getWidth() - 5, row(app, 2));
        assertEquals(2, app.timeline.selected);
        float badge = app.dp(108), top = app.dp(34) + app.dp(65) * 1 + app.dp(40);
        tap(app.timeline, badge - app.dp(45), top);
        tap(app.timeline, badge - app.dp(15), top);
        assertTrue(app.song.tracks.get(1).mute && app.song.tracks.get(1).solo);

        float clipX = app.dp(112);
        drag(app.timeline, clipX, row(app, 0), clipX + app.dp(60));
        Song.Clip moved = voice.clips.get(0);
        assertTrue("o clipe andou", moved.start > 0);
        assertEquals(96000, moved.length);
        app.song.tracks.get(1).solo = false;
        app.song.tracks.get(1).mute = false;
        app.song.loop = true;
        app.song.loopStart = moved.start;
        app.song.loopEnd = moved.start + 2000;
        app.changed();
        app.playback.seek(moved.start);
        assertTrue("a edição soa ao tocar", played(app) > 0);
        Screens.click(app, "Pausar");

        for (int i = app.song.tracks.size(); i < Song.TRACK_LIMIT; i++) {
            Screens.click(app, "+ Faixa");
            press(i % 2 == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL);
        }
        assertEquals(16, app.song.tracks.size());
        assertFalse(app.song.tracks.get(5).instrument);
        assertTrue(app.song.tracks.get(6).instrument);
        Screens.click(app, "+ Faixa");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(16, app.song.tracks.size());
        assertEquals("Limite de faixas atingido.", app.status.getText().toString());
    }

    @Test
    public void mixerMovesAreHeardAtOnceWhilePlaying() throws Exception {
        MainActivity app = studio();
        app.song.tracks.get(0).clips.add(new Song.Clip("Tom", tone(48000), 0, 0, 48000));
        app.song.loop = true;
        app.song.loopEnd = 24000;
        app.changed();
        assertTrue(played(app) > 0);
        setLevel(Screens.find(app, "Volume de Voz"), 0);
        assertEquals(0f, peakSoon(app), 0f);
        setLevel(Screens.find(app, "Volume de Voz"), 100);
        assertTrue(peakSoon(app) > 0);
        setLevel(Screens.find(app, "Pan"), 0);
        setLevel(Screens.find(app, "Brilho"), 90);
        setLevel(Screens.find(app, "Saturação"), 40);
        setLevel(Screens.find(app, "Delay"), 30);
        setLevel(Screens.find(app, "Compressor"), 20);
        assertEquals(-1f, app.song.tracks.get(0).pan, 0f);
        assertEquals(.9f, app.song.tone, 1e-6f);
        assertEquals(.4f, app.song.drive, 1e-6f);
        assertEquals(.3f, app.song.delay, 1e-6f);
        assertEquals(.2f, app.song.compressor, 1e-6f);
        setLevel(Screens.find(app, "Master"), 0);
        assertEquals(0f, peakSoon(app), 0f);
    }

    @Test
    public void banksAreImportedUnderTheirDigestSwitchedAndKeptToTheTrial() throws Exception {
        MainActivity app = studio();
        assertEquals(app.bundled, app.song.bank);
        byte[] bank = Files.readAllBytes(app.bundled.toPath());
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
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
        assertEquals("Os dois SF2 do teste já foram selecionados.", app.status.getText().toString());
        assertEquals(second, app.song.bank);

        Screens.click(app, "Bancos SF2");
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals("[TimGM6mb • General MIDI, Banco 0, Banco 1 ✓, Importar SF2]", Arrays.toString(items));
        choose(1);
        Screens.settle(app);
        assertEquals(first, app.song.bank);
        assertEquals("Banco 0", app.song.bankName);

        String[] before = app.banks.list();
        importBank(app, write(app.getCacheDir(), "texto.sf2", "não sou um banco".getBytes("UTF-8")));
        assertEquals("Banco SF2 inválido ou incompatível.", app.status.getText().toString());
        assertEquals(Arrays.asList(before), Arrays.asList(app.banks.list()));
        assertEquals(first, app.song.bank);
    }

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
        assertTrue("o banco padrão toca", played(app) > 0);
        Screens.click(app, "Pausar");
        Screens.click(app, "Instrumento");
        CharSequence[] presets = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals(app.font.count(), presets.length);
        choose(app.font.findExact(0, 19));
        assertEquals(0, bass.bank);
        assertEquals(19, bass.program);
        assertTrue(played(app) > 0);
    }

    // ---- helpers ----

    static void importBank(MainActivity app, File file) {
        Screens.click(app, "Bancos SF2");
        choose(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length - 1);
        hand(app, Uri.fromFile(file));
    }

    static byte[] sha256(File file) throws Exception {
        return java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
    }

    static Wave tone(int frames) {
        float[] left = new float[frames];
        Arrays.fill(left, .5f);
        return new Wave(left, null);
    }

    static float row(MainActivity app, int track) {
        return app.dp(34) + app.dp(65) * track + app.dp(12);
    }

    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screens.idle(50);
    }

    static void drag(View view, float x, float y, float to) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 90, MotionEvent.ACTION_UP, to, y, 0));
        Screens.idle(50);
    }

    static void setLevel(View control, int value) {
        Bundle arguments = new Bundle();
        arguments.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, value);
        control.performAccessibilityAction(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), arguments);
    }

    /** Plays and returns the loudest block the audio thread rendered meanwhile. */
    static float played(MainActivity app) throws InterruptedException {
        if (!app.playback.playing) Screens.click(app, "Tocar");
        return peakSoon(app);
    }

    static float peakSoon(MainActivity app) throws InterruptedException {
        Thread.sleep(60);
        float peak = 0;
        for (int i = 0; i < 20; i++) {
            peak = Math.max(peak, app.playback.peak);
            Thread.sleep(5);
        }
        return peak;
    }

    static void hand(MainActivity app, Uri uri) {
        Intent asked = shadowOf(app).getNextStartedActivity();
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        Screens.settle(app);
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Screens.idle(50);
    }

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
