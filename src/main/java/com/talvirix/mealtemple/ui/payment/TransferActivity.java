/*
 * Collects a transfer amount and a recipient, gets a PIN from PasswordConfirmActivity, then sends
 * a signed transfer request through TransferWs. The recipient comes from a QR-code JSON extra, or,
 * with the "transfer" extra, from looking up a typed account id through ScanMeWs. onClick
 * validates the amount and opens the PIN screen, directly or after the lookup. onActivityResult
 * stores the PIN and calls doTransfer. The shared password field decides whether a tap asks for a
 * PIN: null or empty means it does, and a failed transfer sets it back to empty.
 */
package com.talvirix.mealtemple.ui.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.MyQRCode;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.model.Wallets;
import com.talvirix.mealtemple.api.orangemoney.TransferWs;
import com.talvirix.mealtemple.api.request.ScanMeWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.util.RsaHelper;
import com.talvirix.mealtemple.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The pay button is the only click target registered, so onClick needs no view-id check.
 */
public class TransferActivity extends BaseActivity implements View.OnClickListener {

    private TextView txtBalance;
    private EditText amountEt;
    private EditText userIdEt;
    private View progressBar;
    private LinearLayout userIdScreen, userNameScreen;
    private User user;
    private MyQRCode myQRCode;
    /**
     * Holds the PIN returned by the confirm screen. It is reset to "" when a transfer fails or the
     * amount turns out invalid, so the next tap asks for a PIN again.
     */
    private String password;
    /**
     * Request code for the PIN screen; onActivityResult acts only on results that carry it.
     */
    private final int REQUEST_PIN_CODE = 3463;
    /**
     * True only when the "transfer" extra is present. It switches onClick to the account-id lookup
     * path.
     */
    private boolean isTransfer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        TextView txtCurrency = findViewById(R.id.currency);
        progressBar = findViewById(R.id.progress_loading);
        txtBalance = findViewById(R.id.acc_balance);
        userIdScreen = findViewById(R.id.userId);
        userNameScreen = findViewById(R.id.userName);
        userIdEt = findViewById(R.id.user_id_et);
        amountEt = findViewById(R.id.amount_et);
        // getWallet reads the first wallet of MockupData's user and returns null when there is
        // none, hence the check.
        if (getWallet() != null)
            txtCurrency.setText(getWallet().getCurrency());

        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.transfer));
        }

        // Any exception while parsing the QR JSON or reading its name shows an error popup and
        // closes the screen.
        try {
            if (getIntent() != null && (getIntent().hasExtra("qrCode"))) {

                String qrCode = getIntent().getStringExtra("qrCode");
                Gson gson = new Gson();

                myQRCode = gson.fromJson(qrCode, MyQRCode.class);
                ((TextView) findViewById(R.id.fullName)).setText(myQRCode.getFullName());
            }
        } catch (Exception e) {
            Util.popupMessageAndFinish(getString(R.string.error), getString(R.string.invalid_qr_code), this);
        }

        if (getIntent() != null && (getIntent().hasExtra("user"))) {
            user = (User) getIntent().getSerializableExtra("user");
            // Shows the balance of the first wallet in the passed user's list as label, currency
            // and balance joined by single spaces.
            txtBalance.setText(String.format("%s %s %s", getString(R.string.balance), user.getWalletsList().get(0).getCurrency(), user.getWalletsList().get(0).getBalance()));
        }
        // Hides the name panel and shows the account-id input, so the recipient is resolved later
        // by getMyQRCode.
        if (getIntent() != null && (getIntent().hasExtra("transfer"))) {
            isTransfer = true;
            userNameScreen.setVisibility(View.GONE);
            userIdScreen.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.pay).setOnClickListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Rejects empty, non-positive or unreadable amounts (a lone "." for one).
        if (amountEt.getText().toString().isEmpty() || getAmount() <= 0) {
            Util.popupMessage(getString(R.string.transfer), getString(R.string.please_enter_amount), this);
        } else {
            // Both halves need isTransfer, so this branch runs only in transfer mode while no PIN
            // is held.
            if ((isTransfer && password == null) || (isTransfer && password.equalsIgnoreCase(""))) {
                if (!userIdEt.getText().toString().equals("")) {
                    progressBar.setVisibility(View.VISIBLE);
                    getMyQRCode(userIdEt.getText().toString());
                } else {
                    Toast.makeText(this, getString(R.string.please_input_account_number), Toast.LENGTH_SHORT).show();
                }
            } else {
                // QR path: myQRCode was set in onCreate from the "qrCode" extra. The PIN screen
                // opens only while no PIN is held.
                if (password == null || password.equalsIgnoreCase("")) {
                    Intent intent = new Intent(TransferActivity.this, PasswordConfirmActivity.class);
                    intent.putExtra("userName", myQRCode.getFullName());
                    startActivityForResult(intent, REQUEST_PIN_CODE);
                }
            }
        }
    }

    /**
     * On success, the looked-up recipient replaces the myQRCode field, which doTransfer later
     * reads as receiver_id, and the PIN screen opens. On error, the server message is shown as a
     * toast and no PIN is requested.
     */
    private void getMyQRCode(final String userId) {
        new ScanMeWs().getUserById(this, userId, new ScanMeWs.ScanMeCallback() {
            @Override
            public void onSuccess(MyQRCode myQRCode, JsonObject jsonObject) {
                progressBar.setVisibility(View.GONE);
                TransferActivity.this.myQRCode = myQRCode;
                Intent intent = new Intent(TransferActivity.this, PasswordConfirmActivity.class);
                intent.putExtra("userName", myQRCode.getFullName());
                startActivityForResult(intent, REQUEST_PIN_CODE);
            }

            @Override
            public void onError(String messaage) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(TransferActivity.this, messaage, Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Returns the first wallet of MockupData's user, or null when the list is null or empty.
     */
    private Wallets getWallet() {
        User user = MockupData.getUser();
        List<Wallets> wallets = user.getWalletsList();
        if (wallets != null && wallets.size() > 0)
            return wallets.get(0);
        else
            return null;
    }

    /** The typed amount, or 0 when the text is not a number, such as a lone ".". */
    private double getAmount() {
        try {
            return Double.parseDouble(amountEt.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled PIN screen returns before anything changes, so password keeps its old value.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == REQUEST_PIN_CODE) {
            if (data != null) {
                password = data.getStringExtra("pin");
                doTransfer();
            } else {
                // An OK result without data sets an empty PIN, so no transfer starts and the next
                // tap asks again.
                password = "";
            }
        }
    }

    /**
     * Builds the request map, signs it and sends it. The result arrives in mTransferCallback.
     */
    private void doTransfer() {
        progressBar.setVisibility(View.VISIBLE);
        if (myQRCode == null) {
            return;
        }
        HashMap<String, String> hashMap = new HashMap<>();
        String strDataToSign = "";
        String serviceToDo = "confirm_pay";

        Wallets wallet = getWallet();

        String amount = amountEt.getText().toString();
        // The amount is checked again because it can be edited while the PIN screen is open.
        if (amount.isEmpty() || (getAmount() <= 0)) {
            password = "";
            progressBar.setVisibility(View.GONE);
            Util.popupMessage(getString(R.string.transfer), getString(R.string.please_enter_amount), this);
            return;
        }
        // Without a wallet, currency and wallet_id are left out of both the request and the signed
        // string.
        if (wallet != null) {
            hashMap.put("currency", Util.encodeByPublicKey(wallet.getCurrency()));
            hashMap.put("wallet_id", Util.encodeByPublicKey(String.valueOf(wallet.getWalletId())));
        }
        // Amount, receiver, PIN and wallet fields pass through Util.encodeByPublicKey. service and
        // sign_type are sent as they are.
        hashMap.put("amount", Util.encodeByPublicKey(amount));
        hashMap.put("receiver_id", Util.encodeByPublicKey(myQRCode.getAccountId()));
        hashMap.put("service", serviceToDo);
        hashMap.put("sign_type", "RSA2");
        hashMap.put("pin_code", Util.encodeByPublicKey(password));

        // Signed data: key-sorted "key=value" pairs joined by '&', without sign_type
        Map<String, String> map = new TreeMap<>(hashMap);
        // TreeMap gives the order the signature depends on, e.g.
        // amount=..&currency=..&pin_code=..&receiver_id=..&service=confirm_pay&wallet_id=..;
        // sign_type is sent but not signed.
        Iterator<String> entries = map.keySet().iterator();
        while (entries.hasNext()) {
            String key = entries.next();
            if ("sign_type".equals(key)) {
                continue;
            }
            String value = map.get(key);
            if (!strDataToSign.isEmpty()) {
                strDataToSign += "&";
            }
            strDataToSign += (key + "=" + value);
            Util.logDebug("keyOrdering", key + ":" + map.get(key));
        }
        // The stored "global_id" value goes to RsaHelper.hashRecord together with the joined
        // string.
        String token = Util.getString("global_id", this);

        String dataToSign = RsaHelper.hashRecord(strDataToSign, token);
        // sign is added only after the string is built, so it is never part of the signed data.
        hashMap.put("sign", dataToSign);
        TransferWs ws = new TransferWs();
        ws.doTransfer(this, hashMap, mTransferCallback);

        String json = new Gson().toJson(hashMap);
        Util.logDebug("dataToHash", strDataToSign);
        Util.logDebug("dataToSignFinal", dataToSign);
        Util.logDebug("hashMapToTest", json);
    }

    /**
     * Success toasts the message, returns RESULT_OK and closes the screen. Failure keeps the
     * screen open and clears password, so the next tap repeats the lookup (transfer mode) or
     * reopens the PIN screen.
     */
    private final TransferWs.TransferCallback mTransferCallback = new TransferWs.TransferCallback() {
        @Override
        public void onTransferSuccess(int status, String message) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(TransferActivity.this,
                    message, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onTransferFailed(String message) {
            progressBar.setVisibility(View.GONE);
            password = "";
            Util.popupMessage(getString(R.string.transfer), message, TransferActivity.this);
        }
    };
}
