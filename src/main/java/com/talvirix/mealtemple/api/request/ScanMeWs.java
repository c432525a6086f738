/*
 * Runs two authenticated look-ups that share one response listener, so both answers are read the
 * same way. qrCodeListener turns the "data" object of a successful response into a MyQRCode with
 * Gson and also passes that same object on, which lets callers read fields the model lacks; errors
 * pass only the message.
 */
package com.talvirix.mealtemple.api.request;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.api.CustomCallback;
import com.talvirix.mealtemple.api.CustomResponseListener;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.api.model.MyQRCode;

/**
 * Payee look-ups: the user's own QR data (scan me) and another user by account number. Both hand
 * on the answer's "data" as MyQRCode and as the raw object.
 */
public class ScanMeWs {

    public interface ScanMeCallback {
        void onSuccess(MyQRCode myQRCode, JsonObject jsonObject);

        void onError(String message);
    }

    public void getMyQRCode(Context context, ScanMeCallback callback) {
        RetrofitGenerator.createServiceWithAuth(context).getMyQRCode().enqueue(new CustomCallback(context, qrCodeListener(callback)));
    }

    public void getUserById(Context context, String userId, ScanMeCallback callback) {
        RetrofitGenerator.createServiceWithAuth(context).getUserQRCode(userId).enqueue(new CustomCallback(context, qrCodeListener(callback)));
    }

    private CustomResponseListener qrCodeListener(final ScanMeCallback callback) {
        return new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                // When "data" is absent this is null, Gson returns null for the model, and the
                // callback receives two nulls.
                JsonObject data = json.getAsJsonObject("data");
                callback.onSuccess(new Gson().fromJson(data, MyQRCode.class), data);
            }

            @Override
            public void onError(String message, int code) {
                // The status code is not passed on.
                callback.onError(message);
            }
        };
    }
}
