/*
 * Hosts the app's main screen: bottom tabs swap fragments into one container and set the shell
 * title, while a side drawer launches tools, text dialogs and account actions. The sync, account
 * and remove-ads rows follow FlavorGates' auth and billing state. They are redrawn in onCreate, in
 * onResume and through the callback passed to the account action. onCreate also restores the
 * cached Shop tab visibility and refreshes it from a remote config, asks for notification
 * permission and ad consent, and on a fresh launch outside the store flavor checks for an update.
 */
package com.pririto.robotctl.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pririto.robotctl.BuildConfig;
import com.pririto.robotctl.R;
import com.pririto.robotctl.flavor.FlavorGates;
import com.pririto.robotctl.update.UpdateManager;

/** Main shell: bottom tabs plus a side drawer with tools, account and links. */
public class HomeActivity extends AppCompatActivity {

    private DrawerLayout drawer;
    private com.google.android.material.navigation.NavigationView drawerMenu;
    private ShopFragment shopFragment;

    /** Update the drawer's sync/account/ads rows to match the current auth and
     *  billing state. */
    private void refreshAccountRow() {
        // Returns early when called before onCreate has bound the drawer menu.
        if (drawerMenu == null) return;
        com.pririto.robotctl.cloud.AuthGate auth = FlavorGates.auth();
        com.pririto.robotctl.cloud.BillingGate billing = FlavorGates.billing();
        drawerMenu.getMenu().findItem(R.id.drawer_sync).setVisible(auth.available());
        drawerMenu.getMenu().findItem(R.id.drawer_account).setVisible(auth.available());
        // The remove-ads row needs billing to be available and ads still shown; its title is set
        // even while the row is hidden, so it is current when the row reappears.
        drawerMenu.getMenu().findItem(R.id.drawer_remove_ads).setVisible(
                billing.available() && !billing.adsRemoved());
        drawerMenu.getMenu().findItem(R.id.drawer_account).setTitle(
                auth.signedIn() ? "Account — " + auth.userLabel() : "Sign in");
        drawerMenu.getMenu().findItem(R.id.drawer_remove_ads).setTitle(
                "Remove ads — " + billing.priceLabel());
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshAccountRow(); // redraw the row on return
    }

    /**
     * Registered in a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED.
     */
    private final androidx.activity.result.ActivityResultLauncher<String> notifPerm =
            registerForActivityResult(
                    new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
                    granted -> {}); // result is ignored

