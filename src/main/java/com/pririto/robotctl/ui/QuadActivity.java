/*
 * Drives a walking robot over a Bluetooth serial link from two on-screen sticks, and can also
 * write firmware to its board over USB. Stick moves feed updateDrive, which turns the two axes
 * into one single-byte key, remaps it through the saved four-key binding and sends it. A keepalive
 * timer resends a held key, and a probe timer checks that an idle robot still answers. Board lines
 * come back through onLine and onState, which keep the balance switch and both timers in step.
 * Re-pairing chains repair, the bond-state receiver and the PIN receiver to unbond, bond again and
 * connect, while flashing runs on a worker thread and every log line goes through append onto the
 * main thread.
 */
package com.pririto.robotctl.ui;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import com.pririto.robotctl.flash.Stk500;
import com.pririto.robotctl.flash.UsbAccess;
import com.pririto.robotctl.flash.UsbSerialFlasher;
import com.pririto.robotctl.flavor.FlavorGates;
import com.pririto.robotctl.quad.QuadFirmware;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.List;
import java.util.Locale;

/**
 * Quadruped (walker) controller with two joysticks. Left stick = forward /
 * backward, right stick = turning. Each stick direction is mapped to one of
 * the F/B/L/R wire keys with the binding dialog; the binding is saved.
 *
 * The Flash button installs the quadruped firmware over USB.
 */
public class QuadActivity extends AppCompatActivity implements Link.Listener {

    /** Canonical wire keys for forward, backward, left, right. */
    private static final String CMD_CHARS = "FBLR";
    /**
     * Row labels for the binding dialog; index i here is also position i in the binding string, in
     * the order forward, backward, left, right.
     */
    private static final String[] DIR_LABELS = {
            "Left stick ▲", "Left stick ▼", "Right stick ◀", "Right stick ▶"};
    /**
     * Spinner entries; entry i stands for CMD_CHARS.charAt(i), so a chosen position converts
     * straight back to a wire key.
     */
    private static final String[] CMD_LABELS = {"Forward", "Backward", "Left", "Right"};

    /**
     * Name of the private preferences file that holds the binding, the last MAC and the speed
     * level.
     */
    private static final String PREFS = "quad";
    private static final String KEY_BIND = "binding";
    private static final String KEY_MAC = "lastMac";
    private static final String KEY_SPEED = "speedLevel";
    /**
     * Bonding PIN that the pairing receiver answers with and that the status texts quote to the
     * user.
     */
    private static final String PIN = "1234";
    /**
     * Cap on the in-memory log; append trims the oldest characters beyond it.
     */
    private static final int LOG_MAX_CHARS = 16000;

    /**
     * All timers, UI updates and log writes are posted here so they run on the main thread,
     * whatever thread the caller is on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private SppClient spp;
    private TextView status;
    private TextView cmdText;
    private TextView lastLine;
    private MaterialButton btnFlash;
    private TextView speedText;
    private com.google.android.material.switchmaterial.SwitchMaterial swBalance;
    private boolean balanceGuard; // suppress send while syncing state from the board
    private ProgressBar progress;
    private final StringBuilder logBuf = new StringBuilder();

    /**
     * Written by the stick listeners and the stop paths, read by updateDrive; only the vertical
     * axis of the left stick is kept.
     */
    private volatile float leftDy;  // +1 = forward, -1 = backward
    private volatile float rightDx; // -1 = left, +1 = right
    /**
     * Last key updateDrive chose; 'S' means stopped, which lets the keepalive idle and lets the
     * probe run.
     */
    private char lastCmd = 'S';
    /**
     * Four characters, one per direction in DIR_LABELS order; the default sends each direction as
     * its own key.
     */
    private String binding = CMD_CHARS; // wire key for forward, backward, left, right

    /**
     * True from the USB permission grant until the flash thread finishes; it blocks a second flash
     * and pauses the probe.
     */
    private volatile boolean flashing;
    /**
     * Device being re-paired; set by repair and cleared once it bonds or the attempt throws, and
     * both receivers ignore every other device while it is set.
     */
    private BluetoothDevice pairTarget;

