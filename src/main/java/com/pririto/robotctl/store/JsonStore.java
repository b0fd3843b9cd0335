/*
 * Keeps the robot profile, poses, user clips and voice settings in memory and mirrors each one to
 * its own JSON file in the app's private files directory. The constructor loads every file once.
 * It falls back to a default profile, or keeps empty lists and a fresh voice config, when a file
 * is missing, unreadable or fails to convert. Public methods are synchronized on the store. Each
 * mutation updates memory first, then serializes under the lock and hands the text to a
 * single-thread executor that writes a temporary file and renames it over the target, so disk
 * writes run in submission order. Bundled presets are merged in on read.
 */
package com.pririto.robotctl.store;

import android.content.Context;
import android.util.Log;

import com.pririto.robotctl.model.Clip;
import com.pririto.robotctl.model.Pose;
import com.pririto.robotctl.model.Presets;
import com.pririto.robotctl.model.Profile;
import com.pririto.robotctl.model.VoiceConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Tiny private JSON file store. Writes go through a single background thread and a
 * temp-file rename. Reads happen once at startup and are cached in memory.
 */
public final class JsonStore {
    private static final String TAG = "JsonStore";
    private final File dir;
    /**
     * The one worker thread runs every file write, so writes never overlap and land in the order
     * they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Not null once the constructor finishes: it is either loaded from disk or set by
     * defaultProfile().
     */
    private Profile profile;
    /**
     * These stay at their empty defaults when the matching file is missing or fails to load.
     */
    private List<Pose> poses = new ArrayList<>();
    private List<Clip> clips = new ArrayList<>();
    private VoiceConfig voice = new VoiceConfig();

    public JsonStore(Context context) {
        // An unreadable file yields null, like a missing one, and falls back to a default. A
        // conversion error jumps to that file's catch, which keeps its default and goes on with
        // the remaining files.
        this.dir = context.getFilesDir();
        try {
            JSONObject p = read("profile.json");
            // If Json.profile throws, the assignment never happens and profile is still null when
            // the catch runs.
            profile = p != null ? Json.profile(p) : defaultProfile();
        } catch (Exception e) {
            Log.w(TAG, "corrupt profile.json, using the default", e);
            // The null check lets a profile that did get assigned survive.
            if (profile == null) profile = defaultProfile();
        }
        try {
            JSONObject po = read("poses.json");
            if (po != null) poses = Json.poses(po);
        } catch (Exception e) {
            Log.w(TAG, "corrupt poses.json", e);
        }
        try {
            JSONObject c = read("clips.json");
            if (c != null) clips = Json.clips(c);
        } catch (Exception e) {
            Log.w(TAG, "corrupt clips.json", e);
        }
        try {
            JSONObject v = read("voice.json");
            if (v != null) voice = Json.voice(v);
        } catch (Exception e) {
            Log.w(TAG, "corrupt voice.json", e);
        }
    }

    /** Default custom profile used when nothing has been stored yet. */
    private static Profile defaultProfile() {
        Profile p = Profile.custom(16);
        p.name = "My robot";
        return p;
    }

    /**
     * Returns a copy, so callers can edit the result without touching the cached profile;
     * saveProfile copies again on the way in.
     */
    public synchronized Profile profile() {
        return profile.copy();
    }

    public synchronized void saveProfile(Profile p) {
        profile = p.copy();
        try {
            write("profile.json", Json.profile(profile));
        } catch (Exception e) {
            Log.e(TAG, "saveProfile", e);
        }
    }

    /**
     * The list is new, but its elements are the cached Pose objects themselves.
     */
    public synchronized List<Pose> poses() {
        return new ArrayList<>(poses);
    }

    /**
     * Linear scan that returns the first pose with a matching id, or null when none matches.
     */
    public synchronized Pose pose(String id) {
        for (Pose pose : poses) if (pose.id.equals(id)) return pose;
        return null;
    }

    /**
     * An existing entry with the same id is replaced at its current position; otherwise the pose
     * is appended. Either way the whole list is rewritten to poses.json.
     */
    public synchronized void upsertPose(Pose pose) {
        for (int i = 0; i < poses.size(); i++) {
            if (poses.get(i).id.equals(pose.id)) {
                poses.set(i, pose);
                persistPoses();
                return;
            }
        }
        poses.add(pose);
        persistPoses();
    }

    public synchronized void deletePose(String id) {
        // Removes every entry with this id; the file is rewritten even when nothing matched.
        poses.removeIf(p -> p.id.equals(id));
        persistPoses();
    }

