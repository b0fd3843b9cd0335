/*
 * Tests the Setup tab of MainActivity: the profile form, starter profiles, normalisation and
 * conflict checks on save, the firmware sketch dialog, backup export and import through the
 * document picker, flashing over USB and sending calibration over a live link. openSetup runs
 * before each test and sets act and rows, and tab must be called again after any tab switch
 * because it re-reads the channel rows. Document reads and writes go through streams registered
 * for DOC with Robolectric's content resolver, so newDoc or importDoc must register them before
 * the picker is answered.
 */
package com.pririto.robotctl.ui;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.bt.BtPermissions;
import com.pririto.robotctl.firmware.UnoSketchGenerator;
import com.pririto.robotctl.model.Pose;
import com.pririto.robotctl.model.Profile;
import com.pririto.robotctl.store.Json;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.Bench;
import standin.Board;

@RunWith(RobolectricTestRunner.class)
public class SetupFragmentTest {
    /** A document the system's picker hands back; Robolectric's content resolver serves its streams. */
    private static final Uri DOC = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Adoc");
    private MainActivity act;
    /**
     * One child per joint; cell indexes into these rows.
     */
    private ViewGroup rows;

    /** README's start: Home -> humanoid card -> MainActivity -> Setup tab. */
    @Before public void openSetup() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.card_humanoid).performClick();
        act = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        tab(R.id.nav_setup);
        shadowOf(act).clearNextStartedActivities(); // the Connect tab's permission request
    }

    private void tab(int id) {
        ((BottomNavigationView) v(R.id.nav)).setSelectedItemId(id);
        idle();
        rows = act.findViewById(R.id.channel_rows);
    }

    /**
     * Runs only the tasks already due, without moving the clock.
     */
    private static void idle() { shadowOf(getMainLooper()).idle(); }
    private View v(int id) { return act.findViewById(id); }
    private void click(int id) { v(id).performClick(); idle(); }
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }
    private static String text(View v) { return ((TextView) v).getText().toString(); }
    /**
     * String.valueOf lets numbers be typed as their decimal text.
     */
    private static void type(View v, Object text) { ((TextView) v).setText(String.valueOf(text)); }
    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    private static void press(int which) { dialog().getButton(which).performClick(); idle(); }
    /**
     * The title view comes from AppCompat's alert layout, not from the app.
     */
    private static String title() { return text(dialog().findViewById(androidx.appcompat.R.id.alertTitle)); }
    /**
     * The custom area holds one view: an input in the count dialog, a ScrollView in the text
     * dialogs.
     */
    private static View custom() { return ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0); }
    /** The text in the dialog's ScrollView. */
    private static String dialogText() { return text(((ViewGroup) custom()).getChildAt(0)); }

    /** Row r's widget: line 0 = label, id, Calibrate, ✕; line 1 = board, channel, servo, c, centre, min, min, max, max, inv. */
    private View cell(int r, int line, int i) {
        // r picks the joint row, line picks one of its two inner rows, and i the widget on that
        // line.
        return ((ViewGroup) ((ViewGroup) rows.getChildAt(r)).getChildAt(line)).getChildAt(i);
    }

    /**
     * Types n as the joint count and confirms twice, the count dialog and then the dialog that
     * follows it.
     */
    private void custom(int n) {
        click(R.id.btn_starter_custom);
        type(custom(), n);
        press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE);
    }

    /** Runs the main looper until done holds (at most 10 s). */
    private static void until(BooleanSupplier done) {
        // Real time caps the wait, while the looper clock moves 20 ms on each pass.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String read(File f) {
        // A missing or unreadable file reads as empty, so until keeps polling instead of throwing.
        try { return Files.readString(f.toPath()); } catch (Exception e) { return ""; }
    }

    /** Answers the picker the app launched last with DOC; returns the picker's intent. */
    private Intent answerPicker() {
        // Feeds the latest picker launch RESULT_OK with DOC as its data, as the system picker
        // would.
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(DOC));
        idle();
        return r.intent;
    }

    private ByteArrayOutputStream newDoc() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Whatever the app writes to DOC ends up in out for the test to read back.
        shadowOf(act.getContentResolver()).registerOutputStream(DOC, out);
        return out;
    }

    private void importDoc(String text) {
        shadowOf(act.getContentResolver()).registerInputStream(DOC, new ByteArrayInputStream(text.getBytes()));
        click(R.id.btn_import);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerPicker().getAction());
    }

    private static String ids(Profile p) {
        // Joint ids joined by spaces, for example ch1 ch2 ch3.
        return p.joints.stream().map(j -> j.jointId).collect(Collectors.joining(" "));
    }

    @Test public void editProfileStartersAddRemoveAndSave() {
        App app = App.get();
        click(R.id.btn_add_joint); // the default profile (16 servos, one board) has no free slot
        assertEquals("All channels are in use", toast());

        type(v(R.id.speed), 77);
        type(v(R.id.bt_baud), 38400);
        // Speed and baud typed before a starter survive it, as checked after the custom starter
        // below.
        click(R.id.btn_starter_rm17);
        press(BUTTON_POSITIVE);
        assertEquals(17, rows.getChildCount());
        // Spinner position 1 is the two-board setting that the starter selects.
        assertEquals(1, ((Spinner) v(R.id.boards)).getSelectedItemPosition());
        assertEquals("Robot Maker 17 (2 boards)", text(v(R.id.profile_name)));

        // The three new joints are ch0 to ch2.
        custom(3);
        assertEquals(3, rows.getChildCount());
        assertEquals("77", text(v(R.id.speed)));
        assertEquals("38400", text(v(R.id.bt_baud)));
        click(R.id.btn_add_joint);
        // The added joint takes the next id, ch3.
        assertEquals("ch3", text(cell(3, 0, 1)));
        // Widget 3 on row 0's first line is its ✕ button; removing ch0 leaves three rows.
        cell(0, 0, 3).performClick();
        idle();
        assertEquals(3, rows.getChildCount());

        click(R.id.btn_save);
        assertEquals("Saved", toast());
        // Save updates both the store and the session's profile.
        Profile p = app.store().profile();
        assertEquals("Custom 3", p.name);
        assertEquals(77, p.speedDegPerSec);
        assertEquals("ch1 ch2 ch3", ids(p));
        assertEquals("ch1 ch2 ch3", ids(app.session().profile()));
        // The file write trails the toast, so the test polls profile.json.
        until(() -> read(new File(act.getFilesDir(), "profile.json")).contains("\"Custom 3\""));
    }

    @Test public void formNormalisesAndRefusesConflicts() {
        custom(3);
        type(v(R.id.profile_name), "  ");
        type(v(R.id.speed), -5);
        type(v(R.id.bt_rx), "x");
        type(cell(0, 0, 1), "left arm-2");
        type(cell(1, 0, 1), "");
        type(cell(0, 1, 4), 200);
        type(cell(0, 1, 6), 150);
        type(cell(0, 1, 8), 30);
        // On save the blank name becomes My robot, −5 becomes 0, x falls back to 10, left arm-2
        // loses its space and dash, the emptied id goes back to ch1, centre 200 is held at 180,
        // and min 150 with max 30 are swapped.
        click(R.id.btn_save);
        Profile p = App.get().store().profile();
        assertEquals("My robot", p.name);
        assertEquals(0, p.speedDegPerSec);
        assertEquals(10, p.btRx);
        assertEquals("leftarm2 ch1 ch2", ids(p));
        assertEquals(180, p.joints.get(0).centerDeg);
        assertEquals(30, p.joints.get(0).minDeg);
        assertEquals(150, p.joints.get(0).maxDeg);
        // The form shows the normalised id after saving.
        assertEquals("leftarm2", text(cell(0, 0, 1)));

        // Row 2 renamed to ch1 collides with row 1.
        type(cell(2, 0, 1), "ch1");
        click(R.id.btn_save);
        assertEquals("Duplicate joint id: ch1", toast());
        type(cell(2, 0, 1), "ch2");
        ((Spinner) cell(2, 1, 1)).setSelection(1);
        // Channel position 1 on row 2 clashes with row 1 on board 0, and the firmware button
        // refuses the form too.
        click(R.id.btn_firmware);
        assertEquals("Two joints use board 0 channel 1", toast());
        ((Spinner) cell(2, 1, 1)).setSelection(2);
        ((Spinner) cell(2, 1, 0)).setSelection(1);
        // Board 1 on a one-board setup is refused by Flash as well, so no activity starts.
        click(R.id.btn_flash_usb);
        assertEquals("Servo 3 is on board 1 but only 1 board is configured", toast());
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals(0, App.get().store().profile().joints.get(2).board); // refused: nothing stored
    }

    @Test public void firmwareSketchSaveShareCopyProtocolAndWiring() throws Exception {
        custom(2);
        ((Spinner) v(R.id.boards)).setSelection(1);
        type(v(R.id.bt_rx), 4);
        type(v(R.id.bt_baud), 38400);
        click(R.id.btn_save);
        type(v(R.id.profile_name), "Draft"); // the sketch comes from the form, unsaved
        Profile p = App.get().store().profile();
        // The expected sketch comes from the saved profile with the unsaved name applied, which
        // matches the form.
        p.name = "Draft";
        String ino = UnoSketchGenerator.generate(p);

        assertEquals("Firmware", text(v(R.id.btn_firmware)));
        click(R.id.btn_firmware);
        assertEquals("uno_robot_controller.ino", title());
        assertEquals(ino, dialogText());
        ByteArrayOutputStream saved = newDoc();
        // Save opens a create-document picker; DOC's stream is registered above, so the sketch
        // bytes land in saved.
        press(BUTTON_POSITIVE);
        Intent pick = answerPicker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("uno_robot_controller.ino", pick.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Saved", toast());
        assertEquals(ino, saved.toString("UTF-8"));

        click(R.id.btn_firmware);
        press(BUTTON_NEUTRAL);
        // Neutral starts an activity whose EXTRA_INTENT holds the send intent.
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("content://com.pririto.robotctl.files/share/uno_robot_controller.ino",
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
        // The content URI points at a copy under the cache's share folder, and the read grant lets
        // the receiving app open it.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(ino, read(new File(act.getCacheDir(), "share/uno_robot_controller.ino")));

        click(R.id.btn_firmware);
        // Negative copies the sketch to the clipboard.
        press(BUTTON_NEGATIVE);
        assertEquals(ino, act.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        click(R.id.btn_protocol);
        assertEquals("Protocol v1", title());
        assertEquals(UnoSketchGenerator.protocolDoc(), dialogText());
        dialog().dismiss();

        click(R.id.btn_wiring);
        // Wiring starts WiringActivity, whose text follows the RX pin 4 and baud 38400 typed in
        // the form.
        WiringActivity w = Robolectric.buildActivity(WiringActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        String wiring = text(w.findViewById(R.id.wiring_text));
        assertTrue(wiring.contains("HC-05  <->  UNO (SoftwareSerial, 38400 baud)"));
        assertTrue(wiring.contains("TXD ---------- D4 "));
        assertTrue(wiring.contains("bridge its A0 solder jumper"));
        assertTrue(wiring.contains("type ? -> OK v1 32 2,"));
    }

    @Test public void backupExportAndImport() throws Exception {
        App app = App.get();
        // A stored pose gives the export a non-empty poses section.
        app.store().upsertPose(new Pose("p1", "Wave"));
        ByteArrayOutputStream backup = newDoc();
        click(R.id.btn_export);
        assertEquals("robot-controller-backup.json", answerPicker().getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Saved", toast());
        JSONObject b = new JSONObject(backup.toString("UTF-8"));
        // The default profile contributes 16 joints.
        assertEquals(16, b.getJSONObject("profile").getJSONArray("joints").length());
        assertEquals("Wave", b.getJSONObject("poses").getJSONArray("poses").getJSONObject(0).getString("name"));
        assertTrue(b.has("clips") && b.has("voice"));

        // The exported backup is imported again with its profile replaced by
        // Profile.robotMaker(true), which has 17 joints.
        importDoc(b.put("profile", Json.profile(Profile.robotMaker(true))).toString());
        assertEquals("Imported 17 joints, 1 poses, 0 clips", toast());
        assertEquals(17, rows.getChildCount());
        assertEquals("Robot Maker 17 (2 boards)", text(v(R.id.profile_name)));
        assertEquals(17, app.session().profile().joints.size());

        // Neither a file without a profile nor a non-JSON file changes anything, as the stored
        // counts below show.
        importDoc("{\"poses\":{}}");
        assertEquals("Import failed: no profile in file", toast());
        importDoc("not json");
        assertTrue(toast(), toast().startsWith("Import failed: "));
        assertEquals(17, app.store().profile().joints.size());
        assertEquals(1, app.store().poses().size());
    }

    @Test public void flashOverUsbStoresTheFormAndOpensFlash() {
        assertEquals("Flash over USB", text(v(R.id.btn_flash_usb))); // as the app's texts name it
        type(v(R.id.profile_name), "Bolt");
        type(v(R.id.bt_baud), 57600);
        // Flash stores the form before leaving, so the store and session carry the typed name and
        // FlashActivity shows the typed baud.
        click(R.id.btn_flash_usb);
        assertEquals("Bolt", App.get().store().profile().name);
        assertEquals("Bolt", App.get().session().profile().name);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(FlashActivity.class.getName(), i.getComponent().getClassName());
        FlashActivity f = Robolectric.buildActivity(FlashActivity.class, i).setup().get();
        assertTrue(text(f.findViewById(R.id.link_info)).contains("57600"));
    }

    @Test public void saveWhileConnectedSendsTheCalibration() {
        // BtPermissions.required() grants what the app asks for, so the Connect tab can list the
        // attached board.
        shadowOf(App.get()).grantPermissions(BtPermissions.required());
        Board board = new Board(Board.Chip.UNO, Board.Firmware.HUMANOID);
        Bench.attachBluetooth(board);
        tab(R.id.nav_connect);
        ((ViewGroup) v(R.id.device_list)).getChildAt(0).performClick();
        // The session connects off the main thread, so the test polls until it reports a link.
        until(() -> App.get().session().isConnected());
        tab(R.id.nav_setup);
        // Cell 4 on row 0's second line is its centre.
        type(cell(0, 1, 4), 100);
        click(R.id.btn_save);
        assertEquals("Saved · calibration sent to the robot", toast());
        // While connected, save also sends the board a line starting with C that carries the new
        // centre 100 for channel 0.
        until(() -> board.receivedLines().stream().anyMatch(l -> l.startsWith("C0:100,1:90")));
    }
}
