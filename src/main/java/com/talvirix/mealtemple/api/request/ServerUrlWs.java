/*
 * Resolves which API server serves a country by asking the main server, then stores the answer so
 * later requests go there. readServerUrl enqueues the look-up; on a usable answer it calls
 * Constant.setBaseUrl and records the country in BaseActivity.currentCountryCode before reporting
 * success, so both are set by the time the callback runs. Explicit refusals and HTTP error bodies
 * reach onLoadFailed with translated text, while an answer with no URL, or an error with no body,
 * is reported as onLoadSuccess(false).
 */
package com.talvirix.mealtemple.api.request;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.util.Util;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the main server (Constant.resquestUrl) which API server serves a country, and makes that
 * URL the base of every later request.
 */
public class ServerUrlWs {

    public ServerUrlWs() {
    }

    public void readServerUrl(final String countryCode, final loadServerUrl loadServerUrl) {
        Call<JsonElement> callServerUrl = RetrofitGenerator.createBaseUrl().serverUrl(countryCode);
        callServerUrl.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful() && (response.body() instanceof JsonObject)) {
                    JsonObject jsonObject = response.body().getAsJsonObject();
                    Util.logDebug("serverUrl", "onResponse: " + jsonObject);
                    // Only an explicit false is a refusal; a missing "success" still lets an
                    // answer carrying data.url through.
                    if (jsonObject.has("success") && !jsonObject.get("success").getAsBoolean()) {
                        loadServerUrl.onLoadFailed(translate(jsonObject.has("message") ? jsonObject.get("message").getAsString() : ""));
                    } else if (jsonObject.has("data") && jsonObject.get("data").isJsonObject()
                            && jsonObject.getAsJsonObject("data").has("url")) {
                        // Example: {"success":true,"data":{"url":U}} makes U the base URL and the
                        // given country current; {"success":true} alone goes to
                        // onLoadSuccess(false).
                        Constant.setBaseUrl(jsonObject.getAsJsonObject("data").get("url").getAsString());
                        BaseActivity.currentCountryCode = countryCode;
                        loadServerUrl.onLoadSuccess(true);
                    } else {
                        loadServerUrl.onLoadSuccess(false);
                    }
                } else if (response.errorBody() != null) {
                    ResponseBody errorBody = response.errorBody();
                    try {
                        String err = errorBody.string();
                        Util.logDebug("errror", err);
                        JSONObject jsonError = new JSONObject(err);
                        // The error body's "message" is preferred, then "error"; a JSON body with
                        // neither is shown as raw text.
                        if (jsonError.has("message")) {
                            loadServerUrl.onLoadFailed(translate(jsonError.getString("message")));
                        } else if (jsonError.has("error")) {
                            loadServerUrl.onLoadFailed(translate(jsonError.getString("error")));
                        } else {
                            loadServerUrl.onLoadFailed(err);
                        }
                    } catch (JSONException | IOException e) {
                        // An error body that cannot be read or is not JSON is reported as an
                        // unreachable server instead of being shown.
                        Log.e(e.getClass().getName(), "" + e.getMessage());
                        loadServerUrl.onLoadFailed("Cannot reach Server.");
                    }
                } else {
                    loadServerUrl.onLoadSuccess(false);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                loadServerUrl.onLoadFailed("Cannot reach Server.");
            }
        });
    }

    private static String translate(String message) {
        // Unknown messages fall back to the server's own text.
        if (Constant.serviceLanguage.containsKey(message)) {
            return Constant.serviceLanguage.get(message);
        }
        return message;
    }

    /**
     * onLoadSuccess(false) means the server answered without a URL; onLoadFailed carries a message
     * meant for display.
     */
    public interface loadServerUrl {
        void onLoadSuccess(boolean isLoadSuccess);

        void onLoadFailed(String error);
    }
}
