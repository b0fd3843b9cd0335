/*
 * Drives MainActivity's voice tab end to end under Robolectric. A shadow recogniser supplies what
 * was heard, a shadow speech engine records replies, and a Board paired through
 * Bench.attachBluetooth receives the resulting serial lines. Every test calls open first, which
 * builds the activities, optionally connects the board and sets v. say and mic then feed
 * recogniser callbacks, and idle runs the main looper. Work on other threads is awaited with
 * waitFor, which polls.
 */
package com.pririto.robotctl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.bt.RobotSession;
import com.pririto.robotctl.model.Pose;
import com.pririto.robotctl.model.Profile;
import com.pririto.robotctl.store.JsonStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.Bench;
import standin.Board;

@RunWith(RobolectricTestRunner.class)
public class VoiceFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test has a fresh board; the assertions read its
     * receivedLines and angle(n).
     */
    private final Board board = new Board(Board.Chip.UNO, Board.Firmware.HUMANOID);
    private MainActivity act;
    private View v;

    /** Home -> humanoid card -> Voice tab; the phone has a recogniser and a speech engine. */
    private void open(boolean connect) throws InterruptedException {
        // Registering a service for the recognition-service intent lets a package-manager lookup
        // of recognisers find one.
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.example.recogniser";
        ri.serviceInfo.name = "Recogniser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
        // granted before the Connect tab opens, so no Bluetooth request is pending when the mic asks
        if (connect) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.card_humanoid).performClick();
        // MainActivity is built from the intent HomeActivity started for the card click, so it
        // sees that intent's extras.
        act = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RobotSession s = App.get().session();
        if (connect) {
            // Setup's "Robot Maker 16" starter names the joints (headY 0, shRz 3, shLx 5, ...)
            Profile p = Profile.robotMaker(false);
            App.get().store().saveProfile(p);
            s.setProfile(p);
            BluetoothDevice d = Bench.attachBluetooth(board);
            s.connect(d);
            // Blocks for up to 10 s until the session's ready value is true, so no spoken command
            // is sent before the board is connected.
            waitFor(() -> Boolean.TRUE.equals(s.ready.getValue()));
        }
        ((BottomNavigationView) act.findViewById(R.id.nav)).setSelectedItemId(R.id.nav_voice);
        // Runs the posted tab change, so the container's fragment is the voice fragment when its
        // view is taken.
        idle();
        v = act.getSupportFragmentManager().findFragmentById(R.id.container).requireView();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Completes the speech engine's start-up by calling, with SUCCESS, the init listener the
        // fragment registered.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /**
     * Taps the mic button and returns the shadow of the newest recogniser. While listening, the
     * same tap stops instead of starting, as the second test checks at its end.
     */
    private ShadowSpeechRecognizer mic() {
        v.findViewById(R.id.btn_mic).performClick();
        idle();
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Puts the hypotheses, best first, with their confidence scores into a result bundle; conf is
     * null for partial results.
     */
    private static Bundle results(float[] conf, String... lines) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(lines)));
        b.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, conf);
        return b;
    }

    /**
     * Delivers one line as the only hypothesis at 0.9, hence the (90%) in the intent labels.
     */
    private void say(String line) {
        mic().triggerOnResults(results(new float[] {0.9f}, line));
        idle();
    }

    private String text(int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private String spoken() { return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText(); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // The limit is wall-clock time. Work on the session's and store's threads is not driven by
        // the looper, so the loop also sleeps 10 ms between checks.
        long end = System.currentTimeMillis() + 10_000;
        while (!ok.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    private void waitLine(String line) throws InterruptedException { waitFor(() -> board.receivedLines().contains(line)); }

    /** A file of the store once written (writes are queued on the store's thread); empty before. */
    private JSONObject stored(String name) {
        // A missing or partly written file fails to parse and yields an empty object, so polling
        // callers simply see "not yet".
        try { return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()))); }
        catch (Exception e) { return new JSONObject(); }
    }

    @Test public void speakCommandRunsItOnTheRobot() throws Exception {
        open(true);
        // RECORD_AUDIO is not granted yet, so this tap requests it instead of listening.
        v.findViewById(R.id.btn_mic).performClick();
        // the record-audio permission is asked first; listening starts once it is granted
        ShadowActivity.PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, req.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Delivering the grant to the activity's callback is what starts the recogniser.
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        ShadowSpeechRecognizer rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("… listening — tap to stop", text(R.id.btn_mic));
        rec.triggerOnReadyForSpeech(new Bundle());
        rec.triggerOnPartialResults(results(null, "go"));
        assertEquals("go", text(R.id.partial));
        rec.triggerOnEndOfSpeech();
        // The top hypothesis parses to Home, so its 0.93 is shown as 93%, and the button label
        // returns to idle.
        rec.triggerOnResults(results(new float[] {0.93f, 0.4f}, "go home", "go foam"));
        idle();
        assertEquals("“go home”", text(R.id.heard));
        assertEquals("Home  (93%)", text(R.id.intent));
        assertEquals("🎤  Tap and speak", text(R.id.btn_mic));
        assertEquals("Okay", spoken());
        // Home, relax and stop each reach the board as one serial line: H, R and S.
        waitLine("H");
        say("relax");
        waitLine("R");
        say("stop");
        waitLine("S");
        // "go slower" picks 60°/s. The board gets V60 and the store's profile holds 60 at once,
        // while profile.json changes only after the queued write.
        say("go slower");
        assertEquals("Speed 60°/s  (90%)", text(R.id.intent));
        waitLine("V60");
        assertEquals(60, App.get().store().profile().speedDegPerSec);
        waitFor(() -> stored("profile.json").optInt("speedDegPerSec") == 60);
        say("play the wave");
        assertEquals("Play \"Wave\"  (90%)", text(R.id.intent));
        waitFor(() -> board.angle(3) == 180);          // the wave raises the right shoulder roll
        say("stop the animation");
        assertEquals("Stop playing  (90%)", text(R.id.intent));
        waitFor(() -> !App.get().player().isPlaying());
        // With the default 15° step, raising the left arm lowers shLx, joint 5, so the board gets
        // M5:75. The settings test, with a 5° step, gets M5:85.
        say("raise your left arm");
        assertEquals("shLx − 15°  (90%)", text(R.id.intent));
        waitLine("M5:75");
        assertEquals("Okay", spoken());
        assertEquals("", text(R.id.voice_status));
    }

    @Test public void recogniserOutcomesAndJointsTheProfileLacks() throws Exception {
        // No board is connected here. RECORD_AUDIO is granted up front, so each tap listens at
        // once.
        open(false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the default profile's joints are ch0..ch15: the status names the missing joint
        say("left shoulder up");
        assertTrue(text(R.id.voice_status), text(R.id.voice_status).startsWith("Your profile has no joint named [shLz]"));
        assertEquals("I can't do that", spoken());
        // Nothing in this line parses, so the intent reads Not understood and the apology is
        // spoken.
        say("banana bread");
        assertEquals("Not understood", text(R.id.intent));
        assertEquals("Sorry, I didn't get that", spoken());
        // a later hypothesis may carry the meaning; its own confidence is shown
        mic().triggerOnResults(results(new float[] {0.6f, 0.87f}, "go hum", "stand up"));
        idle();
        assertEquals("“go hum”", text(R.id.heard));
        assertEquals("Home  (87%)", text(R.id.intent));
        mic().triggerOnResults(new Bundle());
        assertEquals("Nothing recognised", text(R.id.voice_status));
        // A recogniser error is named in the status, and the button goes back to idle.
        mic().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertEquals("No speech heard", text(R.id.voice_status));
        assertEquals("🎤  Tap and speak", text(R.id.btn_mic));
        // a tap while listening only stops; the next tap listens anew
        ShadowSpeechRecognizer rec = mic();
        Intent first = rec.getLastRecognizerIntent();
        mic();
        assertTrue(first == rec.getLastRecognizerIntent());
        mic();
        assertFalse(first == rec.getLastRecognizerIntent());
    }

    @Test public void teachPhraseRecallsPoseAndIsRemoved() throws Exception {
        open(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        JsonStore store = App.get().store();
        // The pose sets shRx to 30 and headY to 120; the profile maps these to channels 2 and 0,
        // which the angle checks below read.
        Pose salute = new Pose("p-1", "Salute");
        salute.deg.put("shRx", 30);
        salute.deg.put("headY", 120);
        store.upsertPose(salute);
        // Adding a phrase opens a dialog holding a text field and a spinner of targets; find
        // locates them by type in its view tree.
        v.findViewById(R.id.btn_add_phrase).performClick();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        View box = d.getWindow().getDecorView();
        ((EditText) find(box, EditText.class)).setText(" salute ");
        ((Spinner) find(box, Spinner.class)).setSelection(0);
        // The phrase was entered with spaces around it. The row and the stored entry show it
        // trimmed, with the pose's id p-1 as refId.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        LinearLayout list = v.findViewById(R.id.phrase_list);
        TextView row = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        assertEquals("“salute”  →  pose Salute", row.getText().toString());
        waitFor(() -> stored("voice.json").has("phrases"));
        assertEquals("p-1", stored("voice.json").getJSONArray("phrases").getJSONObject(0).getString("refId"));
        // The taught phrase appears as a whole word in the spoken line, so the line maps to the
        // custom pose.
        say("salute please");
        assertEquals("Custom: pose p-1  (90%)", text(R.id.intent));
        waitFor(() -> board.angle(2) == 30 && board.angle(0) == 120);
        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, list.getChildCount());
        assertFalse(list.getChildAt(0) instanceof ViewGroup);
        waitFor(() -> stored("voice.json").optJSONArray("phrases").length() == 0);
    }

    @Test public void voiceSettingsAreStoredAndUsed() throws Exception {
        open(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ((EditText) v.findViewById(R.id.lang)).setText(" nl-NL ");
        ((EditText) v.findViewById(R.id.step)).setText("5");
        // Each switch starts in the other state: one tap turns spoken replies off and the offline
        // preference on, as the stored values show.
        v.findViewById(R.id.sw_tts).performClick();
        v.findViewById(R.id.sw_offline).performClick();
        // preferOffline is the last change made. Once it is stored, the trimmed language and the
        // step are read from the same file.
        waitFor(() -> stored("voice.json").optBoolean("preferOffline"));
        JSONObject o = stored("voice.json");
        assertEquals("nl-NL", o.getString("lang"));
        assertEquals(5, o.getInt("stepDeg"));
        assertFalse(o.getBoolean("tts"));
        ShadowSpeechRecognizer rec = mic();
        Intent i = rec.getLastRecognizerIntent();
        assertEquals("nl-NL", i.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(i.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
        rec.triggerOnResults(results(new float[] {0.9f}, "raise your left arm"));
        idle();
        waitLine("M5:85");
        // With spoken replies off, the engine never speaks in this test, so the last spoken text
        // is null.
        assertNull(spoken());
    }

    /**
     * Depth-first search that returns the root or the first descendant of the given type, or null
     * if none matches.
     */
    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) root).getChildCount(); k++) {
                View f = find(((ViewGroup) root).getChildAt(k), type);
                if (f != null) return f;
            }
        }
        return null;
    }
}
