/*
 * Drives the home screen under Robolectric against locally started servers: each test launches
 * HomeActivity through launch(), taps cards, drawer entries, tabs or dialog buttons, then checks
 * the next started intent, the dialog text or view state. Work the activity does on the threads
 * named news-tab, update-download and shop-config is waited out in one of two ways: await polls a
 * condition while idling the main looper, and joinThreads joins threads of that name and then
 * idles the looper so their posted results land. The servers field is set before each test, and
 * tests that need unreachable servers close it and later call Servers.start() again.
 */
package com.pririto.robotctl.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.pririto.robotctl.R;
import com.pririto.robotctl.firmware.UnoSketchGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /** The servers outlive a test; stopped, they show no update dialog to later tests. */
    @After public void stopServers() throws Exception { Servers.start().close(); }

    /**
     * Shop address the config server reports; tests compare it with the WebView's loaded URL, the
     * shop news item's view intent and the cached "url" preference.
     */
    private static final String SHOP = "https://robotcontrol.example/shop";
    private Servers servers;

    /**
     * reset() runs before every test, so each one begins from the same server answers whatever
     * setters an earlier test called.
     */
    @Before public void servers() throws Exception {
        servers = Servers.start();
        servers.reset();
    }

    /**
     * Checks for five bottom tabs with Home selected. Each robot card must start its own activity,
     * and the cards are checked one at a time because assertOpens consumes the next started
     * intent.
     */
    @Test public void homeCardsOpenTheRobotScreens() {
        HomeActivity a = launch().get();
        BottomNavigationView nav = a.findViewById(R.id.main_nav);
        assertEquals(5, nav.getMenu().size());
        assertEquals(R.id.tab_home, nav.getSelectedItemId());
        assertEquals("Bolt Forge · Robot Controller 2.3.1", text(a.findViewById(R.id.home_version)));
        assertOpens(a, a.findViewById(R.id.card_humanoid)::performClick, MainActivity.class);
        assertOpens(a, a.findViewById(R.id.card_car)::performClick, CarActivity.class);
        assertOpens(a, a.findViewById(R.id.card_quad)::performClick, QuadActivity.class);
    }

    /**
     * The sync, account and remove-ads entries must stay hidden. Tool entries start activities,
     * Protocol and About open dialogs whose whole text is gathered by dialogText, and Site fires a
     * view intent for the site root.
     */
    @Test public void drawerOpensToolsAndHidesSignInAndBilling() {
        HomeActivity a = launch().get();
        Menu m = ((NavigationView) a.findViewById(R.id.nav_drawer)).getMenu();
        for (int id : new int[] {R.id.drawer_sync, R.id.drawer_account, R.id.drawer_remove_ads})
            assertFalse(m.findItem(id).isVisible());
        assertOpens(a, () -> m.performIdentifierAction(R.id.drawer_robot, 0), MainActivity.class);
        assertOpens(a, () -> m.performIdentifierAction(R.id.drawer_flash, 0), FlashActivity.class);
        assertOpens(a, () -> m.performIdentifierAction(R.id.drawer_wiring, 0), WiringActivity.class);
        m.performIdentifierAction(R.id.drawer_protocol, 0);
        assertTrue(dialogText().contains(UnoSketchGenerator.protocolDoc()));
        m.performIdentifierAction(R.id.drawer_about, 0);
        // The version and the protocol version sit on consecutive lines of one view, so they are
        // matched as one string.
        assertTrue(dialogText().contains("Robot Controller 2.3.1\nprotocol v1"));
        m.performIdentifierAction(R.id.drawer_site, 0);
        assertView(shadowOf(a).getNextStartedActivity(), "https://robotcontrol.example");
    }

    /**
     * The first load fills three rows. A failed refresh on resume must keep them, and an empty
     * announcements list clears the list and shows the empty label.
     */
    @Test public void newsTabListsKeepsAndEmpties() throws Exception {
        ActivityController<HomeActivity> c = launch();
        ViewGroup list = tab(c.get(), R.id.tab_news).findViewById(R.id.news_list);
        await(() -> list.getChildCount() == 3);
        assertEquals("Robot Controller 2.4 is out", text(((ViewGroup) list.getChildAt(0)).getChildAt(0)));
        // text() joins title, body and date with no separators. The date is the fixed timestamp
        // formatted in the default locale's medium style, so the expected string matches whatever
        // locale runs the test.
        assertEquals("Quad kit back in stockThe 12-servo quadruped kit ships again, with the Nano shield included."
                + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(1735207200000L)), text(list.getChildAt(1)));
        // A news row with a link opens it with a view intent, here the shop address.
        list.getChildAt(1).performClick();
        assertView(shadowOf(c.get()).getNextStartedActivity(), SHOP);

        servers.setNewsUnreachable(true);
        // pause().resume() triggers the reload. joinThreads waits out the news-tab thread, so the
        // unchanged count is checked after the failed fetch rather than before it.
        c.pause().resume();
        joinThreads("news-tab");
        assertEquals(3, list.getChildCount());

        servers.setNewsUnreachable(false);
        servers.setAnnouncements("[]");
        c.pause().resume();
        await(() -> list.getChildCount() == 0);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.news_empty).getVisibility());
    }

    /**
     * The update dialog waits for a startup delay: nothing has shown at 1400 ms, then 100 ms more
     * (1500 ms in total) lets the check run, and the dialog is polled for.
     */
    @Test public void updateDialogAfterStartInstallsTheApk() throws Exception {
        launch();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText().startsWith("Update availableRobot Controller 2.4.0 is out (you have 2.3.1)."));
        // The negative button dismisses the dialog; idle() runs the dismissal before isShowing is
        // checked.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(d.isShowing());

        // A second launch brings up a new dialog, recognised by not being the dismissed one. Its
        // positive button downloads on a background thread, so the install intent is polled for.
        HomeActivity b = launch().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        await(() -> ShadowDialog.getLatestDialog() != d);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        await(() -> (install[0] = shadowOf(b).getNextStartedActivity()) != null);
        assertView(install[0], "content://com.pririto.robotctl.files/updates/robot-controller-2.4.0.apk");
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The installer gets a content URI, so the intent must grant read permission. The cached
        // file must start with "PK", the zip signature an APK archive carries.
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] apk = Files.readAllBytes(new File(b.getCacheDir(), "updates/robot-controller-2.4.0.apk").toPath());
        assertEquals("PK", new String(apk, 0, 2));
    }

    /**
     * The status and button text follow each check outcome: an update available, up to date, and a
     * failed check.
     */
    @Test public void updatesTabShowsEachOutcome() throws Exception {
        HomeActivity a = launch().get();
        TextView status = tab(a, R.id.tab_updates).findViewById(R.id.update_status);
        await(() -> text(status).equals("Robot Controller 2.3.1 · 2.4.0 available"));
        assertEquals("⬇ Download & install 2.4.0", text(a.findViewById(R.id.btn_update)));
        a.findViewById(R.id.btn_update).performClick();
        assertEquals("Downloading 2.4.0…", ShadowToast.getTextOfLatestToast());
        // Joining the download thread makes sure the download started by the tap has finished
        // before the server's answer is changed.
        joinThreads("update-download");

        // With the server now reporting the installed version, reselecting the tab re-checks, and
        // the button goes back to a plain check.
        servers.setLatestVersion("2.3.1", 20301);
        TextView status2 = tab(a, R.id.tab_updates).findViewById(R.id.update_status);
        await(() -> text(status2).equals("Robot Controller 2.3.1 · up to date ✓"));
        assertEquals("Check for updates", text(a.findViewById(R.id.btn_update)));
        // With the servers closed, the check fails. Only the failure prefix is matched because the
        // error text after it varies.
        servers.close(); // @Before starts them again
        a.findViewById(R.id.btn_update).performClick();
        await(() -> text(status2).startsWith("Robot Controller 2.3.1 · update check failed: "));
    }

    /**
     * The controller's Setup tab reaches the same check through a view with the btn_update id and
     * shows the result in its version view.
     */
    @Test public void setupChecksForUpdates() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) a.findViewById(R.id.nav)).setSelectedItemId(R.id.nav_setup);
        shadowOf(getMainLooper()).idle();
        a.findViewById(R.id.btn_update).performClick();
        await(() -> text(a.findViewById(R.id.version)).equals("Robot Controller 2.3.1 · 2.4.0 available"));
        assertEquals("⬇ Download & install 2.4.0", text(a.findViewById(R.id.btn_update)));
    }

    /**
     * The Shop tab is hidden when no config arrives. After a fetch it is shown and the url is
     * stored in the "shop" preferences, and a launch that cannot fetch still shows it from that
     * cache. Once the server disables it, the tab hides and enabled=false is stored.
     */
    @Test public void shopTabFollowsTheCachedConfig() throws Exception {
        servers.close(); // no config answers: hidden
        // Passing true joins the shop-config thread, so visibility is read after the failed fetch
        // has ended.
        assertFalse(shopTab(launch().get(), true).isVisible());
        servers = Servers.start();
        HomeActivity a = launch().get();
        await(() -> shopTab(a, false).isVisible());
        assertEquals(SHOP, a.getSharedPreferences("shop", 0).getString("url", null));
        servers.close(); // the next launch shows it from the cache
        assertTrue(shopTab(launch().get(), true).isVisible());

        servers = Servers.start();
        servers.setShopEnabled(false);
        HomeActivity b = launch().get();
        await(() -> !shopTab(b, false).isVisible());
        assertFalse(b.getSharedPreferences("shop", 0).getBoolean("enabled", true));
    }

    /**
     * The WebViewClient callbacks are called directly. Page start and finish toggle the progress
     * view, a sub-resource error is ignored, and a main-frame error shows the error panel with its
     * description. Retry hides the panel and loads the shop address again.
     */
    @Test public void shopPageShowsProgressAndRetries() throws Exception {
        HomeActivity a = launch().get();
        await(() -> shopTab(a, false).isVisible());
        WebView web = (WebView) ((ViewGroup) tab(a, R.id.tab_shop).findViewById(R.id.web_holder)).getChildAt(0);
        assertEquals(SHOP, shadowOf(web).getLastLoadedUrl());
        View progress = a.findViewById(R.id.shop_progress), error = a.findViewById(R.id.shop_error);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, SHOP, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(web, SHOP);
        assertEquals(View.GONE, progress.getVisibility());

        WebResourceError failure = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client.onReceivedError(web, request(false), failure); // a sub-resource: ignored
        assertEquals(View.GONE, error.getVisibility());
        client.onReceivedError(web, request(true), failure);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("The shop could not be loaded: net::ERR_NAME_NOT_RESOLVED", text(a.findViewById(R.id.shop_error_text)));
        // The blank page changes the last loaded URL, so seeing SHOP afterwards shows that Retry
        // reloaded it.
        web.loadUrl("about:blank");
        a.findViewById(R.id.btn_shop_retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(SHOP, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Runs the activity through setup(). The permission request started at creation is cleared, so
     * getNextStartedActivity later returns the intent under test.
     */
    private static ActivityController<HomeActivity> launch() {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(c.get()).clearNextStartedActivities(); // the notification permission request
        return c;
    }

    /**
     * Selecting a tab commits its content on the main looper, so idle() runs before the caller
     * looks up views.
     */
    private static HomeActivity tab(HomeActivity a, int id) {
        ((BottomNavigationView) a.findViewById(R.id.main_nav)).setSelectedItemId(id);
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /** The Shop tab, after the config fetch when settled. */
    private static MenuItem shopTab(HomeActivity a, boolean settled) {
        // Unsettled callers poll instead, since the fetch may still be running.
        if (settled) joinThreads("shop-config");
        return ((BottomNavigationView) a.findViewById(R.id.main_nav)).getMenu().findItem(R.id.tab_shop);
    }

    /**
     * Compares the class name of the next started intent's component; reading it also removes that
     * intent from the queue.
     */
    private static void assertOpens(HomeActivity a, Runnable tap, Class<?> screen) {
        tap.run();
        assertEquals(screen.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertView(Intent i, String uri) {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(uri, i.getDataString());
    }

    /**
     * Every method called on the proxy returns mainFrame, which is the answer isForMainFrame
     * needs.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> mainFrame);
    }

    /**
     * Flattens the latest dialog's decor view, so the title, message and button labels run
     * together.
     */
    private static String dialogText() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first join: a TextView's own text, then each child's text if the view is a group; any
     * other view adds "". Example: a row holding "A", "B" and "C" gives "ABC".
     */
    private static String text(View v) {
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() : "");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Runs the main looper until ok holds, for up to 10 s. */
    private static void await(BooleanSupplier ok) throws InterruptedException {
        // 1000 rounds with 10 ms sleeps make the 10 s limit. The condition is tested after each
        // idle, so results that background threads posted are seen.
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            shadowOf(getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /**
     * Joins every live thread with exactly that name, for up to 10 s each, then idles the main
     * looper so posted results apply; with no such thread it only idles.
     */
    private static void joinThreads(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals(name)) try { t.join(10000); } catch (InterruptedException e) { throw new AssertionError(e); }
        shadowOf(getMainLooper()).idle();
    }
}
