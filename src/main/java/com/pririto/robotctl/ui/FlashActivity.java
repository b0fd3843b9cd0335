/*
 * Drives flashing and link configuration of a USB-serial board from the screen. The device list
 * comes from UsbAccess and is rebuilt on demand and on USB attach or detach broadcasts. Each
 * button goes through withDevice, which re-reads the drivers, asks for USB permission, releases
 * the shared session's USB link, then hands the device to run, which executes the job on a daemon
 * worker thread. The busy flag and setButtons stop a second job from starting until the worker
 * posts completion back, and worker output reaches the log and progress bar only through posts on
 * the main Handler.
 */
package com.pririto.robotctl.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.bt.RobotSession;
import com.pririto.robotctl.bt.UsbLink;
import com.pririto.robotctl.flash.Stk500;
import com.pririto.robotctl.flash.UsbAccess;
import com.pririto.robotctl.flash.UsbSerialFlasher;
import com.pririto.robotctl.flavor.FlavorGates;
import com.pririto.robotctl.model.Profile;
import com.pririto.robotctl.proto.Protocol;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** All USB IO runs on a worker thread; the UI thread never blocks on serial. */
public class FlashActivity extends AppCompatActivity {
    /** Boot modes per spinner entry: Auto (try each in turn) plus explicit
     *  choices for single boards. */
    private static final UsbSerialFlasher.Plan[][] PLANS = {
            {UsbSerialFlasher.Plan.V1_115200, UsbSerialFlasher.Plan.V2_115200,
                    UsbSerialFlasher.Plan.V1_57600, UsbSerialFlasher.Plan.CATERINA}, // auto
            {UsbSerialFlasher.Plan.V1_115200}, {UsbSerialFlasher.Plan.V1_57600}, {UsbSerialFlasher.Plan.V2_115200},
            {UsbSerialFlasher.Plan.CATERINA}
    };
    /**
     * Main-looper handler that worker code uses to touch views; posts run in the order they were
     * made.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private RobotSession session;
    private Spinner devices;
    private Spinner bootBaud;
    private TextView log, fwInfo, linkInfo;
    private ProgressBar progress;
    private MaterialButton btnFlash, btnConfig, btnTest;
    private final List<UsbSerialDriver> drivers = new ArrayList<>();
    private int hexCount;
    /**
     * Set on the main thread when a job starts and cleared by a post from the worker's finally
     * block; while it is set, USB broadcasts don't rebuild the list and button taps are dropped.
     */
    private volatile boolean busy;

