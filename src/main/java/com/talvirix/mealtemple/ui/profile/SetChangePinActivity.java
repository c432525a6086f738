/*
 * Lets a user set a first PIN, change an existing one, or reset a forgotten one. initData picks
 * the mode from the launching intent: a "user" extra means set or change (change when isConfirmPin
 * is true), and a "forgotUser" extra means reset. Set and change send the typed PINs straight to
 * PaymentWs.setUserPin and finish with status true on success. Reset goes through a confirm
 * dialog, a local match check, an SMS request through SignUpWs and then ConfirmSmsActivity
 * carrying the new PIN. The forgot-PIN button reopens this same class in reset mode, and
 * onActivityResult closes the outer instance once the inner one reports success.
 */
package com.talvirix.mealtemple.ui.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.request.PaymentWs;
import com.talvirix.mealtemple.api.request.SignUpWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.util.Util;

import java.util.HashMap;
import java.util.StringTokenizer;

public class SetChangePinActivity extends BaseActivity {
    private MaterialButton btnConfirm;
    private EditText pinEt1, pinEt2, oldPinEt;
    private TextView btnForgotPin, title, txtForgotPin;
    private ImageView backButton,imgChangePin;
    private boolean isForgotPin = false;
    private User user;
    private View progress_loading;
    private CountryCodePicker countryCodePicker;
    /**
     * Request codes that onActivityResult tells apart; only their being distinct matters.
     */
    private final int REQUEST_EDIT_PROFILE = 2341, REQUEST_VERIFY_SMS = 2321, REQUEST_FORGOT_PIN = 324;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pin);
        // initView must run first, because initData and initAction both use the views it looks up.
        initView();
        initData();
        initAction();
    }

    private void initView() {
        pinEt1 = findViewById(R.id.pinEt1);
        pinEt2 = findViewById(R.id.pinEt2);
        btnConfirm = findViewById(R.id.btnConfirm);
        oldPinEt = findViewById(R.id.oldPinEt);
        backButton = findViewById(R.id.backButton);
        title = findViewById(R.id.title);
        btnForgotPin = findViewById(R.id.btnForgotPin);
        progress_loading = findViewById(R.id.progress_loading);
        txtForgotPin = findViewById(R.id.txtForgotPin);
        imgChangePin=findViewById(R.id.imgChangePin);
    }

    private void initData() {
        // With neither extra, user stays null, the layout's default texts remain and isForgotPin
        // stays false, so confirm takes the set/change path.
        if (getIntent() != null && getIntent().hasExtra("user")) {
            user = (User) getIntent().getSerializableExtra("user");
            // An existing PIN keeps the old-PIN field and the forgot button visible; without one
            // both are hidden, since there is nothing to verify or recover.
            if (user != null && user.isConfirmPin()) {
                title.setText(R.string.change_pin);
            } else {
                oldPinEt.setVisibility(View.GONE);
                title.setText(R.string.set_pin);
                btnForgotPin.setVisibility(View.GONE);
            }
            isForgotPin = false;
        } else if (getIntent() != null && getIntent().hasExtra("forgotUser")) {
            user = (User) getIntent().getSerializableExtra("forgotUser");
            imgChangePin.setVisibility(View.VISIBLE);
            txtForgotPin.setText(R.string.please_input_uour_new_pin);
            oldPinEt.setVisibility(View.GONE);
            isForgotPin = true;
            title.setText(R.string.reset_pin);
            pinEt1.setHint(R.string.input_new_pin);
            pinEt2.setHint(R.string.input_confirm_new_pin);
            btnForgotPin.setVisibility(View.GONE);
        }
    }

    private void initAction() {
        // A picker built in code and never shown, used only in forgotPinParam to turn the numeric
        // dialing prefix into a full code.
        countryCodePicker = new CountryCodePicker(this);
        btnConfirm.setOnClickListener(view -> {
            HashMap<String, Object> map = new HashMap<>();
            // Set/change path: the fields go out as typed with no local check, and an error
            // message returned through onError is shown in a popup while the screen stays open.
            if (!isForgotPin) {
                progress_loading.setVisibility(View.VISIBLE);
                // The old PIN is sent only when the user already has one, which matches the
                // old-PIN field being visible.
                if (user != null && user.isConfirmPin() && !isForgotPin) {
                    map.put("old_pin_password", oldPinEt.getText().toString());
                }
                map.put("pin_password", pinEt1.getText().toString());
                map.put("pin_password_confirm", pinEt2.getText().toString());
                new PaymentWs().setUserPin(SetChangePinActivity.this, map, onTopUpWalletsCallBack);
            } else {
                popMakeSureSendSMS();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("status", false);
                // The caller gets an OK result and must read "status" to know that nothing changed.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        btnForgotPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored phone number is needed to receive the reset SMS; without one the user
                // is offered the profile editor instead.
                if (!(user.getPhoneNumber() == null || user.getPhoneNumber().equals(""))) {
                    // Starts a second instance of this activity in reset mode; its result decides
                    // in onActivityResult whether this one closes too.
                    Intent intent = new Intent(SetChangePinActivity.this, SetChangePinActivity.class);
                    intent.putExtra("forgotUser", user);
                    startActivityForResult(intent, REQUEST_FORGOT_PIN);
                } else {
                    popupMessageUpdatePhone(getString(R.string.error), SetChangePinActivity.this);
                }

            }
        });
    }

    /**
     * Splits the stored phone number at the first whitespace: the first token is the dialing
     * prefix and the rest is the local number with all spaces removed. For "855 12 345 678",
     * firstWord is "855", the picker is set to code 855 and phone becomes "12345678". The number
     * must begin with a numeric token, because parseInt is applied to it.
     */
    private void forgotPinParam() {
        HashMap<String, Object> map = new HashMap<>();
        String phoneNumber = user.getPhoneNumber();
        StringTokenizer tokens = new StringTokenizer(phoneNumber);
        String firstWord = tokens.nextToken();
        countryCodePicker.setCountryForPhoneCode(Integer.parseInt(firstWord));

        map.put("phone", phoneNumber.trim().substring(firstWord.length()).replaceAll("\\s+", ""));
        map.put("phone_code", countryCodePicker.getFullNumberWithPlus());
        // countryCode is the shared value inherited from BaseActivity, not the picker's country.
        map.put("code", countryCode);
        map.put("user_type", "USER_ANDROID");
        map.put("function", "Customer");

        new SignUpWs().forgetAccountPassword(map, requestServer);
    }

    /**
     * Shows the number the SMS will go to; only the OK button continues, and only when both PINs
     * are non-empty and equal.
     */
    private void popMakeSureSendSMS() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        String message = String.format("%s : %s", getString(R.string.we_will_send_sms_to_verify_with_this_phone), user.getPhoneNumber());
        builder.setMessage(message);

        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (pinEt1.getText().toString().equals(pinEt2.getText().toString())
                        && !pinEt1.getText().toString().equals("") && !pinEt2.getText().toString().equals("")) { // validate pin
                    progress_loading.setVisibility(View.VISIBLE);
                    forgotPinParam();
                } else {
                    progress_loading.setVisibility(View.GONE);
                    Util.popupMessage(getString(R.string.error), getString(R.string.pin_code_are_incorrect), SetChangePinActivity.this);
                }
            }
        });
        builder.show();
    }

    /**
     * Runs after the SMS request succeeds; the PIN pair is read from the fields at this moment and
     * handed to ConfirmSmsActivity under "forgotPINParam".
     */
    private final SignUpWs.RequestServer requestServer = new SignUpWs.RequestServer() {
        @Override
        public void onRequestSuccess() {
            progress_loading.setVisibility(View.GONE);
            HashMap<String, Object> map = new HashMap<>();
            map.put("pin_password", pinEt1.getText().toString());
            map.put("pin_password_confirm", pinEt2.getText().toString());
            Intent intent = new Intent(SetChangePinActivity.this, ConfirmSmsActivity.class);
            intent.putExtra("forgotPINParam", map);
            startActivityForResult(intent, REQUEST_VERIFY_SMS);
        }

        @Override
        public void onRequestFailed(String message) {
            progress_loading.setVisibility(View.GONE);
            Toast.makeText(SetChangePinActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestToken(String token, int id, User requestUser) {

        }
    };

    /**
     * Shown when the user has no phone number; OK opens EditProfileActivity with the current user,
     * and the edited user comes back through onActivityResult.
     */
    private void popupMessageUpdatePhone(String title, final Activity activity) {
        Util.firebaseAnalytics(this, "error_message", "user_information_missing");
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(R.string.you_miss_data);
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int paramInt) {
                Intent intent = new Intent(SetChangePinActivity.this, EditProfileActivity.class);
                intent.putExtra("user", user);
                startActivityForResult(intent, REQUEST_EDIT_PROFILE);

            }
        });
        builder.show();
    }

    /**
     * Result of setUserPin: success reports status true to the caller and closes, while an error
     * keeps the screen open so the PINs can be retyped.
     */
    private final PaymentWs.onTopUpWalletsCallBack onTopUpWalletsCallBack = new PaymentWs.onTopUpWalletsCallBack() {
        @Override
        public void onSuccess(String msg, int id) {
            progress_loading.setVisibility(View.GONE);
            Toast.makeText(SetChangePinActivity.this, msg, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("status", true);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onError(String message) {
            progress_loading.setVisibility(View.GONE);
            Util.popupMessage(getString(R.string.error), message, SetChangePinActivity.this);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Replaces the held user with the edited copy, so the next tap on the forgot button sees
        // the new phone number.
        if (requestCode == REQUEST_EDIT_PROFILE && resultCode == RESULT_OK) {
            if (data != null)
                user = (User) data.getSerializableExtra("user");
        } else if ((requestCode == REQUEST_VERIFY_SMS && resultCode == RESULT_OK) || (requestCode == REQUEST_FORGOT_PIN && resultCode == RESULT_OK
                && (data == null || data.getBooleanExtra("status", true)))) {
            // Closes with OK after SMS verification succeeds, or after a nested reset screen
            // returns OK with status true or with no data; a nested screen left by back carries
            // status false and keeps this one open.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is reported the same way as the back button: an OK result with status false.
        Intent intent = new Intent();
        intent.putExtra("status", false);
        setResult(RESULT_OK, intent);
        finish();
    }
}
