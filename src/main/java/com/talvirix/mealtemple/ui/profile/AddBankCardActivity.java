/*
 * Shows one bank passed in by the previous screen and lets the user add it as a bank account.
 * onCreate wires the back button and title, turns the layout's spare header button into an "Add"
 * action, and fills the bank name from the serializable "bank" extra. Tapping Add posts the bank's
 * name to BankWs.addBankAccount. The screen closes on success and shows the server message in a
 * popup on failure.
 */
package com.talvirix.mealtemple.ui.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.Bank;
import com.talvirix.mealtemple.api.request.BankWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.util.Util;

import java.util.HashMap;
import java.util.List;

public class AddBankCardActivity extends BaseActivity {
    /**
     * Set only from the "bank" extra at the end of onCreate and read by the Add handler when it is
     * tapped, not when the listener is registered.
     */
    private Bank bank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bank_card);
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.title)).setText(R.string.add_bank);

        // The header's cancelBtn view is reused as the Add action: it is made visible and
        // relabelled before its click listener is attached.
        TextView add = findViewById(R.id.cancelBtn);
        add.setVisibility(View.VISIBLE);
        add.setText("Add");

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> param = new HashMap<>();
                param.put("bank_name", bank.getName());
                new BankWs().addBankAccount(AddBankCardActivity.this, param, new BankWs.LoadListBank() {
                    @Override
                    public void onLoadSuccess(List<Bank> banks) {
                        // The returned bank list is ignored; success only closes the screen.
                        finish();
                    }

                    @Override
                    public void onLoadFailed(String message) {
                        Util.popupMessage(null, message, AddBankCardActivity.this);
                    }
                });
            }
        });

        if (getIntent() != null && getIntent().hasExtra("bank")) {
            bank = (Bank) getIntent().getSerializableExtra("bank");
            // If the extra deserializes to null, the name view is left as laid out, but the
            // listeners above are already attached.
            if (bank == null) return;
            ((TextView) findViewById(R.id.bank_name)).setText(bank.getName());
        }
    }
}
