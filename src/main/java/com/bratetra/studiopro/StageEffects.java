/*
 * Adds a stereo chorus and a small cross-fed feedback reverb to an interleaved left/right block.
 * Delay lines, read positions and the chorus phase are fields, so consecutive `process` calls
 * continue one unbroken signal.
 */
package com.bratetra.studiopro;

final class StageEffects {
    private final float[] left = new float[2880];
    private final float[] right = new float[2880];
    private final float[] roomL = new float[1859];
    private final float[] roomR = new float[2543];
    private int delayAt;
    private int roomAtL;
    private int roomAtR;
    private float phase;
    private float chorus;
    private float reverb;

    boolean active() { return chorus > 0 || reverb > 0; }
    void chorus(float depth) { chorus = depth; }
    void reverb(float amount) { reverb = amount; }

    /**
     * `source` and `target` hold `frames` interleaved stereo pairs; the result is added to what
     * `target` already holds.
     */
    void process(float[] source, float[] target, int frames) {
        for (int i = 0; i < frames; i++) {
            int at = i * 2;
            float dry_l = source[at], dry_r = source[at + 1];
            float wet_l = 0, wet_r = 0;
            if (chorus > 0) {
                // Triangle wave of the chorus phase: -1 at 0, +1 at 0.5, back to -1 at 1.
                float width = 1 - Math.abs(phase - .5f) * 4;
                // Reading before writing returns past samples: about 816 ± 134 frames back on the
                // left and 992 ∓ 134 on the right, swinging in opposite directions. The index may
                // go negative, and `tap` wraps it.
                wet_l = tap(left, delayAt - 816 - width * 134);
                wet_r = tap(right, delayAt - 992 + width * 134);
                left[delayAt] = dry_l;
                right[delayAt] = dry_r;
                delayAt = (delayAt + 1) % left.length;
                // One full chorus sweep takes about 150,000 frames.
                phase += 6.6666666e-06f;
                if (phase >= 1) phase -= 1;
                dry_l += wet_l * chorus * .51f;
                dry_r += wet_r * chorus * .51f;
            }
            if (reverb > 0) {
                // Each buffer slot is read before it is overwritten. The new value mixes the dry
                // input with both old outputs, so the channels feed each other.
                float old_l = roomL[roomAtL], old_r = roomR[roomAtR];
                roomL[roomAtL] = dry_l * .65f + old_l * .26f + old_r * .36f;
                roomR[roomAtR] = dry_r * .65f + old_r * .27f + old_l * .35f;
                roomAtL = (roomAtL + 1) % roomL.length;
                roomAtR = (roomAtR + 1) % roomR.length;
                dry_l += old_l * reverb * .62f;
                dry_r += old_r * reverb * .62f;
            }
            target[at] += dry_l;
            target[at + 1] += dry_r;
        }
    }

    /**
     * Linear interpolation between two neighbouring samples. One added length is enough because
     * callers never go below -1126, e.g. index 2030.25 returns buffer[2030] + 0.25 × (buffer[2031]
     * − buffer[2030]).
     */
    private static float tap(float[] buffer, float index) {
        if (index < 0) index += buffer.length;
        int whole = (int) index;
        float fraction = index - whole;
        return buffer[whole] + (buffer[(whole + 1) % buffer.length] - buffer[whole]) * fraction;
    }
}
