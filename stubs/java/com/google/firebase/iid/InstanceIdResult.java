/*
 * Plain stand-in for InstanceIdResult of Firebase instance id (firebase-iid), which cannot be had here (it needs
 * Firebase's servers). Same package and names as the SDK; only what the app calls.
 */
package com.google.firebase.iid;

/** The result of FirebaseInstanceId.getInstanceId(): the device's push token. */
public interface InstanceIdResult {
    String getToken();
}
