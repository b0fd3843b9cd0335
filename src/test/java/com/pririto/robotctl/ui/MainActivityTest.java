/*
 * Exercises the humanoid controller screen against a simulated board that records each line it
 * receives and its servo angles, using the app-wide RobotSession that the activity also uses.
 * open() builds MainActivity, optionally through Home's card, and subscribes to the session's
 * status and state, filling said and dots. openAndTapHc05 attaches the board over Bluetooth,
 * handles the permission and taps the HC-05 row until the session holds a config. Session work is
 * waited for with until(), which advances the main looper and polls, or settle(), which also
 * drains the session's tx handler. Tests then compare received lines, angles and screen texts.
 */
package com.pririto.robotctl.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.slider.Slider;
import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.bt.BtState;
import com.pririto.robotctl.bt.RobotSession;
import com.pririto.robotctl.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.Bench;
import standin.Board;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * An Uno running the humanoid firmware; each test instance builds its own.
     */
    private final Board board = new Board(Board.Chip.UNO, Board.Firmware.HUMANOID);
    /**
     * Taken from App, so the test reads and drives the same session the activity uses.
     */
    private final RobotSession session = App.get().session();
    /**
     * said collects every status text; dots gets one entry per state change.
     */
    private final List<String> said = new ArrayList<>(), dots = new ArrayList<>();

    /** Polls up to 10 s, idling the main looper and moving the clock on by stepMs a round. */
    static void until(int stepMs, BooleanSupplier c) throws InterruptedException {
        // With stepMs 0 the looper only runs work that is already due; a positive step also lets
        // delayed posts become due. The deadline is wall time and is checked only after the
        // condition fails.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            if (c.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** The controller, from Home's Humanoid card or started directly; records the status texts and,
     *  per state, the dot's colour ("+on" while the screen is kept on). */
    private MainActivity open(boolean fromHome) {
        Intent i = new Intent(getApplication(), MainActivity.class);
        // From Home, the activity starts with exactly the intent the card built.
        if (fromHome) {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            home.findViewById(R.id.card_humanoid).performClick();
            i = shadowOf(home).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        // A LiveData observer first receives the current value, so each list starts with the value
        // at subscription time.
        session.status.observeForever(said::add);
        View dot = a.findViewById(R.id.status_dot);
        // Each entry is the dot's tint colour as a string, plus "+on" when FLAG_KEEP_SCREEN_ON is
        // set on the window at that change.
        session.state.observeForever(s -> dots.add(tint(dot) + ((a.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0 ? "+on" : "")));
        return a;
    }

    /** From Home, the user grants the app's permission request; else it is granted before. */
    private MainActivity openAndTapHc05(boolean fromHome) throws InterruptedException {
        String[] bt = {Manifest.permission.BLUETOOTH_CONNECT};
        // Granting before open lets the device list fill at creation; from Home, the list stays
        // empty until the request is answered.
        if (!fromHome) shadowOf(getApplication()).grantPermissions(bt);
        Bench.attachBluetooth(board);
        MainActivity a = open(fromHome);
        LinearLayout list = a.findViewById(R.id.device_list);
        if (fromHome) {
            assertEquals(0, list.getChildCount());
            ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
            assertArrayEquals(bt, r.requestedPermissions);
            shadowOf(getApplication()).grantPermissions(bt);
            // Robolectric shows no system dialog, so the test grants the permission and calls the
            // result callback itself, after which the list must show the paired HC-05.
            a.onRequestPermissionsResult(r.requestCode, bt, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // The row shows the name, a newline and then the address.
        assertEquals("HC-05\n" + Bench.HC05, text(list.getChildAt(0)));
        list.getChildAt(0).performClick();
        // The hello and config texts that callers check are only filled once the session holds a
        // config.
        until(0, () -> session.config.getValue() != null);
        return a;
    }

    private static String text(View v) { return ((TextView) v).getText().toString(); }

    /** First letters of the lines the board got from line {@code from} on. */
    private String firsts(int from) {
        StringBuilder b = new StringBuilder();
        for (String l : board.receivedLines().subList(from, board.receivedLines().size())) b.append(l.charAt(0));
        return b.toString();
    }

    @Test public void connectOverBluetoothHandshakesQueriesResyncsAndDisconnects() throws Exception {
        MainActivity a = openAndTapHc05(true);
        assertTrue(said.contains("Connected to HC-05"));
        assertEquals("OK v1 16 1   (16 channels, 1 board)", text(a.findViewById(R.id.hello_text)));
        assertEquals("link settings in firmware: 9600 baud · HC-05 TXD→D10 RXD←D11 · 1 board",
                text(a.findViewById(R.id.config_text)));
        // The connect sequence is a query, one or more U, L and C lines, then one V and one K.
        assertTrue(firsts(0), firsts(0).matches("\\?U+L+C+VK"));
        int n = board.receivedLines().size();
        a.findViewById(R.id.btn_query).performClick();
        // n is taken before the tap, so only lines sent after it are matched.
        until(0, () -> firsts(n).matches("\\?KU+L+C+VK"));   // the new hello re-pushes the calibration
        int m = board.receivedLines().size();
        a.findViewById(R.id.btn_resync).performClick();
        assertEquals("Calibration re-sent", ShadowToast.getTextOfLatestToast());
        // Resync sends only the calibration block, with no query and no final K.
        until(0, () -> firsts(m).matches("U+L+C+V"));
        a.findViewById(R.id.btn_disconnect).performClick();
        until(0, () -> session.state.getValue() == BtState.DISCONNECTED);
        assertEquals("Disconnected", text(a.findViewById(R.id.status_text)));
        assertEquals(View.GONE, a.findViewById(R.id.btn_disconnect).getVisibility());
    }

    @Test public void connectOverUsbAfterADeniedPermission() throws Exception {
        Bench.attachUsb(board, false);
        MainActivity a = open(false);
        View b = ((LinearLayout) a.findViewById(R.id.usb_list)).getChildAt(0);
        assertEquals("🔌 Arduino Uno (CdcAcm) 2341:0043", text(b));
        b.performClick();
        // The first request was denied, so the second tap must ask again; answering true lets the
        // port open.
        assertTrue(Bench.answerUsbPermission(false));
        shadowOf(getMainLooper()).idle();
        assertEquals("USB permission denied", ShadowToast.getTextOfLatestToast());
        b.performClick();
        assertTrue(Bench.answerUsbPermission(true));
        // The Uno resets when the port opens and loses the first query; the retry gets the hello.
        until(10, () -> session.config.getValue() != null);
        assertTrue(said.contains("Connected over USB to Arduino Uno (CdcAcm) 2341:0043 (9600 baud)"));
        assertEquals("Connected over USB · OK v1 16 1", text(a.findViewById(R.id.status_text)));
        assertEquals("OK v1 16 1   (16 channels, 1 board)", text(a.findViewById(R.id.hello_text)));
        View d = a.findViewById(R.id.btn_disconnect);
        assertEquals("Disconnect USB", text(d));
        d.performClick();
        until(0, () -> session.state.getValue() == BtState.DISCONNECTED);
        assertEquals("USB disconnected", text(a.findViewById(R.id.status_text)));
    }

    /** Drags a slider from its middle to fraction f of its track and lets go. */
    private static void drag(View v, float f) {
        // x is the track's side padding plus f times the track width, so f=1 lands at the track's
        // end. Down, move and up share one timestamp.
        Slider s = (Slider) v;
        float y = s.getHeight() / 2f, x = s.getTrackSidePadding() + f * s.getTrackWidth();
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s.getWidth() / 2f, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Moves the clock on (the coalescer ticks every 50 ms) and waits until the ticks due have run. */
    private void settle(int ms) throws InterruptedException {
        // Idling for ms lets the due ticks fire. A handler runs posts in order, so once the latch
        // posted to tx counts down, everything queued there before it has run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) ReflectionHelpers.getField(session, "tx")).post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static View row(RecyclerView rv, int pos, int id) {
        // findViewHolderForAdapterPosition returns null for rows not laid out, which is why the
        // test that uses this runs on a tall screen.
        return rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    /**
     * A 2400 dp tall screen keeps all 19 rows bound at once.
     */
    @Config(qualifiers = "w400dp-h2400dp")
    @Test public void liveControlMovesTheBoardsServos() throws Exception {
        session.setProfile(Profile.robotMaker(false));
        MainActivity a = openAndTapHc05(false);
        ((BottomNavigationView) a.findViewById(R.id.nav)).setSelectedItemId(R.id.nav_control);
        settle(100);
        View f = a.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        RecyclerView rv = f.findViewById(R.id.joints);
        // The adapter holds 3 section headers plus 16 joint rows.
        assertEquals(3 + 16, rv.getAdapter().getItemCount());
        assertEquals("HeadArmsLegs", text(row(rv, 0, R.id.header)) + text(row(rv, 3, R.id.header))
                + text(row(rv, 10, R.id.header)));
        int n = board.receivedLines().size();
        f.findViewById(R.id.sw_mirror).performClick();
        drag(row(rv, 5, R.id.slider), 1);   // R shoulder roll (ch 3) to its end; L roll (ch 6) mirrors
        settle(50);
        until(0, () -> board.angle(6) == 0 && board.angle(3) == 180);
        // Both channels go out in one text line: channel and angle pairs after M, separated by
        // commas.
        assertEquals("M3:180,6:0", board.receivedLines().get(n));
        for (int p : new int[]{1, 2, 4, 11}) drag(row(rv, p, R.id.slider), 0);   // 6 channels with mirrors
        settle(50);
        until(0, () -> board.angle(0) == 30 && board.angle(1) == 60 && board.angle(5) == 0 && board.angle(11) == 0);
        assertEquals(n + 1, board.receivedLines().size());   // one binary frame, no line
        row(rv, 5, R.id.btn_center).performClick();
        settle(50);
        until(0, () -> board.angle(3) == 90);
        // Center sends the single channel back to 90.
        assertEquals("M3:90", board.receivedLines().get(n + 1));
        for (int id : new int[]{R.id.btn_home, R.id.btn_stop, R.id.btn_relax}) f.findViewById(id).performClick();
        drag(f.findViewById(R.id.speed), 1);
        // Home, Stop and Relax send H, S and R, and the speed slider at its end sends V600, which
        // makes four lines after the two M lines.
        until(0, () -> board.receivedLines().size() == n + 6);
        assertEquals("[H, S, R, V600]", board.receivedLines().subList(n + 2, n + 6).toString());
        File json = new File(a.getFilesDir(), "profile.json");
        // read returns no bytes while the file is missing, so the poll keeps going until the speed
        // is saved.
        until(0, () -> new String(read(json)).contains("\"speedDegPerSec\":600"));
    }

    private static byte[] read(File f) {
        try { return Files.readAllBytes(f.toPath()); } catch (Exception e) { return new byte[0]; } }

    /**
     * Reads the tint from the background drawable's private gradient state by reflection; an
     * untinted dot yields "".
     */
    private static String tint(View v) {
        ColorStateList t = ReflectionHelpers.getField(
                ReflectionHelpers.getField(v.getBackground(), "mGradientState"), "mTint");
        return t == null ? "" : "" + t.getDefaultColor();
    }

    /**
     * Returns the colour as a decimal string so it compares with the entries in dots.
     */
    private static String c(MainActivity a, int id) { return "" + ContextCompat.getColor(a, id); }

    /**
     * Tapping the status text toggles between 12 and 2 maximum lines. The dot then follows the
     * states, and "+on" appears only while connected, the only state that keeps the screen on.
     */
    @Test public void statusStripFollowsTheLink() throws Exception {
        MainActivity a = openAndTapHc05(false);
        View st = a.findViewById(R.id.status_text);
        assertEquals("Connected · OK v1 16 1", text(st));
        st.performClick();
        assertEquals(12, ((TextView) st).getMaxLines());
        st.performClick();
        assertEquals(2, ((TextView) st).getMaxLines());
        session.disconnect();
        shadowOf(getMainLooper()).idle();
        session.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));   // fails
        // The 8 entries are the state when observing started, then each change through disconnect
        // and the failed connect.
        until(0, () -> dots.size() == 8);
        String off = c(a, R.color.muted), wait = c(a, R.color.warn);   // states: off, connecting, connected,
        assertEquals(Arrays.asList(off, wait, c(a, R.color.ok) + "+on", off, wait,   // off; connecting, error,
                c(a, R.color.danger), off, off), dots);                             // off, reconnect scheduled
    }
}
