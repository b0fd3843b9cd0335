package com.pririto.robotctl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.pririto.robotctl.firmware.UnoSketchGenerator;
import com.pririto.robotctl.model.Profile;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetupFragmentTest {
    private MainActivity act;
    private LinearLayout rows;

    /** README's start: Home -> humanoid card -> MainActivity -> Setup tab. */
    @Before public void openSetup() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.card_humanoid).performClick();
        act = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((BottomNavigationView) act.findViewById(R.id.nav)).setSelectedItemId(R.id.nav_setup);
        idle();
        rows = act.findViewById(R.id.channel_rows);
        shadowOf(act).clearNextStartedActivities(); // the Connect tab's permission request
    }

    private static void idle() { shadowOf(getMainLooper()).idle(); }
    private void click(int id) { act.findViewById(id).performClick(); idle(); }
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }
    private static void type(View v, Object text) { ((EditText) v).setText(String.valueOf(text)); }

    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    private static void press(int which) { dialog().getButton(which).performClick(); idle(); }

    /** Widget of row r: line 0 = label, id, Calibrate, ✕; line 1 = board, channel, servo, c, center, min, min, max, max, inv. */
    private View cell(int r, int line, int i) {
        return ((ViewGroup) ((ViewGroup) rows.getChildAt(r)).getChildAt(line)).getChildAt(i);
    }

    private void custom(int n) {
        click(R.id.btn_starter_custom);
        type(((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0), n);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private String text(int id) { return ((TextView) act.findViewById(id)).getText().toString(); }

    private static void waitFor(File f, String part) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!(f.exists() && new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(part))) {
            assertTrue("timed out on " + f, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A document the picker hands back; Robolectric's content resolver serves its streams. */
    private static final Uri DOC = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Adoc");

    private ByteArrayOutputStream newDoc() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(act.getContentResolver()).registerOutputStream(DOC, out);
        return out;
    }

    private void doc(String text) {
        shadowOf(act.getContentResolver()).registerInputStream(DOC, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Answers the picker the app launched last with DOC, as the system's picker would. */
    private Intent answerPicker() {
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertNotNull(r);
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(DOC));
        idle();
        return r.intent;
    }

    @Test public void editProfileStartersAddRemoveAndSave() throws Exception {
        App app = App.get();
        // The default profile (16 servos, one board) has no free slot.
        click(R.id.btn_add_joint);
        assertEquals("All channels are in use", toast());
        assertEquals(16, rows.getChildCount());

        type(act.findViewById(R.id.speed), 77);
        type(act.findViewById(R.id.bt_baud), 38400);
        click(R.id.btn_starter_rm17);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(17, rows.getChildCount());
        assertEquals(1, ((Spinner) act.findViewById(R.id.boards)).getSelectedItemPosition());
        assertEquals("Robot Maker 17 (2 boards)", text(R.id.profile_name));
        click(R.id.btn_starter_rm16);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(17, rows.getChildCount());

        custom(3);
        assertEquals(3, rows.getChildCount());
        assertEquals("77", text(R.id.speed));
        assertEquals("38400", text(R.id.bt_baud));

        click(R.id.btn_add_joint);
        assertEquals(4, rows.getChildCount());
        assertEquals("ch3", ((EditText) cell(3, 0, 1)).getText().toString());
        cell(0, 0, 3).performClick();
        idle();
        assertEquals(3, rows.getChildCount());

        click(R.id.btn_save);
        assertEquals("Saved", toast());
        Profile p = app.store().profile();
        assertEquals("Custom 3", p.name);
        assertEquals(77, p.speedDegPerSec);
        assertEquals(38400, p.btBaud);
        assertEquals("ch1 ch2 ch3", ids(p));
        assertEquals("ch1 ch2 ch3", ids(app.session().profile()));
        waitFor(new File(act.getFilesDir(), "profile.json"), "\"Custom 3\"");
    }

    @Test public void formNormalisesAndRefusesConflicts() {
        custom(3);
        type(act.findViewById(R.id.profile_name), "  ");
        type(act.findViewById(R.id.speed), -5);
        type(act.findViewById(R.id.bt_rx), "x");
        type(cell(0, 0, 1), "left arm-2");
        type(cell(1, 0, 1), "");
        type(cell(0, 1, 4), 200);
        type(cell(0, 1, 6), 150);
        type(cell(0, 1, 8), 30);
        click(R.id.btn_save);
        Profile p = App.get().store().profile();
        assertEquals("My robot", p.name);
        assertEquals(0, p.speedDegPerSec);
        assertEquals(10, p.btRx);
        assertEquals("leftarm2", p.joints.get(0).jointId);
        assertEquals("ch1", p.joints.get(1).jointId);
        assertEquals(180, p.joints.get(0).centerDeg);
        assertEquals(30, p.joints.get(0).minDeg);
        assertEquals(150, p.joints.get(0).maxDeg);
        assertEquals("leftarm2", ((EditText) cell(0, 0, 1)).getText().toString());

        type(cell(2, 0, 1), "ch1");
        click(R.id.btn_save);
        assertEquals("Duplicate joint id: ch1", toast());
        type(cell(2, 0, 1), "ch2");
        ((Spinner) cell(2, 1, 1)).setSelection(1);
        click(R.id.btn_firmware);
        assertEquals("Two joints use board 0 channel 1", toast());
        ((Spinner) cell(2, 1, 1)).setSelection(2);
        ((Spinner) cell(2, 1, 0)).setSelection(1);
        click(R.id.btn_flash_usb);
        assertEquals("Servo 3 is on board 1 but only 1 board is configured", toast());
        assertEquals(null, shadowOf(act).getNextStartedActivity());
        // Refused saves left the stored profile as it was.
        assertEquals(0, App.get().store().profile().joints.get(2).board);
    }

    @Test public void firmwareSketchSaveShareCopyProtocolAndWiring() throws Exception {
        custom(2);
        type(act.findViewById(R.id.bt_rx), 4);
        type(act.findViewById(R.id.bt_baud), 38400);
        click(R.id.btn_save);
        String ino = UnoSketchGenerator.generate(App.get().store().profile());

        click(R.id.btn_firmware);
        assertEquals("uno_robot_controller.ino", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ByteArrayOutputStream saved = newDoc();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent pick = answerPicker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("uno_robot_controller.ino", pick.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Saved", toast());
        assertEquals(ino, saved.toString("UTF-8"));

        click(R.id.btn_firmware);
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.pririto.robotctl.files/share/uno_robot_controller.ino", uri.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File shared = new File(act.getCacheDir(), "share/uno_robot_controller.ino");
        assertEquals(ino, new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8));

        click(R.id.btn_firmware);
        press(DialogInterface.BUTTON_NEGATIVE);
        ClipboardManager cb = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ino, cb.getPrimaryClip().getItemAt(0).getText().toString());

        click(R.id.btn_protocol);
        assertEquals("Protocol v1", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog().dismiss();

        click(R.id.btn_wiring);
        WiringActivity w = Robolectric.buildActivity(WiringActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        String wiring = ((TextView) w.findViewById(R.id.wiring_text)).getText().toString();
        assertTrue(wiring.contains("HC-05  <->  UNO (SoftwareSerial, 38400 baud)"));
        assertTrue(wiring.contains("TXD ---------- D4 "));
    }

    @Test public void backupExportAndImport() throws Exception {
        App app = App.get();
        com.pririto.robotctl.model.Pose pose = new com.pririto.robotctl.model.Pose("p1", "Wave");
        pose.deg.put("ch0", 30);
        app.store().upsertPose(pose);
        ByteArrayOutputStream backup = newDoc();
        click(R.id.btn_export);
        assertEquals("robot-controller-backup.json", answerPicker().getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Saved", toast());
        org.json.JSONObject b = new org.json.JSONObject(backup.toString("UTF-8"));
        assertEquals(16, b.getJSONObject("profile").getJSONArray("joints").length());
        assertEquals("Wave", b.getJSONObject("poses").getJSONArray("poses").getJSONObject(0).getString("name"));
        assertNotNull(b.getJSONObject("clips"));
        assertNotNull(b.getJSONObject("voice"));

        b.put("profile", com.pririto.robotctl.store.Json.profile(Profile.robotMaker(true)));
        doc(b.toString());
        click(R.id.btn_import);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerPicker().getAction());
        assertEquals("Imported 17 joints, 1 poses, 0 clips", toast());
        assertEquals(17, rows.getChildCount());
        assertEquals("Robot Maker 17 (2 boards)", text(R.id.profile_name));
        assertEquals(17, app.session().profile().joints.size());

        doc("{\"poses\":{}}");
        click(R.id.btn_import);
        answerPicker();
        assertEquals("Import failed: no profile in file", toast());
        doc("not json");
        click(R.id.btn_import);
        answerPicker();
        assertTrue(toast(), toast().startsWith("Import failed: "));
        assertEquals(17, app.store().profile().joints.size());
        assertEquals(1, app.store().poses().size());
    }

    @Test public void flashOverUsbStoresTheFormAndOpensFlash() {
        type(act.findViewById(R.id.profile_name), "Bolt");
        type(act.findViewById(R.id.bt_baud), 57600);
        click(R.id.btn_flash_usb);
        assertEquals("Bolt", App.get().store().profile().name);
        assertEquals("Bolt", App.get().session().profile().name);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(FlashActivity.class.getName(), i.getComponent().getClassName());
        FlashActivity f = Robolectric.buildActivity(FlashActivity.class, i).setup().get();
        assertTrue(((TextView) f.findViewById(R.id.link_info)).getText().toString().contains("57600"));
    }

    private static String ids(Profile p) {
        StringBuilder b = new StringBuilder();
        p.joints.forEach(j -> b.append(b.length() > 0 ? " " : "").append(j.jointId));
        return b.toString();
    }
}
