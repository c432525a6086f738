/*
 * Collects name, phone with country and password, and sends them to SignUpWs. On success it stores
 * the same map through MockupData.setAccountSignUp and opens ConfirmSmsActivity for a result. Only
 * when that screen returns RESULT_OK does this one set isDidLogin and finish with RESULT_OK, so a
 * caller sees success only after the SMS step. An optional action extra is passed through to the
 * SMS screen unchanged.
 */
package com.talvirix.mealtemple.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.request.SignUpWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.util.Util;

import java.util.HashMap;

/**
 * Customer sign-up with phone and password. The account is created unverified; the SMS code
 * screen then verifies it and signs the user in, and this screen closes with RESULT_OK.
 */
public class SignUpActivity extends BaseActivity {
    /**
     * Request code that onActivityResult matches to recognise the SMS screen's answer.
     */
    private static final int REQUEST_CODE_CONFIRM_SMS = 790;
    /**
     * Set to true once the SMS step succeeds; it is static, so it is shared by the whole process
     * and is never reset here.
     */
    public static boolean isDidLogin;
    private EditText firstNameEt, lastNameEt, phoneEt, passwordEt;
    private CountryCodePicker ccp;
    private View progressBar;
    private String action = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        firstNameEt = findViewById(R.id.txt_first_name);
        lastNameEt = findViewById(R.id.txt_last_name);
        phoneEt = findViewById(R.id.txtPhoneNumber);
        passwordEt = findViewById(R.id.txtpassword);
        ccp = findViewById(R.id.ccp);
        progressBar = findViewById(R.id.progressBar);
        // Preselects the country in the picker from countryCode before the user edits anything.
        ccp.setDefaultCountryUsingNameCodeAndApply(countryCode);

        if (getIntent() != null && getIntent().hasExtra("action")) {
            action = getIntent().getStringExtra("action");
        }

        findViewById(R.id.btnBackSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideSoftKeyboard(v);
                finish();
            }
        });

        findViewById(R.id.btnSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideSoftKeyboard(v);
                // All four fields are required; the names and phone are tested after trimming, the
                // password as typed.
                if (firstNameEt.getText().toString().trim().isEmpty() || lastNameEt.getText().toString().trim().isEmpty()
                        || phoneEt.getText().toString().trim().isEmpty() || passwordEt.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.in_correct), Toast.LENGTH_LONG).show();
                    return;
                }
                // With no base URL no request is sent and the progress bar stays hidden, so the
                // tap does nothing further.
                if (Constant.getBaseUrl() != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    signUp();
                }
            }
        });
    }

    /**
     * The same map is kept as the sign-up data that ConfirmSmsActivity verifies and resends.
     */
    private void signUp() {
        final HashMap<String, Object> account = new HashMap<>();
        account.put("firstname", firstNameEt.getText().toString().trim());
        account.put("lastname", lastNameEt.getText().toString().trim());
        account.put("phone", phoneEt.getText().toString().trim());
        // phone_code takes the picker's full dial number and code takes its country name code,
        // alongside the local phone as typed.
        account.put("phone_code", ccp.getFullNumber());
        account.put("code", ccp.getSelectedCountryNameCode());
        account.put("password", passwordEt.getText().toString().trim());
        account.put("user_type", "USER_ANDROID");
        account.put("function", "Customer");
        new SignUpWs().signUpAccount(account, new SignUpWs.RequestServer() {
            @Override
            public void onRequestSuccess() {
                progressBar.setVisibility(View.GONE);
                // The map is stored only after the server accepts it, so the SMS screen works with
                // the account the server created.
                MockupData.setAccountSignUp(account);
                Intent intent = new Intent(SignUpActivity.this, ConfirmSmsActivity.class);
                if (action != null) {
                    intent.putExtra("action", action);
                }
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_SMS);
            }

            @Override
            public void onRequestFailed(String message) {
                // On failure the progress bar is hidden and the server's message is shown; the
                // form keeps its input for another try.
                progressBar.setVisibility(View.GONE);
                Util.popupMessage(getString(R.string.error), message, SignUpActivity.this);
            }

            @Override
            public void onRequestToken(String token, int id, User user) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SMS screen has saved the token by now.
        if (requestCode == REQUEST_CODE_CONFIRM_SMS && resultCode == RESULT_OK) {
            isDidLogin = true;
            setResult(RESULT_OK);
            finish();
        }
    }
}