    private void persistPoses() {
        try {
            // Callers hold the store lock, so the list is serialized before another thread can
            // change it; only the resulting text reaches the writer thread.
            write("poses.json", Json.poses(poses));
        } catch (Exception e) {
            Log.e(TAG, "persistPoses", e);
        }
    }

    /** User-created animations only. */
    public synchronized List<Clip> userClips() {
        return new ArrayList<>(clips);
    }

    /** Presets + user animations. */
    public synchronized List<Clip> allClips() {
        // Presets come first, so any lookup over this list finds a preset before a user clip.
        List<Clip> all = new ArrayList<>(Presets.ALL);
        all.addAll(clips);
        return all;
    }

    public synchronized Clip clip(String id) {
        // Presets are checked first, so a user clip that shares a preset's id is never returned by
        // this method.
        Clip preset = Presets.byId(id);
        if (preset != null) return preset;
        for (Clip clip : clips) if (clip.id.equals(id)) return clip;
        return null;
    }

    /** Case-insensitive name lookup across presets and user clips. */
    public synchronized Clip clipByName(String name) {
        // Returns the first match, presets first: with a preset "Wave" and a user clip "wave",
        // asking for "WAVE" returns the preset.
        for (Clip clip : allClips()) {
            if (clip.name.equalsIgnoreCase(name)) return clip;
        }
        return null;
    }

    public synchronized void upsertClip(Clip clip) {
        if (clip.preset) return; // never shadow bundled presets
        for (int i = 0; i < clips.size(); i++) {
            if (clips.get(i).id.equals(clip.id)) {
                clips.set(i, clip);
                persistClips();
                return;
            }
        }
        clips.add(clip);
        persistClips();
    }

    public synchronized void deleteClip(String id) {
        clips.removeIf(c -> c.id.equals(id));
        persistClips();
    }

    private void persistClips() {
        try {
            write("clips.json", Json.clips(clips));
        } catch (Exception e) {
            Log.e(TAG, "persistClips", e);
        }
    }

    public synchronized VoiceConfig voice() {
        // Returns the cached object itself, not a copy.
        return voice;
    }

    public synchronized void saveVoice(VoiceConfig v) {
        voice = v;
        try {
            write("voice.json", Json.voice(voice));
        } catch (Exception e) {
            Log.e(TAG, "saveVoice", e);
        }
    }

    /** Export profile, poses, clips and voice settings as one JSON document. */
    public synchronized String exportBundle() throws Exception {
        // toString(2) pretty-prints with two-space indentation; the current time is passed in as
        // the export moment.
        return Json.bundle(profile, poses, clips, voice, System.currentTimeMillis()).toString(2);
    }

    /** Import a bundle, replacing current data. Returns a short human summary. */
    public synchronized String importBundle(String text) throws Exception {
        // Parsing and the profile check both happen before any field is assigned, so a malformed
        // or profile-less document throws and leaves memory and files as they were.
        Json.Bundle b = Json.bundle(new JSONObject(text));
        if (b.profile == null) throw new IllegalArgumentException("no profile in file");
        profile = b.profile;
        poses = b.poses;
        clips = b.clips;
        // A bundle without voice settings keeps the current ones, which are still rewritten below.
        if (b.voice != null) voice = b.voice;
        write("profile.json", Json.profile(profile));
        write("poses.json", Json.poses(poses));
        write("clips.json", Json.clips(clips));
        write("voice.json", Json.voice(voice));
        // For example, 12 joints, 5 poses and 3 clips give "Imported 12 joints, 5 poses, 3 clips".
        return "Imported " + profile.joints.size() + " joints, " + poses.size() + " poses, "
                + clips.size() + " clips";
    }

    // --- I/O helpers ---------------------------------------------------------------

    private JSONObject read(String name) {
        // Returns null for a missing file and also for an unreadable or non-JSON one, which the
        // constructor treats alike.
        File f = new File(dir, name);
        if (!f.exists()) return null;
        try {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            return new JSONObject(text);
        } catch (Exception e) {
            Log.w(TAG, "read " + name, e);
            return null;
        }
    }

    private void write(String name, JSONObject obj) {
        // The JSON text is built on the calling thread while the lock is held; the background task
        // only ever sees the finished string.
        String text = obj.toString();
        io.submit(() -> {
            try {
                // Writing a sibling .tmp file and then renaming it with ATOMIC_MOVE means the
                // target holds either its old contents or the complete new text. If the move
                // cannot be atomic, it throws and the error is logged below.
                File tmp = new File(dir, name + ".tmp");
                Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
                Files.move(tmp.toPath(), new File(dir, name).toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                // Failures are only logged, and the in-memory data keeps the new values.
                Log.e(TAG, "write " + name, e);
            }
        });
    }
}
