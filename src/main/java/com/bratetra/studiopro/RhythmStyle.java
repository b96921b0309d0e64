/*
 * Holds a decoded accompaniment style: tempo, time division and one Pattern per Section present,
 * each Pattern carrying its tick length, meter, voice settings and MIDI events. Section names the
 * parts of a style, maps marker text onto them and links each fill to the main variation it leads
 * into. The style picks a starting main variation and chooses which fill plays when moving between
 * variations. Patterns sit in an EnumMap, so iteration follows the Section declaration order.
 */
package com.bratetra.studiopro;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

final class RhythmStyle {
    enum Section {
        INTRO("Intro"), INTRO_B("Intro 2"), INTRO_C("Intro 3"),
        MAIN_A("Variação A"), MAIN_B("Variação B"), MAIN_C("Variação C"), MAIN_D("Variação D"),
        /**
         * The second argument is the main variation a fill leads to; FILL_AB and FILL_BA target
         * the variation after the arrow.
         */
        FILL_A("Virada A", MAIN_A), FILL_B("Virada B", MAIN_B), FILL_C("Virada C", MAIN_C),
        FILL_D("Virada D", MAIN_D), FILL_AB("Virada A → B", MAIN_B),
        FILL_BA("Virada B → A", MAIN_A),
        BREAK("Pausa"), ENDING("Final"), ENDING_B("Final 2"), ENDING_C("Final 3");

        final String title;
        final Section target;

        Section(String title) {
            this(title, null);
        }

        Section(String title, Section target) {
            this.title = title;
            this.target = target;
        }

        boolean main() {
            return this == MAIN_A || this == MAIN_B
                    || this == MAIN_C || this == MAIN_D;
        }

        boolean ending() {
            return this == ENDING || this == ENDING_B || this == ENDING_C;
        }

        static Section fromMarker(String text) {
            // Normalizes before matching: upper-case in the root locale, trimmed, with runs of
            // spaces, underscores and hyphens removed. "Fill In_AB" thus becomes "FILLINAB" and
            // maps to FILL_AB. Unknown markers give null.
            String name = text.toUpperCase(Locale.ROOT).trim().replaceAll("[ _-]+", "");
            switch (name) {
                case "INTRO": case "INTROA": case "I1CV1": case "INTRO1": return INTRO;
                case "INTROB": case "I2CV1": case "INTRO2": return INTRO_B;
                case "INTROC": case "I3CV1": case "INTRO3": return INTRO_C;
                case "MAIN1": case "MAINA": case "V1CV1": case "VAR1": case "VARIATION1":
                    return MAIN_A;
                case "MAIN2": case "MAINB": case "V2CV1": case "VAR2": case "VARIATION2":
                    return MAIN_B;
                case "MAIN3": case "MAINC": case "V3CV1": case "VAR3": case "VARIATION3":
                    return MAIN_C;
                case "MAIN4": case "MAIND": case "V4CV1": case "VAR4": case "VARIATION4":
                    return MAIN_D;
                case "FILL1": case "FILLA": case "F1CV1": case "FILLINAA": return FILL_A;
                case "FILL2": case "FILLB": case "F2CV1": case "FILLINBB": return FILL_B;
                case "FILL3": case "FILLC": case "F3CV1": case "FILLINCC": return FILL_C;
                case "FILL4": case "FILLD": case "F4CV1": case "FILLINDD": return FILL_D;
                case "FILLINAB": return FILL_AB;
                case "FILLINBA": return FILL_BA;
                case "BREAK": case "FILLINBBRK": case "BKCV1": case "BRCV1":
                case "BREAKFILL": return BREAK;
                case "ENDING": case "ENDINGA": case "E1CV1": case "ENDING1": return ENDING;
                case "ENDINGB": case "E2CV1": case "ENDING2": return ENDING_B;
                case "ENDINGC": case "E3CV1": case "ENDING3": return ENDING_C;
                default: return null;
            }
        }
    }

    static final class Voice {
        final int bank;
        final int program;
        final int volume;
        final int pan;
        final boolean followsChord;
        final boolean matchQuality;
        final int root;
        final int third;
        final int fifth;
        final int condition;

        Voice(int bank, int program, int volume, int pan, boolean followsChord,
                boolean matchQuality, int root, int third, int fifth, int condition) {
            this.bank = bank;
            this.program = program;
            this.volume = volume;
            this.pan = pan;
            this.followsChord = followsChord;
            this.matchQuality = matchQuality;
            this.root = root;
            this.third = third;
            this.fifth = fifth;
            this.condition = condition;
        }
    }

    static final class Pattern {
        final long ticks;
        final int beats;
        final int beatUnit;
        final Voice[] voices;
        final MidiFile.Message[] events;

        Pattern(long ticks, int beats, int beatUnit, Voice[] voices,
                List<MidiFile.Message> events) {
            this.ticks = ticks;
            this.beats = beats;
            this.beatUnit = beatUnit;
            this.voices = voices;
            // The list is copied into a new array, so later changes to the caller's list do not
            // alter the pattern.
            this.events = events.toArray(new MidiFile.Message[0]);
        }
    }

    final String format;
    final int division;
    final int tempo;
    final Section first;
    private final EnumMap<Section, Pattern> patterns;

    RhythmStyle(String format, int division, int tempo,
            EnumMap<Section, Pattern> patterns) {
        this.format = format;
        this.division = division;
        this.tempo = Accompaniment.boundedBpm(tempo);
        // The map is kept as passed, not copied. It must hold at least one section, because
        // iterator().next() on an empty map throws NoSuchElementException.
        this.patterns = patterns;
        // Prefer the first main variation, otherwise the first section present
        Section first = patterns.keySet().iterator().next();
        // EnumMap iterates in declaration order. With INTRO, MAIN_C and ENDING present, first is
        // MAIN_C; with only INTRO and ENDING it is INTRO.
        for (Section section : patterns.keySet()) {
            if (section.main()) { first = section; break; }
        }
        this.first = first;
    }

    Pattern get(Section section) {
        return patterns.get(section);
    }

    boolean has(Section section) {
        // Null-safe, which lets transition pass a null fill straight through.
        return section != null && patterns.containsKey(section);
    }

    Section defaultMain(Section selected) {
        // Keeps the selected section only if it is a main variation this style has; otherwise
        // falls back to first, which may itself not be a main section.
        if (has(selected) && selected.main()) return selected;
        return first;
    }

    /**
     * Returns the fill to play between current and next, or null for none. Direct A→B and B→A
     * fills win when present; otherwise the fill of the target variation is used. So MAIN_A to
     * MAIN_B without FILL_AB but with FILL_B gives FILL_B, and a next that is not main gives null.
     */
    Section transition(Section current, Section next) {
        if (current == Section.MAIN_A && next == Section.MAIN_B
                && has(Section.FILL_AB)) return Section.FILL_AB;
        if (current == Section.MAIN_B && next == Section.MAIN_A
                && has(Section.FILL_BA)) return Section.FILL_BA;
        Section fill = null;
        switch (next) {
            case MAIN_A: fill = Section.FILL_A; break;
            case MAIN_B: fill = Section.FILL_B; break;
            case MAIN_C: fill = Section.FILL_C; break;
            case MAIN_D: fill = Section.FILL_D; break;
            default: break;
        }
        return has(fill) ? fill : null;
    }
}
