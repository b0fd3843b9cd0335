/*
 * Drives a Bluetooth serial robot car from two on-screen joysticks and re-flashes its firmware
 * over USB. Joystick callbacks update two shared axis fields and call updateDrive, which turns
 * them into one command char and sends it through the SppClient link; the keepalive runnable on
 * the main Handler repeats any non-stop command while connected. Device choice, re-pairing and
 * connecting run through pickDevice, repair and two broadcast receivers that share pairTarget.
 * Flashing runs on a daemon worker thread, and every log line goes through append, which posts to
 * the main thread so logBuf and the views are only touched there.
 */
package com.pririto.robotctl.ui;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.bt.BtPermissions;
import com.pririto.robotctl.bt.BtState;
import com.pririto.robotctl.bt.Link;
import com.pririto.robotctl.bt.SppClient;
import com.pririto.robotctl.car.CarCommands;
import com.pririto.robotctl.car.CarFirmware;
import com.pririto.robotctl.flash.Stk500;
import com.pririto.robotctl.flash.UsbAccess;
import com.pririto.robotctl.flash.UsbSerialFlasher;
import com.pririto.robotctl.flavor.FlavorGates;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.List;
import java.util.Locale;

/**
 * Robotic Car (Arduino + HC-05) controller: two joysticks, re-bindable stick
 * directions, 0..9 speed slider, re-pairing with PIN 1234, and flashing the
 * car firmware over USB from the same screen.
 *
 * <p>Stick positions are reduced to a single one-char command; a non-stop
 * command is re-sent every 400 ms while connected.
 */
public class CarActivity extends AppCompatActivity implements Link.Listener {

    /**
     * Created in onCreate and used by every later method; this activity is its listener, so state
     * changes and received lines arrive in onState and onLine.
     */
    private SppClient spp;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Rolling log shown by showLogs; append trims it to the newest LOG_MAX_CHARS characters.
     */
    private final StringBuilder logBuf = new StringBuilder();
    private static final int LOG_MAX_CHARS = 16_000;

    private TextView status;
    private TextView cmdText;
    private TextView lastLine;
    private TextView speedText;
    private ProgressBar progress;
    private MaterialButton btnFlash;

    // Stick state (continuous [-1..+1]) + currently bound command.
    private volatile float leftDy, rightDx;
    /**
     * Four chars, one per DIR_LABELS entry in order: index 0 is the command for left stick up, 1
     * left stick down, 2 right stick left, 3 right stick right. Loaded from and saved to prefs.
     */
    private String binding = "FBLR";   // default: left-stick F/B, right-stick L/R
    /**
     * Last char actually sent (after binding); the keepalive repeats it and the delayed stop
     * repeat checks it.
     */
    private char lastCmd = 'S';
    /**
     * Last command computed with the default table CMD_CHARS, kept so the label shows what the
     * stick means even when the binding sends another char.
     */
    private char lastIntent = 'S';

    /** Re-send the current non-stop command every 400 ms while connected. */
    private final Runnable keepalive = new Runnable() {
        @Override public void run() {
            // A stop is never repeated here; updateDrive sends it and its single delayed repeat.
            if (spp.isConnected() && lastCmd != 'S') {
                spp.send(new byte[]{ (byte) lastCmd });
            }
            // Re-posts itself even while disconnected. Only removeCallbacks in onStop or onState
            // ends the loop; onStart restarts it while the link is up.
            main.postDelayed(this, 400);
        }
    };

    /**
     * Row labels for the bind dialog; their order fixes the meaning of each position in binding.
     */
    private static final String[] DIR_LABELS = {
            "Left stick ▲", "Left stick ▼", "Right stick ◀", "Right stick ▶" };
    private static final String[] CMD_LABELS = {
            "Forward", "Backward", "Left", "Right" };
    /**
     * Default, unswapped table: position i of a spinner maps to char i here, so spinner position 0
     * is 'F'.
     */
    private static final String CMD_CHARS = "FBLR";

    // ── one-tap pairing ──────────────────────────────────────────────────────

    private BluetoothDevice pairTarget;

