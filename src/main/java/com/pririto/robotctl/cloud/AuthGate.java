package com.pririto.robotctl.cloud;

import android.app.Activity;
import android.content.Context;

/** The seam between the app and the sign-in implementation. */
public interface AuthGate {

    /**
     * Whether this implementation can sign users in at all.
     */
    boolean available();

    /**
     * Whether a user is currently signed in.
     */
    boolean signedIn();

    /** Display label for the signed-in user. */
    String userLabel();

    /** Current access token, or null when there is none. */
    String bearer();

    /** Start (or reuse) a sign-in, then run {@code after}. */
    void requireLogin(Activity anchor, String dialogTitle, Runnable after);

    /** Sign the user out. */
    void signOut(Context ctx);
}
