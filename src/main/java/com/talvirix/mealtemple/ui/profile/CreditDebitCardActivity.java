/*
 * Shows the credit/debit card layout with only its back button wired to onBackPressed; no other
 * behavior is attached in this code.
 */
package com.talvirix.mealtemple.ui.profile;

import android.os.Bundle;
import android.view.View;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.ui.BaseActivity;

public class CreditDebitCardActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_debit_card);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
