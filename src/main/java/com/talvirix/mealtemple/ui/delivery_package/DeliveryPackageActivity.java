/*
 * Collects a package's pickup and drop-off details through two child screens, quotes the price and
 * places the delivery order. The details live in MockupData's static fields: clearPackage empties
 * them at start, each onActivityResult fills in one side, and showPackage renders whatever is
 * present. Once both names are set a result triggers getPrice, whose answer stores distance and
 * prices; the send button then requires sender, receiver and total before building the order map.
 * A placed order hands its id and map to FindDriverActivity and closes this screen.
 */
package com.talvirix.mealtemple.ui.delivery_package;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.request.SendPackageWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.taxi.FindDriverActivity;
import com.talvirix.mealtemple.util.Util;

import java.util.HashMap;

/**
 * Sends a package: the sender's side comes from PickupPackageActivity and the receiver's side from
 * DropPackageActivity, both kept in MockupData. Once both points are known the price is quoted;
 * the send button places the order and waits for a driver.
 */
public class DeliveryPackageActivity extends BaseActivity {
    /**
     * These codes tell onActivityResult which child screen answered; any other code is ignored.
     */
    private static final int REQUEST_PICKUP = 4521;
    private static final int REQUEST_DROP = 4522;

    private TextView pickupTv, dropTv, priceTv;
    private ProgressBar progressBar;
    /**
     * Read from the launching intent, handed to DropPackageActivity, and replaced by the one that
     * screen returns.
     */
    private User user;
    /**
     * The pickup starts at the delivery address the app already knows (MockupData.DELIVERY_ADDRESS).
     */
    private double pickLat = latitude, pickLng = longitude;
    /**
     * Kept as a field so that onSendSuccess can pass the same map to FindDriverActivity as
     * "orderTaxi".
     */
    private HashMap<String, Object> orderPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_package);
        TextView titleTv = findViewById(R.id.title);
        ImageView imgBackBtn = findViewById(R.id.backButton);
        pickupTv = findViewById(R.id.txtPickUp);
        dropTv = findViewById(R.id.txtDropOff);
        priceTv = findViewById(R.id.txtPrice);
        progressBar = findViewById(R.id.progressBar);
        Button btnSend = findViewById(R.id.btnSend);
        titleTv.setText(R.string.send_package);

        if (getIntent().hasExtra("user")) {
            user = (User) getIntent().getSerializableExtra("user");
        }
        clearPackage();

        imgBackBtn.setOnClickListener(view -> onBackPressed());

        // The pickup screen is prefilled only once a sender name exists; the current pickup
        // coordinates are sent every time, under the keys "late" and "lng".
        pickupTv.setOnClickListener(view -> {
            Intent intent = new Intent(DeliveryPackageActivity.this, PickupPackageActivity.class);
            if (!MockupData.getSenderName().isEmpty()) {
                intent.putExtra("name_sender", MockupData.getSenderName());
                intent.putExtra("name_phone", MockupData.getSenderPhone());
                intent.putExtra("detail_pick", MockupData.getDetailPick());
            }
            intent.putExtra("late", pickLat);
            intent.putExtra("lng", pickLng);
            startActivityForResult(intent, REQUEST_PICKUP);
        });

        dropTv.setOnClickListener(view -> {
            Intent intent = new Intent(DeliveryPackageActivity.this, DropPackageActivity.class);
            intent.putExtra("user", user);
            // Receiver fields are sent only after a drop-off has been chosen once.
            if (!MockupData.getReceiverName().isEmpty()) {
                intent.putExtra("receiver_name", MockupData.getReceiverName());
                intent.putExtra("receiver_phone", MockupData.getReceiverPhone());
                intent.putExtra("add_detail", MockupData.getDetailDrop());
                intent.putExtra("description", MockupData.getDESCRIPTION());
                intent.putExtra("cate_gory", MockupData.getReceiverCategory());
                intent.putExtra("weight_tx", MockupData.getItemWeight());
            }
            startActivityForResult(intent, REQUEST_DROP);
        });

        btnSend.setOnClickListener(view -> {
            // TotalPrice is set only by a successful quote, so this check also blocks sending
            // before the price is known.
            if (MockupData.getSenderName().isEmpty() || MockupData.getReceiverName().isEmpty() || MockupData.getTotalPrice().isEmpty()) {
                Util.popupMessage(null, getString(R.string.you_miss_data), DeliveryPackageActivity.this);
            } else {
                sendPackage();
            }
        });
    }

    /**
     * The send-package fields in MockupData live as long as the process, so each new package
     * starts by emptying them.
     */
    private void clearPackage() {
        MockupData.setSenderName("");
        MockupData.setSenderPhone("");
        MockupData.setSenderAddress("");
        MockupData.setDetailPick("");
        MockupData.setReceiverName("");
        MockupData.setReceiverPhone("");
        MockupData.setReceiverAddress("");
        MockupData.setReceiverAddressDrop("");
        MockupData.setReceiverCategory("");
        MockupData.setItemWeight("");
        MockupData.setReceiverDescription("");
        MockupData.setDetailDrop("");
        MockupData.setDESCRIPTION("");
        MockupData.setLateDrop(0);
        MockupData.setLngDrop(0);
        MockupData.setState(0);
        MockupData.setDISTANCE("");
        MockupData.setPricePerUit("");
        MockupData.setTotalPrice("");
    }

    /**
     * Each block is drawn only when its data exists, so a side not chosen yet keeps its current
     * text; the receiver shows as name and phone, then the address, then category and weight.
     */
    private void showPackage() {
        if (!MockupData.getSenderName().isEmpty()) {
            pickupTv.setText(String.format("%s %s\n%s", MockupData.getSenderName(), MockupData.getSenderPhone(), MockupData.getSenderAddress()));
        }
        if (!MockupData.getReceiverName().isEmpty()) {
            dropTv.setText(String.format("%s %s\n%s\n%s, %s", MockupData.getReceiverName(), MockupData.getReceiverPhone(),
                    MockupData.getReceiverAddressDrop(), MockupData.getReceiverCategory(), MockupData.getItemWeight()));
        }
        if (!MockupData.getTotalPrice().isEmpty()) {
            // Without a loaded config the prices show with no currency sign.
            String currencySymbol = "";
            if (Constant.getConfig() != null) {
                currencySymbol = Constant.getConfig().getCurrencySign();
            }
            // Example: distance 3.2, unit price 1.5, total 4.8 and sign S give three lines ending
            // in "3.2 km", "S 1.5" and "S 4.8".
            priceTv.setText(String.format("%s : %s km\n%s : %s %s\n%s : %s %s",
                    getString(R.string.distance), MockupData.getDISTANCE(),
                    getString(R.string.price_per_unit), currencySymbol, MockupData.getPricePerUit(),
                    getString(R.string.total_price), currencySymbol, MockupData.getTotalPrice()));
        }
    }

    private void getPrice() {
        progressBar.setVisibility(View.VISIBLE);
        // The drop-off coordinates come from MockupData, so the drop result must already be stored
        // when this runs.
        new SendPackageWs().getSendPackage(this, countryCode, pickLat, pickLng, MockupData.getLateDrop(), MockupData.getLngDrop(), sendPackageListener);
    }

    private void sendPackage() {
        orderPackage = new HashMap<>();
        orderPackage.put("country_code", countryCode);
        orderPackage.put("pickup_latitute", String.valueOf(pickLat));
        orderPackage.put("pickup_longitute", String.valueOf(pickLng));
        orderPackage.put("dropoff_latitute", String.valueOf(MockupData.getLateDrop()));
        orderPackage.put("dropoff_longitute", String.valueOf(MockupData.getLngDrop()));
        orderPackage.put("start_address", MockupData.getSenderAddress());
        orderPackage.put("end_address", MockupData.getReceiverAddressDrop());
        orderPackage.put("sender_name", MockupData.getSenderName());
        orderPackage.put("sender_phone", MockupData.getSenderPhone());
        orderPackage.put("address_detail_sender", MockupData.getDetailPick());
        orderPackage.put("receiver_name", MockupData.getReceiverName());
        orderPackage.put("receiver_phone", MockupData.getReceiverPhone());
        orderPackage.put("address_detail_receiver", MockupData.getDetailDrop());
        orderPackage.put("type_package", MockupData.getReceiverCategory());
        // The weight is chosen as e.g. "0.5 kg"; the order keeps the number of kg.
        orderPackage.put("weight", MockupData.getItemWeight().replace(" kg", ""));
        orderPackage.put("package_detail", MockupData.getDESCRIPTION());
        // The progress bar is hidden again by whichever listener method answers.
        progressBar.setVisibility(View.VISIBLE);
        new SendPackageWs().sendPackage(this, orderPackage, sendPackageListener);
    }

    /**
     * One listener serves both requests, so a failed quote and a failed order reach the user
     * through the same popup.
     */
    private final SendPackageWs.SendPackageListener sendPackageListener = new SendPackageWs.SendPackageListener() {
        @Override
        public void onLoadPrice(String distance, String pricePerUnit, String totalPrice) {
            progressBar.setVisibility(View.GONE);
            // Storing the quote makes the total non-empty, which the send button checks before
            // placing the order.
            MockupData.setDISTANCE(distance);
            MockupData.setPricePerUit(pricePerUnit);
            MockupData.setTotalPrice(totalPrice);
            showPackage();
        }

        @Override
        public void onSendSuccess(String orderId) {
            progressBar.setVisibility(View.GONE);
            Intent intent = new Intent(DeliveryPackageActivity.this, FindDriverActivity.class);
            intent.putExtra("orderId", orderId);
            intent.putExtra("type_order", "send");
            intent.putExtra("orderTaxi", orderPackage);
            startActivity(intent);
            // finish removes this screen, so going back from the driver search does not return to
            // the filled form.
            finish();
        }

        @Override
        public void onError(String message) {
            progressBar.setVisibility(View.GONE);
            Util.popupMessage(getString(R.string.error), message, DeliveryPackageActivity.this);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen, or one returning no intent, leaves all stored data as it was.
        if (data == null || resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_PICKUP) {
            MockupData.setSenderAddress(data.getStringExtra("addressPickUp"));
            MockupData.setSenderName(data.getStringExtra("senderName"));
            MockupData.setSenderPhone(data.getStringExtra("senderPhone"));
            MockupData.setDetailPick(data.getStringExtra("detail_pic"));
            // A missing coordinate extra keeps the previous pickup point rather than resetting it.
            pickLat = data.getDoubleExtra("lat_pick", pickLat);
            pickLng = data.getDoubleExtra("lng_pick", pickLng);
        } else if (requestCode == REQUEST_DROP) {
            // DropPackageActivity already keeps the receiver's name, phone, address, category and
            // weight in MockupData; the rest is taken from its result.
            MockupData.setDetailDrop(data.getStringExtra("add_detail"));
            MockupData.setDESCRIPTION(data.getStringExtra("description_drop"));
            // Missing drop coordinates fall back to 0, and the state is read from the "sate"
            // extra.
            MockupData.setLateDrop(data.getDoubleExtra("lat_drop", 0));
            MockupData.setLngDrop(data.getDoubleExtra("lng_drop", 0));
            MockupData.setState(data.getIntExtra("sate", 0));
            // The returned user replaces the one held here and goes out again on the next drop-off
            // visit.
            user = (User) data.getSerializableExtra("user");
        } else {
            return;
        }
        showPackage();
        // The price is requested only once both sides are named; choosing the pickup first shows
        // it but quotes nothing until the drop-off returns.
        if (!MockupData.getSenderName().isEmpty() && !MockupData.getReceiverName().isEmpty()) {
            getPrice();
        }
    }
}
