/*
 * Robolectric tests for the flashing screen, reached from Home through the drawer. Each boot mode
 * in the spinner is tried on a humanoid Board with the matching firmware asset. The tests then
 * cover storing and testing link settings, listing USB devices, denied permission, a silent
 * bootloader and a board unplugged before the list catches up. tap treats the Test button becoming
 * enabled again as the end of a job. flash checks the ordered list of tried plans, the chip
 * signature, the handshake after the write, progress, and the board's flash contents.
 */
package com.pririto.robotctl.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.flash.IntelHex;
import com.pririto.robotctl.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Bench;
import standin.Board;
import standin.Board.Chip;

@RunWith(RobolectricTestRunner.class)
public class FlashActivityTest {
    /** Home → drawer → Flash, as the user reaches the screen. */
    private static FlashActivity open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_drawer)).getMenu().performIdentifierAction(R.id.drawer_flash, 0);
        Intent i = shadowOf(home).getNextStartedActivity();
        // The drawer item must launch FlashActivity, not some other screen.
        assertEquals(FlashActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(FlashActivity.class, i).setup().get();
    }

    private static String text(FlashActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Taps the button (0: none) and waits (up to 60 s) for the job to end and re-enable the buttons. */
    private static String tap(FlashActivity a, int id) throws InterruptedException {
        // An id of 0 only waits, for a job started some other way such as a USB permission answer.
        if (id != 0) a.findViewById(id).performClick();
        long end = System.currentTimeMillis() + 60_000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!a.findViewById(R.id.btn_test).isEnabled() && System.currentTimeMillis() < end);
        return text(a, R.id.log);
    }

    /** Flashes a humanoid board with the given boot mode; checks the log, the progress and the board's flash. */
    private static String flash(Chip chip, int mode, String plans, String sig, String asset) throws Exception {
        Board b = new Board(chip, Board.Firmware.HUMANOID);
        Bench.attachUsb(b, true);
        FlashActivity a = open();
        ((Spinner) a.findViewById(R.id.boot_baud)).setSelection(mode);
        String log = tap(a, R.id.btn_flash);
        StringBuilder tried = new StringBuilder();
        // Plan names are collected in log order from lines such as "Trying V1_115200…" and joined
        // with spaces, for example "V1_115200 V2_115200".
        for (Matcher m = Pattern.compile("Trying (\\w+)…").matcher(log); m.find(); ) tried.append(' ').append(m.group(1));
        assertEquals(log, plans, tried.toString().trim());
        assertTrue(log, log.contains("Device signature " + sig));
        // A successful flash ends with the firmware handshake and stored link settings. With the
        // default profile that is 9600 baud, TXD on D10, RXD on D11 and one board.
        assertTrue(log, log.matches("(?s).*Writing \\d+ bytes in \\d+.*Verifying….*Done: .*"
                + "Firmware: OK v1 16 1\nStore link settings: OK K\n"
                + "Link settings in firmware: 9600 baud · HC-05 TXD→D10 RXD←D11 · 1 board"));
        assertEquals(1000, ((ProgressBar) a.findViewById(R.id.progress)).getProgress());
        IntelHex hex;
        try (InputStream in = a.getAssets().open(asset)) {
            hex = IntelHex.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Only the first hex.size bytes of the board's flash are compared with the asset image.
        assertArrayEquals(hex.image(), Arrays.copyOf(b.flash(), hex.size));
        return log;
    }

    @Test public void autoTriesThePlansInOrderAndFlashesTheMega1280() throws Exception {
        String log = flash(Chip.MEGA1280, 0, "V1_115200 V2_115200", "1E 97 03", "uno_robot_controller.mega1280.hex");
        // Auto mode (index 0) tries V1 first. It gets no reply on this Mega1280, then finds the
        // chip with V2.
        assertTrue(log, log.contains("Trying V1_115200…\n  V1_115200: no reply from the bootloader (STK500 at 115200)\n"
                + "Trying V2_115200…\nChip 1E 97 03: ATmega1280 (Mega)"));
    }

    @Test public void unoModeFlashesOptibootAt115200() throws Exception {
        // Spinner index 1 means Uno mode: only the V1 plan at 115200 is tried.
        String log = flash(Chip.UNO, 1, "V1_115200", "1E 95 0F (ATmega328P)", "uno_robot_controller.hex");
        assertTrue(log, log.contains("Chip 1E 95 0F: ATmega328P (Uno / Nano / Pro Mini)"));
    }

    @Test public void oldNanoModeFlashesAt57600() throws Exception {
        // Index 2 means the old-Nano mode: only V1 at 57600.
        flash(Chip.OLD_NANO, 2, "V1_57600", "1E 95 0F (ATmega328P)", "uno_robot_controller.hex");
    }

    @Test public void megaModeFlashesTheMega2560OverStk500v2() throws Exception {
        // Index 3 means Mega mode: only V2 at 115200.
        flash(Chip.MEGA2560, 3, "V2_115200", "1E 98 01", "uno_robot_controller.mega2560.hex");
    }

    @Test public void microModeTouchesAt1200AndFlashesOverAvr109() throws Exception {
        // Index 4 means the Micro mode: the CATERINA plan after a 1200-bps touch.
        String log = flash(Chip.MICRO, 4, "CATERINA", "1E 95 87", "uno_robot_controller.micro.hex");
        assertTrue(log, log.contains("1200-bps touch…"));
    }

    @Test public void storesLinkSettingsTestsTheHandshakeAndReportsAFailedSettingsStep() throws Exception {
        Profile p = App.get().session().profile();
        p.btRx = 4;
        p.btTx = 5;
        // The profile's pins are changed before the screen opens. The preview reads TXD→D4 RXD←D5
        // without any board being asked.
        App.get().session().setProfile(p);
        Board b = new Board(Chip.UNO, Board.Firmware.HUMANOID);
        Bench.attachUsb(b, true);
        FlashActivity a = open();
        String settings = "Link settings in firmware: 9600 baud · HC-05 TXD→D4 RXD←D5 · 1 board";
        assertEquals("Link settings to store: 9600 baud · HC-05 TXD→D4 RXD←D5 · 1 board", text(a, R.id.link_info));
        String log = tap(a, R.id.btn_config);
        assertTrue(log, log.endsWith("— Storing link settings —\nFirmware: OK v1 16 1\nStore link settings: OK K\n" + settings));
        // The board stores baud, RX pin, TX pin and board count, matching the profile's 9600, 4, 5
        // and 1.
        assertArrayEquals(new int[]{9600, 4, 5, 1}, b.linkSettings());
        log = tap(a, R.id.btn_test);
        // Test only runs the handshake and reports the settings; it stores nothing.
        assertTrue(log, log.endsWith("— Handshake —\nFirmware: OK v1 16 1\n" + settings));

        p.btBaud = 38400;                               // the firmware speaks 9600 on USB until the K is stored
        App.get().session().setProfile(p);
        log = tap(a, R.id.btn_flash);
        // The handshake at the new 38400 fails and the screen falls back to 9600. It then stores
        // 38400, so the board now holds that baud.
        assertTrue(log, log.endsWith("No handshake at 38400 baud — trying 9600…\nFirmware: OK v1 16 1\n"
                + "Store link settings: OK K\nLink settings in firmware: 38400 baud · HC-05 TXD→D4 RXD←D5 · 1 board"));
        assertArrayEquals(new int[]{38400, 4, 5, 1}, b.linkSettings());

        Bench.detachUsb(b);                             // a board whose firmware never answers the handshake
        Bench.attachUsb(new Board(Chip.UNO, Board.Firmware.CAR), true);
        a.findViewById(R.id.btn_refresh).performClick();
        log = tap(a, R.id.btn_flash);                   // Auto: not retried with the other plans
        // [^❌]* keeps failure marks out of the flash part, so the write succeeds and only the
        // handshake after it fails.
        assertTrue(log, log.matches("(?s).*One-tap flash —\nTrying V1_115200…\n[^❌]*\nDone: [^\n]*\n"
                + "No handshake at 38400 baud — trying 9600…\n"
                + "❌ no handshake from the firmware \\(no reply\\) — is the robot firmware flashed, at 38400 baud\\?"));
    }

    @Test public void listsBoardsAndReportsDeniedPermissionSilentBootloaderAndNoBoard() throws Exception {
        FlashActivity a = open();
        Spinner devices = a.findViewById(R.id.devices);
        assertEquals("firmware images: 4/4 boards", text(a, R.id.fw_info));
        assertEquals("No USB serial device — plug in the Uno (OTG adapter + data cable)", devices.getItemAtPosition(0));
        // With no USB board, the list holds one placeholder entry and Flash is disabled.
        assertFalse(a.findViewById(R.id.btn_flash).isEnabled());

        Board uno = new Board(Chip.UNO, Board.Firmware.HUMANOID), nano = new Board(Chip.OLD_NANO, Board.Firmware.HUMANOID);
        Bench.attachUsb(uno, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Arduino Uno (CdcAcm) 2341:0043", devices.getItemAtPosition(0));
        // The listed entry shows the board's name, driver and vendor:product ids, and attaching a
        // board enables Flash.
        assertTrue(a.findViewById(R.id.btn_flash).isEnabled());

        a.findViewById(R.id.btn_flash).performClick();            // the user denies USB access
        assertTrue(Bench.answerUsbPermission(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(a, R.id.log).endsWith("! USB permission denied — tap again and allow access"));

        uno.setSilent(true);                                        // allowed now, but its bootloader never answers
        ((Spinner) a.findViewById(R.id.boot_baud)).setSelection(1);
        a.findViewById(R.id.btn_flash).performClick();
        assertTrue(Bench.answerUsbPermission(true));
        String log = tap(a, 0);
        assertTrue(log, log.endsWith("❌ no reply from the bootloader (STK500 at 115200)"));

        Bench.detachUsb(uno);
        Bench.attachUsb(nano, true);
        a.findViewById(R.id.btn_refresh).performClick();
        assertEquals(1, devices.getCount());
        // Refresh rebuilds the list, and it then holds only the CH34x nano.
        assertEquals("USB Serial (Ch34x) 1a86:7523", devices.getItemAtPosition(0));

        Bench.detachUsb(nano);                                      // unplugged before the list caught up
        a.findViewById(R.id.btn_flash).performClick();
        assertEquals("Plug the Uno in first (OTG adapter + data cable)", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No USB serial device — plug in the Uno (OTG adapter + data cable)", devices.getItemAtPosition(0));
        // After the looper runs, the list shows the placeholder again and Test is disabled.
        assertFalse(a.findViewById(R.id.btn_test).isEnabled());
    }
}
