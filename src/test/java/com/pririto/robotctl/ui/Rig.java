package com.pririto.robotctl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.bt.RobotSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.Bench;
import standin.Board;

/** Test rig: the app from the README's start (Home → a card → its screen), the stand-in board over Bluetooth, and
 *  ways to touch and read the screens. */
final class Rig {
    static ActivityController<MainActivity> mainCtl;
    /** The controller of the screen that {@link #open} started last. */
    static ActivityController<? extends Activity> last;

    static MainActivity main(int tab) {
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        h.findViewById(R.id.card_humanoid).performClick();
        mainCtl = Robolectric.buildActivity(MainActivity.class, shadowOf(h).getNextStartedActivity()).setup();
        ((BottomNavigationView) mainCtl.get().findViewById(R.id.nav)).setSelectedItemId(tab);
        idle(0);
        return mainCtl.get();
    }

    static RobotSession session() { return App.get().session(); }

    static Board connect() {
        Board b = new Board(Board.Chip.UNO, Board.Firmware.HUMANOID);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        session().connect(Bench.attachBluetooth(b));
        waitFor(() -> Boolean.TRUE.equals(session().ready.getValue()) && b.receivedLines().contains("K"));
        return b;
    }

    /** Runs ms of the clock in 10 ms steps, keeping up with real time (ClipPlayer times playback by System.nanoTime). */
    static void run(int ms) {
        long start = System.nanoTime();
        for (int t = 10; t <= ms; t += 10) {
            idle(10);
            sleep((start + t * 1_000_000L - System.nanoTime()) / 1_000_000L);
        }
    }

    /** Advances the clock 10 ms at a time until c holds (at most 2000 steps). */
    static void waitFor(BooleanSupplier c) {
        for (int n = 0; !c.getAsBoolean(); n++) {
            assertTrue("timed out", n < 2000);
            idle(10);
            sleep(2);
        }
    }

    private static void sleep(long ms) {
        try { if (ms > 0) Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    static List<String> since(Board b, int n) { List<String> l = b.receivedLines(); return l.subList(n, l.size()); }

    static String read(File f) {
        try { return new String(Files.readAllBytes(f.toPath())); } catch (Exception e) { return ""; }
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Types text (unless null) into the latest dialog, then clicks its button. */
    static void answer(int button, String text) {
        if (text != null) ((EditText) find(dialog().getWindow().getDecorView(), EditText.class::isInstance)).setText(text);
        dialog().getButton(button).performClick();
        idle(0);
    }

    static View find(View v, Predicate<View> p) {
        for (int k = 0; !p.test(v) && v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            View c = find(((ViewGroup) v).getChildAt(k), p);
            if (c != null) return c;
        }
        return p.test(v) ? v : null;
    }

    static void grantBt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Clicks the button and starts the activity that it asked for. */
    static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, i).setup();
        last = c;
        T a = c.get();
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
