/*
 * Plain stand-in for the Facebook SDK (facebook-core/-login), a Facebook service that cannot be had here. Same package and names as the SDK; only what the app calls.
 */
package com.facebook;

import org.json.JSONObject;

/** The answer to a GraphRequest. */
public final class GraphResponse {
    /**
     * Keeps nothing, unlike the SDK.
     */
    GraphResponse(JSONObject graphObject) {
    }
}
