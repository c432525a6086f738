/*
 * Plain stand-in for the Places SDK (com.google.android.libraries.places), which no reachable registry serves and which needs Google's servers.
 * Same package and names as the SDK; only what the app calls: initialising it with the API key.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String key) {
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("API Key must not be null or empty.");
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }
}
