/*
 * Shows a top-up dialog where the user picks a wallet, enters a phone number and an amount, and
 * sends them to the caller as a request map. The constructor only stores its arguments; onCreate
 * inflates the layout, then initView looks up the views before initAction fills them and wires the
 * buttons, so initAction depends on that order. Submit passes the map from getAllParam to
 * onPaymentStart and closes the dialog, while Not now calls onPaymentFinish and closes it.
 */
package com.talvirix.mealtemple.ui.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.PaymentService;
import com.talvirix.mealtemple.api.model.Wallets;
import com.talvirix.mealtemple.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrangePayAlertDialog extends Dialog {
    private OnPaymentCallback onPaymentCallback;

    private Spinner spinner;
    private PaymentService paymentService;
    private Context mContext;
    private EditText phoneNumber, amount;
    private MaterialButton submitBtn, notNowBtn;
    /**
     * The caller's list object itself, not a copy, so the removal in initAction changes the
     * caller's list too, and getAllParam indexes into the shortened list.
     */
    private List<Wallets> walletsList;
    private CheckBox saveWallet;
    private RelativeLayout checkBox;
    private TextView currencyTv;
    private final Activity mActivity;

    public OrangePayAlertDialog(Context context, Activity activity, PaymentService ps, List<Wallets> wl, OnPaymentCallback callback) {
        super(context);

        paymentService = ps;
        mContext = context;
        mActivity = activity;
        walletsList = wl;
        onPaymentCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_topup_orange);

        initView();
        initAction();
    }

    private void initView() {
        spinner = findViewById(R.id.listWallet);
        phoneNumber = findViewById(R.id.phone_number);
        amount = findViewById(R.id.amount);
        submitBtn = findViewById(R.id.submitNowBtn);
        notNowBtn = findViewById(R.id.notNowBtn);
        saveWallet = findViewById(R.id.saveWallet);
        checkBox = findViewById(R.id.checkBox);
        currencyTv = findViewById(R.id.currencyTv);
    }

    private void initAction() {

        // A service that already has a phone prefills it and hides the save-wallet row, matching
        // getAllParam, which then forces is_save to 0 whatever the checkbox says.
        if (paymentService.getPhone() != null && !paymentService.getPhone().equals("")) {
            phoneNumber.setText(paymentService.getPhone());
            checkBox.setVisibility(View.GONE);
        }

        // With two or more wallets the first one is dropped, e.g. [A, B, C] becomes [B, C]; a
        // single wallet is kept.
        if (!walletsList.isEmpty() && walletsList.size() > 1)
            walletsList.remove(0);

        // Index 0 of the spinner is a prompt, so spinner position n matches wallet n-1.
        List<String> currencyList = new ArrayList<>();
        currencyList.add(mActivity.getString(R.string.please_select_wallets));
        // The label shows the currency of the first wallet left after that removal, not the
        // spinner's current selection.
        currencyTv.setText(walletsList.get(0).getCurrency());
        for (Wallets w : walletsList) {
            currencyList.add(w.getCurrency());
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, currencyList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        notNowBtn.setOnClickListener(v -> {
            onPaymentCallback.onPaymentFinish();
            dismiss();
        });

        submitBtn.setOnClickListener(v -> {
            // The checks run in order, so with both fields empty only the amount toast shows; text
            // is compared raw, so a lone space counts as input.
            if (amount.getText().toString().equals("")) {
                Toast.makeText(mActivity, mActivity.getString(R.string.please_enter_amount), Toast.LENGTH_SHORT).show();
            } else if (phoneNumber.getText().toString().equals("")) {
                Toast.makeText(mActivity, mActivity.getString(R.string.please_input_your_phone_email), Toast.LENGTH_SHORT).show();
            } else {
                onPaymentCallback.onPaymentStart(getAllParam());
                // A failed check above only shows its toast and keeps the dialog and its input.
                dismiss();
            }
        });
    }

    private HashMap<String, Object> getAllParam() {
        HashMap<String, Object> mapParameters = new HashMap<>();
        mapParameters.put("psp_id", paymentService.getId());
        mapParameters.put("phone", phoneNumber.getText().toString());
        mapParameters.put("amount", amount.getText().toString());

        // is_save is first set to 1 or 0 from the checkbox, then overwritten with 0 when the
        // service has a phone, because HashMap.put replaces the earlier value.
        if (saveWallet.isChecked())
            mapParameters.put("is_save", 1);
        else
            mapParameters.put("is_save", 0);

        if (paymentService.getPhone() != null && !paymentService.getPhone().equals(""))
            mapParameters.put("is_save", 0);

        // The wallet chosen in the spinner (position n is wallet n-1); the first wallet while the
        // prompt is still selected.
        mapParameters.put("wallet_id", walletsList.get(Math.max(spinner.getSelectedItemPosition() - 1, 0)).getWalletId());
        // The country code is read from the static field on BaseActivity at the moment of submit.
        mapParameters.put("code", BaseActivity.countryCode);

        return mapParameters;
    }

    /**
     * Implemented by the caller: onPaymentStart gets the parameters only after both checks pass,
     * and onPaymentFinish is called only from Not now.
     */
    public interface OnPaymentCallback {
        void onPaymentStart(HashMap<String, Object> mapParameters);

        void onPaymentFinish();
    }


}
