/*
 * Plain stand-in for FirebaseMessagingService of Firebase Cloud Messaging (firebase-messaging), the push service,
 * which cannot be had here. Same package and names as the SDK; only what the app calls. The host delivers a push
 * by starting the service (as Google Play services does) with an Intent of action
 * "com.google.android.c2dm.intent.RECEIVE" whose extras are the message (see RemoteMessage), and a new device
 * token with action "com.google.firebase.messaging.NEW_TOKEN" and extra "token". The SDK handles them on a
 * worker thread; here they are handled on the main thread, in onStartCommand, so that the host sees them at once.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Both handlers are abstract here, so a subclass must override both; in the SDK they have empty
 * default bodies.
 */
public abstract class FirebaseMessagingService extends Service {
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    /** A push message arrived. */
    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    /** The device got a new push token. */
    public abstract void onNewToken(String token);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_RECEIVE.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
