package com.pririto.robotctl.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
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

/** Test rig: the app from the README's start (Home → humanoid card → a tab) and the stand-in board over Bluetooth. */
final class Rig {
    static ActivityController<MainActivity> mainCtl;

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

    static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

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

    static View text(View root, String s) {
        return find(root, v -> v instanceof TextView && s.equals(((TextView) v).getText().toString()));
    }
}
