/*
 * Converts the profile, poses, clips and voice settings to org.json objects and back. Each writer
 * has a matching reader built on a fresh model object, using opt* lookups so a missing key keeps a
 * default. The readers never check "version". The bundle writer nests each section writer's object
 * under its own key, and the bundle reader hands each present section to the same section reader,
 * so one format serves both single-section and whole-library files.
 */
package com.pririto.robotctl.store;

import com.pririto.robotctl.model.ChannelMap;
import com.pririto.robotctl.model.Clip;
import com.pririto.robotctl.model.Pose;
import com.pririto.robotctl.model.Profile;
import com.pririto.robotctl.model.VoiceConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serialising the library — profile, poses, clips, voice phrases — to and from JSON.
 *
 * <p>Per-class ({@code profile} / {@code poses} / {@code clips} / {@code voice}) as well as the
 * whole-library {@code bundle}:
 *
 * <pre>
 *   { "version": 1, "app": …, "exportedAt": <ms>, "profile": … , "poses": … , "clips": … , "voice": … }
 * </pre>
 */
public final class Json {

    private Json() {}

    /** Export format version. */
    public static final int FORMAT_VERSION = 1;

    // ── profile ─────────────────────────────────────────────────────────────

    public static JSONObject profile(Profile p) throws JSONException {
        JSONObject o = new JSONObject();
        // Written for the file format only; profile(JSONObject) does not read it back.
        o.put("version", FORMAT_VERSION);
        o.put("name", p.name);
        o.put("speedDegPerSec", p.speedDegPerSec);
        JSONObject bt = new JSONObject();
        bt.put("baud", p.btBaud);
        bt.put("rxPin", p.btRx);
        bt.put("txPin", p.btTx);
        o.put("bt", bt);
        o.put("boards", p.boards);
        JSONArray joints = new JSONArray();
        for (ChannelMap m : p.joints) joints.put(channel(m));
        o.put("joints", joints);
        return o;
    }

    /**
     * Starts from a new Profile so any absent key keeps that object's default; the bt pin and baud
     * values apply only when a "bt" object is present.
     */
    public static Profile profile(JSONObject o) throws JSONException {
        Profile p = new Profile();
        p.name = o.optString("name", p.name);
        p.speedDegPerSec = o.optInt("speedDegPerSec", p.speedDegPerSec);
        JSONObject bt = o.optJSONObject("bt");
        if (bt != null) {
            p.btBaud = bt.optInt("baud", p.btBaud);
            p.btRx = bt.optInt("rxPin", p.btRx);
            p.btTx = bt.optInt("txPin", p.btTx);
        }
        // Boards are clamped to 1–2 and default to 1 rather than to the Profile default, so 5
        // reads as 2 and 0 reads as 1.
        p.boards = Math.max(1, Math.min(2, o.optInt("boards", 1)));
        JSONArray joints = o.optJSONArray("joints");
        if (joints != null) {
            for (int i = 0; i < joints.length(); i++) {
                // getJSONObject throws if an element isn't an object, which aborts the whole
                // profile read.
                p.joints.add(channel(joints.getJSONObject(i)));
            }
        }
        return p;
    }

