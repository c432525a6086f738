/*
 * Wraps two package-delivery calls that report on one SendPackageListener. The price quote goes to
 * the header-only service with the coordinates sent as strings, while placing the order uses the
 * signed-in service with the caller's map. Both accept a response only when "success" is true and
 * read their fields from "data"; otherwise onError gets the server message, translated through
 * Constant.serviceLanguage when the table has it.
 */
package com.talvirix.mealtemple.api.request;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.CustomCallback;
import com.talvirix.mealtemple.api.CustomResponseListener;
import com.talvirix.mealtemple.api.RetrofitGenerator;

import java.util.HashMap;

/**
 * Package sending: the price of carrying a package between two points, and placing the order.
 */
public class SendPackageWs {

    public interface SendPackageListener {
        void onLoadPrice(String distance, String pricePerUnit, String totalPrice);

        void onSendSuccess(String orderId);

        void onError(String message);
    }

    /**
     * Expects data {distance (km), price_per_unit, total_price}.
     */
    public void getSendPackage(Activity activity, String countryCode, double pickupLat, double pickupLng,
                               double dropLat, double dropLng, final SendPackageListener listener) {
        // String.valueOf gives Java's default double text, so a latitude of 11.56 is sent as
        // "11.56".
        RetrofitGenerator.createServiceWithHeader().getSendPackage(countryCode, String.valueOf(pickupLat), String.valueOf(pickupLng),
                String.valueOf(dropLat), String.valueOf(dropLng)).enqueue(new CustomCallback(activity, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                if (jsonObject.has("success") && jsonObject.get("success").getAsBoolean()) {
                    JsonObject data = jsonObject.getAsJsonObject("data");
                    // Each field is read as a string, so a number such as 3.2 arrives as "3.2" and
                    // is shown as the server formatted it.
                    listener.onLoadPrice(data.get("distance").getAsString(), data.get("price_per_unit").getAsString(),
                            data.get("total_price").getAsString());
                } else {
                    listener.onError(message(jsonObject));
                }
            }

            @Override
            public void onError(String message, int code) {
                listener.onError(message);
            }
        }));
    }

    /**
     * Expects data {order_id}.
     */
    public void sendPackage(Activity activity, HashMap<String, Object> orderPackage, final SendPackageListener listener) {
        RetrofitGenerator.createServiceWithAuth(activity).sendPackage(orderPackage).enqueue(new CustomCallback(activity, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                if (jsonObject.has("success") && jsonObject.get("success").getAsBoolean()) {
                    // order_id must be a number here; getAsInt and then String.valueOf turn 57
                    // into "57" for the listener.
                    listener.onSendSuccess(String.valueOf(jsonObject.getAsJsonObject("data").get("order_id").getAsInt()));
                } else {
                    listener.onError(message(jsonObject));
                }
            }

            @Override
            public void onError(String message, int code) {
                listener.onError(message);
            }
        }));
    }

    /**
     * A missing message yields an empty string, which is returned as is unless the language table
     * maps it.
     */
    private String message(JsonObject jsonObject) {
        String msg = jsonObject.has("message") ? jsonObject.get("message").getAsString() : "";
        return Constant.serviceLanguage.containsKey(msg) ? Constant.serviceLanguage.get(msg) : msg;
    }
}
