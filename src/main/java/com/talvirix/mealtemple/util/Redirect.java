package com.talvirix.mealtemple.util;

import android.app.Activity;

import com.talvirix.mealtemple.api.model.PaymentService;
import com.talvirix.mealtemple.api.model.Wallets;
import com.talvirix.mealtemple.ui.payment.OrangePayAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Opens the form that collects a payment service's details (phone, amount) and hands the
 * parameters back. The dialog gets its own copy of the wallet list, since it removes an entry.
 */
public class Redirect {

    public interface OnOpenPaymentCallback {
        void onPaymentStart(HashMap<String, Object> param);

        void onPaymentFinish();
    }

    public static void openPaymentServiceScreen(Activity activity, PaymentService paymentService, List<Wallets> walletsList, OnOpenPaymentCallback callback) {
        // show() is called at once; the dialog's start and finish events reach the caller
        // unchanged.
        new OrangePayAlertDialog(activity, activity, paymentService, new ArrayList<>(walletsList), new OrangePayAlertDialog.OnPaymentCallback() {
            @Override
            public void onPaymentStart(HashMap<String, Object> mapParameters) {
                callback.onPaymentStart(mapParameters);
            }

            @Override
            public void onPaymentFinish() {
                callback.onPaymentFinish();
            }
        }).show();
    }
}
