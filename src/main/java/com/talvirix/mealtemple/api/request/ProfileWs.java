package com.talvirix.mealtemple.api.request;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.api.CustomCallback;
import com.talvirix.mealtemple.api.CustomResponseListener;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.api.model.User;

import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The signed-in user's profile: load, update and change photo. Every loaded or updated User is
 * also kept in MockupData. The context must be an Activity, since CustomCallback opens the
 * session-expired popup on it.
 */
public class ProfileWs {

    /**
     * Loads the profile. A successful answer without a "data" object is reported as an error with
     * the server's message, or else the whole JSON text.
     */
    public void viewProfiles(Context context, ProfileViewAndUpdate profileViewAndUpdate) {
        RetrofitGenerator.createServiceWithAuth(context).viewProfile().enqueue(new CustomCallback(context, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                User user = readUser(json);
                if (user != null) {
                    profileViewAndUpdate.onLoadProfileSuccess(user);
                } else {
                    profileViewAndUpdate.onError(json.has("message") ? json.get("message").getAsString() : json.toString());
                }
            }

            @Override
            public void onError(String errorMsg, int statusCode) {
                profileViewAndUpdate.onError(errorMsg);
            }
        }));
    }

    /**
     * The boolean handed on is the server's "need_verification": true when a changed phone must
     * first be confirmed by SMS.
     */
    public void updateProfiles(Context context, HashMap<String, Object> userData, ProfileViewAndUpdate profileViewAndUpdate) {
        RetrofitGenerator.createServiceWithAuth(context).updateProfile(userData).enqueue(new CustomCallback(context, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                // A missing flag reads as false.
                boolean needVerification = json.has("need_verification") && json.get("need_verification").getAsBoolean();
                // The user is null when the answer has no "data" object; it is passed on anyway.
                profileViewAndUpdate.onUpdateProfilesSuccess(needVerification, readUser(json));
            }

            @Override
            public void onError(String errorMsg, int statusCode) {
                profileViewAndUpdate.onError(errorMsg);
            }
        }));
    }

    /**
     * Sends {"image": base64} as the JSON request body.
     */
    public void changeProfile(Context context, HashMap<String, String> image, ProfileViewAndUpdate profileViewAndUpdate) {
        // Gson writes the map as a JSON object, so the keys of image become the body's fields.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(image));
        RetrofitGenerator.createServiceWithAuth(context).changeProfile(body).enqueue(new CustomCallback(context, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                // A photo change never asks for verification, so false is passed.
                profileViewAndUpdate.onUpdateProfilesSuccess(false, readUser(json));
            }

            @Override
            public void onError(String errorMsg, int statusCode) {
                profileViewAndUpdate.onError(errorMsg);
            }
        }));
    }

    /**
     * The user sits under "data"; null when the response has none.
     */
    private static User readUser(JsonObject json) {
        if (json.has("data") && json.get("data").isJsonObject()) {
            User user = new Gson().fromJson(json.getAsJsonObject("data"), User.class);
            // MockupData is updated before any callback runs, so callbacks already see the new
            // user.
            MockupData.setUser(user);
            return user;
        }
        return null;
    }

    /**
     * Results of the profile requests; onError carries text ready to show.
     */
    public interface ProfileViewAndUpdate {
        void onLoadProfileSuccess(User user);

        void onUpdateProfilesSuccess(boolean needVerification, User user);

        void onError(String message);
    }
}
