/*
 * Formats note numbers as pitch names in Portuguese or English, with sharp or flat spelling.
 * Octaves follow note/12 - 1, so 60 is C4 or Dó4. played shows both spellings when they differ: 61
 * with sharps active gives "C♯4 / D♭4", while 60 gives just "C4".
 */
package com.bratetra.studiopro;

final class KeyboardNotes {
    private static final String[] PT_SHARP = {
        "Dó", "Dó♯", "Ré", "Ré♯", "Mi", "Fá", "Fá♯", "Sol", "Sol♯", "Lá", "Lá♯", "Si"
    };
    private static final String[] PT_FLAT = {
        "Dó", "Ré♭", "Ré", "Mi♭", "Mi", "Fá", "Sol♭", "Sol", "Lá♭", "Lá", "Si♭", "Si"
    };
    private static final String[] EN_SHARP = {
        "C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B"
    };
    private static final String[] EN_FLAT = {
        "C", "D♭", "D", "E♭", "E", "F", "G♭", "G", "A♭", "A", "B♭", "B"
    };

    static String name(int note, boolean english, boolean preferFlat) {
        String[] names = english ? (preferFlat ? EN_FLAT : EN_SHARP)
                                 : (preferFlat ? PT_FLAT : PT_SHARP);
        return names[note % 12];
    }

    static String withOctave(int note, boolean english, boolean preferFlat) {
        return name(note, english, preferFlat) + (note / 12 - 1);
    }

    static String played(int note, boolean english, boolean activeFlat) {
        String active = withOctave(note, english, activeFlat);
        String alternate = withOctave(note, english, !activeFlat);
        return active.equals(alternate) ? active : active + " / " + alternate;
    }

    private KeyboardNotes() { }
}
