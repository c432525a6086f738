/*
 * Shown after an order: it clears the current order detail on creation, and either button returns
 * to MainActivity on the dashboard tab. Back clears the whole task and starts MainActivity fresh.
 */
package com.talvirix.mealtemple.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.ui.BaseActivity;

public class OrderCompletedActivity extends BaseActivity implements View.OnClickListener {

    public OrderCompletedActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_completed);

        findViewById(R.id.checkOrderHistory).setOnClickListener(this);
        findViewById(R.id.closeButton).setOnClickListener(this);

        // Clears the stored current order as soon as this screen opens.
        MockupData.setCurrentOrderDetail(null);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.checkOrderHistory) {
            Intent intent = new Intent(OrderCompletedActivity.this, MainActivity.class);
            intent.putExtra("tabId", R.id.navigation_dashboard);
            // CLEAR_TOP closes activities above an existing MainActivity, and "tabId" names the
            // tab it should show.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (v.getId() == R.id.closeButton) {
            Intent intent = new Intent(OrderCompletedActivity.this, MainActivity.class);
            intent.putExtra("tabId", R.id.navigation_dashboard);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity closes every activity in this task; the new MainActivity then starts
        // without a "tabId" extra.
        finishAffinity();
        startActivity(new Intent(this, MainActivity.class));
    }
}
