/*
 * Keeps the stage setup: saved pads, display names for .sf2 bank files in root, and MIDI bindings
 * for actions and rhythm ids. The constructor loads it from stage-banks.json, or from a preference
 * string when that file is absent. Each mutator changes the in-memory state, saves everything as
 * one JSON document through a temp file and an atomic move, and restores the previous state if the
 * save fails. bindPad, bindAction and bindRhythm first remove the same binding string from every
 * pad, action and rhythm, then assign it to their target.
 */
package com.bratetra.studiopro;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PatchBook {
    static final int STAGE_BANK_COUNT = 8;
    static final int LEGACY_END = STAGE_BANK_COUNT + 4;
    /**
     * Indices below LEGACY_END (8 + 4 = 12) come first, and each InstrumentGroup then owns two
     * consecutive indices, so there are 12 + 7 * 2 = 26 pads.
     */
    static final int PAD_COUNT = LEGACY_END + InstrumentGroup.values().length * 2;
    /**
     * MIDI status bytes for note on, control change, program change and pitch bend.
     */
    static final int NOTE = 0x90;
    static final int CC = 0xB0;
    static final int PROGRAM = 0xC0;
    static final int BEND = 0xE0;

    enum InstrumentGroup {
        ORGAN("Órgão", Action.GROUP_ORGAN),
        PIANO("Piano", Action.GROUP_PIANO),
        SYNTH("Synth", Action.GROUP_SYNTH),
        ACCORDION("Acordeon", Action.GROUP_ACCORDION),
        FX("FX", Action.GROUP_FX),
        WORSHIP("Worship", Action.GROUP_WORSHIP),
        SAMPLES("Samples", Action.GROUP_SAMPLES);

        final String title;
        final Action midiAction;

        InstrumentGroup(String title, Action midiAction) {
            this.title = title;
            this.midiAction = midiAction;
        }

        /**
         * For example, PIANO (ordinal 1) with slot 1 gives 12 + 2 + 1 = 15.
         */
        int bank(int slot) { return LEGACY_END + ordinal() * 2 + slot; }

        static InstrumentGroup ofBank(int bank) {
            // Inverse of bank: 15 gives (15 - 12) / 2 = 1, which is PIANO, and 14 gives the same
            // group.
            return values()[(bank - LEGACY_END) / 2];
        }
    }

    enum Action {
        PLAY("Tocar / pausar", false), STOP("Parar", false),
        RECORD("Gravar / finalizar", false), REWIND("Voltar ao início", false),
        MUTE("Mute da faixa selecionada", false), SOLO("Solo da faixa selecionada", false),
        OCTAVE_DOWN("Oitava abaixo", false), OCTAVE_UP("Oitava acima", false),
        SUSTAIN("Ligar / desligar sustain", false), PAD_PREVIOUS("Timbre salvo anterior", false),
        PAD_NEXT("Próximo timbre salvo", false), BANK_A("Abrir banco A", false),
        BANK_B("Abrir banco B", false), BANK_C("Abrir banco C", false),
        SLOT_ONE("Tocar memória 1 do banco aberto", false),
        SLOT_TWO("Tocar memória 2 do banco aberto", false),
        SLOT_THREE("Tocar memória 3 do banco aberto", false),
        SLOT_FOUR("Tocar memória 4 do banco aberto", false),
        MASTER("Volume master", true), VOLUME("Volume da faixa selecionada", true),
        PAN("Panorama da faixa selecionada", true), DRIVE("Saturação", true),
        ECHO("Eco", true), COMPRESSOR("Compressão", true),
        KEYBOARD_POWER("Ligar / desligar teclado", false),
        TRANSPOSE_DOWN("Transpor um semitom abaixo", false),
        TRANSPOSE_UP("Transpor um semitom acima", false),
        RHYTHM_START_STOP("Iniciar / parar ritmo", false),
        RHYTHM_TAP("Tap do ritmo", false), RHYTHM_INTRO("Ritmo · Intro", false),
        RHYTHM_A("Ritmo · Main A", false), RHYTHM_B("Ritmo · Main B", false),
        RHYTHM_END("Ritmo · Ending", false), PITCH_BEND("Pitch Bend do teclado", true),
        EXPRESSION("Expressão do teclado", true), MODULATION("Modulação do teclado", true),
        RHYTHM_SLOT_1("Ritmo rápido 1", false), RHYTHM_SLOT_2("Ritmo rápido 2", false),
        RHYTHM_SLOT_3("Ritmo rápido 3", false), RHYTHM_SLOT_4("Ritmo rápido 4", false),
        RHYTHM_SLOT_5("Ritmo rápido 5", false), RHYTHM_SLOT_6("Ritmo rápido 6", false),
        RHYTHM_SLOT_7("Ritmo rápido 7", false), RHYTHM_SLOT_8("Ritmo rápido 8", false),
        RHYTHM_SLOT_9("Ritmo rápido 9", false), RHYTHM_SLOT_10("Ritmo rápido 10", false),
        LAYERS_TOGGLE("Ligar / desligar camadas", false),
        LAYER_1("Ligar / desligar camada 1", false),
        LAYER_2("Ligar / desligar camada 2", false),
        LAYER_3("Ligar / desligar camada 3", false),
        LAYER_4("Ligar / desligar camada 4", false),
        GROUP_ORGAN("Timbres · Órgão", false), GROUP_PIANO("Timbres · Piano", false),
        GROUP_SYNTH("Timbres · Synth", false), GROUP_ACCORDION("Timbres · Acordeon", false),
        GROUP_FX("Timbres · FX", false), GROUP_WORSHIP("Timbres · Worship", false),
        GROUP_SAMPLES("Timbres · Samples", false),
        LAYER_VOLUME_1("Volume da camada 1", true),
        LAYER_VOLUME_2("Volume da camada 2", true),
        LAYER_VOLUME_3("Volume da camada 3", true),
        LAYER_VOLUME_4("Volume da camada 4", true),
        LIVE_FADER_1("Fader 1", true), LIVE_FADER_2("Fader 2", true),
        LIVE_FADER_3("Fader 3", true), LIVE_FADER_4("Fader 4", true),
        LIVE_FADER_5("Fader 5", true), LIVE_FADER_6("Fader 6", true),
        LIVE_FADER_7("Fader 7", true), LIVE_FADER_8("Fader 8", true),
        LIVE_KNOB_1("Knob 1", true), LIVE_KNOB_2("Knob 2", true),
        LIVE_KNOB_3("Knob 3", true), LIVE_KNOB_4("Knob 4", true),
        LIVE_KNOB_5("Knob 5", true), LIVE_KNOB_6("Knob 6", true),
        LIVE_KNOB_7("Knob 7", true), LIVE_KNOB_8("Knob 8", true);

        final String label;
        /**
         * True for continuous controls such as volumes, pan, effects, bend, faders and knobs, and
         * false for button-style actions.
         */
        final boolean fader;

        Action(String label, boolean fader) { this.label = label; this.fader = fader; }
        /**
         * layer, layerVolume and liveControl index from a base constant, so they depend on
         * declaration order. For example, liveControl(8) lands on LIVE_KNOB_1 because the eight
         * knobs follow the eight faders.
         */
        static Action layer(int index) { return values()[LAYER_1.ordinal() + index]; }
        static Action layerVolume(int index) { return values()[LAYER_VOLUME_1.ordinal() + index]; }
        static Action liveControl(int index) { return values()[LIVE_FADER_1.ordinal() + index]; }
        /**
         * LIVE_FADER_1 through LIVE_KNOB_8 are the last constants, so any ordinal at or past the
         * first fader is a live control: LIVE_KNOB_3 gives 10, and anything earlier gives -1.
         */
        int liveControlIndex() {
            return ordinal() >= LIVE_FADER_1.ordinal()
                    ? ordinal() - LIVE_FADER_1.ordinal() : -1;
        }
        int volumeLayer() {
            int index = ordinal() - LAYER_VOLUME_1.ordinal();
            // For example, LAYER_VOLUME_2 gives 1, and anything outside LAYER_VOLUME_1..4 gives
            // -1.
            return index >= 0 && ordinal() <= LAYER_VOLUME_4.ordinal() ? index : -1;
        }
        boolean requiresBanks() {
            // The range covers the layer toggles, the seven GROUP_ actions and the layer volumes,
            // so it shifts if constants are inserted or reordered inside it.
            return ordinal() >= LAYERS_TOGGLE.ordinal() && ordinal() <= LAYER_VOLUME_4.ordinal();
        }
    }

    /**
     * Immutable, and an empty midi string means the pad has no binding. A change of binding makes
     * a new instance through withMidi.
     */
    static final class Pad {
        final String file;
        final String name;
        final int bank;
        final int program;
        final String midi;

        Pad(String file, String name, int bank, int program, String midi) {
            this.file = file; this.name = name; this.bank = bank; this.program = program; this.midi = midi;
        }
        Pad withMidi(String value) { return new Pad(file, name, bank, program, value); }
    }

    private final File root;
    private final File storage;
    /**
     * Insertion order is the order in which banks() lists named files first.
     */
    private final LinkedHashMap<String, String> bankNames = new LinkedHashMap<>();
    private final Pad[] pads = new Pad[PAD_COUNT];
    private final EnumMap<Action, String> actionBindings = new EnumMap<>(Action.class);
    /**
     * Keyed by rhythm id, and loading keeps only ids above zero, because matchingRhythm uses 0 for
     * no match.
     */
    private final Map<Long, String> rhythmBindings = new LinkedHashMap<>();

    PatchBook(File root, SharedPreferences legacy) {
        this.root = root;
        storage = new File(root, "stage-banks.json");
        try {
            // The preference text is only read here, and storage is first written by the first
            // successful save.
            String text = storage.isFile()
                    ? new String(Files.readAllBytes(storage.toPath()), StandardCharsets.UTF_8)
                    : legacy.getString("patch-book", "{}");
            JSONObject json = new JSONObject(text);
            JSONObject banks = json.optJSONObject("banks");
            if (banks != null) {
                for (Iterator<String> keys = banks.keys(); keys.hasNext(); ) {
                    String file = keys.next();
                    // Only plain .sf2 names are kept, and a missing name falls back to the file
                    // name itself.
                    if (bankFile(file)) bankNames.put(file, banks.optString(file, file));
                }
            }
            JSONArray array = json.optJSONArray("pads");
            if (array != null) {
                // Entries beyond PAD_COUNT are ignored, and a shorter array leaves the remaining
                // pads null.
                for (int i = 0; i < Math.min(pads.length, array.length()); i++) {
                    JSONObject pad = array.optJSONObject(i);
                    // JSON null entries and pads whose file is not a plain .sf2 name stay null.
                    if (pad != null && bankFile(pad.optString("file")))
                        pads[i] = new Pad(pad.getString("file"), pad.optString("name", "Timbre"),
                                pad.optInt("bank"), pad.optInt("program"), pad.optString("midi"));
                }
            }
            JSONObject controls = json.optJSONObject("controls");
            if (controls != null) {
                for (Action action : Action.values()) {
                    // optString yields an empty string for absent keys, so those actions stay
                    // unbound.
                    String midi = controls.optString(action.name());
                    if (!midi.isEmpty()) actionBindings.put(action, midi);
                }
            }
            JSONObject rhythms = json.optJSONObject("rhythms");
            if (rhythms != null) {
                for (Iterator<String> keys = rhythms.keys(); keys.hasNext(); ) {
                    String key = keys.next(); String midi = rhythms.optString(key);
                    try {
                        long id = Long.parseLong(key);
                        if (id > 0 && !midi.isEmpty()) rhythmBindings.put(id, midi);
                    } catch (NumberFormatException ignored) {}
                }
            }
        } catch (JSONException | IOException e) {
            // A read or parse failure keeps whatever was loaded before it and leaves the rest
            // empty, and the constructor still succeeds.
            Log.w("StudioPro", "Falha ao ler bancos do Palco", e);
        }
    }

    Pad pad(int index) { return pads[index]; }
    File bank(Pad pad) { return new File(root, pad.file); }
    /**
     * Files without a remembered name show their own file name.
     */
    String bankTitle(File file) { return bankNames.getOrDefault(file.getName(), file.getName()); }

    /**
     * Lists named banks that still exist, in map order, and then every other .sf2 file in root,
     * newest first by modification time.
     */
    ArrayList<File> banks() {
        ArrayList<File> files = new ArrayList<>();
        for (String name : bankNames.keySet()) {
            File file = new File(root, name);
            if (file.isFile()) files.add(file);
        }
        File[] unsorted = root.listFiles((dir, name) -> bankFile(name) && !bankNames.containsKey(name));
        // listFiles returns null when root cannot be listed, and then only the named banks are
        // returned.
        if (unsorted != null) {
            Arrays.sort(unsorted, Comparator.comparingLong(File::lastModified).reversed());
            for (File file : unsorted) if (file.isFile()) files.add(file);
        }
        return files;
    }

    void remember(File file, String name) {
        // Files outside root or without the .sf2 suffix are ignored, which keeps every stored key
        // a bare file name.
        if (file == null || !root.equals(file.getParentFile()) || !bankFile(file.getName())) return;
        String previous = bankNames.put(file.getName(), name);
        // Saves only when the name actually changed. If the save fails, the map goes back to the
        // previous name, or drops the entry if there was none.
        if (!name.equals(previous) && !save()) {
            if (previous == null) bankNames.remove(file.getName());
            else bankNames.put(file.getName(), previous);
        }
    }

    boolean setPad(int index, File bank, String name, int presetBank, int program) {
        if (bank == null || !bank.isFile() || !root.equals(bank.getParentFile())
                || !bankFile(bank.getName())) return false;
        Pad old = pads[index];
        // Replacing a pad's sound keeps its existing MIDI binding.
        pads[index] = new Pad(bank.getName(), name, presetBank, program, old == null ? "" : old.midi);
        if (save()) return true;
        // Restores the old pad so memory matches the file, which was not rewritten.
        pads[index] = old;
        return false;
    }

    boolean clearPad(int index) {
        Pad old = pads[index];
        pads[index] = null;
        if (save()) return true;
        pads[index] = old;
        return false;
    }

    int matchingPad(String binding) {
        // An empty binding never matches, so unbound pads are not returned. Otherwise the lowest
        // matching index wins.
        if (binding.isEmpty()) return -1;
        for (int i = 0; i < pads.length; i++) {
            Pad pad = pads[i];
            if (pad != null && binding.equals(pad.midi)) return i;
        }
        return -1;
    }

    /**
     * Stored action bindings are never empty, because loading skips empty values and bindAction
     * removes on empty, so an empty binding returns null.
     */
    Action matchingAction(String binding) {
        for (Map.Entry<Action, String> entry : actionBindings.entrySet()) {
            if (binding.equals(entry.getValue())) return entry.getKey();
        }
        return null;
    }

    boolean mapped(Action action) { return actionBindings.containsKey(action); }
    boolean rhythmMapped(long id) { return rhythmBindings.containsKey(id); }

    long matchingRhythm(String binding) {
        for (Map.Entry<Long, String> entry : rhythmBindings.entrySet()) {
            if (binding.equals(entry.getValue())) return entry.getKey();
        }
        return 0;
    }

    boolean bindPad(int index, String binding) {
        // An empty slot cannot hold a binding, and false is returned without saving. An empty
        // binding clears the pad's midi.
        if (pads[index] == null) return false;
        return updateBindings(binding, () -> pads[index] = pads[index].withMidi(binding));
    }

    boolean bindAction(Action action, String binding) {
        return updateBindings(binding, () -> {
            // An empty binding unbinds the action instead of storing an empty string.
            if (binding.isEmpty()) actionBindings.remove(action);
            else actionBindings.put(action, binding);
        });
    }

    boolean bindRhythm(long id, String binding) {
        return updateBindings(binding, () -> {
            if (binding.isEmpty()) rhythmBindings.remove(id);
            else rhythmBindings.put(id, binding);
        });
    }

    boolean retainRhythms(Set<Long> ids) {
        // Avoids a save when no bound rhythm would be dropped. The empty binding passed below
        // makes free do nothing, so only ids missing from the set are removed.
        if (ids.containsAll(rhythmBindings.keySet())) return true;
        return updateBindings("", () -> rhythmBindings.keySet().retainAll(ids));
    }

    /**
     * The channel is part of the key only for program changes. For example, (0xC0, 5, 0, 3) gives
     * "192:5:0:3", while (0x90, 60, 0, 3) gives "144:60:0:0", so a note binding matches on any
     * channel.
     */
    static String matchKey(int status, int one, int two, int channel) {
        return status + ":" + one + ":" + two + ":"
                + (status == PROGRAM ? channel : 0);
    }

    private boolean updateBindings(String binding, Runnable change) {
        // A shallow clone is enough because Pad instances are immutable.
        Pad[] oldPads = pads.clone();
        EnumMap<Action, String> oldActions = new EnumMap<>(actionBindings);
        LinkedHashMap<Long, String> oldRhythms = new LinkedHashMap<>(rhythmBindings);
        // Runs before change, so a binding taken from another target is then given to the new one,
        // and rollback restores both.
        free(binding);
        change.run();
        if (save()) return true;
        System.arraycopy(oldPads, 0, pads, 0, pads.length);
        actionBindings.clear(); actionBindings.putAll(oldActions);
        rhythmBindings.clear(); rhythmBindings.putAll(oldRhythms);
        return false;
    }

    private void free(String binding) {
        if (binding.isEmpty()) return;
        int pad = matchingPad(binding);
        // Only the first pad found by matchingPad is cleared, while every matching action and
        // rhythm entry is removed.
        if (pad >= 0) pads[pad] = pads[pad].withMidi("");
        actionBindings.values().removeIf(binding::equals);
        rhythmBindings.values().removeIf(binding::equals);
    }

    private static boolean bankFile(String name) {
        // Rejecting separators keeps names inside root. Lowercasing with Locale.ROOT makes ".SF2"
        // match the same way under any default locale.
        return !name.contains("/") && !name.contains("\\")
                && name.toLowerCase(Locale.ROOT).endsWith(".sf2");
    }

    private boolean save() {
        File tmp = null;
        try {
            JSONArray padJson = new JSONArray();
            for (Pad pad : pads) {
                // JSONObject.NULL keeps array positions, so entry i reloads into pads[i], and the
                // constructor's optJSONObject reads it as null.
                padJson.put(pad == null ? JSONObject.NULL : new JSONObject()
                        .put("file", pad.file).put("name", pad.name)
                        .put("bank", pad.bank).put("program", pad.program).put("midi", pad.midi));
            }
            JSONObject controls = new JSONObject();
            for (Map.Entry<Action, String> entry : actionBindings.entrySet())
                controls.put(entry.getKey().name(), entry.getValue());
            JSONObject rhythms = new JSONObject();
            for (Map.Entry<Long, String> entry : rhythmBindings.entrySet())
                rhythms.put(entry.getKey().toString(), entry.getValue());
            JSONObject json = new JSONObject().put("pads", padJson)
                    .put("banks", new JSONObject(bankNames))
                    .put("controls", controls).put("rhythms", rhythms);
            // The temp file is created in root so the move stays on one file system, which
            // ATOMIC_MOVE requires.
            tmp = File.createTempFile("stage-banks-", ".part", root);
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // Syncs the data to disk before the rename, so the file that replaces storage is
                // complete.
                out.getFD().sync();
            }
            Files.move(tmp.toPath(), storage.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (JSONException | IOException e) {
            Log.w("StudioPro", "Falha ao guardar bancos do Palco", e);
            return false;
        } finally {
            // After a successful move tmp no longer exists. On failure this removes the partial
            // file.
            if (tmp != null) tmp.delete();
        }
    }
}
