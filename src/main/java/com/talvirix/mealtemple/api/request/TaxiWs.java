/*
 * Queries driver services and handles taxi orders, reporting every outcome through
 * getDriverCallback. getDriverServices and applyCoupon each pick a pickup-only or a
 * pickup-plus-drop endpoint and parse the services array into Services objects. They call
 * onLoadSuccess when data holds a waypoint object, and otherwise onLoadSuccessWithoutDrop;
 * applyCoupon first reports any coupon_message. orderDriverService and cancelTaxi use an
 * authenticated service with CustomCallback and report through onOrder. In the two lookup methods,
 * the code passed to onLoadFailed is 0 for a refusal in a successful body, the error body's status
 * when it parses, the HTTP code when it does not, and 1 when no response arrives.
 */
package com.talvirix.mealtemple.api.request;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.CustomCallback;
import com.talvirix.mealtemple.api.CustomResponseListener;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.api.ServiceAPI;
import com.talvirix.mealtemple.api.model.Services;
import com.talvirix.mealtemple.api.model.Waypoint;
import com.talvirix.mealtemple.ui.BaseActivity;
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

public class TaxiWs {
    /**
     * Shared by all four methods. onOrder carries an order id, a fixed rebooking text or a
     * cancellation message, and the code passed to onLoadFailed separates the kinds of failure.
     */
    public interface getDriverCallback {
        void onLoadSuccess(List<Services> lstDriverInfo, Waypoint waypoint);

        void onLoadSuccessWithoutDrop(List<Services> lstDriverInfo);

        void onLoadFailed(String msg, int code);

        void onOrder(String successId);
    }

    public TaxiWs() {

    }

    /**
     * Looks up services for a pickup point and an optional drop point, reading the static
     * BaseActivity.countryCode at call time. Both drop values must be exactly 0 to skip the drop:
     * (0, 0) calls getDriverServicesWithoutDrop, while (0, 104.9) still calls getDriverServices
     * with the drop point.
     */
    public void getDriverServices(double pickupLat, double pickupLon, double dropLat, double dropLon, final TaxiWs.getDriverCallback driverCallback) {

        ServiceAPI serviceAPI = RetrofitGenerator.createServiceWithHeader();
        Call<JsonElement> call;
        if (dropLat == 0 && dropLon == 0) {
            call = serviceAPI.getDriverServicesWithoutDrop(BaseActivity.countryCode, pickupLat, pickupLon);
        } else
            call = serviceAPI.getDriverServices(BaseActivity.countryCode, pickupLat, pickupLon, dropLat, dropLon);
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful() && response.body() instanceof JsonObject) {
                    JsonObject json = response.body().getAsJsonObject();
                    // The instanceof tests run before the casts below, so a data or services value
                    // of the wrong type reaches the else branch instead of throwing.
                    if (json.has("success") && json.get("success").getAsBoolean() && json.get("data") instanceof JsonObject
                            && json.getAsJsonObject("data").get("services") instanceof JsonArray) {

                        JsonObject dataObj = json.getAsJsonObject("data");
                        JsonArray driverList = dataObj.getAsJsonArray("services");

                        List<Services> lstDriverInfo = new ArrayList<>();
                        for (int i = 0; i < driverList.size(); i++) {
                            JsonElement element = driverList.get(i);
                            // Each entry is mapped by Gson in response order. An empty array gives
                            // an empty list, which is still delivered.
                            Services driverInfo = new Gson().fromJson(element, Services.class);
                            lstDriverInfo.add(driverInfo);
                        }
                        try {
                            // A waypoint must be present, not JSON null, and an object. Any other
                            // JSON value makes the cast throw; the catch only prints the
                            // exception, and no callback is made. A missing or null waypoint leads
                            // to onLoadSuccessWithoutDrop even when drop coordinates were sent.
                            if (json.getAsJsonObject("data").has("waypoint") && !json.getAsJsonObject("data").get("waypoint").isJsonNull() && json.getAsJsonObject("data").getAsJsonObject("waypoint") != null) {
                                JsonObject jsonWaypoint = json.getAsJsonObject("data").getAsJsonObject("waypoint");
                                Waypoint waypoint = new Gson().fromJson(jsonWaypoint, Waypoint.class);
                                driverCallback.onLoadSuccess(lstDriverInfo, waypoint);
                            } else {
                                driverCallback.onLoadSuccessWithoutDrop(lstDriverInfo);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // A refusal, or an answer without a "services" list, is reported with
                        // the server's message.
                        String msg = json.has("message") ? json.get("message").getAsString() : "Cannot reach Server";
                        // Code 0 marks a refusal carried in a successful body.
                        driverCallback.onLoadFailed(Constant.serviceLanguage.containsKey(msg) ? Constant.serviceLanguage.get(msg) : msg, 0);
                    }
                } else {
                    if (response.errorBody() != null) {
                        // The code defaults to 0 and is replaced by the error body's "status"
                        // field when that field exists.
                        int codeError=0;
                        ResponseBody responseBody = response.errorBody();
                        try {
                            String errorStr = responseBody.string();
                            Util.logDebug("errror", errorStr);
                            JSONObject errorJson = new JSONObject(errorStr);
                            // Unlike StoreWs, a body without a message still reports a failure,
                            // with msg left empty. For example, {"status": 401} reports code 401
                            // with the empty message passed through the same lookup.
                            String msg = "";
                            if(errorJson.has("status"))
                                codeError= errorJson.getInt("status");
                            if (errorJson.has("message"))
                                 msg = errorJson.getString("message");

                            if (Constant.serviceLanguage.containsKey(msg)) {
                                driverCallback.onLoadFailed(Constant.serviceLanguage.get(msg),codeError);
                            } else {
                                driverCallback.onLoadFailed(msg,codeError);
                            }
                            Util.logDebug("notTranslate", "onResponse: " + msg);


                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(e.getClass().getName(), e.getMessage());
                            // When the body is not JSON or cannot be read, the HTTP status code is
                            // passed instead, e.g. 500.
                            driverCallback.onLoadFailed("Cannot reach Server", response.code());
                        } catch (IOException ex) {
                            driverCallback.onLoadFailed("Cannot reach Server", response.code());
                        }

                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Code 1 marks a call that produced no response at all.
                driverCallback.onLoadFailed("Cannot reach Server",1);
            }
        });
    }

