/*
 * Sends account requests and reports each on a RequestServer callback; four use the
 * unauthenticated service and accountSignUp goes through createServiceWithAuth with a context.
 * Sign-up, the SMS-code request and seller creation signal onRequestSuccess on any HTTP success,
 * while social login and code verification pass the body to readToken, which extracts the token,
 * user id and User. HTTP errors go to onErrorBody, which prefers the body's "message" and its
 * Constant.serviceLanguage translation, and a transport failure reports "Cannot reach Server.".
 */
package com.talvirix.mealtemple.api.request;

import android.content.Context;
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

/**
 * Account requests made before a user token exists: customer sign-up, social login, the SMS code
 * (send and verify) and the seller account. Server messages are translated with
 * Constant.serviceLanguage.
 */
public class SignUpWs {

    /**
     * Success is judged only by the HTTP status; the response body is not read.
     */
    public void signUpAccount(HashMap<String, Object> account, RequestServer requestServer) {
        Call<JsonElement> callSignUp = RetrofitGenerator.createService().signUp(account);
        callSignUp.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful()) {
                    requestServer.onRequestSuccess();
                } else {
                    onErrorBody(response.errorBody(), requestServer);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                requestServer.onRequestFailed("Cannot reach Server.");
            }
        });
    }

    /**
     * socialName goes to the login endpoint together with the user's social fields; a 2xx answer
     * is read by readToken, like a verified account.
     */
    public void SignUpFbGoogle(String socialName, HashMap<String, String> user, RequestServer requestServer) {
        Call<JsonElement> callSocial = RetrofitGenerator.createService().loginGoogle(socialName, user);
        callSocial.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful()) {
                    readToken(response.body(), requestServer);
                } else {
                    onErrorBody(response.errorBody(), requestServer);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                requestServer.onRequestFailed("Cannot reach Server.");
            }
        });
    }

    /**
     * Asks the server to send an SMS code: for a password reset, a PIN reset, or to resend the
     * account's verification code.
     */
    public void forgetAccountPassword(HashMap<String, Object> params, RequestServer requestServer) {
        Call<JsonElement> callForget = RetrofitGenerator.createService().forgetPassword(params);
        callForget.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful()) {
                    // Any 2xx counts as the code having been sent; the body is ignored.
                    requestServer.onRequestSuccess();
                } else {
                    onErrorBody(response.errorBody(), requestServer);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                requestServer.onRequestFailed("Cannot reach Server.");
            }
        });
    }

    public void verifyAccountCode(HashMap<String, Object> params, RequestServer requestServer) {
        // A verified code returns a login-style body, so readToken hands the caller a token and a
        // user.
        Call<JsonElement> callVerify = RetrofitGenerator.createService().verifyAccount(params);
        callVerify.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful()) {
                    readToken(response.body(), requestServer);
                } else {
                    onErrorBody(response.errorBody(), requestServer);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                requestServer.onRequestFailed("Cannot reach Server.");
            }
        });
    }

    /**
     * Creates a seller account. The endpoint answers a JsonObject.
     */
    public void accountSignUp(Context context, HashMap<String, Object> data, RequestServer requestServer) {
        // Unlike the other calls this one carries the signed-in token, which is why it takes a
        // context.
        Call<JsonObject> callCreate = RetrofitGenerator.createServiceWithAuth(context).createAccount(data);
        callCreate.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    requestServer.onRequestSuccess();
                } else {
                    onErrorBody(response.errorBody(), requestServer);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                requestServer.onRequestFailed("Cannot reach Server.");
            }
        });
    }

    /**
     * Reads {"data":{"access_token":..,"user":{"id":..,..}}}, as the login does.
     */
    private static void readToken(JsonElement body, RequestServer requestServer) {
        // Example: {"data":{"access_token":"t","user":{"id":7}}} gives onRequestToken("t", 7,
        // user); a user object without "id" gives id 0.
        if (body instanceof JsonObject && body.getAsJsonObject().has("data") && body.getAsJsonObject().get("data").isJsonObject()) {
            JsonObject jo = body.getAsJsonObject().getAsJsonObject("data");
            String access_token = "";
            int id = 0;
            if (jo.has("access_token")) {
                access_token = jo.get("access_token").getAsString();
            }
            if (jo.has("user")) {
                JsonObject jUser = jo.getAsJsonObject("user");
                if (jUser.has("id")) {
                    id = jUser.get("id").getAsInt();
                }
                // Gson maps the whole user object; the id is read on its own as well so the
                // callback receives it as a plain int.
                User user = new Gson().fromJson(jUser, User.class);
                requestServer.onRequestToken(access_token, id, user);
            }
        }
    }

    /**
     * string() consumes the body, and err keeps its text so the JSONException branch can still
     * show it.
     */
    private static void onErrorBody(ResponseBody errorBody, RequestServer requestServer) {
        if (errorBody == null) return;
        String err = "";
        try {
            err = errorBody.string();
            Util.logDebug("errror", err);
            JSONObject jsonError = new JSONObject(err);
            // The raw message is logged under the notTranslate tag after the callback, whether or
            // not a translation was found.
            if (jsonError.has("message")) {
                String message = jsonError.getString("message");
                if (Constant.serviceLanguage.containsKey(message)) {
                    requestServer.onRequestFailed(Constant.serviceLanguage.get(message));
                } else {
                    requestServer.onRequestFailed(message);
                }
                Util.logDebug("notTranslate", "onResponse: " + message);
            }
        } catch (JSONException e) {
            Log.e(e.getClass().getName(), "" + e.getMessage());
            // A body that is not JSON is shown as the server sent it.
            requestServer.onRequestFailed(err);
        } catch (IOException e) {
            // A failure while reading the body is reported like a lost connection.
            requestServer.onRequestFailed("Cannot reach Server.");
        }
    }

    /**
     * The token-returning calls (social login and code verification) use onRequestToken in place
     * of onRequestSuccess.
     */
    public interface RequestServer {
        void onRequestSuccess();

        void onRequestFailed(String message);

        void onRequestToken(String token, int id, User user);
    }
}
