/*
 * Robolectric tests on a 411 by 891 dp screen that run the MIDI jobs through MainActivity. send
 * turns ints into bytes and passes them through a new MidiMessages parser to the activity's
 * midiListener, then gives queued work a short idle; the tests then inspect playback, the stage,
 * the patch book and the live controls. The dialog helpers act on the latest AlertDialog through
 * Robolectric shadows. The controller field holds the running activity, so restart can destroy it
 * and start another, which shows what was saved; @After tears down whatever is left. The rhythm
 * and send helpers are shared with LicenseTest.
 */
package com.bratetra.studiopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.bratetra.studiopro.PatchBook.Action;

/** The MIDI jobs through MainActivity: bytes go through MidiMessages to the activity's listener. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MidiTest {
    /**
     * Holds the current activity; studio() overwrites it, so restart must destroy the old one
     * first.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity studio() {
        controller = Screens.studio();
        Screens.settle(controller.get());
        return controller.get();
    }

    /** A restart: the activity ends and the app starts again into the studio. */
    private MainActivity restart() {
        // Takes the old activity fully down before the new one starts, so anything the new
        // activity still knows must have been saved.
        controller.pause().stop().destroy();
        return studio();
    }

    @After
    public void close() {
        // Null when a test never started an activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    static void send(MainActivity app, int... bytes) {
        // Values above 0x7F wrap to negative Java bytes, which keeps their bit pattern, so status
        // bytes arrive intact.
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        // A new parser per call, so running status never carries from one send to the next.
        new MidiMessages(app.midiListener).read(data, 0, data.length);
        Screens.idle(20);
    }

    private static String status(MainActivity app) {
        return app.status.getText().toString();
    }

    /** Clicks the item of the latest list dialog that starts with the word. */
    private static void choose(String word) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // Matches by prefix, so "Parar" also finds "Parar ✓"; the first match is clicked.
        for (int i = 0; i < items.length; i++) if (items[i].toString().startsWith(word)) {
            shadowOf(dialog).clickOnItem(i);
            Screens.idle(50);
            return;
        }
        // Fails naming the word when no item starts with it.
        throw new AssertionError("Não achei: " + word);
    }

    private static boolean listed(String item) {
        // Exact match, so the check mark that flags a bound item must be part of the text.
        for (CharSequence each : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems())
            if (each.toString().equals(item)) return true;
        return false;
    }

    private static void press(int button) {
        // Clicks a dialog button; the press overload taking actions sends MIDI instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Screens.idle(50);
    }

    @Test
    public void usbAndBluetoothReachTheHub() {
        MainActivity app = studio();
        // In this environment USB, Bluetooth and openMidi each end in the same status; clearing it
        // between them makes each route set it anew.
        Screens.click(app, "MIDI USB");
        assertEquals("MIDI indisponível no celular.", status(app));
        app.message("");
        Screens.click(app, "MIDI Bluetooth");
        assertEquals("MIDI indisponível no celular.", status(app));
        app.message("");
        app.openMidi();
        assertEquals("MIDI indisponível no celular.", status(app));
    }

    @Test
    public void mappingBindsMarksAndUnbinds() throws Exception {
        MainActivity app = studio();
        Screens.click(app, "Mapear MIDI");
        // With "Parar" chosen, the next message, CC 20 value 127 on channel 0, becomes its binding
        // and closes the dialog.
        choose("Parar");
        send(app, 0xb0, 20, 127);
        assertEquals("Parar: mapeado.", status(app));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Screens.click(app, "Tocar");
        assertTrue(app.playback.playing);
        // A value of 0 does not count as a press, so playback goes on.
        send(app, 0xb0, 20, 0);
        assertTrue("CC 0 não aperta", app.playback.playing);
        send(app, 0xb0, 20, 127);
        assertFalse(app.playback.playing);

        app = restart();
        Screens.click(app, "Tocar");
        send(app, 0xb0, 20, 127);
        assertFalse("o mapeamento sobrevive", app.playback.playing);
        Screens.click(app, "Mapear MIDI");
        assertTrue(listed("Parar ✓"));
        assertTrue(listed("Tocar / pausar"));
        choose("Parar");
        // The neutral button removes the chosen item's binding.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Parar: desmapeado.", status(app));
        assertFalse(app.patchBook.mapped(PatchBook.Action.STOP));
        Screens.click(app, "Tocar");
        send(app, 0xb0, 20, 127);
        assertTrue(app.playback.playing);
        Screens.click(app, "Pausar");

        // A saved pad and a rhythm take the next message too, and it plays them.
        app.patchBook.setPad(5, app.bundled, "Piano", 0, 0);
        String name = rhythm(app);
        Screens.click(app, "Mapear MIDI");
        choose("Timbre Piano");
        // The pad binds to a note on channel 9; the 0x90 note on channel 0 below still selects pad
        // 5, so a note binding matches across channels.
        send(app, 0x99, 40, 100);
        Screens.click(app, "Mapear MIDI");
        choose("Ritmo " + name);
        // The rhythm binds to program change 7 on channel 2, and the same message later chooses it
        // on the stage.
        send(app, 0xc2, 7);
        Screens.click(app, "Palco");
        send(app, 0x90, 40, 100);
        assertEquals(5, app.stage.current);
        send(app, 0xc2, 7);
        Screens.settle(app);
        // The stage names the chosen rhythm as its name followed by " · MIDI".
        assertTrue(Screens.find(app, name + " · MIDI") != null);
        Screens.click(app, "Estúdio");
        Screens.click(app, "Mapear MIDI");
        assertTrue(listed("Timbre Piano ✓") && listed("Ritmo " + name + " ✓"));
    }

    /** Imports a MIDI rhythm into the Stage's bank (it takes the next quick button) and returns its name. */
    static String rhythm(MainActivity app) throws Exception {
        File file = new File(app.getCacheDir(), "ritmo.mid");
        Files.write(file.toPath(), RhythmTest.smf(100, new String[] {"Intro A", "Main A", "Main B", "Ending A"}, 9));
        StageScreen stage = app.stage();
        // Reads the file through the content resolver and adds each rhythm through
        // rhythmBank::add; the catalog is then rebuilt, so the import becomes visible and its
        // first entry gives the returned name.
        new RhythmImport(app.getContentResolver(), app.getCacheDir(), stage.rhythmBank::add, new RhythmImport.Result())
                .read(List.of(Uri.fromFile(file)));
        stage.catalog = stage.rhythmBank.catalog();
        return stage.catalog.entries.get(0).name;
    }

    private static LiveControlView control(MainActivity app, String name) {
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        // Searches the latest dialog, the controls panel, and requires exactly one view with that
        // name.
        List<View> found = Screens.all(panel.getWindow().getDecorView(), name);
        assertEquals(name, 1, found.size());
        return (LiveControlView) found.get(0);
    }

    private static String label(LiveControlView view) {
        // The label is the second child of the control's parent.
        return ((TextView) ((ViewGroup) view.getParent()).getChildAt(1)).getText().toString();
    }

    private static void move(LiveControlView view, int level) {
        Bundle value = new Bundle();
        // Moves the control through the accessibility set-progress action, with the level passed
        // as the progress value.
        value.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, level);
        view.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), value);
        Screens.idle(20);
    }

    @Test
    public void liveControlsMoveTheirTargetsAndKeepTheirAssignment() {
        MainActivity app = studio();
        Screens.click(app, "Palco");
        Screens.click(app, "Controles");
        assertEquals("Camada 1", label(control(app, "Fader 1")));
        assertEquals("Geral", label(control(app, "Fader 8")));
        assertEquals("Tempo", label(control(app, "Knob 8")));
        // Fader 8 drives the master, so level 30 gives 0.3.
        move(control(app, "Fader 8"), 30);
        assertEquals(.3f, app.song.master, 1e-6);

        // Knob 3 (Delay) becomes a macro of Volume geral and Delay.
        control(app, "Knob 3").performLongClick();
        Screens.idle(50);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Adds MASTER to the knob's Delay, making a macro; assigning resets its position to 50, as
        // the slot rules show.
        shadowOf(choice).clickOnItem(LiveControlBank.Target.MASTER.ordinal());
        press(DialogInterface.BUTTON_POSITIVE);
        // Index 10 is Knob 3, since the faders take indices 0 to 7 and Fader 8 is live[7].
        assertEquals("Macro", label(app.liveViews[10]));
        // From 50 to 70 is 20 points, which adds 0.2 to each target: master 0.3 becomes 0.5 and
        // delay reaches 0.2.
        move(app.liveViews[10], 70);
        assertEquals(.5f, app.song.master, 1e-6);
        assertEquals(.2f, app.song.delay, 1e-6);

        app = restart();
        Screens.click(app, "Palco");
        Screens.click(app, "Controles");
        assertEquals("Macro", label(control(app, "Knob 3")));
        assertEquals(70, app.live[10].position());
        // Fader 8 keeps its own 30, although the macro has moved the master to 0.5.
        assertEquals(30, app.live[7].position());

        // From MIDI: Fader 8 on CC 21 picks up at its level (30) before it moves the master.
        app.patchBook.bindAction(PatchBook.Action.LIVE_FADER_8, "176:21:0:0");
        // The controller at 100 has not met the fader's level, so takeover waits and the master
        // stays 0.5.
        send(app, 0xb0, 21, 100);
        assertEquals(.5f, app.song.master, 1e-6);
        // Crossing the master's level (50) picks it up; the rest of the travel is scaled around it.
        send(app, 0xb0, 21, 20);
        assertEquals(50, app.live[7].position());
        // The controller's top, 127, maps to the slot's top, 100, so the master becomes 1.
        send(app, 0xb0, 21, 127);
        assertEquals(100, app.live[7].position());
        assertEquals(1f, app.song.master, 1e-6);
    }


    /** A field of the Stage's built-in voice, which only the sound shows otherwise. */
    private static float tone(MainActivity app, String name) throws Exception {
        // Gives the audio thread time to apply the change, then reads the stage tone field held by
        // the renderer inside playback.
        Thread.sleep(30);
        return ((Number) Screens.field(((Renderer) Screens.field(app.playback, "renderer")).stageTone, name)).floatValue();
    }

    @Test
    public void notesControllersBendAndTransportPlayInTheStudioAndOnTheStage() throws Exception {
        MainActivity app = studio();
        // Track 2 is the selected MIDI track that the channel 3 notes and controllers below reach.
        app.select(2);
        send(app, 0x93, 60, 100);
        assertTrue("a controller note plays the selected MIDI track", StudioTest.heard(app));
        assertTrue(app.performanceKeys.onController(60));
        send(app, 0xb3, 7, 0);
        assertTrue("CC 7 reaches the selected track", Screens.steady(app) < 1e-3f);
        // CC 123 (all notes off) releases the held note on channel 3.
        send(app, 0xb3, 123, 0);
        assertFalse("CC 123 releases the channel", app.performanceKeys.onController(60));
        // 0xFA starts, 0xFC stops and 0xFB continues playback.
        send(app, 0xfa);
        assertTrue(app.playback.playing);
        send(app, 0xfc);
        assertFalse(app.playback.playing);
        send(app, 0xfb);
        assertTrue(app.playback.playing);
        send(app, 0xfc);

        Screens.click(app, "Palco");
        Screens.click(app, "Órgão");
        send(app, 0x90, 60, 100);
        assertTrue("the organ sounds", Screens.steady(app) > .01f);
        send(app, 0xb0, 7, 0);
        assertEquals(0f, Screens.steady(app), 1e-3f);
        // Running status: CC 7 at 127, then CC 64 at 127 puts the sustain pedal down.
        send(app, 0xb0, 7, 127, 64, 127);
        // Bend value 0 sits 8192 below the centre; at 4096 per semitone that is 2 semitones down,
        // a factor of 2^(-1/6), and it arrives on channel 5 while the note is on channel 0.
        send(app, 0xe5, 0, 0);
        assertEquals(Math.pow(2, -8192 / 49152.0), tone(app, "bend"), 1e-6);
        send(app, 0x80, 60, 0);
        assertTrue("the sustain pedal holds the note", Screens.steady(app) > .01f);
        // Lifting the pedal releases the note that was let go under it.
        send(app, 0xb0, 64, 0);
        assertEquals(0f, Screens.steady(app), 1e-3f);
    }

    /**
     * Collects each action this class exercises; the last assertion requires it to hold every
     * Action, so a new action needs a step here.
     */
    private final EnumSet<Action> done = EnumSet.noneOf(Action.class);

    /** Binds the action to CC 20 and sends it with the value. */
    private void act(MainActivity app, Action action, int value) {
        // Rebinding CC 20 to each action in turn moves the key to it, since one key drives only
        // one thing.
        app.patchBook.bindAction(action, "176:20:0:0");
        send(app, 0xb0, 20, value);
        done.add(action);
    }

    private void press(MainActivity app, Action... actions) {
        for (Action action : actions) act(app, action, 127);
    }

    private static boolean reaches(MainActivity app, RhythmStyle.Section section) throws Exception {
        // Polls up to 300 times 10 ms, about 3 seconds, for the audio thread's section.
        for (int i = 0; i < 300; i++) {
            if (app.playback.rhythmSection() == section) return true;
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void everyActionDoesWhatItsLabelSays() throws Exception {
        MainActivity app = studio();
        // Pad 4 stays empty, so PAD_NEXT from 3 lands on 5.
        for (int pad : new int[] {0, 1, 2, 3, 5, 14}) app.patchBook.setPad(pad, app.bundled, "Piano " + pad, 0, 0);
        press(app, Action.PLAY);
        assertTrue(app.playback.playing);
        // PLAY toggles, so a second press stops playback.
        press(app, Action.PLAY);
        assertFalse(app.playback.playing);
        app.select(2);
        press(app, Action.RECORD);
        assertTrue(app.recording && app.playback.playing);
        press(app, Action.STOP);
        assertFalse(app.recording || app.playback.playing);
        app.playback.seek(48000);
        press(app, Action.REWIND);
        // The audio thread may still report the earlier seek's frame before it takes the rewind.
        for (int i = 0; i < 200 && app.playback.position != 0; i++) Thread.sleep(5);
        assertEquals(0, app.playback.position);
        press(app, Action.MUTE, Action.SOLO);
        assertTrue(app.selectedTrack().mute && app.selectedTrack().solo);
        press(app, Action.OCTAVE_UP);
        // The keyboard base moves by 12: up to 60, then down to 48.
        assertEquals(60, app.piano.base);
        press(app, Action.OCTAVE_DOWN);
        assertEquals(48, app.piano.base);
        act(app, Action.MASTER, 127);
        act(app, Action.VOLUME, 0);
        act(app, Action.PAN, 127);
        act(app, Action.DRIVE, 127);
        act(app, Action.ECHO, 127);
        act(app, Action.COMPRESSOR, 127);
        assertEquals(0f, app.selectedTrack().volume, 0f);
        assertEquals(1f, app.selectedTrack().pan, 0f);
        // Each of the four song effects gets 127 and reads 1, so together they make 4.
        assertEquals(4f, app.song.master + app.song.drive + app.song.delay + app.song.compressor, 0f);

        Screens.click(app, "Palco");
        StageScreen stage = app.stage;
        // The first pass turns sustain on, the keyboard off and transposes up 1; the same presses
        // below undo all three.
        press(app, Action.SUSTAIN, Action.KEYBOARD_POWER, Action.TRANSPOSE_UP);
        assertTrue(stage.sustain && !stage.keyboardOn);
        assertEquals(1, stage.transpose);
        press(app, Action.SUSTAIN, Action.KEYBOARD_POWER, Action.TRANSPOSE_DOWN);
        assertFalse(stage.sustain || !stage.keyboardOn || stage.transpose != 0);
        press(app, Action.BANK_B, Action.SLOT_TWO);
        // Bank B's second slot is pad 5, so each bank holds four pads and bank B starts at 4.
        assertEquals(5, stage.current);
        press(app, Action.BANK_C);
        // Banks count from zero, so BANK_C opens bank 2.
        assertEquals(2, stage.openBank);
        Action[] slots = {Action.SLOT_ONE, Action.SLOT_TWO, Action.SLOT_THREE, Action.SLOT_FOUR};
        press(app, Action.BANK_A);
        for (int i = 0; i < 4; i++) {
            press(app, slots[i]);
            assertEquals(i, stage.current);
        }
        press(app, Action.PAD_NEXT);
        // PAD_NEXT from 3 skips the empty pad 4; PAD_PREVIOUS returns to 3.
        assertEquals(5, stage.current);
        press(app, Action.PAD_PREVIOUS);
        assertEquals(3, stage.current);
        for (PatchBook.InstrumentGroup group : PatchBook.InstrumentGroup.values()) {
            press(app, group.midiAction);
            // Only the piano group finds a saved pad, 14; every other group reports that none is
            // saved.
            if (group == PatchBook.InstrumentGroup.PIANO) assertEquals(14, stage.current);
            else assertEquals("Nenhum timbre salvo em " + group.title + ".", status(app));
        }
        press(app, Action.LAYERS_TOGGLE);
        assertTrue(stage.layers);
        Action[] layers = {Action.LAYER_1, Action.LAYER_2, Action.LAYER_3, Action.LAYER_4};
        for (int i = 0; i < 4; i++) {
            // Each layer action flips its own flag, so the expected state is the opposite of the
            // one read before the press.
            boolean on = stage.layerOn[i];
            press(app, layers[i]);
            assertEquals(layers[i].label, !on, stage.layerOn[i]);
        }
        // Layer 1's volume, the expression, modulation and pitch bend of the organ.
        press(app, Action.LAYER_1);
        Screens.click(app, "Órgão");
        send(app, 0x90, 60, 100);
        Action[] volumes = {Action.LAYER_VOLUME_1, Action.LAYER_VOLUME_2, Action.LAYER_VOLUME_3, Action.LAYER_VOLUME_4};
        // Volume 0 on all four layers silences the held organ note; 127 restores it for the
        // expression checks.
        for (Action volume : volumes) act(app, volume, 0);
        assertEquals(0f, Screens.steady(app), 1e-3f);
        for (Action volume : volumes) act(app, volume, 127);
        act(app, Action.EXPRESSION, 0);
        assertEquals(0f, Screens.steady(app), 1e-3f);
        act(app, Action.EXPRESSION, 127);
        assertTrue(Screens.steady(app) > .01f);
        act(app, Action.MODULATION, 90);
        // The modulation value reaches the stage tone as sent, 90.
        assertEquals(90, tone(app, "modulation"), 0);
        act(app, Action.PITCH_BEND, 127);
        // 127 is shifted into 14 bits as 127 × 128 = 16256, which is 8064 above centre, about 1.97
        // semitones up.
        assertEquals(Math.pow(2, (16256 - 8192) / 49152.0), tone(app, "bend"), 1e-6);

        String name = rhythm(app);
        press(app, Action.RHYTHM_SLOT_1);
        Screens.settle(app);
        assertTrue(Screens.find(app, name + " · MIDI") != null);
        for (int i = 2; i <= 10; i++) {
            // Walks the next nine actions after RHYTHM_SLOT_1 in enum order, so slots 2 to 10 must
            // follow it in that order; they are empty.
            press(app, Action.values()[Action.RHYTHM_SLOT_1.ordinal() + i - 1]);
            assertEquals("Botão " + i + " sem ritmo.", status(app));
        }
        // Sections chosen before the start take over at once.
        Action[] sections = {Action.RHYTHM_B, Action.RHYTHM_END, Action.RHYTHM_INTRO, Action.RHYTHM_A};
        RhythmStyle.Section[] chosen = {RhythmStyle.Section.MAIN_B, RhythmStyle.Section.ENDING,
                RhythmStyle.Section.INTRO, RhythmStyle.Section.MAIN_A};
        for (int i = 0; i < 4; i++) {
            press(app, sections[i]);
            assertTrue(sections[i].label, reaches(app, chosen[i]));
        }
        press(app, Action.RHYTHM_START_STOP);
        for (int i = 0; i < 300 && !app.playback.rhythmPlaying(); i++) Thread.sleep(10);
        assertTrue(app.playback.rhythmPlaying());
        assertTrue(Screens.find(app, "100 BPM") != null);
        press(app, Action.RHYTHM_TAP);
        // The two taps come 480 ms apart, and the shown tempo must move away from 100 BPM.
        Screens.idle(480);
        press(app, Action.RHYTHM_TAP);
        assertTrue("the taps set the tempo", Screens.find(app, "100 BPM") == null);
        press(app, Action.RHYTHM_START_STOP);
        for (int i = 0; i < 300 && app.playback.rhythmPlaying(); i++) Thread.sleep(10);
        assertFalse(app.playback.rhythmPlaying());

        // Each live slot picks up its target's level on the way up, then follows the controller down to 0.
        for (int i = 0; i < LiveControlBank.SIZE; i++) {
            // Sends 0, 127, 0 to each live slot: the slot picks up its target's level on the way
            // up, then follows the controller back to 0.
            for (int value : new int[] {0, 127, 0}) act(app, Action.liveControl(i), value);
            assertEquals(Action.liveControl(i).label, 0, app.live[i].position());
        }
        // Every Action must have been sent at least once in this test.
        assertEquals(EnumSet.allOf(Action.class), done);
    }
}
