package com.talvirix.mealtemple.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.util.Util;

/**
 * Receiver of a delivery: name, house number, address and phone ("+<dial code> <number>"). The
 * chosen phone and house number are kept for the next orders; the result carries deliveryName,
 * deliveryHouseNumber (when one is given), deliveryAddress and deliveryPhoneNumber.
 */
public class DeliveryAddressActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The phone last chosen here; null until then.
     */
    public static String phoneNumber;

    private EditText nameEt, houseNumberEt, addressEt, phoneEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_address);
        ((TextView) findViewById(R.id.title)).setText(R.string.delivery_location);
        nameEt = findViewById(R.id.delivery_name);
        houseNumberEt = findViewById(R.id.delivery_house_number);
        addressEt = findViewById(R.id.delivery_address);
        phoneEt = findViewById(R.id.delivery_phone);
        findViewById(R.id.backButton).setOnClickListener(this);
        findViewById(R.id.delivery_save).setOnClickListener(this);

        // Filled from the profile when it is given, otherwise from the current session.
        User user = (User) getIntent().getSerializableExtra("user");
        if (user != null) {
            // A missing part becomes empty and trim drops the leftover space: a first name "Ann"
            // with no last name gives "Ann".
            nameEt.setText(String.format("%s %s", user.getFirstName() != null ? user.getFirstName() : "",
                    user.getLastName() != null ? user.getLastName() : "").trim());
            phoneEt.setText(user.getPhoneNumber());
            addressEt.setText(user.getShipping_address() != null ? user.getShipping_address() : MockupData.DELIVERY_ADDRESS);
        } else {
            nameEt.setText(MockupData.USER_NAME);
            // Without a profile, the phone last saved here comes before the login phone.
            phoneEt.setText(phoneNumber != null ? phoneNumber : MockupData.LOGIN_PHONE);
            addressEt.setText(MockupData.DELIVERY_ADDRESS);
        }
        // The house number always comes from MockupData, with or without a profile, so the last
        // saved one is offered again.
        houseNumberEt.setText(MockupData.getHouseNumber());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backButton) {
            finish();
        } else if (v.getId() == R.id.delivery_save) {
            String name = nameEt.getText().toString().trim();
            String houseNumber = houseNumberEt.getText().toString().trim();
            String address = addressEt.getText().toString().trim();
            String phone = phoneEt.getText().toString().trim();
            // Only name and phone are required; house number and address may be empty.
            if (name.isEmpty()) {
                Util.popupMessage(null, getString(R.string.please_input_your_name), this);
                return;
            }
            if (phone.isEmpty()) {
                Util.popupMessage(null, getString(R.string.please_input_receiver_phone), this);
                return;
            }
            // The chosen phone replaces the login phone, so the order goes to this receiver.
            phoneNumber = phone;
            MockupData.LOGIN_PHONE = phone;
            // Saved before the result is built, so the next visit shows these values even if the
            // caller ignores the result.
            MockupData.setHouseNumber(houseNumber);

            Intent intent = new Intent();
            intent.putExtra("deliveryName", name);
            // An empty house number leaves the extra out, so the caller finds no extra rather than
            // an empty string. The address is sent even when it is empty.
            if (!houseNumber.isEmpty()) {
                intent.putExtra("deliveryHouseNumber", houseNumber);
            }
            intent.putExtra("deliveryAddress", address);
            intent.putExtra("deliveryPhoneNumber", phone);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
