/*
 * Lists the poses and clips kept in the shared store and starts or stops clip playback. The user
 * can save the session's current joint targets as a named pose and build new clips from saved
 * poses. Every row is built in code as a weighted label followed by outlined buttons. After each
 * store change, the affected list is cleared and rebuilt from the store. The session, store and
 * player come from App.get() in onViewCreated, and the player's progress observable drives the
 * status text and progress bar.
 */
package com.pririto.robotctl.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.bt.RobotSession;
import com.pririto.robotctl.model.ChannelMap;
import com.pririto.robotctl.model.Clip;
import com.pririto.robotctl.model.Pose;
import com.pririto.robotctl.model.Profile;
import com.pririto.robotctl.motion.Calibration;
import com.pririto.robotctl.motion.ClipPlayer;
import com.pririto.robotctl.store.JsonStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Saved poses + clip library and playback. */
public class PosesFragment extends Fragment {

    /**
     * These service references and the view fields below stay null until onViewCreated assigns
     * them, so click handlers and render methods rely on that call having run.
     */
    private JsonStore store;
    private RobotSession session;
    private ClipPlayer player;
    /**
     * Row containers that renderPoses and renderClips empty and refill in full on every call.
     */
    private LinearLayout poseList, clipList;
    private TextView playbackText;
    private ProgressBar playbackProgress;
    private SwitchMaterial loop;
    /**
     * Read again on each play press through speedMul, so a change applies only to the next
     * playback started.
     */
    private MaterialButtonToggleGroup speedGroup;

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        return i.inflate(R.layout.fragment_poses, c, false);
    }

    @Override
    public void onViewCreated(View v, Bundle b) {
        // Services are fetched before any listener or observer is registered, because those
        // lambdas use them directly.
        session = App.get().session();
        store = App.get().store();
        player = App.get().player();
        poseList = v.findViewById(R.id.pose_list);
        clipList = v.findViewById(R.id.clip_list);
        playbackText = v.findViewById(R.id.playback_text);
        playbackProgress = v.findViewById(R.id.playback_progress);
        loop = v.findViewById(R.id.sw_loop);
        speedGroup = v.findViewById(R.id.speed_group);

        v.findViewById(R.id.btn_stop_play).setOnClickListener(x -> player.stop());
        v.findViewById(R.id.btn_save_pose).setOnClickListener(x -> savePoseDialog());
        v.findViewById(R.id.btn_new_clip).setOnClickListener(x -> clipEditor(null));
        v.findViewById(R.id.btn_animate).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), AnimationActivity.class)));

        // Bound to the view lifecycle owner, so updates stop once this view is destroyed and do
        // not touch stale widgets.
        player.progress.observe(getViewLifecycleOwner(), p -> {
            // A null update, a missing clip and a stopped player all show the same idle state.
            if (p == null || p.clip == null || !p.playing) {
                playbackText.setText("Nothing playing");
                playbackProgress.setProgress(0);
            } else {
                playbackText.setText(String.format(Locale.ROOT, "Playing %s · %.1f / %.1f s",
                        p.clip.name, p.t, p.clip.duration));
                // The remainder wraps the time for looping playback, then it is scaled to
                // thousandths. For example, t 5.0 in a 2.0 s clip gives 1.0 / 2.0, which becomes
                // 500. A duration of zero or less yields 0 and avoids division by zero.
                int frac = p.clip.duration <= 0 ? 0
                        : (int) (1000.0 * (p.t % p.clip.duration) / p.clip.duration);
                playbackProgress.setProgress(frac);
            }
        });
        // Only poses are rendered here; clips are rendered in onResume, which follows this call.
        renderPoses();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also on return from the animation editor, so a clip saved there is listed.
        renderClips();
    }

    /**
     * Maps the checked toggle to a playback rate multiplier; any other id, including no selection,
     * gives normal speed 1.0.
     */
    private double speedMul() {
        int id = speedGroup.getCheckedButtonId();
        if (id == R.id.speed_half) return 0.5;
        if (id == R.id.speed_2) return 2.0;
        return 1.0;
    }

    // ---- poses ----

    private void renderPoses() {
        // Clearing first keeps repeated calls from stacking duplicate rows.
        poseList.removeAllViews();
        List<Pose> poses = store.poses();
        // With no poses, a single hint line replaces the list and no buttons are added.
        if (poses.isEmpty()) {
            TextView hint = new TextView(requireContext());
            hint.setText("No poses yet. Move the joints on the Control tab, then tap \"Save current pose\".");
            hint.setTextColor(getResources().getColor(R.color.muted, null));
            poseList.addView(hint);
            return;
        }
        for (Pose p : poses) {
            LinearLayout row = row();
            TextView name = new TextView(requireContext());
            // The joint count is the size of the pose's stored degree map.
            name.setText(p.name + "  (" + p.deg.size() + " joints)");
            // Zero width with weight 1 makes the label take the free space, which pushes the
            // buttons to the row's end.
            name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(name);

            MaterialButton go = button("Go");
            go.setOnClickListener(x -> {
                // Any running clip is halted before the pose's degree map is handed to the
                // session.
                player.stop();
                session.goToPose(p.deg);
            });
            row.addView(go);

            MaterialButton del = button("✕");
            // Deletion waits for the confirm dialog, then the list is rebuilt from the store.
            del.setOnClickListener(x -> confirm("Delete pose \"" + p.name + "\"?", () -> {
                store.deletePose(p.id);
                renderPoses();
            }));
            row.addView(del);
            poseList.addView(row);
        }
    }

    private void savePoseDialog() {
        // A pose is built from the profile's joints, so an empty profile is refused before the
        // dialog opens.
        Profile prof = session.profile();
        if (prof.joints.isEmpty()) {
            Toast.makeText(requireContext(), "Add joints in Setup first", Toast.LENGTH_SHORT).show();
            return;
        }
        final EditText nameEt = new EditText(requireContext());
        nameEt.setHint("Pose name");
        nameEt.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        new AlertDialog.Builder(requireContext())
                .setTitle("Save current pose")
                .setView(nameEt)
                .setPositiveButton("Save", (d, w) -> {
                    String name = nameEt.getText().toString().trim();
                    // A blank name becomes a numbered default from the current pose count; with 3
                    // poses stored, it gives "Pose 4".
                    if (name.isEmpty()) name = "Pose " + (store.poses().size() + 1);
                    Pose p = new Pose(Pose.newId(), name);
                    // Targets are read when Save is tapped, not when the dialog opened, keyed by
                    // each profile joint's id.
                    for (ChannelMap j : prof.joints) p.deg.put(j.jointId, session.target(j.jointId));
                    store.upsertPose(p);
                    renderPoses();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // ---- clips ----

    private void renderClips() {
        // allClips includes presets, which get only a play button; the other clips also get
        // animate, edit and delete buttons.
        clipList.removeAllViews();
        for (Clip c : store.allClips()) {
            LinearLayout row = row();
            TextView name = new TextView(requireContext());
            name.setText(c.name + (c.preset ? "  · preset" : "") +
                    String.format(Locale.ROOT, "  · %.1fs", c.duration));
            name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(name);

            MaterialButton play = button("▶");
            play.setOnClickListener(x -> {
                // Playback is not blocked when disconnected; the toast only warns before play is
                // called anyway.
                if (!session.isConnected())
                    Toast.makeText(requireContext(), "Not connected — playing anyway (nothing will move)",
                            Toast.LENGTH_SHORT).show();
                // Rate and looping come from this screen's controls at press time, not from the
                // clip's own loop flag.
                player.play(c, speedMul(), loop.isChecked());
            });
            row.addView(play);

            if (!c.preset) {
                MaterialButton anim = button("🎬");
                anim.setOnClickListener(x -> {
                    Intent it = new Intent(requireContext(), AnimationActivity.class);
                    // The clip id travels as the "clipId" extra, so the animation screen receives
                    // which clip to open.
                    it.putExtra("clipId", c.id);
                    startActivity(it);
                });
                row.addView(anim);

                MaterialButton edit = button("✎");
                edit.setOnClickListener(x -> clipEditor(c));
                row.addView(edit);
                MaterialButton del = button("✕");
                del.setOnClickListener(x -> confirm("Delete clip \"" + c.name + "\"?", () -> {
                    store.deleteClip(c.id);
                    renderClips();
                }));
                row.addView(del);
            }
            clipList.addView(row);
        }
    }

    /** Create-or-edit clip dialog; an existing clip keeps its keyframes. */
    private void clipEditor(Clip existing) {
        // A new clip needs at least one pose to pick from, while editing an existing clip does not
        // look at poses.
        List<Pose> poses = store.poses();
        if (existing == null && poses.isEmpty()) {
            Toast.makeText(requireContext(), "Save at least one pose first", Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        box.setPadding(pad, pad, pad, 0);

        EditText nameEt = new EditText(requireContext());
        nameEt.setHint("Clip name");
        nameEt.setText(existing == null ? "" : existing.name);
        box.addView(nameEt);

        LinearLayout durRow = new LinearLayout(requireContext());
        durRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView durLbl = new TextView(requireContext());
        durLbl.setText("Duration (s) ");
        durRow.addView(durLbl);
        EditText durEt = new EditText(requireContext());
        durEt.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // An existing duration is shown rounded to one decimal, so saving unchanged turns 1.26
        // into 1.3.
        durEt.setText(existing == null ? "2" : String.format(Locale.ROOT, "%.1f", existing.duration));
        durEt.setLayoutParams(new LinearLayout.LayoutParams(dp(80), LinearLayout.LayoutParams.WRAP_CONTENT));
        durRow.addView(durEt);
        CheckBox loopBox = new CheckBox(requireContext());
        loopBox.setText("Loop");
        // New clips start with Loop checked; existing clips show their stored flag.
        loopBox.setChecked(existing == null || existing.loop);
        durRow.addView(loopBox);
        box.addView(durRow);

        // Keyframe builder (only for new clips)
        final LinearLayout keysBox = new LinearLayout(requireContext());
        keysBox.setOrientation(LinearLayout.VERTICAL);
        final ArrayList<Spinner> poseSpinners = new ArrayList<>();
        final ArrayList<EditText> timeFields = new ArrayList<>();
        // Names share their index with poses, so a spinner position picks the matching Pose.
        final String[] poseNames = new String[poses.size()];
        for (int i = 0; i < poses.size(); i++) poseNames[i] = poses.get(i).name;

        // Each call appends one spinner and one time field to lists that stay aligned by index.
        // The default time is half a second times the rows already present, giving 0.0, 0.5 and
        // 1.0 for the first three rows.
        final Runnable addKey = () -> {
            LinearLayout kr = new LinearLayout(requireContext());
            kr.setOrientation(LinearLayout.HORIZONTAL);
            Spinner sp = new Spinner(requireContext());
            sp.setAdapter(new ArrayAdapter<>(requireContext(),
                    android.R.layout.simple_spinner_dropdown_item, poseNames));
            sp.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            kr.addView(sp);
            EditText t = new EditText(requireContext());
            t.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                    | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
            t.setHint("t (s)");
            t.setText(String.format(Locale.ROOT, "%.1f", 0.5 * poseSpinners.size()));
            t.setLayoutParams(new LinearLayout.LayoutParams(dp(72), LinearLayout.LayoutParams.WRAP_CONTENT));
            kr.addView(t);
            poseSpinners.add(sp);
            timeFields.add(t);
            keysBox.addView(kr);
        };

        // A new clip opens with two keyframe rows, and the button can add more.
        if (existing == null) {
            TextView kl = new TextView(requireContext());
            kl.setText("Keyframes (pose at time)");
            box.addView(kl);
            box.addView(keysBox);
            addKey.run();
            addKey.run();
            MaterialButton addBtn = button("+ keyframe");
            addBtn.setOnClickListener(x -> addKey.run());
            box.addView(addBtn);
        } else {
            TextView kl = new TextView(requireContext());
            // Existing clips show only a keyframe count, and the Save path below leaves their keys
            // untouched.
            kl.setText(existing.keys.size() + " keyframes (fixed — create a new clip to change them)");
            box.addView(kl);
        }

        AlertDialog dlg = new AlertDialog.Builder(requireContext())
                .setTitle(existing == null ? "New clip" : "Edit clip")
                .setView(box)
                .setPositiveButton("Save", (d, w) -> {
                    // Edits go to a copy of an existing clip, which is then upserted; a new clip
                    // starts with the placeholder name "Clip".
                    Clip c = existing == null ? new Clip(Clip.newId(), "Clip") : existing.copy();
                    String nm = nameEt.getText().toString().trim();
                    // A blank field keeps the prior name, or "Clip" for a new clip.
                    if (!nm.isEmpty()) c.name = nm;
                    try {
                        // Unparsable text leaves the clip's current duration unchanged. Values are
                        // floored at 0.1 s, so "0" or "-3" both save as 0.1.
                        double dur = Double.parseDouble(durEt.getText().toString().trim());
                        c.duration = Math.max(0.1, dur);
                    } catch (NumberFormatException ignored) {
                    }
                    c.loop = loopBox.isChecked();

                    if (existing == null) {
                        Profile prof = session.profile();
                        // The key list is rebuilt from the dialog rows on each save of a new clip.
                        c.keys.clear();
                        for (int i = 0; i < poseSpinners.size(); i++) {
                            int idx = poseSpinners.get(i).getSelectedItemPosition();
                            // A row whose spinner has no valid selection is skipped rather than
                            // saved.
                            if (idx < 0 || idx >= poses.size()) continue;
                            double t;
                            try {
                                t = Double.parseDouble(timeFields.get(i).getText().toString().trim());
                            } catch (NumberFormatException e) {
                                // Unparsable time falls back to the row's default spacing of half
                                // a second per index; negative times are clamped to 0 below.
                                t = 0.5 * i;
                            }
                            Clip.Key key = new Clip.Key(Math.max(0.0, t));
                            Pose ps = poses.get(idx);
                            // Each stored joint degree is converted with the current profile's
                            // channel map. Joints missing from the profile, or with null degrees,
                            // are left out of the key.
                            for (String jid : ps.deg.keySet()) {
                                ChannelMap cm = prof.find(jid);
                                Integer deg = ps.deg.get(jid);
                                if (cm != null && deg != null)
                                    key.pose.put(jid, Calibration.poseDeg(cm, deg));
                            }
                            // Keys are appended in row order, whatever their times.
                            c.keys.add(key);
                        }
                        // If every row was skipped, nothing is stored; the dialog still closes, as
                        // an AlertDialog button does by default.
                        if (c.keys.isEmpty()) {
                            Toast.makeText(requireContext(), "No keyframes", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    store.upsertClip(c);
                    renderClips();
                })
                .setNegativeButton("Cancel", null)
                .create();
        dlg.show();
    }

    // ---- helpers ----

    private LinearLayout row() {
        // Shared row layout: horizontal, vertically centred, with a small top and bottom padding.
        LinearLayout r = new LinearLayout(requireContext());
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(android.view.Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(2), 0, dp(2));
        return r;
    }

    private MaterialButton button(String label) {
        // The style attribute gives the outlined look; both minimum widths are zeroed so one-glyph
        // labels stay narrow.
        MaterialButton b = new MaterialButton(requireContext(), null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        b.setText(label);
        b.setAllCaps(false);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(12), 0, dp(12), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The start margin spaces adjacent buttons within a row.
        lp.setMarginStart(dp(4));
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * The action runs only from the Delete button; Cancel just dismisses.
     */
    private void confirm(String msg, Runnable ok) {
        new AlertDialog.Builder(requireContext())
                .setMessage(msg)
                .setPositiveButton("Delete", (d, w) -> ok.run())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Converts dp to pixels with the display density, rounding half up; at density 1.5, 3 dp gives
     * 4.5 + 0.5, which becomes 5 px.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (v * d + 0.5f);
    }
}
