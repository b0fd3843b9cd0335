package com.pririto.robotctl.ui;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.bt.BtState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Single-activity host. Five tabs (Connect / Control / Poses / Voice / Setup) swap
 * fragments via FragmentManager.
 * Owns the global status dot + screen-on while connected, and requests runtime
 * permissions on demand.
 */
public class MainActivity extends AppCompatActivity {

    private View statusDot;
    private TextView statusText;

    // One-shot permission requester. withPermissions() stashes the continuation;
    // the launcher runs it only if every requested permission was granted.
    private Runnable pendingGrant;
    /**
     * Registered in a field initializer because the launcher must be registered before the
     * activity is started.
     */
    private final ActivityResultLauncher<String[]> permLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // An interrupted request delivers an empty map, which grants nothing.
                boolean allOk = !result.isEmpty();
                for (Map.Entry<String, Boolean> en : result.entrySet()) {
                    // A missing or false result counts as a denial.
                    if (!Boolean.TRUE.equals(en.getValue())) allOk = false;
                }
                // Cleared before running, so the continuation can call withPermissions again
                // without losing its own request.
                Runnable next = pendingGrant;
                pendingGrant = null;
                if (allOk) {
                    if (next != null) next.run();
                } else {
                    Toast.makeText(this, "Permission denied — that feature is unavailable",
                            Toast.LENGTH_LONG).show();
                }
            });

    @Override
    protected void onCreate(Bundle b) {
        // Apply the app theme before the window is created.
        setTheme(R.style.AppTheme);
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        statusDot = findViewById(R.id.status_dot);
        statusText = findViewById(R.id.status_text);
        // Tap the status strip to expand a long message so it can be read in full;
        // tap again to collapse.
        statusText.setOnClickListener(v -> statusText.setMaxLines(
                statusText.getMaxLines() <= 2 ? 12 : 2));

        BottomNavigationView nav = findViewById(R.id.nav);
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            // Each selection builds a new fragment, so tab state is not kept across switches.
            if (id == R.id.nav_connect) show(new ConnectFragment());
            else if (id == R.id.nav_control) show(new ControlFragment());
            else if (id == R.id.nav_poses) show(new PosesFragment());
            else if (id == R.id.nav_voice) show(new VoiceFragment());
            else if (id == R.id.nav_setup) show(new SetupFragment());
            else return false;
            return true;
        });
        // Only on first creation. After recreation the FragmentManager restores the shown
        // fragment, and reselecting would replace it.
        if (b == null) nav.setSelectedItemId(R.id.nav_connect);

        // Header home button closes this activity.
        findViewById(R.id.btn_home).setOnClickListener(v -> finish());

        App.get().session().state.observe(this, this::applyState);
        App.get().session().status.observe(this, s -> statusText.setText(s));
    }

    private void applyState(BtState s) {
        int color;
        switch (s) {
            case CONNECTED: color = R.color.ok; break;
            case CONNECTING: color = R.color.warn; break;
            case ERROR: color = R.color.danger; break;
            default: color = R.color.muted; break;
        }
        // mutate() keeps the tint from reaching other views that share this drawable's state.
        Drawable d = statusDot.getBackground().mutate();
        d.setTint(ContextCompat.getColor(this, color));
        statusDot.setBackground(d);
        // The screen is kept on only while CONNECTED; every other state clears the flag.
        if (s == BtState.CONNECTED) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void show(Fragment f) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, f).commit();
    }

    /** Runs ifGranted at once if all permissions are held, otherwise requests the missing ones first. */
    public void withPermissions(String[] perms, Runnable ifGranted) {
        List<String> missing = new ArrayList<>();
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        // Runs synchronously when nothing is missing, including an empty perms array.
        if (missing.isEmpty()) { ifGranted.run(); return; }
        // Only one continuation is held; a second request before the result arrives replaces the
        // first.
        pendingGrant = ifGranted;
        permLauncher.launch(missing.toArray(new String[0]));
    }
}
