/*
 * Collects the sender side of a package delivery: pickup address, name, phone and address detail.
 * The address starts as MockupData.DELIVERY_ADDRESS and can be replaced through the map screen.
 * Name and phone come either from passed sender extras or from the logged-in user's values in
 * MockupData. On add, only name and phone are validated, and every value, including coordinates,
 * is returned as result extras.
 */
package com.talvirix.mealtemple.ui.delivery_package;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.home.MapsActivity;

import java.util.StringTokenizer;

public class PickupPackageActivity extends BaseActivity {
    /**
     * Ties the map screen's reply to this activity's onActivityResult.
     */
    private final int REQUEST_ADDRESS_PICK = 5679;

    private String deliveryAddress;

    private TextView pickUpTv;
    private TextInputEditText userName, phoneReceiver;
    private EditText addressDetail;
    private CountryCodePicker ccp;
    /**
     * Holds the first whitespace-separated token of the login phone, which is used as the dial
     * code.
     */
    private String code;
    /**
     * Pickup coordinates, returned as "lat_pick" and "lng_pick".
     */
    double late, lng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_package);

        TextView titleTv = findViewById(R.id.title);
        ImageView imgBackBtn = findViewById(R.id.backButton);
        titleTv.setText(R.string.pick_up_package);
        Button btnAdd = findViewById(R.id.btnAdd);
        phoneReceiver = findViewById(R.id.txtReceiverPhones);
        userName = findViewById(R.id.user_name);
        addressDetail = findViewById(R.id.add_detail_pick);
        pickUpTv = findViewById(R.id.deliveryPickUp);

        ccp = findViewById(R.id.ccp);
        ccp.setDefaultCountryUsingNameCodeAndApply(countryCode);
        pickUpTv.setText(MockupData.DELIVERY_ADDRESS);
            // If a sender name was passed in, the phone is read from "name_phone". That extra must
            // also be present, or reading it throws.
            if ((getIntent() != null) && (getIntent().hasExtra("name_sender"))) {
                userName.setText(getIntent().getStringExtra("name_sender"));
                String mPhone = getIntent().getStringExtra("name_phone");
                // The saved phone is "+<dial code><number>": the picker takes the dial code, tried
                // at one to three digits (no dial code begins another), and the field the number.
                for (int i = 2; i <= 4 && !mPhone.startsWith(ccp.getFullNumberWithPlus()); i++) {
                    // For "+85512345678" with the picker on +1, the loop tries 8, then 85, then
                    // 855 and stops once the prefix matches. If no try matches, the replace below
                    // removes the last prefix tried, which may not be the number's own code.
                    ccp.setCountryForPhoneCode(Integer.parseInt(mPhone.substring(1, i)));
                }
                mPhone = mPhone.replace(ccp.getFullNumberWithPlus(), "");
                phoneReceiver.setText(mPhone);
            } else {
                String userPhone = MockupData.LOGIN_PHONE;
                userName.setText(MockupData.USER_NAME);
                // For a login phone "855 12 345 678", code becomes "855" and the field gets
                // "12345678" once whitespace is removed. A phone with no token makes nextToken
                // throw.
                StringTokenizer st = new StringTokenizer(userPhone);
                code = st.nextToken();
                ccp.setCountryForPhoneCode(Integer.parseInt(code));
                // Only the leading code is cut off, so digits matching the code inside the
                // number stay.
                String number = userPhone.substring(userPhone.indexOf(code) + code.length());
                phoneReceiver.setText(number.replaceAll("\\s+", ""));
            }



        if (getIntent().hasExtra("detail_pick")) {
            String detailPick = getIntent().getStringExtra("detail_pick");
            addressDetail.setText(detailPick);
        }
        if (getIntent().hasExtra("late")) {
             late = getIntent().getDoubleExtra("late", -1);
        }
        if (getIntent().hasExtra("lng")) {
             lng = getIntent().getDoubleExtra("lng", -1);
        }

        pickUpTv.setOnClickListener(view -> {
            Intent pickUp = new Intent(PickupPackageActivity.this, MapsActivity.class);
            pickUp.putExtra("gotoMap", "gotoMap");
            pickUp.putExtra("userLat", latitude);
            pickUp.putExtra("userLng", longitude);
            startActivityForResult(pickUp, REQUEST_ADDRESS_PICK);
        });

        imgBackBtn.setOnClickListener(view -> onBackPressed());

        // Only name and phone are checked. The address and coordinates are returned as they stand.
        btnAdd.setOnClickListener(view -> {
            if (userName.getText().toString().isEmpty()) {
                Toast.makeText(PickupPackageActivity.this, getString(R.string.please_input_your_name), Toast.LENGTH_LONG).show();
            } else if (phoneReceiver.getText().toString().isEmpty()) {
                Toast.makeText(PickupPackageActivity.this, getString(R.string.please_input_sender_phone), Toast.LENGTH_LONG).show();
            }
            else {
                Intent intent = new Intent();
                intent.putExtra("addressPickUp", pickUpTv.getText().toString());
                intent.putExtra("senderName", userName.getText().toString());
                // Unlike the drop screen, no space separates dial code and number. This
                // "+<code><number>" form is what the sender prefill loop above parses.
                intent.putExtra("senderPhone", ccp.getFullNumberWithPlus() + formatPhone(phoneReceiver.getText().toString()));
                intent.putExtra("detail_pic", addressDetail.getText().toString());
                intent.putExtra("lat_pick", late);
                intent.putExtra("lng_pick", lng);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }
    /**
     * Applies the same rule as the drop screen: with dial code 855, "85512345678" becomes
     * "12345678", while "85512345" is kept as typed because the remainder would be shorter than 8
     * characters.
     */
    private String formatPhone(String phone) {
        if (phone.length() >= 8) {
            if (!phoneReceiver.getText().toString().equals("") && !phoneReceiver.getText().toString().isEmpty()) {
                String substring = phone.substring(0, ccp.getFullNumber().length());
                if (substring.contentEquals(ccp.getFullNumber())) {
                    phone = phone.substring(ccp.getFullNumber().length());
                }
                if (phone.length() < 8) {
                    phone = phoneReceiver.getText().toString();
                }

            }
        }
        return phone;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Replies without data or with a result other than OK are ignored.
        if (data != null && resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ADDRESS_PICK) {
                if (data.hasExtra("delivery_address")) {
                    deliveryAddress = data.getStringExtra("delivery_address");
                    pickUpTv.setText(deliveryAddress);
                }
                // The map result is read under "lat". Pickup coordinates stay 0.0 unless that
                // result or the starting extras supply them.
                if (data.hasExtra("lat")) {
                     late = data.getDoubleExtra("lat", -1);
                }
                if (data.hasExtra("lng")) {
                     lng = data.getDoubleExtra("lng", -1);
                }
            }
        }
    }
}
