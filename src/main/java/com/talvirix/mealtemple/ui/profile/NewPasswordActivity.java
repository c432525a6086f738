/*
 * Lets the user set a new password of at least six characters and saves it through ProfileWs.
 * userData carries only "new_password", and before sending it is also stored as MockupData's
 * sign-up account. On success a new MainActivity replaces the whole task; on error a toast shows
 * and the user stays on this screen to retry.
 */
package com.talvirix.mealtemple.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.request.ProfileWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.util.Util;

import java.util.HashMap;

public class NewPasswordActivity extends BaseActivity {

    /**
     * Reused across taps; each attempt overwrites "new_password" with the current text.
     */
    private HashMap<String, Object> userData = new HashMap<>();
    private EditText txtpassword;
    private View progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);
        txtpassword = findViewById(R.id.txtpassword);
        Button btnRest = findViewById(R.id.btnRest);
        progressBar = findViewById(R.id.progressBar);
        btnRest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // Counts raw characters, spaces included, with no trimming: "12345" is rejected
                // and "123456" is accepted.
                if (txtpassword.getText().length() >= 6) {
                    Util.hideSoftKeyboard(v);
                    updatePassword();
                } else {
                    progressBar.setVisibility(View.GONE);
                    Util.popupMessage(getString(R.string.error), getString(R.string.please_new_password), NewPasswordActivity.this);
                }
            }
        });
        findViewById(R.id.btnBackLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void updatePassword() {
        userData.put("new_password", txtpassword.getText().toString());
        MockupData.setAccountSignUp(userData);
        new ProfileWs().updateProfiles(NewPasswordActivity.this, userData, new ProfileWs.ProfileViewAndUpdate() {
            @Override
            public void onLoadProfileSuccess(User user) {

            }

            @Override
            public void onUpdateProfilesSuccess(boolean isSuccess, User user) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(NewPasswordActivity.this, getString(R.string.success), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(NewPasswordActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the whole back stack, including this
                // screen, and starts a new MainActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onError(String message) {
                // The progress bar is hidden and the typed password stays in the field, so the
                // user can tap again.
                Toast.makeText(NewPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
