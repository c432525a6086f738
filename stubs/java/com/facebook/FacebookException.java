/*
 * Plain stand-in for the Facebook SDK (facebook-core/-login), a Facebook service that cannot be had here. Same package and names as the SDK; only what the app calls.
 */
package com.facebook;

/** An error of a Facebook operation, here a failed login. */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
