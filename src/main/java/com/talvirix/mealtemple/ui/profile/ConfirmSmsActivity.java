/*
 * Takes a 6-character code and either verifies an account or, when started with a "forgotPINParam"
 * map, resets the user's PIN. Verification merges details from MockupData's shared sign-up map
 * into postVerifyCode and sends them through SignUpWs.verifyAccountCode. The shared requestServer
 * callback then stores the token and ids, registers the messaging token, and finishes with
 * RESULT_OK. PIN reset adds the code to the intent's map and sends it through
 * PaymentWs.setUserPin. Typing the sixth character submits automatically, and the button does the
 * same after a length check. A 30-second countdown keeps the resend link disabled between code
 * requests.
 */
package com.talvirix.mealtemple.ui.profile;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.poovam.pinedittextfield.SquarePinField;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.request.PaymentWs;
import com.talvirix.mealtemple.api.request.SignUpWs;
import com.talvirix.mealtemple.fcm.MyFirebaseMessagingService;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.util.Util;

import java.util.HashMap;
import java.util.Locale;

public class ConfirmSmsActivity extends BaseActivity {
    private SquarePinField pin;
    private View progressBar;
    private String action = null;
    /**
     * Request body. In reset mode it is replaced by the intent's map; in verify mode the same map
     * is refilled on each attempt, so repeated attempts overwrite the same keys.
     */
    private HashMap<String, Object> postVerifyCode = new HashMap<>();
    /**
     * True only when started with "forgotPINParam"; it selects changePIN over verifyCode on both
     * submit paths.
     */
    private boolean isChangePIN = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_sms);
        pin = findViewById(R.id.squareField);
        progressBar = findViewById(R.id.progressBar);
        if (getIntent() != null && getIntent().hasExtra("action")) {
            action = getIntent().getStringExtra("action");
        }
        if (getIntent() != null && getIntent().hasExtra("phoneEmail")) {
            // Replaces the shared sign-up map, which verifyCode and the resend handler read later.
            MockupData.setAccountSignUp((HashMap<String, Object>) getIntent().getSerializableExtra("phoneEmail"));
        }

        if (getIntent() != null && getIntent().hasExtra("forgotPINParam")) {
            isChangePIN = true;

            // The resend link is hidden in PIN-reset mode, though countTime below still runs on
            // it.
            findViewById(R.id.countTime).setVisibility(View.GONE);

            postVerifyCode = (HashMap<String, Object>) getIntent().getSerializableExtra("forgotPINParam");
        }

        pin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Fires on any edit that leaves exactly 6 characters, so deleting and retyping the
                // last digit submits again.
                if (s.length() == 6) {
                    Util.hideSoftKeyboard(findViewById(R.id.squareField));

                    if (!isChangePIN) {
                        verifyCode();
                    } else {
                        postVerifyCode.put("reset_pin_code", s.toString());
                        changePIN();
                    }
                }
            }
        });
        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.GONE);
                // Like the auto-send, the button verifies the account or, in PIN-reset mode, resets
                // the PIN, and only once the code has exactly 6 characters.
                if (pin.getText() == null || pin.getText().toString().isEmpty() || pin.length() != 6) {
                    Toast.makeText(getApplicationContext(), getString(R.string.invalid_code), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!isChangePIN) {
                    verifyCode();
                } else {
                    postVerifyCode.put("reset_pin_code", pin.getText().toString());
                    changePIN();
                }
            }
        });

        findViewById(R.id.btnBackConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Starts the first countdown as the screen opens, so resend stays disabled for the first
        // 30 seconds.
        countTime();

        findViewById(R.id.countTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A 100 ms disable drops repeat taps; the new countdown's ticks then keep the link
                // disabled until it finishes.
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 100);

                countTime();

                // This mutates the shared sign-up map itself, so the "function" key persists for
                // later reads of it.
                MockupData.getAccountSignUp().put("function", "Customer");

                // The resend uses the same requestServer callback, so a failure shows the error
                // popup and onRequestSuccess does nothing.
                new SignUpWs().forgetAccountPassword(MockupData.getAccountSignUp(), requestServer);
            }
        });
    }

    /**
     * Sends the intent's map plus "reset_pin_code" to setUserPin. On success it returns RESULT_OK
     * and closes, ignoring the message and id; on error it only shows a toast, so the user can
     * retype.
     */
    private void changePIN() {
        PaymentWs paymentWs = new PaymentWs();
        paymentWs.setUserPin(this, postVerifyCode, new PaymentWs.onTopUpWalletsCallBack() {
            @Override
            public void onSuccess(String msg, int id) {
                progressBar.setVisibility(View.GONE);
                setResult(RESULT_OK);
                finish();
                Toast.makeText(ConfirmSmsActivity.this, "success", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String errorMsg) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ConfirmSmsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Counts 30000 ms in 1000 ms ticks. The label shows whole seconds by integer division, so
     * 29,400 ms left shows 29. onFinish re-enables the link with the resend label.
     */
    private void countTime() {
        final TextView countTime = findViewById(R.id.countTime);
        new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {

                countTime.setText(String.format(
                        Locale.US,
                        "%s: %d",
                        getString(R.string.resend_in),
                        millisUntilFinished / 1000));

                countTime.setEnabled(false);
            }

            public void onFinish() {
                countTime.setText(R.string.resend);
                countTime.setEnabled(true);
            }

        }.start();
    }

    /**
     * Email and phone are copied only when the shared map has them, while user_type and phone_code
     * are always put, as null when absent. "code" takes the inherited countryCode.
     */
    private void verifyCode() {
        HashMap<String, Object> accountSignUp = MockupData.getAccountSignUp();
        if (accountSignUp.containsKey("email")) {
            postVerifyCode.put("email", accountSignUp.get("email"));
        }

        if (accountSignUp.containsKey("phone")) {
            postVerifyCode.put("phone", accountSignUp.get("phone"));
        }

        // The typed code goes under "pin_code" here, unlike "reset_pin_code" in reset mode.
        postVerifyCode.put("pin_code", pin.getText().toString());
        postVerifyCode.put("user_type", accountSignUp.get("user_type"));
        postVerifyCode.put("phone_code", accountSignUp.get("phone_code"));
        postVerifyCode.put("code", countryCode);
        new SignUpWs().verifyAccountCode(postVerifyCode, requestServer);
    }

    /**
     * Shared by verifyCode and the resend request; only onRequestToken completes the screen.
     */
    private SignUpWs.RequestServer requestServer = new SignUpWs.RequestServer() {
        @Override
        public void onRequestSuccess() {

        }

        @Override
        public void onRequestFailed(String error) {
            progressBar.setVisibility(View.GONE);
            Util.popupMessage(getString(R.string.error), error, ConfirmSmsActivity.this);
        }

        @Override
        public void onRequestToken(String token, int refId, User user) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
            // MockupData's globals change only when the user has the values; the display name
            // needs both first and last name.
            if (user.getPhoneNumber() != null) {
                MockupData.LOGIN_PHONE = user.getPhoneNumber();
            }
            if (user.getFirstName() != null && user.getLastName() != null) {
                MockupData.USER_NAME = user.getFirstName() + " " + user.getLastName();
            }

            // The token, the numeric user id as a string and the global id are persisted under
            // fixed keys.
            Util.saveString("token", token, ConfirmSmsActivity.this);
            Util.saveString("user_id", String.valueOf(refId), ConfirmSmsActivity.this);
            Util.saveString("global_id", user.getGlobalId(), ConfirmSmsActivity.this);

            // Runs after the saves above and passes the stored "fToken" value.
            MyFirebaseMessagingService.sendRegistrationToServer(Util.getString("fToken", ConfirmSmsActivity.this), ConfirmSmsActivity.this);
            // RESULT_OK lets a caller such as EditProfileActivity finish in turn.
            setResult(RESULT_OK);
            finish();
        }
    };
}
