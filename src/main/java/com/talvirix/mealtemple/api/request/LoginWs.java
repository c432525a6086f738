/*
 * Logs a user in with a phone-or-email map and logs them out again. Both report through
 * LoadLoginCallback, with a message and an HTTP status code on failure. Login uses the
 * unauthenticated service and takes the access token, user id and User object out of the "data"
 * object. Logout uses the authenticated service and reports success with placeholder values. Error
 * bodies are parsed as JSON and translated through Constant.serviceLanguage; login reads their
 * "message" field while logout reads "error". Transport failures, which have no HTTP response, are
 * reported with a fixed code of 500.
 */
package com.talvirix.mealtemple.api.request;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.util.Util;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginWs {
    public  void loginPhoneEmail(HashMap<String, String> hLogin, LoadLoginCallback loadLoginCallback){
        // The hLogin map is handed to the loginPhoneEmail endpoint, so its keys must match what
        // that endpoint expects.
        Call<JsonElement> callLogin = RetrofitGenerator.createService().loginPhoneEmail(hLogin);
        callLogin.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                JsonElement jsonElement = response.body();

                if(response.isSuccessful()) {

                    if (jsonElement.getAsJsonObject().has("data")) {
                        JsonObject jo = jsonElement.getAsJsonObject().getAsJsonObject("data");

                        // These are defaults: without "access_token" the callback gets an empty
                        // string, and without a user "id" it gets 0.
                        String access_token="";
                        int id=0;

                        if(jo.has("access_token")) {
                            access_token = jo.get("access_token").getAsString();
                        }
                        // Success is reported only when data holds a "user" object. The id is read
                        // separately and also passed alongside the User that Gson maps from the
                        // same object.
                        if (jo.has("user")) {
                            JsonObject jUser = jo.getAsJsonObject("user");

                            if(jUser.has("id")) {
                                id = jUser.get("id").getAsInt();
                            }
                            User user = new Gson().fromJson(jUser, User.class);

                            loadLoginCallback.onLoadSuccess(access_token,id, user);
                        }




                    }
                }
                else if (response.errorBody() != null) {
                    ResponseBody errorBody = response.errorBody();

                    try {
                        String err = errorBody.string();
                        Util.logDebug("errror", err);
                        JSONObject jsonError = new JSONObject(err);
                        if (jsonError.has("message")) {
                            String message = jsonError.getString("message");
                            if(Constant.serviceLanguage.containsKey(message)){
                                // response.code() passes the actual HTTP status of the failed
                                // call, so callers can branch on it.
                                loadLoginCallback.onLoadFailed(Constant.serviceLanguage.get(message),response.code());
                            }
                            else{
                                loadLoginCallback.onLoadFailed(message,response.code());
                            }
                            Util.logDebug("notTranslate", "onResponse: "+ message);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(e.getClass().getName(), e.getMessage());
                        // An error body that is not JSON, or cannot be read, is reported as a
                        // phone/email format message along with the real status code.
                        loadLoginCallback.onLoadFailed("Incorrect format Phone or Email",response.code());
                    } catch (IOException e) {
                        loadLoginCallback.onLoadFailed("Incorrect format Phone or Email",response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // There is no HTTP response here, so 500 is passed as the code.
                loadLoginCallback.onLoadFailed("Cannot reach Server.",500);
            }
        });
    }

    /**
     * Logs out with the given device type, push token and topic; success returns an empty token,
     * id 0 and a blank User.
     */
    public  void logoutPhoneEmail(Activity activity, String deviceType, String deviceToken, String topic, LoadLoginCallback loadLoginCallback){
        // The device type, push token and topic are passed to logoutProfile, along with the auth
        // built from the activity.
        Call<JsonElement> callLogin = RetrofitGenerator.createServiceWithAuth(activity).logoutProfile(deviceType, deviceToken, topic);
        callLogin.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if(response.isSuccessful()) {

                   // Any 2xx response counts as success and the body is not read. The callback
                   // gets "", 0 and a new empty User.
                   User user= new User();
                   loadLoginCallback.onLoadSuccess("",0,user);


                }
                else if (response.errorBody() != null) {
                    ResponseBody errorBody = response.errorBody();

                    try {
                        String err = errorBody.string();
                        Util.logDebug("errror", err);
                        JSONObject jsonError = new JSONObject(err);
                        // Logout error bodies carry their text under "error" rather than
                        // "message".
                        if (jsonError.has("error")) {
                            String message = jsonError.getString("error");
                            if(Constant.serviceLanguage.containsKey(message)){
                                loadLoginCallback.onLoadFailed(Constant.serviceLanguage.get(message),response.code());
                            }
                            else{
                                loadLoginCallback.onLoadFailed(message,response.code());
                            }
                            Util.logDebug("notTranslate", "onResponse: "+ message);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(e.getClass().getName(), e.getMessage());
                        // The same format message as login is used when the logout error body
                        // cannot be parsed or read.
                        loadLoginCallback.onLoadFailed("Incorrect format Phone or Email",response.code());
                    } catch (IOException e) {
                        loadLoginCallback.onLoadFailed("Incorrect format Phone or Email",response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // There is no HTTP response here either, so the code 500 is passed.
                loadLoginCallback.onLoadFailed("Cannot reach Server.",500);
            }
        });
    }

    /**
     * Shared by login and logout. user_id is 0 whenever the server gave no id, and on every logout
     * success.
     */
    public  interface  LoadLoginCallback{
        void onLoadSuccess(String access_token,int user_id, User user);
        void onLoadFailed(String message, int code);
    }
}
