package com.pririto.robotctl.bt;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothAdapter;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.pririto.robotctl.App;
import com.pririto.robotctl.flash.UsbAccess;
import com.pririto.robotctl.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Bench;
import standin.Board;

@RunWith(RobolectricTestRunner.class)
public class RobotSessionTest {
    private final Board board = new Board(Board.Chip.UNO, Board.Firmware.HUMANOID);
    private final RobotSession s = App.get().session();

    /** Polls up to 10 s, running the main looper without moving the clock. */
    private static void until(BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private static void advance(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private BluetoothDevice hc05() {
        shadowOf(getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        return Bench.attachBluetooth(board);
    }

    private void connect() throws InterruptedException {
        s.connect(hc05());
        until(() -> s.config.getValue() != null);
    }

    private int queries() { return Collections.frequency(board.receivedLines(), "?"); }

    private boolean lastIsV() { return board.receivedLines().get(board.receivedLines().size() - 1).startsWith("V"); }

    @Test public void coalescesFewMovesIntoOneLineAndManyIntoOneFrame() throws Exception {
        connect();
        int n = board.receivedLines().size();
        s.setRaw(0, 10); s.setRaw(1, 20); s.setRaw(1, 25); s.setRaw(2, 30); s.setRaw(3, 200);
        advance(50);
        until(() -> board.angle(3) == 180);
        assertEquals("[M0:10,1:25,2:30,3:180]", board.receivedLines().subList(n, n + 1).toString());
        for (int ch = 0; ch < 5; ch++) s.setRaw(ch, 40 + ch);
        advance(50);
        until(() -> board.angle(4) == 44);
        assertEquals(41, board.angle(1));
        assertEquals(n + 1, board.receivedLines().size());   // a binary frame, no line
    }

    @Test public void helloIsAskedAt0And2And4sThenTheWiringHintShows() throws Exception {
        board.setSilent(true);
        s.connect(hc05());
        until(() -> s.isConnected() && queries() == 1);
        advance(1999);
        assertEquals("Connected to HC-05", s.status.getValue());
        advance(1);
        assertEquals("Connected — waiting for the firmware (attempt 2)…", s.status.getValue());
        until(() -> queries() == 2);
        advance(2000);
        assertEquals("Connected — waiting for the firmware (attempt 3)…", s.status.getValue());
        until(() -> queries() == 3);
        assertFalse(s.ready.getValue());
        advance(2000);
        assertTrue(s.status.getValue(), s.status.getValue().matches("Connected over Bluetooth, but the "
                + "firmware did not answer '\\?'.* HC-05 TXD→D10 and RXD←D11 .*"));
        assertTrue(s.ready.getValue());
        until(this::lastIsV);
        advance(10_000);
        assertEquals(3, queries());
    }

    @Test public void helloWarnsWhenTheProfileNeedsMoreChannels() throws Exception {
        s.setProfile(Profile.robotMaker(true));   // index 16: two boards
        connect();
        assertTrue(s.status.getValue().startsWith("Connected — firmware has 16 channels but the profile uses "
                + "index 16. Set the firmware to 2 boards"));
        assertTrue(s.ready.getValue());
    }

    @Test public void reconnectBacksOffAndResumesWithTheFirstFrame() throws Exception {
        s.setAutoReconnect(true);
        List<String> said = new ArrayList<>();
        s.status.observeForever(said::add);
        s.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));   // no one there
        for (int delay : new int[]{2, 4, 8, 16, 30, 30}) {
            until(() -> said.get(said.size() - 1).startsWith("Reconnecting"));
            assertEquals("Reconnecting in " + delay + " s…", s.status.getValue());
            int k = said.size();
            advance(delay * 1000L - 1);
            assertEquals(k, said.size());
            advance(1);
            assertEquals("Connecting to 00:11:22:33:44:55…", said.get(k));
        }
        until(() -> said.get(said.size() - 1).startsWith("Reconnecting"));
        connect();   // a success resets the back-off
        for (int i = 0; i < 2; i++) {
            Bench.dropBluetooth();
            until(() -> "Reconnecting in 2 s…".equals(s.status.getValue()));
            advance(2000);
            // the first frame after the reconnect ("?") reaches the board: the hello needs no retry.
            // Waiting for the config reply, which follows the hello, lets the next drop cut no line.
            until(() -> s.config.getValue() != null);
        }
        assertEquals(3, queries());
    }

    @Test public void disconnectDuringAConnectAttemptKeepsTheLinkDown() throws Exception {
        Bench.slowBluetooth(300);
        s.connect(hc05());
        s.disconnect();
        Thread.sleep(600);
        shadowOf(getMainLooper()).idle();
        assertEquals(BtState.DISCONNECTED, s.state.getValue());
        assertEquals(0, queries());
    }

    @Test public void aRejectedBaudFreesThePortAndARetryingOpenYieldsToANewerConnect() throws Exception {
        Bench.attachUsb(board, true);
        UsbSerialDriver d = UsbAccess.drivers(getApplication()).get(0);
        s.connectUsb(UsbAccess.manager(getApplication()), d, 3_000_000);   // the chip rejects it; retries
        Thread.sleep(100);
        s.connectUsb(UsbAccess.manager(getApplication()), d, 9600);
        until(s::isConnected);
        Thread.sleep(1000);   // the first open's retries are over by now
        shadowOf(getMainLooper()).idle();
        assertTrue(s.isConnected());
    }
}
