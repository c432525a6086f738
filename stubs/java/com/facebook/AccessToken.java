/*
 * Plain stand-in for the Facebook SDK (facebook-core/-login), a Facebook service that cannot be had here. Same package and names as the SDK; only what the app calls.
 * Besides the token, it keeps the Graph fields of the user the host signed in (see LoginManager), which
 * GraphRequest answers /me from, since graph.facebook.com cannot be reached.
 */
package com.facebook;

import org.json.JSONObject;

/**
 * Unlike the SDK, token and userId are dropped.
 */
public final class AccessToken {
    private final JSONObject graphUser;

    public AccessToken(String token, String userId, JSONObject graphUser) {
        this.graphUser = graphUser;
    }

    JSONObject getGraphUser() {
        return graphUser;
    }
}
