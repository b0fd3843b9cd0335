/*
 * Robolectric tests for the example-sketch screen and the Examples tab. They check that the tab
 * lists categories and cards and that a card opens its example by id. They check that edits are
 * kept per example in the examples preferences and dropped when they match stock text, along with
 * copy, share and restore. They also check flashing through the compile service that Servers runs.
 * The stock sketch is compiled on the server and written to the chosen board, and failed compiles
 * and bad service answers leave the board's flash untouched. flash and open are shared by all
 * tests, and the servers are closed after each one.
 */
package com.pririto.robotctl.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;


import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pririto.robotctl.R;
import com.pririto.robotctl.examples.Examples;
import com.pririto.robotctl.flash.IntelHex;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Bench;
import standin.Board;
import standin.Board.Chip;
import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
    /** The servers outlive a test; stopped, they show no update dialog to later tests. */
    @After public void stopServers() throws Exception { Servers.start().close(); }

    /**
     * The screen shows each sketch's code stripped, so the stock text is compared stripped as
     * well.
     */
    private static final String BLINK = Examples.byId("blink").code.strip();

    private static ActivityController<ExampleActivity> open(String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
        // Without an id extra, the activity finishes during setup, as the first test checks.
        return Robolectric.buildActivity(ExampleActivity.class, id == null ? i : i.putExtra("id", id)).setup();
    }

    private static String text(View v) { return ((TextView) v).getText().toString(); }

    private static String text(ExampleActivity a, int id) { return text(a.findViewById(id)); }

    /** Taps Flash (if tap) and waits (up to 90 s) for the worker to end and re-enable the button. */
    private static String flash(ExampleActivity a, boolean tap) throws InterruptedException {
        View b = a.findViewById(R.id.btn_flash_example);
        if (tap) b.performClick();
        // The compile and flash work does not finish within a single looper pass. The loop
        // therefore sleeps in real time and drains the main looper each round so the worker's
        // posted log updates reach the views.
        long end = System.currentTimeMillis() + 90_000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!b.isEnabled() && System.currentTimeMillis() < end);
        return text(a, R.id.ex_log);
    }

    @Test public void examplesTabListsCategoriesWithCardsAndACardOpensItsExample() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.main_nav)).setSelectedItemId(R.id.tab_examples);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout list = home.findViewById(R.id.example_list);
        StringBuilder seen = new StringBuilder();
        View sweep = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            // Plain TextView children are category headers. Other children are cards whose first
            // child is the title and second the summary, which builds a string such as "\n#
            // Basics: LED blink; ...".
            if (c instanceof TextView) { seen.append("\n# ").append(text(c)).append(':'); continue; }
            String title = text(((ViewGroup) c).getChildAt(0));
            seen.append(' ').append(title).append(';');
            if (title.equals("Servo sweep")) {
                sweep = c;
                assertEquals("Sweep one hobby servo back and forth.", text(((ViewGroup) c).getChildAt(1)));
            }
        }
        assertEquals("\n# Basics: LED blink; LED fade (PWM); Button → LED; Potentiometer → Serial;"
                + "\n# Servos & motion: Servo sweep; PCA9685: 16-servo wave; Two servos on a knob;"
                + "\n# Sensors: Ultrasonic distance (HC-SR04); LDR night light; DHT11 temperature & humidity; PIR motion alarm;"
                + "\n# Bluetooth: HC-05 echo; Bluetooth LED control;"
                + "\n# Robot building blocks: I²C scanner; Smooth servo moves; Mini command protocol;", seen.toString());

        sweep.performClick();
        Intent i = shadowOf(home).getNextStartedActivity();
        // The card's click starts ExampleActivity, and that intent is used to build it here.
        ExampleActivity a = Robolectric.buildActivity(ExampleActivity.class, i).setup().get();
        Examples.Example ex = Examples.byId("servo-sweep");
        assertEquals("Servo sweep", text(a, R.id.ex_title));
        assertEquals("Sweep one hobby servo back and forth.", text(a, R.id.ex_summary));
        assertEquals(ex.wiring.strip(), text(a, R.id.ex_wiring));
        assertEquals(ex.code.strip(), text(a, R.id.ex_code));
        assertTrue(text(a, R.id.ex_code).contains("#include <Servo.h>"));

        // An unknown id and a missing id both make the activity finish right away.
        assertTrue(open("no-such-example").get().isFinishing());
        assertTrue(open(null).get().isFinishing());
    }

    @Test public void editsAreKeptOnReturnRestoreCopyAndShare() {
        ActivityController<ExampleActivity> c = open("blink");
        String mine = BLINK.replace("delay(500)", "delay(100)");
        ((TextView) c.get().findViewById(R.id.ex_code)).setText(mine);
        c.pause().stop().destroy();
        ExampleActivity a = open("blink").get();
        // Destroying the activity and opening the same example again brings the edit back, so the
        // edit is saved while the activity goes away.
        assertEquals(mine, text(a, R.id.ex_code));

        a.findViewById(R.id.btn_copy).performClick();
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy places the edited text, not the stock code, on the clipboard.
        assertEquals(mine, cm.getPrimaryClip().getItemAt(0).getText().toString());

        a.findViewById(R.id.btn_share).performClick();
        // Share wraps an ACTION_SEND of text/plain in a chooser. The subject is the example title
        // plus .ino and the body is the edited code.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("LED blink.ino", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(mine, send.getStringExtra(Intent.EXTRA_TEXT));

        a.findViewById(R.id.btn_restore).performClick();
        assertEquals("Original restored", ShadowToast.getTextOfLatestToast());
        // Restore replaces the editor text with the stripped stock code.
        assertEquals(BLINK, text(a, R.id.ex_code));
    }

    @Test public void autosaveKeepsEditsPerExampleAndDropsStockText() {
        ActivityController<ExampleActivity> c = open("blink");
        ((TextView) c.get().findViewById(R.id.ex_code)).setText(BLINK + "\n");   // any other text is an edit
        c.pause().stop().destroy();
        assertEquals(BLINK + "\n", text(open("blink").get(), R.id.ex_code));
        // Fade still shows its own stock code, so kept edits are stored per example id.
        assertEquals(Examples.byId("fade").code.strip(), text(open("fade").get(), R.id.ex_code));

        c = open("blink");
        ((TextView) c.get().findViewById(R.id.ex_code)).setText(BLINK);          // back to stock: nothing kept
        c.pause().stop().destroy();
        // Text equal to stock leaves no entry under the example's id in the examples preferences.
        assertFalse(c.get().getSharedPreferences("examples", Context.MODE_PRIVATE).contains("blink"));

        c = open("blink");
        ((TextView) c.get().findViewById(R.id.ex_code)).setText("void setup() {}");
        c.get().findViewById(R.id.btn_restore).performClick();                    // restored edits stay gone
        c.pause().stop().destroy();
        assertEquals(BLINK, text(open("blink").get(), R.id.ex_code));
    }

    @Test public void flashesTheStockSketchCompiledByTheServiceToTheChosenBoard() throws Exception {
        Servers.start();
        ExampleActivity a = open("blink").get();
        a.findViewById(R.id.btn_flash_example).performClick();
        // Without a USB board, flash only shows this toast.
        assertEquals("Plug the board in first (OTG adapter + data cable)", ShadowToast.getTextOfLatestToast());

        Board b = new Board(Chip.OLD_NANO, Board.Firmware.HUMANOID);
        Bench.attachUsb(b, false);
        ((Spinner) a.findViewById(R.id.ex_board)).setSelection(1);                 // Old Nano / Pro Mini (57600)
        a.findViewById(R.id.btn_flash_example).performClick();
        assertTrue(Bench.answerUsbPermission(true));
        // The click has already happened, so flash only waits.
        String log = flash(a, false);
        // The stock sketch has no built-in build for this board, so it is compiled on the server.
        // The old-Nano choice then flashes with the V1 plan at 57600.
        assertTrue(log, log.matches("— Built-in build missing: compiling on the server —\n"
                + "Sketch uses \\d+ bytes .*\nGlobal variables use .*\nCompiled: \\d+ bytes\nTrying V1_57600…\n"
                + "(?s).*Chip 1E 95 0F: ATmega328P \\(Uno / Nano / Pro Mini\\)\n.*Done: .*"));
        assertEquals(1000, ((ProgressBar) a.findViewById(R.id.ex_progress)).getProgress());

        Path dir = Files.createDirectories(Path.of("target/example-test")), ino = dir.resolve("blink.ino"), out = dir.resolve("blink.hex");
        Files.writeString(ino, BLINK);
        // The same sketch is built locally for the old-bootloader Nano, and the script must exit
        // with 0.
        Process p = new ProcessBuilder("bash", "build/arduino-compile.sh", ino.toString(),
                "arduino:avr:nano:cpu=atmega328old", out.toString()).inheritIO().start();
        assertEquals(0, p.waitFor());
        IntelHex hex = IntelHex.parse(Files.readString(out));
        Matcher m = Pattern.compile("Compiled: (\\d+) bytes").matcher(log);
        assertTrue(m.find());
        // The byte count in the log must equal the size of the local build, and the board's flash
        // must start with that image.
        assertEquals(hex.size, Integer.parseInt(m.group(1)));
        assertArrayEquals(hex.image(), Arrays.copyOf(b.flash(), hex.size));
    }

    @Test public void compileErrorsAndBadAnswersAreLoggedAndNothingIsFlashed() throws Exception {
        Servers s = Servers.start();
        Board b = new Board(Chip.UNO, Board.Firmware.HUMANOID);
        Bench.attachUsb(b, true);
        ExampleActivity a = open("blink").get();
        ((TextView) a.findViewById(R.id.ex_code)).setText(BLINK.replace("delay(500);\n  digitalWrite", "delay(500)\n  digitalWrite"));
        String log = flash(a, true);
        assertTrue(log, log.matches("— Edited code: compiling for Uno / Nano \\(Optiboot 115200\\) on the server —\n"
                + "❌ compile failed:\n(?s).*sketch.ino:9:3: error: expected .;. before .digitalWrite.*"));
        try {
            // Each answer overrides the service's reply. A 401 error field is shown as the failure
            // text, a 500 with no error becomes HTTP 500, and an ok answer without a hex shows the
            // usage line and then the missing hex value.
            s.setCompileAnswer(401, "{\"ok\":false,\"error\":\"sign in to compile\"}");
            assertTrue(flash(a, true).endsWith("\n❌ compile failed:\nsign in to compile"));
            s.setCompileAnswer(500, "{}");
            log = flash(a, true);
            assertTrue(log, log.endsWith("\n❌ compile failed:\nHTTP 500"));
            s.setCompileAnswer(200, "{\"ok\":true,\"usage\":\"Sketch uses 1 bytes\"}");
            log = flash(a, true);
            assertTrue(log, log.endsWith("\nSketch uses 1 bytes\n❌ No value for hex"));
        } finally {
            // Resetting in finally returns the server to its normal answers for later tests even
            // when an assertion fails.
            s.reset();
        }
        // No Trying line means no upload plan was started.
        assertFalse(log, log.contains("Trying"));
        byte[] blank = new byte[32 * 1024];
        Arrays.fill(blank, (byte) 0xFF);
        // The board's flash still equals 32 KiB of 0xFF, so none of the failed attempts wrote
        // anything.
        assertArrayEquals(blank, b.flash());
    }
}