    public static JSONObject channel(ChannelMap m) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("jointId", m.jointId);
        o.put("label", m.label);
        o.put("group", m.group);
        // The side char is stored as a one-character string, and channel(JSONObject) takes its
        // first character back.
        o.put("side", String.valueOf(m.side));
        o.put("board", m.board);
        o.put("channel", m.channel);
        o.put("centerDeg", m.centerDeg);
        o.put("minDeg", m.minDeg);
        o.put("maxDeg", m.maxDeg);
        o.put("invert", m.invert);
        o.put("servo", m.servoId);
        o.put("poseMin", m.poseMin);
        o.put("poseMax", m.poseMax);
        return o;
    }

    public static ChannelMap channel(JSONObject o) throws JSONException {
        ChannelMap m = new ChannelMap();
        // jointId is the only required key; getString throws JSONException when it is absent.
        m.jointId = o.getString("jointId");
        // A missing label falls back to the jointId just read.
        m.label = o.optString("label", m.jointId);
        m.group = o.optString("group", "Custom");
        String side = o.optString("side", "C");
        // Both a missing and an empty side map to 'C'.
        m.side = side.isEmpty() ? 'C' : side.charAt(0);
        m.board = o.optInt("board", 0);
        m.channel = o.optInt("channel", 0);
        m.centerDeg = o.optInt("centerDeg", 90);
        m.minDeg = o.optInt("minDeg", 0);
        m.maxDeg = o.optInt("maxDeg", 180);
        m.invert = o.optBoolean("invert", false);
        // A missing servo keeps the ChannelMap's own servoId.
        m.servoId = o.optString("servo", m.servoId);
        // Without stored values the pose range defaults to -90..90, separate from the 0..180 servo
        // limits above.
        m.poseMin = o.optInt("poseMin", -90);
        m.poseMax = o.optInt("poseMax", 90);
        return m;
    }

    // ── poses ───────────────────────────────────────────────────────────────

    public static JSONObject poses(List<Pose> poses) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Pose p : poses) arr.put(pose(p));
        // Same shape that poses(JSONObject) reads and that bundle nests under "poses".
        return new JSONObject().put("version", FORMAT_VERSION).put("poses", arr);
    }

    public static List<Pose> poses(JSONObject o) throws JSONException {
        List<Pose> out = new ArrayList<>();
        JSONArray arr = o.optJSONArray("poses");
        // A missing array yields an empty list, never null.
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) out.add(pose(arr.getJSONObject(i)));
        return out;
    }

    public static JSONObject pose(Pose p) throws JSONException {
        JSONObject deg = new JSONObject();
        for (String k : p.deg.keySet()) deg.put(k, p.deg.get(k));
        return new JSONObject().put("id", p.id).put("name", p.name).put("deg", deg);
    }

    public static Pose pose(JSONObject o) throws JSONException {
        // A missing id gets a freshly generated one, so imported poses without ids do not share
        // one.
        Pose p = new Pose(o.optString("id", Pose.newId()), o.optString("name", "Pose"));
        JSONObject deg = o.optJSONObject("deg");
        if (deg != null) {
            for (Iterator<String> it = deg.keys(); it.hasNext(); ) {
                String k = it.next();
                // Each value is read with getInt; one that can't be read as an int throws and
                // fails the whole pose.
                p.deg.put(k, deg.getInt(k));
            }
        }
        return p;
    }

    // ── clips ───────────────────────────────────────────────────────────────

    /** Preset clips are skipped; only user clips are exported. */
    public static JSONObject clips(List<Clip> clips) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Clip c : clips) {
            if (!c.preset) arr.put(clip(c));
        }
        return new JSONObject().put("version", FORMAT_VERSION).put("clips", arr);
    }

    public static List<Clip> clips(JSONObject o) throws JSONException {
        List<Clip> out = new ArrayList<>();
        JSONArray arr = o.optJSONArray("clips");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) out.add(clip(arr.getJSONObject(i)));
        return out;
    }

    public static JSONObject clip(Clip c) throws JSONException {
        JSONArray keys = new JSONArray();
        for (Clip.Key k : c.keys) {
            JSONObject pose = new JSONObject();
            for (String j : k.pose.keySet()) pose.put(j, k.pose.get(j));
            // Each key becomes {"t": time, "pose": {joint: value}}, the shape clip(JSONObject)
            // reads back.
            keys.put(new JSONObject().put("t", k.t).put("pose", pose));
        }
        return new JSONObject()
                .put("id", c.id).put("name", c.name)
                .put("duration", c.duration).put("loop", c.loop)
                .put("keys", keys);
    }

    public static Clip clip(JSONObject o) throws JSONException {
        // Defaults for a bare object: a new id, name "Clip", duration 2.0 and looping on.
        Clip c = new Clip(o.optString("id", Clip.newId()), o.optString("name", "Clip"));
        c.duration = o.optDouble("duration", 2.0);
        c.loop = o.optBoolean("loop", true);
        JSONArray keys = o.optJSONArray("keys");
        if (keys != null) {
            for (int i = 0; i < keys.length(); i++) {
                JSONObject ko = keys.getJSONObject(i);
                // A key without "t" is placed at time 0.
                Clip.Key k = new Clip.Key(ko.optDouble("t", 0));
                JSONObject pose = ko.optJSONObject("pose");
                if (pose != null) {
                    for (Iterator<String> it = pose.keys(); it.hasNext(); ) {
                        String j = it.next();
                        k.pose.put(j, pose.getDouble(j));
                    }
                }
                // Keys are kept in array order; nothing here sorts them by t.
                c.keys.add(k);
            }
        }
        return c;
    }

    // ── voice ───────────────────────────────────────────────────────────────

    public static JSONObject voice(VoiceConfig v) throws JSONException {
        JSONArray phrases = new JSONArray();
        for (VoiceConfig.UserPhrase p : v.phrases) {
            phrases.put(new JSONObject()
                    .put("say", p.say).put("type", p.actionType)
                    .put("refId", p.refId).put("refName", p.refName == null ? "" : p.refName));
        }
        return new JSONObject()
                .put("version", FORMAT_VERSION)
                .put("lang", v.lang).put("tts", v.tts)
                .put("stepDeg", v.stepDeg).put("preferOffline", v.preferOffline)
                .put("phrases", phrases);
    }

    public static VoiceConfig voice(JSONObject o) throws JSONException {
        VoiceConfig v = new VoiceConfig();
        v.lang = o.optString("lang", "");
        v.tts = o.optBoolean("tts", true);
        v.stepDeg = o.optInt("stepDeg", 15);
        v.preferOffline = o.optBoolean("preferOffline", false);
        JSONArray phrases = o.optJSONArray("phrases");
        if (phrases != null) {
            for (int i = 0; i < phrases.length(); i++) {
                JSONObject p = phrases.getJSONObject(i);
                // Every phrase field has a default, with the action type falling back to "pose".
                v.phrases.add(new VoiceConfig.UserPhrase(
                        p.optString("say", ""), p.optString("type", "pose"),
                        p.optString("refId", ""), p.optString("refName", "")));
            }
        }
        return v;
    }

    // ── whole-library bundle ────────────────────────────────────────────────

    public static JSONObject bundle(Profile profile, List<Pose> userPoses, List<Clip> userClips,
                                    VoiceConfig voice, long exportedAt) throws JSONException {
        // app and exportedAt are written for the file but bundle(JSONObject) does not read them.
        return new JSONObject()
                .put("version", FORMAT_VERSION)
                .put("app", "humanoid-robot-controller")
                .put("exportedAt", exportedAt)
                .put("profile", profile(profile))
                .put("poses", poses(userPoses))
                .put("clips", clips(userClips))
                .put("voice", voice(voice));
    }

    /** The parsed sections of a bundle. Missing sections stay null (profile, voice) or empty (poses, clips). */
    public static final class Bundle {
        public Profile profile;
        public List<Pose> poses = new ArrayList<>();
        public List<Clip> clips = new ArrayList<>();
        public VoiceConfig voice;
    }

    /**
     * A section is read only when present as a JSON object; otherwise the Bundle keeps null for
     * profile and voice and empty lists for poses and clips.
     */
    public static Bundle bundle(JSONObject o) throws JSONException {
        Bundle b = new Bundle();
        JSONObject p = o.optJSONObject("profile");
        if (p != null) b.profile = profile(p);
        JSONObject poses = o.optJSONObject("poses");
        if (poses != null) b.poses = poses(poses);
        JSONObject clips = o.optJSONObject("clips");
        if (clips != null) b.clips = clips(clips);
        JSONObject voice = o.optJSONObject("voice");
        if (voice != null) b.voice = voice(voice);
        return b;
    }
}
