/*
 * Shows one example sketch picked by the "id" extra, keeps the user's edits in private preferences
 * keyed by example id, and flashes it to the first attached USB serial board. The board spinner
 * position indexes five parallel tables that choose the compile target, flash plan, firmware
 * target and bundled asset tag. startFlash gets USB permission, releases the session's USB link
 * and hands run() to a worker thread; run uses the bundled build for unchanged code and the
 * compile service otherwise, then calls UsbSerialFlasher.autoFlash. The busy flag blocks
 * overlapping flashes, and the worker posts every view update to the main handler.
 */
package com.pririto.robotctl.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.examples.Examples;
import com.pririto.robotctl.flash.Firmwares;
import com.pririto.robotctl.flash.IntelHex;
import com.pririto.robotctl.flash.Stk500;
import com.pririto.robotctl.flash.UsbAccess;
import com.pririto.robotctl.flash.UsbSerialFlasher;
import com.pririto.robotctl.flavor.FlavorGates;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

/** One example sketch: assembly diagram, the editable source you can tweak,
 *  and the on-device flasher that flashes stock or compiled edited code for
 *  the board selected here. */
public class ExampleActivity extends AppCompatActivity {

    private static final String PREFS = "examples";
    /**
     * The worker thread never touches views directly; append, the progress listener and the
     * worker's finally block all post through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Examples.Example example;
    private EditText code;
    private Spinner board;
    private TextView log;
    private ProgressBar progress;
    private MaterialButton btnFlash;
    /**
     * Set once USB permission is granted and cleared on the main thread after the worker ends;
     * startFlash returns early while it is set.
     */
    private volatile boolean busy;

    // Per-board tables, indexed by the board spinner position.
    private static final String[] BOARD_LABELS = {
            "Uno / Nano (Optiboot 115200)",
            "Old Nano / Pro Mini (57600)",
            "Mega 2560",
            "Mega 1280",
            "Micro / Leonardo",
    };
    /**
     * All five tables share the spinner's order and length, so a new board needs an entry in each.
     * Example: position 1 uses the second FQBN, plan V1_57600, Firmwares target 0 and the "uno"
     * asset tag, the same target and tag as position 0.
     */
    private static final String[] FQBNS = {
            "arduino:avr:uno",
            "arduino:avr:nano:cpu=atmega328old",
            "arduino:avr:mega:cpu=atmega2560",
            "arduino:avr:mega:cpu=atmega1280",
            "arduino:avr:micro",
    };
    private static final UsbSerialFlasher.Plan[][] PLANS = {
            {UsbSerialFlasher.Plan.V1_115200},
            {UsbSerialFlasher.Plan.V1_57600},
            {UsbSerialFlasher.Plan.V2_115200},
            {UsbSerialFlasher.Plan.V2_115200},
            {UsbSerialFlasher.Plan.CATERINA},
    };
    private static final int[] TARGET_IDX = {0, 0, 2, 3, 4};
    private static final String[] HEX_TAGS = {"uno", "uno", "mega2560", "mega1280", "micro"};

