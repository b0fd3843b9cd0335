/*
 * Renders a one-key clip through the app's player after installing a profile in the session. It
 * checks that the frame has one slot per logical index up to the highest joint, 255 in slots no
 * joint fills, and each joint's calibration applied.
 */
package com.pririto.robotctl.motion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pririto.robotctl.App;
import com.pririto.robotctl.model.ChannelMap;
import com.pririto.robotctl.model.Clip;
import com.pririto.robotctl.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipPlayerTest {
    /**
     * The key at time 0 poses only "ch2", the joint built by ChannelMap.custom(2).
     */
    private static int[] frame(Profile p, double a) {
        App.get().session().setProfile(p);
        Clip c = new Clip("c", "c");
        c.keys.add(new Clip.Key(0));
        c.keys.get(0).pose.put("ch2", a);
        return App.get().player().frame(c, 0);
    }

    @Test public void frameHasOneSlotPerLogicalIndexThroughTheCalibration() {
        Profile p = new Profile();
        ChannelMap m = ChannelMap.custom(2);
        m.centerDeg = 100;
        m.invert = true;
        m.minDeg = 60;
        m.maxDeg = 170;
        p.joints.add(m);
        p.joints.add(ChannelMap.custom(5));   // not in the clip: its centre
        // 30° inverted about centre 100 gives 70, inside 60..170; slot 5 gets its centre 90; there
        // are six slots because the highest index is 5.
        assertArrayEquals(new int[]{255, 255, 70, 255, 255, 90}, frame(p, 30));
        p.joints.add(ChannelMap.custom(40));  // board 2: past the 32-slot frame
        int[] f = frame(p, -80);              // inverted 100 + 80 = 180, held at max 170
        assertEquals(32, f.length);
        assertEquals(170, f[2]);
        assertArrayEquals(new int[]{255}, frame(new Profile(), 0));
    }
}
