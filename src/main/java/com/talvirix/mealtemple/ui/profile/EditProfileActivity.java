/*
 * Fills a profile form from the serializable "user" extra and saves the edits through
 * ProfileWs.updateProfiles. Saving is allowed only while the country picker still matches the
 * inherited countryCode. If the server asks for verification, ConfirmSmsActivity is opened, and an
 * OK result there finishes this screen with RESULT_OK. Otherwise a confirmation dialog returns
 * RESULT_OK with the sent map and the returned user. Both the back button and system back go
 * through a Discard/Update dialog.
 */
package com.talvirix.mealtemple.ui.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.request.ProfileWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class EditProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Built by saveProfile and also installed as MockupData's sign-up map. ConfirmSmsActivity's
     * verifyCode reads its email, phone, user_type and phone_code, and the same map is returned to
     * the caller as "datauser".
     */
    HashMap<String, Object> userData = new HashMap<>();
    private CountryCodePicker countryCodePicker;
    /**
     * National part of the loaded phone number, or null when the user had none; it is written to
     * MockupData.LOGIN_PHONE when an update succeeds.
     */
    private String phoneText;
    EditText firstNameEt, lastNameEt, phoneNumberEt, emailEt;
    Spinner genderSpinner;
    private String genderSp;
    private User user;
    private final int REQUEST_CODE_EDIT_PROFILE = 5678;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.save_profile).setOnClickListener(this);
        countryCodePicker = findViewById(R.id.ccp);
        // The picker starts on the inherited countryCode, the same value onClick compares against
        // before saving.
        countryCodePicker.setDefaultCountryUsingNameCodeAndApply(countryCode);
        firstNameEt = findViewById(R.id.first_name);
        lastNameEt = findViewById(R.id.last_name);
        genderSpinner = findViewById(R.id.gender);
        phoneNumberEt = findViewById(R.id.phone_number);
        emailEt = findViewById(R.id.email_address);
        progressBar = findViewById(R.id.progressBar);

        // Index 0 is the hint entry; index 1 is female and index 2 is male, which saveProfile relies
        // on.
        final List<String> genderList = new ArrayList<>();
        genderList.add(getString(R.string.select_gender));
        genderList.add(getString(R.string.female));
        genderList.add(getString(R.string.male));

        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, genderList) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v.findViewById(android.R.id.text1))
                        .setTypeface(ResourcesCompat.getFont(EditProfileActivity.this, R.font.montserrat_medium_body));
                return v;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v.findViewById(android.R.id.text1))
                        .setTypeface(ResourcesCompat.getFont(EditProfileActivity.this, R.font.montserrat_medium_body));
                return v;
            }
        };

        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The hint entry at position 0 maps to an empty string.
                genderSp = position == 0 ? "" : genderList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (getIntent() != null && getIntent().hasExtra("user")) {
            user = (User) getIntent().getSerializableExtra("user");
            if (user == null) return;

            // "Guest" is shown only when both names are null; if only the first name is null, the
            // field is set from null.
            firstNameEt.setText((user.getFirstName() == null && user.getLastName() == null) ? getString(R.string.guest) : user.getFirstName());
            lastNameEt.setText(user.getLastName());

            if (user.getGender() != null) {
                // Any non-null value other than "FEMALE", compared without case, selects index 2,
                // so "other" shows as male.
                int result = user.getGender().equalsIgnoreCase("FEMALE") ? 1 : 2;
                genderSpinner.setSelection(result);
                genderSp = (String) genderSpinner.getItemAtPosition(result);
            }

            if (user.getEmail() != null) {
                emailEt.setEnabled(false);
            }

            if (user.getPhoneNumber() == null || user.getPhoneNumber().isEmpty()) {
                countryCodePicker.setVisibility(View.VISIBLE);
            } else {
                phoneText = user.getPhoneNumber();
                // The stored number is split at its first space. For example, "855 12 345 678"
                // gives the token "855" for the picker, the rest " 12 345 678", and "12345678"
                // once whitespace is removed. A first token that is not an integer makes parseInt
                // throw.
                String firstWord = new StringTokenizer(phoneText).nextToken();
                countryCodePicker.setCountryForPhoneCode(Integer.parseInt(firstWord));
                phoneText = phoneText.trim().substring(firstWord.length());
                phoneText = phoneText.replaceAll("\\s+", "");
                phoneNumberEt.setText(phoneText);
                if (user.getPhoneNumber() != null && user.getEmail() != null) {
                    emailEt.setEnabled(false);
                }
            }

            // Runs for every loaded user, whether or not the field was disabled above.
            emailEt.setText(user.getEmail());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            Util.hideSoftKeyboard(v);
            popupMessage(getResources().getString(R.string.edit_profile_address), this);
        } else if (v.getId() == R.id.save_profile) {
            // The progress bar is shown before the country check. The save runs only when the
            // picker's name code equals countryCode, ignoring case; otherwise an error popup
            // appears.
            progressBar.setVisibility(View.VISIBLE);
            if (countryCodePicker.getSelectedCountryNameCode().equalsIgnoreCase(countryCode)) {
                Util.hideSoftKeyboard(v);
                saveProfile();
            } else {
                Util.popupMessage(getString(R.string.error), getString(R.string.you_can_not_edit_another_country_phone), EditProfileActivity.this);
            }
        }
    }

    private void saveProfile() {
        if (user != null) {
            // An empty phone field stops the save with a popup, and no request is sent.
            if (phoneNumberEt.getText().toString().trim().isEmpty()) {
                Util.popupMessage(null, "Please input your phone number.", this);
            } else {
                userData.put("phone", formatPhone(phoneNumberEt.getText().toString().trim()));
                userData.put("phone_code", countryCodePicker.getFullNumber());
                userData.put("code", countryCodePicker.getSelectedCountryNameCode());
                userData.put("email", emailEt.getText().toString());
                // "Guest" is sent only when both raw fields are exactly empty; whitespace-only
                // names trim to "" instead.
                userData.put("firstname", firstNameEt.getText().toString().equals("") && lastNameEt.getText().toString().equals("") ? "Guest"
                        : firstNameEt.getText().toString().trim());
                userData.put("lastname", lastNameEt.getText().toString().trim());
                // Every position other than 1, including the hint at 0, sends "MALE".
                userData.put("gender", genderSpinner.getSelectedItemPosition() == 1 ? "FEMALE" : "MALE");
                userData.put("shipping_address", user.getShipping_address() != null ? user.getShipping_address() : "");
                userData.put("image", user.getUrl_Image()); // get image
                userData.put("user_type", "USER_ANDROID");
                // This replaces the shared sign-up map before the request, so a following
                // verification reads these values.
                MockupData.setAccountSignUp(userData);
                new ProfileWs().updateProfiles(this, userData, profileViewAndUpdate);
            }
        } else {
            Util.popupMessage(null, getString(R.string.invalid), this);
        }
    }

    /**
     * Numbers shorter than 8 characters return unchanged. Otherwise a leading copy of the picker's
     * full number is stripped, and if fewer than 8 characters remain, the raw field text is used
     * instead. For example, with full number "855", "85512345678" becomes "12345678", but
     * "85512345" would shrink to "12345" and so falls back to "85512345".
     */
    private String formatPhone(String phone) {
        if (phone.length() < 8 || phoneNumberEt.getText().toString().equals(" ") || phoneNumberEt.getText().toString().isEmpty()) {
            return phone;
        }

        //strip a phone code typed again at the start of the number
        if (phone.substring(0, countryCodePicker.getFullNumber().length()).contentEquals(countryCodePicker.getFullNumber())) {
            phone = phone.substring(countryCodePicker.getFullNumber().length());
        }

        if (phone.length() < 8) {
            phone = phoneNumberEt.getText().toString();
        }

        return phone;
    }

    /**
     * Discard closes without saving; Update runs the save button's own check and save.
     */
    private void popupMessage(String message, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setNegativeButton(String.format(Locale.US, "%s", activity.getString(R.string.discard)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton(String.format(Locale.US, "%s", activity.getString(R.string.update)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                findViewById(R.id.save_profile).performClick();
            }
        });
        builder.show();
    }

    /**
     * System back also opens the Discard/Update dialog instead of closing; only Discard or a
     * successful save leaves the screen.
     */
    @Override
    public void onBackPressed() {
        popupMessage(getResources().getString(R.string.edit_profile_address), this);
    }

    private ProfileWs.ProfileViewAndUpdate profileViewAndUpdate = new ProfileWs.ProfileViewAndUpdate() {
        // Left empty because this screen only sends updates.
        @Override
        public void onLoadProfileSuccess(User user) {
        }

        @Override
        public void onError(String error) {
            progressBar.setVisibility(View.GONE);
            Util.popupMessage(null, error, EditProfileActivity.this);
        }

        @Override
        public void onUpdateProfilesSuccess(boolean needVerification, final User user) {
            progressBar.setVisibility(View.GONE);
            // Set before branching to the phone loaded at start; the no-verification path
            // overwrites it when OK is tapped.
            MockupData.LOGIN_PHONE = phoneText;
            if (needVerification) {
                Intent register = new Intent(EditProfileActivity.this, ConfirmSmsActivity.class);
                register.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The result comes back in onActivityResult under this request code.
                startActivityForResult(register, REQUEST_CODE_EDIT_PROFILE);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this, R.style.DialogTheme);
                builder.setMessage(getString(R.string.updated));
                builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!phoneNumberEt.getText().toString().isEmpty()) {
                            // Built from the picker's default code with a plus, a space, then the
                            // typed number.
                            MockupData.LOGIN_PHONE = countryCodePicker.getDefaultCountryCodeWithPlus() + " " + phoneNumberEt.getText().toString();
                        }
                        // The names are joined with no space between them, unlike the value
                        // ConfirmSmsActivity builds.
                        MockupData.USER_NAME = firstNameEt.getText().toString() + lastNameEt.getText().toString();
                        Intent intent = new Intent();
                        // Returns the map that was sent and the server's user to the caller.
                        intent.putExtra("datauser", userData);
                        intent.putExtra("user", user);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                AlertDialog a = builder.create();
                // Tapping outside cannot dismiss the dialog, so OK is the path that sets the
                // result.
                a.setCanceledOnTouchOutside(false);
                // The dialog is skipped if the activity is already finishing, so it is not shown
                // on a closing window.
                if (!isFinishing()) {
                    a.show();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK from verification closes this screen, with no data extras; a cancelled
        // verification leaves the form open.
        if (requestCode == REQUEST_CODE_EDIT_PROFILE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
