/*
 * Gathers the fields for a seller account and submits them through SignUpWs.accountSignUp: the
 * admin's name, phone, email and password, and the account's name, email, phone and address. The
 * address and coordinates start from the launching intent's "delivery_address" and the shared
 * BaseActivity latitude and longitude. They are replaced when MapsActivity returns a picked place.
 * dataCreateAcc builds the request map from the current field contents on each submit, and a
 * successful sign-up opens LoginActivity.
 */
package com.talvirix.mealtemple.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.request.SignUpWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.home.MapsActivity;
import com.talvirix.mealtemple.util.Util;

import java.util.HashMap;

public class SignUpToSellerActivity extends BaseActivity  implements View.OnClickListener {

    private TextInputEditText firstNameTv,lastNameTv,phoneTv,emailTv,passWordTv,confirmPassWordTv;
    private CountryCodePicker ccPhone,ccAccPhone;
    private TextInputEditText accNameTv,emailAccTv,phoneAccTv;
    private RelativeLayout addTv;
    TextView addTxt;
    private  String address;
    private double latitude,longitude;
    /**
     * Request code for MapsActivity, checked in onActivityResult.
     */
    private int REQUEST_MAP = 1256;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_to_seller);
        firstNameTv=findViewById(R.id.txt_first_name);
        lastNameTv=findViewById(R.id.txt_last_name);
        phoneTv=findViewById(R.id.txt_phone_number);
        emailTv=findViewById(R.id.user_email);
        passWordTv=findViewById(R.id.txt_password_sign_up);
        confirmPassWordTv =findViewById(R.id.txt_confirm);
        ccPhone=findViewById(R.id.ccp);
        ccAccPhone=findViewById(R.id.ccps);
        // Both phone pickers start on the shared countryCode.
        ccPhone.setDefaultCountryUsingNameCodeAndApply(countryCode);
        ccAccPhone.setDefaultCountryUsingNameCodeAndApply(countryCode);
        accNameTv=findViewById(R.id.txt_acc_name);
        emailAccTv=findViewById(R.id.acc_email);
        addTv=findViewById(R.id.txt_acc_address);
        phoneAccTv=findViewById(R.id.txt_phone_number_acc);
        addTxt =findViewById(R.id.delivery_ad);
        // Without this extra, the address text keeps the layout's default, and dataCreateAcc sends
        // that text as the address.
        if (getIntent().hasExtra("delivery_address")){
            address =getIntent().getStringExtra("delivery_address");
                addTxt.setText(address);
        }
        // The coordinates come from the shared state until the map result brings the chosen place's.
        latitude=BaseActivity.latitude;
        longitude=BaseActivity.longitude;
        dataCreateAcc();
        ImageButton imgBack =findViewById(R.id.iconBackRegister);
        Button submitBt=findViewById(R.id.submitSigUp);
        submitBt.setOnClickListener(this);
        addTv.setOnClickListener(this);
        imgBack.setOnClickListener(this);
    }
    /**
     * Success opens the login screen while this one stays on the back stack; failure shows the
     * server message in a popup with no title.
     */
    private SignUpWs.RequestServer requestServerSignUp = new SignUpWs.RequestServer() {
        @Override
        public void onRequestSuccess() {
            Intent intent = new Intent(SignUpToSellerActivity.this, LoginActivity.class);
            startActivity(intent);
        }

        @Override
        public void onRequestFailed(String message) {
            Util.popupMessage(null,message,SignUpToSellerActivity.this);
        }

        @Override
        public void onRequestToken(String access_token, int id, User user) {

        }
    };

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.submitSigUp){
            // The map is built again on every tap, so edits made after creation are included.
            new SignUpWs().accountSignUp(this,  dataCreateAcc(), requestServerSignUp);
        }else if (v.getId()==R.id.txt_acc_address){
            Intent intent = new Intent(this, MapsActivity.class);
            startActivityForResult(intent, REQUEST_MAP);
        }else if (v.getId()==R.id.iconBackRegister){
            this.onBackPressed();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries an address changes anything, and the coordinates fall
        // back to their current values when "late" or "lng" is missing. The same branch also sets
        // MockupData.FINDLOCATION to true and resets MockupData.highLightItemIds to an empty map.
        if (requestCode==REQUEST_MAP && resultCode==RESULT_OK){
           if (data!=null && data.hasExtra("delivery_address")){
               String addressTV=data.getStringExtra("delivery_address");
               MockupData.FINDLOCATION = true;
               MockupData.highLightItemIds = new HashMap<>();
               addTxt.setText(addressTV);
               latitude=data.getDoubleExtra("late", latitude);
               longitude=data.getDoubleExtra("lng", longitude);
           }
        }

    }
    /**
     * Optional fields are left out of the map when empty, while account_name, country_code,
     * address, user_type, latitude and longitude are always present. Each phone value joins the
     * picker's code with plus, a space and the typed text, so a code of +855 and an input of
     * 12345678 give "+855 12345678".
     */
    private HashMap<String, Object> dataCreateAcc() {
        HashMap<String, Object> data = new HashMap<>();
        if (!firstNameTv.getText().toString().isEmpty()){
            data.put("firstname", firstNameTv.getText().toString());
        }
        if (!lastNameTv.getText().toString().isEmpty()){
            data.put("lastname", lastNameTv.getText().toString());
        }
        if (!phoneTv.getText().toString().isEmpty()){
            data.put("admin_phone",ccPhone.getFullNumberWithPlus() + " " + phoneTv.getText().toString());
        }
        if (!emailTv.getText().toString().isEmpty()){
            data.put("admin_email",emailTv.getText().toString());
        }
        if (!passWordTv.getText().toString().isEmpty()){
            data.put("password" ,passWordTv.getText().toString());
        }
        if (!confirmPassWordTv.getText().toString().isEmpty()){
            data.put("password_confirmation", confirmPassWordTv.getText().toString());

        }
        data.put("account_name", accNameTv.getText().toString());

        if (!emailAccTv.getText().toString().isEmpty()){
            data.put("account_email", emailAccTv.getText().toString());
        }
        data.put("country_code", countryCode);
        if (!phoneAccTv.getText().toString().isEmpty()){
            data.put("account_phone", ccAccPhone.getFullNumberWithPlus() + " " + phoneAccTv.getText().toString());
        }
        data.put("address", addTxt.getText().toString());
        data.put("user_type", "USER_ANDROID");
        data.put("latitude", latitude);
        data.put("longitude", longitude);
        return data;

    }
}
