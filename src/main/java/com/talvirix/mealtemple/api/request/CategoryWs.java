/*
 * Loads the main category list and the store groups of a category tag from the unauthenticated
 * service, keyed by country code and language. Both methods follow the same pattern. A successful
 * object body with "success" true has its "data" array mapped element by element with Gson, and
 * anything else becomes a failure message. Failure text from the body, the error body or a parse
 * problem is translated through Constant.serviceLanguage when a key matches. Otherwise it falls
 * back to the raw text or to "Cannot reach Server". Results arrive on the supplied callback after
 * the queued call finishes.
 */
package com.talvirix.mealtemple.api.request;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.api.model.Category;
import com.talvirix.mealtemple.api.model.StoreGroup;
import com.talvirix.mealtemple.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoryWs {
    /**
     * countryCode and language go straight to the listCategory endpoint. No Context is needed
     * because the service is built without authentication.
     */
    public  void listMainCategories(String countryCode, String language, LoadCategoryCallback loadCategoryCallback){
        Call<JsonElement> callListMenu = RetrofitGenerator.createService().listCategory(countryCode, language);
        callListMenu.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {

                // The instanceof test makes sure getAsJsonObject below is only called on an object
                // body.
                if(response.isSuccessful() && (response.body() instanceof JsonObject)) {
                    JsonObject jsonObject = response.body().getAsJsonObject();
                    // A body whose "success" is false or missing is reported with the server's
                    // message.
                    if (jsonObject.has("success") && jsonObject.get("success").getAsBoolean()) {
                        // When "success" is true, "data" is read as an array of categories.
                        JsonArray array = jsonObject.getAsJsonArray("data");
                        List<Category> list = new ArrayList<>();

                        // A fresh Gson instance maps each element to a Category in array order. An
                        // empty array still calls onLoadSuccess with an empty list.
                        for (int i=0; i<array.size(); i++){
                            JsonElement element = array.get(i);
                            Category category = new Gson().fromJson(element,Category.class);
                            list.add(category);

                        }

                        loadCategoryCallback.onLoadSuccess(list);
                    } else {
                        // For example, {"success":false} has no message, so "Cannot reach Server"
                        // is looked up. {"success":false,"message":"k"} yields the translation of
                        // "k" if the table holds it, and "k" otherwise.
                        String mess = jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Cannot reach Server";
                        loadCategoryCallback.onLoadFailed(Constant.serviceLanguage.containsKey(mess) ? Constant.serviceLanguage.get(mess) : mess);
                    }

                }
                else if (response.errorBody() != null) {
                    ResponseBody errorBody = response.errorBody();
                    try {
                        // The error body is read as one string, then parsed as a JSON object on
                        // the next lines.
                        String err = errorBody.string();
                        Util.logDebug("errror", err);
                        JSONObject jsonError = new JSONObject(err);
                        if (jsonError.has("message")) {
                            String mess = jsonError.getString("message");

                            // The raw server text is used when the language table has no entry for
                            // it.
                            if(Constant.serviceLanguage.containsKey(mess)){
                                loadCategoryCallback.onLoadFailed(Constant.serviceLanguage.get(mess));
                            }else{
                                loadCategoryCallback.onLoadFailed(mess);
                            }

                            Util.logDebug("notTranslate", "onResponse: "+ mess);
                        } else {
                            loadCategoryCallback.onLoadFailed("Cannot reach Server");
                        }

                    } catch (JSONException e) {
                        // An error body that is not JSON, such as an HTML page, throws
                        // JSONException here and is reported with the fixed text.
                        e.printStackTrace();
                        Log.e(e.getClass().getName(), e.getMessage());
                        loadCategoryCallback.onLoadFailed("Cannot reach Server");
                    } catch (IOException e) {
                        loadCategoryCallback.onLoadFailed("Cannot reach Server");
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // A transport failure gives no server message, so the fixed text is reported.
                loadCategoryCallback.onLoadFailed("Cannot reach Server");
            }
        });
    }

    /**
     * category_tag_id selects the tag. The data array of the response is read as StoreGroup
     * objects rather than Category.
     */
    public  void loadCategoryTag(String countryCode, int category_tag_id,String language, LoadTagCallback loadTagCallback){
        Call<JsonElement> callListTag = RetrofitGenerator.createService().categoryTag(countryCode, category_tag_id, language);
        callListTag.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {

                if(response.isSuccessful() && (response.body() instanceof JsonObject)) {
                    JsonObject jsonObject = response.body().getAsJsonObject();
                    // This is the same success rule as listMainCategories: "success" must be
                    // present and true.
                    if (jsonObject.has("success") && jsonObject.get("success").getAsBoolean()) {
                        JsonArray array = jsonObject.getAsJsonArray("data");
                        List<StoreGroup> list = new ArrayList<>();

                        for (int i=0; i<array.size(); i++){
                            JsonElement element = array.get(i);
                            // Each element is mapped to a StoreGroup, although the local variable
                            // is named category.
                            StoreGroup category = new Gson().fromJson(element,StoreGroup.class);
                            list.add(category);

                        }

                        loadTagCallback.onLoadSuccess(list);
                    } else {
                        // A missing "message" falls back to the fixed text before the translation
                        // lookup.
                        String mess = jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Cannot reach Server";
                        loadTagCallback.onLoadFailed(Constant.serviceLanguage.containsKey(mess) ? Constant.serviceLanguage.get(mess) : mess);
                    }

                }else if (response.errorBody() != null) {
                    ResponseBody errorBody = response.errorBody();
                    try {
                        String err = errorBody.string();
                        Util.logDebug("errror", err);
                        JSONObject jsonError = new JSONObject(err);
                        if (jsonError.has("message")) {
                            String mess = jsonError.getString("message");

                            if(Constant.serviceLanguage.containsKey(mess)){
                                loadTagCallback.onLoadFailed(Constant.serviceLanguage.get(mess));
                            }else{
                                loadTagCallback.onLoadFailed(mess);
                            }

                            Util.logDebug("notTranslate", "onResponse: "+ mess);
                        } else {
                            loadTagCallback.onLoadFailed("Cannot reach Server");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(e.getClass().getName(), e.getMessage());
                        loadTagCallback.onLoadFailed("Cannot reach Server");
                    } catch (IOException e) {
                        loadTagCallback.onLoadFailed("Cannot reach Server");
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                loadTagCallback.onLoadFailed("Cannot reach Server");
            }
        });
    }

    /**
     * Result interface for listMainCategories. Failure text is already translated where possible.
     */
    public interface LoadCategoryCallback{
        void onLoadSuccess(List<Category> list);
        void onLoadFailed(String message);
    }

    /**
     * Result interface for loadCategoryTag, which delivers StoreGroup items instead of categories.
     */
    public interface LoadTagCallback{
        void onLoadSuccess(List<StoreGroup> list);
        void onLoadFailed(String message);
    }
}
