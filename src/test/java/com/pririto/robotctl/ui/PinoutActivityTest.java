/*
 * Checks the pinout screen for each robot: pinout() opens it from a screen that Rig reached from
 * Home, then compares the title, the start of the wiring text and the sketch. Copy must put the
 * sketch on the clipboard labelled with the file name, and Share must start an intent whose
 * EXTRA_INTENT holds a send intent with the file name as subject and the sketch as text.
 */
package com.pririto.robotctl.ui;

import static com.pririto.robotctl.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;

import com.pririto.robotctl.App;
import com.pririto.robotctl.firmware.UnoSketchGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinoutActivityTest {
    /** Opens the pinout from the screen's button: title, wiring, the sketch, Copy and Share. */
    private void pinout(Activity from, int button, String title, String wiring, String file, String code)
            throws Exception {
        PinoutActivity p = Rig.open(from, button, PinoutActivity.class);
        // A null code means the expected sketch is the asset of that name, read as UTF-8; the
        // humanoid sketch is generated from the session's profile instead.
        if (code == null) code = new String(p.getAssets().open(file).readAllBytes(), "UTF-8");
        assertEquals(title, Rig.text(p, pinout_title));
        assertTrue(Rig.text(p, pinout_text).startsWith(wiring));
        assertEquals(code, Rig.text(p, pinout_code));
        p.findViewById(btn_pinout_copy).performClick();
        ClipboardManager cm = p.getSystemService(ClipboardManager.class);
        assertEquals(file, cm.getPrimaryClip().getDescription().getLabel());
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
        p.findViewById(btn_pinout_share).performClick();
        Intent send = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(file, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(code, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void carQuadAndHumanoidShowWiringAndSketch() throws Exception {
        pinout(Rig.fromHome(card_car, CarActivity.class), btn_car_pinout, "Robotic Car — pinout & code",
                "L298N MOTOR DRIVER", "robot_car.ino", null);
        pinout(Rig.fromHome(card_quad, QuadActivity.class), btn_quad_pinout, "Quadruped Robot — pinout & code",
                "SERVOS — PCA9685", "quad_robot.ino", null);
        pinout(Rig.fromHome(card_humanoid, MainActivity.class), btn_pinout, "Humanoid Robot — pinout & code",   // Connect tab
                "POWER", "uno_robot_controller.ino", UnoSketchGenerator.generate(App.get().session().profile()));
    }
}
