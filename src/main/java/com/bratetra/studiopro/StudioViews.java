/*
 * Custom Android views for a music studio screen: a vertical volume fader, a piano-roll note
 * editor, a multitouch keyboard with pinch zoom and pan, a rotary dial and a multitrack timeline.
 * Each view draws itself in onDraw from its own fields, or from a Song model, and turns touches
 * into value changes. It reports those changes through a callback handed to its constructor: an
 * IntConsumer or one of the small interfaces declared here. Every size passes through size(), so
 * layouts scale with screen density. The views that take drags ask their parent to stop
 * intercepting touches on the down event and give that back on up or cancel.
 */
package com.bratetra.studiopro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntConsumer;

final class StudioViews {
    /**
     * Shared ARGB colours with an opaque alpha byte; the Timeline draws with TEXT, MUTED, ACCENT
     * and REC.
     */
    static final int BACKGROUND = 0xff0b0d12;
    static final int SURFACE = 0xff151a24;
    static final int PANEL = 0xff1d2431;
    static final int GRID = 0xff303b4c;
    static final int TEXT = 0xfff3f6fd;
    static final int MUTED = 0xffa8b5c9;
    static final int ACCENT = 0xff00f5d4;
    static final int REC = 0xffff629f;
    /**
     * Converts dp to pixels with the display density; at density 2.0, 14 dp becomes 28 px.
     */
    private static float size(View view, float dp) {
        return dp * view.getResources().getDisplayMetrics().density;
    }

    /**
     * Vertical level slider from 0 at the bottom to 100 at the top, drawn between two 14 dp
     * insets.
     */
    static final class Fader extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Called only from set(), so it fires on touch and accessibility changes and never from
         * display().
         */
        private final IntConsumer changed;
        private final int color;
        /**
         * Expected range 0..100; the constructor and display() take it without clamping.
         */
        private int level;

        Fader(Context context, String name, int level, int color, IntConsumer changed) {
            super(context);
            this.changed = changed;
            this.color = color;
            this.level = level;
            setFocusable(true);
            setContentDescription("Volume de " + name);
        }

        /**
         * Lets an owner push the shown level without calling changed, so outside updates don't
         * come back through the callback.
         */
        void display(int value) {
            level = value;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float center = getWidth() / 2f;
            float top = size(this, 14);
            float bottom = getHeight() - size(this, 14);
            // Linear map from level to track: with top 14 and bottom 214, level 50 gives y = 214 −
            // 200 × 0.5 = 114.
            float y = bottom - (bottom - top) * level / 100f;
            paint.setColor(0xff0b111c);
            // Drawn back to front: the dark groove, a coloured fill from the thumb down to the
            // bottom, the 32×16 dp thumb cap centred on y, and its centre line.
            canvas.drawRoundRect(center - size(this, 4), top, center + size(this, 4), bottom, 4, 4, paint);
            paint.setColor(color);
            canvas.drawRect(center - size(this, 2), y, center + size(this, 2), bottom, paint);
            paint.setColor(0xffe4ebf6);
            canvas.drawRoundRect(center - size(this, 16), y - size(this, 8),
                    center + size(this, 16), y + size(this, 8), 5, 5, paint);
            paint.setColor(0xff4a596f);
            canvas.drawLine(center - size(this, 11), y, center + size(this, 11), y, paint);
        }

