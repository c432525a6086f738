/*
 * Plain stand-in for FirebaseInstanceId of Firebase instance id (firebase-iid), which cannot be had here (it
 * needs Firebase's servers to issue the token). Same package and names as the SDK; only what the app calls. The
 * device's push token is made once, at random, for the app process, and handed out through a completed Task
 * (play-services-tasks, real).
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
