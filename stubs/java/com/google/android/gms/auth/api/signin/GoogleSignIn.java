/*
 * Plain stand-in for Google sign-in (play-services-auth), a Google service that cannot be had here. GoogleSignInOptions, GoogleSignInAccount and Status are the real classes of play-services-base/-basement; this adds the client side the app calls.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }
}