    private final ActivityResultLauncher<String[]> btPerms =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    granted -> {
                        // Any permission that is denied or missing cancels the chained
                        // autoConnect, and so does an empty result from an interrupted request.
                        if (granted.isEmpty()) return;
                        // Each requested permission must map to TRUE; a null or FALSE entry stops
                        // here.
                        for (Boolean ok : granted.values()) {
                            if (!Boolean.TRUE.equals(ok)) return;
                        }
                        // The grant callback always continues with autoConnect once every
                        // permission is granted.
                        autoConnect();
                    });

    /** Auto-accept the paired module's PIN (1234) — no popup to tap. */
    private final BroadcastReceiver pairing = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            // Only pairing requests are handled; the receiver is registered with a filter for this
            // action alone.
            if (!BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) return;
            try {
                BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
                BluetoothDevice target = pairTarget;
                // The PIN is supplied only for the device chosen by repair and only for the PIN
                // variant; any other request is left to the system.
                if (d != null && target != null
                        && d.getAddress().equals(target.getAddress())
                        && variant == BluetoothDevice.PAIRING_VARIANT_PIN) {
                    // Answers with the fixed PIN, then aborts the broadcast so later receivers of
                    // this request don't get it. A SecurityException from these calls is dropped
                    // silently.
                    d.setPin(PIN.getBytes());
                    abortBroadcast();
                    append("PIN " + PIN + " sent for " + SppClient.nameOf(d));
                }
            } catch (SecurityException ignore) { }
        }
    };

    /** Chains the connect automatically once pairing with the target lands. */
    private final BroadcastReceiver bondEvents = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            // Bond changes of any other device, or any change while no repair is in progress, are
            // ignored.
            if (d == null || pairTarget == null
                    || !d.getAddress().equals(pairTarget.getAddress())) return;
            if (state == BluetoothDevice.BOND_BONDED) {
                append("Paired ✓ — connecting…");
                // pairTarget is cleared before connecting so later bond events for the same device
                // no longer trigger anything.
                pairTarget = null;
                connect(d);
            } else if (state == BluetoothDevice.BOND_NONE && pairTarget != null) {
                try {
                    append("Pairing with " + SppClient.nameOf(d) + " (PIN " + PIN + ")…");
                    d.createBond();
                } catch (SecurityException ignore) { /* ignore */ }
            }
        }
    };

    // ── flashing ─────────────────────────────────────────────────────────────

    private volatile boolean flashing;

    private final Stk500.Listener flashListener = new Stk500.Listener() {
        // May be called from the flashing thread; append posts to the main thread itself.
        @Override public void log(String msg) { append(msg); }
        @Override
        public void progress(int done, int total) {
            // Progress is scaled to 0..1000 with long arithmetic so done*1000 can't overflow int;
            // e.g. done 512 of total 2048 gives 250. A total of zero or less shows 0.
            main.post(() -> progress.setProgress(total <= 0 ? 0 : (int) (done * 1000L / total)));
        }
    };

    // ── lifecycle ────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_car);

        status    = findViewById(R.id.car_status);
        cmdText   = findViewById(R.id.car_cmd);
        lastLine  = findViewById(R.id.car_last);
        speedText = findViewById(R.id.speed_text);
        progress  = findViewById(R.id.car_progress);
        btnFlash  = findViewById(R.id.btn_car_flash);

        spp = new SppClient(this, this);
        // Auto-reconnect stays on for the life of the activity and is switched off in onDestroy.
        spp.setAutoReconnect(true);

        SharedPreferences sp = prefs();
        // A binding saved by the bind dialog replaces the default before any drive command is
        // computed.
        binding = sp.getString(KEY_BIND, "FBLR");

        findViewById(R.id.btn_car_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_car_stop).setOnClickListener(v -> {
            // Zeroes both axes and forces a send, so a stop goes out even if the last command was
            // already 'S'.
            leftDy = 0f; rightDx = 0f; updateDrive(true);
        });
        findViewById(R.id.btn_car_reconnect).setOnClickListener(v -> withBt(this::autoConnect));
        findViewById(R.id.btn_car_repair).setOnClickListener(v -> withBt(this::repair));
        findViewById(R.id.btn_car_logs).setOnClickListener(v -> showLogs());
        findViewById(R.id.btn_car_bind).setOnClickListener(v -> bindDialog());
        findViewById(R.id.btn_car_pinout).setOnClickListener(v -> {
            Intent i = new Intent(this, PinoutActivity.class);
            i.putExtra("which", "car");
            startActivity(i);
        });
        btnFlash.setOnClickListener(v -> startFlash());

        // Speed slider 0..9 — persisted, sent immediately and re-sent after reconnect.
        Slider speed = findViewById(R.id.car_speed);
        // Stored levels are clamped to 0..9 before use; the default is 7.
        int savedLevel = rangeClamp(sp.getInt(KEY_SPEED, 7));
        speed.setValue(savedLevel);
        speedLabel(savedLevel);
        speed.addOnChangeListener((s, level, fromUser) -> {
            speedLabel((int) level);
            // Only user moves are saved and sent; the setValue above happens before the listener
            // is added.
            if (fromUser) {
                prefs().edit().putInt(KEY_SPEED, (int) level).apply();
                sendSpeed((int) level);
            }
        });

        // Joysticks: the left one drives the vertical axis, the right one the horizontal axis.
        JoystickView left  = findViewById(R.id.joystick_left);
        JoystickView right = findViewById(R.id.joystick_right);
        // Each stick feeds a single axis: the left listener keeps only dy and the right only dx,
        // and both recompute the command.
        left.setAxis(1);
        right.setAxis(2);
        left.setListener((dx, dy) -> {
            leftDy = dy;
            updateDrive(false);
        });
        right.setListener((dx, dy) -> {
            rightDx = dx;
            updateDrive(false);
        });

        // No firmware image in this build.
        if (!CarFirmware.available(this)) {
            btnFlash.setText("⚡ Flash car firmware (image missing in this build)");
        }

        // On first open, permissions are checked and a connection attempt follows when they are
        // granted.
        withBt(this::autoConnect);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receivers are registered in onStart and unregistered in onStop, so pairing is only
        // automated while the screen is visible. Exported because the broadcasts come from the
        // system Bluetooth stack.
        ContextCompat.registerReceiver(this, pairing,
                new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST),
                ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(this, bondEvents,
                new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
                ContextCompat.RECEIVER_EXPORTED);
        // Still linked after onStop removed the keepalive: restart it.
        if (spp.isConnected()) main.postDelayed(keepalive, 400);
    }

    @Override
    protected void onStop() {
        // Unregister errors are swallowed so onStop still reaches the stop command and
        // super.onStop.
        try { unregisterReceiver(pairing); } catch (Exception ignore) { }
        try { unregisterReceiver(bondEvents); } catch (Exception ignore) { }
        // Removed before the forced stop so the keepalive can't repeat a moving command after it.
        main.removeCallbacks(keepalive);
        // Never leave the car rolling in the background.
        leftDy = 0f; rightDx = 0f; updateDrive(true);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // spp is created in onCreate, so it's non-null whenever onDestroy runs.
        spp.setAutoReconnect(false);
        // Auto-reconnect is switched off before the disconnect, the reverse of the setup in
        // onCreate.
        spp.disconnect();
        super.onDestroy();
    }

    // ── pairing helpers ──────────────────────────────────────────────────────

    private void withBt(Runnable onGranted) {
        // If any required permission is missing the whole set is requested, and onGranted is not
        // run here.
        String[] need = BtPermissions.required();
        boolean all = true;
        for (String p : need) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                all = false;
            }
        }
        if (all) onGranted.run();
        else btPerms.launch(need);
    }

    /** Pick the target: saved MAC → name "HC-05"/"HC-06"/"HC…" → any paired device. */
    private BluetoothDevice pickDevice() {
        // Null savedMac matches no address, so the first loop then finds nothing and name matching
        // takes over.
        List<BluetoothDevice> paired = spp.bondedDevices();
        SharedPreferences sp = prefs();
        String savedMac = sp.getString(KEY_MAC, null);
        for (BluetoothDevice d : paired) {
            if (d.getAddress().equals(savedMac)) return d;
        }
        for (BluetoothDevice d : paired) {
            String n = SppClient.nameOf(d).toUpperCase(Locale.ROOT);
            // Names are upper-cased with Locale.ROOT so matching doesn't depend on the device
            // language.
            if (n.contains("HC-05") || n.contains("HC-06") || n.startsWith("HC")) return d;
        }
        // Last resort is the first bonded device; null only when nothing is paired.
        return paired.isEmpty() ? null : paired.get(0);
    }

    private void autoConnect() {
        // Already connected: nothing to do, which makes the reconnect button harmless while
        // linked.
        if (spp.isConnected()) return;
        BluetoothDevice d = pickDevice();
        if (d == null) {
            status.setText("No paired HC-05 yet — pair it once in Android Bluetooth settings "
                    + "(PIN " + PIN + "), then reopen this screen.");
            return;
        }
        append("Auto-connecting to " + SppClient.nameOf(d) + "…");
        connect(d);
    }

    private void connect(BluetoothDevice d) {
        // The MAC is saved before the attempt, so pickDevice prefers this device next time even if
        // the connect fails.
        prefs().edit().putString(KEY_MAC, d.getAddress()).apply();
        spp.connect(d);
    }

    private void repair() {
        // Works only on already bonded devices, so a never-paired module has to be paired once in
        // system settings.
        BluetoothDevice d = pickDevice();
        if (d == null) {
            Toast.makeText(this, "Pair the HC-05 once in Android Bluetooth settings first",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Disconnects first so the link doesn't hold the device during unbonding.
        spp.disconnect();
        // Setting pairTarget arms both receivers; from here the flow is removeBond, BOND_NONE,
        // createBond, PIN request, BOND_BONDED, connect.
        pairTarget = d;
        try {
            if (d.getBondState() == BluetoothDevice.BOND_BONDED) {
                append("Unpairing " + SppClient.nameOf(d) + "…");
                // removeBond is not in the public BluetoothDevice API, so it is called by
                // reflection.
                d.getClass().getMethod("removeBond").invoke(d);
                // bondEvents receiver re-pairs once bonding drops, then connects.
            } else {
                append("Pairing with " + SppClient.nameOf(d) + " (PIN " + PIN + ")…");
                d.createBond();
            }
        } catch (Exception e) {
            append("Re-pair failed (" + e.getMessage() + ") — unpair in Android settings, "
                    + "then pair with PIN " + PIN);
            // Cleared so the receivers stop acting on this device after a failure.
            pairTarget = null;
        }
    }

    // ── driving ──────────────────────────────────────────────────────────────

    /** Recompute the bound command + (re-)transmit it (only on change if !force). */
    private void updateDrive(boolean force) {
        // The same stick state is mapped twice, once through the default table and once through
        // the user binding; e.g. with binding "BFLR" a forward push shows Forward with "(sends B)"
        // when combined picks index 0.
        char intent = CarCommands.combined(leftDy, rightDx, CMD_CHARS);
        char cmd    = CarCommands.combined(leftDy, rightDx, binding);
        // Unforced calls send only when either char changes, so small stick movement within one
        // direction sends nothing.
        if (!force && cmd == lastCmd && intent == lastIntent) return;
        lastIntent = intent;
        lastCmd    = cmd;
        cmdText.setText(CarCommands.label(intent)
                + (cmd != intent ? "  (sends " + cmd + ")" : ""));
        // The label updates even while disconnected; only the transmit is skipped.
        if (!spp.isConnected()) return;
        if (cmd == 'S') {
            // Stop: drop queued commands, send 'S', and repeat it once shortly after.
            spp.clearQueue();
            spp.send(new byte[]{ 'S' });
            // The repeat 120 ms later is skipped if a new move replaced the stop or the link
            // dropped.
            main.postDelayed(() -> {
                if (lastCmd == 'S' && spp.isConnected()) {
                    spp.send(new byte[]{ 'S' });
                }
            }, 120);
        } else {
            spp.send(new byte[]{ (byte) cmd });
        }
    }

    /** Send the speed as a single char '0'..'9'. */
    private void sendSpeed(int level) {
        // Expects level 0..9; callers pass clamped values or slider values. E.g. 7 sends '7', byte
        // 0x37.
        if (spp.isConnected()) {
            spp.send(new byte[]{ (byte) ('0' + level) });
        }
    }

    private static int rangeClamp(int level) {
        // E.g. 12 becomes 9, -3 becomes 0.
        return Math.max(0, Math.min(9, level));
    }

    private void speedLabel(int level) {
        // Label shows a 0..255 value: level*28 for 0..8 and 255 for 9, so 7 shows 196 and 8 shows
        // 224.
        int pwm = level == 9 ? 255 : level * 28;
        speedText.setText(String.format(Locale.ROOT, "Speed %d", pwm));
    }

    // ── bind dialog ──────────────────────────────────────────────────────────

    private void bindDialog() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 18 dp converted to pixels for the current screen density.
        int pad = (int) (18 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, 0);

        Spinner[] spinners = new Spinner[DIR_LABELS.length];
        for (int i = 0; i < DIR_LABELS.length; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(this);
            label.setText(DIR_LABELS[i]);
            label.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(label);
            Spinner sp = new Spinner(this);
            sp.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, CMD_LABELS));
            // A binding char not found in CMD_CHARS falls back to the row's own default command.
            sp.setSelection(CMD_CHARS.indexOf(binding.charAt(i)) >= 0
                    ? CMD_CHARS.indexOf(binding.charAt(i)) : i);
            spinners[i] = sp;
            row.addView(sp);
            root.addView(row);
        }

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        MaterialButton swap = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        swap.setText("Drive ↔ Turn");
        swap.setOnClickListener(v -> {
            for (Spinner sp : spinners) {
                // Each spinner is mapped through CarCommands.swapped and reselected; nothing is
                // saved until Save.
                sp.setSelection(CMD_CHARS.indexOf(
                        CarCommands.swapped(CMD_CHARS.charAt(sp.getSelectedItemPosition()))));
            }
        });
        actions.addView(swap);
        MaterialButton reset = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        reset.setText("Reset");
        reset.setOnClickListener(v -> {
            // Row i gets command i, the same as binding "FBLR".
            for (int i = 0; i < spinners.length; i++) spinners[i].setSelection(i);
        });
        actions.addView(reset);
        root.addView(actions);

        new AlertDialog.Builder(this)
                .setTitle("Bind sticks")
                .setView(root)
                .setPositiveButton("Save", (d, w) -> {
                    // Builds the four-char binding in row order, matching the layout described for
                    // binding.
                    StringBuilder map = new StringBuilder();
                    for (Spinner sp : spinners) {
                        map.append(CMD_CHARS.charAt(sp.getSelectedItemPosition()));
                    }
                    binding = map.toString();
                    prefs().edit().putString(KEY_BIND, binding).apply();
                    // Sticks reset and a stop forced, so a command chosen with the old binding
                    // doesn't keep running.
                    leftDy = 0f; rightDx = 0f; updateDrive(true);
                    Toast.makeText(this, "Sticks bound: " + binding, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // ── Link.Listener ────────────────────────────────────────────────────────

    @Override
    public void onState(Link link, BtState state, String msg) {
        // Every state shows its message; only CONNECTED triggers further actions.
        status.setText(msg);
        if (state == BtState.CONNECTED) {
            // Free the banner ad while the user is holding the controller.
            ViewGroup adBox = findViewById(R.id.ad_container);
            // The ad box is released and hidden on each connect.
            FlavorGates.ads().release(adBox);
            adBox.setVisibility(View.GONE);
            // Hand over the chosen drive speed + the current stop state.
            lastCmd = 'S'; lastIntent = 'S';
            spp.send(new byte[]{ 'S' });
            // The saved level is resent on every connect, since the car side gets it only by this
            // message.
            int lvl = prefs().getInt(KEY_SPEED, 7);
            sendSpeed(rangeClamp(lvl));
            // Removing before posting keeps exactly one keepalive loop, even after repeated
            // connects.
            main.removeCallbacks(keepalive);
            main.postDelayed(keepalive, 400);
            append("Connected — drive with both sticks");
        }
    }

    @Override
    public void onLine(Link link, String line) {
        // Incoming lines only go to the log.
        append("← " + line);
    }

    // ── flashing ─────────────────────────────────────────────────────────────

    private void startFlash() {
        // A second tap while a flash runs is ignored; the flag is cleared in the worker's finally.
        if (flashing) return;
        List<UsbSerialDriver> devs = UsbAccess.drivers(this);
        if (devs.isEmpty()) {
            Toast.makeText(this, "Plug the car's Arduino in first (OTG adapter + data cable; "
                    + "disconnect its external power)", Toast.LENGTH_LONG).show();
            return;
        }
        // Only the first USB serial device found is used.
        UsbDevice dev = devs.get(0).getDevice();
        UsbAccess.request(this, dev, (device, granted) -> {
            if (!granted) { append("! USB permission denied"); return; }
            // The shared session's USB port is released before the flasher opens the device.
            App.get().session().releaseUsb();   // free the port for the flasher
            flashing = true;
            btnFlash.setEnabled(false);
            progress.setProgress(0);
            // The finally block posts back to the main thread, so the button is re-enabled after
            // success or failure.
            Thread t = new Thread(() -> {
                try { doFlash(device); }
                finally { main.post(() -> { flashing = false; btnFlash.setEnabled(true); }); }
            }, "car-flash");
            // Daemon, so this thread doesn't keep the process alive.
            t.setDaemon(true);
            t.start();
        });
    }

    /** Runs on the worker thread. */
    private void doFlash(UsbDevice device) {
        // Called only from the car-flash thread; UI changes go through main.post or append.
        try {
            append("— Flashing the Robotic Car firmware —");
            // Upload plans are passed in this listed order, with 9600, null, the firmware source
            // and the shared progress listener.
            UsbSerialFlasher.autoFlash(this, device, new UsbSerialFlasher.Plan[] {
                    UsbSerialFlasher.Plan.V1_115200,
                    UsbSerialFlasher.Plan.V2_115200,
                    UsbSerialFlasher.Plan.V1_57600,
                    UsbSerialFlasher.Plan.CATERINA,
            }, 9600, null,
                    CarFirmware.SOURCE, flashListener);
            // Progress set to full only after autoFlash returns without throwing.
            main.post(() -> {
                progress.setProgress(1000);
                FlavorGates.ads().onKeyAction(this, findViewById(R.id.ad_container));
            });
            append("Done. Wire the HC-05, power the car, reopen this screen.");
        } catch (Exception e) {
            // On failure the error is logged and the log dialog opens so the message is visible.
            append("❌ " + e.getMessage());
            main.post(this::showLogs);
        }
    }

    // ── logs ─────────────────────────────────────────────────────────────────

    private void append(String msg) {
        // Safe to call from any thread because the work is posted to the main looper, which also
        // keeps logBuf single-threaded.
        main.post(() -> {
            logBuf.append(msg).append('\n');
            if (logBuf.length() > LOG_MAX_CHARS) {
                // Keeps only the newest 16000 chars; e.g. at 16050 chars the first 50 are deleted.
                logBuf.delete(0, logBuf.length() - LOG_MAX_CHARS);
            }
            lastLine.setText(msg);
        });
    }

    private void showLogs() {
        ScrollView sv = new ScrollView(this);
        TextView tv = new TextView(this);
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setTextSize(12f);
        // Shows a snapshot taken when the dialog opens; later lines don't appear until it is
        // reopened.
        tv.setText(logBuf.length() == 0 ? "No log lines yet." : logBuf.toString());
        int pad = (int) (14 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        sv.addView(tv);
        new AlertDialog.Builder(this)
                .setTitle("Car logs")
                .setView(sv)
                .setPositiveButton("Close", null)
                .setNeutralButton("Clear", (d, w) -> { logBuf.setLength(0); lastLine.setText(""); })
                .show();
        // Posted so the scroll runs after layout and lands on the newest line.
        sv.post(() -> sv.fullScroll(View.FOCUS_DOWN));
    }

    // ── prefs keys ───────────────────────────────────────────────────────────

    private static final String PREFS   = "car";
    /**
     * All keys live in the private "car" preferences file opened by prefs().
     */
    private static final String KEY_MAC = "lastMac";
    private static final String KEY_BIND  = "binding";
    @SuppressWarnings("unused")
    private static final String KEY_SWAP  = "swapAxes";
    private static final String KEY_SPEED = "speedLevel";
    /**
     * Used both for answering pairing requests and in the user messages.
     */
    private static final String PIN       = "1234";

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }
}
