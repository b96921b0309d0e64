package com.bratetra.studiopro;

import java.util.Arrays;

/**
 * Plays auto-accompaniment from a rhythm style through a sound font. The style is a
 * repeating pattern of beat ticks, read left-to-right with a fractional tick cursor; each voice
 * sounds either its recorded pitch or a transposition that follows the chord held on the keyboard.
 */
final class Accompaniment {
    static final int MIN_BPM = 40, MAX_BPM = 240;
    private static final int CHANNELS = 16;

    private SoundFont font;
    private RhythmStyle style;
    private volatile RhythmStyle.Section section, nextSection;
    private RhythmStyle.Section lastMain;
    private RhythmStyle.Pattern pattern;
    private volatile boolean playing;
    private float volume = 1f;
    private float[] mixBuffer = new float[384];

    private double tick;
    private long changeTick;
    private int event;
    /** The section to land on after the in-flight transition; null = default return target. */
    private RhythmStyle.Section afterFill;
    private int bpm = 120;

    private final boolean[] held = new boolean[128];
    private boolean chordDirty;
    private boolean chordAttack;
    /** The chord being sounded, as semitones above C and as the voice intervals above root. */
    private boolean chordReady;
    private int root, third = 4, fifth = 7;
    /** The note now sounding per MIDI channel and pattern key, -1 when none. */
    private final int[][] sounding = new int[CHANNELS][128];
    /**
     * The velocity of each pattern key that is down, 0 when up. Re-pitching re-attacks at this
     * velocity.
     */
    private final int[][] velocities = new int[CHANNELS][128];
    private final int[] banks = new int[CHANNELS], programs = new int[CHANNELS];
    private final int[] volumes = new int[CHANNELS], pans = new int[CHANNELS];
    /** When set, only percussion (bank 128) sounds and the keyboard sets no chord. */
    private boolean drumsOnly;

    boolean playing() { return playing; }
    RhythmStyle.Section section() { return section; }
    RhythmStyle.Section queued() { return nextSection; }

    void useFont(SoundFont soundFont) {
        if (font != soundFont && playing) stop();
        font = soundFont;
    }

    void style(RhythmStyle rhythmStyle) {
        if (playing) stop();
        style = rhythmStyle;
        section = rhythmStyle == null ? null : rhythmStyle.first;
        lastMain = section;
        nextSection = null;
    }

    void tempo(int value) { bpm = boundedBpm(value); }

    static int boundedBpm(int value) { return Math.max(MIN_BPM, Math.min(MAX_BPM, value)); }

    /** Selects a section; a playing main waits for its next bar, a fill lets the current one finish. */
    void section(RhythmStyle.Section target) {
        if (style == null || !style.has(target)) return;
        if (!playing) {
            section = target;
            if (target.main()) lastMain = target;
            return;
        }
        // Once an ending plays, requests are ignored until it stops.
        if (section.ending()) return;
        // This spans a whole bar. For example, division 480 in 4/4 gives
        // 480*4*4/4 = 1920 ticks. The floor of 1 keeps the division below from dividing by zero.
        long barTicks = Math.max(1, (long) style.division * pattern.beats * 4 / pattern.beatUnit);
        // A main section changes at the next bar line, capped at the pattern end. For example,
        // tick 2500 with 1920-tick bars gives 3840. Any other section plays to its end.
        changeTick = section.main() ? Math.min(pattern.ticks, barTicks * ((long) Math.floor(tick / barTicks) + 1))
                : pattern.ticks;
        nextSection = target;
    }

    boolean start() {
        if (font == null || style == null) return false;
        if (playing) return true;
        tick = 0;
        enter(section == null ? style.first : section);
        playing = true;
        return true;
    }

    void stop() {
        releasePattern();
        resetKeys();
        chordReady = false;
        // A stopped intro, fill or ending leaves a main selected for the next start.
        if (style != null && section != null && !section.main()) section = style.defaultMain(lastMain);
        pattern = null;
        afterFill = null;
        nextSection = null;
        playing = false;
    }

    private void releasePattern() {
        if (pattern == null || font == null) return;
        for (int c = 0; c < CHANNELS; c++) if (pattern.voices[c] != null) font.silence(c);
    }