    private final ActivityResultLauncher<String[]> btPerms =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    granted -> {
                        boolean all = !granted.isEmpty(); // empty: the request was interrupted
                        // Every requested permission must come back granted, so one denial skips
                        // the connect; whatever action withBt was given, this callback only ever
                        // runs autoConnect.
                        for (Boolean g : granted.values()) all = all && Boolean.TRUE.equals(g);
                        if (all) autoConnect();
                    });

    /** Resends the current key every 400 ms while a stick is held. */
    private final Runnable keepalive = new Runnable() {
        @Override public void run() {
            // Only a moving key is repeated; stop is sent by updateDrive itself.
            if (spp.isConnected() && lastCmd != 'S') {
                spp.send(new byte[]{(byte) lastCmd});
            }
            // This reschedules itself unconditionally; only onStop and a new connection remove it,
            // and onStart brings it back while the link is up.
            main.postDelayed(this, 400);
        }
    };

    /** Liveness probe: with auto-reconnect on, the link can stay up while the
     *  robot is unresponsive. Every 5 s while idle and not flashing, "?" is
     *  sent; a "P:" reply resets the miss counter, and after three misses a
     *  warning is shown. */
    private final Runnable probe = new Runnable() {
        @Override public void run() {
            // Probing only while stopped and not flashing keeps '?' from being mixed in with drive
            // keys or the upload.
            if (spp.isConnected() && lastCmd == 'S' && !flashing) {
                // The counter is checked before it is raised: ticks one to three raise it from 0
                // to 3, so the warning first appears on the fourth tick, about 15 s after the
                // first unanswered probe.
                if (missedProbes >= 3) {
                    status.setText("⚠ Robot not responding (link is up) — power-cycle the robot");
                }
                missedProbes++;
                spp.send(new byte[]{(byte) '?'});
            } else {
                // Driving or flashing zeroes the count, so misses are counted only over an
                // unbroken idle stretch.
                missedProbes = 0;
            }
            main.postDelayed(this, 5000);
        }
    };
    /**
     * Raised by each idle probe tick, zeroed by a P: reply in onLine, by a new connection and by
     * any tick that is not idle.
     */
    private int missedProbes;

    /** Auto-answer bonding PIN 1234 (ordered ahead of the system dialog). */
    private final BroadcastReceiver pairing = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) return;
            // Reading the device and setPin can throw SecurityException without the Bluetooth
            // permission; the request is then left to the system dialog.
            try {
                BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing extra yields -1, which never equals the PIN variant, so such requests
                // are left alone.
                int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
                BluetoothDevice target = pairTarget;
                // Only the PIN variant from the device repair chose is answered; other pairing
                // requests pass through untouched.
                if (d != null && target != null && d.getAddress().equals(target.getAddress())
                        && variant == BluetoothDevice.PAIRING_VARIANT_PIN) {
                    d.setPin(PIN.getBytes());
                    // Consuming the ordered broadcast keeps the system PIN dialog from also
                    // appearing.
                    abortBroadcast();
                    append("PIN " + PIN + " sent for " + SppClient.nameOf(d));
                }
            } catch (SecurityException ignored) {
            }
        }
    };

    /** Follows the re-pair target: bonds again once it is unpaired, and
     *  connects once it is bonded. */
    private final BroadcastReceiver bondEvents = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            // Bond changes of any other device, or any while no re-pair is running, are ignored.
            if (d == null || pairTarget == null
                    || !d.getAddress().equals(pairTarget.getAddress())) return;
            // Clearing pairTarget before connecting ends the flow, so later bond events for this
            // device no longer start another bond.
            if (state == BluetoothDevice.BOND_BONDED) {
                append("Paired ✓ — connecting…");
                pairTarget = null;
                connect(d);
            } else if (state == BluetoothDevice.BOND_NONE && pairTarget != null) {
                try {
                    append("Pairing with " + SppClient.nameOf(d) + " (PIN " + PIN + ")…");
                    d.createBond();
                } catch (SecurityException ignored) {
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quad);

        status = findViewById(R.id.quad_status);
        cmdText = findViewById(R.id.quad_cmd);
        lastLine = findViewById(R.id.quad_last);
        speedText = findViewById(R.id.quad_speed_text);
        progress = findViewById(R.id.quad_progress);
        btnFlash = findViewById(R.id.btn_quad_flash);
        swBalance = findViewById(R.id.sw_balance);

        spp = new SppClient(this, this);
        spp.setAutoReconnect(true); // open link redials itself; onDestroy disables

        // A missing key falls back to CMD_CHARS, the identity binding.
        binding = prefs().getString(KEY_BIND, CMD_CHARS);

        findViewById(R.id.btn_quad_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_quad_stop).setOnClickListener(v -> {
            // Zeroing both axes and forcing the update makes the stop key go out even when lastCmd
            // already reads 'S'.
            leftDy = 0;
            rightDx = 0;
            updateDrive(true);
        });
        // Both buttons go through withBt, so a missing permission prompts first; after that prompt
        // the callback connects rather than re-pairing.
        findViewById(R.id.btn_quad_reconnect).setOnClickListener(v -> withBt(this::autoConnect));
        findViewById(R.id.btn_quad_repair).setOnClickListener(v -> withBt(this::repair));
        findViewById(R.id.btn_quad_logs).setOnClickListener(v -> showLogs());
        findViewById(R.id.btn_quad_bind).setOnClickListener(v -> bindDialog());
        findViewById(R.id.btn_quad_pinout).setOnClickListener(v -> {
            Intent i = new Intent(this, PinoutActivity.class);
            i.putExtra("which", "quad");
            startActivity(i);
        });
        // Fully tears down the Bluetooth link (no auto-reconnect), then opens
        // the animation screen. Back returns to this screen; the link resumes
        // in onStart.
        findViewById(R.id.btn_quad_anim).setOnClickListener(v -> {
            // Auto-reconnect is turned off before the disconnect so the client does not redial
            // while the animation screen is in front; onStart turns it back on.
            spp.setAutoReconnect(false);
            spp.disconnect();
            startActivity(new Intent(this, QuadAnimActivity.class));
        });
        findViewById(R.id.btn_quad_baldir).setOnClickListener(v -> {
            if (spp.isConnected()) {
                // 'Y' asks the board to reverse its balance direction; the toast says the robot
                // keeps it, and the app stores nothing for it.
                spp.send(new byte[]{(byte) 'Y'});
                Toast.makeText(this, "Balance direction reversed on the robot (saved). If it leans MORE now, tap again.",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Connect to the robot first", Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.btn_quad_legtest).setOnClickListener(v -> {
            if (spp.isConnected()) {
                // 'T' starts the board's servo test; its progress lines arrive through onLine and
                // land in the log.
                spp.send(new byte[]{(byte) 'T'});
                Toast.makeText(this,
                        "Watch the robot — each servo moves in order (progress in 📄 Logs)",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Connect to the robot first", Toast.LENGTH_SHORT).show();
            }
        });
        // Flash stays enabled even when the image is missing; only its text changes further down.
        btnFlash.setOnClickListener(v -> startFlash());
        // Balance starts on; board lines keep the switch in sync.
        swBalance.setChecked(true);
        // The switch never sends its new state: 'X' asks the board to toggle, and the board's
        // Balance ON/OFF reply in onLine then sets the switch.
        swBalance.setOnCheckedChangeListener((b, checked) -> {
            if (balanceGuard) return; // state update from a board line, not a user tap
            if (spp.isConnected()) {
                spp.send(new byte[]{(byte) 'X'});
            } else {
                Toast.makeText(this, "Connect first — balance toggles on the robot",
                        Toast.LENGTH_SHORT).show();
            }
        });

        Slider speed = findViewById(R.id.quad_speed);
        // Levels are clamped to 0..9 so one ASCII digit can carry them; a stored 12 becomes 9 and
        // a stored -1 becomes 0.
        int level = prefs().getInt(KEY_SPEED, 4);
        level = Math.max(0, Math.min(9, level));
        speed.setValue(level);
        speedLabel(level);
        speed.addOnChangeListener((s, v, fromUser) -> {
            int lv = (int) v;
            speedLabel(lv);
            // Changes made by code only relabel; only a user drag is saved and sent.
            if (fromUser) {
                prefs().edit().putInt(KEY_SPEED, lv).apply();
                // Level 4 goes out as the byte '4', that is '0' + 4.
                if (spp.isConnected()) spp.send(new byte[]{(byte) ('0' + lv)});
            }
        });

        JoystickView leftStick = findViewById(R.id.joystick_left);
        JoystickView rightStick = findViewById(R.id.joystick_right);
        leftStick.setAxis(1);
        rightStick.setAxis(2);
        // Each stick feeds one axis: the left keeps only y, the right only x, and updateDrive
        // merges the pair.
        leftStick.setListener((x, y) -> {
            leftDy = y;
            updateDrive(false);
        });
        rightStick.setListener((x, y) -> {
            rightDx = x;
            updateDrive(false);
        });

        if (!QuadFirmware.available(this)) {
            btnFlash.setText("⚡ Flash quadruped firmware (image missing in this build)");
        }

        // Connects at launch when permissions are already granted, otherwise after the prompt.
        withBt(this::autoConnect);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both receivers are registered on every start and removed on every stop, so pairing is
        // answered only while this screen is visible.
        ContextCompat.registerReceiver(this, pairing,
                new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST),
                ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(this, bondEvents,
                new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
                ContextCompat.RECEIVER_EXPORTED);
        // Resume after the animation screen tore the link down.
        if (spp != null && !spp.isConnected()) {
            // Restores the auto-reconnect that the animation button turned off.
            spp.setAutoReconnect(true);
            withBt(this::autoConnect);
        } else if (spp != null) {
            // Still linked: restart the timers that onStop removed.
            main.postDelayed(keepalive, 400);
            main.postDelayed(probe, 5000);
        }
    }

    @Override
    protected void onStop() {
        // unregisterReceiver throws when the receiver is not registered; the catch makes an
        // unmatched stop harmless.
        try { unregisterReceiver(pairing); } catch (Exception ignored) { }
        try { unregisterReceiver(bondEvents); } catch (Exception ignored) { }
        // Both timers repost themselves, so they run until removed here; onStart or the next
        // CONNECTED state starts them again.
        main.removeCallbacks(keepalive);
        main.removeCallbacks(probe);
        leftDy = 0;
        rightDx = 0;
        updateDrive(true); // release motors when leaving the screen
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        spp.setAutoReconnect(false); // intentional exit; don't redial a dead screen
        spp.disconnect();
        super.onDestroy();
    }

    private void withBt(Runnable action) {
        // The action runs at once only if every permission is held; a single missing one requests
        // the whole set.
        String[] perms = BtPermissions.required();
        boolean missing = false;
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                missing = true;
            }
        }
        if (!missing) action.run();
        else btPerms.launch(perms);
    }

    private BluetoothDevice pickDevice() {
        List<BluetoothDevice> bonded = spp.bondedDevices();
        // Null when nothing was saved; equals(null) is false, so the first loop then matches
        // nothing.
        String lastMac = prefs().getString(KEY_MAC, null);
        // Preference order: the device last connected to, then a bonded device whose upper-cased
        // name starts with "HC" or contains one of the two module names, then the first bonded
        // device; null only when none are bonded.
        for (BluetoothDevice d : bonded) {
            if (d.getAddress().equals(lastMac)) return d;
        }
        for (BluetoothDevice d : bonded) {
            String n = SppClient.nameOf(d).toUpperCase(Locale.ROOT);
            if (n.contains("HC-05") || n.contains("HC-06") || n.startsWith("HC")) return d;
        }
        return bonded.isEmpty() ? null : bonded.get(0);
    }

    private void autoConnect() {
        // Already linked means nothing to do, so the reconnect button is harmless while connected.
        if (spp.isConnected()) return;
        BluetoothDevice dev = pickDevice();
        if (dev == null) {
            status.setText("No paired HC-05 yet — pair it once in Android Bluetooth settings (PIN 1234), then reopen this screen.");
            return;
        }
        append("Auto-connecting to " + SppClient.nameOf(dev) + "…");
        connect(dev);
    }

    private void connect(BluetoothDevice dev) {
        // Every connect, including the one from bondEvents, records this address so pickDevice
        // prefers it next time.
        prefs().edit().putString(KEY_MAC, dev.getAddress()).apply();
        spp.connect(dev);
    }

    /**
     * One-tap re-pair: unpair so there's no stale bond, then bond again from
     * scratch; the PAIRING_REQUEST receiver answers the PIN 1234 dialog
     * automatically and {@link #bondEvents} connects once BOND_BONDED lands.
     */
    private void repair() {
        BluetoothDevice dev = pickDevice();
        if (dev == null) {
            Toast.makeText(this, "Pair the HC-05 once in Android Bluetooth settings first",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The live link is dropped before the bond is removed and rebuilt.
        spp.disconnect();
        pairTarget = dev;
        try {
            if (dev.getBondState() == BluetoothDevice.BOND_BONDED) {
                append("Unpairing " + SppClient.nameOf(dev) + "…");
                // removeBond is reached by reflection, so any failure arrives as an exception and
                // lands in the catch; on success bondEvents takes over when BOND_NONE arrives.
                dev.getClass().getMethod("removeBond").invoke(dev);
            } else {
                append("Pairing with " + SppClient.nameOf(dev) + " (PIN " + PIN + ")…");
                dev.createBond();
            }
        } catch (Exception e) {
            append("Re-pair failed (" + e.getMessage() + ") — unpair in Android settings, then pair with PIN " + PIN);
            // Clearing the target stops both receivers from acting on later events for this
            // device.
            pairTarget = null;
        }
    }

    /**
     * Combines both stick axes into one wire key, filtered by the user's
     * binding (maps each of the four canonical directions to one of F/B/L/R).
     */
    private void updateDrive(boolean force) {
        // canonical uses the identity keys and drives the on-screen label, while bound uses the
        // saved binding and is what gets sent; if the sticks select the forward slot, a binding of
        // "BFLR" gives canonical 'F' but bound 'B', shown as the forward label plus (sends B).
        char canonical = CarCommands.combined(leftDy, rightDx, CMD_CHARS);
        char bound = CarCommands.combined(leftDy, rightDx, binding);
        // Unforced calls send only when the key changes, so stick jitter within one direction
        // sends nothing; the keepalive does the repeating.
        if (!force && bound == lastCmd) return;
        lastCmd = bound;
        boolean remapped = bound != canonical;
        cmdText.setText(CarCommands.label(canonical)
                + (remapped ? "  (sends " + bound + ")" : ""));
        // The label and lastCmd update even when unlinked, so the screen still shows what would be
        // sent.
        if (!spp.isConnected()) return;
        if (bound == 'S') {
            // Purge queued keys and send Stop, then repeat it once after
            // 120 ms in case the first one is dropped; the keepalive only
            // runs while a stick is held, so there is no repeat loop.
            spp.clearQueue();
            spp.send(new byte[]{(byte) 'S'});
            main.postDelayed(() -> {
                // The repeat is skipped if a stick moved off stop within the 120 ms or the link
                // dropped.
                if (lastCmd == 'S' && spp.isConnected()) spp.send(new byte[]{(byte) 'S'});
            }, 120);
        } else {
            spp.send(new byte[]{(byte) bound});
        }
    }

    private void speedLabel(int level) {
        speedText.setText(String.format(Locale.ROOT, "Speed %d", level));
    }

    private void bindDialog() {
        android.widget.LinearLayout rows = new android.widget.LinearLayout(this);
        rows.setOrientation(android.widget.LinearLayout.VERTICAL);
        // 18 dp converted to pixels for the current screen density.
        int pad = (int) (18 * getResources().getDisplayMetrics().density);
        rows.setPadding(pad, pad, pad, 0);
        Spinner[] spinners = new Spinner[DIR_LABELS.length];
        for (int i = 0; i < DIR_LABELS.length; i++) {
            android.widget.LinearLayout row = new android.widget.LinearLayout(this);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            TextView lab = new TextView(this);
            lab.setText(DIR_LABELS[i]);
            lab.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                    0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(lab);
            Spinner sp = new Spinner(this);
            sp.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, CMD_LABELS));
            // Each spinner opens on the key saved for its direction; a character outside FBLR
            // falls back to that row's default.
            int idx = CMD_CHARS.indexOf(binding.charAt(i));
            sp.setSelection(idx >= 0 ? idx : i);
            spinners[i] = sp;
            row.addView(sp);
            rows.addView(row);
        }
        new AlertDialog.Builder(this)
                .setTitle("Bind sticks")
                .setView(rows)
                .setPositiveButton("Save", (d, w) -> {
                    StringBuilder b = new StringBuilder();
                    // Positions map back through CMD_CHARS, so the saved string always holds four
                    // keys from FBLR and may repeat one.
                    for (Spinner sp : spinners) b.append(CMD_CHARS.charAt(sp.getSelectedItemPosition()));
                    binding = b.toString();
                    prefs().edit().putString(KEY_BIND, binding).apply();
                    // Centring the sticks and forcing an update sends the stop key through the new
                    // binding at once.
                    leftDy = 0;
                    rightDx = 0;
                    updateDrive(true);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public void onState(Link link, BtState state, String msg) {
        status.setText(msg);
        if (state == BtState.CONNECTED) {
            // On connect the ad slot is released through FlavorGates and hidden.
            ViewGroup ad = findViewById(R.id.ad_container);
            FlavorGates.ads().release(ad);
            ad.setVisibility(android.view.View.GONE);
            // Resetting to 'S' and sending it puts robot and screen in the same stopped state
            // before any stick input.
            lastCmd = 'S';
            spp.send(new byte[]{(byte) 'S'});
            // Push the saved speed so this session matches the screen.
            int lv = Math.max(0, Math.min(9, prefs().getInt(KEY_SPEED, 4)));
            spp.send(new byte[]{(byte) ('0' + lv)});
            // Removing before posting keeps one chain per timer; each runnable reposts itself, so
            // a second post would double its rate.
            main.removeCallbacks(keepalive);
            main.postDelayed(keepalive, 400);
            missedProbes = 0;
            main.removeCallbacks(probe);
            main.postDelayed(probe, 5000);
            append("Connected — left stick walks, right stick turns");
        }
    }

    @Override
    public void onLine(Link link, String line) {
        append("← " + line);
        // A probe reply only counts as a sign of life and is not checked for balance text.
        if (line.startsWith("P:")) {
            missedProbes = 0; // probe reply: the robot is alive
            return;
        }
        if (line.contains("Balance ON")) {
            // The guard is set only across setChecked, whose listener runs during that call, so
            // syncing the switch does not send 'X' back and toggle the robot again.
            balanceGuard = true;
            swBalance.setChecked(true);
            balanceGuard = false;
        } else if (line.contains("Balance OFF") || line.contains("balance disabled")) {
            balanceGuard = true;
            swBalance.setChecked(false);
            balanceGuard = false;
        }
    }

    // --- firmware flashing ---

    private void startFlash() {
        // Blocks a second tap while a flash thread runs; the flag is set only once USB permission
        // is granted.
        if (flashing) return;
        List<UsbSerialDriver> drivers = UsbAccess.drivers(this);
        if (drivers.isEmpty()) {
            Toast.makeText(this,
                    "Plug the robot's Arduino in first (OTG adapter + data cable; disconnect its external power)",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the first detected serial driver is used.
        UsbAccess.request(this, drivers.get(0).getDevice(), (dev, granted) -> {
            if (!granted) {
                append("! USB permission denied");
                return;
            }
            // Frees the USB device from the app-wide session so the flasher can open it.
            App.get().session().releaseUsb();
            flashing = true;
            btnFlash.setEnabled(false);
            progress.setProgress(0);
            // The upload blocks, so it runs on its own daemon thread; the finally block re-enables
            // Flash on the main thread whether it succeeds or throws.
            Thread t = new Thread(() -> {
                try {
                    doFlash(dev);
                } finally {
                    main.post(() -> {
                        flashing = false;
                        btnFlash.setEnabled(true);
                    });
                }
            }, "quad-flash");
            t.setDaemon(true);
            t.start();
        });
    }

    private void doFlash(UsbDevice usb) {
        final Stk500.Listener listener = new Stk500.Listener() {
            @Override public void log(String line) { append(line); }
            @Override public void progress(int done, int total) {
                // Progress is in thousandths: 512 of 2048 done gives 512 * 1000 / 2048 = 250; the
                // long multiply avoids int overflow, and a total of zero or less shows 0.
                main.post(() -> progress.setProgress(
                        total <= 0 ? 0 : (int) (done * 1000L / total)));
            }
        };
        try {
            append("— Flashing the Quadruped firmware —");
            // The four upload plans are handed over in this order, with the image taken from
            // QuadFirmware.SOURCE.
            UsbSerialFlasher.autoFlash(this, usb,
                    new UsbSerialFlasher.Plan[] {
                            UsbSerialFlasher.Plan.V1_115200,
                            UsbSerialFlasher.Plan.V2_115200,
                            UsbSerialFlasher.Plan.V1_57600,
                            UsbSerialFlasher.Plan.CATERINA },
                    9600, null, QuadFirmware.SOURCE, listener);
            // Only a completed upload fills the bar and triggers the ad action; an exception skips
            // both and opens the log instead.
            main.post(() -> {
                progress.setProgress(1000);
                FlavorGates.ads().onKeyAction(this, findViewById(R.id.ad_container));
            });
            append("Done. Power the robot, keep it STILL for 2 s (calibration), then drive.");
        } catch (Exception e) {
            append("❌ " + e.getMessage());
            main.post(this::showLogs);
        }
    }

    /**
     * Callable from any thread, because the buffer and the last-line view are touched only inside
     * the posted block.
     */
    private void append(String line) {
        main.post(() -> {
            logBuf.append(line).append('\n');
            if (logBuf.length() > LOG_MAX_CHARS) {
                // Trims from the front to keep the newest text: at 16050 characters the first 50
                // are deleted.
                logBuf.delete(0, logBuf.length() - LOG_MAX_CHARS);
            }
            lastLine.setText(line);
        });
    }

    private void showLogs() {
        ScrollView sv = new ScrollView(this);
        TextView tv = new TextView(this);
        tv.setTypeface(android.graphics.Typeface.MONOSPACE);
        tv.setTextSize(12f);
        // The dialog shows a snapshot; lines appended while it is open appear only when it is
        // reopened.
        tv.setText(logBuf.length() == 0 ? "No log lines yet." : logBuf.toString());
        int pad = (int) (14 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        sv.addView(tv);
        new AlertDialog.Builder(this)
                .setTitle("Robot logs")
                .setView(sv)
                .setPositiveButton("Close", null)
                .setNeutralButton("Clear", (d, w) -> {
                    logBuf.setLength(0);
                    lastLine.setText("");
                })
                .show();
        // Scrolling is posted so it runs after the text view has been laid out, landing on the
        // newest line.
        sv.post(() -> sv.fullScroll(ScrollView.FOCUS_DOWN));
    }

    private SharedPreferences prefs() {
        // Private-mode file named by PREFS, shared by the binding, the last MAC and the speed
        // level.
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }
}
