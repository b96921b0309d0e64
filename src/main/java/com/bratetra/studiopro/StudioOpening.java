/*
 * Draws a non-interactive studio scene of glowing lights, a console with level meters and knobs,
 * and a two-octave keyboard that plays a looping chord phrase. onSizeChanged derives every
 * rectangle and gradient from the view size, and onDraw turns elapsed uptime into a 7.2-second
 * phase that drives the meters, the lit keys and the light intensity. While animators are enabled
 * and the view is shown, each frame schedules the next; otherwise phase stays at zero and one
 * still frame is drawn. A single shared Paint is used throughout, so every helper resets the
 * shader and alpha it changes.
 */
package com.bratetra.studiopro;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

/**
 * Animated studio backdrop without flashing: piano keys follow a looping
 * phrase, lights breathe on a fixed long period, and the motion stops when
 * the system has animations disabled.
 */
final class StudioOpening extends View {
    /**
     * Semitone offsets of the seven white keys in each octave, indexed by white-key position.
     */
    private static final int[] WHITE = { 0, 2, 4, 5, 7, 9, 11 };
    /**
     * Semitone of the black key to the right of each white key, with -1 after the third and
     * seventh white keys, where no black key sits.
     */
    private static final int[] BLACK = { 1, 3, -1, 6, 8, 10, -1 };
    /**
     * Sixteen steps of active semitones, counted from the lowest C of the keyboard; 24 is the top
     * white key.
     */
    private static final int[][] PHRASE = {
        { 0, 4, 7, 12 }, { 7, 16 }, { 0, 4, 7, 19 }, { 7, 16 },
        { 5, 9, 12, 17 }, { 12, 21 }, { 5, 9, 12, 24 }, { 12, 21 },
        { 2, 5, 9, 14 }, { 9, 17 }, { 2, 5, 9, 21 }, { 9, 17 },
        { 7, 11, 14, 18 }, { 14, 23 }, { 7, 11, 14, 19 }, { 11, 14 }
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Origin of the animation clock, so every view starts its phrase at step 0.
     */
    private final long openedAt = SystemClock.uptimeMillis();
    private float left;
    private float right;
    private float top;
    private float bottom;
    private float keyTop;
    private float keyBottom;
    private float radius;
    private Shader vignette;
    private Shader lamp;
    private Shader backlight;
    private Shader face;
    private Shader keys;

    StudioOpening(Context context) {
        super(context);
        // The backdrop is decorative and is hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Zero-size layouts keep the shaders null, which onDraw treats as not laid out yet.
        if (w <= 0 || h <= 0) return;
        // The console is at most 90% of the width and at most 2.65 times the height; at 1000×300
        // that is min(900, 795) = 795, centred from x = 102.5.
        float hardwareWidth = Math.min(w * 0.9f, h * 2.65f);
        left = (w - hardwareWidth) * 0.5f;
        right = left + hardwareWidth;
        top = h * 0.600f;
        bottom = h * 0.935f;
        keyTop = h * 0.731f;
        keyBottom = h * 0.909f;
        radius = h * 0.024f;
        vignette = new LinearGradient(0, 0, 0, h, new int[] {
            0xEF0A131D, 0xA00A131D, 0x100A131D, 0xE80A131D
        }, new float[] { 0f, 0.22f, 0.49f, 1f }, Shader.TileMode.CLAMP);
        lamp = new RadialGradient(w * 0.23f, h * 0.59f, w * 0.52f,
                0x90F7AB67, 0x00F7AB67, Shader.TileMode.CLAMP);
        backlight = new RadialGradient(w * 0.81f, h * 0.39f, w * 0.44f,
                0x6B58DCDD, 0x0058DCDD, Shader.TileMode.CLAMP);
        face = new LinearGradient(0, top, 0, bottom, 0xFF354451, 0xFF101720,
                Shader.TileMode.CLAMP);
        keys = new LinearGradient(0, keyTop, 0, keyBottom, 0xFFB3B5BE,
                0xFFF4EEE6, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until onSizeChanged has built the shaders.
        if (vignette == null) return;
        boolean motion = ValueAnimator.areAnimatorsEnabled()
                && getWindowVisibility() == VISIBLE && isShown();
        // Uptime modulo 7200 ms gives a phase in [0, 1); when motion is off the scene freezes at
        // the first step.
        float phase = motion
                ? (SystemClock.uptimeMillis() - openedAt) % 7200L / 7200f
                : 0f;
        // Each of the 16 steps lasts 450 ms; at phase 0.53, note = 8.48, so step 8 is active and
        // 'between' is 0.48 of the way through it.
        float note = phase * PHRASE.length;
        int step = (int) note;
        float between = note - step;
        // The modulo keeps the index inside the phrase even if step reaches its length.
        int[] active = PHRASE[step % PHRASE.length];
        // One full sine per loop; the lamp brightens as the backlight dims, with alphas swinging
        // 95–185 and 72–148.
        float breath = (float) Math.sin(phase * Math.PI * 2.0);

        light(canvas, lamp, Math.round(140f + breath * 45f));
        light(canvas, backlight, Math.round(110f - breath * 38f));

        // The vignette goes over both lights, darkening the top and bottom edges of the scene.
        light(canvas, vignette, 255);
        // Dark shadow offset downward by one corner radius under the console face.
        rect(canvas, left, top + radius, right, bottom + radius, radius,
                0xBD080B12);
        paint.setShader(face);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        paint.setShader(null);

        float margin = radius * 0.86f;
        meters(canvas, left + margin, right - margin, between, step);
        piano(canvas, left + margin, right - margin, active, between);
        // Redraws on the next display frame only while motion is active, so a hidden view or
        // disabled animations stop the loop.
        if (motion) postInvalidateOnAnimation();
    }

    /**
     * Fills the whole view with a gradient at the given alpha, then restores the shared paint for
     * solid-colour drawing.
     */
    private void light(Canvas canvas, Shader shader, int alpha) {
        paint.setShader(shader);
        paint.setAlpha(alpha);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(null);
        paint.setAlpha(255);
    }

    private void meters(Canvas canvas, float start, float end, float pulse,
            int step) {
        float plateTop = top + (keyTop - top) * 0.240f;
        float plateHeight = keyTop - top;
        float plateWidth = (end - start) * 0.560f;
        float segment = plateWidth / 16f;
        rect(canvas, start, plateTop, start + plateWidth,
                plateTop + plateHeight * 0.50f, radius * 0.48f, 0xFF141C26);

        for (int row = 0; row < 2; row++) {
            // Segments from index 'fall' upward are dark; 'fall' shrinks toward 4 as the step
            // progresses. At step 0, row 0 and pulse 0: 4 + 8 = 12, so segments 0–11 light, with
            // 11 orange. Row 1 is offset by two steps.
            int fall = Math.round(4f + ((step + row * 2) % 4 + 8) * (1f - pulse));
            for (int i = 0; i < 14; i++) {
                float x = start + segment * (i + 1);
                float y = plateTop + plateHeight * (0.120f + row * 0.170f);
                rect(canvas, x, y, x + segment * 0.72f,
                        y + plateHeight * 0.090f, 0f, i >= fall ? 0xFF2A3946
                        : i >= 11 ? 0xFFFFAE70 : 0xFF56D5CF);
            }
        }

        // The three knobs sit to the right of the meter plate, spaced a quarter of the remaining
        // width apart.
        float controlSpace = (end - start - plateWidth) * 0.240f;
        float centre = plateTop + plateHeight * 0.250f;
        float knob = plateHeight * 0.200f;
        for (int i = 1; i <= 3; i++) {
            float cx = start + plateWidth + controlSpace * i;
            paint.setColor(0xFF141C26);
            canvas.drawCircle(cx, centre, knob, paint);
            paint.setColor(0xFF536575);
            canvas.drawCircle(cx, centre, knob * 0.730f, paint);
            paint.setColor(0xFFFFBC82);
            canvas.drawCircle(cx + knob * 0.250f, centre - knob * 0.340f,
                    knob * 0.140f, paint);
        }
    }

    private void piano(Canvas canvas, float start, float end, int[] active,
            float pulse) {
        // Fifteen white keys span two octaves plus the top C; each has a slot of one unit and is
        // drawn 95% wide to leave a gap.
        float unit = (end - start) / 15f;
        float stageTop = keyTop + (keyBottom - keyTop) * 0.610f;
        float corner = Math.min(unit * 0.16f, radius * 0.32f);
        for (int i = 0; i < 15; i++) {
            // i = 9 gives 1 × 12 + WHITE[2] = 16.
            int note = i / 7 * 12 + WHITE[i % 7];
            boolean lit = pressed(note, active, pulse);
            float x = start + unit * i;
            // Unlit keys use the vertical gradient instead of the solid colour; lit keys are solid
            // and shortened by one corner to look pressed.
            if (!lit) paint.setShader(keys);
            rect(canvas, x, keyTop, x + unit * 0.950f,
                    keyBottom - (lit ? corner : 0f), corner,
                    lit ? 0xFFF8BC83 : 0xFFFFF4E5);
            paint.setShader(null);
        }
        // Black keys sit on the boundary between white keys i and i + 1; the -1 entries of BLACK
        // skip the E–F and B–C gaps.
        for (int i = 0; i < 14; i++) {
            int semitone = BLACK[i % 7];
            if (semitone < 0) continue;
            int note = i / 7 * 12 + semitone;
            float centre = start + unit * (i + 1);
            float width = unit * 0.320f;
            // Outer dark body of the black key, with a narrower cap drawn on top that changes
            // colour when pressed.
            rect(canvas, centre - width, keyTop, centre + width, stageTop,
                    corner, 0xFF111820);
            width = unit * 0.230f;
            rect(canvas, centre - width, keyTop, centre + width,
                    stageTop - corner, corner, pressed(note, active, pulse)
                    ? 0xFFE19863 : 0xFF36434F);
        }
    }

    /**
     * A key counts as pressed only during the first 78% of its step, so repeated notes visibly
     * release; at 450 ms per step the release lasts about 99 ms.
     */
    private static boolean pressed(int note, int[] active, float pulse) {
        if (pulse >= 0.780f) return false;
        for (int playing : active) if (playing == note) return true;
        return false;
    }

    private void rect(Canvas canvas, float x0, float y0, float x1, float y1,
            float round, int colour) {
        paint.setColor(colour);
        canvas.drawRoundRect(x0, y0, x1, y1, round, round, paint);
    }
}
