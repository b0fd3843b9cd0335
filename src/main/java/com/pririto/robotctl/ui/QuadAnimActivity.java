/*
 * Lets the user pose eight servos with sliders, build a list of timed poses, and play, save, load
 * or delete that list, sending angle commands over a serial Bluetooth link whenever it is
 * connected. The sliders, the step list and playback all share the index-paired poses and
 * durations lists. They also share lastSent, the last angle sent per channel, which lets playback
 * send only the channels that changed. Playback is a Runnable that reposts itself on the main
 * looper and blends from playFrom toward each step's target over that step's duration. User
 * animations are stored as one encoded string per name in SharedPreferences, and a saved name
 * takes precedence over a premade entry from QuadAnimLibrary with the same name.
 */
package com.pririto.robotctl.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.pririto.robotctl.R;
import com.pririto.robotctl.bt.BtPermissions;
import com.pririto.robotctl.bt.BtState;
import com.pririto.robotctl.bt.Link;
import com.pririto.robotctl.bt.SppClient;
import com.pririto.robotctl.flavor.FlavorGates;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Animation composer/player for the quadruped: the 8 servos show as channel
 * sliders (they MOVE the real robot when connected). Build a sequence of posed
 * steps, name it, save it to the app's preferences, recall it from your saved
 * or the premade library, and play it back — with a time-based easing
 * interpolation so motions run at the same speed everywhere.
 */
public class QuadAnimActivity extends AppCompatActivity implements Link.Listener {

    /**
     * Every key in this preferences file is treated as an animation name by the library list, the
     * delete check and load.
     */
    private static final String PREFS = "quad_anims";
    private static final int FRAME_MS = 80;

    private TextView status;
    private EditText nameEdit;
    private LinearLayout stepsBox;
    private SppClient spp;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Both arrays are indexed by channel 0..7, in the same order as LABELS and STAND.
     */
    private final Slider[] sliders = new Slider[8];
    private final TextView[] valueViews = new TextView[8];
    private static final String[] LABELS = {"S1 FL hip", "S2 FL knee", "S3 FR hip",
            "S4 FR knee", "S5 BL hip", "S6 BL knee", "S7 BR hip", "S8 BR knee"};
    /**
     * Resting pose: left-side channels at 0 and right-side channels at 180. It is the initial
     * value of every slider, of lastSent and of playFrom.
     */
    private static final float[] STAND = {0, 0, 180, 180, 0, 0, 180, 180};
    /**
     * sendPose skips a channel in diff-only mode when its rounded angle equals the value here.
     * sendServo records a value here even while offline.
     */
    private final int[] lastSent = new int[8];
    /**
     * Set while showPose moves sliders from code, so the change listener never forwards those
     * moves to the robot, on top of fromUser being false.
     */
    private boolean sliderGuard = false;

    /**
     * Both lists always have the same length and are paired by index: each pose holds 8 angles,
     * and each duration is in ms (600 for a new step, kept within 100..5000 by the −/+ buttons).
     */
    private final List<float[]> poses = new ArrayList<>();
    private final List<Integer> durations = new ArrayList<>();
    /**
     * playStep is the index of the target pose, playFrom is the pose the current step started
     * from, and stepStart is the wall-clock ms when that step began.
     */
    private boolean playing = false, loop = false;
    private int playStep = 0;
    private float[] playFrom = STAND.clone();
    private long stepStart = 0;