    @Override
    protected void onCreate(Bundle state) {
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        setTheme(R.style.AppTheme);
        super.onCreate(state);
        setContentView(R.layout.activity_home);

        drawer = findViewById(R.id.drawer);
        TextView shellTitle = findViewById(R.id.shell_title);
        findViewById(R.id.btn_drawer).setOnClickListener(v -> drawer.openDrawer(GravityCompat.START));

        // Bottom tabs.
        BottomNavigationView nav = findViewById(R.id.main_nav);
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            // Every tab except Shop gets a fresh fragment on each selection, so those tabs rebuild
            // their views and state each time.
            if (id == R.id.tab_home) show(new HomeFragment(), "Robot Controller", shellTitle);
            else if (id == R.id.tab_examples) show(new ExamplesFragment(), "Examples", shellTitle);
            else if (id == R.id.tab_shop) {
                // Reuse one fragment instance across tab switches.
                if (shopFragment == null) shopFragment = new ShopFragment();
                show(shopFragment, "Shop", shellTitle);
            }
            else if (id == R.id.tab_news) show(new NewsFragment(), "News", shellTitle);
            else if (id == R.id.tab_updates) show(new UpdatesFragment(), "Updates", shellTitle);
            else return false;
            // Returning true marks the item selected; unknown ids fall through to false, so the
            // selection doesn't change.
            return true;
        });
        // setSelectedItemId fires the listener above and shows Home; on recreation it is skipped
        // because the fragment manager restores the fragment already in the container.
        if (state == null) nav.setSelectedItemId(R.id.tab_home);

        // The Shop tab's visibility is cached; a fresh check runs in the
        // background on every launch.
        android.view.MenuItem shopTab = nav.getMenu().findItem(R.id.tab_shop);
        // The tab stays hidden until a config fetch has stored enabled=true at least once.
        shopTab.setVisible(getSharedPreferences("shop", MODE_PRIVATE).getBoolean("enabled", false));
        com.pririto.robotctl.ui.ShopFragment.fetchConfig((enabled, url) -> {
            getSharedPreferences("shop", MODE_PRIVATE).edit()
                    .putBoolean("enabled", enabled).putString("url", url).apply();
            // Preferences are written even while finishing, so the next launch starts from the
            // latest value; the tab itself is updated only while the activity is alive.
            if (!isFinishing()) shopTab.setVisible(enabled);
        });
        drawerMenu = findViewById(R.id.nav_drawer);
        refreshAccountRow(); // initial build/visibility
        drawerMenu.setNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.drawer_robot) startActivity(new Intent(this, MainActivity.class));
            else if (id == R.id.drawer_flash) startActivity(new Intent(this, FlashActivity.class));
            else if (id == R.id.drawer_wiring) startActivity(new Intent(this, WiringActivity.class));
            else if (id == R.id.drawer_protocol) showMono("Protocol v1",
                    com.pririto.robotctl.firmware.UnoSketchGenerator.protocolDoc());
            else if (id == R.id.drawer_sync) FlavorGates.openSync(this);
            else if (id == R.id.drawer_account) FlavorGates.accountAction(this, this::refreshAccountRow);
            else if (id == R.id.drawer_remove_ads) FlavorGates.billing().launchPurchase(this);
            else if (id == R.id.drawer_site) open("https://robotcontrol.example");
            else if (id == R.id.drawer_about) showMono("Bolt Forge",
                    "Robot Controller " + com.pririto.robotctl.update.UpdateManager.currentVersion(this) +
                            "\nprotocol v1\n\nBuild and drive Arduino robots:\nUno · Nano · Mega · Micro\n\n" +
                            "https://robotcontrol.example");
            // Every item, including ids with no branch, closes the drawer and is reported as
            // handled.
            drawer.closeDrawers();
            return true;
        });

        // Ask for the notification permission on Android 13+.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            notifPerm.launch(android.Manifest.permission.POST_NOTIFICATIONS);

        // Gather ad consent.
        FlavorGates.ads().gatherConsent(this);

        // Check for an update once per fresh launch, shortly after startup.
        if (state == null && !"store".equals(BuildConfig.FLAVOR)) {
            // Posted on a view 1500 ms after startup, so it runs on the main thread once layout
            // has begun; nothing is shown when info is null or the activity is finishing.
            shellTitle.postDelayed(() -> UpdateManager.check(this, (info, err) -> {
                if (info == null || isFinishing()) return;
                new AlertDialog.Builder(this)
                        .setTitle("Update available")
                        .setMessage("Robot Controller " + info.version + " is out (you have "
                                + UpdateManager.currentVersion(this) + "). Download and install now?")
                        .setPositiveButton("Update", (d, w) -> com.pririto.robotctl.update.UpdateUi.downloadAndInstall(this, info))
                        .setNegativeButton("Later", null)
                        .show();
            }), 1500);
        }
    }

    private void show(Fragment f, String title, TextView shellTitle) {
        shellTitle.setText(title);
        // replace removes whatever fragment is in home_container, so only one tab's fragment is
        // attached at a time.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_container, f).commit();
    }

    private void open(String url) {
        // A failure to launch, such as no app being able to handle the URL, is swallowed silently.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception ignored) {}
    }

    private void showMono(String title, String body) {
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        TextView tv = new TextView(this);
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setTextSize(12);
        tv.setText(body);
        // 14 dp of padding, truncated instead of rounded: at density 2.625 this gives 36 px, where
        // ExamplesFragment's dp() would give 37.
        int p = (int) (14 * getResources().getDisplayMetrics().density);
        tv.setPadding(p, p, p, p);
        sv.addView(tv);
        new AlertDialog.Builder(this).setTitle(title).setView(sv)
                .setPositiveButton("Close", null).show();
    }
}
