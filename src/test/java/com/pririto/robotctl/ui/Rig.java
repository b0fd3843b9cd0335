package com.pririto.robotctl.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Helpers of the car, quadruped, composer and pinout tests. */
final class Rig {
    private Rig() {}

    static void grantBt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Clicks the button and starts the activity that it asked for. */
    static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, i).setup().get();
        idle(0);
        return a;
    }

    static <T extends Activity> T fromHome(int card, Class<T> type) {
        return open(Robolectric.buildActivity(HomeActivity.class).setup().get(), card, type);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs due main-thread work until c holds, for about 10 s at most (counted, as the composer test puts this
     *  class on Robolectric's clock); the caller asserts. */
    static void until(BooleanSupplier c) {
        for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Presses (or releases) at (fx, fy) of the view's size. */
    static void touch(View v, float fx, float fy, boolean up) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, up ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN,
                fx * v.getWidth(), fy * v.getHeight(), 0));
        idle(0);
    }

    /** Taps a slider at its right end, its maximum. */
    static void max(View slider) {
        touch(slider, 1, .5f, false);
        touch(slider, 1, .5f, true);
    }

    /** The text of the latest dialog, a line a view. */
    static String dialogText() {
        return allText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static String allText(View v) {
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The first view under v whose text is s. */
    static View find(View v, String s) {
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), s);
            if (f != null) return f;
        }
        return null;
    }
}
