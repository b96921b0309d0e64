package com.bratetra.studiopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the MIDI jobs rest on: the byte parser, the bindings and the live-control slots. */
@RunWith(RobolectricTestRunner.class)
public class MidiRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Records every message the parser reports as one short line. */
    private static final class Log implements MidiMessages.Listener {
        final List<String> seen = new ArrayList<>();
        public void note(int channel, int note, int velocity) { seen.add("note " + channel + " " + note + " " + velocity); }
        public void transport(int status) { seen.add("transport " + Integer.toHexString(status)); }
        public void program(int channel, int program) { seen.add("program " + channel + " " + program); }
        public void control(int channel, int number, int value) { seen.add("cc " + channel + " " + number + " " + value); }
        public void bend(int channel, int value) { seen.add("bend " + channel + " " + value); }
    }

    private static List<String> parse(int[]... blocks) {
        Log log = new Log();
        MidiMessages parser = new MidiMessages(log);
        for (int[] block : blocks) {
            byte[] data = new byte[block.length + 2];
            for (int i = 0; i < block.length; i++) data[i + 1] = (byte) block[i];
            parser.read(data, 1, block.length);
        }
        return log.seen;
    }

    @Test
    public void messagesKeepRunningStatusAcrossBlocksAndRealTime() {
        // Running status continues into the next block, and a real-time byte inside a message
        // neither ends it nor changes the status.
        assertEquals(List.of("note 1 60 100", "transport fa", "note 1 62 90", "note 1 64 0", "note 2 64 0"),
                parse(new int[] {0x91, 60, 100, 62}, new int[] {0xfa, 90, 64, 0xf8, 0}, new int[] {0x82, 64, 33}));
        assertEquals(List.of("cc 0 7 100", "cc 0 10 64", "bend 3 8192", "bend 3 16383", "program 15 5", "program 15 6",
                "transport fb", "transport fc"), parse(new int[] {0xb0, 7, 100, 10, 64, 0xe3, 0, 64, 127, 127,
                0xcf, 5, 6, 0xfb, 0xfc}));
        // Channel pressure is read and dropped; its data bytes are not mistaken for a note.
        assertEquals(List.of("note 0 60 1"), parse(new int[] {0xd0, 50, 51, 0x90, 60, 1}));
    }

    @Test
    public void sysExAndSystemCommonEndRunningStatus() {
        // SysEx bytes are skipped (real time inside still counts) and leave no running status.
        assertEquals(List.of("note 0 60 100", "transport fa"),
                parse(new int[] {0x90, 60, 100, 0xf0, 0x7e, 0x90, 0xfa, 1, 2}, new int[] {3, 0xf7, 61, 100}));
        // A system common byte (song select) cancels running status; a new status restores it.
        assertEquals(List.of("cc 4 1 2", "cc 4 1 5"), parse(new int[] {0xb4, 1, 2, 0xf3, 1, 3, 0xb4, 1, 5}));
        // A status byte in the middle of a message drops the half-read message.
        assertEquals(List.of("note 0 70 80"), parse(new int[] {0x90, 60, 0x90, 70, 80}));
    }

    @Test
    public void bindingsMoveToTheirNewOwnerAndSurviveAReload() throws Exception {
        File root = folder.newFolder("banks");
        File bank = new File(root, "bank-a.sf2");
        assertTrue(bank.createNewFile());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rules", Context.MODE_PRIVATE);
        PatchBook book = new PatchBook(root, prefs);
        String note = PatchBook.matchKey(PatchBook.NOTE, 60, 0, 9);
        assertEquals("144:60:0:0", note);
        assertEquals("192:5:0:3", PatchBook.matchKey(PatchBook.PROGRAM, 5, 0, 3));
        assertEquals("224:0:0:0", PatchBook.matchKey(PatchBook.BEND, 0, 0, 2));

        assertFalse(book.bindPad(3, note));
        assertTrue(book.bindAction(PatchBook.Action.PLAY, note));
        assertEquals(PatchBook.Action.PLAY, book.matchingAction(note));
        assertTrue(book.setPad(3, bank, "Piano", 0, 1));
        // One key drives one thing: binding it to the pad frees it from the action, then the rhythm takes it.
        assertTrue(book.bindPad(3, note));
        assertFalse(book.mapped(PatchBook.Action.PLAY));
        assertEquals(3, book.matchingPad(note));
        assertTrue(book.bindRhythm(7, note));
        assertEquals(-1, book.matchingPad(note));
        assertEquals(7, book.matchingRhythm(note));
        assertTrue(book.bindAction(PatchBook.Action.STOP, "176:64:0:0"));
        assertTrue(book.bindPad(3, "176:1:0:0"));

        PatchBook again = new PatchBook(root, prefs);
        assertEquals(7, again.matchingRhythm(note));
        assertEquals(PatchBook.Action.STOP, again.matchingAction("176:64:0:0"));
        assertEquals(3, again.matchingPad("176:1:0:0"));
        // Unbinding with "", dropping rhythms that left the bank, and clearing the pad.
        assertTrue(again.bindAction(PatchBook.Action.STOP, ""));
        assertTrue(again.retainRhythms(Collections.singleton(8L)));
        assertTrue(again.clearPad(3));
        PatchBook last = new PatchBook(root, prefs);
        assertNull(last.matchingAction("176:64:0:0"));
        assertEquals(0, last.matchingRhythm(note));
        assertEquals(-1, last.matchingPad("176:1:0:0"));
        assertEquals(-1, last.matchingPad(""));
    }

    @Test
    public void slotsReadTheirTargetsAndMacrosMoveByTheChange() {
        assertEquals(EnumSet.of(LiveControlBank.Target.TEMPO), new LiveControlBank.Slot(3, "TEMPO,PATCH_LIST", 40).targets());
        assertEquals(LiveControlBank.Target.LAYER_4, new LiveControlBank.Slot(3, "PATCH_LIST,RHYTHM_LIST", 40).target());
        assertEquals(LiveControlBank.Target.TEMPO, new LiveControlBank.Slot(15, "NOPE", 130).target());
        assertEquals(100, new LiveControlBank.Slot(15, "", 130).position());
        LiveControlBank.Slot slot = new LiveControlBank.Slot(0, "MASTER,DELAY", 40);
        assertTrue(slot.macro());
        assertEquals("MASTER,DELAY", slot.assignment());
        assertEquals(60, slot.moveMacro(120));
        assertEquals(-100, slot.moveMacro(-5));
        slot.assign(EnumSet.of(LiveControlBank.Target.REVERB));
        assertEquals(50, slot.position());
        assertEquals("REVERB", slot.assignment());
    }

    @Test
    public void takeoverWaitsForThePickupAndScalesAroundIt() {
        LiveControlBank.Slot slot = new LiveControlBank.Slot(0, "", 50);
        assertEquals(-1, slot.takeMIDI(70, 60));
        // Crossing the level picks it up at 40; the travel is then scaled around that point.
        assertEquals(60, slot.takeMIDI(40, 60));
        slot.applied(60);
        assertEquals(30, slot.takeMIDI(20, 60));
        slot.applied(30);
        assertEquals(80, slot.takeMIDI(70, 30));
        slot.applied(80);
        assertEquals(100, slot.takeMIDI(100, 80));
        slot.applied(100);
        // The level changed elsewhere: the controller must pick it up again.
        assertEquals(-1, slot.takeMIDI(100, 50));
        assertEquals(50, slot.takeMIDI(51, 50));
        slot.resetMIDI();
        assertEquals(-1, slot.takeMIDI(10, 50));
    }
}
