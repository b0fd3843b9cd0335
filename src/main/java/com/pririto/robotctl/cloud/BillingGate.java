package com.pririto.robotctl.cloud;

import android.app.Activity;
import android.app.Application;

/** Same kind of seam as {@link AuthGate}, for in-app billing. */
public interface BillingGate {

    /**
     * Whether in-app billing can be used in this build.
     */
    boolean available();

    /** true = ads should be hidden. */
    boolean adsRemoved();

    /** Price label for the purchase button. */
    String priceLabel();

    /** Open the purchase flow. */
    void launchPurchase(Activity anchor);

    /** Application-level billing initialisation. */
    void appInit(Application app);
}
