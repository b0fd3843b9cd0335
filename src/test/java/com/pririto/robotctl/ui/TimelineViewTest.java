/*
 * Checks how TimelineView maps between x pixels and seconds and turns touches into listener
 * events: a touch within reach of a marker selects and then drags it, and any other touch scrubs.
 */
package com.pririto.robotctl.ui;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimelineViewTest {
    @Test public void touchesMapToTimesMarkersAndScrubs() {
        TimelineView v = new TimelineView(RuntimeEnvironment.getApplication(), null);
        v.layout(0, 0, 220, 40);   // 10 px padding each side: the 2 s track spans x 10..210
        List<String> ev = new ArrayList<>();
        v.setListener(new TimelineView.Listener() {
            @Override public void onScrub(double s) { ev.add("scrub " + Math.round(s * 100)); }
            @Override public void onMarkerMoved(int i, double s) { ev.add("move " + i + " " + Math.round(s * 100)); }
            @Override public void onMarkerSelected(int i) { ev.add("select " + i); }
        });
        // Markers at 0.5, 0.6 and 1.5 s sit at x 60, 70 and 160 (10 + 100 px per second); the 5.0
        // s playhead is held at the 2 s end.
        v.setState(List.of(0.5, 0.6, 1.5), 2.0, 5.0, -1);
        assertEquals(2.0, v.playheadTime(), 0);   // held within the clip
        assertEquals(210, v.xOf(2), 0);
        assertEquals(1.0, v.timeAt(110), 1e-9);
        assertEquals(0, v.timeAt(-5), 0);
        assertEquals(1, v.markerAt(66));   // nearest of 60 and 70
        assertEquals(2, v.markerAt(176));  // 16 px reach
        assertEquals(-1, v.markerAt(177));

        // Down at 63 is 3 px from marker 0. Down at 130 is 30 px from the nearest marker, so it
        // scrubs to (130 − 10) / 100 = 1.2 s, and x 500 clamps to 2 s.
        int[][] touches = {{MotionEvent.ACTION_DOWN, 63}, {MotionEvent.ACTION_MOVE, 63}, {MotionEvent.ACTION_MOVE, 103},
                {MotionEvent.ACTION_UP, 103}, {MotionEvent.ACTION_DOWN, 130}, {MotionEvent.ACTION_MOVE, 500}};
        for (int[] t : touches) v.onTouchEvent(MotionEvent.obtain(0, 0, t[0], t[1], 20, 0));
        // a marker grabbed 3 px off keeps its time until the finger travels: 40 px = 0.4 s
        assertEquals(List.of("select 0", "move 0 50", "move 0 90", "scrub 120", "scrub 200"), ev);
        assertEquals(2.0, v.playheadTime(), 0);
    }
}
