/*
 * Builds the Stage screen and turns its buttons, sliders and dialogs into calls on the shared
 * Playback and PatchBook. Keyboard notes arrive through note(), which picks a destination per key
 * at note-on and stores it in routes, so the matching note-off reaches the same place. Pads load a
 * preset into one of four rack layers. The organ and synth rows are shown only when their kind is
 * selected. Rhythm styles come from RhythmBank and are read on the background executor, then
 * applied on the UI thread. A 100 ms tick, started by show() and stopped by close() or by the
 * screen leaving view, keeps the rhythm button and section highlights in step with playback.
 */
package com.bratetra.studiopro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The Stage ("Palco"): pads in banks and groups, four layers, the built-in organ and
 * synth, the stage keyboard and the rhythm. Actions are small methods so MIDI can call them too.
 */
final class StageScreen {
    /**
     * Indexed by the rotor speed 0..2, which rotor() steps through modulo 3.
     */
    private static final String[] ROTOR = {"Desligado", "Lento", "Rápido"};
    /**
     * Indexed by chordMode's ordinal, which cycleChords() steps through modulo 3, so it must keep
     * the order of StageRoutes.Mode.
     */
    private static final String[] CHORDS = {"Desligado", "Seguir", "Só bateria"};
    /**
     * Request codes passed to startActivityForResult by pick() and matched in result() to choose
     * which import runs.
     */
    static final int RHYTHM_FILES = 7101, RHYTHM_FOLDER = 7102, RHYTHM_BANK = 7103;

    private final MainActivity activity;
    private final Playback playback;
    private final PatchBook book;
    private final LinearLayout root, pads, groups, organ, synth;
    private final Button[] kinds = new Button[3], layerButtons = new Button[4], banks = new Button[3];
    private final Button[] memories = new Button[4], slots = new Button[PatchBook.PAD_COUNT];
    private final Button layersButton, power, sustainButton, rotorButton, percussionButton, wave, chords;
    private final TextView patch, played, transposeText, rhythmName, tempoText;
    private final LinearLayout sections;
    private final Button[] quick = new Button[RhythmBank.QUICK_COUNT];
    private final Button rhythmButton;
    /**
     * Held as one instance because a fresh method reference is a new object, and removeCallbacks
     * only drops the exact Runnable that was posted.
     */
    private final Runnable tick = this::tick;
    final StudioViews.Piano piano;
    final RhythmBank rhythmBank;
    RhythmBank.Catalog catalog;
    private RhythmStyle style;
    private int tempo = 120;
    private long lastTap;

    private StageTone.Kind kind = StageTone.Kind.SF2;
    private StageRoutes.Mode chordMode = StageRoutes.Mode.OFF;
    /**
     * Only layer 0 starts on; it is also the layer used for pads and SF2 notes outside layer mode.
     */
    final boolean[] layerOn = {true, false, false, false};
    private final String[] layerPads = new String[4];
    /** Layer 0's bank, once a pad has gone to it (the PATCH_LIST target reads it). */
    File layerBank;
    /** Per played note: the transposed key + 1 for the sound, −(key + 1) for the chord, 0 for none. */
    private final int[] routes = new int[128];
    boolean layers, keyboardOn = true, sustain, english, flat, zoom, percussion;
    /**
     * A value of -1 in current, layerTrack or lastKey means no pad played, no layer track, or no
     * key played yet.
     */
    int layerTrack = -1, selected, openBank, current = -1, transpose, rotor, waveform = 2, lastKey = -1, modulation;
    int attack = 9, decay = 170, sustainLevel = 67, release = 240;

