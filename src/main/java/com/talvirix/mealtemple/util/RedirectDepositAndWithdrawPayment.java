package com.talvirix.mealtemple.util;

import android.app.Activity;
import android.content.Intent;

import com.talvirix.mealtemple.api.request.PaymentWs;

import java.util.HashMap;

/**
 * Sends a PIN-confirmed wallet payment through the chosen payment service: a top-up when
 * screenType is "deposit", otherwise a cash-out. The server talks to the payment service; the
 * answer carries its message and the payment id, which callers poll. A KESS payment is completed
 * on the gateway's page, which opens in WebViewDialogActivity.
 */
public class RedirectDepositAndWithdrawPayment {

    public interface OnResponse {
        void onSuccess(String msg, int id);

        void onResponseMessage(String msg);
    }

    public static void checkPaymentTopUpAndWithdraw(Activity activity, HashMap<String, Object> param, String pspType, String screenType, OnResponse onResponse) {
        Util.logDebug("checkPaymentTopUpAndWithdraw", pspType + " " + screenType);
        PaymentWs.onTopUpWalletsCallBack callBack = new PaymentWs.onTopUpWalletsCallBack() {
            @Override
            public void onSuccess(String msg, int id) {
                onResponse.onSuccess(msg, id);
            }

            @Override
            public void onError(String message) {
                onResponse.onResponseMessage(message);
            }

            @Override
            public void onPaymentPage(String url, int id) {
                // Only KESS_PAY, in any case, opens a page. For other services the page link is
                // ignored.
                if ("KESS_PAY".equalsIgnoreCase(pspType)) {
                    Intent intent = new Intent(activity, WebViewDialogActivity.class);
                    intent.putExtra("linkUrl", url);
                    // The id is stored as a long, so the receiver must read it with getLongExtra.
                    intent.putExtra("paymentId", (long) id);
                    intent.putExtra("toolBarTitle", "Pay by kess");
                    activity.startActivity(intent);
                }
            }
        };
        // Any other screenType, null included, is sent as a withdrawal.
        if ("deposit".equalsIgnoreCase(screenType)) {
            new PaymentWs().topUpWallets(activity, param, callBack);
        } else {
            new PaymentWs().withdrawPayment(activity, param, callBack);
        }
    }
}
