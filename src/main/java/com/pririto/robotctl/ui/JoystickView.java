/*
 * Draws a circular track with a knob and turns the touch point into a knob offset from the center.
 * The offset is limited to the track radius minus the knob radius and divided by that same
 * distance, so each reported value falls in [-1, 1]. The axis mode zeroes one component before
 * limiting and hides the arrow hints for that axis. Release or cancel recenters the knob and
 * reports (0, 0), and isActive shows whether a touch is in progress. The view always measures
 * itself square.
 */
package com.pririto.robotctl.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pririto.robotctl.R;

/**
 * Virtual joystick / slider. A circular track with a knob; drag to move, snaps
 * back to center on touch-up. Reports normalized values:
 *
 *   onStick(sx, sy) with sx,sy in [-1,1].
 *
 * Direction is set by {@link #setAxis(int)}:
 *   - both axes            (use sx and sy)
 *   - vertical slider      (use sy, lock sx)
 *   - horizontal slider    (use sx, lock sy)
 */
public class JoystickView extends View {

    public static final int AXIS_BOTH = 0;
    public static final int AXIS_VERTICAL = 1;     // only sy
    public static final int AXIS_HORIZONTAL = 2;   // only sx

    public interface Listener { void onStick(float sx, float sy); }

    private final Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int axis = AXIS_BOTH;
    private Listener listener;
    /**
     * Offset in pixels from the view center, read by onDraw; (0, 0) means the knob is centered.
     */
    private float kx, ky;            // knob offset from center (px)
    private boolean active;

    public JoystickView(Context ctx, @Nullable AttributeSet a) {
        super(ctx, a);
        base.setColor(ctx.getColor(R.color.surface_alt));
        ring.setColor(ctx.getColor(R.color.hm_border));
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(dp(2));
        knob.setColor(ctx.getColor(R.color.accent));
        hint.setColor(ctx.getColor(R.color.muted));
        hint.setTextAlign(Paint.Align.CENTER);
        hint.setTextSize(dp(14));
    }

    public void setAxis(int axis) { this.axis = axis; invalidate(); }
    public void setListener(Listener l) { this.listener = l; }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec), h = MeasureSpec.getSize(hSpec);
        // A height of 0 is treated as unbounded, so the width alone sets the square: 400 wide by 0
        // high measures 400x400.
        int size = Math.min(w, h == 0 ? Integer.MAX_VALUE : h);
        setMeasuredDimension(size, size);
    }

    /**
     * The 6dp inset keeps the 2dp ring stroke inside the view; for a 300px view at density 2 the
     * radius is 150 - 12 = 138, and the knob radius is 44.16.
     */
    private float radius() { return Math.min(getWidth(), getHeight()) / 2f - dp(6); }
    private float knobRadius() { return radius() * 0.32f; }

    @Override
    protected void onDraw(@NonNull Canvas c) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        c.drawCircle(cx, cy, r, base);
        c.drawCircle(cx, cy, r, ring);
        if (axis != AXIS_HORIZONTAL) {
            c.drawText("▲", cx, cy - r + dp(20), hint);
            c.drawText("▼", cx, cy + r - dp(10), hint);
        }
        if (axis != AXIS_VERTICAL) {
            c.drawText("◀", cx - r + dp(14), cy + dp(5), hint);
            c.drawText("▶", cx + r - dp(14), cy + dp(5), hint);
        }
        c.drawCircle(cx + kx, cy + ky, knobRadius(), knob);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // How far the knob center may travel while the knob stays inside the track: 138 - 44.16 =
        // 93.84 in the example above.
        float maxr = radius() - knobRadius();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                active = true;
                // Screen y grows downward, so dragging upward gives negative dy and therefore a
                // negative sy.
                float dx = e.getX() - cx, dy = e.getY() - cy;
                if (axis == AXIS_VERTICAL) dx = 0;
                if (axis == AXIS_HORIZONTAL) dy = 0;
                double d = Math.hypot(dx, dy);
                // Points beyond maxr are scaled back onto that circle, keeping their direction. A
                // touch 187.68px right of center becomes dx 93.84 and reports sx 1.0. The d > 0
                // check only matters when maxr is negative in a tiny view.
                if (d > maxr && d > 0) { dx = (float) (dx / d * maxr); dy = (float) (dy / d * maxr); }
                kx = dx; ky = dy;
                // With maxr at or below zero, nothing is reported, which avoids dividing by zero
                // or by a negative number; the knob is still drawn at the limited offset.
                if (listener != null && maxr > 0) listener.onStick(dx / maxr, dy / maxr);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                active = false;
                kx = 0; ky = 0;
                // Sends an explicit (0, 0) so listeners see the stick released even if the last
                // move reported a nonzero value.
                if (listener != null) listener.onStick(0, 0);
                invalidate();
                return true;
            }
        }
        // Other actions, such as a second pointer going down, fall through to the default
        // handling.
        return super.onTouchEvent(e);
    }

    public boolean isActive() { return active; }
}
