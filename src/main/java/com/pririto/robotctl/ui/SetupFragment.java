/*
 * Builds and edits one robot profile from a form, then saves it, pushes it to the robot session,
 * turns it into Uno firmware text, or exports and imports it as JSON. The current profile lives in
 * editing, and rows holds one RowUI per joint, in the same order as editing.joints. render()
 * rebuilds the whole form from editing, and readForm() reads the form back into a new validated
 * Profile. So every handler that changes joints first calls readForm, then changes the result,
 * stores it in editing and renders again. File saving goes through pendingText, which is set just
 * before a document picker is launched.
 */
package com.pririto.robotctl.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.bt.RobotSession;
import com.pririto.robotctl.firmware.UnoSketchGenerator;
import com.pririto.robotctl.model.ChannelMap;
import com.pririto.robotctl.model.Profile;
import com.pririto.robotctl.model.ServoSpec;
import com.pririto.robotctl.store.JsonStore;
import com.pririto.robotctl.update.UpdateManager;
import com.pririto.robotctl.update.UpdateUi;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Setup: name the robot, say how many joints and which servo on which channel,
 * calibrate each one, save the profile, generate the Uno firmware, and
 * export/import everything as JSON.
 */
public class SetupFragment extends Fragment {

    /**
     * session receives each saved profile, and store persists profiles and JSON bundles. editing
     * is replaced by a new Profile on each change, never edited through the form widgets.
     */
    private RobotSession session; private JsonStore store; private Profile editing;

    private EditText profileName, btBaud, btRx, btTx, speed;
    private Spinner boards;
    private LinearLayout channelRows;
    /**
     * Rebuilt by render() in the same order as editing.joints, so a row's index here is also its
     * joint's index in a profile read from the form.
     */
    private final List<RowUI> rows = new ArrayList<>();
    /**
     * Shared by the .ino and JSON save launchers; callers set it right before launching, and the
     * picker callback writes whatever it holds then.
     */
    private String pendingText;

    /** Update found by the last check, if any. */
    @Nullable private UpdateManager.Info pendingUpdate;

