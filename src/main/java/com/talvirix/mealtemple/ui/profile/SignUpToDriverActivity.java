/*
 * Collects a driver's first and last name, phone and password, plus a service type chosen from the
 * configured list, and hands them as intent extras to SignUpToDriver2Activity. The spinner is
 * filled from Constant.getConfig().getServiceTypeDriver() in list order, so a spinner position
 * indexes that same list, and serviceId follows the selected entry. The country picker starts from
 * the shared BaseActivity.countryCode when one is set. Nothing is sent to a server from this
 * screen.
 */
package com.talvirix.mealtemple.ui.profile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.model.ServiceTypeDriver;
import com.talvirix.mealtemple.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SignUpToDriverActivity extends AppCompatActivity {

    private TextInputEditText firstNameTv;
    private TextInputEditText lastNameTv;
    private TextInputEditText phoneNumberTv;
    private CountryCodePicker countryCodePicker;
    private TextInputEditText passwordTv;
    private Spinner serviceTypeSpinner;
    /**
     * Service id of the selected type; it stays 0 when the configured list is empty.
     */
    private int serviceId;
    private final String userType = "USER_ANDROID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_to_driver);
        serviceTypeSpinner = findViewById(R.id.service_spinner);
        firstNameTv = findViewById(R.id.txt_first_name_sign_up);
        lastNameTv = findViewById(R.id.txt_last_name_sign_up);
        phoneNumberTv = findViewById(R.id.txt_phone_number_sign_up);
        countryCodePicker = findViewById(R.id.ccp);
        passwordTv = findViewById(R.id.txt_password_sign_up);


        firstNameTv.setHintTextColor(Color.BLACK);
        passwordTv.setHintTextColor(Color.BLACK);
        lastNameTv.setHintTextColor(Color.BLACK);


        findViewById(R.id.btnSignupback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A null or empty shared code leaves the picker on its own default country.
        if(BaseActivity.countryCode != null && !BaseActivity.countryCode.isEmpty())
            countryCodePicker.setCountryForNameCode(BaseActivity.countryCode);

        getServiceTypeDriver();

        findViewById(R.id.btn_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Disables the button for 50 ms so a double tap does not start the next screen
                // twice.
                view.setEnabled(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 50);

                // All four text fields must be non-empty; the check uses the raw text, so
                // whitespace-only input passes even though the values sent are trimmed.
                if (!firstNameTv.getText().toString().equals("") && !lastNameTv.getText().toString().equals("") && !phoneNumberTv.getText().toString().equals("") && !passwordTv.getText().toString().equals("")) {
                    // With no base URL configured, the tap does nothing and shows no message.
                    if(Constant.getBaseUrl() != null)
                    {
                        Intent intent = new Intent(SignUpToDriverActivity.this, SignUpToDriver2Activity.class);
                        intent.putExtra("code",BaseActivity.countryCode);
                        intent.putExtra("password", passwordTv.getText().toString().trim());
                        intent.putExtra("phone", phoneNumberTv.getText().toString().trim());
                        // Uses getFullNumber here, whereas the seller screen uses
                        // getFullNumberWithPlus for its phone values.
                        intent.putExtra("phone_code", countryCodePicker.getFullNumber());
                        intent.putExtra("service_id", serviceId);
                        // "service" is added only when an item is selected, so the next screen can
                        // receive service_id without a service name.
                        if(serviceTypeSpinner != null && serviceTypeSpinner.getSelectedItem() != null)
                            intent.putExtra("service", serviceTypeSpinner.getSelectedItem().toString().trim());
                        intent.putExtra("firstname", firstNameTv.getText().toString().trim());
                        intent.putExtra("lastname", lastNameTv.getText().toString().trim());
                        intent.putExtra("function", "Driver");
                        intent.putExtra("user_type", userType);
                        startActivity(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.in_correct), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                }
            }
        });
    }

    /**
     * Names are added in the same order as the config list, which lets onItemSelected look up the
     * entry by position.
     */
    private void getServiceTypeDriver(){
        List<ServiceTypeDriver> serviceTypeDrivers= Constant.getConfig().getServiceTypeDriver();
        List<String> serviceTypeDriverNameList = new ArrayList<>();
        for(ServiceTypeDriver serviceTypeDriver : serviceTypeDrivers){
            serviceTypeDriverNameList.add(serviceTypeDriver.getService());
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, serviceTypeDriverNameList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        serviceTypeSpinner.setAdapter(dataAdapter);
        // Sets serviceId to the first entry, matching the spinner's initial selection, before any
        // selection event arrives.
        if(serviceTypeDrivers.size() > 0)
            serviceId = serviceTypeDrivers.get(0).getServiceId();

        serviceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The position comes from the adapter built above, so it is a valid index into
                // serviceTypeDrivers.
                ServiceTypeDriver selectedItemServiceTypeDriver = serviceTypeDrivers.get(position);
                if(selectedItemServiceTypeDriver != null){
                    serviceId = selectedItemServiceTypeDriver.getServiceId();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }
}