    /**
     * Builds every row in display order and adds each to the scrolling body. Controls that need
     * playback state, such as the drawbars, push their starting values so the sound matches what
     * is shown.
     */
    StageScreen(MainActivity activity) {
        this.activity = activity;
        playback = activity.playback;
        book = activity.patchBook;
        english = activity.prefs.getBoolean("note-english", false);
        flat = activity.prefs.getBoolean("note-flat", false);
        root = column();
        root.setBackgroundColor(StudioViews.BACKGROUND);
        root.setPadding(activity.dp(8), activity.dp(6), activity.dp(8), activity.dp(6));

        LinearLayout top = row(root);
        top.addView(activity.button("Estúdio", activity::openStudio));
        kinds[0] = add(top, "SF2", () -> kind(StageTone.Kind.SF2));
        kinds[1] = add(top, "Órgão", () -> kind(StageTone.Kind.ORGAN));
        kinds[2] = add(top, "Synth", () -> kind(StageTone.Kind.SYNTH));
        layersButton = add(top, "Camadas", this::toggleLayers);
        for (int i = 0; i < 4; i++) {
            int layer = i;
            layerButtons[i] = add(top, "Camada " + (i + 1), () -> selectLayer(layer));
        }
        add(top, "Timbre anterior", () -> stepPad(-1));
        add(top, "Próximo timbre", () -> stepPad(1));
        top.addView(activity.iconButton("Controles", R.drawable.ic_live_faders, activity::showLiveControls));
        patch = activity.text("Nenhum timbre tocado", 13, StudioViews.MUTED);
        root.addView(patch);

        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = column();
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        pads = row(body);
        for (int i = 0; i < 3; i++) {
            int bank = i;
            banks[i] = add(pads, "Banco " + "ABC".charAt(i), () -> openBank(bank));
        }
        for (int i = 0; i < 4; i++) {
            int memory = i;
            memories[i] = add(pads, "" + (i + 1), () -> playMemory(memory));
            memories[i].setContentDescription("Memória " + (i + 1));
            // openBank is read when the press happens, not when the listener is made, so bank B
            // (1) and memory 3 (2) edit pad 1 * 4 + 2 = 6.
            memories[i].setOnLongClickListener(v -> { editPad(openBank * 4 + memory); return true; });
        }
        groups = row(body);
        for (PatchBook.InstrumentGroup group : PatchBook.InstrumentGroup.values()) {
            Button button = add(groups, group.title, () -> playGroup(group.ordinal()));
            button.setContentDescription("Grupo " + group.title);
            for (int slot = 0; slot < 2; slot++) {
                // slots is sized to PAD_COUNT but only the group pad indices are filled here, so
                // refresh() walks it only from LEGACY_END upward.
                int pad = group.bank(slot);
                slots[pad] = add(groups, "—", () -> playPad(pad));
                slots[pad].setContentDescription(group.title + " " + (slot + 1));
                slots[pad].setOnLongClickListener(v -> { editPad(pad); return true; });
            }
        }

        organ = row(body);
        for (int i = 0; i < 9; i++) {
            int bar = i;
            int initial = new int[]{8, 5, 8, 3, 1, 0, 0, 0, 0}[i];
            control(organ, StageTone.DRAWBARS[i], 8, -1, initial, value -> playback.drawbar(bar, value));
            // The control does not report its initial value by itself here, so each drawbar's
            // starting level is sent to playback directly.
            playback.drawbar(bar, initial);
        }
        rotorButton = add(organ, "Rotor: Desligado", () -> rotor((rotor + 1) % 3));
        percussionButton = add(organ, "Percussão", this::togglePercussion);
        synth = row(body);
        wave = add(synth, "Onda: Serra", () -> waveShape((waveform + 1) % StageTone.WAVES.length));
        control(synth, "Cutoff", 100, -1, 60, value -> playback.synthCutoff(value / 100f));
        control(synth, "Ressonância", 100, -1, 0, value -> playback.synthResonance(value / 100f));
        control(synth, "Attack", 2000, -1, attack, value -> envelope(value, decay, sustainLevel, release));
        control(synth, "Decay", 2000, -1, decay, value -> envelope(attack, value, sustainLevel, release));
        control(synth, "Sustain", 100, -1, sustainLevel, value -> envelope(attack, decay, value, release));
        control(synth, "Release", 4000, -1, release, value -> envelope(attack, decay, sustainLevel, value));

        LinearLayout keys = row(body);
        power = add(keys, "Teclado", this::keyboardPower);
        sustainButton = add(keys, "Sustain", this::toggleSustain);
        add(keys, "Oitava −", () -> octave(-12));
        add(keys, "Oitava +", () -> octave(12));
        add(keys, "Transpor −", () -> transpose(-1));
        transposeText = activity.text("0", 15, StudioViews.TEXT);
        keys.addView(transposeText);
        add(keys, "Transpor +", () -> transpose(1));
        chords = add(keys, "Acordes: Desligado", this::cycleChords);
        add(keys, "Zoom", this::toggleZoom);
        add(keys, "C/Dó", () -> spelling(!english, flat));
        add(keys, "♯/♭", () -> spelling(english, !flat));
        // A 14-bit pitch-bend range whose centre of 8192 means no bend, as in MIDI.
        control(keys, "Pitch", 16383, 8192, 8192, this::pitch);
        // CC 1 is modulation; the value is kept so resendControls() can restore it after a patch
        // or kind change.
        control(keys, "Mod", 127, -1, 0, value -> control(1, modulation = value));
        control(keys, "Velocidade", 127, -1, 100, this::velocity);

        rhythmBank = new RhythmBank(activity);
        LinearLayout rhythm = row(body);
        add(rhythm, "Importar ritmos", () -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), RHYTHM_FILES));
        add(rhythm, "Importar pasta", () -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), RHYTHM_FOLDER));
        add(rhythm, "Novo banco de ritmos", () -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), RHYTHM_BANK));
        add(rhythm, "Ritmos", this::listRhythms);
        rhythmName = activity.text("Nenhum ritmo", 14, StudioViews.TEXT);
        rhythm.addView(rhythmName);
        LinearLayout slotRow = row(body);
        for (int i = 0; i < quick.length; i++) {
            int slot = i;
            quick[i] = add(slotRow, "—", () -> playSlot(slot));
            quick[i].setContentDescription("Ritmo rápido " + (i + 1));
        }
        LinearLayout play = row(body);
        rhythmButton = add(play, "▶ Ritmo", this::toggleRhythm);
        add(play, "Tempo −", () -> tempo(tempo - 1));
        tempoText = activity.text("120 BPM", 15, StudioViews.TEXT);
        play.addView(tempoText);
        add(play, "Tempo +", () -> tempo(tempo + 1));
        add(play, "Tap", this::tap);
        control(play, "Volume do ritmo", 100, -1, 100, value -> playback.rhythmVolume(value / 100f));
        sections = row(body);
        // Fills the quick rhythm buttons from the stored catalog before the first refresh().
        refreshRhythms();

        played = activity.text("", 15, StudioViews.ACCENT);
        root.addView(played);
        piano = new StudioViews.Piano(activity, (key, velocity) -> activity.performanceKeys.touch(key, velocity),
                StudioViews.Piano.OCTAVES);
        // Reads the preferences saveZoom() writes; zoom is set inline so toggleZoom() starts from
        // the saved navigation state.
        piano.restoreZoom(activity.prefs.getFloat("keyboard-zoom", 1f),
                activity.prefs.getFloat("keyboard-position", 0f), zoom = activity.prefs.getBoolean("keyboard-navigation", false));
        root.addView(piano, new LinearLayout.LayoutParams(-1, activity.dp(150)));
        refresh();
    }

    /** Shows the Stage, taking the status line with it. */
    void show() {
        // Removing the callback before posting keeps repeated show() calls from running two tick
        // loops at once.
        activity.show(root);
        activity.main.removeCallbacks(tick);
        activity.main.post(tick);
    }

    boolean showing() {
        // The root has a parent only while the activity is displaying it, which is what tick()
        // uses to stop itself.
        return root.getParent() != null;
    }

    // ---- Pads ----

    void openBank(int bank) {
        openBank = bank;
        refresh();
    }

    void playMemory(int memory) {
        playPad(openBank * 4 + memory);
    }

    /** Plays a saved pad on the selected layer (layer 0 outside layer mode). */
    void playPad(int index) {
        PatchBook.Pad pad = book.pad(index);
        if (pad == null) {
            activity.message("Vazio. Toque e segure para salvar um timbre.");
            return;
        }
        // Outside layer mode a pad always goes to layer 0, even when another layer is selected.
        int layer = layers ? selected : 0;
        current = index;
        layerOn[layer] = true;
        layerPads[layer] = pad.name;
        // Only layer 0's bank is remembered, for the PATCH_LIST target noted on the field.
        if (layer == 0) layerBank = book.bank(pad);
        // The load completes through a callback that may run off the UI thread, so both outcomes
        // hop back with runOnUiThread. On success the lit Sustain and Mod are sent again, because
        // a new patch resets controllers.
        playback.rackPatch(layer, book.bank(pad), pad.bank, pad.program, ok -> {
            if (!ok) activity.runOnUiThread(() -> activity.message("Não foi possível carregar " + pad.name + "."));
            else activity.runOnUiThread(this::resendControls);
        });
        patch.setText(padName(index) + " · " + pad.name + " · Camada " + (layer + 1));
        refresh();
    }

    /** A group button plays the group's next saved pad. */
    void playGroup(int group) {
        PatchBook.InstrumentGroup value = PatchBook.InstrumentGroup.values()[group];
        // If the group's first pad is the one playing, the search starts at its second slot, so
        // pressing the group again alternates between its two pads. Otherwise the first slot is
        // tried first.
        int start = current == value.bank(0) ? 1 : 0;
        for (int i = 0; i < 2; i++) {
            int pad = value.bank((start + i) % 2);
            if (book.pad(pad) != null) { playPad(pad); return; }
        }
        activity.message("Nenhum timbre salvo em " + value.title + ".");
    }

    void stepPad(int direction) {
        for (int i = 1; i <= PatchBook.PAD_COUNT; i++) {
            // With nothing played and a backward step, counting from PAD_COUNT makes the first
            // candidate PAD_COUNT - 1, the last pad. Going forward from -1, the first candidate is
            // 0.
            int from = current < 0 && direction < 0 ? PatchBook.PAD_COUNT : current;
            // floorMod wraps both ways. At i == PAD_COUNT the candidate is current itself, so a
            // lone saved pad is played again.
            int pad = Math.floorMod(from + direction * i, PatchBook.PAD_COUNT);
            if (book.pad(pad) != null) { playPad(pad); return; }
        }
        activity.message("Nenhum timbre salvo.");
    }

    /** Long press: a bank the licence allows, then one of its presets, or "Limpar". */
    void editPad(int index) {
        ArrayList<File> files = new ArrayList<>();
        ArrayList<String> items = new ArrayList<>();
        // files and items run in parallel, so a dialog index below files.size() names a bank. The
        // bundled bank always comes first.
        files.add(activity.bundled);
        items.add("TimGM6mb • General MIDI");
        boolean trial = activity.license.access() == StudioLicense.Access.TRIAL;
        for (File file : book.banks()) {
            // In trial mode only banks the licence lists by file name are offered. The bundled
            // bank is skipped here because it was already added.
            if (file.equals(activity.bundled) || (trial && !activity.license.trialContains(file.getName()))) continue;
            files.add(file);
            items.add(book.bankTitle(file));
        }
        // "Limpar" is appended only for a saved pad, and it is the one item at index files.size(),
        // which the click handler sends to clearPad.
        if (book.pad(index) != null) items.add("Limpar");
        new AlertDialog.Builder(activity).setTitle("Salvar em " + padName(index))
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    if (which < files.size()) choosePreset(index, files.get(which));
                    else clearPad(index);
                }).show();
    }

    private void choosePreset(int index, File bank) {
        activity.background.execute(() -> {
            String[] names;
            int[] banks, programs;
            // Reading a SoundFont is file work, so it runs on the background executor.
            // try-with-resources closes the font before any dialog is shown.
            try (SoundFont font = new SoundFont(bank, Song.RATE)) {
                names = new String[font.count()];
                banks = new int[names.length];
                programs = new int[names.length];
                for (int i = 0; i < names.length; i++) {
                    names[i] = font.name(i);
                    banks[i] = font.bank(i);
                    programs[i] = font.program(i);
                }
            } catch (Exception | LinkageError e) {
                activity.runOnUiThread(() -> activity.message(e.getMessage()));
                return;
            }
            String[] items = new String[names.length];
            // Each entry reads as "bank:program name", for example "0:0 Piano" for bank 0, program
            // 0.
            for (int i = 0; i < items.length; i++) items[i] = banks[i] + ":" + programs[i] + " " + names[i];
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle(book.bankTitle(bank))
                    .setItems(items, (dialog, which) -> {
                        // The lists are captured from the background read, so which indexes the
                        // same preset in names, banks and programs.
                        boolean saved = book.setPad(index, bank, names[which], banks[which], programs[which]);
                        activity.message(saved ? "Timbre salvo em " + padName(index) + ": " + names[which]
                                : "Não foi possível salvar o timbre.");
                        refresh();
                    }).show());
        });
    }

    void clearPad(int index) {
        if (book.clearPad(index)) activity.message(padName(index) + " limpo.");
        refresh();
    }

    private static String padName(int index) {
        // For an index below LEGACY_END such as 6, 6 / 4 = 1 gives 'B' and 6 % 4 + 1 = 3, so the
        // name is "B3".
        if (index < PatchBook.LEGACY_END) return "ABC".charAt(index / 4) + "" + (index % 4 + 1);
        // Group pads come in pairs after LEGACY_END, so the parity of the offset names slot 1 or 2
        // of its group.
        return PatchBook.InstrumentGroup.ofBank(index).title + " " + ((index - PatchBook.LEGACY_END) % 2 + 1);
    }

    // ---- Layers ----

    void toggleLayers() {
        layers = !layers;
        int track = activity.timeline.selected;
        // A layer track is used only when layer mode is turning on and the timeline's selected
        // track exists and is an instrument. Any other case stores -1.
        layerTrack = layers && track >= 0 && track < activity.song.tracks.size()
                && activity.song.tracks.get(track).instrument ? track : -1;
        playback.layerMode(layers, layerTrack);
        refresh();
    }

    /** "Camada n": an off layer turns on and takes the pads, an on one is chosen, the chosen one turns off. */
    void selectLayer(int layer) {
        // An off layer, or an on layer that is not selected, becomes on and selected. Only a
        // second press on the selected on layer turns it off, clears its rack and forgets its pad
        // name.
        if (!layerOn[layer] || selected != layer) {
            layerOn[layer] = true;
            selected = layer;
        } else {
            layerOn[layer] = false;
            playback.clearRack(layer);
            layerPads[layer] = null;
        }
        refresh();
    }

    // ---- Sound ----

    void kind(StageTone.Kind value) {
        kind = value;
        playback.stageKind(value);
        // A new kind resets controllers, so Sustain and Mod are sent again.
        resendControls();
        refresh();
    }

    void rotor(int speed) {
        rotor = speed;
        playback.rotor(speed);
        rotorButton.setText("Rotor: " + ROTOR[speed]);
    }

    void togglePercussion() {
        percussion = !percussion;
        playback.percussion(percussion);
        refresh();
    }

    void waveShape(int value) {
        waveform = value;
        playback.waveShape(value);
        wave.setText("Onda: " + StageTone.WAVES[value]);
    }

    /**
     * Each slider passes its own new value plus the other three stored fields, so all four are
     * always sent together. Sustain is turned from percent into 0..1.
     */
    void envelope(int attackMs, int decayMs, int sustainPercent, int releaseMs) {
        attack = attackMs;
        decay = decayMs;
        sustainLevel = sustainPercent;
        release = releaseMs;
        playback.synthEnvelope(attackMs, decayMs, sustainPercent / 100f, releaseMs);
    }

    // ---- Keyboard ----

    /** PerformanceKeys' output while the Stage shows. */
    void note(int note, int velocity) {
        if (!keyboardOn) return;
        if (velocity > 0) {
            // Transpose is applied here at note-on only. A key pushed outside 0..127 is dropped
            // and leaves routes untouched.
            int key = note + transpose;
            if (key < 0 || key > 127) return;
            // Example: note 60 with transpose +2 gives key 62. That stores 63 for the sound, or
            // -63 if the note falls in the chord zone.
            routes[note] = StageRoutes.destination(chordMode, piano.base, note)
                    == StageRoutes.Destination.CHORD ? -1 - key : key + 1;
            lastKey = key;
            played.setText(KeyboardNotes.played(key, english, flat));
        }
        // Note-off reads the route saved at note-on before clearing it, so the release reaches the
        // same key and destination even if transpose or chord mode changed meanwhile.
        int route = routes[note];
        if (velocity == 0) routes[note] = 0;
        // A chord-zone note goes only to the rhythm's chord input. A zero route, from no note-on
        // or a keyboard reset, returns with no sound.
        if (route < 0) playback.rhythmKey(-1 - route, velocity);
        if (route <= 0) return;
        int key = route - 1;
        playback.stageNote(key, velocity);
        for (int layer = 0; layer < 4; layer++) {
            // Note-offs go to all four layers so nothing hangs after a layer or kind change.
            // Note-ons reach layer 0 only in SF2 kind, and layers 1 to 3 only when layer mode is
            // on and that layer is on.
            if (velocity == 0 || (layer == 0 ? kind == StageTone.Kind.SF2 : layers && layerOn[layer])) {
                playback.rackNote(layer, key, velocity);
            }
        }
        // The same key also plays on the layer track's channel while layer mode has a valid track.
        if (layers && layerTrack >= 0) playback.note(Renderer.LAYER_TRACK_CHANNEL, key, velocity);
    }

    /** A controller (CC) to the layers and the built-in voice. */
    void control(int number, int value) {
        // Sent to all four rack layers, whether on or off, so a layer turned on later starts with
        // the same controller state.
        for (int layer = 0; layer < 4; layer++) playback.rackControl(layer, number, value);
        playback.stageControl(number, value);
    }

    void pitch(int value) {
        for (int layer = 0; layer < 4; layer++) playback.rackPitch(layer, value);
        playback.stagePitch(value);
    }

    void toggleSustain() {
        sustain = !sustain;
        // CC 64 is the sustain pedal: 127 down, 0 up.
        control(64, sustain ? 127 : 0);
        refresh();
    }

    /** A patch, a new kind or the keyboard back on resets the controllers: the lit "Sustain" and "Mod" go again. */
    private void resendControls() {
        if (sustain) control(64, 127);
        if (modulation > 0) control(1, modulation);
    }

    /** "Teclado": off silences the sound and ignores the keys until it is on again. */
    void keyboardPower() {
        // Held piano keys are released before the flag flips, so their note-offs still pass the
        // keyboardOn check.
        piano.releaseAll();
        keyboardOn = !keyboardOn;
        if (!keyboardOn) {
            playback.silenceRack();
            playback.resetRhythmKeys();
            // Clearing routes makes any note-off still in flight find route 0 and do nothing,
            // since the rack and rhythm keys were already silenced.
            Arrays.fill(routes, 0);
        } else resendControls();
        refresh();
    }

    void velocity(int value) {
        // Velocity 0 would be a note-off.
        piano.velocity = Math.max(1, value);
    }

    void octave(int semitones) {
        // Changing the octave moves the base, and the chord split depends on it, so split() runs
        // again.
        piano.changeOctave(piano.base + semitones);
        split();
    }

    void transpose(int semitones) {
        // The total is held to -12..12. At +12, another +1 returns early, so the rhythm is never
        // shifted by a step that was not applied.
        int next = Math.max(-12, Math.min(12, transpose + semitones));
        if (next == transpose) return;
        transpose = next;
        // The rhythm gets the step, not the new total, so it moves in step with transpose.
        playback.transposeRhythm(semitones);
        transposeText.setText((transpose > 0 ? "+" : "") + transpose);
    }

    /** "Acordes": Desligado, Seguir, Só bateria. */
    void cycleChords() {
        chordMode = StageRoutes.Mode.values()[(chordMode.ordinal() + 1) % 3];
        // Rhythm keys held under the old mode are reset, and the piano split is redrawn for the
        // new mode.
        playback.rhythmDrumsOnly(chordMode == StageRoutes.Mode.DRUMS);
        playback.resetRhythmKeys();
        chords.setText("Acordes: " + CHORDS[chordMode.ordinal()]);
        split();
    }

    private void split() {
        // The keyboard is split at the chord zone's end only while following chords; -1 is passed
        // otherwise.
        piano.split(chordMode == StageRoutes.Mode.FOLLOW ? StageRoutes.chordEnd(piano.base) : -1);
    }

    private void spelling(boolean english, boolean flat) {
        this.english = english;
        this.flat = flat;
        // Saved to the same preferences the constructor reads, then the last played note is
        // relabelled in the new spelling.
        activity.prefs.edit().putBoolean("note-english", english).putBoolean("note-flat", flat).apply();
        if (lastKey >= 0) played.setText(KeyboardNotes.played(lastKey, english, flat));
    }

    void toggleZoom() {
        zoom = !zoom;
        piano.navigation(zoom);
        saveZoom();
    }

    void saveZoom() {
        // Uses the three keys the constructor reads back through restoreZoom.
        activity.prefs.edit().putFloat("keyboard-zoom", piano.zoom())
                .putFloat("keyboard-position", piano.position())
                .putBoolean("keyboard-navigation", zoom).apply();
    }

    void close() {
        // Stops the status tick, keeps the keyboard view for the next start, and closes the rhythm
        // bank.
        activity.main.removeCallbacks(tick);
        saveZoom();
        rhythmBank.close();
    }

    // ---- Rhythm ----

    private void pick(Intent intent, int request) {
        activity.startActivityForResult(intent, request);
    }

    /** A document or folder picked for one of the rhythm imports. */
    void result(int request, int result, Intent data) {
        if (result != Activity.RESULT_OK || data == null) return;
        ArrayList<Uri> uris = new ArrayList<>();
        // A multiple selection arrives as ClipData, and a single one in getData. Both end as one
        // list of URIs.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) uris.add(data.getData());
        if (uris.isEmpty()) return;
        // File imports read every chosen URI. Both folder requests use only the first URI as the
        // tree root.
        if (request == RHYTHM_FILES) importRhythms(reader -> reader.read(uris));
        else if (request == RHYTHM_FOLDER) importRhythms(reader -> reader.readTree(uris.get(0)));
        else if (request == RHYTHM_BANK) newRhythmBank(uris.get(0));
    }

    private void importRhythms(java.util.function.Function<RhythmImport, RhythmImport.Result> read) {
        activity.message("Importando ritmos…");
        activity.background.execute(() -> {
            // The RhythmImport is wired to add each accepted rhythm to the bank. The caller's
            // function picks how it reads, and the result is summarised on the UI thread.
            RhythmImport.Result result = read.apply(new RhythmImport(activity.getContentResolver(),
                    activity.getCacheDir(), rhythmBank::add, new RhythmImport.Result()));
            activity.runOnUiThread(() -> {
                activity.message(result.summary(false) + refusals(result));
                refreshRhythms();
            });
        });
    }

    /** Replaces the whole bank with a folder, only when every file of it was imported. */
    private void newRhythmBank(Uri folder) {
        activity.message("Lendo o novo banco de ritmos…");
        activity.background.execute(() -> {
            RhythmImport.Result result = new RhythmImport.Result();
            // replace() receives a writer for the new contents. Its return value says whether the
            // old bank was swapped out, and the message says so when it was kept.
            boolean replaced = rhythmBank.replace(writer -> new RhythmImport(activity.getContentResolver(),
                    activity.getCacheDir(), writer, result).readTree(folder).completeReplacement());
            activity.runOnUiThread(() -> {
                activity.message(result.summary(true) + (replaced ? "" : " O banco anterior foi mantido.") + refusals(result));
                refreshRhythms();
            });
        });
    }

    /** The refusals the result kept, one a line, for after its summary. */
    private static String refusals(RhythmImport.Result result) {
        return result.errors.isEmpty() ? "" : "\n" + String.join("\n", result.errors);
    }

    private void refreshRhythms() {
        // Rebuilt after every import, removal or slot change. PatchBook keeps only rhythm ids that
        // still exist, so references to removed rhythms are dropped.
        catalog = rhythmBank.catalog();
        HashSet<Long> ids = new HashSet<>();
        for (RhythmBank.Entry entry : catalog.entries) ids.add(entry.id);
        book.retainRhythms(ids);
        for (int i = 0; i < quick.length; i++) {
            RhythmBank.Entry entry = catalog.slot(i);
            quick[i].setText(entry == null ? "—" : entry.name);
        }
    }

    /** "Ritmos": the catalog; a rhythm is chosen, put on a quick button or removed. */
    void listRhythms() {
        List<RhythmBank.Entry> entries = catalog.entries;
        if (entries.isEmpty()) {
            activity.message("Nenhum ritmo no banco. Importe ritmos.");
            return;
        }
        String[] items = new String[entries.size()];
        for (int i = 0; i < items.length; i++) {
            RhythmBank.Entry entry = entries.get(i);
            items[i] = entry.name + " · " + entry.format + " · " + entry.tempo + " BPM"
                    + (entry.slot < 0 ? "" : " · Botão " + (entry.slot + 1));
        }
        new AlertDialog.Builder(activity).setTitle("Ritmos").setItems(items, (dialog, which) -> {
            RhythmBank.Entry entry = entries.get(which);
            // Layout: index 0 chooses the rhythm, indices 1 to QUICK_COUNT assign quick button
            // action - 1, and the last index removes it.
            String[] actions = new String[RhythmBank.QUICK_COUNT + 2];
            actions[0] = "Escolher";
            for (int i = 0; i < RhythmBank.QUICK_COUNT; i++) actions[i + 1] = "Botão " + (i + 1);
            actions[actions.length - 1] = "Remover";
            new AlertDialog.Builder(activity).setTitle(entry.name).setItems(actions, (inner, action) -> {
                if (action == 0) chooseRhythm(entry);
                else if (action < actions.length - 1) rhythmBank.slot(action - 1, entry.id);
                else rhythmBank.remove(entry.id);
                refreshRhythms();
            }).show();
        }).show();
    }

    /** A quick button chooses its rhythm. */
    void playSlot(int slot) {
        RhythmBank.Entry entry = catalog.slot(slot);
        if (entry == null) activity.message("Botão " + (slot + 1) + " sem ritmo.");
        else chooseRhythm(entry);
    }

    void chooseRhythm(RhythmBank.Entry entry) {
        // Reading a style is file work, so it runs on the background executor. Failures and the
        // new style both reach the UI through runOnUiThread.
        activity.background.execute(() -> {
            try {
                RhythmStyle next = rhythmBank.read(entry.id, entry.name, activity.getCacheDir());
                activity.runOnUiThread(() -> useStyle(entry.name, next));
            } catch (Exception e) {
                activity.runOnUiThread(() -> activity.message(e.getMessage()));
            }
        });
    }

    private void useStyle(String name, RhythmStyle next) {
        style = next;
        playback.rhythmStyle(next);
        // Choosing a style sets the tempo to the style's own, dropping any tap or manual tempo.
        tempo = next.tempo;
        playback.rhythmTempo(tempo);
        tempoText.setText(tempo + " BPM");
        rhythmName.setText(name + " · " + next.format);
        sections.removeAllViews();
        for (RhythmStyle.Section section : RhythmStyle.Section.values()) {
            // Only sections the style has get a button. Each button is tagged with its section so
            // tick() can compare it with the playing and queued sections.
            if (next.has(section)) add(sections, section.title, () -> section(section)).setTag(section);
        }
    }

    void toggleRhythm() {
        if (playback.rhythmPlaying()) stopRhythm();
        else startRhythm();
    }

    void startRhythm() {
        // Starting needs a chosen style; the song's bank is passed to playback, which reports
        // failure through the callback.
        if (style == null) {
            activity.message("Escolha um ritmo.");
            return;
        }
        playback.startRhythm(activity.song.bank, ok -> {
            if (!ok) activity.runOnUiThread(() -> activity.message("Não foi possível iniciar o ritmo."));
        });
    }

    void stopRhythm() {
        playback.stopRhythm();
    }

    void section(RhythmStyle.Section section) {
        playback.rhythmSection(section);
    }

    void tempo(int bpm) {
        // Accompaniment bounds the tempo, so the +/- buttons and tap cannot leave its range.
        tempo = Accompaniment.boundedBpm(bpm);
        playback.rhythmTempo(tempo);
        tempoText.setText(tempo + " BPM");
    }

    /** "Tap": the interval of the last two taps; a pause longer than the slowest beat starts a new count. */
    void tap() {
        long now = SystemClock.uptimeMillis();
        // now > lastTap guards the division. The window is one beat at MIN_BPM, and a longer gap
        // only starts a new count. Taps 500 ms apart give 60000 / 500 = 120 BPM.
        if (lastTap > 0 && now > lastTap && now - lastTap <= 60000 / Accompaniment.MIN_BPM) {
            tempo((int) Math.round(60000.0 / (now - lastTap)));
        }
        lastTap = now;
    }

    private void tick() {
        // Once the Stage leaves view the loop ends by not reposting; show() starts it again.
        if (!showing()) return;
        rhythmButton.setText(playback.rhythmPlaying() ? "■ Ritmo" : "▶ Ritmo");
        for (int i = 0; i < sections.getChildCount(); i++) {
            View view = sections.getChildAt(i);
            // Tags are section constants, so == compares them with the playing and queued sections
            // directly: accent text for playing, accent outline for queued.
            mark((Button) view, view.getTag() == playback.rhythmSection(), view.getTag() == playback.rhythmQueued());
        }
        activity.main.postDelayed(tick, 100);
    }

    // ---- Views ----

    private void refresh() {
        // Lights the button of the current kind and shows only that kind's control row.
        for (int i = 0; i < 3; i++) mark(kinds[i], kind.ordinal() == i, false);
        organ.setVisibility(kind == StageTone.Kind.ORGAN ? View.VISIBLE : View.GONE);
        synth.setVisibility(kind == StageTone.Kind.SYNTH ? View.VISIBLE : View.GONE);
        mark(layersButton, layers, false);
        for (int i = 0; i < 4; i++) {
            layerButtons[i].setText("Camada " + (i + 1) + (layerPads[i] == null ? "" : " · " + layerPads[i]));
            // Text shows which layers are on; the outline shows the selected layer, and only in
            // layer mode.
            mark(layerButtons[i], layerOn[i], layers && selected == i);
        }
        for (int i = 0; i < 3; i++) mark(banks[i], openBank == i, false);
        for (int i = 0; i < 4; i++) {
            // The four memory buttons show the open bank's pads, openBank * 4 + 0..3.
            PatchBook.Pad pad = book.pad(openBank * 4 + i);
            memories[i].setText((i + 1) + (pad == null ? "" : " · " + pad.name));
            mark(memories[i], current == openBank * 4 + i, false);
        }
        for (int i = PatchBook.LEGACY_END; i < PatchBook.PAD_COUNT; i++) {
            PatchBook.Pad pad = book.pad(i);
            slots[i].setText(pad == null ? "—" : pad.name);
            mark(slots[i], current == i, false);
        }
        mark(percussionButton, percussion, false);
        mark(power, keyboardOn, false);
        mark(sustainButton, sustain, false);
    }

    /** On: accent text; chosen: accent outline. */
    private void mark(Button button, boolean on, boolean chosen) {
        button.setTextColor(on ? StudioViews.ACCENT : StudioViews.TEXT);
        ((GradientDrawable) button.getBackground()).setStroke(activity.dp(chosen ? 2 : 1),
                chosen ? StudioViews.ACCENT : StudioViews.GRID);
    }

    private Button add(LinearLayout row, String label, Runnable action) {
        Button button = activity.button(label, action);
        row.addView(button);
        return button;
    }

    private void control(LinearLayout row, String label, int maximum, int center, int initial,
                         java.util.function.IntConsumer changed) {
        // Every control gets the same 76 by 58 dp size.
        row.addView(new DigitalControl(activity, label, StudioViews.ACCENT, maximum, center, initial, changed),
                new LinearLayout.LayoutParams(activity.dp(76), activity.dp(58)));
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /** A horizontal row that scrolls, added to a column. */
    private LinearLayout row(LinearLayout into) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.addView(row);
        // The scroller is what joins the column, but the inner row is returned, so buttons added
        // to it scroll sideways when a row is too wide.
        into.addView(scroller);
        return row;
    }
}