    /**
     * Progress is scaled to 0..1000: 300 of 1200 gives 250. A total of zero or less gives 0
     * instead of dividing by zero, and the long multiply keeps large counts from overflowing int.
     */
    private final Stk500.Listener listener = new Stk500.Listener() {
        @Override public void log(String s) { append(s); }
        @Override public void progress(int done, int total) {
            main.post(() -> progress.setProgress(total <= 0 ? 0 : (int) (1000L * done / total)));
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_example);
        // An absent or unknown id closes the screen; the return keeps the null example from being
        // used below, and onPause checks for it too.
        example = Examples.byId(getIntent().getStringExtra("id"));
        if (example == null) { finish(); return; }
        setTitle(example.title);

        ((TextView) findViewById(R.id.ex_title)).setText(example.title);
        ((TextView) findViewById(R.id.ex_summary)).setText(example.summary);
        ((TextView) findViewById(R.id.ex_wiring)).setText(example.wiring.strip());
        code = findViewById(R.id.ex_code);
        board = findViewById(R.id.ex_board);
        log = findViewById(R.id.ex_log);
        progress = findViewById(R.id.ex_progress);
        btnFlash = findViewById(R.id.btn_flash_example);

        board.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, BOARD_LABELS));

        // edits survive leaving the screen (per-example, device-local)
        String saved = prefs().getString(example.id, null);
        // Saved edits win over the stock code, which is shown stripped.
        code.setText(saved != null ? saved : example.code.strip());

        findViewById(R.id.btn_restore).setOnClickListener(v -> {
            // Restoring also drops the saved copy, so the stock code is what the next visit shows.
            prefs().edit().remove(example.id).apply();
            code.setText(example.code.strip());
            Toast.makeText(this, "Original restored", Toast.LENGTH_SHORT).show();
        });
        findViewById(R.id.btn_copy).setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText(example.title, code.getText().toString()));
            Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show();
        });
        // hand the sketch to anything that takes text
        findViewById(R.id.btn_share).setOnClickListener(v -> {
            Intent s = new Intent(Intent.ACTION_SEND);
            s.setType("text/plain");
            s.putExtra(Intent.EXTRA_SUBJECT, example.title + ".ino");
            s.putExtra(Intent.EXTRA_TEXT, code.getText().toString());
            startActivity(Intent.createChooser(s, "Share sketch"));
        });

        // edited code goes through the build service, which needs a login
        btnFlash.setOnClickListener(v -> {
            String src = code.getText().toString().strip();
            // Unchanged code, compared after stripping both sides, skips the login since run() can
            // use the bundled build; any edit goes through requireLogin, which is given startFlash
            // to continue with.
            if (src.equals(example.code.strip())) { startFlash(); return; }
            FlavorGates.auth().requireLogin(this,
                    "Compiling your edited code uses the Servo Forge build service.",
                    this::startFlash);
        });
    }

    @Override
    protected void onPause() {
        // autosave edits; identical-to-stock means nothing worth keeping
        if (example != null && code != null) {
            String t = code.getText().toString();
            // The raw text is compared with the stripped stock code, so text that differs only in
            // leading or trailing whitespace is still saved.
            if (t.equals(example.code.strip())) prefs().edit().remove(example.id).apply();
            else prefs().edit().putString(example.id, t).apply();
        }
        super.onPause();
    }

    private SharedPreferences prefs() { return getSharedPreferences(PREFS, MODE_PRIVATE); }

    private void startFlash() {
        if (busy) return;
        List<UsbSerialDriver> drivers = UsbAccess.drivers(this);
        if (drivers.isEmpty()) {
            Toast.makeText(this, "Plug the board in first (OTG adapter + data cable)", Toast.LENGTH_LONG).show();
            return;
        }
        // getSelectedItemPosition gives -1 with nothing selected, and the clamp keeps the index
        // inside the tables; only the first driver's device is flashed.
        final int idx = Math.max(0, Math.min(BOARD_LABELS.length - 1, board.getSelectedItemPosition()));
        UsbAccess.request(this, drivers.get(0).getDevice(), (dev, granted) -> {
            if (!granted) { append("! USB permission denied"); return; }
            // free the UART so the flasher owns it
            App.get().session().releaseUsb();
            busy = true;
            btnFlash.setEnabled(false);
            progress.setProgress(0);
            // The source is read here on the main thread, and the worker gets that snapshot.
            String src = code.getText().toString();
            Thread t = new Thread(() -> {
                try { run(dev, idx, src); }
                finally { main.post(() -> { busy = false; btnFlash.setEnabled(true); }); }
            }, "example-flash");
            t.setDaemon(true);
            t.start();
        });
    }

    /**
     * Any failure, from compiling or flashing, is logged with its message and leaves the progress
     * bar where it stopped; only a full success sets it to 1000 and calls
     * FlavorGates.ads().onKeyAction.
     */
    private void run(UsbDevice dev, int idx, String source) {
        try {
            IntelHex hex;
            boolean stock = source.strip().equals(example.code.strip());
            // stock code + its bundled build = instant flash, no network
            hex = stock ? bundledHex(example.id, HEX_TAGS[idx]) : null;
            if (hex != null) {
                append("— Stock example: flashing the built-in " + BOARD_LABELS[idx]
                        + " build (on-device, no internet) —");
            } else {
                append((stock ? "— Built-in build missing: compiling on the server —"
                              : "— Edited code: compiling for " + BOARD_LABELS[idx] + " on the server —"));
                hex = compile(FQBNS[idx], source);
                append("Compiled: " + hex.size + " bytes");
            }
            Firmwares.Target t = Firmwares.TARGETS[TARGET_IDX[idx]];
            UsbSerialFlasher.autoFlash(this, dev, PLANS[idx], 9600, null,
                    UsbSerialFlasher.custom(hex, t), listener);
            main.post(() -> {
                progress.setProgress(1000);
                // ad hook after a successful flash
                FlavorGates.ads().onKeyAction(this,
                        findViewById(R.id.ad_container));
            });
        } catch (Exception e) {
            append("❌ " + e.getMessage());
        }
    }

    /** Bundled on-device build for this example + board, or null if there is none. */
    private IntelHex bundledHex(String exampleId, String tag) {
        // Example: id "blink" with tag "mega2560" opens ex.blink.mega2560.hex; any failure, a
        // missing asset or a parse error, returns null so run() compiles instead.
        try (InputStream in = getAssets().open("ex." + exampleId + "." + tag + ".hex")) {
            return IntelHex.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception ignored) { return null; }
    }

    /** POST the sketch to the compile service and parse the returned hex. */
    private IntelHex compile(String fqbn, String source) throws Exception {
        // Sends {fqbn, source} as JSON, with a bearer token only when one exists; connecting may
        // take up to 10 s and reading up to 90 s.
        HttpURLConnection c = (HttpURLConnection) new URL("https://build-service.example/api/compile").openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(90000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        String bearer = FlavorGates.auth().bearer();
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
        JSONObject req = new JSONObject().put("fqbn", fqbn).put("source", source);
        try (OutputStream out = c.getOutputStream()) {
            out.write(req.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // Replies of 400 and up are read from the error stream, which can be null; the body then
        // parses as an empty JSON object, so the message falls back to "HTTP " plus the code.
        InputStream s = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String body = s == null ? "{}" : new String(s.readAllBytes(), StandardCharsets.UTF_8);
        c.disconnect();
        JSONObject out = new JSONObject(body);
        // Success needs both status 200 and "ok" true; the server's "error" text is used when
        // present, and a reply lacking "hex" makes getString throw.
        if (code != 200 || !out.optBoolean("ok", false)) {
            throw new Exception("compile failed:\n" + out.optString("error", "HTTP " + code));
        }
        String usage = out.optString("usage", "");
        if (!usage.isEmpty()) append(usage);
        return IntelHex.parse(out.getString("hex"));
    }

    /**
     * Posting makes append callable from any thread; lines are joined with newlines, with none
     * before the first.
     */
    private void append(String s) {
        main.post(() -> {
            CharSequence prev = log.getText();
            log.setText(prev.length() == 0 ? s : prev + "\n" + s);
        });
    }
}
