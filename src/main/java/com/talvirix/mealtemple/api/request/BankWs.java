/*
 * Fetches the user's bank list and posts new bank accounts through the authenticated API, and both
 * report through one LoadListBank callback. Both methods share the same error path. A non-2xx
 * response has its error body parsed as JSON. Its "message" is translated through
 * Constant.serviceLanguage when a translation exists, and anything unreadable becomes the fixed
 * text "Cannot reach Server". Network failures reach onFailure and get that same fixed text.
 * Callbacks run after the queued call completes, so callers get no result when the method returns.
 */
package com.talvirix.mealtemple.api.request;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.api.model.Bank;
import com.talvirix.mealtemple.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BankWs {
    public  void getListBank(Context context, LoadListBank loadListBank){
        Call<JsonElement> callBank = RetrofitGenerator.createServiceWithAuth(context).getBank();
        callBank.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // The instanceof check makes sure the getAsJsonObject call below is only made on
                // an object body, not on an array or primitive.
                if(response.isSuccessful() && (response.body() instanceof JsonObject)) {
                    // The bank list sits two levels down, at data.data, so the outer "data" object
                    // is unwrapped first.
                    JsonObject jsonObject = response.body().getAsJsonObject().getAsJsonObject("data");

                    if(jsonObject.has("data")){
                        JsonArray array = jsonObject.getAsJsonArray("data");
                        List<Bank> banks = new ArrayList<>();

                        for (int i=0; i<array.size(); i++){
                            JsonElement element = array.get(i);
                            // Gson maps each array element to a Bank by its field names. The list
                            // keeps the server's order, and an empty array still reports success
                            // with an empty list.
                            Bank bank = new Gson().fromJson(element,Bank.class);
                            banks.add(bank);

                        }

                        loadListBank.onLoadSuccess(banks);
                    }


                }else if (response.errorBody() != null) {
                    ResponseBody errorBody = response.errorBody();
                    try {
                        // string() reads the error body stream. A read failure is raised as the
                        // IOException handled below.
                        String err = errorBody.string();
                        Util.logDebug("errror", err);
                        JSONObject jsonError = new JSONObject(err);
                        if (jsonError.has("message")) {
                            String mess = jsonError.getString("message");
                            // If the server's text is a key in the language table, the translation
                            // is shown; otherwise the raw server text passes through. For example,
                            // a message "k" absent from the table reaches the caller as "k".
                            if(Constant.serviceLanguage.containsKey(mess)){
                                loadListBank.onLoadFailed(Constant.serviceLanguage.get(mess));
                            }else{
                                loadListBank.onLoadFailed(mess);
                            }

                            // This is logged whether or not a translation was found.
                            Util.logDebug("notTranslate", "onResponse: "+ mess);
                        } else {
                            loadListBank.onLoadFailed("Cannot reach Server");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(e.getClass().getName(), e.getMessage());
                        loadListBank.onLoadFailed("Cannot reach Server");
                    } catch (IOException e) {
                        loadListBank.onLoadFailed("Cannot reach Server");
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // onFailure covers transport-level failures such as no connection or a timeout,
                // where there is no HTTP response to read.
                loadListBank.onLoadFailed("Cannot reach Server");
            }
        });
    }

    /**
     * Posts a new bank account; success is reported with an empty list.
     */
    public  void addBankAccount(Context context, HashMap<String,String> bank, LoadListBank loadListBank){
        // The bank map becomes the payload of the add-account call.
        Call<JsonElement> callBank = RetrofitGenerator.createServiceWithAuth(context).addBankAccount(bank);
        callBank.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {

                if(response.isSuccessful() && (response.body() instanceof JsonObject)) {
                    JsonObject jsonObject = response.body().getAsJsonObject();

                    // Only a true "success" reports success. The check below is the same test
                    // negated, so an object body triggers exactly one of the two callbacks.
                    if(jsonObject.has("success") ){
                       boolean success=   jsonObject.get("success").getAsBoolean();
                       if (success) loadListBank.onLoadSuccess(new ArrayList<>());
                    }
                    if (!jsonObject.has("success") || !jsonObject.get("success").getAsBoolean()) {
                        // Without a "message" field, the fixed text "Cannot reach Server" is used,
                        // and it is then looked up in the translation table like a server message.
                        String mess = jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Cannot reach Server";
                        loadListBank.onLoadFailed(Constant.serviceLanguage.containsKey(mess) ? Constant.serviceLanguage.get(mess) : mess);
                    }

                }else if (response.errorBody() != null) {
                    ResponseBody errorBody = response.errorBody();
                    try {
                        String err = errorBody.string();
                        Util.logDebug("errror", err);
                        JSONObject jsonError = new JSONObject(err);
                        if (jsonError.has("message")) {
                            String mess = jsonError.getString("message");

                            // The ternary does the same translate-or-raw lookup as getListBank,
                            // without the extra log line.
                            loadListBank.onLoadFailed(Constant.serviceLanguage.containsKey(mess) ? Constant.serviceLanguage.get(mess) : mess);
                        } else {
                            loadListBank.onLoadFailed("Cannot reach Server");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(e.getClass().getName(), e.getMessage());
                        loadListBank.onLoadFailed("Cannot reach Server");
                    } catch (IOException e) {
                        loadListBank.onLoadFailed("Cannot reach Server");
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                loadListBank.onLoadFailed("Cannot reach Server");
            }
        });
    }

    /**
     * Both methods report here. onLoadFailed always receives display text, translated where the
     * table has the key.
     */
    public interface  LoadListBank{
        void onLoadSuccess(List<Bank> banks);
        void onLoadFailed(String message);
    }
}