    // SAF launchers
    private final ActivityResultLauncher<String> saveIno =
            registerForActivityResult(new ActivityResultContracts.CreateDocument("text/plain"),
                    uri -> writeTo(uri, pendingText));
    /**
     * The export flow uses the same writeTo callback as the .ino save, so the file gets whatever
     * text is in pendingText when the picker returns.
     */
    private final ActivityResultLauncher<String> saveJson =
            registerForActivityResult(new ActivityResultContracts.CreateDocument("application/json"),
                    uri -> writeTo(uri, pendingText));
    /**
     * The picker hands its Uri to importFrom, or null if the user cancels.
     */
    private final ActivityResultLauncher<String[]> openJson =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::importFrom);

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup c, @Nullable Bundle b) {
        return inf.inflate(R.layout.fragment_setup, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        // Takes the shared session and store from App and starts from the stored profile before
        // wiring the buttons and doing the first render.
        session = App.get().session();
        store = App.get().store();
        editing = store.profile();

        profileName = v.findViewById(R.id.profile_name);
        channelRows = v.findViewById(R.id.channel_rows);
        boards = v.findViewById(R.id.boards);
        btBaud = v.findViewById(R.id.bt_baud);
        btRx = v.findViewById(R.id.bt_rx);
        btTx = v.findViewById(R.id.bt_tx);
        speed = v.findViewById(R.id.speed);

        // Spinner position 0 means one board and position 1 means two; readForm adds 1 to the
        // position, and render maps boards >= 2 back to position 1.
        boards.setAdapter(new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_dropdown_item, new String[]{"1", "2"}));

        v.findViewById(R.id.btn_starter_custom).setOnClickListener(x -> customStarterDialog());
        v.findViewById(R.id.btn_starter_rm16).setOnClickListener(x -> confirmReplace(Profile.robotMaker(false)));
        v.findViewById(R.id.btn_starter_rm17).setOnClickListener(x -> confirmReplace(Profile.robotMaker(true)));
        v.findViewById(R.id.btn_add_joint).setOnClickListener(x -> {
            // Reads silently with readForm(false), so an invalid form makes this button do
            // nothing, with no message.
            Profile p = readForm(false);
            if (p == null) return;
            // A negative result means there is no free slot, and the toast is shown instead of
            // adding a joint.
            int free = p.freeLogicalIndex();
            if (free < 0) { Toast.makeText(requireContext(), "All channels are in use", Toast.LENGTH_SHORT).show(); return; }
            ChannelMap m = ChannelMap.custom(free);
            m.jointId = p.freeJointId();
            p.joints.add(m);
            editing = p; render();
        });
        v.findViewById(R.id.btn_save).setOnClickListener(x -> save(true));
        v.findViewById(R.id.btn_firmware).setOnClickListener(x -> {
            Profile p = readForm(true); if (p == null) return;
            showFirmware(UnoSketchGenerator.generate(p));
        });
        v.findViewById(R.id.btn_wiring).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), WiringActivity.class)));
        // Saves and hands the profile to the session before opening FlashActivity, so the flash
        // screen and the robot see the same validated profile.
        v.findViewById(R.id.btn_flash_usb).setOnClickListener(x -> {
            Profile p = readForm(true); if (p == null) return;
            editing = p; store.saveProfile(p); session.setProfile(p);
            startActivity(new Intent(requireContext(), FlashActivity.class));
        });
        v.findViewById(R.id.btn_protocol).setOnClickListener(x ->
                showMono("Protocol v1", UnoSketchGenerator.protocolDoc()));
        v.findViewById(R.id.btn_export).setOnClickListener(x -> {
            // The bundle is built first, so a failure here is shown as an export error before any
            // picker opens.
            try { pendingText = store.exportBundle(); saveJson.launch("robot-controller-backup.json"); }
            catch (Exception e) { Toast.makeText(requireContext(), "Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
        });
        v.findViewById(R.id.btn_import).setOnClickListener(x ->
                openJson.launch(new String[]{"application/json", "text/plain", "*/*"}));

        TextView version = v.findViewById(R.id.version);
        version.setText("Robot Controller " + UpdateManager.currentVersion(requireContext())
                + " · protocol v1");
        MaterialButton updateBtn = v.findViewById(R.id.btn_update);
        // Has two states: once a check has found an update, pendingUpdate is set and the next
        // click downloads and installs it instead of checking again.
        updateBtn.setOnClickListener(x -> {
            if (pendingUpdate != null) { UpdateUi.downloadAndInstall(requireActivity(), pendingUpdate); return; }
            updateBtn.setEnabled(false); updateBtn.setText("Checking…");
            UpdateManager.check(requireContext(), (info, error) -> {
                // The check answers asynchronously and may return after the fragment is detached;
                // requireContext() would throw then, so the result is dropped.
                if (!isAdded()) return;
                updateBtn.setEnabled(true);
                if (error != null) {
                    updateBtn.setText("Check for updates");
                    version.setText("Robot Controller " + UpdateManager.currentVersion(requireContext()) + " · " + error);
                } else if (info == null) {
                    updateBtn.setText("Check for updates");
                    version.setText("Robot Controller " + UpdateManager.currentVersion(requireContext()) + " · up to date ✓");
                } else {
                    pendingUpdate = info;
                    updateBtn.setText("⬇ Download & install " + info.version);
                    version.setText("Robot Controller " + UpdateManager.currentVersion(requireContext())
                            + " · " + info.version + " available");
                }
            });
        });

        render();
    }

    /** ---- render ---- */

    private void render() {
        // Throws away all joint rows and builds them again from editing, so anything typed but not
        // yet read by readForm is lost. That is why callers read the form first.
        profileName.setText(editing.name);
        boards.setSelection(editing.boards >= 2 ? 1 : 0);
        btBaud.setText(String.valueOf(editing.btBaud));
        btRx.setText(String.valueOf(editing.btRx));
        btTx.setText(String.valueOf(editing.btTx));
        speed.setText(String.valueOf(editing.speedDegPerSec));

        channelRows.removeAllViews();
        rows.clear();
        // A spinner position equals the board number here (0 or 1) and the channel number below (0
        // to 15); readForm relies on this.
        String[] boardNames = {"b0", "b1"};
        String[] chanNames = new String[16];
        for (int i = 0; i < 16; i++) chanNames[i] = String.valueOf(i);

        for (ChannelMap cm : editing.joints) {
            RowUI r = new RowUI(); r.map = cm;
            LinearLayout box = new LinearLayout(requireContext());
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(0, dp(6), 0, dp(6));

            LinearLayout line1 = new LinearLayout(requireContext());
            line1.setOrientation(LinearLayout.HORIZONTAL);
            line1.setGravity(Gravity.CENTER_VERTICAL);
            // Width 0 with weight 1 makes the label take the space left after the fixed-width id
            // field and the buttons.
            r.label = edit(cm.label, InputType.TYPE_CLASS_TEXT, 0, 1f);
            r.label.setHint("Label");
            line1.addView(r.label);
            r.jointId = edit(cm.jointId, InputType.TYPE_CLASS_TEXT, dp(88), 0);
            r.jointId.setHint("id");
            line1.addView(r.jointId);
            MaterialButton cal = smallButton("Calibrate");
            cal.setOnClickListener(x -> calibrate(r));
            line1.addView(cal);
            MaterialButton rm = smallButton("✕");
            rm.setOnClickListener(x -> {
                // Uses a silent read, so while any row is invalid (for example a duplicate id) the
                // remove button does nothing.
                Profile p = readForm(false); if (p == null) return;
                // readForm adds one joint per row, in row order
                int idx = rows.indexOf(r);
                if (idx >= 0 && idx < p.joints.size()) p.joints.remove(idx);
                editing = p; render();
            });
            line1.addView(rm);
            box.addView(line1);

            LinearLayout line2 = new LinearLayout(requireContext());
            line2.setOrientation(LinearLayout.HORIZONTAL);
            line2.setGravity(Gravity.CENTER_VERTICAL);
            r.board = spinner(boardNames, cm.board >= 1 ? 1 : 0);
            line2.addView(r.board);
            // The channel is clamped to 0..15 so the selection is always a valid spinner position;
            // for example, a stored channel of 20 shows as 15.
            r.channel = spinner(chanNames, Math.max(0, Math.min(15, cm.channel)));
            line2.addView(r.channel);
            String[] servoIds = ServoSpec.ids();
            int si = 0;
            // If several ids match, the last match wins; if none match, the first servo type
            // (index 0) is shown.
            for (int i = 0; i < servoIds.length; i++) if (servoIds[i].equals(cm.servoId)) si = i;
            r.servo = spinner(servoIds, si);
            line2.addView(r.servo);
            line2.addView(label("c"));
            r.center = edit(String.valueOf(cm.centerDeg), InputType.TYPE_CLASS_NUMBER, dp(48), 0);
            line2.addView(r.center);
            line2.addView(label("min"));
            r.min = edit(String.valueOf(cm.minDeg), InputType.TYPE_CLASS_NUMBER, dp(48), 0);
            line2.addView(r.min);
            line2.addView(label("max"));
            r.max = edit(String.valueOf(cm.maxDeg), InputType.TYPE_CLASS_NUMBER, dp(48), 0);
            line2.addView(r.max);
            r.invert = new CheckBox(requireContext());
            r.invert.setText("inv");
            r.invert.setChecked(cm.invert);
            line2.addView(r.invert);
            box.addView(line2);

            channelRows.addView(box);
            rows.add(r);
        }

        // rows stays empty in this case, so readForm returns a profile with no joints.
        if (editing.joints.isEmpty()) {
            TextView hint = new TextView(requireContext());
            hint.setText("No joints. Pick a starter above or add joints one by one.");
            hint.setTextColor(getResources().getColor(R.color.muted, null));
            channelRows.addView(hint);
        }
    }

    /** Read the form into a Profile, or return null on a problem (toasted when toastErrors is set). */
    @Nullable
    private Profile readForm(boolean toastErrors) {
        // Never changes editing or the rows. It builds a new Profile from the widgets, using
        // defaults for blank or non-numeric fields, and stops at the first invalid joint.
        Profile p = new Profile();
        p.name = profileName.getText().toString().trim();
        if (p.name.isEmpty()) p.name = "My robot";
        p.boards = boards.getSelectedItemPosition() + 1;
        p.btBaud = intOf(btBaud, 9600);
        p.btRx = intOf(btRx, 10);
        p.btTx = intOf(btTx, 11);
        // A negative speed becomes 0, while a blank or non-numeric one becomes 120.
        p.speedDegPerSec = Math.max(0, intOf(speed, 120));

        Set<String> seenIds = new HashSet<>();
        Set<Integer> seenSlots = new HashSet<>();
        String[] servoIds = ServoSpec.ids();
        for (RowUI r : rows) {
            // Starts from a copy of the row's last-rendered map, so any ChannelMap fields the form
            // does not show are kept.
            ChannelMap cm = r.map.copy();
            cm.label = r.label.getText().toString().trim();
            // Removes every character except letters, digits and underscore; for example, "left
            // arm-1" becomes "leftarm1".
            cm.jointId = r.jointId.getText().toString().trim().replaceAll("[^A-Za-z0-9_]", "");
            // An id that is empty after cleaning becomes "ch" plus the row index; for example, row
            // 3 gets "ch3". If another row was typed as "ch3", the duplicate check below rejects
            // the form.
            if (cm.jointId.isEmpty()) cm.jointId = "ch" + rows.indexOf(r);
            if (cm.label.isEmpty()) cm.label = cm.jointId;
            cm.board = r.board.getSelectedItemPosition();
            cm.channel = r.channel.getSelectedItemPosition();
            cm.servoId = servoIds[Math.max(0, Math.min(servoIds.length - 1, r.servo.getSelectedItemPosition()))];
            // Angles are clamped to 0..180, and blank or non-numeric fields default to 90, 0 and
            // 180.
            cm.centerDeg = clamp(intOf(r.center, 90));
            cm.minDeg = clamp(intOf(r.min, 0));
            cm.maxDeg = clamp(intOf(r.max, 180));
            cm.invert = r.invert.isChecked();
            // Reversed limits are swapped rather than rejected; for example, min 150 and max 30
            // are stored as min 30 and max 150.
            if (cm.minDeg > cm.maxDeg) { int t = cm.minDeg; cm.minDeg = cm.maxDeg; cm.maxDeg = t; }

            if (!seenIds.add(cm.jointId))
                return fail(toastErrors, "Duplicate joint id: " + cm.jointId);
            // Slot uniqueness is checked with logicalIndex(), so two rows with the same board and
            // channel fail even if their ids differ.
            if (!seenSlots.add(cm.logicalIndex()))
                return fail(toastErrors, "Two joints use board " + cm.board + " channel " + cm.channel);
            // With one board configured, any row set to b1 fails here. The message is worded for
            // exactly that case, the only one the two-entry boards spinner allows.
            if (cm.board >= p.boards)
                return fail(toastErrors, cm.label + " is on board 1 but only 1 board is configured");
            p.joints.add(cm);
        }
        return p;
    }

    @Nullable
    private Profile fail(boolean toastErrors, String msg) {
        if (toastErrors) Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();
        return null;
    }

    /**
     * After saving it renders again, so cleaned ids, swapped limits and clamped angles show up in
     * the form. The verbose toast says the calibration was sent only if the session is connected.
     */
    private void save(boolean verbose) {
        Profile p = readForm(true); if (p == null) return;
        editing = p;
        store.saveProfile(p);
        session.setProfile(p);
        if (verbose)
            Toast.makeText(requireContext(),
                    session.isConnected() ? "Saved · calibration sent to the robot" : "Saved",
                    Toast.LENGTH_SHORT).show();
        render();
    }

    private void calibrate(RowUI r) {
        // Validates with toasts and stores the result as editing, so the dialog works on the
        // profile as typed, not as last saved.
        Profile p = readForm(true); if (p == null) return;
        editing = p;
        // readForm adds one joint per row, in row order, so the row's own joint is found by index,
        // whatever its typed id. The id from the last render is the fallback.
        ChannelMap cm = p.joints.get(rows.indexOf(r));
        if (cm == null) cm = p.find(r.map.jointId);
        if (cm == null) return;
        // Only warns; the dialog still opens when the robot is not connected.
        if (!session.isConnected())
            Toast.makeText(requireContext(), "Connect to the robot first (Connect tab)", Toast.LENGTH_SHORT).show();
        // The id is captured because editing and the rows are rebuilt before the callback runs, so
        // the joint is found again by id, not by row.
        final String jid = cm.jointId;
        CalibrationDialog.show(requireContext(), session, cm, result -> {
            // Write the result back into the profile by joint id before re-rendering.
            ChannelMap t = editing.find(jid);
            if (t != null) {
                t.centerDeg = result.centerDeg;
                t.minDeg = result.minDeg;
                t.maxDeg = result.maxDeg;
                t.invert = result.invert;
            }
            // render must come before save(false): save reads the form again, and without the new
            // rows it would read the old angles and overwrite the calibration.
            render();
            save(false); // stores the profile and hands it to the session
            Toast.makeText(requireContext(), "Calibration saved", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * On confirm, the starter's joints, name and board count replace the form, while the current
     * speed and Bluetooth fields carry over. Nothing is stored until the user saves.
     */
    private void confirmReplace(Profile starter) {
        new AlertDialog.Builder(requireContext())
                .setTitle("Replace the joint list?")
                .setMessage("Loads \"" + starter.name + "\" (" + starter.joints.size()
                        + " joints). Your calibration values for the current joints will be lost unless you export first.")
                .setPositiveButton("Replace", (d, w) -> {
                    // A blank or non-numeric field falls back to the same defaults readForm uses.
                    starter.speedDegPerSec = intOf(speed, 120);
                    starter.btBaud = intOf(btBaud, 9600);
                    starter.btRx = intOf(btRx, 10);
                    starter.btTx = intOf(btTx, 11);
                    editing = starter;
                    render();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void customStarterDialog() {
        EditText in = new EditText(requireContext());
        in.setInputType(InputType.TYPE_CLASS_NUMBER);
        in.setHint("Number of servos (1-32)");
        in.setText("16");
        new AlertDialog.Builder(requireContext())
                .setTitle("Custom robot").setView(in)
                .setPositiveButton("Create", (d, w) -> {
                    // If the input does not parse as an integer, for example when it is blank, 16
                    // servos are requested.
                    int n = 16;
                    try { n = Integer.parseInt(in.getText().toString().trim()); } catch (NumberFormatException ignored) {}
                    confirmReplace(Profile.custom(n));
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** ---- firmware / json ---- */

    private void showFirmware(String ino) {
        // Shows the generated sketch read-only, with three ways out: save it through the picker,
        // share it as a file, or copy it to the clipboard.
        ScrollView sv = new ScrollView(requireContext());
        TextView tv = new TextView(requireContext());
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setTextSize(10f);
        tv.setText(ino);
        int pad = dp(12); tv.setPadding(pad, pad, pad, pad);
        sv.addView(tv);
        new AlertDialog.Builder(requireContext())
                .setTitle("uno_robot_controller.ino")
                .setView(sv)
                .setPositiveButton("Save file", (d, w) -> {
                    // Must be set before launch, because the picker callback writes pendingText as
                    // it stands when the picker returns.
                    pendingText = ino;
                    saveIno.launch("uno_robot_controller.ino");
                })
                .setNeutralButton("Share", (d, w) -> share(ino))
                .setNegativeButton("Copy", (d, w) -> {
                    ClipboardManager cm = (ClipboardManager)
                            requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("uno_robot_controller.ino", ino));
                    Toast.makeText(requireContext(),
                            "Copied — paste into the Arduino IDE. Keep the folder name uno_robot_controller.",
                            Toast.LENGTH_LONG).show();
                })
                .show();
    }

    private void share(String ino) {
        try {
            // Writes the text to a fixed file under cache/share, replacing the previous copy,
            // because sharing needs a file Uri rather than plain text.
            File dir = new File(requireContext().getCacheDir(), "share");
            Files.createDirectories(dir.toPath());
            File f = new File(dir, "uno_robot_controller.ino");
            Files.write(f.toPath(), ino.getBytes(StandardCharsets.UTF_8));
            // The authority must match a FileProvider declared for this package with the ".files"
            // suffix, and that provider must cover cache/share, or this call throws and the catch
            // shows the failure.
            Uri uri = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".files", f);
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, "uno_robot_controller.ino")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "Share firmware"));
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Share failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void showMono(String title, String body) {
        // Same scrolling monospaced view as the firmware dialog, with a single Close button.
        ScrollView sv = new ScrollView(requireContext());
        TextView tv = new TextView(requireContext());
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setTextSize(11f);
        tv.setText(body);
        int pad = dp(12); tv.setPadding(pad, pad, pad, pad);
        sv.addView(tv);
        new AlertDialog.Builder(requireContext()).setTitle(title).setView(sv)
                .setPositiveButton("Close", null).show();
    }

    private void writeTo(@Nullable Uri uri, @Nullable String text) {
        // A null Uri means the user cancelled the picker, so nothing is written.
        if (uri == null || text == null) return;
        // Mode "wt" truncates the file, so writing shorter text over an older file leaves none of
        // the old tail behind.
        try (OutputStream os = requireContext().getContentResolver().openOutputStream(uri, "wt")) {
            if (os == null) throw new IllegalStateException("no stream");
            os.write(text.getBytes(StandardCharsets.UTF_8));
            Toast.makeText(requireContext(), "Saved", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Save failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void importFrom(@Nullable Uri uri) {
        if (uri == null) return;
        // The message that importBundle returns is shown as the result toast. Afterwards the
        // profile is reloaded from the store, not parsed here, and passed to the session before
        // rendering.
        try (InputStream is = requireContext().getContentResolver().openInputStream(uri)) {
            if (is == null) throw new IllegalStateException("no stream");
            String json = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            String msg = store.importBundle(json);
            editing = store.profile();
            session.setProfile(editing);
            render();
            Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Import failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** ---- widget helpers ---- */

    private EditText edit(String text, int type, int widthPx, float weight) {
        // A positive weight sets the width to 0 so the weight decides the size; otherwise widthPx
        // is used as a fixed width.
        EditText e = new EditText(requireContext());
        e.setText(text);
        e.setInputType(type);
        e.setTextSize(13f);
        e.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                weight > 0 ? 0 : widthPx, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        e.setLayoutParams(lp);
        return e;
    }

    private Spinner spinner(String[] items, int sel) {
        // The selection must be a valid index into items; callers clamp or search for it first.
        Spinner s = new Spinner(requireContext());
        s.setAdapter(new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_dropdown_item, items));
        s.setSelection(sel);
        return s;
    }

    private TextView label(String t) {
        TextView tv = new TextView(requireContext());
        tv.setText(t);
        tv.setTextSize(11f);
        tv.setPadding(dp(4), 0, dp(2), 0);
        return tv;
    }

    private MaterialButton smallButton(String t) {
        // Uses the outlined Material style so the row buttons look lighter than the screen's main
        // buttons.
        MaterialButton b = new MaterialButton(requireContext(), null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        b.setText(t);
        b.setAllCaps(false);
        // Both minimum widths are zeroed, the TextView one and the View one, so short labels such
        // as "✕" give narrow buttons.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(10), 0, dp(10), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(dp(4));
        b.setLayoutParams(lp);
        return b;
    }

    private static int intOf(EditText e, int def) {
        // Blank text, text that is not an integer, or a number outside the int range all return
        // def; for example, "12a" gives def.
        try { return Integer.parseInt(e.getText().toString().trim()); }
        catch (NumberFormatException ignored) { return def; }
    }

    /**
     * Keeps servo angles in 0..180; for example, 200 becomes 180 and -5 becomes 0.
     */
    private static int clamp(int v) { return Math.max(0, Math.min(180, v)); }

    private int dp(int dp) {
        // Converts dp to pixels and rounds to the nearest pixel; for example, 6 dp at density
        // 2.625 gives 15.75 + 0.5 = 16.25, which becomes 16.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Holds the widgets of one joint row, plus the ChannelMap it was rendered from, which readForm
     * copies as its starting point.
     */
    private static final class RowUI {
        ChannelMap map;
        EditText label, jointId, center, min, max;
        Spinner board, channel, servo;
        CheckBox invert;
    }
}
