/*
 * A Robolectric test calibrates joint 2 from the Setup tab's calibration dialog while a Board is
 * connected. It checks the lines sent as the slider and buttons set min, max and centre, the
 * sweep, and all three ways of closing the dialog, then reads the saved profile.json. open clicks
 * Calibrate in the third channel row and waits until exactly the two lines that opening sends have
 * arrived.
 */
package com.pririto.robotctl.ui;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import standin.Board;

@RunWith(RobolectricTestRunner.class)
public class CalibrationDialogTest {
    @Test public void calibratesAJointFromTheSetupTab() {
        Profile p = Profile.custom(3);   // few rows keep the Setup tab quick to render
        App.get().store().saveProfile(p);
        Rig.session().setProfile(p);
        MainActivity a = Rig.main(R.id.nav_setup);
        Board b = Rig.connect();
        View v = open(a, b);
        Slider s = v.findViewById(R.id.cal_slider);
        s.setValue(40);
        Rig.waitFor(() -> b.receivedLines().contains("M2:40"));
        // Set min takes the slider's 40. The slider then moves to 140, and plus nudges it to 141,
        // which is sent at once.
        v.findViewById(R.id.cal_set_min).performClick();
        s.setValue(140);
        v.findViewById(R.id.cal_plus).performClick();
        Rig.waitFor(() -> b.receivedLines().contains("M2:141"));
        // Traced through: max is set at 141, two minus steps move the slider to 139, centre takes
        // 139 and invert is switched on. That yields the summary below and a board angle of 139.
        for (int id : new int[]{R.id.cal_set_max, R.id.cal_minus, R.id.cal_minus, R.id.cal_set_center, R.id.cal_invert})
            v.findViewById(id).performClick();
        assertEquals("min 40 · centre 139 · max 141", ((TextView) v.findViewById(R.id.cal_summary)).getText().toString());
        Rig.waitFor(() -> b.angle(2) == 139);

        int n = b.receivedLines().size();
        v.findViewById(R.id.cal_sweep).performClick();
        Rig.run(4000);
        // The sweep must send exactly these lines in this order: V90, then moves to min, max and
        // centre, then V0.
        assertEquals(List.of("V90", "M2:40", "M2:141", "M2:139", "V0"), Rig.since(b, n));

        for (int k = 0; k < 3; k++) {   // Done saves and sends the calibration; Cancel and Back send the saved one again
            if (k > 0) open(a, b);
            int n2 = b.receivedLines().size();
            // Pass 0 presses the positive button (Done), pass 1 the negative (Cancel), and pass 2
            // cancels the dialog as Back would.
            if (k < 2) Rig.dialog().getButton(k == 0 ? BUTTON_POSITIVE : BUTTON_NEGATIVE).performClick();
            else Rig.dialog().cancel();
            // V120 is awaited because it is the last line every close sends, as the next
            // assertions check.
            Rig.waitFor(() -> Rig.since(b, n2).contains("V120"));
            List<String> sent = Rig.since(b, n2);
            // The L line carries min and max for all three channels and the C line carries each
            // centre. containsAll leaves the order of the other lines open.
            assertTrue(sent.toString(), sent.containsAll(List.of("L0:0:180,1:0:180,2:40:141", "C0:90,1:90,2:139")));
            assertEquals("V120", sent.get(sent.size() - 1));
        }
        File f = new File(a.getFilesDir(), "profile.json");
        // The saved channel keeps centre 139, range 40 to 141 and invert set.
        Rig.waitFor(() -> Rig.read(f).contains("\"centerDeg\":139,\"minDeg\":40,\"maxDeg\":141,\"invert\":true"));
    }

    private static View open(MainActivity a, Board b) {
        int n = b.receivedLines().size();
        Rig.find(((ViewGroup) a.findViewById(R.id.channel_rows)).getChildAt(2), "Calibrate").performClick();
        // Using equals rather than contains proves that opening sends nothing but these two lines.
        Rig.waitFor(() -> Rig.since(b, n).equals(List.of("L2:0:180", "V0")));
        return Rig.dialog().getWindow().getDecorView();
    }
}
