/*
 * Sends review data with the user's token and reports the outcome on a ReviewSuccess callback.
 * CustomCallback hands the parsed JSON body to onSuccess or a message and status code to onError;
 * onSuccess forwards the server message, translated through Constant.serviceLanguage when a
 * translation exists, together with the "success" flag.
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
 * Posts a rating and review of a store (account_id) or of a rider (driver_id).
 */
public class ReviewWs {
    /**
     * The activity serves as the context both for the authenticated service and for
     * CustomCallback.
     */
    public void writeReview(HashMap<String, Object> reviewData, Activity activity, ReviewSuccess reviewSuccess) {
        RetrofitGenerator.createServiceWithAuth(activity).rateReview(reviewData).enqueue(new CustomCallback(activity, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                // "success" tells whether the review was stored; the message is shown either way.
                boolean add = jsonObject.has("success") && jsonObject.get("success").getAsBoolean();
                String message = jsonObject.has("message") ? jsonObject.get("message").getAsString() : "";
                if (Constant.serviceLanguage.containsKey(message)) {
                    reviewSuccess.onReviewSuccess(Constant.serviceLanguage.get(message), add);
                } else {
                    reviewSuccess.onReviewSuccess(message, add);
                }
            }

            @Override
            public void onError(String message, int code) {
                // The status code is dropped; only the message reaches the caller.
                reviewSuccess.onReviewFailed(message);
            }
        }));
    }

    public interface ReviewSuccess {
        void onReviewSuccess(String message, boolean add);

        void onReviewFailed(String message);
    }
}