    /**
     * Registered as a field initializer because the Activity Result API requires launchers to be
     * registered before the activity is started.
     */
    private final ActivityResultLauncher<String[]> btPerms = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), map -> {
                // Any denied permission, or an interrupted request's empty result, leaves the
                // screen in offline preview mode.
                if (map.isEmpty()) return;
                // Boolean.TRUE.equals also treats a null value as denied.
                for (Boolean b : map.values()) if (!Boolean.TRUE.equals(b)) return;
                autoConnect();
            });

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_quad_anim);
        status = findViewById(R.id.anim_status);
        nameEdit = findViewById(R.id.anim_name);
        stepsBox = findViewById(R.id.anim_steps);

        spp = new SppClient(this, this);
        spp.setAutoReconnect(true);

        findViewById(R.id.btn_anim_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_anim_play).setOnClickListener(v -> startPlay());
        // Stopping the frame loop first keeps a pending frame from moving the servos after the
        // stand pose has been sent.
        findViewById(R.id.btn_anim_stop).setOnClickListener(v -> { stopPlay(); sendStand(); });
        ((SwitchMaterial) findViewById(R.id.sw_anim_loop)).setOnCheckedChangeListener(
                (b, on) -> loop = on);
        findViewById(R.id.btn_anim_library).setOnClickListener(v -> libraryDialog());
        // A new step captures the current slider pose with a default duration of 600 ms.
        findViewById(R.id.btn_anim_add).setOnClickListener(v -> {
            poses.add(currentSliderPose());
            durations.add(600);
            rebuildSteps();
        });
        findViewById(R.id.btn_anim_save).setOnClickListener(v -> save());
        findViewById(R.id.btn_anim_delete).setOnClickListener(v -> {
            String name = nameEdit.getText().toString().trim();
            // Only the user preferences are checked, so a name that exists only as a premade entry
            // reports nothing to delete.
            if (name.isEmpty() || !prefs().contains(name)) {
                Toast.makeText(this, "No saved animation with that name", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only YOUR user copy is deletable. If the name matches a premade
            // entry it's also in Library — deleting here just removes your
            // saved override so the premade baseline comes back.
            boolean resetsToPremade =
                    com.pririto.robotctl.quad.QuadAnimLibrary.all().containsKey(name);
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setMessage("Delete your saved \"" + name + "\"?"
                            + (resetsToPremade
                               ? " The premade version comes back." : ""))
                    .setPositiveButton("Delete", (d, w) -> {
                        prefs().edit().remove(name).apply();
                        Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
        findViewById(R.id.btn_anim_stand).setOnClickListener(v -> {
            showPose(STAND);
            sendPose(STAND, false);
        });

        LinearLayout sliderBox = findViewById(R.id.anim_sliders);
        // Builds one row per channel: a label, a slider from 0 to 180 in 1-degree steps, and a
        // monospaced readout.
        for (int i = 0; i < 8; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(this);
            label.setText(LABELS[i]);
            label.setTextSize(12f);
            // Converts 78 dp to pixels so that every label has the same width and the sliders line
            // up.
            label.setWidth((int) (78 * getResources().getDisplayMetrics().density));
            row.addView(label);
            Slider sl = new Slider(this);
            sl.setValueFrom(0);
            sl.setValueTo(180);
            sl.setStepSize(1);
            sl.setValue(STAND[i]);
            sl.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView val = new TextView(this);
            val.setText(String.format(Locale.ROOT, "%3d°", (int) STAND[i]));
            val.setTextSize(12f);
            val.setTypeface(android.graphics.Typeface.MONOSPACE);
            final int idx = i;
            // The readout follows every change, including ones made from code, but only user drags
            // reach the robot. A drag during playback stops it so the drag and the playback don't
            // fight over the servo.
            sl.addOnChangeListener((slider, value, fromUser) -> {
                val.setText(String.format(Locale.ROOT, "%3d°", (int) value));
                if (!fromUser || sliderGuard) return;
                if (playing) stopPlay();
                sendServo(idx, (int) value);
            });
            row.addView(sl);
            row.addView(val);
            sliders[i] = sl;
            valueViews[i] = val;
            sliderBox.addView(row);
            // Starting lastSent at the stand pose means the first diff-only send is measured
            // against that pose.
            lastSent[i] = (int) STAND[i];
        }

        rebuildSteps();
        // Connects right away if all permissions are held. Otherwise it requests them, and the
        // btPerms callback connects only if every one was granted.
        withBt(this::autoConnect);
    }

    // ---- BT plumbing ----
    private void withBt(Runnable ok) {
        // If even one permission is missing, the whole required set is requested.
        String[] required = BtPermissions.required();
        boolean granted = true;
        for (String p : required)
            if (ContextCompat.checkSelfPermission(this, p)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) granted = false;
        if (granted) { ok.run(); } else btPerms.launch(required);
    }

    private void autoConnect() {
        // Prefers the bonded device whose address matches "lastMac" in the "quad" preferences.
        // Failing that, it picks a bonded device whose upper-cased name contains HC-05 or HC-06 or
        // starts with HC, and the last such device in bonded order wins.
        if (spp.isConnected()) return;
        java.util.List<android.bluetooth.BluetoothDevice> bonded = spp.bondedDevices();
        android.content.SharedPreferences p = getSharedPreferences("quad", MODE_PRIVATE);
        String last = p.getString("lastMac", null);
        android.bluetooth.BluetoothDevice pick = null;
        for (android.bluetooth.BluetoothDevice d : bonded)
            if (d.getAddress().equals(last)) pick = d;
        if (pick == null) for (android.bluetooth.BluetoothDevice d : bonded) {
            String n = SppClient.nameOf(d).toUpperCase(Locale.ROOT);
            if (n.contains("HC-05") || n.contains("HC-06") || n.startsWith("HC")) pick = d;
        }
        if (pick == null) {
            status.setText("Not connected — sliders preview only. Pair/connect once on the Quadruped screen.");
            return;
        }
        spp.connect(pick);
    }

    /**
     * Every link state message replaces the status text, and incoming lines are ignored.
     */
    @Override public void onState(Link l, BtState st, String msg) { status.setText(msg); }
    @Override public void onLine(Link l, String line) { }

    /**
     * Each command is "P", the channel digit and a zero-padded three-digit angle; for example,
     * channel 2 at 45° becomes "P2045".
     */
    private void sendServo(int i, int val) {
        lastSent[i] = val;
        if (!spp.isConnected()) return;
        spp.send(String.format(Locale.ROOT, "P%d%03d", i, val).getBytes());
    }

    /**
     * Angles are rounded, and all commands are joined into a single send. With diffOnly, unchanged
     * channels are skipped: if lastSent is 90, then 90.4 rounds to 90 and is skipped. When offline
     * it returns before lastSent is touched.
     */
    private void sendPose(float[] targ, boolean diffOnly) {
        if (!spp.isConnected()) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            int angle = Math.round(targ[i]);
            if (diffOnly && angle == lastSent[i]) continue;
            lastSent[i] = angle;
            sb.append(String.format(Locale.ROOT, "P%d%03d", i, angle));
        }
        if (sb.length() > 0) spp.send(sb.toString().getBytes());
    }

    private void sendStand() {
        showPose(STAND);
        sendPose(STAND, false);
        // The 'S' byte follows the explicit stand angles.
        if (spp.isConnected()) spp.send(new byte[]{'S'});
    }

    private float[] currentSliderPose() {
        float[] p = new float[8];
        for (int i = 0; i < 8; i++) p[i] = sliders[i].getValue();
        return p;
    }

    private void showPose(float[] p) {
        sliderGuard = true;
        // Rounds to whole degrees to match the sliders' 1-degree step size.
        for (int i = 0; i < 8; i++) sliders[i].setValue(Math.round(p[i]));
        sliderGuard = false;
    }

    // ---- playback: small TIME-BASED steps + smoothstep easing so a slider
    // move glides instead of snapping, at the same speed on every phone ----
    private void startPlay() {
        if (poses.isEmpty()) {
            Toast.makeText(this, "No steps — add poses with ➕ or load one from the 📚 Library",
                    Toast.LENGTH_LONG).show();
            return;
        }
        playing = true;
        playStep = 0;
        // Playback starts from wherever the sliders are, so the first step glides from the current
        // pose instead of jumping.
        playFrom = currentSliderPose();
        stepStart = System.currentTimeMillis();
        // Removing any pending frame first keeps a second press of play from running two loops at
        // once.
        main.removeCallbacks(frame);
        main.post(frame);
        if (!spp.isConnected()) status.setText("Previewing offline (not connected)");
    }

    private void stopPlay() {
        playing = false;
        main.removeCallbacks(frame);
    }

    private final Runnable frame = new Runnable() {
        @Override public void run() {
            if (!playing) return;
            float[] targ = poses.get(playStep);
            int dur = durations.get(playStep);
            // u is the elapsed fraction of the step, clamped to 1, and Math.max guards against
            // dividing by zero. With dur 600 and 150 ms elapsed, u = 0.25 and eased = 0.0625 × 2.5
            // = 0.15625; at 300 ms, u = 0.5 and eased = 0.5.
            float u = Math.min(1f, (System.currentTimeMillis() - stepStart)
                    / (float) Math.max(1, dur));
            float eased = u * u * (3f - 2f * u);   // smoothstep
            float[] cur = new float[8];
            // Blends each channel linearly by the eased fraction: going from 0 to 180 with eased
            // 0.5 gives 90.
            for (int i = 0; i < 8; i++) cur[i] = playFrom[i] + (targ[i] - playFrom[i]) * eased;
            showPose(cur);
            sendPose(cur, true);
            // Because u is clamped, a late frame lands exactly on the target, so the next step
            // starts from that target.
            if (u >= 1f) {
                playStep++;
                // Without loop, playback stops after the final pose is shown. With loop, it wraps
                // to step 0 and glides from the last pose to the first.
                if (playStep >= poses.size()) {
                    if (!loop) { stopPlay(); return; }
                    playStep = 0;
                }
                playFrom = cur;
                stepStart = System.currentTimeMillis();
            }
            // Progress comes from the clock rather than from a frame count, so delayed frames
            // catch up instead of slowing the motion.
            main.postDelayed(this, FRAME_MS);   // ~12.5 fps
        }
    };

    // ---- step list UI (stable indices captured per row) ----
    private void rebuildSteps() {
        // The whole list is rebuilt on every change, so each row's captured idx always matches the
        // current lists.
        stepsBox.removeAllViews();
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < poses.size(); i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = (int) (2 * dp);
            row.setPadding(0, pad, 0, pad);

            TextView t = new TextView(this);
            t.setText("Step " + (i + 1) + " · " + durations.get(i) + " ms");
            t.setTextSize(14f);
            t.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            final int idx = i;
            // Tapping a step stops playback, then shows that step's pose and sends all eight
            // channels.
            t.setOnClickListener(v -> { stopPlay(); showPose(poses.get(idx)); sendPose(poses.get(idx), false); });
            row.addView(t);

            row.addView(smallBtn("−", v -> {
                // Changes the duration in 100 ms steps within 100..5000; for example, a loaded 150
                // becomes 100, not 50.
                durations.set(idx, Math.max(100, durations.get(idx) - 100));
                rebuildSteps();
            }));
            row.addView(smallBtn("+", v -> {
                durations.set(idx, Math.min(5000, durations.get(idx) + 100));
                rebuildSteps();
            }));
            // No rebuild is needed here because the row text shows only the duration, which stays
            // the same.
            row.addView(smallBtn("↻", v -> {     // replace with current sliders
                poses.set(idx, currentSliderPose());
                Toast.makeText(this, "Step " + (idx + 1) + " replaced with the current pose",
                        Toast.LENGTH_SHORT).show();
            }));
            // idx is an int, so durations.remove(idx) removes by index, not by value. poses and
            // durations stay paired.
            // Playback stops when the step it would play next is gone.
            row.addView(smallBtn("✕", v -> { poses.remove(idx); durations.remove(idx);
                if (playStep >= poses.size()) stopPlay(); rebuildSteps(); }));
            stepsBox.addView(row);
        }
        // The hint is always added as the last child, after any step rows.
        TextView hint = new TextView(this);
        hint.setTextSize(11f);
        hint.setTextColor(0xFF6B7280);
        hint.setText(poses.isEmpty()
               ? "No steps yet. Pose the robot with the sliders, then ➕ Add step. "
                 + "Or load one of the 100 premade animations from 📚 Library."
               : "Tap a step to load its pose · −/+ change its duration · "
                 + "↻ replaces it with the current sliders · ✕ deletes");
        stepsBox.addView(hint);
    }

    /**
     * A padded, colored TextView used as a compact tappable button.
     */
    private View smallBtn(String label, View.OnClickListener l) {
        TextView b = new TextView(this);
        b.setText(label);
        b.setTextSize(18f);
        b.setTextColor(0xFF2563EB);   // accent
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        b.setPadding(pad, 0, pad, 0);
        b.setOnClickListener(l);
        return b;
    }

    // ---- library: YOUR saved animations (★) first, then the premade ----
    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private void libraryDialog() {
        // Your complete local copies lead (★). A premade name you've ALSO
        // saved appears once (your ★ copy); premade-only entries follow.
        // Deleting your entry makes the premade take its place again.
        java.util.List<String> names = new java.util.ArrayList<>();
        // The TreeSet sorts user names alphabetically. Premade names follow in the iteration order
        // of QuadAnimLibrary.all(), skipping any the user has saved.
        java.util.TreeSet<String> userNames =
                new java.util.TreeSet<>(prefs().getAll().keySet());
        for (String n : userNames) names.add("★ " + n);
        for (String n : com.pririto.robotctl.quad.QuadAnimLibrary.all().keySet())
            if (!userNames.contains(n)) names.add(n);
        android.widget.ArrayAdapter<String> ad = new android.widget.ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, names);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Animation library (★ = yours)")
                .setAdapter(ad, (d, which) -> {
                    String n = names.get(which);
                    // Strips the two-character "★ " marker to get back the stored key.
                    load(n.startsWith("★ ") ? n.substring(2) : n);
                })
                .setNegativeButton("Close", null)
                .show();
    }

    private void load(String name) {
        stopPlay();
        poses.clear();
        durations.clear();
        // A user copy takes precedence over a premade entry with the same name.
        String saved = prefs().getString(name, null);
        if (saved != null) {
            // Parses the format written by save: steps separated by "|" (escaped because split
            // takes a regex), each step being "ms:a0,a1,...,a7".
            for (String entry : saved.split("\\|")) {
                String[] head = entry.split(":");
                String[] parts = head[1].split(",");
                float[] p = new float[8];
                for (int i = 0; i < 8; i++) p[i] = Float.parseFloat(parts[i]);
                poses.add(p);
                durations.add(Integer.parseInt(head[0]));
            }
        } else {
            java.util.List<com.pririto.robotctl.quad.QuadAnimLibrary.Step> lib =
                    com.pririto.robotctl.quad.QuadAnimLibrary.all().get(name);
            if (lib == null) return;
            for (com.pririto.robotctl.quad.QuadAnimLibrary.Step st : lib) {
                // Cloning keeps later ↻ edits from changing the library's own arrays.
                poses.add(st.pose.clone());
                durations.add(st.ms);
            }
        }
        nameEdit.setText(name);
        rebuildSteps();
        // Preview the first frame immediately so it's visible the load worked.
        if (!poses.isEmpty()) {
            showPose(poses.get(0));
            // Sends all channels, not just the changed ones, so the robot matches the first pose
            // regardless of lastSent.
            sendPose(poses.get(0), false);
        }
        Toast.makeText(this, name + " loaded (" + poses.size() + " steps) — ▶ to play, "
                + "edit freely, save to keep changes", Toast.LENGTH_LONG).show();
    }

    private void save() {
        String name = nameEdit.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, "Give the animation a name first", Toast.LENGTH_SHORT).show();
            return;
        }
        if (poses.isEmpty()) {
            Toast.makeText(this, "Add at least one step before saving", Toast.LENGTH_SHORT).show();
            return;
        }
        // Builds the format that load parses; for example, two steps become
        // "600:0,0,180,180,0,0,180,180|400:…". The int cast truncates, so 90.7 is stored as 90.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < poses.size(); i++) {
            if (i > 0) sb.append('|');
            sb.append(durations.get(i)).append(':');
            float[] p = poses.get(i);
            for (int j = 0; j < 8; j++) {
                if (j > 0) sb.append(',');
                sb.append((int) p[j]);
            }
        }
        // putString overwrites any earlier animation saved under the same name.
        prefs().edit().putString(name, sb.toString()).apply();
        boolean replacesPremade =
                com.pririto.robotctl.quad.QuadAnimLibrary.all().containsKey(name);
        Toast.makeText(this, "Saved ★ " + name
              + (replacesPremade ? " (your version now replaces the premade one)" : ""),
                Toast.LENGTH_LONG).show();
        // Reports the save to FlavorGates.ads(), passing the R.id.ad_container view.
        FlavorGates.ads().onKeyAction(this, findViewById(R.id.ad_container));
    }

    /**
     * When the screen is no longer visible, playback is halted and 'S' is sent, so the robot gets
     * no further frames.
     */
    @Override protected void onStop() { stopPlay(); if (spp.isConnected()) spp.send(new byte[]{'S'}); super.onStop(); }
    @Override protected void onDestroy() { spp.setAutoReconnect(false); spp.disconnect(); super.onDestroy(); }
}
