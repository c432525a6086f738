/*
 * Plain stand-in for Google sign-in (play-services-auth), a Google service that cannot be had here. GoogleSignInOptions, GoogleSignInAccount and Status are the real classes of play-services-base/-basement; this adds the client side the app calls.
 * The sign-in Intent (action "com.google.android.gms.auth.GOOGLE_SIGN_IN", extra "config" = the options) is
 * answered by the host, which plays Google's account chooser; see Auth for the answer's extras.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage(activity.getPackageName()).putExtra("config", options);
    }

    /**
     * The stand-in keeps no Google session on the device (each sign-in is answered by the host), so signing out
     * has nothing to end and completes at once.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
