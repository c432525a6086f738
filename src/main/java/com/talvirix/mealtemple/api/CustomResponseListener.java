package com.talvirix.mealtemple.api;

import com.google.gson.JsonObject;

/**
 * Result of a call sent through CustomCallback: the JSON object body, or a (translated) message
 * with the HTTP code.
 */
public interface CustomResponseListener {
    void onSuccess(JsonObject jsonObject);

    void onError(String message, int code);
}
