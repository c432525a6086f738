/*
 * Collects the receiver side of a package delivery: name, phone with country picker, category,
 * weight, description, address detail, and a drop address chosen on the map screen. Incoming
 * extras can prefill these fields. On confirm the input is validated in order and returned as
 * result extras, and the same values are copied into MockupData statics. The category position is
 * also kept in MockupData state, so a reopened screen preselects the same category.
 */
package com.talvirix.mealtemple.ui.delivery_package;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.delivery_package.adapter.SelectItemsCategoryAdapter;
import com.talvirix.mealtemple.ui.home.MapsActivity;
import com.talvirix.mealtemple.util.AbsolutefitLayourManager;

import java.util.ArrayList;

public class DropPackageActivity extends BaseActivity {

    /**
     * Ties the map screen's reply to this activity's onActivityResult.
     */
    private final int REQUEST_ADDRESS_DROP = 3324;
    private String cateGory;

    private Spinner chooseSpinner;

    private double dropLat;

    private double dropLng;

    /**
     * -1 means no category is chosen. It is replaced in onCreate by MockupData.getState() when
     * that is non-null, and the adapter receives it so it can preselect that item.
     */
    private int mSelectedPos = -1;

    private CountryCodePicker ccp;

    private EditText addressTxt, descriptionTxt;

    private TextInputEditText txtPhone, txtUserName;

    private User user;

    /**
     * Index into the weights list. Index 0 is the "choose" placeholder, which confirm rejects.
     */
    private int spinnerPosition;

    private TextView dropTv;

