/*
 * A custom View that draws a label, a numeric readout and a five-segment level meter, and is
 * edited by vertical drag, D-pad keys or accessibility actions. Every edit path clamps through
 * adjust, which redraws through value and notifies changed only when the value really changes. A
 * non-negative center shows the readout as a signed percent of center and springs back to center
 * when a drag ends. A negative center shows the raw value and keeps it.
 */
package com.bratetra.studiopro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import java.util.function.IntConsumer;

final class DigitalControl extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String label;
    private final int accent;
    private final int maximum;
    private final int center;
    private final IntConsumer changed;
    private final float density;
    private final float fontScale;
    private int value;
    private String display;
    /**
     * -1 means no drag is in progress. Otherwise it holds the id of the pointer being tracked.
     */
    private int pointer = -1;
    private float startY;
    /**
     * The drag is measured from these starting values, so rounding never builds up across move
     * events.
     */
    private int startValue;

    DigitalControl(Context context, String label, int accent, int maximum, int center,
                   int initial, IntConsumer changed) {
        super(context);
        this.label = label;
        this.accent = accent;
        this.maximum = maximum;
        this.center = center;
        this.changed = changed;
        density = getResources().getDisplayMetrics().density;
        fontScale = getResources().getDisplayMetrics().scaledDensity;
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription(label);
        value(initial);
    }

    void value(int value) {
        // display is null only before the first call, so the constructor always formats the value
        // even when initial matches the field's default.
        if (value == this.value && display != null) return;
        this.value = value;
        // Example: center 64 and value 96 give 32*100/64 = 50, shown as "+50". Value 32 shows
        // "-50".
        int percent = center >= 0 ? Math.round((value - center) * 100f / center) : value;
        display = (center >= 0 && percent > 0 ? "+" : "") + percent;
        // From API 30 the value is set as the state description. Older versions fold it into the
        // content description.
        if (Build.VERSION.SDK_INT >= 30) setStateDescription(display);
        else setContentDescription(label + " " + display);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        float pad = density * 8f, width = getWidth(), height = getHeight();
        paint.setColor(0xFFB7BAC7); paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(fontScale * 10f);
        canvas.drawText(label, pad, height * .38f, paint);
        paint.setColor(accent); paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextSize(fontScale * 18f);
        canvas.drawText(display, pad, height * .83f, paint);

        float right = width - pad, usable = height - pad * 2, step = usable / 5f;
        // Segments light in proportion to value and are drawn bottom-up. Example: maximum 127 and
        // value 64 give round(2.52) = 3 lit.
        int lit = Math.round(value * 5f / maximum);
        for (int i = 0; i < 5; i++) {
            float bottom = height - pad - i * step;
            paint.setColor(i < lit ? accent : 0xFF363641);
            canvas.drawRoundRect(right - density * 8f, bottom - step + density * 2f,
                    right, bottom, density, density, paint);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int i = e.getActionIndex(); switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointer = e.getPointerId(i); startY = e.getY(i); startValue = value;
                // Keeps parent containers from taking over the vertical drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int index = e.findPointerIndex(pointer);
                // Dragging upward by 104 dp covers the full range.
                if (index >= 0) adjust(startValue + Math.round((startY - e.getY(index))
                        * maximum / (density * 104f)));
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Only lifting the tracked pointer ends the drag.
                if (e.getPointerId(i) == pointer) finishDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                finishDrag(); return true;
        }
        return true;
    }

    private void finishDrag() {
        if (pointer < 0) return;
        // Springing back to center goes through adjust, so the listener also hears the reset.
        pointer = -1; if (center >= 0) adjust(center);
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    private boolean adjust(int requested) {
        int next = Math.max(0, Math.min(maximum, requested));
        if (next == value) return false;
        value(next); changed.accept(next); return true;
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reporting as a SeekBar with range info lets accessibility services treat the control as
        // a slider.
        info.setClassName(SeekBar.class.getName());
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, 0, maximum, value));
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
        if (value < maximum) info.addAction(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        if (value > 0) info.addAction(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
    }

    @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (action == AccessibilityNodeInfo.AccessibilityAction
                .ACTION_SET_PROGRESS.getId() && arguments != null) {
            return adjust(Math.round(arguments.getFloat(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)));
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            // Steps are a twentieth of the range, at least 1. The action reports false when
            // clamping leaves the value unchanged.
            return adjust(value + Math.max(1, maximum / 20));
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            return adjust(value - Math.max(1, maximum / 20));
        }
        return super.performAccessibilityAction(action, arguments);
    }

    @Override public boolean onKeyDown(int code, KeyEvent event) {
        // Returns whether the value changed, so a press at either limit is not consumed.
        if (code == KeyEvent.KEYCODE_DPAD_UP) return adjust(value + Math.max(1, maximum / 20));
        if (code == KeyEvent.KEYCODE_DPAD_DOWN) return adjust(value - Math.max(1, maximum / 20));
        return super.onKeyDown(code, event);
    }
}