    /** Percussion (bank 128) keeps sounding; melody voices release. */
    void drumsOnly(boolean active) {
        if (drumsOnly == active) return;
        drumsOnly = active;
        resetKeys();
        // Leaving drums-only then needs a freshly played chord.
        if (active) chordReady = false;
        if (pattern == null) return;
        for (int c = 0; c < CHANNELS; c++) {
            if (pattern.voices[c] == null || banks[c] == 128) continue;
            if (active) silenceChannel(c);
            font.mixGain(c, active ? 0f : 1f);
        }
    }

    private void silenceChannel(int c) {
        font.silence(c);
        Arrays.fill(sounding[c], -1);
        Arrays.fill(velocities[c], 0);
    }

    void resetKeys() {
        Arrays.fill(held, false);
        chordAttack = false;
        chordDirty = false;
    }

    /** Tracks a held key; the chord is read from the held keys on the next mix. */
    void key(int note, int velocity) {
        if (drumsOnly || note < 0 || note >= held.length) return;
        boolean down = velocity > 0;
        // Repeated presses or releases leave the chord untouched.
        if (held[note] == down) return;
        held[note] = down;
        chordDirty = true;
        // Accumulates until the next mix, so a release after a press in the same block still
        // counts as an attack.
        chordAttack |= down;
    }

    private void readChord() {
        boolean attack = chordAttack;
        chordAttack = false;
        chordDirty = false;
        int base = -1, pitches = 0;
        for (int k = 0; k < 128; k++) {
            if (!held[k]) continue;
            if (base < 0) base = k % 12;
            pitches |= 1 << (k % 12);
        }
        // With no keys held, the chord stays as it is.
        if (base < 0) return;
        // Roots are tried upward from the lowest held key, and the first triad wins. So E, G, C
        // resolves to C major once the search reaches C. Major is preferred over minor, diminished
        // and augmented.
        for (int offset = 0; offset < 12; offset++) {
            int root = (base + offset) % 12;
            if ((pitches & (1 << root)) == 0) continue;
            if (contains(pitches, root, 4, 7)) { harmony(root, 4, 7); return; }       // major
            if (contains(pitches, root, 3, 7)) { harmony(root, 3, 7); return; }       // minor
            if (contains(pitches, root, 3, 6)) { harmony(root, 3, 6); return; }       // diminished
            if (contains(pitches, root, 4, 8)) { harmony(root, 4, 8); return; }       // augmented
        }
        // No triad fits the held keys — sound the bass major, minor over a minor third.
        if (attack) harmony(base, (pitches & (1 << ((base + 3) % 12))) != 0 ? 3 : 4, 7);
    }

    /** Transposes the current chord by semitones and forgets the held keys. */
    void transposeChord(int semis) {
        resetKeys();
        // floorMod keeps the root in 0..11 for negative shifts. For example, root 2 shifted by -5
        // gives 9.
        if (chordReady) harmony(Math.floorMod(root + semis, 12), third, fifth);
    }

    private static boolean contains(int pitches, int root, int third, int fifth) {
        int required = (1 << ((root + third) % 12)) | (1 << ((root + fifth) % 12));
        return (pitches & required) == required;
    }

    /** Sets the chord and re-pitches the sounding notes of every voice that follows it. */
    private void harmony(int root, int third, int fifth) {
        if (chordReady && this.root == root && this.third == third && this.fifth == fifth) return;
        chordReady = true;
        this.root = root;
        this.third = third;
        this.fifth = fifth;
        if (pattern == null) return;
        for (int c = 0; c < CHANNELS; c++) {
            RhythmStyle.Voice voice = pattern.voices[c];
            // A voice that neither follows the chord nor has a condition never changes pitch.
            // Condition 1 sounds only under a minor third, and condition 2 only under any other
            // third.
            if (voice == null || banks[c] == 128 || (!voice.followsChord && voice.condition == 0)) continue;
            for (int note = 0; note < 128; note++) {
                int velocity = velocities[c][note];
                if (velocity <= 0) continue;
                int target = noteFor(c, note, voice);                                 // -1 → the condition mutes it
                if (sounding[c][note] == target) continue;
                releaseNote(c, note);
                if (target >= 0) attackNote(c, note, target, velocity);
            }
        }
    }