    private final BroadcastReceiver usbEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (!busy) refresh();
        }
    };

    private final Stk500.Listener listener = new Stk500.Listener() {
        @Override public void log(String line) { append(line); }
        @Override public void progress(int done, int total) {
            // Scales to 0..1000, the value setProgress reaches on success: 125 of 500 gives
            // 1000*125/500 = 250. The long multiply keeps large byte counts from overflowing, and
            // a zero or negative total shows 0 instead of dividing by zero.
            final int p = total <= 0 ? 0 : (int) (1000L * done / total);
            main.post(() -> progress.setProgress(p));
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_flash);
        session = App.get().session();

        devices = findViewById(R.id.devices);
        bootBaud = findViewById(R.id.boot_baud);
        log = findViewById(R.id.log);
        fwInfo = findViewById(R.id.fw_info);
        linkInfo = findViewById(R.id.link_info);
        progress = findViewById(R.id.progress);
        btnFlash = findViewById(R.id.btn_flash);
        btnConfig = findViewById(R.id.btn_config);
        btnTest = findViewById(R.id.btn_test);

        // Labels are positional: entry i selects row i of PLANS, so both arrays must keep the same
        // order and length.
        bootBaud.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Auto — detect the board", "Uno / Nano (Optiboot 115200)",
                        "Old Nano / Pro Mini (57600)", "Mega 2560/1280 (STK500v2)",
                        "Micro / Leonardo (1200-bps touch)"}));

        findViewById(R.id.btn_refresh).setOnClickListener(v -> refresh());
        btnFlash.setOnClickListener(v -> withDevice(d -> run(() -> doFlash(d))));
        btnConfig.setOnClickListener(v -> withDevice(d -> run(() -> doConfigure(d, true))));
        btnTest.setOnClickListener(v -> withDevice(d -> run(() -> doConfigure(d, false))));

        IntentFilter f = new IntentFilter();
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        ContextCompat.registerReceiver(this, usbEvents, f, ContextCompat.RECEIVER_EXPORTED);

        loadHex();
        Profile p = session.profile();
        linkInfo.setText("Link settings to store: " +
                new com.pririto.robotctl.proto.Protocol.Config(p.btBaud, p.btRx, p.btTx, p.boards));
        refresh();

    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver isn't registered; the catch lets teardown
        // continue to the ads release and the super call.
        try { unregisterReceiver(usbEvents); } catch (Exception ignored) {}
        FlavorGates.ads().release(findViewById(R.id.ad_container));
        super.onDestroy();
    }

    private void loadHex() {
        hexCount = com.pririto.robotctl.flash.Firmwares.availableCount(this);
        fwInfo.setText(String.format(Locale.ROOT, "firmware images: %d/4 boards", hexCount));
        // With no images, setButtons keeps Flash disabled, since Flash requires hexCount above
        // zero.
        if (hexCount == 0) append("! no firmware images in this build");
    }

    private void refresh() {
        drivers.clear();
        drivers.addAll(UsbAccess.drivers(this));
        List<String> labels = new ArrayList<>();
        for (UsbSerialDriver d : drivers) labels.add(UsbLink.describe(d));
        // The placeholder label has no driver behind it; the buttons stay disabled because drivers
        // is empty.
        if (labels.isEmpty()) labels.add("No USB serial device — plug in the Uno (OTG adapter + data cable)");
        devices.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        setButtons(!busy);
    }

    private interface DeviceAction { void run(UsbDevice device); }

    private void withDevice(DeviceAction action) {
        if (busy) return;
        int idx = devices.getSelectedItemPosition();
        drivers.clear();
        drivers.addAll(UsbAccess.drivers(this));
        if (drivers.isEmpty()) {
            refresh();
            Toast.makeText(this, "Plug the Uno in first (OTG adapter + data cable)", Toast.LENGTH_LONG).show();
            return;
        }
        // Clamps the spinner position to the freshly read list: -1 (nothing selected) becomes 0,
        // and position 3 with two drivers becomes 1.
        UsbDevice dev = drivers.get(Math.max(0, Math.min(drivers.size() - 1, idx))).getDevice();
        UsbAccess.request(this, dev, (d, granted) -> {
            if (!granted) {
                append("! USB permission denied — tap again and allow access");
                return;
            }
            // Free the control session's USB connection before the port is opened here.
            session.releaseUsb();
            action.run(d);
        });
    }

    private void run(Runnable job) {
        // busy is raised before the thread starts, so withDevice already rejects a second tap that
        // arrives before the worker runs.
        busy = true;
        setButtons(false);
        progress.setProgress(0);
        Thread t = new Thread(() -> {
            try { job.run(); }
            finally { main.post(() -> { busy = false; setButtons(true); }); }
        }, "usb-flash");
        // Daemon, so a worker stuck on serial IO won't keep the VM from exiting.
        t.setDaemon(true);
        t.start();
    }

    private void setButtons(boolean on) {
        boolean has = !drivers.isEmpty();
        // Flash also needs at least one bundled firmware image; configure and test need only a
        // device.
        btnFlash.setEnabled(on && has && hexCount > 0);
        btnConfig.setEnabled(on && has);
        btnTest.setEnabled(on && has);
    }

    private UsbSerialFlasher.Plan[] selectedPlans() {
        int i = bootBaud.getSelectedItemPosition();
        // Out-of-range positions clamp to the nearest row; row 0 (Auto) tries V1 at 115200, V2 at
        // 115200, V1 at 57600, then CATERINA, in that order.
        return PLANS[Math.max(0, Math.min(PLANS.length - 1, i))];
    }

    private void doFlash(UsbDevice device) {
        Profile p = session.profile();
        append("— One-tap flash —");
        try {
            // Runs on the worker thread and blocks until autoFlash returns or throws; the
            // profile's Bluetooth settings are passed along as a Protocol.config payload.
            UsbSerialFlasher.autoFlash(this, device, selectedPlans(), p.btBaud,
                    Protocol.config(p.btBaud, p.btRx, p.btTx, p.boards), listener);
            // A successful flash counts as a key action for the ads gate.
            main.post(() -> {
                // Reached only when autoFlash returned without throwing, so the bar is pinned full
                // to mark success.
                progress.setProgress(1000);
                FlavorGates.ads().onKeyAction(this, findViewById(R.id.ad_container));
            });
        } catch (Exception e) {
            // A failure ends up as one log line with the exception message, and the finally in run
            // still re-enables the buttons.
            append("❌ " + e.getMessage());
        }
    }

    private void doConfigure(UsbDevice device, boolean store) {
        Profile p = session.profile();
        append(store ? "— Storing link settings —" : "— Handshake —");
        try {
            // The test button passes store=false, which sends null instead of a config, so only
            // the handshake is requested.
            UsbSerialFlasher.configureOnly(this, device, p.btBaud,
                    store ? Protocol.config(p.btBaud, p.btRx, p.btTx, p.boards) : null, listener);
        } catch (Exception e) {
            append("❌ " + e.getMessage());
        }
    }

    private void append(String line) {
        main.post(() -> {
            CharSequence cur = log.getText();
            // Reading and writing the text inside the same post keeps lines in call order and
            // avoids a leading newline on the first entry.
            log.setText(cur.length() == 0 ? line : cur + "\n" + line);
        });
    }
}
