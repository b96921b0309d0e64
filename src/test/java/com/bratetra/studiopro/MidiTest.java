package com.bratetra.studiopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The MIDI jobs through MainActivity: bytes go through MidiMessages to the activity's listener. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MidiTest {
    private ActivityController<MainActivity> controller;

    private MainActivity studio() {
        controller = Screens.studio();
        Screens.settle(controller.get());
        return controller.get();
    }

    /** A restart: the activity ends and the app starts again into the studio. */
    private MainActivity restart() {
        controller.pause().stop().destroy();
        return studio();
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void send(MainActivity app, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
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
        for (int i = 0; i < items.length; i++) if (items[i].toString().startsWith(word)) {
            shadowOf(dialog).clickOnItem(i);
            Screens.idle(50);
            return;
        }
        throw new AssertionError("Não achei: " + word);
    }

    private static boolean listed(String item) {
        for (CharSequence each : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems())
            if (each.toString().equals(item)) return true;
        return false;
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Screens.idle(50);
    }

    @Test
    public void usbAndBluetoothReachTheHub() {
        MainActivity app = studio();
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
    public void mappingBindsMarksAndUnbinds() {
        MainActivity app = studio();
        Screens.click(app, "Mapear MIDI");
        choose("Parar");
        send(app, 0xb0, 20, 127);
        assertEquals("Parar: mapeado.", status(app));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Screens.click(app, "Tocar");
        assertTrue(app.playback.playing);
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
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Parar: desmapeado.", status(app));
        assertFalse(app.patchBook.mapped(PatchBook.Action.STOP));
        Screens.click(app, "Tocar");
        send(app, 0xb0, 20, 127);
        assertTrue(app.playback.playing);
    }

    private static LiveControlView control(MainActivity app, String name) {
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        List<View> found = Screens.all(panel.getWindow().getDecorView(), name);
        assertEquals(name, 1, found.size());
        return (LiveControlView) found.get(0);
    }

    private static String label(LiveControlView view) {
        return ((TextView) ((ViewGroup) view.getParent()).getChildAt(1)).getText().toString();
    }

    private static void move(LiveControlView view, int level) {
        Bundle value = new Bundle();
        value.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, level);
        view.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), value);
        Screens.idle(20);
    }

    @Test
    public void liveControlsMoveTheirTargetsAndKeepTheirAssignment() {
        MainActivity app = studio();
        Screens.click(app, "Controles");
        assertEquals("Camada 1", label(control(app, "Fader 1")));
        assertEquals("Geral", label(control(app, "Fader 8")));
        assertEquals("Tempo", label(control(app, "Knob 8")));
        move(control(app, "Fader 8"), 30);
        assertEquals(.3f, app.song.master, 1e-6);

        // Knob 3 (Delay) becomes a macro of Volume geral and Delay.
        control(app, "Knob 3").performLongClick();
        Screens.idle(50);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(LiveControlBank.Target.MASTER.ordinal());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Macro", label(app.liveViews[10]));
        move(app.liveViews[10], 70);
        assertEquals(.5f, app.song.master, 1e-6);
        assertEquals(.2f, app.song.delay, 1e-6);

        app = restart();
        Screens.click(app, "Controles");
        assertEquals("Macro", label(control(app, "Knob 3")));
        assertEquals(70, app.live[10].position());
        assertEquals(30, app.live[7].position());

        // From MIDI: Fader 8 on CC 21 picks up at its level (30) before it moves the master.
        app.patchBook.bindAction(PatchBook.Action.LIVE_FADER_8, "176:21:0:0");
        send(app, 0xb0, 21, 100);
        assertEquals(.5f, app.song.master, 1e-6);
        // Crossing the master's level (50) picks it up; the rest of the travel is scaled around it.
        send(app, 0xb0, 21, 20);
        assertEquals(50, app.live[7].position());
        send(app, 0xb0, 21, 127);
        assertEquals(100, app.live[7].position());
        assertEquals(1f, app.song.master, 1e-6);
    }
}
