/*
 * Collects either a phone number, with a country chosen in CountryCodePicker, or an email address,
 * and asks the server through SignUpWs to start a password reset. A text toggle swaps which input
 * is visible and clears the hidden one, so normally only one field holds text. On success the user
 * goes to ConfirmSmsActivity for a result, and only a RESULT_OK answer from it leads to
 * NewPasswordActivity.
 */
package com.talvirix.mealtemple.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.request.SignUpWs;
import com.talvirix.mealtemple.ui.BaseActivity;

import java.util.HashMap;

public class ForgotPasswordActivity extends BaseActivity {
    private CountryCodePicker ccp;
    private SignUpWs.RequestServer requestServer;
    private EditText editTextEmail, editTextPhone;
    private Button btnRest;
    /**
     * countryCode is copied from the static BaseActivity.countryCode when the activity is created
     * and is sent as "code". inputType starts as EMAIL, which in the toggle below marks the state
     * where the phone field is shown.
     */
    private String countryCode = BaseActivity.countryCode, userType = "USER_ANDROID", action = null, EMAIL = "Use your Email Address", PHONE = "Use your Phone Number", inputType = EMAIL;
    private ImageButton btnBack;
    /**
     * Static, so it outlives this activity instance; it is set to true after a successful request
     * and is not reset here.
     */
    public static boolean isDidLogin;
    private View progressBar;
    private final int REQUEST_CODE_CONFIRM_SMS = 456;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        ccp = findViewById(R.id.ccp);
        editTextEmail = findViewById(R.id.txtEmail);
        // Hides the email box so the screen opens in phone mode, matching the EMAIL tag and the
        // use-your-email label set below.
        findViewById(R.id.email_border).setVisibility(View.GONE);
        editTextPhone = findViewById(R.id.txtPhoneNumber);
        btnRest = findViewById(R.id.btnRest);
        btnBack = findViewById(R.id.btnBackLogin);
        progressBar = findViewById(R.id.progressBar);

        ccp.setDefaultCountryUsingNameCodeAndApply(BaseActivity.countryCode);

        final TextView changeSwitch = findViewById(R.id.btnChange);
        changeSwitch.setTag(inputType);
        changeSwitch.setText(getString(R.string.use_your_email));
        changeSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every toggle wipes the email and phone values kept in MockupData, whichever way
                // it switches.
                MockupData.EMAIL = "";
                MockupData.LOGIN_PHONE = "";
                // The tag holds the mode to switch away from. A PHONE tag means the email box is
                // showing, so this branch brings back the phone box and country picker and clears
                // the email text. The else branch does the reverse.
                if(changeSwitch.getTag().equals(PHONE)) {
                    inputType = EMAIL;
                    findViewById(R.id.email_border).setVisibility(View.GONE);
                    findViewById(R.id.phone_border).setVisibility(View.VISIBLE);
                    ccp.setVisibility(View.VISIBLE);
                    editTextEmail.getText().clear();
                    changeSwitch.setText(getString(R.string.use_your_email));
                }else{
                    inputType = PHONE;
                    findViewById(R.id.phone_border).setVisibility(View.GONE);
                    ccp.setVisibility(View.GONE);
                    findViewById(R.id.email_border).setVisibility(View.VISIBLE);
                    editTextPhone.getText().clear();
                    changeSwitch.setText(getString(R.string.use_your_phone));
                }
                v.setTag(inputType);
            }
        });


        btnRest.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                progressBar.setVisibility(View.VISIBLE);
                // Each tap disables the button for 500 ms, so a second tap in that window is
                // ignored. The button re-enables on schedule even when the check below fails.
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 500);

                // Rejects the tap only when both fields are empty, hiding the progress bar it just
                // showed before returning.
                if(editTextPhone.getText().toString().isEmpty() && editTextEmail.getText().toString().isEmpty()){
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(ForgotPasswordActivity.this, R.string.please_input_your_phone_email, Toast.LENGTH_LONG).show();
                    return;
                }

                forgetPass();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void forgetPass() {
        HashMap<String, Object> params = new HashMap<>();

            // Phone takes precedence when both fields hold text.
            if (!editTextPhone.getText().toString().isEmpty()) {
                params.put("phone", editTextPhone.getText().toString().trim());
                params.put("phone_code", ccp.getFullNumber());
            } else if (!editTextEmail.getText().toString().isEmpty()) {
                params.put("email", editTextEmail.getText().toString().trim());
            }

        params.put("code", countryCode);
        params.put("user_type", userType);
        params.put("function", "Customer");
        MockupData.setAccountSignUp(params);

        requestServer = new SignUpWs.RequestServer() {
            @Override
            public void onRequestSuccess() {
                // Each callback hides the progress bar shown by the click handler. A failure shows
                // the server message as a short toast.
                progressBar.setVisibility(View.GONE);
                isDidLogin = true;
                final Intent intent = new Intent(ForgotPasswordActivity.this, ConfirmSmsActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_SMS);
            }

            @Override
            public void onRequestFailed(String msg) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestToken(String token, int id, User item) {

            }
        };
        new SignUpWs().forgetAccountPassword(params, requestServer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful SMS confirmation moves on; this activity is not finished, so it stays
        // below NewPasswordActivity.
        if(requestCode == REQUEST_CODE_CONFIRM_SMS && resultCode == Activity.RESULT_OK){
            startActivity(new Intent(this, NewPasswordActivity.class));
        }
    }
}
