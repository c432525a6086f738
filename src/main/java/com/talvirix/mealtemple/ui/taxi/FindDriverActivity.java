package com.talvirix.mealtemple.ui.taxi;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.model.Services;
import com.talvirix.mealtemple.api.model.Waypoint;
import com.talvirix.mealtemple.api.request.TaxiWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.util.Util;

import java.util.HashMap;
import java.util.List;

/**
 * Waiting screen of an ordered ride ("service") or package ("send") while a driver is sought. A driver's
 * acceptance arrives as a push, which opens the order detail. The order can be cancelled here; a cancelled ride
 * goes back to the taxi map with its pickup and drop-off ("dropLatLng"), a cancelled package to the orders tab.
 * Extras: "orderId" (the new order's id, or the server's text when it sent none), "type_order", "orderTaxi"
 * (the order's request map).
 */
public class FindDriverActivity extends BaseActivity {
    private String orderId;
    private String typeOrder;
    private HashMap<String, Object> orderTaxi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_driver);
        orderId = getIntent().getStringExtra("orderId");
        typeOrder = getIntent().getStringExtra("type_order");
        // Null when the extra is missing; the cancel path then treats a ride like a package.
        orderTaxi = (HashMap<String, Object>) getIntent().getSerializableExtra("orderTaxi");

        TextView title = findViewById(R.id.title);
        TextView orderIdTv = findViewById(R.id.orderIdTv);
        MaterialButton cancelBtn = findViewById(R.id.cancelBtn);
        title.setText(R.string.wait_driver);
        // Only a numeric id names an order that can be cancelled; otherwise the server's text is shown.
        boolean hasOrderId = orderId != null && !orderId.isEmpty() && TextUtils.isDigitsOnly(orderId);
        // For example, "1234" shows as the booking-id label, " : ", then 1234. The isEmpty check
        // is needed because TextUtils.isDigitsOnly returns true for an empty string. The id must
        // also fit in an int, since cancelOrder parses it with Integer.parseInt.
        orderIdTv.setText(hasOrderId ? String.format("%s : %s", getString(R.string.booking_id), orderId) : orderId);
        cancelBtn.setVisibility(hasOrderId ? View.VISIBLE : View.GONE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupCancel();
            }
        });
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /** Leaving the wait keeps the order; the orders tab lists it. */
    @Override
    public void onBackPressed() {
        // CLEAR_TOP finishes the screens above an existing MainActivity in the task; tabId opens
        // the orders tab.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("tabId", R.id.navigation_dashboard);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void popupCancel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setMessage(R.string.you_sure_tocancel);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no base URL, confirming does nothing and the wait goes on.
                if (Constant.getBaseUrl() != null) {
                    cancelOrder();
                }
            }
        });
        builder.show();
    }

    private void cancelOrder() {
        new TaxiWs().cancelTaxi(this, Integer.parseInt(orderId), new TaxiWs.getDriverCallback() {
            @Override
            public void onLoadSuccess(List<Services> lstDriverInfo, Waypoint waypoint) {
            }

            @Override
            public void onLoadSuccessWithoutDrop(List<Services> lstDriverInfo) {
            }

            @Override
            public void onLoadFailed(String msg, int code) {
                Util.popupMessage(getString(R.string.error), msg, FindDriverActivity.this);
            }

            @Override
            public void onOrder(String message) {
                // onOrder reports a successful cancel; the server's message is shown before
                // leaving.
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                Intent intent;
                // A ride without its request map goes to the orders tab, like a package.
                if ("service".equals(typeOrder) && orderTaxi != null) {
                    // Only the pickup and drop-off are handed back (the map reads these keys).
                    HashMap<String, String> dropLatLng = new HashMap<>();
                    // Values are turned into strings and absent keys are left out. The key
                    // spellings must stay as they are, since the map reads these exact keys.
                    for (String key : new String[]{"pickup_latitute", "pickup_longitute", "dropoff_latitute", "dropoff_longitute"}) {
                        if (orderTaxi.containsKey(key)) dropLatLng.put(key, String.valueOf(orderTaxi.get(key)));
                    }
                    intent = new Intent(FindDriverActivity.this, TaxiMapActivity.class);
                    intent.putExtra("dropLatLng", dropLatLng);
                } else {
                    intent = new Intent(FindDriverActivity.this, MainActivity.class);
                    intent.putExtra("tabId", R.id.navigation_dashboard);
                }
                // A TaxiMapActivity or MainActivity already in the task is brought back with
                // everything above it cleared, so the wait screen is not left behind.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
