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

import java.util.ArrayList;
import java.util.List;

/**
 * Clip timeline: a track from 0 to the clip's duration with a marker per key and the playhead.
 * A touch on a marker selects it and dragging moves its time; a touch elsewhere scrubs the playhead.
 * Marker indexes refer to the time-sorted keys.
 */
public class TimelineView extends View {

    public interface Listener {
        void onScrub(double atSeconds);
        void onMarkerMoved(int index, double newSeconds);
        void onMarkerSelected(int index);
    }

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint head = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Listener listener;
    private List<Double> keys = new ArrayList<>();
    private double duration = 1, playhead;
    private int selected = -1;
    private int dragging = -1;   // marker being dragged, or -1 while scrubbing
    private float grab;          // marker x minus touch x, so a drag moves the marker by the finger's travel

    public TimelineView(Context ctx, @Nullable AttributeSet a) {
        super(ctx, a);
        track.setColor(ctx.getColor(R.color.surface_alt));
        marker.setColor(ctx.getColor(R.color.accent));
        selectedMarker.setColor(ctx.getColor(R.color.blue_900));
        head.setColor(ctx.getColor(R.color.danger));
        head.setStrokeWidth(dp(2));
    }

    public void setListener(Listener l) { this.listener = l; }

    public void setState(List<Double> keyTimes, double duration, double playhead, int selected) {
        this.keys = new ArrayList<>(keyTimes);
        this.duration = duration;
        this.playhead = Math.max(0, Math.min(duration, playhead));
        this.selected = selected;
        invalidate();
    }

    public double playheadTime() { return playhead; }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    /** The track runs between a marker radius of padding on either side. */
    private float pad() { return dp(10); }

    float xOf(double t) {
        return pad() + (float) (t / duration) * (getWidth() - 2 * pad());
    }

    double timeAt(float x) {
        double t = (x - pad()) / (getWidth() - 2 * pad()) * duration;
        return Math.max(0, Math.min(duration, t));
    }

    /** The key whose marker lies within touch reach of x, nearest first; -1 when none. */
    int markerAt(float x) {
        int best = -1;
        float reach = dp(16);
        for (int i = 0; i < keys.size(); i++) {
            float d = Math.abs(xOf(keys.get(i)) - x);
            if (d <= reach) { reach = d; best = i; }
        }
        return best;
    }

    @Override
    protected void onDraw(@NonNull Canvas c) {
        float cy = getHeight() / 2f;
        c.drawRect(pad(), cy - dp(3), getWidth() - pad(), cy + dp(3), track);
        for (int i = 0; i < keys.size(); i++) {
            c.drawCircle(xOf(keys.get(i)), cy, dp(8), i == selected ? selectedMarker : marker);
        }
        float hx = xOf(playhead);
        c.drawLine(hx, 0, hx, getHeight(), head);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        double t = timeAt(e.getX());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = markerAt(e.getX());
                if (dragging >= 0) {
                    grab = xOf(keys.get(dragging)) - e.getX();
                    selected = dragging;
                    if (listener != null) listener.onMarkerSelected(dragging);
                } else {
                    scrub(t);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging >= 0) {
                    t = timeAt(e.getX() + grab);
                    keys.set(dragging, t);
                    if (listener != null) listener.onMarkerMoved(dragging, t);
                } else {
                    scrub(t);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = -1;
                return true;
        }
        return super.onTouchEvent(e);
    }

    private void scrub(double t) {
        playhead = t;
        if (listener != null) listener.onScrub(t);
    }
}
