/*
 * Plain stand-in for the Facebook SDK (facebook-core/-login), a Facebook service that cannot be had here. Same package and names as the SDK; only what the app calls.
 * Logging in starts the login screen (action "com.facebook.login.LOGIN", extra "permissions") for result with
 * request code 0xface, as the SDK does; the host plays Facebook's login and answers:
 *   RESULT_OK with extras "access_token", "user_id", "first_name", "last_name" and, if granted, "email": success;
 *   RESULT_OK with extra "error" (a message): error;   RESULT_CANCELED: cancel.
 * The activity passes the result to its CallbackManager, which calls the registered FacebookCallback.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return onLoginResult(resultCode, data, callback);
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).setPackage(activity.getPackageName())
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    /** Forgets the signed-in user: the profile. */
    public void logOut() {
        // Unlike the SDK, the current access token is not cleared too; only the profile is.
        Profile.setCurrentProfile(null);
    }

    private boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            callback.onCancel();
        } else if (data.hasExtra("error") || data.getStringExtra("access_token") == null) {
            callback.onError(new FacebookException(data.hasExtra("error") ? data.getStringExtra("error") : "no access token"));
        } else {
            JSONObject user = new JSONObject();
            try {
                user.put("id", data.getStringExtra("user_id"))
                        .put("first_name", data.getStringExtra("first_name"))
                        .put("last_name", data.getStringExtra("last_name"))
                        .put("email", data.getStringExtra("email"));
            } catch (JSONException e) {
                callback.onError(new FacebookException(e.getMessage()));
                return true;
            }
            AccessToken accessToken = new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"), user);
            // The SDK also sets the current access token here; this stub sets only the profile.
            Profile.setCurrentProfile(new Profile(data.getStringExtra("user_id"),
                    data.getStringExtra("first_name"), data.getStringExtra("last_name")));
            callback.onSuccess(new LoginResult(accessToken));
        }
        return true;
    }
}
