/*
 * Plain stand-in for Google sign-in (play-services-auth), a Google service that cannot be had here. GoogleSignInOptions, GoogleSignInAccount and Status are the real classes of play-services-base/-basement; this adds the client side the app calls.
 * The host answers the sign-in Intent with a result Intent carrying the chosen account as extras "id" (required),
 * "email", "given_name", "family_name", "photo_url"; an answer without "id" (or none, on cancel) is a failed
 * sign-in (status 12501, SIGN_IN_CANCELLED).
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Auth {
    private static final int SIGN_IN_CANCELLED = 12501;

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra("id") == null) {
                return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
            }
            try {
                // GoogleSignInAccount (real, play-services-base) is built from its own stored-JSON form.
                JSONObject json = new JSONObject()
                        .put("id", data.getStringExtra("id"))
                        .put("email", data.getStringExtra("email"))
                        .put("givenName", data.getStringExtra("given_name"))
                        .put("familyName", data.getStringExtra("family_name"))
                        .put("photoUrl", data.getStringExtra("photo_url"))
                        .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                        .put("obfuscatedIdentifier", data.getStringExtra("id"))
                        .put("grantedScopes", new JSONArray().put("profile").put("email"));
                return new GoogleSignInResult(GoogleSignInAccount.zaa(json.toString()), Status.RESULT_SUCCESS);
            } catch (JSONException e) {
                return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, e.getMessage()));
            }
        }
    };

    private Auth() {
    }
}
