/*
 * Fetches country configuration and fills the shared Constant.serviceLanguage table that the other
 * request classes read when they translate messages. readConfig does its own response handling
 * through a plain Retrofit Callback. getConfigLanguage hands first-level handling to
 * CustomCallback and only processes the parsed object. Both report to a ReadConfigCallback. The
 * language call returns an empty Config, because its real output is the filled table.
 */
package com.talvirix.mealtemple.api.request;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.CustomCallback;
import com.talvirix.mealtemple.api.CustomResponseListener;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.api.model.response.Config;
import com.talvirix.mealtemple.util.Util;

import java.io.IOException;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfigWs {
    public  void readConfig(String countryCode, ReadConfigCallback readConfigCallback){
        // Uses the unauthenticated service, and the country code selects which configuration is
        // returned.
        Call<JsonElement> callReadConfig = RetrofitGenerator.createService().readConfig(countryCode);
        callReadConfig.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {


                if(response.isSuccessful()) {
                    if(response.body() instanceof JsonObject ) {
                        JsonObject jsonObject = response.body().getAsJsonObject();

                        Util.logDebug("logCallBack", "onResponse: " + jsonObject);
                        // Success needs an object body, "success" true and a non-null "data"; a
                        // "success" false or missing is reported with the server's message.
                        if (jsonObject.has("success")) {
                            boolean s = jsonObject.get("success").getAsBoolean();
                            if (s) {
                                if (jsonObject.has("data") && !jsonObject.get("data").isJsonNull()){
                                    JsonObject data = jsonObject.getAsJsonObject("data");
                                    // Gson maps the data object onto Config by field names.
                                    readConfigCallback.onSuccess(new Gson().fromJson(data, Config.class));
                                }
                            }
                        }
                        // This test is the negation of the success check above, so an object body
                        // reaches at most one of the two callbacks here.
                        if (!jsonObject.has("success") || !jsonObject.get("success").getAsBoolean()) {
                            // The fallback here ends with a period, "Cannot reach Server.", unlike
                            // the bank and category classes. A translation key must match this
                            // exact text.
                            String s = jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Cannot reach Server.";
                            readConfigCallback.onError(Constant.serviceLanguage.containsKey(s) ? Constant.serviceLanguage.get(s) : s);
                        }
                    }
                }
                else if (response.errorBody() != null) {
                    ResponseBody errorBody = response.errorBody();

                    try {
                        String err = errorBody.string();
                        Util.logDebug("errror", err);
                        // A non-2xx response whose error body is readable JSON gets its "message"
                        // looked up in the translation table.
                        JSONObject jsonError = new JSONObject(err);
                        if (jsonError.has("message")) {
                            String s = jsonError.getString("message");

                            if(Constant.serviceLanguage.containsKey(s)){
                                readConfigCallback.onError(Constant.serviceLanguage.get(s));
                            }else{
                                readConfigCallback.onError(s);
                            }

                            Util.logDebug("notTranslate", "onResponse: "+ s);
                        } else {
                            readConfigCallback.onError("Cannot reach Server.");
                        }

                    } catch (JSONException e) {
                        // Unparseable or unreadable error bodies are reported with the same fixed
                        // text as a network failure.
                        e.printStackTrace();
                        Log.e(e.getClass().getName(), e.getMessage());
                        readConfigCallback.onError("Cannot reach Server.");
                    } catch (IOException e) {
                        readConfigCallback.onError("Cannot reach Server.");
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {

               // A transport failure has no response body, so only the fixed text is available.
               readConfigCallback.onError("Cannot reach Server.");
            }
        });

    }

    /**
     * Loads translations for a language and app type into Constant.serviceLanguage before other calls
     * look messages up.
     */
    public  void getConfigLanguage(String language, String appType, Activity activity, ReadConfigCallback readConfigCallback){
        // The language code and app type pick which translation set the server returns.
        Call<JsonElement> callReadConfig = RetrofitGenerator.createService().readConfigLanguage(language, appType);

        callReadConfig.enqueue(new CustomCallback(activity, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject jsonObject) {

                if(jsonObject.has("data")){
                    JsonObject data= jsonObject.getAsJsonObject("data");

                    // Store every non-empty translation in the shared language table
                    for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                        // Entries with null or empty keys, or JSON null values, are skipped. The
                        // table is not cleared first, so keys from an earlier load that are absent
                        // now stay in place.
                        if(entry.getKey()!=null && !entry.getKey().equals("") && !entry.getValue().isJsonNull()){
                            Constant.serviceLanguage.put(entry.getKey(),entry.getValue().getAsString());
                            Util.logDebug("eraraeradsf",""+ entry.getKey() +"  " +entry.getValue().getAsString());
                        }

                    }

                    // This Config is freshly built and carries no server data. Callers should read
                    // this onSuccess as a signal that the translations are loaded.
                    readConfigCallback.onSuccess(new Config());

                }
            }

            @Override
            public void onError(String message, int code) {
                // The message comes from CustomCallback unchanged, and the numeric code is
                // dropped.
                readConfigCallback.onError(message);
            }
        }));
    }
    /**
     * Shared by both methods. getConfigLanguage only ever passes an empty Config.
     */
    public interface ReadConfigCallback{
        void onSuccess(Config config);
        void onError(String message);
    }
}
