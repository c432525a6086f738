/*
 * Fetches shop data from the remote service and hands each outcome to a LoadStoreCallback:
 * loadStores and searchStore deliver a list of Shop objects, while loadStoresDetail delivers one
 * Shop with its product groups attached as Menu entries. Each method builds a Retrofit call
 * through RetrofitGenerator.createService, enqueues it, and parses the JsonElement body itself in
 * the asynchronous handler. All three report failures the same way. A server message is looked up
 * in Constant.serviceLanguage, and the mapped value replaces it when a key matches. Transport
 * failures and unreadable error bodies report the fixed "Can not reach Server!" text. The class
 * holds no state, so calls are independent.
 */
package com.talvirix.mealtemple.api.request;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.api.model.Menu;
import com.talvirix.mealtemple.api.model.Shop;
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

public class StoreWs {
    /**
     * Receives the outcome of each request: onLoadSuccess from the list and search methods,
     * onLoadStoreDetail from the detail method, and onLoadFailed from all three with text ready to
     * show.
     */
    public interface LoadStoreCallback {
        void onLoadSuccess(List<Shop> lstShop);

        void onLoadFailed(String errorMsg);

        void onLoadStoreDetail(Shop shop);
    }

    public StoreWs() {
    }

    /**
     * Requests one page of shops near the coordinates for a country, category and tag. The
     * response is expected as {"success": true, "data": {"data": [ ... ]}}, and each element of
     * the inner array becomes a Shop in server order.
     */
    public void loadStores(String countryCode, int categoryId, final int tagId, int page, final int size,
                           double latitude, double longitude, final StoreWs.LoadStoreCallback loadStoreCallback) {
        // The filter values go to the service unchanged; this class applies no defaults or range
        // checks to category, tag or paging.
        Call<JsonElement> call = RetrofitGenerator.createService().listStore(countryCode, categoryId, tagId, page, size, latitude, longitude);
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // Only a successful status with an object body is parsed. A successful response
                // with any other body shape falls to the else branch, where errorBody is null for
                // successful responses, so no callback runs.
                if (response.isSuccessful() && response.body() instanceof JsonObject) {
                    JsonObject json = response.body().getAsJsonObject();
                    Util.logDebug("shopList", json + "");
                    // When "success" is missing or false, the server's message is reported.
                    if (json.has("success") && json.get("success").getAsBoolean()) {
                        // The name "data" appears at two levels: the outer object wraps the page,
                        // and its inner array holds the shops.
                        JsonObject dataObj = json.getAsJsonObject("data");
                        JsonArray dataArray = dataObj.getAsJsonArray("data");
                        List<Shop> lstShop = new ArrayList<>();
                        // An empty inner array gives an empty list, which is still delivered
                        // through onLoadSuccess.
                        for (int i = 0; i < dataArray.size(); i++) {
                            JsonElement element = dataArray.get(i);
                            Shop shop = new Gson().fromJson(element, Shop.class);
                            lstShop.add(shop);
                        }

                        loadStoreCallback.onLoadSuccess(lstShop);
                    } else {
                        // Example: {"success": false, "message": "M"} reports M, or whatever
                        // Constant.serviceLanguage maps M to. Without a message, the fallback text
                        // is reported and goes through the same lookup.
                        String msg = json.has("message") ? json.get("message").getAsString() : "Can not reach Server!";
                        loadStoreCallback.onLoadFailed(Constant.serviceLanguage.containsKey(msg) ? Constant.serviceLanguage.get(msg) : msg);
                    }
                } else {
                    // A non-2xx response without an error body ends here with no callback.
                    if (response.errorBody() != null) {
                        ResponseBody responseBody = response.errorBody();
                        try {
                            // string() reads and consumes the OkHttp body, so it is read once and
                            // kept in errorStr for both logging and parsing.
                            String errorStr = responseBody.string();
                            Util.logDebug("errror", errorStr);
                            // The error body must be a JSON object; anything else throws
                            // JSONException and reports the fallback text.
                            JSONObject errorJson = new JSONObject(errorStr);
                            if (errorJson.has("message")) {
                                String msg = errorJson.getString("message");
                                if (Constant.serviceLanguage.containsKey(msg)) {
                                    loadStoreCallback.onLoadFailed(Constant.serviceLanguage.get(msg));
                                } else {
                                    loadStoreCallback.onLoadFailed(msg);
                                }

                                // The raw server message is logged whether or not a mapping was
                                // found.
                                Util.logDebug("notTranslate", "onResponse: " + msg);
                            } else {
                                loadStoreCallback.onLoadFailed("Can not reach Server!");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(e.getClass().getName(), e.getMessage());
                            loadStoreCallback.onLoadFailed("Can not reach Server!");
                        } catch (IOException ex) {
                            // A failure while reading the error body is reported with the same
                            // fallback text.
                            loadStoreCallback.onLoadFailed("Can not reach Server!");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Reached when Retrofit cannot complete the call or convert the body.
                loadStoreCallback.onLoadFailed("Can not reach Server!");
            }
        });
    }

    /**
     * Loads one shop by id, delivered through onLoadStoreDetail with its menu groups attached. The
     * expected shape is {"success": true, "data": {shop fields..., "product_group": [{"id": 3,
     * "name": "Drinks"}, ...]}}.
     */
    public void loadStoresDetail(String countryCode, int shopId, int categoryId, int tagId, double lat,
                                 double lng, final StoreWs.LoadStoreCallback loadStoreCallback) {
        Call<JsonElement> call = RetrofitGenerator.createService().storeDetail(countryCode, shopId, categoryId, tagId, lat, lng);
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful() && response.body() instanceof JsonObject) {
                    JsonObject json = response.body().getAsJsonObject();
                    if (json.has("success") && json.get("success").getAsBoolean()) {
                        // Every parsing step sits in this try, so a missing data object or
                        // product_group array, or a group lacking id or name, reports the
                        // pin-location message. For example, with no product_group, getAsJsonArray
                        // returns null and size() throws into the catch. An exception thrown by
                        // the listener's onLoadStoreDetail is also caught here and produces
                        // onLoadFailed.
                        try {
                            JsonObject dataObj = json.getAsJsonObject("data");
                            // The same data object is read twice: once by Gson for the shop
                            // fields, and once by hand below for the product groups.
                            Shop shop = new Gson().fromJson(dataObj, Shop.class);

                            JsonArray menuProducts = dataObj.getAsJsonArray("product_group");
                            List<Menu> lstMenu = new ArrayList<>();
                            for (int i = 0; i < menuProducts.size(); i++) {
                                JsonObject group = menuProducts.get(i).getAsJsonObject();
                                // Only id and name are kept from each group, in array order;
                                // {"id": 3, "name": "Drinks"} becomes Menu(3, "Drinks").
                                int groupId = group.get("id").getAsInt();
                                String name = group.get("name").getAsString();
                                Menu menu = new Menu(groupId, name);
                                lstMenu.add(menu);
                            }
                            // The menu list is set before the callback runs, so the receiver sees
                            // it attached, and it is empty when the array is empty.
                            shop.setProductMenu(lstMenu);

                            loadStoreCallback.onLoadStoreDetail(shop);
                        } catch (Exception ex) {
                            loadStoreCallback.onLoadFailed("Can not load base on your pin location.");
                        }
                    } else {
                        String msg = json.has("message") ? json.get("message").getAsString() : "Can not reach Server!";
                        loadStoreCallback.onLoadFailed(Constant.serviceLanguage.containsKey(msg) ? Constant.serviceLanguage.get(msg) : msg);
                    }
                } else {
                    if (response.errorBody() != null) {
                        ResponseBody responseBody = response.errorBody();
                        try {
                            String errorStr = responseBody.string();
                            Util.logDebug("errror", errorStr);
                            JSONObject errorJson = new JSONObject(errorStr);
                            if (errorJson.has("message")) {
                                String msg = errorJson.getString("message");
                                if (Constant.serviceLanguage.containsKey(msg)) {
                                    loadStoreCallback.onLoadFailed(Constant.serviceLanguage.get(msg));
                                } else {
                                    loadStoreCallback.onLoadFailed(msg);
                                }

                                Util.logDebug("notTranslate", "onResponse: " + msg);
                            } else {
                                loadStoreCallback.onLoadFailed("Can not reach Server!");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(e.getClass().getName(), e.getMessage());
                            loadStoreCallback.onLoadFailed("Can not reach Server!");
                        } catch (IOException ex) {
                            loadStoreCallback.onLoadFailed("Can not reach Server!");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                loadStoreCallback.onLoadFailed("Can not reach Server!");
            }
        });
    }

    /**
     * Searches shops matching searchQuery near the coordinates, limited by size and filtered by
     * category. The response uses the same nested data.data array as loadStores and is delivered
     * through onLoadSuccess.
     */
    public void searchStore(String countryCode, String searchQuery, double latitude, double longitude, int size, int categoryId, final StoreWs.LoadStoreCallback loadStoreCallback) {
        Call<JsonElement> call = RetrofitGenerator.createService().searchShop(countryCode, searchQuery, latitude, longitude, size, categoryId);
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // Here only the HTTP status is checked before the body is read as an object.
                if (response.isSuccessful()) {
                    JsonObject json = response.body().getAsJsonObject();

                    if (json.has("success") && json.get("success").getAsBoolean()) {
                        JsonObject dataObj = json.getAsJsonObject("data");
                        JsonArray dataArray = dataObj.getAsJsonArray("data");
                        List<Shop> lstStore = new ArrayList<>();
                        for (int i = 0; i < dataArray.size(); i++) {
                            JsonElement element = dataArray.get(i);
                            Shop shop = new Gson().fromJson(element, Shop.class);
                            lstStore.add(shop);
                        }
                        loadStoreCallback.onLoadSuccess(lstStore);
                    } else {
                        String msg = json.has("message") ? json.get("message").getAsString() : "Can not reach Server!";
                        loadStoreCallback.onLoadFailed(Constant.serviceLanguage.containsKey(msg) ? Constant.serviceLanguage.get(msg) : msg);
                    }
                } else {
                    // Error handling matches loadStores: the mapped or raw message is reported,
                    // the fallback text is used when the message is absent or the body is
                    // unreadable, and nothing is reported when there is no error body.
                    if (response.errorBody() != null) {
                        ResponseBody responseBody = response.errorBody();
                        try {
                            String errorStr = responseBody.string();
                            Util.logDebug("errror", errorStr);
                            JSONObject errorJson = new JSONObject(errorStr);
                            if (errorJson.has("message")) {
                                String msg = errorJson.getString("message");
                                if (Constant.serviceLanguage.containsKey(msg)) {
                                    loadStoreCallback.onLoadFailed(Constant.serviceLanguage.get(msg));
                                } else {
                                    loadStoreCallback.onLoadFailed(msg);
                                }

                                Util.logDebug("notTranslate", "onResponse: " + msg);
                            } else {
                                loadStoreCallback.onLoadFailed("Can not reach Server!");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(e.getClass().getName(), e.getMessage());
                            loadStoreCallback.onLoadFailed("Can not reach Server!");
                        } catch (IOException ex) {
                            loadStoreCallback.onLoadFailed("Can not reach Server!");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                loadStoreCallback.onLoadFailed("Can not reach Server!");
            }
        });
    }

}
