/*
 * Sends the wallet requests and turns each JSON answer into callbacks. Top-up, cash-out, history
 * deletion and PIN setting share messageListener. That listener translates the message and pulls
 * data.id, and when a payment_url comes back it calls onPaymentPage before onSuccess. The status
 * and transaction calls read their own fields from data instead. Every request goes through
 * CustomCallback, and errors reach the callback as the message only, with the status code dropped.
 */
package com.talvirix.mealtemple.api.request;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.CustomCallback;
import com.talvirix.mealtemple.api.CustomResponseListener;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.api.model.PaymentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Wallet requests: top-up, cash-out, payment status, saved accounts, PIN and the transaction list.
 * Server messages are passed through Constant.serviceLanguage; the int handed on is the "id" of
 * the answer's "data" (the payment id for a top-up or cash-out).
 */
public class PaymentWs {

    /**
     * Shared by four request kinds and by the status query. onSuccess's string is a translated
     * message for the four, but the raw status text for getPaymentStatus.
     */
    public interface onTopUpWalletsCallBack {
        void onSuccess(String msg, int id);

        void onError(String message);

        /** The gateway's page that completes the payment, when the answer carries one. */
        default void onPaymentPage(String url, int id) {
        }
    }

    /**
     * currentPage and lastPage come from the page object, so the caller can stop asking once the
     * two are equal.
     */
    public interface onLoadTransactionCallBack {
        void onSuccess(List<PaymentTransaction> paymentTransactions, int currentPage, int lastPage);

        void onError(String message);
    }

    public void topUpWallets(Context context, HashMap<String, Object> param, onTopUpWalletsCallBack callBack) {
        RetrofitGenerator.createServiceWithAuth(context).topUpWallets(param).enqueue(new CustomCallback(context, messageListener(callBack)));
    }

    public void withdrawPayment(Context context, HashMap<String, Object> param, onTopUpWalletsCallBack callBack) {
        RetrofitGenerator.createServiceWithAuth(context).withdrawPayment(param).enqueue(new CustomCallback(context, messageListener(callBack)));
    }

    /**
     * Sends only the history row's id, and the callback's id is 0 unless the answer's data holds
     * one.
     */
    public void deletePaymentHistory(Context context, int paymentHistoryId, onTopUpWalletsCallBack callBack) {
        RetrofitGenerator.createServiceWithAuth(context).deletePaymentHistory(paymentHistoryId).enqueue(new CustomCallback(context, messageListener(callBack)));
    }

    public void setUserPin(Context context, HashMap<String, Object> param, onTopUpWalletsCallBack callBack) {
        RetrofitGenerator.createServiceWithAuth(context).setPin(param).enqueue(new CustomCallback(context, messageListener(callBack)));
    }

    /**
     * Hands on the payment's status ("PENDING", "SUCCESSFULL", "FAILED") and its id.
     */
    public void getPaymentStatus(Context context, long paymentId, onTopUpWalletsCallBack callBack) {
        RetrofitGenerator.createServiceWithAuth(context).getPaymentStatus(paymentId).enqueue(new CustomCallback(context, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                JsonObject data = json.getAsJsonObject("data");
                // No translation here, unlike messageListener. The status text is handed on as is,
                // so the caller can compare it with the fixed values.
                callBack.onSuccess(data.get("status").getAsString(), data.get("id").getAsInt());
            }

            @Override
            public void onError(String message, int code) {
                callBack.onError(message);
            }
        }));
    }

    /**
     * One page of the user's transactions; the answer's "data" is a page object holding the rows
     * in its own "data" array.
     */
    public void getUserPaymentTransaction(Context context, int page, onLoadTransactionCallBack callBack) {
        RetrofitGenerator.createServiceWithAuth(context).getUserPaymentTransaction(page).enqueue(new CustomCallback(context, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                JsonObject data = json.getAsJsonObject("data");
                JsonArray array = data.getAsJsonArray("data");
                List<PaymentTransaction> paymentTransactions = new ArrayList<>();
                // Each row is parsed on its own into a PaymentTransaction, in the order the server
                // sent them.
                for (int i = 0; i < array.size(); i++) {
                    paymentTransactions.add(new Gson().fromJson(array.get(i), PaymentTransaction.class));
                }
                // Example: current_page 1 and last_page 3 means two more pages remain to request.
                callBack.onSuccess(paymentTransactions, data.get("current_page").getAsInt(), data.get("last_page").getAsInt());
            }

            @Override
            public void onError(String message, int code) {
                callBack.onError(message);
            }
        }));
    }

    private CustomResponseListener messageListener(final onTopUpWalletsCallBack callBack) {
        return new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                // Empty when there is no message key. A text the language table does not hold is
                // passed on untranslated.
                String message = json.has("message") ? json.get("message").getAsString() : "";
                if (Constant.serviceLanguage.containsKey(message)) {
                    message = Constant.serviceLanguage.get(message);
                }
                // Stays 0 when data is absent, is not an object (such as a list or null), or has
                // no id, so 0 means no id came back.
                int id = 0;
                if (json.has("data") && json.get("data").isJsonObject() && json.getAsJsonObject("data").has("id")) {
                    id = json.getAsJsonObject("data").get("id").getAsInt();
                    // Read only inside the id check, so a payment_url without an id is never
                    // handed on.
                    JsonElement url = json.getAsJsonObject("data").get("payment_url");
                    // Runs before onSuccess below, so a caller gets the gateway page first, and
                    // both calls carry the same id.
                    if (url != null && !url.isJsonNull()) callBack.onPaymentPage(url.getAsString(), id);
                }
                callBack.onSuccess(message, id);
            }

            @Override
            public void onError(String message, int code) {
                callBack.onError(message);
            }
        };
    }
}
