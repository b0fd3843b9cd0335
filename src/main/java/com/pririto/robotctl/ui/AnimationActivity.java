/*
 * Edits one clip as keyframes. Each key records, for every profile joint, the pose value derived
 * from the session's current target at the timeline's playhead. The robot is posed with a joint
 * spinner and a nudge slider that send single-joint commands, while scrubbing the timeline samples
 * the clip and sends a whole frame. The clip is a working copy, either of an existing user clip
 * named by the "clipId" extra or a new one, and reaches the store only when Save is confirmed.
 * Manual edits and onPause stop the shared ClipPlayer.
 */
package com.pririto.robotctl.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.slider.Slider;
import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.bt.RobotSession;
import com.pririto.robotctl.flavor.FlavorGates;
import com.pririto.robotctl.model.ChannelMap;
import com.pririto.robotctl.model.Clip;
import com.pririto.robotctl.model.Profile;
import com.pririto.robotctl.motion.Calibration;
import com.pririto.robotctl.motion.ClipPlayer;
import com.pririto.robotctl.motion.ClipSampler;
import com.pririto.robotctl.store.JsonStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The animation editor: capture keyframes from live joint poses and play them back on the
 * robot. A joint slider nudges the selected joint, Capture freezes the current pose at the
 * playhead, and the playhead auto-advances after each new key.
 */
public class AnimationActivity extends AppCompatActivity {
    private RobotSession session;
    private JsonStore store;
    private ClipPlayer player;

    private TimelineView timeline;
    private TextView info;
    private EditText durationEdit;
    private CheckBox loopBox;
    private Spinner jointSpinner;
    private Slider nudge;

    /**
     * Working copy; the stored clip changes only when saveDialog upserts a copy of this.
     */
    private Clip clip;
    /**
     * The selection is tracked by key object, because a key's index in the sorted list shifts
     * whenever times change.
     */
    private Clip.Key selectedKey;
    /**
     * Index of selectedKey in clip.sortedKeys(), or -1 when nothing is selected; syncInfo
     * recomputes it.
     */
    private int selected = -1;