        /**
         * Clamps to 0..100 and skips equal values, so repeated move events with the same level
         * never call changed twice.
         */
        private void set(int value) {
            int next = Math.max(0, Math.min(100, value));
            if (next != level) {
                display(next);
                changed.accept(next);
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // Claims the gesture on the down event so a scrolling parent can't take over the
            // vertical drag.
            if (action == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                    || action == MotionEvent.ACTION_UP) {
                // Inverts the onDraw map: with top 14 and bottom 214, a touch at y = 64 gives (214
                // − 64) × 100 / 200 = 75. Math.max(1, …) avoids dividing by zero or a negative
                // span on a view shorter than 28 dp, and touches past either end are clamped by
                // set().
                float top = size(this, 14);
                float bottom = getHeight() - size(this, 14);
                set(Math.round((bottom - event.getY()) * 100f / Math.max(1f, bottom - top)));
            }
            // Cancel hands the gesture back but never counts as a click; only a real lift calls
            // performClick.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                getParent().requestDisallowInterceptTouchEvent(false);
                if (action == MotionEvent.ACTION_UP) performClick();
            }
            // Returning true for every action keeps the move and up events coming to this view.
            return true;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean performClick() {
            return super.performClick();
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(android.view.accessibility.AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Reports itself as a SeekBar with range 0..100 and the current level, so screen
            // readers announce a value and offer set-progress.
            info.setClassName("android.widget.SeekBar");
            info.setRangeInfo(android.view.accessibility.AccessibilityNodeInfo.RangeInfo.obtain(
                    android.view.accessibility.AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, 0, 100, level));
            info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
        }

        @Override
        public boolean performAccessibilityAction(int action, Bundle arguments) {
            // A set-progress request is rounded and sent through set(), so it is clamped and
            // notified just as a touch would be; other actions, or a request with no arguments, go
            // to View.
            if (action == android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
                    .ACTION_SET_PROGRESS.getId() && arguments != null) {
                set(Math.round(arguments.getFloat(
                        android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)));
                return true;
            }
            return super.performAccessibilityAction(action, arguments);
        }
    }

    /**
     * Callback for the piano roll; start and end are in the same time units as Song.Note start and
     * end.
     */
    interface EditNote {
        void toggle(int key, long start, long end);
    }

    /**
     * Grid of 24 pitch rows from base upward, with the highest at the top, and 32 time columns.
     * Each column lasts step units, starting at time at.
     */
    static final class PianoRoll extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Song.Track track;
        /**
         * base is the lowest shown pitch, at is the time of the first column and step is the
         * length of one column; key and downX hold the pitch and x of the current down event.
         */
        int base;
        long at;
        float step;
        int key;
        float downX;
        private final EditNote edit;

        PianoRoll(Context context, Song.Track track, int base, long at, float step, EditNote edit) {
            super(context);
            this.track = track;
            this.base = base;
            this.at = at;
            this.step = step;
            this.edit = edit;
            setContentDescription("Editor de notas MIDI");
        }

        /**
         * 24 rows, two octaves.
         */
        private int rows() {
            return 24;
        }

        /**
         * Left gutter reserved for octave labels; touches there don't start a note.
         */
        private float gutter() {
            return size(this, 27);
        }

        /**
         * Width of one of the 32 columns in the area right of the gutter.
         */
        private float cell() {
            return (getWidth() - gutter()) / 32f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float row = getHeight() / (float) rows();
            float label = gutter();
            for (int visual = 0; visual < rows(); visual++) {
                // Row 0 is the top; with base 48, row 0 is pitch 71 and row 23 is pitch 48.
                int midi = base + rows() - 1 - visual;
                // Bit n is set when pitch class n is a black key.
                boolean black = ((0b010101001010 >>> (midi % 12)) & 1) == 1;
                paint.setColor(black ? 0xff111925 : 0xff151a24);
                canvas.drawRect(0, visual * row, getWidth(), (visual + 1) * row, paint);
                paint.setColor(0xff304054);
                canvas.drawLine(label, visual * row, getWidth(), visual * row, paint);
                // Labels each C, numbering octaves as midi / 12 − 1, so pitch 48 shows as C3 and
                // 60 as C4.
                if (midi % 12 == 0) {
                    paint.setColor(0xffa8b5c9);
                    paint.setTextSize(size(this, 9));
                    canvas.drawText(String.format(Locale.US, "C%d", midi / 12 - 1), 2, visual * row + row * .8f, paint);
                }
            }
            // One line per column, brighter every fourth.
            for (int beat = 0; beat < 32; beat++) {
                float x = label + beat * cell();
                paint.setColor(beat % 4 == 0 ? 0xff303b4c : 0xff202a39);
                canvas.drawLine(x, 0, x, getHeight(), paint);
            }
            paint.setColor(track.color);
            // Clips note drawing to the grid so notes left of at don't spill into the label
            // gutter; restore() removes the clip.
            canvas.save();
            canvas.clipRect(label, 0, getWidth(), getHeight());
            for (Song.Note note : track.notes) {
                // Notes outside the 24 visible pitches are skipped. Horizontally a note sits
                // (start − at) / step columns in: at 0 and step 120, a note starting at 240 begins
                // at column 2. The right edge is at least 2 px past left + 1, so very short notes
                // still show.
                int visual = rows() - 1 - (note.key - base);
                if (visual < 0 || visual >= rows()) continue;
                float left = label + (note.start - at) / step * cell();
                float right = label + (note.end - at) / step * cell();
                canvas.drawRoundRect(left + 1, visual * row + 2,
                        Math.max(left + 3, right), (visual + 1) * row - 2, 2, 2, paint);
            }
            canvas.restore();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A down in the label gutter leaves no key, so its lift toggles nothing.
            if (event.getAction() == MotionEvent.ACTION_DOWN) key = -1;
            // Only a down in the grid records a pitch. Math.min keeps a touch on the bottom edge
            // in row 23 instead of one row past it.
            if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() >= gutter()) {
                downX = event.getX();
                int visual = Math.min(rows() - 1, (int) (event.getY() * rows() / getHeight()));
                key = base + rows() - 1 - visual;
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Both columns are clamped to 0..31 and end is never less than start, so a
                // leftward drag toggles only the start cell. With a 27 px gutter and 20 px cells,
                // down at 87 gives column 3 and up at 150 gives 6, so the span runs from at +
                // 3·step to at + 7·step.
                int start = (int) Math.max(0, Math.min(31, (downX - gutter()) / cell()));
                int end = (int) Math.max(start, Math.min(31, (event.getX() - gutter()) / cell()));
                // Rejects the −1 left by a gutter touch and any pitch outside MIDI's 0..127.
                if (key >= 0 && key < 128) edit.toggle(key, at + Math.round(start * step), at + Math.round((end + 1) * step));
                invalidate();
                performClick();
            }
            return true;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }

    /**
     * Note on/off callback; release() reports velocity 0 to mean the key was let go.
     */
    interface Keys {
        void key(int key, int velocity);
    }

    /**
     * Multitouch keyboard of octaves × 7 + 1 white keys starting at base, drawn in a slight
     * perspective. It can be zoomed up to 3× and panned in navigation mode.
     */
    static final class Piano extends View {
        static final int OCTAVES = 4;
        /**
         * WHITE gives each white key's semitone offset within the octave. BLACK gives the black
         * key to the right of each white key, or −1 after E and B, where there is none.
         */
        private static final int[] WHITE = {0, 2, 4, 5, 7, 9, 11};
        private static final int[] BLACK = {1, 3, -1, 6, 8, 10, -1};

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shape = new Path();
        private final Keys keys;
        private final int octaves;
        private final int whiteKeys;
        /**
         * Pointer id → note under that finger, so each finger's moves and lifts affect only its
         * own note.
         */
        private final SparseIntArray touches = new SparseIntArray();
        /**
         * Number of fingers on each note. A note gets one note-on when the count leaves 0 and one
         * note-off when it returns to 0.
         */
        private final int[] held = new int[128];
        /**
         * Notes lit through controllerNote; they are drawn pressed but never reported to keys.
         */
        private final boolean[] controller = new boolean[128];
        private final ScaleGestureDetector magnify;
        /**
         * zoom stays in 1..3. position is the pan as a 0..1 fraction of the extra width, so it
         * stays valid when the width changes. tracking means a one-finger pan is in progress.
         */
        private float zoom = 1f;
        private float position;
        private float previousX;
        private boolean navigation;
        private boolean tracking;
        private int split = -1;
        private LinearGradient ivory;
        private LinearGradient ebony;

