/*
 * One Robolectric scenario drives the clip editor end to end, with a Board connected through the
 * test rig. It opens the editor from the poses tab and captures two keyframes from joint values.
 * It then selects and drags keys on the timeline, scrubs, nudges and plays, checking what reaches
 * the board. It saves the clip by name to clips.json, reopens it from the main screen's clip list
 * and deletes a key. editor must follow the click that started the activity, and touch idles the
 * main looper after every event so each step's output can be checked before the next one.
 */
package com.pririto.robotctl.ui;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.pririto.robotctl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import standin.Board;

@RunWith(RobolectricTestRunner.class)
public class AnimationActivityTest {
    @Test public void capturesEditsPlaysAndSavesAClip() {
        MainActivity m = Rig.main(R.id.nav_poses);
        Board b = Rig.connect();
        m.findViewById(R.id.btn_animate).performClick();
        // The main screen is paused and stopped while the editor covers it. It is restarted and
        // resumed once the editor is destroyed, so its clip list is rebuilt and includes the saved
        // clip.
        Rig.mainCtl.pause().stop();
        ActivityController<AnimationActivity> ed = editor(m);
        AnimationActivity a = ed.get();
        TimelineView tl = a.findViewById(R.id.timeline);
        TextView info = a.findViewById(R.id.anim_info);

        Rig.session().setJoint("ch0", 60);
        a.findViewById(R.id.btn_capture).performClick();
        Rig.session().setJoint("ch0", 120);
        a.findViewById(R.id.btn_capture).performClick();
        // Each capture adds a key from the session's current joint values. After the second
        // capture, that key is selected at 0.50s while the playhead reads 1.00s.
        assertEquals("2 keyframes · playhead 1.00s · key 2 @ 0.50s", info.getText().toString());
        // A press and release 3 px right of key 1's x still selects it, so selection allows a
        // small offset from the key's exact position.
        touch(tl, tl.xOf(0) + 3, tl.xOf(0) + 3);
        assertTrue(info.getText().toString().endsWith("key 1 @ 0.00s"));
        // Pressing on key 2 at 0.5s, moving to 1.5s and releasing there drags the key, so its time
        // follows the finger.
        touch(tl, tl.xOf(0.5), tl.xOf(1.5), tl.xOf(1.5));
        assertTrue(info.getText().toString().endsWith("key 2 @ 1.50s"));

        // The frame count is taken first so the scrub can be shown to add exactly one pose frame.
        int frames = b.poseFrames();
        touch(tl, tl.xOf(0.25), tl.xOf(0.25));   // scrub: one frame, -30 → +30 eased at 1/6 of the way
        Rig.waitFor(() -> b.poseFrames() == frames + 1 && b.angle(0) == 64);

        Rig.session().setJoint("ch0", 150);
        a.findViewById(R.id.btn_key_update).performClick();   // key 2 now holds ch0 = +60
        // Lines already received are counted so that only the nudge's output is compared. The
        // slider drag must produce one M0 line carrying the slider's final value.
        int n = b.receivedLines().size();
        Slider s = a.findViewById(R.id.anim_nudge);
        touch(s, 70, 71, 71);
        Rig.waitFor(() -> Rig.since(b, n).equals(List.of("M0:" + (int) s.getValue())));

        int n2 = b.receivedLines().size(), f2 = b.poseFrames();
        // Playing for 600 ms and then stopping must yield exactly the V0 and V120 lines as plain
        // lines, with at least three pose frames sent in between.
        a.findViewById(R.id.btn_anim_play).performClick();
        Rig.run(600);
        a.findViewById(R.id.btn_anim_stop).performClick();
        Rig.waitFor(() -> Rig.since(b, n2).equals(List.of("V0", "V120")));
        assertTrue(b.poseFrames() - f2 >= 3);

        // Save asks for a name in a dialog. Answering positively with Hello writes clips.json in
        // the app's files directory, holding the name, a duration of 2 and loop set, plus key 2 at
        // 1.5s with the ch0 value of 60 from the key update.
        a.findViewById(R.id.btn_anim_save).performClick();
        Rig.answer(BUTTON_POSITIVE, "Hello");
        File f = new File(a.getFilesDir(), "clips.json");
        Rig.waitFor(() -> Rig.read(f).contains("\"name\":\"Hello\",\"duration\":2,\"loop\":true"));
        assertTrue(Rig.read(f).contains("{\"t\":1.5,\"pose\":{\"ch0\":60,"));

        a.findViewById(R.id.btn_anim_back).performClick();
        ed.pause().stop().destroy();
        Rig.mainCtl.restart().resume();
        Rig.find(((ViewGroup) m.findViewById(R.id.clip_list)).getChildAt(5), "🎬").performClick();   // listed after the presets
        a = editor(m).get();
        tl = a.findViewById(R.id.timeline);
        // Selecting the key at 1.5s and deleting it leaves one key. With nothing selected, the
        // info text has no key part.
        touch(tl, tl.xOf(1.5), tl.xOf(1.5));
        a.findViewById(R.id.btn_key_delete).performClick();
        assertEquals("1 keyframes · playhead 0.00s", ((TextView) a.findViewById(R.id.anim_info)).getText().toString());
    }

    /**
     * Builds the editor from the intent most recently started by the main activity, so it is only
     * valid right after the click that starts the editor.
     */
    private static ActivityController<AnimationActivity> editor(MainActivity m) {
        return Robolectric.buildActivity(AnimationActivity.class, shadowOf(m).getNextStartedActivity()).setup();
    }

    /** Down at the first x, moves through the middle ones, up at the last. */
    private static void touch(View v, float... xs) {
        for (int k = 0; k < xs.length; k++) {
            // The first x is a down, the last is an up and any in between are moves. Passing two
            // values makes a tap, and passing three makes a drag through the middle point.
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Down time and event time are both 0 and y is the view's vertical middle, so x is the
            // only coordinate that changes between events.
            MotionEvent e = MotionEvent.obtain(0, 0, action, xs[k], v.getHeight() / 2f, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
            // Idling after each event lets the view's handlers and any posted sends run before the
            // next event is dispatched.
            Rig.idle(0);
        }
    }
}
