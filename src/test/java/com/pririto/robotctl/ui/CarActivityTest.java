/*
 * Robolectric tests for the car remote screen, driving a Board with car firmware over the bench
 * Bluetooth link and, for flashing, over USB. The board appends each received drive letter to
 * driveLog, so most checks wait for an exact running string of letters. The tests cover connecting
 * after the permission grant, stick letters and speed, the binding dialog, re-pairing, the log
 * dialog, flashing car and quad images, and keepalive timing. The helpers read the activity field
 * a, which connected or the test itself sets before any stick, click or text check.
 */
package com.pririto.robotctl.ui;

import static com.pririto.robotctl.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.pririto.robotctl.flash.IntelHex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashSet;

import standin.Bench;
import standin.Board;

@RunWith(RobolectricTestRunner.class)
public class CarActivityTest {
    /**
     * JUnit builds a new test instance per test method, so each test starts with a fresh board and
     * an empty drive log.
     */
    private final Board board = new Board(Board.Chip.UNO, Board.Firmware.CAR);
    private CarActivity a;

    private void connected() {
        Rig.grantBt();
        Bench.attachBluetooth(board);
        a = Rig.fromHome(card_car, CarActivity.class);
        // Connecting sends a single S before any stick input.
        sent("S");
    }

    /** Waits until the board has had exactly these drive letters. */
    private void sent(String log) {
        Rig.until(() -> board.driveLog().equals(log));
        // Repeating the check as an assertion makes a wrong log fail the test with both strings
        // shown.
        assertEquals(log, board.driveLog());
    }

    private void stick(int id, float fx, float fy, boolean up) { Rig.touch(a.findViewById(id), fx, fy, up); }

    private void click(int id) {
        a.findViewById(id).performClick();
        Rig.idle(0);
    }

    /** Clicks in the latest dialog: the view with this text, the positive button (null) or the neutral one (""). */
    private void dialog(String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        (text == null ? d.getButton(AlertDialog.BUTTON_POSITIVE) : text.isEmpty() ? d.getButton(AlertDialog.BUTTON_NEUTRAL)
                : Rig.find(d.getWindow().getDecorView(), text)).performClick();
        Rig.idle(0);
    }

    /** Connected anew: a stick command goes out (the first frame after a reconnect is not checked). */
    private void drivesAgain() {
        Rig.until(() -> Rig.text(a, car_status).equals("Connected to HC-05"));
        stick(joystick_left, .5f, 0, false);
        Rig.until(() -> board.driveLog().endsWith("SF"));
        assertTrue(board.driveLog().endsWith("SF"));
    }

    @Test public void connectsAfterPermissionDrivesAndSetsSpeed() {
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = ad.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(other).setName("Speaker");
        // The speaker is bonded first and the board second, and the board is attached to the bench
        // here.
        shadowOf(ad).setBondedDevices(new LinkedHashSet<>(Arrays.asList(other, Bench.attachBluetooth(board))));
        a = Rig.fromHome(card_car, CarActivity.class);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        Rig.grantBt();
        // The screen requests the permission when it starts. Granting it in the rig and then
        // returning result 0 (granted) lets the connection go ahead.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {0});
        sent("S");                                          // to the HC-05, not the first paired device
        // A fresh connection sets speed level 7 on the board.
        assertEquals(7, board.speed());
        stick(joystick_left, .5f, 0, false);
        sent("SF");
        assertEquals("Forward", Rig.text(a, car_cmd));
        stick(joystick_right, 0, .5f, false);
        // With the left stick held forward, pushing the right stick to the left edge gives G,
        // shown as Fwd-Left.
        sent("SFG");
        assertEquals("Fwd-Left", Rig.text(a, car_cmd));
        stick(joystick_right, 0, .5f, true);
        // Releasing the right stick while the left one is still held sends F again.
        sent("SFGF");
        stick(joystick_left, 0, 0, true);
        Rig.idle(200);
        // Releasing the left stick sends S, and a second S follows within 200 ms.
        sent("SFGFSS");
        click(btn_car_stop);
        Rig.idle(200);
        sent("SFGFSSSS");
        // Moving the speed slider to its maximum sets board level 9. That level is stored as
        // speedLevel in the car preferences and shown as Speed 255.
        Rig.max(a.findViewById(car_speed));
        Rig.until(() -> board.speed() == 9);
        assertEquals(9, a.getSharedPreferences("car", 0).getInt("speedLevel", 0));
        assertEquals("Speed 255", Rig.text(a, speed_text));
        Bench.dropBluetooth();
        // Dropping the link starts a reconnect countdown, and the reconnect button skips the wait.
        Rig.until(() -> Rig.text(a, car_status).startsWith("Reconnecting in"));
        click(btn_car_reconnect);
        drivesAgain();
    }

    @Test public void bindDialogSwapsStoresAndStops() {
        connected();
        click(btn_car_bind);
        dialog("Drive ↔ Turn");
        dialog(null);
        Rig.idle(200);
        // Confirming the swap sends two stops after the connect S, and the stored binding changes
        // from FBLR to LRFB.
        sent("SSS");
        assertEquals("LRFB", a.getSharedPreferences("car", 0).getString("binding", null));
        stick(joystick_left, .5f, 0, false);
        sent("SSSL");
        // After the swap, a forward stick sends L, and the label names both the command and the
        // letter sent.
        assertEquals("Forward  (sends L)", Rig.text(a, car_cmd));
        click(btn_car_bind);
        dialog("Reset");
        dialog(null);
        // Reset followed by the positive button puts the default binding back.
        assertEquals("FBLR", a.getSharedPreferences("car", 0).getString("binding", null));
    }

