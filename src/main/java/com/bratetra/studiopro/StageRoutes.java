/*
 * Routes a key either to the chord zone or to the instrument. The chord zone is only used in
 * FOLLOW mode and spans 12 keys from `chordRoot`, e.g. root 48 sends 48–59 to CHORD and 60 to
 * INSTRUMENT.
 */
package com.bratetra.studiopro;

final class StageRoutes {
    static final int CHORD_KEYS = 12;
    enum Mode { OFF, FOLLOW, DRUMS }
    enum Destination { INSTRUMENT, CHORD }

    static boolean chordKey(int chordRoot, int key) { return key >= chordRoot && key < chordEnd(chordRoot); }
    static int chordEnd(int chordRoot) { return chordRoot + CHORD_KEYS; }

    static Destination destination(Mode mode, int chordRoot, int key) {
        return mode == Mode.FOLLOW && chordKey(chordRoot, key)
                ? Destination.CHORD : Destination.INSTRUMENT;
    }

    private StageRoutes() {}
}
