/*
 * Plain stand-in for Google sign-in (play-services-auth), a Google service that cannot be had here. GoogleSignInOptions, GoogleSignInAccount and Status are the real classes of play-services-base/-basement; this adds the client side the app calls.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/** The sign-in API reached through Auth.GoogleSignInApi. */
public interface GoogleSignInApi {
    /** Reads the sign-in screen's answer; never null (a failed result when there is no account). */
    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
