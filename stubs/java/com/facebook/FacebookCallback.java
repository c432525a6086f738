/*
 * Plain stand-in for the Facebook SDK (facebook-core/-login), a Facebook service that cannot be had here. Same package and names as the SDK; only what the app calls.
 */
package com.facebook;

/** Told how a Facebook operation (here the login) ended. */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