    private List<ChannelMap> joints = new ArrayList<>();
    /**
     * Set while bindNudge moves the slider programmatically, so the change listener doesn't send
     * those values to the robot.
     */
    private boolean nudgeGuard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animation);
        session = App.get().session();
        store = App.get().store();
        player = App.get().player();

        String editId = getIntent().getStringExtra("clipId");
        Clip existing = editId == null ? null : store.clip(editId);
        // A preset, an unknown id or no id at all starts a new user clip, so presets are never
        // edited in place.
        if (existing != null && !existing.preset) {
            clip = existing.copy();
        } else {
            // The name is numbered from the count of saved user clips, so with two saved the new
            // clip is "Animation 3".
            clip = new Clip(Clip.newId(), "Animation " + (store.userClips().size() + 1));
            clip.duration = 2.0;
        }

        timeline = findViewById(R.id.timeline);
        info = findViewById(R.id.anim_info);
        durationEdit = findViewById(R.id.anim_duration);
        loopBox = findViewById(R.id.anim_loop);
        jointSpinner = findViewById(R.id.anim_joint);
        nudge = findViewById(R.id.anim_nudge);

        findViewById(R.id.btn_anim_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_capture).setOnClickListener(v -> capture());
        findViewById(R.id.btn_key_update).setOnClickListener(v -> updateKey());
        findViewById(R.id.btn_key_delete).setOnClickListener(v -> deleteKey());
        findViewById(R.id.btn_anim_play).setOnClickListener(v -> play());
        findViewById(R.id.btn_anim_stop).setOnClickListener(v -> player.stop());
        findViewById(R.id.btn_anim_save).setOnClickListener(v -> saveDialog());

        // Locale.ROOT keeps a dot as the decimal separator, so Double.parseDouble in applyDuration
        // can read the text back.
        durationEdit.setText(String.format(Locale.ROOT, "%.1f", clip.duration));
        loopBox.setChecked(clip.loop);
        // A typed duration takes effect when the field loses focus; capture, play and save also
        // apply it first.
        durationEdit.setOnFocusChangeListener((v, hasFocus) -> { if (!hasFocus) applyDuration(); });

        timeline.setListener(new TimelineView.Listener() {
            @Override public void onScrub(double atSeconds) {
                // Playback is stopped so the player's frames don't compete with the scrub preview.
                player.stop();
                sendFrameAt(atSeconds);
                syncInfo();
            }
            @Override public void onMarkerMoved(int index, double newSeconds) {
                // The index is ignored: the new time goes to the selected key, and syncInfo then
                // recomputes its position, since the move may reorder keys.
                if (selectedKey != null) selectedKey.t = newSeconds;
                syncInfo();
            }
            @Override public void onMarkerSelected(int index) {
                List<Clip.Key> sorted = clip.sortedKeys();
                // An index outside the sorted list clears the selection.
                selectedKey = index >= 0 && index < sorted.size() ? sorted.get(index) : null;
                selected = index;
                syncInfo();
            }
        });

        // Joint nudge wiring.
        Profile p = session.profile();
        // Snapshot of the profile's joints when the screen opens, used for the spinner labels and
        // nudge targets.
        joints = new ArrayList<>(p.joints);
        String[] labels = new String[joints.size()];
        for (int i = 0; i < joints.size(); i++) labels[i] = joints.get(i).label;
        jointSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        jointSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                bindNudge(position);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        nudge.addOnChangeListener((s, value, fromUser) -> {
            // Programmatic changes and a missing spinner selection send nothing.
            if (!fromUser || nudgeGuard) return;
            int idx = jointSpinner.getSelectedItemPosition();
            if (idx < 0 || idx >= joints.size()) return;
            player.stop();
            // The slider value is truncated to int and sent as the joint's target.
            session.setJoint(joints.get(idx).jointId, (int) value);
        });
        // Binds the first joint directly so the slider range is set before any user interaction.
        if (!joints.isEmpty()) bindNudge(0);

        player.progress.observe(this, progress -> {
            // Move the playhead only while a clip is playing.
            if (progress == null || !progress.playing || progress.clip == null) return;
            // Wrapping the player's time into the clip length keeps the playhead on the timeline
            // while looping, so t = 5.3 with duration 2.0 gives 1.3. Math.max keeps the divisor at
            // least 0.1.
            timeline.setState(keyTimes(), clip.duration,
                    progress.t % Math.max(0.1, clip.duration), selected);
        });

        syncTimeline();
        syncInfo();
    }

    @Override
    protected void onPause() {
        player.stop();
        super.onPause();
    }

    private void bindNudge(int index) {
        if (index < 0 || index >= joints.size()) return;
        ChannelMap joint = joints.get(index);
        // Sorting the limits tolerates reversed values, so min 120 and max 30 give a 30–120 range;
        // equal limits fall back to 0–180.
        int lo = Math.min(joint.minDeg, joint.maxDeg);
        int hi = Math.max(joint.minDeg, joint.maxDeg);
        if (hi <= lo) { lo = 0; hi = 180; }
        nudgeGuard = true;
        nudge.setValueFrom(lo);
        nudge.setValueTo(hi);
        // The current target is clamped into the range, because the Slider requires its value to
        // lie between valueFrom and valueTo.
        nudge.setValue(Math.max(lo, Math.min(hi, session.target(joint.jointId))));
        nudgeGuard = false;
    }

    private List<Double> keyTimes() {
        List<Double> ts = new ArrayList<>();
        for (Clip.Key k : clip.sortedKeys()) ts.add(k.t);
        return ts;
    }

    private void applyDuration() {
        try {
            // Durations below 0.2 s are raised to 0.2; unparseable text keeps the previous
            // duration.
            clip.duration = Math.max(0.2, Double.parseDouble(durationEdit.getText().toString().trim()));
        } catch (NumberFormatException ignored) { }
        // Keys past a shortened end are pulled to it, so cutting 3.0 to 2.0 moves a key at 2.6 to
        // 2.0, and several keys can end up sharing that time.
        for (Clip.Key k : clip.keys) if (k.t > clip.duration) k.t = clip.duration;
        syncTimeline();
    }

    private void syncTimeline() {
        // Keeps the current playhead and refreshes only keys, duration and selection.
        timeline.setState(keyTimes(), clip.duration, timeline.playheadTime(), selected);
    }

    private void syncInfo() {
        List<Clip.Key> sorted = clip.sortedKeys();
        // Recomputed on every call because moving or adding keys can change the sorted order.
        selected = selectedKey == null ? -1 : sorted.indexOf(selectedKey);
        String sel = selected >= 0 && selected < sorted.size()
                ? String.format(Locale.ROOT, " · key %d @ %.2fs", selected + 1, sorted.get(selected).t)
                : "";
        // For example "3 keyframes · playhead 1.00s · key 2 @ 0.50s".
        info.setText(String.format(Locale.ROOT, "%d keyframes · playhead %.2fs%s",
                sorted.size(), timeline.playheadTime(), sel));
        syncTimeline();
    }

    /** Freeze the current pose of every profile joint as a keyframe at the playhead. */
    private void capture() {
        Profile p = session.profile();
        if (p.joints.isEmpty()) {
            Toast.makeText(this, "Add joints in Setup first", Toast.LENGTH_SHORT).show();
            return;
        }
        player.stop();
        // The duration is applied first, so the new key and the auto-advance below use the
        // duration currently in the field.
        applyDuration();
        Clip.Key key = new Clip.Key(timeline.playheadTime());
        for (ChannelMap joint : p.joints) {
            // Each key stores Calibration.poseDeg of the joint's current target; sendFrameAt turns
            // sampled values back with Calibration.servoDeg.
            key.pose.put(joint.jointId, Calibration.poseDeg(joint, session.target(joint.jointId)));
        }
        clip.keys.add(key);
        selectedKey = key;
        selected = clip.sortedKeys().indexOf(key);

        // Auto-advance so the next capture records the next pose, extending the clip as needed.
        double step = 0.5;
        double next = Math.min(clip.duration, key.t + step);
        // With duration 2.0, a key at 1.8 and more than one key, next is 2.0, so the duration
        // grows to 2.5 and next becomes 2.3. A lone first key never extends the clip, and the
        // duration stops at 60 s.
        if (next >= clip.duration - 1e-6 && clip.keys.size() > 1) {
            clip.duration = Math.min(60.0, clip.duration + step);
            durationEdit.setText(String.format(Locale.ROOT, "%.1f", clip.duration));
            next = Math.min(clip.duration, key.t + step);
        }
        // Sets the playhead to next directly; syncInfo then redraws with that same playhead.
        timeline.setState(keyTimes(), clip.duration, next, selected);
        syncInfo();
        Toast.makeText(this, "Keyframe " + clip.keys.size() + " captured", Toast.LENGTH_SHORT).show();
    }

    private void updateKey() {
        if (selectedKey == null) {
            Toast.makeText(this, "Tap a keyframe diamond first", Toast.LENGTH_SHORT).show();
            return;
        }
        // Clearing first drops joints that have left the profile since the key was captured; the
        // key's time stays the same.
        selectedKey.pose.clear();
        for (ChannelMap joint : session.profile().joints) {
            selectedKey.pose.put(joint.jointId, Calibration.poseDeg(joint, session.target(joint.jointId)));
        }
        Toast.makeText(this, "Keyframe updated to the current pose", Toast.LENGTH_SHORT).show();
    }

    private void deleteKey() {
        if (selectedKey == null) {
            Toast.makeText(this, "Tap a keyframe diamond first", Toast.LENGTH_SHORT).show();
            return;
        }
        clip.keys.remove(selectedKey);
        selectedKey = null;
        selected = -1;
        syncInfo();
    }

    private void play() {
        if (clip.keys.isEmpty()) {
            Toast.makeText(this, "Capture at least one keyframe", Toast.LENGTH_SHORT).show();
            return;
        }
        applyDuration();
        // The loop checkbox is read only when playing or saving, not when toggled.
        clip.loop = loopBox.isChecked();
        if (!session.isConnected()) {
            Toast.makeText(this, "Not connected — playing anyway (nothing will move)", Toast.LENGTH_SHORT).show();
        }
        // Playback still starts without a connection, as the toast warns.
        player.play(clip, 1.0, clip.loop);
    }

    /** Push one frame at time t over the whole logical-port range (scrub preview). */
    private void sendFrameAt(double t) {
        // The scrub preview is skipped when there are no keys or no connection.
        if (clip.keys.isEmpty() || !session.isConnected()) return;
        Profile p = session.profile();
        Map<String, Double> pose = ClipSampler.sample(clip, t);
        // The frame covers logical indexes 0 through the highest one in use, clamped to between 1
        // and 32 entries, so a highest index of 9 gives 10 entries.
        int ports = Math.max(1, Math.min(32, p.maxLogicalIndex() + 1));
        int[] degrees = new int[ports];
        // Entries with no mapped joint keep the filler value 255.
        Arrays.fill(degrees, 255);
        for (ChannelMap joint : p.joints) {
            int idx = joint.logicalIndex();
            if (idx < 0 || idx >= ports) continue;
            Double d = pose.get(joint.jointId);
            // A joint missing from the sampled pose is sent as pose value 0 through servoDeg.
            degrees[idx] = Calibration.servoDeg(joint, d == null ? 0 : d);
        }
        session.sendPoseFrame(degrees);
    }

    private void saveDialog() {
        if (clip.keys.isEmpty()) {
            Toast.makeText(this, "Capture at least one keyframe", Toast.LENGTH_SHORT).show();
            return;
        }
        applyDuration();
        clip.loop = loopBox.isChecked();
        EditText name = new EditText(this);
        name.setHint("Animation name");
        name.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        name.setText(clip.name);
        new AlertDialog.Builder(this)
                .setTitle("Save animation")
                .setView(name)
                .setPositiveButton("Save", (d, w) -> {
                    String n = name.getText().toString().trim();
                    if (!n.isEmpty()) clip.name = n;
                    // Saving a copy means later edits on this screen don't change the stored clip.
                    // Saving again replaces it by id, since the working clip keeps its id.
                    store.upsertClip(clip.copy());
                    Toast.makeText(this, "Saved — it's in the Poses tab (say its name to play it by voice)", Toast.LENGTH_LONG).show();
                    FlavorGates.ads().onKeyAction(this, findViewById(R.id.ad_container));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