    /**
     * Records the clicked position and label, and stores the position in MockupData so it outlives
     * this activity instance.
     */
    private SelectItemsCategoryAdapter.CategoryItemClick itemClick = new SelectItemsCategoryAdapter.CategoryItemClick() {
        @Override
        public void onCategoryClick(String category, int position, int id) {
            mSelectedPos = position;
            cateGory = category;
            MockupData.setState(mSelectedPos);
        }
    };

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drop_package);
        TextView titleTv = findViewById(R.id.title);
        ImageView imgBackBtn = findViewById(R.id.backButton);
        Button btnConfirm = findViewById(R.id.btnConfirm);
        dropTv = findViewById(R.id.txtDrop);
        addressTxt = findViewById(R.id.add_detail);
        txtPhone = findViewById(R.id.txRePhone);
        txtUserName = findViewById(R.id.user_names);
        descriptionTxt = findViewById(R.id.descriptionTxt);
        chooseSpinner = findViewById(R.id.chooseW);
        ccp = findViewById(R.id.ccp);
        // The picker's default country is the static BaseActivity.countryCode.
        ccp.setDefaultCountryUsingNameCodeAndApply(countryCode);
        titleTv.setText(R.string.drop_off_package);
        if (MockupData.getState() != null) {
            mSelectedPos = MockupData.getState();
        }
        RecyclerView lstCategory = findViewById(R.id.listca);
        lstCategory.setLayoutManager(new AbsolutefitLayourManager(DropPackageActivity.this, 2, RecyclerView.HORIZONTAL, false, 4));
        SelectItemsCategoryAdapter mCategoryAdapter = new SelectItemsCategoryAdapter(MockupData.getCategory(), itemClick, mSelectedPos);
        lstCategory.setAdapter(mCategoryAdapter);

        imgBackBtn.setOnClickListener(view -> onBackPressed());

        // The map screen opens at the last known coordinates held in the BaseActivity statics.
        dropTv.setOnClickListener(view -> {
            Intent intent = new Intent(DropPackageActivity.this, MapsActivity.class);
            intent.putExtra("gotoMap", "gotoMap");
            intent.putExtra("userLat", latitude);
            intent.putExtra("userLng", longitude);
            startActivityForResult(intent, REQUEST_ADDRESS_DROP);
        });


        // There are 18 entries: placeholder at 0, "0.25 kg" at 1, "0.5 kg" at 2, then "1 kg"
        // through "15 kg" at 3 to 17. The weight prefill below matches these labels exactly.
        final ArrayList<String> weights = new ArrayList<>();
        weights.add(getString(R.string.choose));
        weights.add("0.25 kg");
        weights.add("0.5 kg");
        for (int i = 1; i <= 15; i++) {
            weights.add(i + " kg");
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, weights);
        chooseSpinner.setAdapter(arrayAdapter);
        chooseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinnerPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Checks run in this order and the first failure shows its toast: empty name, empty phone,
        // weight placeholder, empty drop address, then a phone shorter than 8 characters.
        btnConfirm.setOnClickListener(v -> {
            if (txtUserName.getText().toString().isEmpty()) {
                Toast.makeText(DropPackageActivity.this, getString(R.string.please_input_your_name), Toast.LENGTH_LONG).show();
            } else if (txtPhone.getText().toString().isEmpty()) {
                Toast.makeText(DropPackageActivity.this, getString(R.string.please_input_receiver_phone), Toast.LENGTH_LONG).show();
            } else if (spinnerPosition == 0) {
                Toast.makeText(DropPackageActivity.this, getString(R.string.please_input_items_weight), Toast.LENGTH_LONG).show();
            } else if (dropTv.getText().toString().equals("") || dropTv.getText().toString().isEmpty()) {
                Toast.makeText(DropPackageActivity.this, "Please input drop down.", Toast.LENGTH_LONG).show();
            } else if (txtPhone.getText().length() < 8) {
                Toast.makeText(DropPackageActivity.this, "Phone number number must be bigger than 8 digit.", Toast.LENGTH_LONG).show();
            } else {
                // With no category chosen, the localized "document" string is returned as the
                // category.
                if (cateGory == null || cateGory.isEmpty()) {
                    cateGory = getString(R.string.document);
                }
                Intent intent = new Intent();
                intent.putExtra("address_drop", dropTv.getText().toString());
                intent.putExtra("add_detail", addressTxt.getText().toString());
                intent.putExtra("name_drop", txtUserName.getText().toString());
                // The phone is stored as dial code, space, number, for example "+855 12345678".
                // The receiver_phone prefill below splits it at that space.
                intent.putExtra("phone_drop", ccp.getFullNumberWithPlus() + " " + formatPhone(txtPhone.getText().toString()));
                intent.putExtra("category_drop", cateGory);
                // The category position travels under the key "sate".
                intent.putExtra("sate", mSelectedPos);
                intent.putExtra("weight", chooseSpinner.getSelectedItem().toString());
                intent.putExtra("description_drop", descriptionTxt.getText().toString());
                intent.putExtra("lat_drop", dropLat);
                intent.putExtra("lng_drop", dropLng);
                // Carries the picker's dial code without the plus sign.
                intent.putExtra("country_code", ccp.getFullNumber());
                intent.putExtra("user", user);

                MockupData.setReceiverAddressDrop(dropTv.getText().toString());
                MockupData.setReceiverName(txtUserName.getText().toString());
                MockupData.setReceiverPhone(ccp.getFullNumberWithPlus() + " " + formatPhone(txtPhone.getText().toString()));
                MockupData.setReceiverAddress(addressTxt.getText().toString());
                MockupData.setReceiverCategory(cateGory);
                MockupData.setItemWeight(chooseSpinner.getSelectedItem().toString());
                MockupData.setReceiverDescription(descriptionTxt.getText().toString());

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Prefill runs after the listeners are attached. The user object is only passed back in
        // the result.
        if (getIntent().hasExtra("user")) {
            user = (User) getIntent().getSerializableExtra("user");
        }
        if (getIntent().hasExtra("receiver_name")) {
            String name = getIntent().getStringExtra("receiver_name");
            txtUserName.setText(name);
        }

        if (getIntent().hasExtra("receiver_phone")) {
            String phone = getIntent().getStringExtra("receiver_phone");
            // The saved phone is "+<dial code> <number>": the picker takes the dial code, the field the number.
            if (phone.startsWith("+") && phone.contains(" ")) {
                // For "+855 12345678" the picker receives 855 and the field "12345678". Anything
                // other than digits between the plus and the space makes Integer.parseInt throw
                // NumberFormatException.
                ccp.setCountryForPhoneCode(Integer.parseInt(phone.substring(1, phone.indexOf(' '))));
                phone = phone.substring(phone.indexOf(' ') + 1);
            }
            txtPhone.setText(phone.trim());

        }
        if (getIntent().hasExtra("add_detail")) {
            String addDetail = getIntent().getStringExtra("add_detail");
            addressTxt.setText(addDetail);
        }

        if (getIntent().hasExtra("description")) {
            String description = getIntent().getStringExtra("description");
            descriptionTxt.setText(description);
        }
        // The stored state is reset to position 0 after the adapter was already built from
        // mSelectedPos. It therefore affects only later reads of MockupData.getState(), not this
        // screen's selection.
        if (getIntent().hasExtra("cate_gory")) {
            cateGory = getIntent().getStringExtra("cate_gory");
            MockupData.setState(0);
        }
        // Exact label match: "0.5 kg" selects index 2. An unknown label leaves the spinner on its
        // placeholder.
        if (getIntent().hasExtra("weight_tx")) {
            String weight = getIntent().getStringExtra("weight_tx");
            for (int i = 0; i < weights.size(); i++) {
                if (weights.get(i).equals(weight)) {
                    chooseSpinner.setSelection(i);
                    break;
                }
            }
        }
    }


    /**
     * Input of 8 or more characters loses a leading copy of the picker's dial code (without plus),
     * but only if 8 or more characters remain; otherwise the field text is kept. With dial code
     * 855, "85512345678" becomes "12345678", while "85512345" stays as typed because "12345" is
     * too short. Shorter input is returned unchanged.
     */
    private String formatPhone(String phone) {
        if (phone.length() >= 8) {
            if (!txtPhone.getText().toString().equals(" ") && !txtPhone.getText().toString().isEmpty()) {
                String substring = phone.substring(0, ccp.getFullNumber().length());
                if (substring.contentEquals(ccp.getFullNumber())) {
                    phone = phone.substring(ccp.getFullNumber().length());
                }
                if (phone.length() < 8) {
                    phone = txtPhone.getText().toString();
                }
            }
        }
        return phone;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful map replies are read. dropLat and dropLng stay 0.0 until such a reply
        // supplies them.
        if (data != null && requestCode == REQUEST_ADDRESS_DROP && resultCode == RESULT_OK) {
            if (data.hasExtra("delivery_address")) {
                String deliveryAddress = data.getStringExtra("delivery_address");
                dropTv.setText(deliveryAddress);
            }
            if (data.hasExtra("lat")) {
                dropLat = data.getDoubleExtra("lat", -1);
            }
            if (data.hasExtra("lng")) {
                dropLng = data.getDoubleExtra("lng", -1);
            }
        }

    }
}
