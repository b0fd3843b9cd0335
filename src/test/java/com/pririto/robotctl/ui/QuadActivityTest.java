/*
 * Tests the quad control screen against a Board with quad firmware attached over Bluetooth,
 * reading the board's drive log and the screen's last-reply text. The helpers sent and replies
 * poll with Rig.until and then assert, so each check waits for the board's answer to reach the
 * main looper before it can fail. Tests that need the link call connected first; it opens the
 * screen from Home and waits for the S the board logs once the link is up.
 */
package com.pririto.robotctl.ui;

import static com.pririto.robotctl.R.id.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Bench;
import standin.Board;

@RunWith(RobolectricTestRunner.class)
public class QuadActivityTest {
    /**
     * Each test gets a fresh board, and its drive log keeps every drive letter received, so
     * expected logs grow step by step.
     */
    private final Board board = new Board(Board.Chip.UNO, Board.Firmware.QUAD);
    private QuadActivity a;

    /**
     * Rig.until only polls; the assertion afterwards turns a timeout into a failure showing the
     * actual log.
     */
    private void sent(String log) {
        Rig.until(() -> board.driveLog().equals(log));
        assertEquals(log, board.driveLog());
    }

    /**
     * The permission and the attached board must be in place before the screen opens, because the
     * link comes up as it starts.
     */
    private void connected() {
        Rig.grantBt();
        Bench.attachBluetooth(board);
        a = Rig.fromHome(card_quad, QuadActivity.class);
        sent("S");
    }

    /** Clicks, then waits for the board's reply line. */
    private void replies(int button, String line) {
        a.findViewById(button).performClick();
        Rig.until(() -> Rig.text(a, quad_last).equals(line));
        assertEquals(line, Rig.text(a, quad_last));
    }

    @Test public void drivesAndFollowsBalanceDirectionAndLegTest() {
        Rig.grantBt();
        a = Rig.fromHome(card_quad, QuadActivity.class);
        // With no board attached yet, the status reports that nothing is paired.
        assertTrue(Rig.text(a, quad_status).startsWith("No paired HC-05 yet"));
        CompoundButton balance = a.findViewById(sw_balance);
        balance.performClick();                             // offline it flips only here
        assertEquals("Connect first — balance toggles on the robot", ShadowToast.getTextOfLatestToast());
        Bench.attachBluetooth(board);
        a.findViewById(btn_quad_reconnect).performClick();
        sent("S");
        // After the reconnect the board holds speed 4.
        assertEquals(4, board.speed());
        // A press at the top centre of the left joystick sends F; the release plus 200 ms of
        // idling adds two more S.
        Rig.touch(a.findViewById(joystick_left), .5f, 0, false);
        sent("SF");
        assertEquals("Forward", Rig.text(a, quad_cmd));
        Rig.touch(a.findViewById(joystick_left), 0, 0, true);
        Rig.idle(200);
        sent("SFSS");

        replies(sw_balance, "← Balance OFF");         // on here, X: the robot's line turns it off
        assertFalse(balance.isChecked());
        replies(btn_quad_baldir, "← Balance direction reversed");
        assertFalse(balance.isChecked() || board.balance()); // no X sent back by the sync
        assertTrue(board.balanceReversed());
        // The logs dialog keeps each board line, including the per-servo leg test line.
        replies(btn_quad_legtest, "← Leg test done");
        a.findViewById(btn_quad_logs).performClick();
        assertTrue(Rig.dialogText().contains("← Leg test: servo 1\n"));
    }

    /**
     * A PIN request for some other device must go unanswered, while the repair flow still pairs
     * its own target and reconnects.
     */
    @Test public void repairAnswersThePinOnlyForItsTarget() {
        connected();
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        a.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, other)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), null);
        // Idling lets the ordered broadcast reach the screen's receiver before the PIN is checked.
        Rig.idle(0);
        assertNull(shadowOf(other).getPin());
        a.findViewById(btn_quad_repair).performClick();
        sent("SS");                                         // paired again and reconnected
        a.findViewById(btn_quad_logs).performClick();
        assertTrue(Rig.dialogText().contains("PIN 1234 sent for HC-05\nPaired ✓ — connecting…\n"));
    }

    /**
     * Idle probes every 5 s keep the status unchanged through three silent probes; only the next
     * interval brings the warning.
     */
    @Test public void probesEvery5sIdleAndWarnsAfterThreeMisses() {
        connected();
        Rig.last.pause().stop();                            // to the pinout screen and back, the link up
        Rig.last.restart().resume();
        Rig.touch(a.findViewById(joystick_left), .5f, 0, false);
        Rig.idle(450);
        sent("SSFF");                                       // onStop's stop; F held, then resent
        Rig.touch(a.findViewById(joystick_left), 0, 0, true);
        Rig.idle(5000);                                     // 1st probe, answered
        Rig.until(() -> Rig.text(a, quad_last).startsWith("← P:"));
        // Silencing the board stops its replies while the Bluetooth link stays up.
        board.setSilent(true);
        Rig.idle(15000);                                    // three probes unanswered
        assertEquals("Connected to HC-05", Rig.text(a, quad_status));
        Rig.idle(5000);
        assertEquals("⚠ Robot not responding (link is up) — power-cycle the robot", Rig.text(a, quad_status));
    }
}
