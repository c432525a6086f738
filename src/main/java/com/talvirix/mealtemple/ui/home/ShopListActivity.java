/*
 * Shows a category's stores in tabs: one per store group fetched for the category, plus a leading
 * "All" tab with group id 0. Each tab holds a ShopListFragment for that category and group. The
 * category comes from the "category" intent extra, and the groups come from CategoryWs using the
 * shared country code and the saved language.
 */
package com.talvirix.mealtemple.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.Category;
import com.talvirix.mealtemple.api.model.StoreGroup;
import com.talvirix.mealtemple.api.request.CategoryWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.home.adpater.MenuStoreFragmentsPagerAdapter;
import com.talvirix.mealtemple.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ShopListActivity extends BaseActivity {

    private MenuStoreFragmentsPagerAdapter menuStoreFragmentsPagerAdapters;
    private List<StoreGroup> storeGroupsByCategory;
    /**
     * Stays 0 without a "category" extra; then no tags load and the pager stays empty.
     */
    private int mCategoryId;

    ViewPager viewPagerLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        if (getIntent().hasExtra("category")) {
            TextView title = findViewById(R.id.title);
            Category category = (Category) getIntent().getSerializableExtra("category");
            if (category == null) {
                // A null category ends onCreate before the pager, tabs and buttons are set up.
                return;
            }
            title.setText(category.getName());
            // The callback fills storeGroupsByCategory and the adapter created below, and reads
            // mCategoryId set on the next line, so it depends on the response arriving after
            // onCreate finishes.
            listTags(BaseActivity.countryCode,category.getId());
            mCategoryId = category.getId();
        }


        TabLayout tabLayout_location = findViewById(R.id.tablayout_location);
        viewPagerLocation = findViewById(R.id.view_pager_shop_bycategory);

        menuStoreFragmentsPagerAdapters = new MenuStoreFragmentsPagerAdapter(getSupportFragmentManager());
        storeGroupsByCategory = new ArrayList<>();
        viewPagerLocation.setAdapter(menuStoreFragmentsPagerAdapters);
        tabLayout_location.setupWithViewPager(viewPagerLocation);


        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.search_store_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ShopListActivity.this, ShopSearchActivity.class);
                 intent.putExtra("categoryId1", mCategoryId);
                // A negative request code makes this act like startActivity, so no result comes
                // back here.
                startActivityForResult(intent, -1);
            }
        });

    }


    private void listTags(final String code, final int categoryId) {

        String typeLanguage = Util.getString("language", this);

        new CategoryWs().loadCategoryTag(code, categoryId, typeLanguage, new CategoryWs.LoadTagCallback() {
            @Override
            public void onLoadSuccess(List<StoreGroup> data) {

                // "All" always comes first, so n groups give n + 1 tabs; for example, three groups
                // give four tabs.
                storeGroupsByCategory.add(new StoreGroup(0, getString(R.string.all)));
                storeGroupsByCategory.addAll(data);


                for(StoreGroup storepage : storeGroupsByCategory){
                    // Each group's label becomes its tab title through the adapter and
                    // setupWithViewPager.
                    menuStoreFragmentsPagerAdapters.addFragment(ShopListFragment.newInstance(mCategoryId,storepage.getId()),storepage.getLabel());
                }

                // With no groups the list holds only the "All" entry, so the tab bar is hidden.
                if(data.isEmpty()){
                    findViewById(R.id.tablayout_location).setVisibility(View.GONE);
                }

                // Tells the pager its fragment list changed, so the linked TabLayout rebuilds its
                // tabs.
                menuStoreFragmentsPagerAdapters.notifyDataSetChanged();

            }

            @Override
            public void onLoadFailed(String error) {
                // The server's error text is shown in a popup, and the pager stays empty.
                Util.popupMessage(null, error, ShopListActivity.this);
            }
        });
    }

}
