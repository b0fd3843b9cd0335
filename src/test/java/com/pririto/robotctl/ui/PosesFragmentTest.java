/*
 * Drives the poses screen of MainActivity against a Board linked over Bluetooth, checking that
 * saved poses reach JsonStore and poses.json, that Go moves the board's servos, and that preset
 * and user clips play at the chosen speed and loop setting. Each test opens the screen through Rig
 * and then connects, so the session is ready before any button is clicked. Store writes and
 * playback frames only happen as Rig advances the main looper, so every later check goes through
 * Rig.run or Rig.waitFor.
 */
package com.pririto.robotctl.ui;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.model.Clip;
import com.pririto.robotctl.model.Pose;
import com.pririto.robotctl.model.Presets;
import com.pririto.robotctl.model.Profile;
import com.pririto.robotctl.motion.Calibration;
import com.pririto.robotctl.store.JsonStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.Board;

@RunWith(RobolectricTestRunner.class)
public class PosesFragmentTest {
    /**
     * Saves two poses from the session's joint angles, sends the first back to the board, deletes
     * it, and checks that saving is refused for a profile without joints.
     */
    @Test public void savesGoesToAndDeletesPoses() {
        MainActivity a = Rig.main(R.id.nav_poses);
        Board b = Rig.connect();
        JsonStore store = App.get().store();
        Rig.session().setJoint("ch0", 30);
        Rig.session().setJoint("ch3", 150);
        a.findViewById(R.id.btn_save_pose).performClick();
        Rig.answer(BUTTON_POSITIVE, "Wave hi");
        // Without this step both saves could fall in the same millisecond and get the same id.
        Rig.run(10);   // pose ids are the time in ms
        a.findViewById(R.id.btn_save_pose).performClick();
        // An empty name makes the app number the pose itself, so the second save becomes Pose 2.
        Rig.answer(BUTTON_POSITIVE, "");
        assertEquals("Pose 2", store.poses().get(1).name);
        assertEquals(Integer.valueOf(30), store.poses().get(0).deg.get("ch0"));
        File f = new File(a.getFilesDir(), "poses.json");
        // The file is written after the list updates, so the test polls until both the name and
        // the ch3 angle appear in poses.json.
        Rig.waitFor(() -> Rig.read(f).contains("Pose 2") && Rig.read(f).contains("\"ch3\":150"));

        // Homing first means only the Go click can bring channels 0 and 3 back to 30 and 150.
        Rig.session().home();
        ViewGroup list = a.findViewById(R.id.pose_list);
        Rig.find(list.getChildAt(0), "Go").performClick();
        Rig.waitFor(() -> b.angle(0) == 30 && b.angle(3) == 150);
        Rig.find(list.getChildAt(0), "✕").performClick();
        // A null text skips typing, since the delete confirmation only needs its positive button.
        Rig.answer(BUTTON_POSITIVE, null);
        // Only the second pose remains, and its row label carries the joint count of the default
        // profile.
        assertEquals(List.of("Pose 2  (16 joints)"), names(list));

        // A new Profile has no joints, so save is refused with a toast.
        Rig.session().setProfile(new Profile());
        a.findViewById(R.id.btn_save_pose).performClick();
        assertEquals("Add joints in Setup first", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Plays a preset at double speed without loop, then builds a user clip from two stored poses
     * and plays it with loop forced on, stopping it mid-blend.
     */
    @Test public void playsBuiltInAndUserClipsAndBuildsClipsFromPoses() {
        Profile p = Profile.robotMaker(false);
        JsonStore store = App.get().store();
        // The profile is stored and set on the session before the screen opens, so the clip list
        // and angle conversions use it.
        store.saveProfile(p);
        Rig.session().setProfile(p);
        MainActivity a = Rig.main(R.id.nav_poses);
        Board b = Rig.connect();
        ViewGroup list = a.findViewById(R.id.clip_list);
        // Each row label ends with a preset tag and a duration; the regex turns that suffix into
        // one space, leaving the five preset names in order.
        assertEquals("Wave Bow Squat Walk in place Look around ", String.join("", names(list)).replaceAll("  · preset  · \\d\\.\\ds", " "));

        // n and f mark the board's line count and pose-frame count, so later checks see only what
        // this play sent.
        int n = b.receivedLines().size(), f = b.poseFrames();
        a.findViewById(R.id.speed_2).performClick();   // x2, Loop off: the 2 s clip ends after 1 s
        Rig.find(list.getChildAt(0), "▶").performClick();
        Rig.run(500);
        TextView text = a.findViewById(R.id.playback_text);
        assertTrue(text.getText().toString().matches("Playing Wave · \\d\\.\\d / 2\\.0 s"));
        assertTrue(((ProgressBar) a.findViewById(R.id.playback_progress)).getProgress() > 0);
        Rig.run(600);
        // At the end of playback the board receives exactly V0 then V120, and the status text
        // returns to Nothing playing.
        Rig.waitFor(() -> Rig.since(b, n).equals(List.of("V0", "V120")) && text.getText().toString().equals("Nothing playing"));
        int sent = b.poseFrames() - f;
        // The wide range absorbs timing jitter, since Rig.run paces the looper against real time.
        assertTrue("frames " + sent, sent >= 5 && sent <= 22);
        double elR = Presets.byId("preset-wave").keys.get(3).pose.get("elR");   // a play without loop ends on the last key
        // Calibration.servoDeg turns the key's joint-relative angle into the servo degree the
        // board reports for that channel.
        Rig.waitFor(() -> b.angle(p.indexOf("elR")) == Calibration.servoDeg(p.find("elR"), elR));

        // Two poses on shRz, Up at 30 and Down at 150, become the keys of the new clip.
        for (int k = 0; k < 2; k++) {
            Pose up = new Pose("p" + k, k == 0 ? "Up" : "Down");
            up.deg.put("shRz", 30 + 120 * k);
            store.upsertPose(up);
        }
        a.findViewById(R.id.btn_new_clip).performClick();
        View d = Rig.dialog().getWindow().getDecorView();
        ((Spinner) Rig.find(d, Spinner.class::isInstance)).setSelection(1);
        ((CompoundButton) Rig.find(d, CompoundButton.class::isInstance)).setChecked(false);
        // The switch in the dialog is unchecked above, so Nod is saved without loop.
        Rig.answer(BUTTON_POSITIVE, "Nod");
        Clip c = store.userClips().get(0);
        assertFalse(c.loop);
        // The two keys hold equal and opposite offsets around the joint centre, not raw servo
        // degrees.
        assertEquals(60.0, c.keys.get(0).pose.get("shRz"), 0);   // servo 150 is +60 from the centre
        assertEquals(-60.0, c.keys.get(1).pose.get("shRz"), 0);
        File json = new File(a.getFilesDir(), "clips.json");
        // The clip file is written after the store updates, so the test polls for the name.
        Rig.waitFor(() -> Rig.read(json).contains("\"name\":\"Nod\""));

        ((CompoundButton) a.findViewById(R.id.sw_loop)).setChecked(true);   // overrides the clip's own flag
        int n2 = b.receivedLines().size();
        // The user clip sits at index 5, after the five presets.
        Rig.find(list.getChildAt(5), "▶").performClick();
        Rig.run(2100);   // past the first pass: still playing, blending back to the first key
        assertTrue(text.getText().toString().startsWith("Playing Nod"));
        a.findViewById(R.id.btn_stop_play).performClick();
        // Stopping sends the same closing pair of lines as a natural end.
        Rig.waitFor(() -> Rig.since(b, n2).equals(List.of("V0", "V120")) && text.getText().toString().equals("Nothing playing"));
        assertTrue(b.angle(p.indexOf("shRz")) > 45);   // holding the last key (-60) would give 30

        Rig.find(list.getChildAt(5), "✕").performClick();
        Rig.answer(BUTTON_POSITIVE, null);
        assertTrue(store.userClips().isEmpty());
        // Deleting the user clip leaves only the five preset rows.
        assertEquals(5, list.getChildCount());
    }

    /**
     * Collects the text of child 0 of each row; every row must be a ViewGroup whose first child is
     * a TextView, or the casts throw.
     */
    private static List<String> names(ViewGroup list) {
        List<String> out = new ArrayList<>();
        for (int k = 0; k < list.getChildCount(); k++) out.add(((TextView) ((ViewGroup) list.getChildAt(k)).getChildAt(0)).getText().toString());
        return out;
    }
}