    /**
     * Applies couponCode for customerId to a service lookup. The drop rule is the same as in
     * getDriverServices: both values at zero select the pickup-only endpoint. Neither endpoint
     * receives a country code.
     */
    public void applyCoupon(double pickupLat, double pickupLon, double dropLat, double dropLon, int customerId, String couponCode, final TaxiWs.getDriverCallback driverCallback) {

        ServiceAPI serviceAPI = RetrofitGenerator.createServiceWithHeader();
        Call<JsonElement> call;
        if (dropLat == 0 && dropLon == 0)
            call = serviceAPI.applyCouponWithoutDrop(pickupLat, pickupLon, customerId, couponCode);
        else {
            call = serviceAPI.applyCouponDrop(pickupLat, pickupLon, dropLat, dropLon, customerId, couponCode);
        }
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful() && response.body() instanceof JsonObject) {
                    JsonObject json = response.body().getAsJsonObject();
                    // A success response with no "data" object, or with no services and no
                    // coupon_message, reports nothing; a refusal reports the server's message.
                    if (json.has("success") && json.get("success").getAsBoolean()) {
                        // Inside data, services decides the branch. When services is present, a
                        // waypoint wins, then coupon_message, then the plain service list. When
                        // services is absent, only coupon_message is reported.
                        if (json.has("data")) {
                            JsonObject dataObj = json.getAsJsonObject("data");
                            if (dataObj.has("services")) {
                                JsonArray driverList = dataObj.getAsJsonArray("services");

                                List<Services> lstDriverInfo = new ArrayList<>();
                                for (int i = 0; i < driverList.size(); i++) {
                                    JsonElement element = driverList.get(i);
                                    Services driverInfo = new Gson().fromJson(element, Services.class);
                                    lstDriverInfo.add(driverInfo);
                                }
                                try {
                                    if (json.getAsJsonObject("data").has("waypoint") && !json.getAsJsonObject("data").get("waypoint").isJsonNull() && json.getAsJsonObject("data").getAsJsonObject("waypoint") != null) {
                                        JsonObject jsonWaypoint = json.getAsJsonObject("data").getAsJsonObject("waypoint");
                                        Waypoint waypoint = new Gson().fromJson(jsonWaypoint, Waypoint.class);
                                        driverCallback.onLoadSuccess(lstDriverInfo, waypoint);
                                    } else if (dataObj.has("coupon_message")) {
                                        String msg = dataObj.get("coupon_message").getAsString();
                                        if (Constant.serviceLanguage.containsKey(msg)) {
                                            driverCallback.onLoadFailed(Constant.serviceLanguage.get(msg),0);
                                        } else {
                                            driverCallback.onLoadFailed(msg,0);
                                        }

                                    } else {
                                        driverCallback.onLoadSuccessWithoutDrop(lstDriverInfo);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }


                            } else {
                                // When data has neither services nor coupon_message, no callback
                                // is made.
                                if (dataObj.has("coupon_message")) {
                                    String msg = dataObj.get("coupon_message").getAsString();
                                    if (Constant.serviceLanguage.containsKey(msg)) {
                                        driverCallback.onLoadFailed(Constant.serviceLanguage.get(msg),0);
                                    } else {
                                        driverCallback.onLoadFailed(msg,0);
                                    }

                                }
                            }
                        }
                    } else {
                        String msg = json.has("message") ? json.get("message").getAsString() : "Cannot reach Server";
                        driverCallback.onLoadFailed(Constant.serviceLanguage.containsKey(msg) ? Constant.serviceLanguage.get(msg) : msg, 0);
                    }
                } else {
                    if (response.errorBody() != null) {
                        // Mirrors getDriverServices: the status defaults to 0 and the message to
                        // empty, and parse or read errors fall back to the HTTP code.
                        int codeError =0;
                        ResponseBody responseBody = response.errorBody();
                        try {
                            String errorStr = responseBody.string();
                            Util.logDebug("errror", errorStr);
                            JSONObject errorJson = new JSONObject(errorStr);
                            String msg = "";
                            if(errorJson.has("status"))
                                codeError= errorJson.getInt("status");
                            if (errorJson.has("message"))
                                msg = errorJson.getString("message");

                            if (Constant.serviceLanguage.containsKey(msg)) {
                                driverCallback.onLoadFailed(Constant.serviceLanguage.get(msg),codeError);
                            } else {
                                driverCallback.onLoadFailed(msg,codeError);
                            }
                            Util.logDebug("notTranslate", "onResponse: " + msg);


                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(e.getClass().getName(), e.getMessage());
                            driverCallback.onLoadFailed("Cannot reach Server", response.code());
                        } catch (IOException ex) {
                            driverCallback.onLoadFailed("Cannot reach Server", response.code());
                        }

                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                driverCallback.onLoadFailed("Cannot reach Server",1);
            }
        });
    }

    /**
     * Places an order built from the caller's paramPost map through the authenticated service,
     * logging the map as JSON first. The listener's onSuccess receives a JsonObject, and its
     * onError receives a message and status code that go unchanged to onLoadFailed.
     */
    public void orderDriverService(final Activity context, HashMap<String, Object> paramPost, final getDriverCallback callback) {
        ServiceAPI service = RetrofitGenerator.createServiceWithAuth(context);
        Util.logDebug("map", new Gson().toJson(paramPost));
        service.orderDriverService(paramPost).enqueue(new CustomCallback(context, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                if(json.has("data")){
                    // order_id is read as an int and passed on as text; for example, 1057 becomes
                    // "1057".
                    String successId = String.valueOf(json.getAsJsonObject("data").get("order_id").getAsInt());
                    callback.onOrder(successId);
                }
                else
                {
                    // A response without data still reports through onOrder, so onOrder receives
                    // either a numeric string or this fixed text.
                    callback.onOrder("Rebooking success");
                }

            }

            @Override
            public void onError(String errorMsg, int statusCode) {
                callback.onLoadFailed(errorMsg,statusCode);
            }
        }));
    }

    /**
     * Sends uberId to cancelTaxi through the authenticated service, with the Activity passed to
     * CustomCallback.
     */
    public void cancelTaxi(final Activity context, int uberId, final getDriverCallback callback) {
        ServiceAPI service = RetrofitGenerator.createServiceWithAuth(context);

        service.cancelTaxi(uberId).enqueue(new CustomCallback(context, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                // The success flag is checked again here; when it is false, or data is absent, no
                // callback runs. Otherwise data.message, replaced by its Constant.serviceLanguage
                // value when a key matches, goes to onOrder.
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    if (json.has("data")) {
                        JsonObject dataObj = json.getAsJsonObject("data");
                        String msg = dataObj.get("message").getAsString();
                        if (Constant.serviceLanguage.containsKey(msg)) {
                            callback.onOrder(Constant.serviceLanguage.get(msg));
                        } else {
                            callback.onOrder(msg);
                        }
                    }
                }
            }

            @Override
            public void onError(String errorMsg, int statusCode) {
                callback.onLoadFailed(errorMsg,statusCode);
            }
        }));

    }

}
