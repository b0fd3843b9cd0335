package com.pririto.robotctl.cloud;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

/** The ads/consent seam between the app and an ads implementation. */
public interface AdsGate {

    /** Application-level ads initialisation. */
    void appInit(Application app);

    /** Gathers the user's ad consent; called from an activity. */
    void gatherConsent(Activity activity);

    /** A key user action happened; may show an ad, using {@code bannerHost} for banners. */
    void onKeyAction(Activity activity, ViewGroup bannerHost);

    /** Releases ad state held in {@code bannerHost}. */
    void release(ViewGroup bannerHost);
}
