package com.pririto.robotctl.flavor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import com.pririto.robotctl.cloud.AdsGate;
import com.pririto.robotctl.cloud.AuthGate;
import com.pririto.robotctl.cloud.BillingGate;

/**
 * Build without cloud features: every gate is a no-op / no-login, so the
 * controller runs with nothing to sign into, no ads and no billing.
 */
public final class FlavorGates {

    private FlavorGates() {}

    private static final AuthGate AUTH = new AuthGate() {
        public boolean available() { return false; }
        public boolean signedIn() { return false; }
        // Runs the action at once: with no sign-in in this build, every login-gated action
        // proceeds.
        public void requireLogin(Activity activity, String why, Runnable ok) { ok.run(); }
        public String userLabel() { return ""; }
        // No token exists here, so callers must accept null.
        public String bearer() { return null; }
        public void signOut(Context context) {}
    };
    private static final AdsGate ADS = new AdsGate() {
        public void appInit(Application application) {}
        public void gatherConsent(Activity activity) {}
        public void onKeyAction(Activity activity, ViewGroup banner) {}
        public void release(ViewGroup banner) {}
    };
    private static final BillingGate BILLING = new BillingGate() {
        public void appInit(Application application) {}
        // Always false, so no purchase option should be shown.
        public boolean available() { return false; }
        public String priceLabel() { return ""; }
        // Reports ads as removed, so ad placement is skipped even though no purchase can happen.
        public boolean adsRemoved() { return true; }
        public void launchPurchase(Activity activity) {}
    };

    public static AuthGate auth() { return AUTH; }
    public static AdsGate ads() { return ADS; }
    public static BillingGate billing() { return BILLING; }

    /** App-process init hook. No-op here. */
    public static void init(Application application) {}

    /** Opens the sync pane; does nothing in this build. */
    public static void openSync(Activity activity) {}

    /** Account action for the sync / sign-in row; does nothing in this build. */
    public static void accountAction(Activity activity, Runnable expand) {}
}
