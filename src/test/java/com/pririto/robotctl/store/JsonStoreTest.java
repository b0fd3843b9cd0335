/*
 * Exercises JsonStore, which holds the profile, poses, user clips and voice settings, writes
 * poses.json, clips.json and voice.json on its own thread, and imports and exports whole bundles.
 * Because writes are queued, the tests that read back from disk poll freshly built stores until
 * the data appears. dump serializes all four parts through Json, so one string compare covers
 * every field.
 */
package com.pririto.robotctl.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pririto.robotctl.model.ChannelMap;
import com.pririto.robotctl.model.Clip;
import com.pririto.robotctl.model.Pose;
import com.pririto.robotctl.model.Presets;
import com.pririto.robotctl.model.Profile;
import com.pririto.robotctl.model.VoiceConfig;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static String dump(Profile p, List<Pose> poses, List<Clip> clips, VoiceConfig v) throws JSONException {
        return Json.profile(p) + "\n" + Json.poses(poses) + "\n" + Json.clips(clips) + "\n" + Json.voice(v);
    }

    private static String dump(JsonStore s) throws JSONException {
        return dump(s.profile(), s.poses(), s.userClips(), s.voice());
    }

    @Test public void bundleRoundTripsEveryFieldThroughImportAndDisk() throws Exception {
        // robotMaker(true) yields 17 joints here, and joint 16 gets a non-default value in every
        // field.
        Profile p = Profile.robotMaker(true);
        p.name = "Bolt"; p.speedDegPerSec = 60; p.btBaud = 38400; p.btRx = 4; p.btTx = 5;
        ChannelMap j = p.joints.get(16);
        j.centerDeg = 80; j.minDeg = 10; j.maxDeg = 170; j.invert = true; j.servoId = "sg90";
        Pose pose = new Pose("p1", "Wave");
        pose.deg.put("shRx", -30);
        Clip c = new Clip("c1", "Nod");
        c.duration = 1.5; c.loop = false;
        c.keys.add(new Clip.Key(0.5));
        c.keys.get(0).pose.put("headX", 12.5);
        VoiceConfig v = new VoiceConfig();
        v.lang = "de"; v.tts = false; v.stepDeg = 5; v.preferOffline = true;
        v.phrases.add(new VoiceConfig.UserPhrase("hello", "clip", "c1", "Nod"));
        String want = dump(p, List.of(pose), List.of(c), v);

        JsonStore a = new JsonStore(ctx);
        // The summary counts joints, poses and clips, and the store's state matches right after
        // the call, without waiting for the writes.
        assertEquals("Imported 17 joints, 1 poses, 1 clips",
                a.importBundle(Json.bundle(p, List.of(pose), List.of(c), v, 0).toString()));
        assertEquals(want, dump(a));
        // Queued writes land in order, voice last; then a fresh store reads the same data.
        long end = System.currentTimeMillis() + 10_000;
        JsonStore fresh;
        // Each pass builds a new store that rereads the files, for up to 10 seconds at 20 ms
        // intervals.
        while (!(fresh = new JsonStore(ctx)).voice().lang.equals("de")) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals(want, dump(fresh));
        // Exporting and then importing again changes nothing.
        fresh.importBundle(fresh.exportBundle());
        assertEquals(want, dump(fresh));
    }

    @Test public void badBundlesLeaveTheDataAsItWas() throws Exception {
        JsonStore s = new JsonStore(ctx);
        String before = dump(s);
        // A joint without a jointId fails, and so does a pose angle given as a string.
        assertThrows(JSONException.class, () -> s.importBundle("{\"profile\":{\"joints\":[{\"label\":\"no id\"}]}}"));
        assertThrows(JSONException.class, () -> s.importBundle(
                "{\"profile\":{},\"poses\":{\"poses\":[{\"deg\":{\"a\":\"x\"}}]}}"));
        // Both failed imports leave every part of the store unchanged.
        assertEquals(before, dump(s));

        // Without a voice section the voice settings stay; a bare profile gets the defaults, boards clamped.
        VoiceConfig v = new VoiceConfig();
        v.lang = "fr";
        s.saveVoice(v);
        // Worked values: boards 5 comes back as 2, the missing btBaud as 9600, the missing label
        // as the jointId "a" and the empty side as 'C'.
        assertEquals("Imported 1 joints, 0 poses, 0 clips",
                s.importBundle("{\"profile\":{\"boards\":5,\"joints\":[{\"jointId\":\"a\",\"side\":\"\"}]}}"));
        assertEquals("fr", s.voice().lang);
        Profile p = s.profile();
        assertEquals(2, p.boards);
        assertEquals(9600, p.btBaud);
        assertEquals("a", p.joints.get(0).label);
        assertEquals('C', p.joints.get(0).side);
    }

    @Test public void aBadPosesFileLeavesClipsAndVoiceLoaded() throws Exception {
        Clip c = new Clip("c-1", "Nod");
        VoiceConfig v = new VoiceConfig();
        v.lang = "de";
        java.nio.file.Path dir = ctx.getFilesDir().toPath();
        // The files are written before the store is built, so its constructor loads them; the bad
        // poses file leaves poses empty while clips and voice still load from their own files.
        java.nio.file.Files.writeString(dir.resolve("poses.json"), "{\"poses\":[{\"deg\":{\"a\":\"x\"}}]}");
        java.nio.file.Files.writeString(dir.resolve("clips.json"), Json.clips(List.of(c)).toString());
        java.nio.file.Files.writeString(dir.resolve("voice.json"), Json.voice(v).toString());
        JsonStore s = new JsonStore(ctx);
        assertTrue(s.poses().isEmpty());
        assertEquals("Nod", s.clip("c-1").name);
        assertEquals("de", s.voice().lang);
    }

    @Test public void posesAndUserClipsRoundTripThroughTheirFiles() throws Exception {
        JsonStore s = new JsonStore(RuntimeEnvironment.getApplication());
        Pose p = new Pose("p-1", "Stand");
        p.deg.put("b", 45);
        p.deg.put("a", 90);
        // Upserting an existing id replaces the entry, so one pose named Stand remains.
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
        // r == s forces at least one fresh store, and the loop waits up to about 5 s for a fresh
        // store that sees both a user clip and a pose.
        for (int n = 0; n < 500 && (r == s || r.userClips().isEmpty() || r.poses().isEmpty()); n++) {
            Thread.sleep(10);   // files are written on the store's own thread
            r = new JsonStore(RuntimeEnvironment.getApplication());
        }
        assertEquals(1, r.poses().size());
        assertEquals("Stand", r.pose("p-1").name);
        // The angles keep insertion order, b before a, rather than sorted order.
        assertEquals(List.of(Map.entry("b", 45), Map.entry("a", 90)), List.copyOf(r.pose("p-1").deg.entrySet()));
        // Only c-1 comes back, with preset false.
        assertEquals(1, r.userClips().size());
        Clip rc = r.clip("c-1");
        assertEquals("Nod 1.5 false false", rc.name + " " + rc.duration + " " + rc.loop + " " + rc.preset);
        assertEquals(0.75, rc.keys.get(0).t, 0);
        assertEquals(Map.of("a", -12.5), rc.keys.get(0).pose);
    }
}
