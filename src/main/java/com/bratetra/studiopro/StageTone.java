/*
 * A 16-voice organ and subtractive synth that renders into an interleaved stereo buffer; kind SF2
 * makes `note` and `mix` do nothing. `note` claims or releases voices, `control` applies MIDI
 * controller numbers, and the setters precompute filter and envelope coefficients. `mix` runs each
 * active voice per sample through `envelope`, then through `organ` (drawbar sines with rotor
 * wobble) or `wave` plus a one-pole low-pass and an optional resonant biquad. The SINE and STEPS
 * tables are shared by all instances.
 */
package com.bratetra.studiopro;

final class StageTone {
    enum Kind { SF2, ORGAN, SYNTH }
    static final String[] WAVES = {"Seno", "Triângulo", "Serra", "Quadrada"};
    static final String[] DRAWBARS = {"16′", "5⅓′", "8′", "4′", "2⅔′", "2′", "1⅗′", "1⅓′", "1′"};
    /**
     * Frequency multiple for each drawbar, in DRAWBARS order: 16′ is 0.5, 8′ is 1, 1′ is 8.
     */
    private static final float[] RATIOS = {.5f, 1.5f, 1f, 2f, 3f, 4f, 5f, 6f, 8f};
    private static final float[] SINE = new float[2048], STEPS = new float[128];
    static {
        for (int i = 0; i < SINE.length; i++) SINE[i] = (float) Math.sin(i * Math.PI * 2 / SINE.length);
        // Per-sample phase step for each MIDI note, with note 69 at 440 Hz; at a 48000 rate note
        // 69 gives about 0.00917 cycles per sample.
        for (int i = 0; i < STEPS.length; i++) STEPS[i] = (float) (440 * Math.pow(2, (i - 69) / 12.0) / Song.RATE);
    }

    private static final class Voice {
        /**
         * A note of -1 marks a free voice; `age` orders allocations for voice stealing; `low`,
         * `filterZ1` and `filterZ2` hold per-voice filter state.
         */
        int note = -1; float phase, level, velocity, low, filterZ1, filterZ2, percussion; long age;
        boolean held, attack, releasing;
    }

    private final Voice[] voices = new Voice[16];
    private Kind kind = Kind.SF2;
    private final float[] drawbars = {1f, .67f, 1f, .36f, .17f, 0, 0, 0, 0};
    private float drawbarScale = .36f;
    private int rotor, waveform = 2;
    private boolean percussion, pedal;
    private float filter, cutoffHz;
    private float filterB0, filterB1, filterA1, filterA2;
    private float attackStep, decayStep, sustain = .67f, releaseRatio;
    private float bend = 1, gain = 1, expression = 1, modulationPhase, pan;
    private float mixGain = 1;
    private int modulation;
    private float resonance, rotorPhase;
    private long clock;

    StageTone() {
        for (int i = 0; i < voices.length; i++) voices[i] = new Voice();
        envelope(9, 170, .67f, 240);
        cutoff(.6f);
    }

