/*
 * Merges note on and note off from touch input and up to 16 MIDI channels into one output. Each of
 * 128 notes keeps a bitmask of the sources holding it, and the output gets a note-off only when
 * the last holder lets go.
 */
package com.bratetra.studiopro;

final class PerformanceKeys {
    /**
     * TOUCH is bit 16, and MIDI masks bits 0 to 15, which covers every channel.
     */
    private static final int TOUCH = 65536, MIDI = 65535;
    interface Output { void note(int note, int velocity); }
    // Per note: one bit per MIDI channel in the low 16 bits, plus the TOUCH bit.
    private final int[] sources = new int[128];
    private final Output output;
    PerformanceKeys(Output output) { this.output = output; }
    void touch(int note, int velocity) { set(TOUCH, note, velocity); }
    void controller(int channel, int note, int velocity) {
        set(1 << channel, note, velocity);
    }
    boolean onController(int note) { return (sources[note] & MIDI) != 0; }
    void releaseMidi() { release(MIDI); }
    void releaseChannel(int channel) { release(1 << channel); }
    private void release(int source) {
        for (int note = 0; note < sources.length; note++)
            if ((sources[note] & source) != 0) set(source, note, 0);
    }
    private void set(int source, int note, int velocity) {
        if (note < 0 || note >= sources.length) return;
        int old = sources[note];
        sources[note] = velocity > 0 ? old | source : old & ~source;
        // Example: touch holds 60, so old is 0x10000. When channel 0 presses 60, old is neither 0
        // nor that source, so no second note-on is sent. When channel 0 releases, 0x10000 remains,
        // so no note-off is sent.
        if (velocity > 0 && (old == 0 || old == source)) output.note(note, velocity);
        else if (old != 0 && sources[note] == 0) output.note(note, 0);
    }
}
