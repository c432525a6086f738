/*
 * Plain stand-in for the Facebook SDK (facebook-core/-login), a Facebook service that cannot be had here. Same package and names as the SDK; only what the app calls.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/** Routes the activity results of Facebook screens to the callbacks registered for them. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
