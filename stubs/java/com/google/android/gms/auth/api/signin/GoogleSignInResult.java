/*
 * Plain stand-in for Google sign-in (play-services-auth), a Google service that cannot be had here. GoogleSignInOptions, GoogleSignInAccount and Status are the real classes of play-services-base/-basement; this adds the client side the app calls.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/** The outcome of a sign-in: the account on success, and its Status. */
public class GoogleSignInResult {
    private final GoogleSignInAccount signInAccount;
    private final Status status;

    public GoogleSignInResult(GoogleSignInAccount signInAccount, Status status) {
        this.signInAccount = signInAccount;
        this.status = status;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    public GoogleSignInAccount getSignInAccount() {
        return signInAccount;
    }
}
