/*
 * Plain stand-in for the Facebook SDK (facebook-core/-login), a Facebook service that cannot be had here. Same package and names as the SDK; only what the app calls.
 * A /me request is answered, on the main thread, from the Graph fields of the signed-in user that the access
 * token carries (graph.facebook.com cannot be reached): the fields named in the "fields" parameter that the
 * user has.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    /** Told the result of a request for one Graph object. */
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * No network call, unlike the SDK: named fields the token's user has are copied, then posted
     * to the main thread.
     */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        JSONObject user = accessToken.getGraphUser();
        String fields = parameters.getString("fields", "id,name");
        try {
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (user.has(name)) me.put(name, user.get(name));
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
