/*
 * Draws one live control as a rotary knob or a vertical slider with a ten-segment meter, plus a
 * corner dot that lights when it is mapped. Touch drags, D-pad keys and the accessibility
 * set-progress action all go through move, which clamps the value and hands it to onChange; the
 * drawn state changes only through display.
 */
package com.bratetra.studiopro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.function.IntConsumer;

final class LiveControlView extends View {
  private static final int COPPER = 0xffefae70;
  private static final int AQUA = 0xffa2efdc;
  private static final int DIM = 0xff353b43;
  private final IntConsumer onChange;
  private final boolean rotary;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF arc = new RectF();
  private int level;
  private boolean active;
  private boolean mapped;
  private float finger;
  private int start;

  LiveControlView(Context context, boolean rotary, IntConsumer onChange) {
    super(context);
    this.rotary = rotary;
    this.onChange = onChange;
    setFocusable(true);
  }

  void display(int value, boolean selected, boolean mapping) {
    // Skipping unchanged state avoids a redraw each time the owner pushes the same values.
    if (level == value && active == selected && mapped == mapping) return;
    level = value;
    active = selected;
    mapped = mapping;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float width = getWidth();
    float height = getHeight();
    int color = active ? AQUA : COPPER;
    if (rotary) {
      drawKnob(canvas, width * 0.5F, height * 0.53F, Math.min(width, height) * 0.34F, color);
    } else {
      // The slider track leaves 10dp at each end, the same 20dp the touch range subtracts.
      drawSlider(canvas, width * 0.42F, dp(10), height - dp(10), width, color);
    }
    paint.setColor(mapped ? AQUA : DIM);
    canvas.drawCircle(width - dp(5), dp(5), dp(2), paint);
  }

  private void drawSlider(Canvas canvas, float x, float top, float bottom, float width, int color) {
    float travel = bottom - top;
    // Level 25 puts the thumb a quarter of the travel up from the bottom.
    float y = bottom - travel * level / 100F;
    paint.setColor(0xff10131b);
    canvas.drawRoundRect(x - dp(3), top, x + dp(3), bottom, dp(3), dp(3), paint);
    paint.setColor(DIM);
    canvas.drawRect(x - dp(1), top, x + dp(1), bottom, paint);
    float step = travel / 10F;
    for (int i = 0; i < 10; i++) {
      float segmentY = bottom - step * (i + 0.5F);
      // Segment i lights when level exceeds i*10: level 0 lights none, 1 to 10 light one, 100
      // lights all ten.
      paint.setColor(level > i * 10 ? color : DIM);
      canvas.drawRoundRect(
          width * 0.78F, segmentY - dp(2), width * 0.93F, segmentY + dp(2), dp(1), dp(1), paint);
    }
    float size = Math.min(width * 0.27F, dp(14));
    paint.setColor(0xffdadee6);
    canvas.drawRoundRect(x - size, y - dp(7), x + size, y + dp(7), dp(3), dp(3), paint);
    paint.setColor(0xff4d5969);
    canvas.drawRect(x - size + dp(3), y - dp(1), x + size - dp(3), y + dp(1), paint);
  }

  private void drawKnob(Canvas canvas, float x, float y, float radius, int color) {
    // The arc runs 270 degrees clockwise from 135, the lower left; level 100 fills it and level 50
    // puts the indicator straight up at 270.
    float sweep = level * 2.7F;
    arc.set(x - radius, y - radius, x + radius, y + radius);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(dp(3));
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setColor(DIM);
    canvas.drawArc(arc, 135F, 270F, false, paint);
    paint.setColor(color);
    if (sweep > 0) canvas.drawArc(arc, 135F, sweep, false, paint);
    // Leaves the shared paint in FILL, which the slider and the mapped dot draw with.
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xff475262);
    canvas.drawCircle(x, y, radius * 0.79F, paint);
    paint.setColor(0xff242c38);
    canvas.drawCircle(x, y, radius * 0.69F, paint);
    double radians = Math.toRadians(135F + sweep);
    paint.setColor(0xfff2f5f6);
    canvas.drawCircle(
        x + (float) Math.cos(radians) * radius * 0.5F,
        y + (float) Math.sin(radians) * radius * 0.5F,
        dp(2.4F),
        paint);
  }

  private float dp(float value) {
    return value * getResources().getDisplayMetrics().density;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) return false;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN -> {
        finger = event.getY();
        start = level;
        // Stops a scrolling parent from claiming the vertical drag until the finger lifts or the
        // gesture is cancelled.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
      }
      case MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
        float range = rotary ? dp(118) : getHeight() - dp(20);
        // Measured from the level and finger at touch down, with upward as positive: a 200dp range
        // and a 50dp upward drag add 25. The max guards a view shorter than its padding.
        int next = start + Math.round((finger - event.getY()) * 100F / Math.max(1F, range));
        move(next);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
          getParent().requestDisallowInterceptTouchEvent(false);
          // One click is reported per gesture, on release.
          performClick();
        }
        return true;
      }
      case MotionEvent.ACTION_CANCEL -> {
        getParent().requestDisallowInterceptTouchEvent(false);
        return true;
      }
      default -> {
        return true;
      }
    }
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (isEnabled() && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
      // Steps of 2 pass through move, so they stop at 0 and 100.
      move(level + 2);
      return true;
    }
    if (isEnabled() && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
      move(level - 2);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  private void move(int value) {
    int next = LiveControlBank.limit(value);
    if (next == level) return;
    // Level stays put here; only display changes it, so a value the owner ignores leaves the
    // control where it was.
    onChange.accept(next);
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    // Reporting as a seek bar with a 0 to 100 range lets accessibility services offer value
    // adjustment.
    info.setClassName("android.widget.SeekBar");
    info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
        AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, 0F, 100F, level));
    if (isEnabled()) {
      info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
    }
  }

  @Override
  public boolean performAccessibilityAction(int action, Bundle arguments) {
    if (isEnabled()
        && action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId()
        && arguments != null) {
      float value =
          arguments.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE);
      // The float progress is rounded, then clamped by move.
      move(Math.round(value));
      return true;
    }
    return super.performAccessibilityAction(action, arguments);
  }
}
