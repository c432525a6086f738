/*
 * Plain stand-in for RemoteMessage of Firebase Cloud Messaging (firebase-messaging), the push service, which
 * cannot be had here. Same package and names as the SDK; only what the app calls. Like the SDK it is read from
 * the Bundle of the push Intent: "from"; notification "gcm.notification.title" / "gcm.notification.body" (or the
 * short "gcm.n." keys); every other key not reserved by FCM ("google.", "gcm.", "from", "message_type",
 * "collapse_key") is a data value.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** The notification part, or null when the message is data only. */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.notification.") || key.startsWith("gcm.n.")) return new Notification(bundle);
        }
        return null;
    }

    public static class Notification {
        private final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        public String getTitle() {
            return value("title");
        }

        public String getBody() {
            return value("body");
        }

        private String value(String name) {
            String value = bundle.getString("gcm.notification." + name);
            return value != null ? value : bundle.getString("gcm.n." + name);
        }
    }
}