        /**
         * Lowest note of the keyboard and the velocity sent with each note-on.
         */
        int base = 48;
        int velocity = 100;

        Piano(Context context, Keys keys, int octaves) {
            super(context);
            this.keys = keys;
            this.octaves = octaves;
            // One closing white key past the last full octave; four octaves give 29 white keys and
            // 49 notes.
            whiteKeys = octaves * 7 + 1;
            // Pinch zoom keeps the point under the fingers in place. It also clears tracking, so
            // the one-finger pan can't jump when the second finger lifts.
            magnify = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX());
                    tracking = false;
                    return true;
                }
            });
            // Disables double-tap-and-drag scaling, so only a two-finger pinch zooms.
            magnify.setQuickScaleEnabled(false);
            describe();
        }

        /**
         * Releases held notes before moving base, so no note-off is lost to the new mapping. base
         * is clamped to 12..maxBase.
         */
        void changeOctave(int candidate) {
            releaseAll();
            base = Math.max(12, Math.min(maxBase(octaves), candidate));
            describe();
        }

        /**
         * Stores the split note shown as a bar on the rail; an unchanged value skips the redraw.
         */
        void split(int note) {
            if (split == note) return;
            split = note;
            invalidate();
        }

        float zoom() {
            return zoom;
        }

        float position() {
            return position;
        }

        /**
         * Restores saved zoom, pan and mode with the same clamps as live use. It neither releases
         * notes nor resets tracking.
         */
        void restoreZoom(float value, float place, boolean active) {
            zoom = Math.max(1f, Math.min(3f, value));
            position = Math.max(0f, Math.min(1f, place));
            navigation = active;
            describe();
        }

        /**
         * Releases held notes so switching into navigation can't leave a note sounding.
         */
        void navigation(boolean active) {
            releaseAll();
            navigation = active;
            tracking = false;
            describe();
        }

        /**
         * Zooms about the horizontal centre of the view.
         */
        void adjustZoom(float factor) {
            zoomTo(zoom * factor, getWidth() * .5f);
        }

        /**
         * Keeps the content under focus fixed. location is the focus point in 1× pixels, and the
         * new pan puts it back under focus. With width 1000, zoom 1→2 and focus 500: location 500,
         * pan 500, position 0.5. Returns early if the value is unchanged, the width is still
         * unknown, or the value is NaN.
         */
        private void zoomTo(float value, float focus) {
            float clamped = Math.max(1f, Math.min(3f, value));
            if (clamped == zoom || getWidth() <= 0 || !Float.isFinite(clamped)) return;
            float location = (pan() + focus) / zoom;
            zoom = clamped;
            setPan(location * zoom - focus);
            describe();
        }

        /**
         * Pan in pixels: the extra width (zoom − 1) × width times the stored fraction.
         */
        private float pan() {
            return (zoom - 1f) * getWidth() * position;
        }

        /**
         * Converts pixels back to a clamped 0..1 fraction; at zoom 1 there is nothing to pan, so
         * position is 0.
         */
        private void setPan(float value) {
            float travel = (zoom - 1f) * getWidth();
            position = travel <= 0f ? 0f : Math.max(0f, Math.min(1f, value / travel));
            invalidate();
        }

        /**
         * Refreshes the spoken description for the mode and redraws.
         */
        private void describe() {
            setContentDescription(navigation
                    ? "Zoom ativo. Pince para ampliar e arraste para mover o teclado."
                    : "Teclado virtual com " + (octaves * 12 + 1) + " notas disponíveis");
            invalidate();
        }

        /**
         * Keeps the top key base + octaves × 12 at or below 120; with 4 octaves, base can go up to
         * 72.
         */
        static int maxBase(int octaves) {
            return (10 - octaves) * 12;
        }

        /**
         * note must be 0..127 to index the array.
         */
        void controllerNote(int note, boolean active) {
            if (controller[note] == active) return;
            controller[note] = active;
            invalidate();
        }

        void clearControllerNotes() {
            Arrays.fill(controller, false);
            invalidate();
        }

        /**
         * Gradients are sized to the key areas, so they are rebuilt on each size change; rail + 1
         * keeps the gradient height above zero.
         */
        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            ivory = new LinearGradient(0, rail(), 0, Math.max(rail() + 1, height),
                    new int[]{0xffaaa8a8, 0xffe4e0d7, 0xfffffcf4, 0xffdcd7cd},
                    new float[]{0f, .17f, .80f, 1f}, Shader.TileMode.CLAMP);
            ebony = new LinearGradient(0, rail(), 0, Math.max(rail() + 1, blackBottom()),
                    new int[]{0xff101116, 0xff282631, 0xff57515e},
                    new float[]{0f, .53f, 1f}, Shader.TileMode.CLAMP);
        }

        private float rail() {
            return size(this, 6);
        }

        /**
         * Black keys reach 58% of the way down the area below the rail.
         */
        private float blackBottom() {
            return rail() + (getHeight() - rail()) * .58f;
        }

        private boolean pressed(int note) {
            return held[note] > 0 || controller[note];
        }

        /**
         * 0 at the rail and 1 at the bottom edge, clamped.
         */
        private float depth(float y) {
            return Math.max(0f, Math.min(1f, (y - rail()) / Math.max(1f, getHeight() - rail())));
        }

        // Slight perspective: keys narrow toward the rail and widen toward the player.
        private float projected(float x, float y) {
            // At the rail, x is scaled toward the centre by 0.91 and shifted 5 dp; at the bottom
            // it is unchanged. With width 1000, x = 0 at the rail maps to 45 px + 5 dp.
            float distance = depth(y);
            float center = getWidth() * .5f;
            return center + (x - center) * (.91f + .09f * distance)
                    + size(this, 5) * (1f - distance);
        }

        /**
         * Exact inverse of projected for the same y. noteAt uses it so hits line up with the drawn
         * trapezoids.
         */
        private float inverse(float x, float y) {
            float distance = depth(y);
            float center = getWidth() * .5f;
            return center + (x - center - size(this, 5) * (1f - distance))
                    / (.91f + .09f * distance);
        }

        /**
         * Draws a trapezoid from projected corners, with both bottom corners cut by lift.
         */
        private void keyFace(Canvas canvas, float left, float right, float top, float bottom,
                float lift) {
            float bl = projected(left, bottom);
            float br = projected(right, bottom);
            shape.rewind();
            shape.moveTo(projected(left, top), top);
            shape.lineTo(projected(right, top), top);
            shape.lineTo(br, bottom - lift);
            shape.lineTo(br - lift, bottom);
            shape.lineTo(bl + lift, bottom);
            shape.lineTo(bl, bottom - lift);
            shape.close();
            canvas.drawPath(shape, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // White key width grows with zoom, so the keys span more than the view and pan()
            // shifts them left.
            float white = getWidth() * zoom / whiteKeys;
            if (white <= 0f || getHeight() <= rail()) return;
            float offset = pan();
            float top = rail();
            float bottom = getHeight() - size(this, 2);
            float radius = size(this, 2);
            paint.setColor(0xff151017);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
            paint.setColor(0xff9b4252);
            canvas.drawRect(0, size(this, 1), getWidth(), top, paint);

            // Counts white keys below the split note; the bar ends at the left edge of the first
            // white key at or above it. With base 48 and split 60, seven keys (48..59) are
            // counted, so the bar reaches 7 × white.
            if (split > base) {
                int last = 0;
                while (last < whiteKeys
                        && base + last / 7 * 12 + WHITE[last % 7] < split) {
                    last++;
                }
                paint.setColor(0xff66ccca);
                float right = projected(last * white - offset, top);
                if (right > 0f) canvas.drawRect(0, size(this, 1), Math.min(getWidth(), right), top, paint);
            }

            // Draws only the keys in the visible range, with a few keys of margin on each side.
            int first = Math.max(0, (int) (offset / white) - 3);
            int last = Math.min(whiteKeys, (int) ((offset + getWidth()) / white) + 4);
            for (int index = first; index < last; index++) {
                // With base 48, index 9 is octave 1, offset WHITE[2] = 4, so note 64.
                int note = base + index / 7 * 12 + WHITE[index % 7];
                boolean active = pressed(note);
                float left = index * white - offset + .5f;
                float right = (index + 1) * white - offset - .5f;
                // The darker full-height face shows as the key's edge. The top face is then
                // shortened 6 dp, or 1 dp when pressed, so a pressed key looks sunk. The shader is
                // cleared so later fills use flat colour.
                paint.setColor(active ? 0xff985449 : 0xff7c716b);
                keyFace(canvas, left, right, top, bottom, size(this, 2));

                paint.setColor(active ? 0xffffc994 : 0xfffcfaf5);
                if (!active) paint.setShader(ivory);
                float face = bottom - size(this, active ? 1f : 6f);
                keyFace(canvas, left, right, top, face, size(this, 2.3f));
                paint.setShader(null);
            }
            // Black keys are drawn after all white keys so they sit on top. Each is centred on the
            // boundary after white key index, and none follows the last white key.
            for (int index = first; index < last && index < whiteKeys - 1; index++) {
                int black = BLACK[index % 7];
                if (black < 0) continue;
                int note = base + index / 7 * 12 + black;
                float edge = (index + 1) * white - offset;
                boolean active = pressed(note);
                float width = .30f * white;
                paint.setColor(0xff0f0c12);
                keyFace(canvas, edge - width, edge + width, top, blackBottom(), size(this, 2));
                paint.setColor(active ? 0xfff0a66e : 0xff342e38);
                if (!active) paint.setShader(ebony);
                float lower = blackBottom() - size(this, active ? 1f : 4f);
                float inset = .22f * white;
                keyFace(canvas, edge - inset, edge + inset, top, lower, size(this, 2));
                paint.setShader(null);
            }
        }

        /**
         * Returns −1 outside the view, on the rail, or past the content. The x is undone from
         * perspective and pan first. In the black-key band, the nearest boundary is tried first
         * and accepted within 0.30 white of it, the same half-width as the drawn black key.
         */
        int noteAt(float x, float y) {
            float white = getWidth() * zoom / whiteKeys;
            if (x < 0 || x >= getWidth() || y < rail() || y >= getHeight() || white <= 0f) {
                return -1;
            }
            float actual = inverse(x, y);
            float content = actual + pan();
            if (content < 0 || content >= whiteKeys * white) return -1;
            if (y < blackBottom()) {
                // With white 40 and content 75: round(1.875) − 1 = 1, BLACK[1] = 3, the boundary
                // is at 80 and |75 − 80| = 5 ≤ 12, so base + 3.
                int candidate = Math.round(content / white) - 1;
                if (candidate >= 0 && candidate < whiteKeys - 1
                        && BLACK[candidate % 7] >= 0
                        && Math.abs(content - (candidate + 1) * white) <= .30f * white) {
                    return base + candidate / 7 * 12 + BLACK[candidate % 7];
                }
            }
            int index = (int) (content / white);
            return base + index / 7 * 12 + WHITE[index % 7];
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // In navigation mode no notes play; every event goes to pan and zoom.
            int action = event.getActionMasked();
            if (navigation) return navigate(event, action);
            // For pointer down and up events this is the finger that changed.
            int finger = event.getActionIndex();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                getParent().requestDisallowInterceptTouchEvent(true);
                set(event, finger);
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Every finger is re-checked on each move, so sliding across keys releases the old
                // note and plays the new one.
                for (int index = 0; index < event.getPointerCount(); index++) set(event, index);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                // Releases only the lifted finger's note; other fingers keep sounding.
                release(event.getPointerId(finger));
                if (action == MotionEvent.ACTION_UP) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    performClick();
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                // Cancel drops every finger's note, since no further up events will come.
                releaseAll();
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            invalidate();
            return true;
        }

        /**
         * Feeds every event to the pinch detector. A one-finger drag moves the pan by the finger's
         * travel, so dragging left shows higher keys.
         */
        private boolean navigate(MotionEvent event, int action) {
            magnify.onTouchEvent(event);
            if (action == MotionEvent.ACTION_DOWN) {
                getParent().requestDisallowInterceptTouchEvent(true);
                tracking = true;
                previousX = event.getX();
            } else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                    && tracking) {
                // Pan is incremental from the previous event, and tracking stays off after a
                // second finger until a new first down.
                float x = event.getX();
                setPan(pan() + previousX - x);
                previousX = x;
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger turns off the one-finger pan for the rest of the gesture.
                tracking = false;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                tracking = false;
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            return true;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean performClick() {
            return super.performClick();
        }

        /**
         * Pointer ids stay stable across events, unlike pointer indexes, so the note is stored by
         * id.
         */
        private void set(MotionEvent event, int finger) {
            int pointer = event.getPointerId(finger);
            int note = noteAt(event.getX(finger), event.getY(finger));
            // Same note as before: nothing to send.
            if (touches.get(pointer, -1) == note) return;
            release(pointer);
            if (note < 0) return;
            touches.put(pointer, note);
            // Only the first finger on a note sends note-on; with two fingers on 60 the count goes
            // 1, 2, and lifting one leaves 1 with no note-off.
            if (held[note]++ == 0) keys.key(note, velocity);
        }

        /**
         * A pointer that never landed on a key has no entry and is ignored.
         */
        private void release(int pointer) {
            int note = touches.get(pointer, -1);
            if (note < 0) return;
            touches.delete(pointer);
            if (--held[note] == 0) keys.key(note, 0);
        }

        /**
         * Takes the first entry each time, because release() deletes it; this leaves controller
         * notes lit.
         */
        void releaseAll() {
            while (touches.size() > 0) release(touches.keyAt(0));
            invalidate();
        }
    }

    /**
     * Rotary knob for 0..limit over a 270° arc starting at 135°, the lower left. A vertical drag
     * changes it relative to the value at the down event.
     */
    static final class Dial extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();
        private final String label;
        private final String unit;
        private final int limit;
        private final IntConsumer change;
        private int value;
        /**
         * Finger y and value at the down event; moves are measured from these.
         */
        private float finger;
        private int started;

        Dial(Context context, String label, int value, int limit, String unit, IntConsumer change) {
            super(context);
            this.label = label;
            this.value = value;
            this.limit = limit;
            this.unit = unit;
            this.change = change;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            setContentDescription(label);
            setFocusable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float center = getWidth() * .5f;
            float y = getHeight() * .36f;
            float radius = Math.min(size(this, 22), getWidth() * .24f);
            // Arc length for the current value: limit 100 and value 50 give 135°.
            float degrees = value * 270f / limit;
            arc.set(center - radius, y - radius, center + radius, y + radius);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(size(this, 3));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xff473a45);
            canvas.drawArc(arc, 135f, 270f, false, paint);
            paint.setColor(0xff9df4d9);
            canvas.drawArc(arc, 135f, degrees, false, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff4c404d);
            canvas.drawCircle(center, y, radius * .75f, paint);
            paint.setColor(0xff26222a);
            canvas.drawCircle(center, y, radius * .66f, paint);
            // Indicator dot at the arc's current end, at 52% of the radius.
            double angle = Math.toRadians(135f + degrees);
            paint.setColor(0xfff4ecd9);
            canvas.drawCircle(center + (float) Math.cos(angle) * radius * .52f,
                    y + (float) Math.sin(angle) * radius * .52f, size(this, 2), paint);
            paint.setTextSize(size(this, 11));
            canvas.drawText(label, center, getHeight() * .743f, paint);
            paint.setColor(0xffacdfd0);
            paint.setTextSize(size(this, 10));
            canvas.drawText(value + unit, center, getHeight() * .901f, paint);
        }

        /**
         * Clamps to 0..limit and redraws without calling change, for values set from outside.
         */
        void value(int next) {
            int clamped = Math.max(0, Math.min(limit, next));
            if (clamped == value) return;
            value = clamped;
            invalidate();
        }

        /**
         * Notifies only when clamping left a real change.
         */
        private void set(int next) {
            int old = value;
            value(next);
            if (old != value) change.accept(value);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // The down event only records the start point and never changes the value.
            if (action == MotionEvent.ACTION_DOWN) {
                finger = event.getY();
                started = value;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            // A full range takes 145 dp of vertical travel: with limit 100 at density 2, dragging
            // up 58 px adds 20, and dragging down subtracts.
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                set(started + Math.round((finger - event.getY()) * limit
                        / size(this, 145)));
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                getParent().requestDisallowInterceptTouchEvent(false);
                if (action == MotionEvent.ACTION_UP) performClick();
            }
            return true;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean performClick() {
            return super.performClick();
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(android.view.accessibility.AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Same SeekBar exposure as the fader, with range 0..limit.
            info.setClassName("android.widget.SeekBar");
            info.setRangeInfo(android.view.accessibility.AccessibilityNodeInfo.RangeInfo.obtain(
                    android.view.accessibility.AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, 0,
                    limit, value));
            info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
                    .ACTION_SET_PROGRESS);
        }

        @Override
        public boolean performAccessibilityAction(int action, Bundle arguments) {
            if (action == android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
                    .ACTION_SET_PROGRESS.getId() && arguments != null) {
                set(Math.round(arguments.getFloat(
                        android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)));
                return true;
            }
            return super.performAccessibilityAction(action, arguments);
        }
    }

    /**
     * Multitrack arranger with a 108 dp label column, a 34 dp ruler and 65 dp track rows. Time
     * maps to x from start across span(). A tap seeks or toggles mute/solo, a horizontal drag pans
     * or edits a clip, and a pinch zooms.
     */
    static final class Timeline extends View {
        /**
         * Gesture states; 0 means none yet decided, and the state is reset on each down.
         */
        private static final int PAN = 1;
        private static final int CLIP = 2;
        private static final int PINCH = 3;
        /**
         * Row and ruler heights in dp.
         */
        static final int ROW = 65;
        static final int RULER = 34;

        private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ScaleGestureDetector pinch;
        private final int slop;
        private final Actions actions;
        /**
         * song must be set before the view draws or handles touches. start is the time at the left
         * edge of the plot, bars is the visible width, and snap enables a quarter-beat grid.
         */
        Song song;
        long cursor;
        long start;
        float bars = 8f;
        int selected;
        boolean recording;
        boolean snap = true;

        private int gesture;
        private float downX;
        private float downY;
        private int downTrack;
        /**
         * start at the down event, so a pan is computed from the total drag instead of summed per
         * move.
         */
        long downStart;
        /**
         * touched is the clip under the down event, and edit says whether a drag moves or trims
         * it. draft is the live preview, rebuilt each move. picked is the selected clip that shows
         * trim handles.
         */
        private Song.Clip touched;
        private ClipEdits.Edit edit;
        private Song.Clip draft;
        private Song.Clip picked;

        /**
         * seek gets −1 as the track when the tap was outside the rows. clip returns whether the
         * change was accepted. switchMix is true for the S badge and false for M.
         */
        interface Actions {
            void seek(int track, long time);

            boolean clip(int track, Song.Clip original, Song.Clip changed);

            void switchMix(int track, boolean soloSwitch);
        }

        Timeline(Context context, Actions actions) {
            super(context);
            this.actions = actions;
            // Distance a finger must travel before a drag is decided.
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
            pinch = new ScaleGestureDetector(context,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            zoom(detector.getScaleFactor(), detector.getFocusX());
                            return true;
                        }
                    });
            pinch.setQuickScaleEnabled(false);
            setContentDescription("Linha do tempo. Toque no clipe para selecionar ou arraste para mover.");
        }

        private float ruler() {
            return size(this, RULER);
        }

        private float labels() {
            return size(this, 108);
        }

        private float row() {
            return size(this, ROW);
        }

        private float plot() {
            return Math.max(1f, getWidth() - labels());
        }

        /**
         * Time units per beat, 60,000 × 48 / bpm; at 120 bpm that is 24,000.
         */
        private double beat() {
            return 60_000.0 * 48 / song.bpm;
        }

        /**
         * Visible duration, capped at Song.MAX_FRAMES; 8 bars of 4 beats at 120 bpm span 768,000.
         */
        private double span() {
            return Math.min(Song.MAX_FRAMES, bars * beat() * song.beats);
        }

        /**
         * Follow recentres only when the cursor leaves the view and no gesture is running, so
         * playback never scrolls under a finger.
         */
        void position(long now, boolean follow, boolean active) {
            recording = active;
            cursor = now;
            if (follow && gesture == 0 && (cursor < start || cursor >= start + span())) {
                center(cursor);
            }
            invalidate();
        }

        /**
         * Puts time 18% of the span from the left edge, clamped.
         */
        void center(long time) {
            start = limit(time - Math.round(span() * .18));
            invalidate();
        }

        void zoom(float multiplier) {
            zoom(multiplier, labels() + plot() / 2f);
        }

        /**
         * Keeps the time under focus fixed while zooming. With start 0, span 768,000 and focus 25%
         * across: focused is 192,000; multiplier 2 halves the span to 384,000 and start becomes
         * 96,000.
         */
        private void zoom(float multiplier, float focus) {
            if (!Float.isFinite(multiplier) || multiplier <= 0f) return;
            double at = Math.max(0, Math.min(1, (focus - labels()) / plot()));
            double focused = start + span() * at;
            // Larger multipliers zoom in; bars stays within 0.75..48.
            bars = Math.max(.75f, Math.min(48f, bars / multiplier));
            start = limit(Math.round(focused - span() * at));
            invalidate();
        }

        /**
         * Keeps start in 0..MAX_FRAMES − span so the view never runs past the end.
         */
        private long limit(long requested) {
            long limit = Song.MAX_FRAMES - Math.round(span());
            return Math.max(0, Math.min(requested, limit));
        }

        /**
         * Time to x; times before start give x left of the plot.
         */
        private float x(double time) {
            return labels() + (float) ((time - start) * plot() / span());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn without a song or a plot area.
            if (song == null || getWidth() <= labels()) return;
            canvas.drawColor(0xff111825);
            for (int index = 0; index < song.tracks.size(); index++) {
                float top = ruler() + index * row();
                brush.setColor(index == selected ? 0xff1d2a3b : index % 2 == 0 ? 0xff161f2d : 0xff111825);
                canvas.drawRect(labels(), top, getWidth(), top + row() - 1, brush);
            }
            canvas.save();
            // Plot content is clipped so it can't cover the track labels; the labels are drawn
            // after restore().
            canvas.clipRect(labels(), 0, getWidth(), getHeight());
            if (song.loop) {
                brush.setColor(0x3030dcc7);
                canvas.drawRect(x(song.loopStart), ruler(), x(song.loopEnd), getHeight(), brush);
            }
            brush.setColor(0xff283449);
            canvas.drawRect(labels(), 0, getWidth(), ruler(), brush);
            // Bar numbers are spaced at least 25 dp apart: at 10 px per beat, 4 beats and density
            // 2, a bar is 40 px against 50 px, so every second bar is labelled.
            float beatWidth = (float) (beat() * plot() / span());
            int skipBars = Math.max(1, (int) Math.ceil(size(this, 25) / (song.beats * beatWidth)));
            // Walks beat markers from the one at or before start to the one at or after the right
            // edge.
            for (int marker = (int) Math.floor(start / beat());
                    marker <= Math.ceil((start + span()) / beat()); marker++) {
                // Bar lines run the full height; beat ticks are dropped when beats fall under 11
                // dp apart. Bar labels count from 1.
                boolean bar = marker % song.beats == 0;
                if (!bar && beatWidth < size(this, 11)) continue;
                float position = x(marker * beat());
                brush.setColor(bar ? 0xff40536d : 0xff2e3d53);
                canvas.drawLine(position, bar ? 0 : ruler() - size(this, 8),
                        position, getHeight(), brush);
                if (bar && marker / song.beats % skipBars == 0) {
                    brush.setColor(MUTED);
                    brush.setTextSize(size(this, 11));
                    brush.setTypeface(Typeface.MONOSPACE);
                    canvas.drawText(Integer.toString(marker / song.beats + 1),
                            position + size(this, 5), ruler() - size(this, 12), brush);
                }
            }
            for (int index = 0; index < song.tracks.size(); index++) {
                Song.Track track = song.tracks.get(index);
                float top = ruler() + index * row();
                // While a clip is dragged, its draft is drawn in its place and highlighted.
                for (Song.Clip source : track.clips) {
                    boolean moving = draft != null && touched == source;
                    Song.Clip clip = moving ? draft : source;
                    wave(canvas, track, clip, top, picked == source || moving);
                }
                for (Song.Note note : track.notes) {
                    float left = x(note.start);
                    float right = x(note.end);
                    if (right < labels() || left > getWidth()) continue;
                    // Notes are drawn as thin strips raised by key % 24 steps of 1.55 dp from the
                    // row bottom.
                    float lane = top + row() - size(this, 12)
                            - note.key % 24 * size(this, 1.55f);
                    brush.setColor(track.color);
                    canvas.drawRoundRect(left, lane, Math.max(left + 2, right),
                            lane + size(this, 3.5f), 3, 3, brush);
                }
            }
            // Playhead line with a small cap, REC coloured while recording.
            float play = x(cursor);
            brush.setColor(recording ? REC : ACCENT);
            brush.setStrokeWidth(size(this, 1.5f));
            canvas.drawLine(play, 0, play, getHeight(), brush);
            brush.setStrokeWidth(1f);
            canvas.drawRoundRect(play - size(this, 4), 0, play + size(this, 4),
                    size(this, 9), 2, 2, brush);
            canvas.restore();
            brush.setColor(0xff202b3d);
            canvas.drawRect(0, 0, labels() - 1, ruler() - 1, brush);
            brush.setColor(MUTED);
            brush.setTextSize(size(this, 10));
            brush.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText("FAIXAS", size(this, 11), size(this, 22), brush);
            for (int index = 0; index < song.tracks.size(); index++) {
                channel(canvas, song.tracks.get(index), index);
            }
        }

        /**
         * Draws the label column for one track: colour stripe, trimmed name, type or REC tag, and
         * the M and S badges.
         */
        private void channel(Canvas canvas, Song.Track track, int index) {
            float top = ruler() + index * row();
            brush.setColor(index == selected ? 0xff2d3d52 : 0xff202b3d);
            canvas.drawRect(0, top, labels() - 1, top + row() - 1, brush);
            brush.setColor(track.color);
            canvas.drawRect(0, top, size(this, 4), top + row() - 1, brush);
            brush.setTextSize(size(this, 12));
            trimmedText(canvas, track.name, size(this, 10),
                    top + size(this, 20), labels() - size(this, 16));
            brush.setColor(index == selected && recording ? REC : MUTED);
            brush.setTextSize(size(this, 9));
            canvas.drawText(index == selected && recording ? "REC"
                    : track.instrument ? "MIDI" : "ÁUDIO", size(this, 10),
                    top + size(this, 47), brush);
            // Badges sit 60 dp and 32 dp left of the plot and 29 dp below the row top; the tap
            // test in onTouchEvent uses matching bounds.
            switchBadge(canvas, "M", labels() - size(this, 60), top, track.mute);
            switchBadge(canvas, "S", labels() - size(this, 32), top, track.solo);
        }

        private void switchBadge(Canvas canvas, String label, float left, float top, boolean active) {
            float badge = top + size(this, 29);
            brush.setColor(active ? 0xffc3b1ff : 0xff101722);
            canvas.drawRoundRect(left, badge, left + size(this, 24), badge + size(this, 28),
                    5, 5, brush);
            brush.setColor(active ? 0xff0b0d12 : TEXT);
            brush.setTextSize(size(this, 11));
            canvas.drawText(label, left + (size(this, 24) - brush.measureText(label)) / 2f,
                    badge + size(this, 18), brush);
        }

        /**
         * The clip box is at least 2 dp wide and is skipped when wholly outside the plot. The box
         * is filled with the track colour at a lighter alpha, and darker when selected.
         */
        private void wave(Canvas canvas, Song.Track track, Song.Clip clip, float top, boolean selected) {
            float left = x(clip.start);
            float right = Math.max(left + size(this, 2), x(clip.end()));
            float clippedLeft = Math.max(labels(), left);
            float clippedRight = Math.min(getWidth(), right);
            if (clippedLeft >= clippedRight) return;
            brush.setColor((selected ? 0x99000000 : 0x62000000) | (track.color & 0xffffff));
            canvas.drawRoundRect(left, top + 3, right, top + row() - 4, 7, 7, brush);
            brush.setColor(track.color);
            float center = top + row() * .61f;
            // Samples one peak every 2 px. The pixel's fraction of the clip length plus offset
            // gives the source position, which is scaled by peaks.length / frames in long
            // arithmetic and then clamped. With offset 0, length 96,000, 1,000 peaks over 96,000
            // frames, the midpoint reads peak 500.
            for (int xPixel = (int) clippedLeft; xPixel < clippedRight; xPixel += 2) {
                int frame = (int) ((long) (clip.offset + (int) ((xPixel - left)
                        / Math.max(1f, right - left) * clip.length)) * clip.wave.peaks.length
                        / clip.wave.frames());
                int index = Math.max(0, Math.min(clip.wave.peaks.length - 1, frame));
                // Bars are at least 1 px tall, with a full peak reaching 27% of the row each way.
                float amplitude = Math.max(1f, clip.wave.peaks[index] * row() * .27f);
                canvas.drawLine(xPixel, center - amplitude, xPixel, center + amplitude, brush);
            }
            brush.setColor(TEXT);
            brush.setTextSize(size(this, 10));
            trimmedText(canvas, clip.name, clippedLeft + size(this, 6), top + size(this, 18),
                    clippedRight - clippedLeft - size(this, 12));
            // Trim handles show only on the selected clip, at both ends near the bottom, where
            // nearHandle looks for them.
            if (!selected) return;
            brush.setColor(0xffe2d8ff);
            float handle = top + row() - size(this, 11);
            canvas.drawRoundRect(left, handle, left + size(this, 9), handle + size(this, 6),
                    3, 3, brush);
            canvas.drawRoundRect(right - size(this, 9), handle, right, handle + size(this, 6),
                    3, 3, brush);
        }

        /**
         * Draws as many leading characters as fit in room, and nothing when room is zero or
         * negative.
         */
        private void trimmedText(Canvas canvas, String text, float x, float y, float room) {
            if (room <= 0) return;
            int visible = brush.breakText(text, true, room, null);
            if (visible > 0) canvas.drawText(text, 0, visible, x, y, brush);
        }

        /**
         * The picked clip's handle zone wins first, so a handle can still be grabbed where clips
         * overlap. After that the list is searched from the end, and each clip's hit area is at
         * least 4 dp wide.
         */
        private Song.Clip clipAt(int index, float positionX) {
            if (index < 0 || index >= song.tracks.size() || positionX < labels()) return null;
            ArrayList<Song.Clip> clips = song.tracks.get(index).clips;
            if (picked != null && clips.contains(picked) && nearHandle(index, picked, positionX)) {
                return picked;
            }
            for (int found = clips.size() - 1; found >= 0; found--) {
                Song.Clip clip = clips.get(found);
                if (positionX >= x(clip.start)
                        && positionX < Math.max(x(clip.end()), x(clip.start) + size(this, 4))) {
                    return clip;
                }
            }
            return null;
        }

        /**
         * Uses the stored downY, so it is only meaningful once the down event has been recorded.
         * The zone is the bottom 22 dp of the row and within 12 dp of either edge.
         */
        private boolean nearHandle(int index, Song.Clip clip, float positionX) {
            return downY > ruler() + (index + 1) * row() - size(this, 22)
                    && Math.min(Math.abs(positionX - x(clip.start)),
                    Math.abs(positionX - x(clip.end()))) <= size(this, 12);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Without a song, touches are not consumed.
            if (song == null) return false;
            int action = event.getActionMasked();
            // A second finger makes the rest of the gesture a pinch and drops any clip preview
            // without committing it.
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                gesture = PINCH;
                draft = null;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // The detector sees every event, the down event included, so it can track the pinch.
            pinch.onTouchEvent(event);
            if (action == MotionEvent.ACTION_DOWN) {
                gesture = 0;
                downX = event.getX();
                downY = event.getY();
                downStart = start;
                // Floor makes touches in the ruler negative; with a 34 px ruler and 65 px rows, y
                // = 120 gives track 1.
                downTrack = (int) Math.floor((downY - ruler()) / row());
                touched = clipAt(downTrack, downX);
                // A down near a handle of the already picked clip trims the nearer edge; any other
                // drag moves the clip.
                edit = ClipEdits.Edit.MOVE;
                if (touched != null && touched == picked && nearHandle(downTrack, touched, downX)) {
                    edit = Math.abs(downX - x(touched.start)) < Math.abs(downX - x(touched.end()))
                            ? ClipEdits.Edit.LEFT : ClipEdits.Edit.RIGHT;
                }
            } else if (action == MotionEvent.ACTION_MOVE && gesture != PINCH) {
                float horizontal = event.getX() - downX;
                float vertical = event.getY() - downY;
                // A drag is decided once: it must start in the plot, pass the slop and be more
                // horizontal than vertical, otherwise the parent keeps the touch. With no clip
                // under the finger, or while recording, it pans.
                if (gesture == 0 && downX >= labels() && Math.abs(horizontal) > slop
                        && Math.abs(horizontal) > Math.abs(vertical)) {
                    gesture = touched == null || recording ? PAN : CLIP;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // delta is the total offset since the down event converted to time, so both pan
                // and draft are rebuilt from the start state on each move.
                long delta = Math.round(horizontal * span() / plot());
                if (gesture == PAN) start = limit(downStart - delta);
                if (gesture == CLIP) {
                    // Snapping uses a quarter beat as the grid, and 0 when snapping is off.
                    double grid = snap ? beat() / 4 : 0;
                    draft = ClipEdits.transform(touched, edit, delta, grid);
                }
                invalidate();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (action == MotionEvent.ACTION_UP) {
                    // A committed edit selects the new clip, and a refused one keeps the original
                    // selected.
                    if (gesture == CLIP && draft != null) {
                        picked = actions.clip(downTrack, touched, draft)
                                ? draft : touched;
                    } else if (gesture == 0) {
                        boolean trackTouched = downTrack >= 0 && downTrack < song.tracks.size();
                        // A tap on the lower part of the label column's badge area toggles mute,
                        // or solo from 34 dp left of the plot onward.
                        if (trackTouched && downX >= labels() - size(this, 61)
                                && downX < labels() && downY
                                > ruler() + downTrack * row() + size(this, 24)) {
                            actions.switchMix(downTrack,
                                    downX >= labels() - size(this, 34));
                        } else {
                            picked = touched;
                            // A tap in the plot seeks to the time under it; a tap in the label
                            // column keeps the cursor's time but still reports the track.
                            long time = downX >= labels()
                                    ? start + Math.round((downX - labels()) * span() / plot())
                                    : cursor;
                            actions.seek(trackTouched ? downTrack : -1, time);
                        }
                        performClick();
                    }
                }
                // Up and cancel both clear the gesture, so a cancelled drag never commits its
                // draft.
                draft = null;
                touched = null;
                gesture = 0;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
            }
            return true;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
