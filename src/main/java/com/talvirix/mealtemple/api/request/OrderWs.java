package com.talvirix.mealtemple.api.request;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.CustomCallback;
import com.talvirix.mealtemple.api.CustomResponseListener;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.api.ServiceAPI;
import com.talvirix.mealtemple.api.model.Order;
import com.talvirix.mealtemple.api.model.OrderRequestParams;
import com.talvirix.mealtemple.api.model.PreView;
import com.talvirix.mealtemple.api.model.response.OrderResponseDetail;
import com.talvirix.mealtemple.api.model.response.ResponseOrderDetailTaxi;
import com.talvirix.mealtemple.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

/**
 * Order endpoints (preview, place, list, detail), all sent with the user's token through
 * CustomCallback, so HTTP codes and the session-expired case are handled there.
 */
public class OrderWs {
    /**
     * onViewOrder answers a preview; onCreateSuccess and onCreateSuccessWithKess answer a placed
     * order, the latter when the order is paid on KESS's page.
     */
    public interface CreateOrderListener {
        void onCreateSuccess(String message);

        void onCreateSuccessWithKess(String url, long paymentId);

        void onViewOrder(PreView preView);

        void onCreateError(String error, int statusCode);
    }

    /**
     * onLoadOrderSuccess answers a list; a detail is answered by onLoadDetailSuccess for a food
     * order ("delivery") and by onLoadDetailTaxiSuccess for a ride or a package.
     */
    public interface GetOrderListener {
        void onLoadOrderSuccess(List<Order> orders);

        void onLoadDetailSuccess(OrderResponseDetail orderResponseDetail);

        void onLoadDetailTaxiSuccess(ResponseOrderDetailTaxi responseOrderDetailTaxi);

        void onError(String error);
    }

    public OrderWs() {
    }

    /**
     * Asks the server to price the cart (subtotal, delivery fee, taxes, surcharges, grand total).
     * The body keys are the server's: account_id, country_code, latitute, longitute, item_ids, items.
     */
    public void preViewOrder(HashMap<String, Object> requestBody, final Activity activity, final CreateOrderListener listener) {
        // The auth service attaches the user's token to the request.
        ServiceAPI service = RetrofitGenerator.createServiceWithAuth(activity);
        Util.logDebug("preview", new Gson().toJson(requestBody));
        service.previewReceipt(requestBody).enqueue(new CustomCallback(activity, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                // Reaching onSuccess is not enough: "success" must be present and true. Otherwise
                // the server's message goes to onCreateError with code 0, which sets a refusal in
                // the body apart from an HTTP error's code.
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    // A missing "data" key makes Gson return null here, so onViewOrder can receive
                    // null.
                    PreView preView = new Gson().fromJson(json.getAsJsonObject("data"), PreView.class);
                    listener.onViewOrder(preView);
                } else {
                    listener.onCreateError(message(json), 0);
                }
            }

            @Override
            public void onError(String message, int code) {
                // Failures handled by CustomCallback arrive here with their code.
                listener.onCreateError(message, code);
            }
        }));
    }

    /**
     * Places the order. An answer whose data holds a "payment_url" is an order to be paid on
     * KESS's page, with "payment_id" to follow that payment.
     */
    public void createOrder(OrderRequestParams params, final Activity activity, final CreateOrderListener listener) {
        ServiceAPI service = RetrofitGenerator.createServiceWithAuth(activity);
        Util.logDebug("order", new Gson().toJson(params));
        service.postOrder(params).enqueue(new CustomCallback(activity, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    // A missing or non-object "data" falls through to the plain-success branch
                    // rather than throwing.
                    JsonObject data = json.has("data") && json.get("data").isJsonObject() ? json.getAsJsonObject("data") : null;
                    if (data != null && data.has("payment_url") && !data.get("payment_url").isJsonNull()) {
                        // "payment_id" must come along with "payment_url". Otherwise get returns
                        // null and getAsLong throws.
                        listener.onCreateSuccessWithKess(data.get("payment_url").getAsString(), data.get("payment_id").getAsLong());
                    } else {
                        listener.onCreateSuccess(message(json));
                    }
                } else {
                    listener.onCreateError(message(json), 0);
                }
            }

            @Override
            public void onError(String message, int code) {
                listener.onCreateError(message, code);
            }
        }));
    }

    /**
     * One page of the user's orders whose status is in the comma-separated list. The orders are
     * read from data.data, as the other paged lists.
     */
    public void listOrder(int statusPosition, final Activity activity, String statuses, int page, int size, final GetOrderListener listener) {
        ServiceAPI service = RetrofitGenerator.createServiceWithAuth(activity);
        service.listOrder(statuses, page, size).enqueue(new CustomCallback(activity, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    // Expects "data" to be a page object. A missing "data" or "data.data" throws
                    // here.
                    JsonArray dataArray = json.getAsJsonObject("data").getAsJsonArray("data");
                    List<Order> orders = new ArrayList<>();
                    // An empty page hands on an empty list, not an error.
                    for (JsonElement element : dataArray) {
                        orders.add(new Gson().fromJson(element, Order.class));
                    }
                    listener.onLoadOrderSuccess(orders);
                } else {
                    listener.onError(message(json));
                }
            }

            @Override
            public void onError(String message, int code) {
                listener.onError(message);
            }
        }));
    }

    /**
     * A food order ("delivery") is read from api/v2/order/{id}; a ride or package order from
     * api/v1/order/{id}.
     */
    public void readOrderDetail(int orderId, final Activity activity, final String typeOrder, final GetOrderListener listener) {
        ServiceAPI service = RetrofitGenerator.createServiceWithAuth(activity);
        // Any typeOrder other than "delivery" (case ignored), null included, goes to the ride and
        // package endpoint.
        final boolean isDelivery = "delivery".equalsIgnoreCase(typeOrder);
        Call<JsonElement> call = isDelivery ? service.readOrderDetail(orderId) : service.readOrder(orderId);
        call.enqueue(new CustomCallback(activity, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    // The same flag picks both the endpoint and the class the answer is parsed
                    // into, so the two always match.
                    JsonObject data = json.getAsJsonObject("data");
                    if (isDelivery) {
                        listener.onLoadDetailSuccess(new Gson().fromJson(data, OrderResponseDetail.class));
                    } else {
                        listener.onLoadDetailTaxiSuccess(new Gson().fromJson(data, ResponseOrderDetailTaxi.class));
                    }
                } else {
                    listener.onError(message(json));
                }
            }

            @Override
            public void onError(String message, int code) {
                listener.onError(message);
            }
        }));
    }

    /**
     * The answer's "message", translated when the language table has it.
     */
    private String message(JsonObject json) {
        // A missing or JSON-null message becomes an empty string. Any other value must be a
        // primitive, or getAsString throws.
        String msg = json.has("message") && !json.get("message").isJsonNull() ? json.get("message").getAsString() : "";
        Util.logDebug("notTranslate", "onResponse: " + msg);
        // A message with no entry in the table is passed on as the server sent it.
        if (Constant.serviceLanguage.containsKey(msg)) {
            return Constant.serviceLanguage.get(msg);
        }
        return msg;
    }
}
