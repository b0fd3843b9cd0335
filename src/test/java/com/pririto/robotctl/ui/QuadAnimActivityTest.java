/*
 * Tests the quad animation composer: steps are built from slider poses, timed with the + and −
 * buttons, loaded from a library dialog, saved to SharedPreferences and played to a Board as P
 * frames. connected reaches the composer from Home through the quad screen, so it reuses the link
 * opened there; the save test builds the composer directly and never connects. click and tap idle
 * the main looper after each action, and frames polls until the board holds enough lines, so
 * assertions see what the app has sent.
 */
package com.pririto.robotctl.ui;

import static com.pririto.robotctl.R.id.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.Bench;
import standin.Board;

/** The composer times frames by the wall clock: instrumenting its package puts that on Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pririto.robotctl.ui")
public class QuadAnimActivityTest {
    /**
     * Every P frame the app sends lands in the board's received lines, which frames slices from a
     * start index.
     */
    private final Board board = new Board(Board.Chip.UNO, Board.Firmware.QUAD);
    private QuadAnimActivity a;

    private void connected() {
        Rig.grantBt();
        Bench.attachBluetooth(board);
        QuadActivity q = Rig.fromHome(card_quad, QuadActivity.class);
        Rig.until(() -> board.driveLog().equals("S"));
        a = Rig.open(q, btn_quad_anim, QuadAnimActivity.class);
        Rig.until(() -> Rig.text(a, anim_status).equals("Connected to HC-05"));
        assertEquals("Connected to HC-05", Rig.text(a, anim_status));
    }

    private Slider slider(int ch) {
        // Each child of anim_sliders is a row whose second child is the Slider for that channel.
        return (Slider) ((ViewGroup) ((ViewGroup) a.findViewById(anim_sliders)).getChildAt(ch)).getChildAt(1);
    }

    private ViewGroup step(int i) { return (ViewGroup) ((ViewGroup) a.findViewById(anim_steps)).getChildAt(i); }

    /**
     * Only the first text line of a step row, its title with the duration, is compared.
     */
    private String stepText(int i) { return Rig.allText(step(i)).split("\n")[0]; }

    private void tap(int step, String button, int times) {
        for (int i = 0; i < times; i++) Rig.find(step(step), button).performClick();
        Rig.idle(0);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        Rig.idle(0);
    }

    /** The P frames the board got from the n-th on, once it has n + more of them. */
    private List<String> frames(int n, int more) {
        // The returned list runs from n to the end, so it can hold more than more lines.
        Rig.until(() -> board.receivedLines().size() >= n + more);
        return board.receivedLines().subList(n, board.receivedLines().size());
    }

    private ListView library() {
        click(btn_anim_library);
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void load(String item) {
        ListView lv = library();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Items match by their label text, and each matching row is clicked.
            if (item.equals(lv.getAdapter().getItem(i))) lv.performItemClick(null, i, i);
        }
        Rig.idle(0);
    }

    /** Step 1: ch0 at 180 for 600 + plus*100 ms; step 2: the stand for 600 - minus*100 ms. */
    private void twoSteps(int plus, int minus) {
        // btn_anim_stand sets the sliders to the stand pose, so step 2 differs from step 1 only in
        // ch0, as the saved string in the save test shows.
        Rig.max(slider(0));
        click(btn_anim_add);
        tap(0, "+", plus);
        click(btn_anim_stand);
        click(btn_anim_add);
        tap(1, "−", minus);
    }

    @Test public void composesTimesLoadsAndPlaysSteps() {
        connected();
        twoSteps(1, 9);                                     // 100 ms is the floor
        // The first four frames are ch0 going to 180 from the slider, then the stand pose moving
        // channels 0 to 2.
        assertEquals(Arrays.asList("P0180", "P0000", "P1000", "P2180"), frames(0, 9).subList(0, 4));
        assertEquals("Step 1 · 700 ms", stepText(0));
        // Nine presses take 600 ms down toward −300, which is held at the 100 ms floor.
        assertEquals("Step 2 · 100 ms", stepText(1));
        Rig.max(slider(1));
        // ↻ overwrites step 2 with the current sliders, now with ch1 at its maximum.
        tap(1, "↻", 1);
        assertEquals("Step 2 replaced with the current pose", ShadowToast.getTextOfLatestToast());
        tap(0, "✕", 1);
        // Deleting step 1 moves the former step 2 to the top.
        assertEquals("Step 1 · 100 ms", stepText(0));
        load("Bow");
        // Loading appends Bow after the one remaining step, so the third row is Bow's 700 ms step.
        assertEquals("Step 3 · 700 ms", stepText(2));
        assertEquals(50, board.angle(1));                   // its first pose is shown and sent
        click(btn_anim_play);
        click(btn_anim_stop);                               // stand pose, then S
        Rig.until(() -> board.driveLog().equals("SS"));
        // Stop sends the stand pose, which puts channel 1 back at 0, and then another S.
        assertEquals(0, board.angle(1));
    }

    @Test public void playbackEasesEachFrameAndSendsOnlyChangedChannels() {
        connected();
        twoSteps(2, 5);                                     // 800 ms to ch0 = 180, 100 ms back
        // n skips the frames sent while composing, so only playback frames are compared.
        int n = frames(0, 9).size();
        a.<CompoundButton>findViewById(sw_anim_loop).setChecked(true);
        ShadowChoreographer.setPaused(true);                // view frames no longer move the clock
        click(btn_anim_play);
        for (int i = 0; i < 13; i++) Rig.idle(80);          // one frame each
        // Each 80 ms frame sends one value: the 800 ms step eases ch0 from 5 up to 180 over ten
        // frames, the 100 ms step drops it back through 19 to 0, and the loop restarts at 5;
        // unchanged channels send nothing.
        assertEquals(Arrays.asList("P0005", "P0019", "P0039", "P0063", "P0090", "P0117", "P0141", "P0161",
                "P0175", "P0180", "P0019", "P0000", "P0005"), frames(n, 13));
        // The slider follows the frame just played.
        assertEquals(5, (int) slider(0).getValue());
    }

    @Test public void savesStepsAsMsAndAnglesAndListsYoursFirst() {
        // Built directly without Bluetooth, so no frames are checked here.
        a = Robolectric.buildActivity(QuadAnimActivity.class).setup().get();
        SharedPreferences p = a.getSharedPreferences("quad_anims", 0);
        twoSteps(1, 0);
        ((EditText) a.findViewById(anim_name)).setText("Mine");
        click(btn_anim_save);
        // Each step is saved as its ms, a colon and the eight channel angles, with steps joined by
        // |; step 1 is 600 + 100 = 700 ms.
        assertEquals("700:180,0,180,180,0,0,180,180|600:0,0,180,180,0,0,180,180", p.getString("Mine", null));
        // A user entry named Bow is stored beside the premade Bow.
        p.edit().putString("Bow", "250:10,20,30,40,50,60,70,80").apply();
        ListAdapter l = library().getAdapter();
        // User entries come first, starred, ahead of premade ones such as Deep bow.
        assertEquals(Arrays.asList("★ Bow", "★ Mine", "Deep bow"), Arrays.asList(l.getItem(0), l.getItem(1), l.getItem(2)));
        ShadowDialog.getLatestDialog().dismiss();
        load("★ Bow");
        // The last of the eight stored angles, 80, goes to channel 7.
        assertEquals(80, (int) slider(7).getValue());
        assertEquals("Step 1 · 250 ms", stepText(0));
        assertFalse(Rig.allText(a.findViewById(anim_steps)).contains("Step 2"));
        click(btn_anim_play);
        // Deleting the step being played stops playback, and the 200 ms idle lets that settle
        // before the next load.
        tap(0, "✕", 1);                                     // the step being played: playback stops
        Rig.idle(200);
        load("★ Bow");
        click(btn_anim_delete);
        // Deleting a user entry that shares its name with a premade one warns that the premade
        // version returns.
        assertTrue(Rig.dialogText().contains("The premade version comes back."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Rig.idle(0);
        assertFalse(p.contains("Bow"));
        load("Bow");
        // With the user entry gone, Bow loads the premade steps again, starting at 700 ms.
        assertEquals("Step 1 · 700 ms", stepText(0));
    }
}
