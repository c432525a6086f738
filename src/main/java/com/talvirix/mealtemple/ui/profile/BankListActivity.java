/*
 * Loads the bank list from the server and shows it in a vertical RecyclerView. The adapter is
 * created only once BankWs.getListBank succeeds, so the list stays empty until then, and a failure
 * shows the error in a popup. Tapping a row opens AddBankCardActivity with the chosen bank under
 * the "bank" extra, which that screen reads back with getSerializableExtra.
 */
package com.talvirix.mealtemple.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.Bank;
import com.talvirix.mealtemple.api.request.BankWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.profile.adapter.BankListAdapter;
import com.talvirix.mealtemple.util.Util;

import java.util.List;

public class BankListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_list);

        ((TextView) findViewById(R.id.title)).setText(R.string.bank_list);

        RecyclerView recyclerView = findViewById(R.id.bank_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(BankListActivity.this));

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        BankWs bankWs = new BankWs();
        bankWs.getListBank(BankListActivity.this, new BankWs.LoadListBank() {
            @Override
            public void onLoadSuccess(List<Bank> bankList) {
                // The field listener is already set here, because instance field initializers run
                // at construction, before onCreate.
                BankListAdapter bankListAdapter = new BankListAdapter(bankList, bankListItemClicklistener);
                recyclerView.setAdapter(bankListAdapter);
            }

            @Override
            public void onLoadFailed(String error) {
                Util.popupMessage(null, error, BankListActivity.this);
            }
        });
    }

    /**
     * Created when the activity object is constructed, so it exists before onCreate hands it to
     * the adapter.
     */
    private BankListAdapter.BankListItemClicklistener bankListItemClicklistener = new BankListAdapter.BankListItemClicklistener() {
        @Override
        public void onBanklistItemClick(View view, Bank bank) {
            Intent addBank = new Intent(BankListActivity.this, AddBankCardActivity.class);
            // The key "bank" must match the extra AddBankCardActivity checks for and reads.
            addBank.putExtra("bank", bank);
            startActivity(addBank);
        }
    };
}