    @Test public void repairUnpairsPairsWithPinAndConnects() {
        connected();
        click(btn_car_repair);
        drivesAgain();
        click(btn_car_logs);
        // The log lists each step of the repair in order: unpair, pair with PIN 1234, the PIN
        // being sent, paired, and connected.
        assertTrue(Rig.dialogText().contains("Unpairing HC-05…\nPairing with HC-05 (PIN 1234)…\n"
                + "PIN 1234 sent for HC-05\nPaired ✓ — connecting…\nConnected — drive with both sticks\n"));
    }

    @Test public void logsListEventsAndClearEmptiesThem() {
        connected();
        click(btn_car_logs);
        assertTrue(Rig.dialogText().contains("Auto-connecting to HC-05…\nConnected — drive with both sticks\n"));
        dialog("");
        // The neutral button clears the log. The last-line view becomes empty, and reopening the
        // log shows the placeholder text.
        assertEquals("", Rig.text(a, car_last));
        click(btn_car_logs);
        assertTrue(Rig.dialogText().contains("No log lines yet."));
    }

    /** Flashes from the screen (ids: flash, last line, progress, logs); the log shows plans, chip and Done. */
    private void flashes(Board usb, int card, Class<? extends Activity> type, String image, String log, int... id)
            throws Exception {
        Bench.attachUsb(usb, true);
        Activity s = Rig.fromHome(card, type);
        s.findViewById(id[0]).performClick();
        Rig.until(() -> Rig.text(s, id[1]).startsWith("Done."));
        // A progress of 1000 is what a finished flash shows.
        assertEquals(1000, ((ProgressBar) s.findViewById(id[2])).getProgress());
        s.findViewById(id[3]).performClick();
        // (?s) lets . match across lines, so log only has to list its parts in order somewhere in
        // the dialog text.
        assertTrue(Rig.dialogText().matches("(?s).*" + log + ".*"));
        IntelHex hex = IntelHex.parse(new String(s.getAssets().open(image).readAllBytes()));
        // Only the first hex.size bytes of the board's flash are compared with the image from the
        // asset.
        assertArrayEquals(hex.image(), Arrays.copyOf(usb.flash(), hex.size));
        Bench.detachUsb(usb);
    }

    @Test public void flashesCarAndQuadImagesAndReportsFailures() throws Exception {
        // The car image goes to an Uno with the V1 plan at 115200. The quad image goes to a
        // Mega2560, where V1 is tried before V2 and V2 finds the chip.
        flashes(board, card_car, CarActivity.class, "car.uno.hex", "Trying V1_115200….*Device signature 1E 95 0F.*"
                + " in \\d+ pages….*Done: ", btn_car_flash, car_last, car_progress, btn_car_logs);
        flashes(new Board(Board.Chip.MEGA2560, Board.Firmware.QUAD), card_quad, QuadActivity.class, "quad.mega2560.hex",
                "Trying V1_115200….*Trying V2_115200….*Chip 1E 98 01.*Done", btn_quad_flash, quad_last, quad_progress,
                btn_quad_logs);
        a = Rig.fromHome(card_car, CarActivity.class);
        click(btn_car_flash);
        // With no USB board attached, tapping flash only shows a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Plug the car's Arduino in first"));
        Bench.attachUsb(board, false);
        click(btn_car_flash);
        Bench.answerUsbPermission(false);
        Rig.idle(0);
        // Attaching without permission and then denying it puts the denial on the last-line view.
        assertEquals("! USB permission denied", Rig.text(a, car_last));
        click(btn_car_flash);
        Bench.detachUsb(board);                             // gone before the flash starts
        Bench.answerUsbPermission(true);
        Rig.until(() -> Rig.dialogText().contains("❌ the USB device is gone"));   // the log opens
        assertTrue(Rig.dialogText().contains("❌ the USB device is gone"));
    }

    @Test public void keepaliveRepeatsTheHeldCommandEvery400msAndStopOnceAfter120ms() {
        connected();
        Rig.idle(1000);                                     // a stop is not repeated
        stick(joystick_left, .5f, 0, false);
        sent("SF");
        Rig.idle(1200);
        // Holding forward for 1200 ms adds three F after the first, one every 400 ms.
        sent("SFFFF");
        stick(joystick_left, 0, 0, true);
        sent("SFFFFS");
        Rig.idle(120);
        // Releasing sends S and then one more S after 120 ms. The idle that follows proves the
        // stop is not repeated again.
        sent("SFFFFSS");
        Rig.idle(2000);
        stick(joystick_right, 1, .5f, false);
        sent("SFFFFSSR");
        Rig.last.pause().stop();                            // away with the link up: a stop, repeated once
        Rig.idle(120);
        sent("SFFFFSSRSS");
        Rig.last.restart().resume();                        // back: the keepalive runs again
        stick(joystick_right, 1, .5f, false);
        Rig.idle(450);
        // After resuming with the right stick held, 450 ms is enough for one repeat at 400 ms
        // after the fresh R.
        sent("SFFFFSSRSSRR");
    }
}