    void kind(Kind value) {
        if (kind != value) {
            silence();
            expression = 1;
            gain = 1;
            bend = 1;
            modulation = 0;
            pan = 0;
        }
        kind = value;
    }
    /**
     * Drawbar settings 0–8 become levels 0–1; the organ output is divided by their sum, but never
     * by less than 1, e.g. all nine at 8 gives a scale of 1/9.
     */
    void drawbar(int index, int value) { drawbars[index] = value / 8f; float total = 0; for (float v : drawbars) total += v; drawbarScale = 1 / Math.max(1, total); }
    void rotor(int value) { rotor = value; }
    void percussion(boolean enabled) { percussion = enabled; }
    void waveform(int value) { waveform = value; }
    void cutoff(float amount) {
        // Maps 0..1 exponentially to 100 Hz..10 kHz (0.5 gives 1 kHz), then to a one-pole
        // coefficient 1 − e^(−2π·fc/rate).
        cutoffHz = (float) (100 * Math.pow(100, amount));
        filter = (float) (1 - Math.exp(-2 * Math.PI * cutoffHz / Song.RATE));
        updateResonantFilter();
    }
    void resonance(float value) {
        // Biquad state is cleared whenever resonance turns on or off, so the filter never resumes
        // from old values.
        if (resonance == 0 || value == 0) {
            for (Voice voice : voices) {
                voice.filterZ1 = 0;
                voice.filterZ2 = 0;
            }
        }
        resonance = value;
        updateResonantFilter();
    }
    /**
     * Low-pass biquad coefficients divided by a0 = 1 + alpha; Q runs from 0.707 at resonance 0 to
     * 2.807 at 1. With resonance 0 they are not recomputed, because `mix` then ignores them.
     */
    private void updateResonantFilter() {
        if (resonance == 0) return;
        double omega = 2 * Math.PI * cutoffHz / Song.RATE;
        double cosine = Math.cos(omega);
        double q = .707 + resonance * 2.1;
        double alpha = Math.sin(omega) / (2 * q);
        double scale = 1 / (1 + alpha);
        filterB0 = (float) ((1 - cosine) * .5 * scale);
        filterB1 = 2 * filterB0;
        filterA1 = (float) (-2 * cosine * scale);
        filterA2 = (float) ((1 - alpha) * scale);
    }
    void envelope(int attackMs, int decayMs, float sustainLevel, int releaseMs) {
        sustain = sustainLevel;
        // Attack and decay are linear per-sample steps. Decay is later scaled by (1 − sustain), so
        // falling from 1 to sustain takes `decayMs`. Release multiplies by a ratio that gives
        // e^−4.65 ≈ 0.0096 after `releaseMs`, so the voice frees at 0.001 after about 1.49 ×
        // releaseMs.
        attackStep = 1000f / (Math.max(2, attackMs) * Song.RATE);
        decayStep = 1000f / (Math.max(2, decayMs) * Song.RATE);
        releaseRatio = (float) Math.exp(-4650.0 / (Math.max(8, releaseMs) * Song.RATE));
    }
    /**
     * ±8192 from centre maps to ±1/6 octave, i.e. ±2 semitones.
     */
    void pitch(int value) { bend = (float) Math.pow(2, (value - 8192) / 49152.0); }
    void control(int controller, int value) {
        // Standard MIDI controllers: 7 volume, 10 pan (0 → −1, 127 → ≈0.98), 11 expression, 1
        // modulation, 64 sustain pedal, 120 sound off, 121 reset, 123 notes off. A held pedal
        // keeps notes-off voices sounding.
        if (controller == 7) gain = value / 127f;
        else if (controller == 10) pan = (value - 64) / 64f;
        else if (controller == 11) expression = value / 127f;
        else if (controller == 1) modulation = value;
        else if (controller == 64) { pedal = value >= 64; if (!pedal) releasePedalNotes(); }
        else if (controller == 120) silence();
        else if (controller == 121) { expression = 1; gain = 1; bend = 1; modulation = 0; pan = 0; pedal = false; releasePedalNotes(); }
        else if (controller == 123) for (Voice voice : voices) { voice.held = false; voice.releasing = !pedal; }
    }

    private void releasePedalNotes() {
        for (Voice voice : voices) if (!voice.held) voice.releasing = true;
    }

    /**
     * Frees every voice at once, with no release tail.
     */
    void silence() { pedal = false; for (Voice voice : voices) voice.note = -1; }

    void note(int key, int velocity) {
        if (kind == Kind.SF2) return;
        // Velocity 0 counts as note-off. Allocation takes the first free voice or one already
        // holding this key; otherwise a releasing voice beats a held one, and within the same
        // state the smallest age (oldest) wins.
        if (velocity > 0) {
            Voice best = voices[0];
            for (Voice voice : voices) {
                if (voice.note < 0 || (voice.note == key && voice.held)) { best = voice; break; }
                if ((voice.releasing && !best.releasing) || (voice.releasing == best.releasing && voice.age < best.age)) best = voice;
            }
            best.note = key; best.low = 0; best.level = 0; best.phase = 0; best.filterZ1 = best.filterZ2 = 0;
            best.velocity = velocity / 127f; best.held = true; best.attack = true;
            best.releasing = false;
            best.percussion = percussion ? 1 : 0; best.age = ++clock;
        } else for (Voice voice : voices) if (voice.note == key && voice.held) {
            voice.held = false;
            // With the pedal down the voice keeps sounding until `releasePedalNotes` runs.
            voice.releasing = !pedal;
        }
    }

    void mixGain(float value) { mixGain = value; }

