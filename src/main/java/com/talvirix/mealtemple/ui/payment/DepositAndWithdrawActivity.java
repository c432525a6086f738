/*
 * Hosts a tabbed pager with one DepositAndWithdrawFragment per tab name from
 * MockupData.getListTabPaymentDepositWithDraw. Every tab gets the same wallets, user and size,
 * read from the launching intent. onCreate runs view lookup, intent reading and wiring in that
 * order, because the wiring uses both. Leaving by the back button or the system back key ends the
 * screen with RESULT_OK.
 */
package com.talvirix.mealtemple.ui.payment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.model.Wallets;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.home.adpater.MenuStoreFragmentsPagerAdapter;

import java.util.List;

public class DepositAndWithdrawActivity extends BaseActivity {

    private ImageView backButton;
    private TextView title;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private List<Wallets> walletsList;
    private User user;
    /**
     * Stays 0 when the intent has no "size" extra.
     */
    private int size ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_withdraw);
        initView();
        initData();
        initAction();
    }

    private void initView() {
        backButton = findViewById(R.id.backButton);
        title = findViewById(R.id.title);
        viewPager = findViewById(R.id.view_pager_deposit_withdraw);
        tabLayout = findViewById(R.id.tab_deposit_withdraw);
    }

    private void initData() {
        if (getIntent().hasExtra("wallets") && getIntent().getSerializableExtra("wallets") != null) {
            walletsList = (List<Wallets>) getIntent().getSerializableExtra("wallets");
        }

        if (getIntent().hasExtra("user") && getIntent().getSerializableExtra("user") != null) {
            user = (User) getIntent().getSerializableExtra("user");
        }
        // Presence is tested through getSerializableExtra, while the value is read with
        // getIntExtra defaulting to 0.
        if (getIntent().hasExtra("size") && getIntent().getSerializableExtra("size") != null) {
            size = getIntent().getIntExtra("size",0);
        }

    }

    @SuppressWarnings("unchecked")
    private void initAction() {
        title.setText(R.string.deposit_and_withdraw);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
        MenuStoreFragmentsPagerAdapter adapter = new MenuStoreFragmentsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // The notifyDataSetChanged after the loop refreshes the pager with the pages added below
        // it.
        tabLayout.setupWithViewPager(viewPager);
        for (final String tabName : MockupData.getListTabPaymentDepositWithDraw(this)) {
            // The tab name doubles as the fragment's screenType. The fragment treats "deposit"
            // (any case) as deposit and every other name as withdraw.
            adapter.addFragment(DepositAndWithdrawFragment.newInstance(walletsList, user,size,tabName), tabName);


        }
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK just like the back button, so the caller gets the same result either
        // way.
        setResult(RESULT_OK);
        finish();
    }
}
