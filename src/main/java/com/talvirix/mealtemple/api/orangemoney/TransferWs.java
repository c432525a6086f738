/*
 * Sends a money transfer through the authenticated service and passes the outcome to a
 * TransferCallback. CustomCallback does the first-level response handling. It calls either
 * onSuccess with the parsed JSON object or onError with a message and code. This class only reads
 * the status and the nested data message from successful bodies. The result arrives later on the
 * callback, not as a return value.
 */
package com.talvirix.mealtemple.api.orangemoney;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.CustomCallback;
import com.talvirix.mealtemple.api.CustomResponseListener;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.util.Util;

import java.util.HashMap;

import retrofit2.Call;

public class TransferWs {
    /**
     * The map goes to the service's transfer call. The call is queued, so this method returns
     * before either callback runs.
     */
    public  void doTransfer(Context context, HashMap<String,String> infor, TransferCallback transferCallback){
        Call<JsonElement> callTransfer = RetrofitGenerator.createServiceWithAuth(context).transfer(infor);
        callTransfer.enqueue(new CustomCallback(context, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                Util.logDebug("test", json.toString());

                if(json.has("status") ){
                    int status = json.get("status").getAsInt();
                    // The message is read from data.message, not from the top level, and then
                    // looked up in the shared translation table.
                    String message = json.get("data").getAsJsonObject().get("message").getAsString();
                    transferCallback.onTransferSuccess(status, Constant.serviceLanguage.get(message));
                }

            }

            @Override
            public void onError(String message, int code) {
                Util.logDebug("test", message.toString());
                transferCallback.onTransferFailed(message);
            }
        }));

    }

    public  interface TransferCallback{
        void onTransferSuccess(int status, String message);
        void onTransferFailed(String message);
    }
}
