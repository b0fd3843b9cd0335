package com.pririto.robotctl.store;

import static org.junit.Assert.*;

import com.pririto.robotctl.model.Clip;
import com.pririto.robotctl.model.Pose;
import com.pririto.robotctl.model.Presets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonStoreTest {
    @Test public void posesAndUserClipsRoundTripThroughTheirFiles() throws Exception {
        JsonStore s = new JsonStore(RuntimeEnvironment.getApplication());
        Pose p = new Pose("p-1", "Stand");
        p.deg.put("b", 45);
        p.deg.put("a", 90);
        s.upsertPose(new Pose("p-1", "old"));
        s.upsertPose(p);   // same id: replaces
        Clip c = new Clip("c-1", "Nod");
        c.duration = 1.5;
        c.loop = false;
        c.keys.add(new Clip.Key(0.75));
        c.keys.get(0).pose.put("a", -12.5);
        s.upsertClip(c);
        s.upsertClip(Presets.byId("preset-wave").copy());   // presets are never stored

        JsonStore r = s;
        for (int n = 0; n < 500 && (r == s || r.userClips().isEmpty() || r.poses().isEmpty()); n++) {
            Thread.sleep(10);   // files are written on the store's own thread
            r = new JsonStore(RuntimeEnvironment.getApplication());
        }
        assertEquals(1, r.poses().size());
        assertEquals("Stand", r.pose("p-1").name);
        assertEquals(List.of(Map.entry("b", 45), Map.entry("a", 90)), List.copyOf(r.pose("p-1").deg.entrySet()));
        assertEquals(1, r.userClips().size());
        Clip rc = r.clip("c-1");
        assertEquals("Nod 1.5 false false", rc.name + " " + rc.duration + " " + rc.loop + " " + rc.preset);
        assertEquals(0.75, rc.keys.get(0).t, 0);
        assertEquals(Map.of("a", -12.5), rc.keys.get(0).pose);
    }
}