    void volume(float value) { volume = value; }

    void mix(float[] block, int frames) {
        if (!playing) return;
        if (chordDirty) readChord();
        if (volume == 1f) { mixEvents(block, frames); return; }
        // The block holds two floats per frame.
        int needed = frames << 1;
        if (mixBuffer.length < needed) mixBuffer = new float[needed];
        // The scratch buffer is zeroed, so only this block's output is scaled and added.
        Arrays.fill(mixBuffer, 0, needed, 0f);
        mixEvents(mixBuffer, frames);
        for (int i = 0; i < needed; i++) block[i] += mixBuffer[i] * volume;
    }

    private void mixEvents(float[] block, int frames) {
        // Sets how many output frames one tick lasts. For example, division 480 at 120 bpm gives
        // 2880000 / 57600 = 50 frames per tick.
        double samplesPerTick = 2880000.0 / (style.division * bpm);
        int done = 0;
        while (done < frames && playing) {
            long end = nextSection != null ? changeTick : pattern.ticks;
            long target = end;
            if (event < pattern.events.length) target = Math.min(target, pattern.events[event].tick);
            double gap = (target - tick) * samplesPerTick;
            if (gap <= 1e-7) {
                // The tolerance absorbs rounding in the fractional cursor. Any overshoot past the
                // end carries into the next pattern, so timing does not drift across loops.
                if (target == end) { tick = Math.max(0, tick - end); advance(); }   // wrap carries over 1:1
                else apply(pattern.events[event++]);
            } else {
                // Rounding up lets the run reach the event. It is at least one frame, because gap
                // exceeds the tolerance, and never longer than the frames left.
                int run = Math.min(frames - done, (int) Math.ceil(gap - 1e-7));
                font.mix(block, done, run);
                done += run;
                tick += run / samplesPerTick;
            }
        }
    }

    private void advance() {
        if (section.ending()) { stop(); return; }
        RhythmStyle.Section target = nextSection;
        nextSection = null;
        if (target != null) {
            afterFill = null;
            if (section.main() && target.main()) {
                RhythmStyle.Section bridge = style.transition(section, target);
                // A change between two mains plays the bridge first. afterFill keeps the requested
                // main for when the bridge ends.
                if (bridge != null) { afterFill = target; enter(bridge); return; }
            }
        } else if (section.main()) {
            target = section;                             // a main variation auto-repeats
        } else {
            // After a non-main section, playback returns to afterFill, else the section's own
            // target, else the last main.
            target = style.defaultMain(afterFill != null ? afterFill : section.target != null ? section.target : lastMain);
        }
        afterFill = null;
        // A non-main section never loops onto itself; playback stops instead.
        if (!target.main() && target == section) { stop(); return; }
        enter(target);
    }

    private void enter(RhythmStyle.Section target) {
        // Must run before the pattern is replaced, since it silences the old pattern's channels.
        releasePattern();
        pattern = style.get(target);
        section = target;
        if (target.main()) lastMain = target;
        event = 0;
        for (int c = 0; c < CHANNELS; c++) {
            RhythmStyle.Voice voice = pattern.voices[c];
            if (voice == null) continue;
            Arrays.fill(sounding[c], -1);
            Arrays.fill(velocities[c], 0);
            banks[c] = voice.bank;
            applyDrumFilter(c);
            programs[c] = voice.program;
            volumes[c] = voice.volume;
            pans[c] = voice.pan;
            // Resets controllers, centers pitch bend, and sets expression full and sustain off, so
            // no state carries over from the previous pattern.
            font.cc(c, 121, 0);
            font.pitch(c, 8192);
            font.cc(c, 11, 127);
            font.cc(c, 64, 0);
            configure(c);
        }
    }

    private void applyDrumFilter(int channel) {
        font.mixGain(channel, drumsOnly && banks[channel] != 128 ? 0f : 1f);
    }

