package com.pririto.robotctl.motion;

import static org.junit.Assert.assertEquals;

import com.pririto.robotctl.model.Clip;

import org.junit.Test;

import java.util.Map;

public class ClipSamplerTest {
    @Test public void loopBlendsAcrossTheSeamElseTheEndKeysAreHeld() {
        Clip c = new Clip("c", "c");
        c.duration = 4;
        c.keys.add(new Clip.Key(3.0));   // out of time order on purpose
        c.keys.add(new Clip.Key(0.5));
        c.keys.get(0).pose.put("a", 30.0);
        c.keys.get(1).pose.put("a", 10.0);
        c.keys.get(1).pose.put("b", 8.0);   // absent from the 3.0 key: 0 there
        // 3.5 s: a third of the way from the 3.0 key to the 0.5 key one cycle on (4.5), eased to 7/27
        assertEquals(30 - 20 * 7 / 27.0, ClipSampler.sample(c, 3.5).get("a"), 1e-9);
        assertEquals(8 * 7 / 27.0, ClipSampler.sample(c, 3.5).get("b"), 1e-9);
        // 0.25 s (also 4.25 and -3.75): 5/6 of the way from the 3.0 key one cycle back (-1.0), eased to 25/27
        for (double t : new double[]{0.25, 4.25, -3.75}) assertEquals(30 - 20 * 25 / 27.0, ClipSampler.sample(c, t).get("a"), 1e-9);
        assertEquals(ClipSampler.sample(c, 0).get("a"), ClipSampler.sample(c, 4 - 1e-9).get("a"), 1e-6);   // no jump at the seam

        c.loop = false;
        assertEquals(Map.of("a", 30.0, "b", 0.0), ClipSampler.sample(c, 3.5));
        assertEquals(Map.of("a", 10.0, "b", 8.0), ClipSampler.sample(c, 0.1));
    }
}