    /**
     * Adds to the existing buffer contents. Vibrato multiplies the bend by up to 2^(±1/30) (±0.4
     * semitone at modulation 127) at 5.4 Hz, recomputed once per block.
     */
    void mix(float[] buffer, int frames) {
        if (kind == Kind.SF2) return;
        boolean organ = kind == Kind.ORGAN;
        float base = gain * expression * mixGain * (organ ? .123f : .16f);
        float panRate = rotor == 2 ? 6f : .85f;
        float globalBend = bend;
        if (modulation > 0) {
            globalBend *= (float) Math.pow(2, sine(modulationPhase) * 0.03333333333333333 * modulation / 127.0);
            modulationPhase += frames * 5.4f / Song.RATE; modulationPhase -= (int) modulationPhase;
        }
        for (Voice voice : voices) if (voice.note >= 0) {
            float step = STEPS[voice.note] * globalBend;
            // Every voice starts from the same rotor position; the shared phase advances once
            // after all voices are done.
            float pos = rotorPhase;
            for (int i = 0; i < frames; i++) {
                float level = envelope(voice, organ);
                // The envelope may free the voice mid-block; rendering for it stops there.
                if (voice.note < 0) break;
                float sample, voicePan = pan;
                if (organ) {
                    float spin = rotor == 0 ? 0 : sine(pos);
                    sample = organ(voice, step) * (1 + spin * .19f);
                    voicePan = clampedPan(pan + spin * .21f);
                    pos += panRate / Song.RATE;
                    voice.phase += step * (1 + spin * .0023f);
                    // Wrapping at 2 keeps the 0.5× partial continuous, since 2 × every ratio is a
                    // whole number.
                    if (voice.phase >= 2) voice.phase -= 2;
                } else {
                    float raw = wave(voice.phase, step);
                    // The one-pole output is always computed; resonance cross-fades it toward the
                    // biquad output, fully biquad at 1.
                    voice.low += filter * (raw - voice.low);
                    sample = voice.low;
                    if (resonance > 0) {
                        float direct = filterB0 * raw + voice.filterZ1;
                        voice.filterZ1 = filterB1 * raw - filterA1 * direct + voice.filterZ2;
                        voice.filterZ2 = filterB0 * raw - filterA2 * direct;
                        sample += resonance * (direct - sample);
                    }
                    voice.phase += step;
                    if (voice.phase >= 1) voice.phase -= 1;
                }
                sample = sample * base * level * voice.velocity;
                // Linear pan: positive values only lower the left side, negative values only lower
                // the right.
                int at = i * 2; buffer[at] += (1 - Math.max(0, voicePan)) * sample; buffer[at + 1] += (1 + Math.min(0, voicePan)) * sample;
            }
        }
        if (organ && rotor > 0) { rotorPhase += frames * panRate / Song.RATE; rotorPhase -= (int) rotorPhase; }
    }

    /**
     * The organ ignores the user envelope: fixed 0.012-per-sample attack, no decay, and a
     * 0.995-per-sample release.
     */
    private float envelope(Voice voice, boolean organ) {
        if (voice.releasing) {
            voice.level *= organ ? .995f : releaseRatio;
            if (voice.level < .001f) voice.note = -1;
        } else if (voice.attack) {
            voice.level = Math.min(1, voice.level + (organ ? .012f : attackStep));
            voice.attack = voice.level < 1;
        } else if (!organ) {
            voice.level = Math.max(sustain, voice.level - decayStep * (1 - sustain));
        }
        return voice.level;
    }

    private float organ(Voice voice, float step) {
        float sample = 0;
        // Partials at or above 0.48 cycles per sample, just below the 0.5 limit, are skipped.
        for (int i = 0; i < drawbars.length; i++) if (drawbars[i] > 0 && step * RATIOS[i] < .48f) {
            sample += drawbars[i] * sine(voice.phase * RATIOS[i]);
        }
        // The percussion click is a third-harmonic sine that decays by 0.99976 each sample.
        float click = step * 3 < .48f ? voice.percussion * .25f * sine(voice.phase * 3) : 0;
        voice.percussion *= .99976f;
        return sample * drawbarScale + click;
    }

    private float wave(float phase, float step) {
        if (waveform == 0) return sine(phase);
        if (waveform == 1) return 1 - Math.abs(phase - .5f) * 4;
        boolean square = waveform == 3;
        // The square is a naive square plus the smoothed edge at phase 0, minus the edge at phase
        // 0.5.
        float offset = square ? (phase < .5f ? phase + .5f : phase - .5f) : phase;
        float shape = 2 * phase - 1 - edge(phase, step);
        return square ? (phase < .5f ? 1 : -1) + edge(phase, step) - edge(offset, step) : shape;
    }

    /**
     * Masking with 2047 wraps any phase, including organ phases up to 16.
     */
    private static float sine(float phase) { return SINE[(int) (phase * SINE.length) & (SINE.length - 1)]; }
    private static float clampedPan(float value) { return Math.max(-1, Math.min(1, value)); }
    /**
     * Polynomial correction within one step of a wrap, e.g. step 0.01 and phase 0.005 give x = 0.5
     * and −0.25.
     */
    private static float edge(float phase, float step) {
        if (phase < step) { float x = phase / step; return 2 * x - x * x - 1; }
        if (phase > 1 - step) { float x = (phase - 1) / step; return x * x + 2 * x + 1; }
        return 0;
    }
}
