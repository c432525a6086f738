/*
 * Verifies a coupon against an order through the authenticated service. It reports the discount, a
 * token, a total value and a display message. CustomCallback handles transport and HTTP errors, so
 * onSuccess only sees a parsed object and decides between accepted and rejected from its "success"
 * flag. Every message is looked up in Constant.serviceLanguage before it reaches the listener.
 */
package com.talvirix.mealtemple.api.request;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.CustomCallback;
import com.talvirix.mealtemple.api.CustomResponseListener;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.api.model.CouponDis;
import com.talvirix.mealtemple.api.model.OrderRequestParams;
import com.talvirix.mealtemple.util.Util;

import retrofit2.Call;

public class CouponWs {
    public  void couponVerify(Activity activity, OrderRequestParams orderRequestParams, VerifyCouponListener coupListener){
        Call<JsonElement> callPostCoupon = RetrofitGenerator.createServiceWithAuth(activity).couponVerify(orderRequestParams);
        callPostCoupon.enqueue(new CustomCallback(activity, new CustomResponseListener() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                if (jsonObject.has("success") && jsonObject.get("success").getAsBoolean()) {
                    // Three values come from "data": coupon_discount as an object mapped to
                    // CouponDis, value as the float total, and token as a string.
                    JsonObject obj = (JsonObject) jsonObject.getAsJsonObject().get("data").getAsJsonObject().get("coupon_discount");
                    float total = jsonObject.getAsJsonObject().get("data").getAsJsonObject().get("value").getAsFloat();
                    String token= jsonObject.getAsJsonObject().get("data").getAsJsonObject().get("token").getAsString();

                    CouponDis dis = new Gson().fromJson(obj,CouponDis.class);

                    // A non-null messageErr inside coupon_discount takes precedence over the
                    // top-level message. It is still delivered through onVerifyCouponSuccess, not
                    // onVerifyError.
                    if(obj.has("messageErr")&&!obj.get("messageErr").isJsonNull()){
                        if(Constant.serviceLanguage.containsKey(obj.get("messageErr").getAsString())){

                            coupListener.onVerifyCouponSuccess(dis,token,total,Constant.serviceLanguage.get(obj.get("messageErr").getAsString()));
                        }else{
                            coupListener.onVerifyCouponSuccess(dis,token,total,obj.get("messageErr").getAsString());
                        }

                    }else{
                        // When there is no messageErr, the top-level "message" is shown,
                        // translated when the table knows it.
                        if(Constant.serviceLanguage.containsKey(jsonObject.get("message").getAsString())){
                            coupListener.onVerifyCouponSuccess(dis,token,total,Constant.serviceLanguage.get(jsonObject.get("message").getAsString()));
                        }
                        else{
                            coupListener.onVerifyCouponSuccess(dis,token,total,jsonObject.get("message").getAsString());
                        }

                    }

                }else{
                    // A rejected coupon is reported with the top-level message, translated when
                    // possible and logged either way.
                    String err = jsonObject.get("message").getAsString();
                    if(Constant.serviceLanguage.containsKey(err)){
                        coupListener.onVerifyError(Constant.serviceLanguage.get(err));
                    }
                    else{
                        coupListener.onVerifyError(err);
                    }
                    Util.logDebug("notTranslate", "onResponse: "+ err);
                }
            }

            @Override
            public void onError(String message, int code) {
                    // The HTTP code from CustomCallback is dropped, and only the message reaches
                    // the listener.
                    coupListener.onVerifyError(message);
            }
        }));
    }

    public  interface  VerifyCouponListener{
        void onVerifyCouponSuccess(CouponDis coupon, String token, float total, String message);
        void onVerifyError(String message);
    }
}
