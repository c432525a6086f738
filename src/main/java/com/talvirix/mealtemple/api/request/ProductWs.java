/*
 * Fetches a shop's products from the unauthenticated service and hands the parsed results to a
 * LoadProductCallback. Both loaders enqueue a Retrofit call and go on only for an HTTP success
 * whose body is a JSON object with "success" true; only then is "data" parsed with Gson. Each
 * other outcome ends in one onLoadFailed call: a false "success" passes the body's "message", an
 * HTTP error goes through reportError, and a transport failure gives a fixed text. Every failure
 * text except the transport one passes through message(), which swaps in a translation from
 * Constant.serviceLanguage when the table has one.
 */
package com.talvirix.mealtemple.api.request;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.api.model.Product;
import com.talvirix.mealtemple.api.model.ProductDetail;
import com.talvirix.mealtemple.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Product requests of a shop (api/v1/product) on the unauthenticated service; results arrive on a
 * LoadProductCallback.
 */
public class ProductWs {
    /**
     * A list load calls onLoadSuccess and then onLoadAllProduct, a detail load calls only
     * onLoadProductDetail, and each failure path calls onLoadFailed once.
     */
    public interface LoadProductCallback {
        void onLoadSuccess(List<Product> products);

        /**
         * Products by group name, in the server's group order.
         */
        void onLoadAllProduct(HashMap<String, List<Product>> products);

        void onLoadFailed(String message);

        void onLoadProductDetail(ProductDetail productDetail);
    }

    /**
     * Loads every product group of the shop with its products (product group 0 = all groups).
     * The list request takes no location; latitude and longitude are not sent.
     */
    public void loadAllProducts(String countryCode, int accountId, int page, int size, double latitude, double longitude,
                                final LoadProductCallback loadProductCallback) {
        Call<JsonElement> call = RetrofitGenerator.createService().listProduct(countryCode, 0, accountId, page, size);
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // The instanceof check also rejects a null body, so an empty 2xx answer goes to
                // reportError, where errorBody() is null and the text stays "Error".
                if (response.isSuccessful() && response.body() instanceof JsonObject) {
                    JsonObject json = response.body().getAsJsonObject();
                    // A missing "success" counts as failure, so only an explicit true reaches the
                    // parsing below.
                    if (json.has("success") && json.get("success").getAsBoolean()) {
                        // data is a list of groups, each {"id", "name", "products": [...]}
                        JsonArray groups = json.getAsJsonArray("data");
                        List<Product> allProducts = new ArrayList<>();
                        // LinkedHashMap keeps groups in the order the server sent them; two groups
                        // with the same name leave one entry holding the later group's products,
                        // while allProducts still holds both.
                        LinkedHashMap<String, List<Product>> productsByGroup = new LinkedHashMap<>();
                        for (int i = 0; i < groups.size(); i++) {
                            JsonObject group = groups.get(i).getAsJsonObject();
                            JsonArray items = group.getAsJsonArray("products");
                            List<Product> products = new ArrayList<>();
                            for (int j = 0; j < items.size(); j++) {
                                products.add(new Gson().fromJson(items.get(j), Product.class));
                            }
                            // The same Product objects sit in the flat list and in their group's
                            // list, so allProducts is the groups joined in order; groups A with 2
                            // products and B with 3 give 5 entries, A's first.
                            allProducts.addAll(products);
                            productsByGroup.put(group.get("name").getAsString(), products);
                        }
                        // The flat list is delivered before the grouped map, which reaches the
                        // caller typed as a HashMap.
                        loadProductCallback.onLoadSuccess(allProducts);
                        loadProductCallback.onLoadAllProduct(productsByGroup);
                    } else {
                        loadProductCallback.onLoadFailed(message(json.has("message") ? json.get("message").getAsString() : "Error"));
                    }
                } else {
                    reportError(response.errorBody(), loadProductCallback);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // This fixed text does not pass through message(), so it is never translated.
                loadProductCallback.onLoadFailed("Can not reach Server!");
            }
        });
    }

    /**
     * Loads one product with its options and add-ons.
     */
    public void loadProductDetail(String countryCode, int accountId, int productId, final LoadProductCallback loadProductCallback) {
        Call<JsonElement> call = RetrofitGenerator.createService().productDetail(countryCode, accountId, productId);
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful() && response.body() instanceof JsonObject) {
                    JsonObject json = response.body().getAsJsonObject();
                    if (json.has("success") && json.get("success").getAsBoolean()) {
                        // Only "data" is mapped; the rest of the envelope is dropped once
                        // "success" has been checked.
                        ProductDetail productDetail = new Gson().fromJson(json.getAsJsonObject("data"), ProductDetail.class);
                        loadProductCallback.onLoadProductDetail(productDetail);
                    } else {
                        loadProductCallback.onLoadFailed(message(json.has("message") ? json.get("message").getAsString() : "Error"));
                    }
                } else {
                    reportError(response.errorBody(), loadProductCallback);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                loadProductCallback.onLoadFailed("Can not reach Server!");
            }
        });
    }

    /**
     * Server messages are shown translated when the language table has them.
     */
    private String message(String msg) {
        Util.logDebug("notTranslate", "onResponse: " + msg);
        if (Constant.serviceLanguage.containsKey(msg)) {
            return Constant.serviceLanguage.get(msg);
        }
        return msg;
    }

    /**
     * Reads the error body's "message"; a missing body, text that is not JSON, or a read failure
     * keeps the default "Error", which message() may still translate. string() consumes the body,
     * so it is read once here.
     */
    private void reportError(ResponseBody errorBody, LoadProductCallback loadProductCallback) {
        String msg = "Error";
        if (errorBody != null) {
            try {
                String errorStr = errorBody.string();
                Util.logDebug("errror", errorStr);
                JSONObject errorJson = new JSONObject(errorStr);
                if (errorJson.has("message")) {
                    msg = errorJson.getString("message");
                }
            } catch (JSONException e) {
                Log.e(e.getClass().getName(), e.getMessage());
            } catch (IOException ex) {
                Log.e(ex.getClass().getName(), "" + ex.getMessage());
            }
        }
        loadProductCallback.onLoadFailed(message(msg));
    }
}