    /** Selects the channel's preset, falling back to the base bank, and applies its volume and pan. */
    private void configure(int channel) {
        int bank = banks[channel];
        int program = programs[channel];
        int preset = font.findExact(bank, program);
        // A missing drum preset falls back to bank 128 program 0. A missing melodic one falls back
        // to bank 0 with the same program.
        if (preset < 0) preset = font.find(bank == 128 ? 128 : 0, bank == 128 ? 0 : program);
        // Volume 0..127 maps to a gain of 0..0.6. Pan 64 is center, 0 gives -1 and 127 gives
        // 63/64.
        font.configure(channel, preset, volumes[channel] / 127f * 0.6f, (pans[channel] - 64) / 64f);
    }

    private void apply(MidiFile.Message message) {
        int channel = message.status & 15, data1 = message.data1, data2 = message.data2;
        RhythmStyle.Voice voice = pattern.voices[channel];
        if (voice == null) return;
        switch (message.status & 0xF0) {
            case 0x90, 0x80 -> {    // release-then-attack; the chord shapes the pitch
                releaseNote(channel, data1);
                boolean down = (message.status & 0xF0) == 0x90 && data2 > 0;
                velocities[channel][data1] = down ? data2 : 0;
                int note = down ? noteFor(channel, data1, voice) : -1;
                if (note >= 0) attackNote(channel, data1, note, data2);
            }
            case 0xB0 -> {
                if (data1 == 0) {
                    // A drum voice or bank 127/126 selects the drum kit.
                    int bank = voice.bank == 128 || data2 == 127 || data2 == 126 ? 128 : data2;
                    boolean changed = (banks[channel] == 128) != (bank == 128);
                    if (changed) silenceChannel(channel);        // a detuned note must not ring past the switch
                    banks[channel] = bank;
                    if (changed) applyDrumFilter(channel);
                    configure(channel);
                } else if (data1 == 7 || data1 == 10) {
                    if (data1 == 7) volumes[channel] = data2; else pans[channel] = data2;
                    configure(channel);
                } else if (data1 == 1 || data1 == 11 || data1 == 64 || data1 == 91 || data1 == 93)
                    font.cc(channel, data1, data2);
            }
            case 0xC0 -> {
                programs[channel] = data1;
                configure(channel);
            }
            // Pitch bend is 14 bits, data MSB over LSB, with 8192 at center.
            case 0xE0 -> font.pitch(channel, data2 << 7 | data1);
        }
    }

    private int noteFor(int channel, int note, RhythmStyle.Voice voice) {
        if (banks[channel] == 128) return note;                           // the recorded kit
        if (drumsOnly || (voice.followsChord && !chordReady)
                || (voice.condition == 1 && third != 3) || (voice.condition == 2 && third == 3)) return -1;
        return transposed(note, voice);
    }

    private void releaseNote(int channel, int note) {
        int playing = sounding[channel][note];
        if (playing < 0) return;
        sounding[channel][note] = -1;
        for (int value : sounding[channel]) if (value == playing) return;     // another key still needs this pitch
        font.note(channel, playing, 0);
    }

    private void attackNote(int channel, int note, int target, int velocity) {
        sounding[channel][note] = target;
        font.note(channel, target, velocity);
    }

    /** Chord-root transposition; a chord tone rides its own scale degree onto the new triad. */
    private int transposed(int recorded, RhythmStyle.Voice voice) {
        if (!voice.followsChord) return recorded;
        // Shifts by the root difference, folded into -6..5. For example, voice root 0 with chord
        // root 7 gives -5, so 60 becomes 55.
        int value = recorded + Math.floorMod(root - voice.root + 6, 12) - 6;       // nearest occurrence of the root
        if (voice.matchQuality) {
            int degree = Math.floorMod(recorded - voice.root, 12);
            // A recorded third or fifth moves to the held chord's quality. For example, a major
            // third (4) under a minor chord (3) drops one semitone.
            if (degree == voice.third) value += third - voice.third;
            else if (degree == voice.fifth) value += fifth - voice.fifth;
        }
        // Folds one octave back into the MIDI range 0..127.
        return value < 0 ? value + 12 : value > 127 ? value - 12 : value;
    }
}
