/*
 * Searches shops by name and keeps a short per-country history of tapped shops. Each text change
 * or tap on the search field sends the query to StoreWs.searchStore, and the shared
 * loadStoreCallback shows the reply in a fresh adapter. When the field is empty, the saved history
 * appears instead. A tapped shop that is not yet in the history goes to its front, is stored in
 * MockupData.getShopHistory() and is written as Gson JSON to the default SharedPreferences under
 * "shopHistory". On create, the saved history is loaded and a first page of all shops is fetched,
 * so history entries can be replaced by their fresh copies.
 */
package com.talvirix.mealtemple.ui.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.Shop;
import com.talvirix.mealtemple.api.request.StoreWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.home.adpater.ShopSearchAdapter;
import com.talvirix.mealtemple.util.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShopSearchActivity extends BaseActivity {

    private EditText editTxtStoreName;
    private RecyclerView recyclerView;
    private TextView historyTxt, noResultTxt;
    /**
     * Page size used for searches and for the all-shop fetch in bindAllShop.
     */
    private int size = 30;
    private int cateId = 0;
    private int currentPage = 1;
    private RecyclerView recyclerViewHistory;
    private ShopSearchAdapter adapter;
    /**
     * Working copy of the current country's history. The first tap seeds it from the in-memory
     * history, and it is the list that gets saved.
     */
    private List<Shop> shopsList = new ArrayList<>();
    /**
     * Holds the same list object that bindAllShop returns, which fills up when its fetch succeeds.
     */
    private List<Shop> allShopList = new ArrayList<>();
    private boolean isNewShop = false;

    private StoreWs.LoadStoreCallback loadStoreCallback = new StoreWs.LoadStoreCallback() {
        @Override
        public void onLoadSuccess(List<Shop> shops) {
            noResultTxt.setVisibility(View.GONE);
            // The no-result line is shown only for a non-empty query that gets an empty reply.
            if (shops.size() == 0 && !editTxtStoreName.getText().toString().equals("") ) {
                noResultTxt.setVisibility(View.VISIBLE);
                noResultTxt.setText(String.format("%s %s", getString(R.string.no_result_for), editTxtStoreName.getText().toString()));
            }
          // Each reply gets a new adapter, which replaces whatever list was shown before.
          adapter = new ShopSearchAdapter(shops,listener);
          recyclerView.setAdapter(adapter);
          adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoadFailed(String error) {

            // Errors pop up only while the device is online.
            if (Util.isConnectedToInternet(ShopSearchActivity.this)==true) {
                Util.popupMessage(getString(R.string.error), error, ShopSearchActivity.this);
            }
        }

        @Override
        public void onLoadStoreDetail(Shop shop) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_search);

        recyclerView = findViewById(R.id.search_shop_nameRe);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerViewHistory = findViewById(R.id.search_shop_history);
        recyclerViewHistory.setLayoutManager(new LinearLayoutManager(this));


        historyTxt = findViewById(R.id.historyTxt);
        noResultTxt = findViewById(R.id.no_result_text);
        // Category filter passed to searches; it is 0 when the extra is absent.
        cateId = getIntent().getIntExtra("categoryId1", 0);
        if (Util.isConnectedToInternet(this)==false) {
            Util.popupMessage(null, getResources().getString(R.string.failed_internet), this);
        }
        // Saved per-country lists are merged into the in-memory history; getArrayList returns null
        // when nothing has been saved yet.
        if (getArrayList("shopHistory") != null) MockupData.getShopHistory().putAll(getArrayList("shopHistory"));
        allShopList = bindAllShop();

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        editTxtStoreName = findViewById(R.id.search_store_name);
        // Tapping the field runs the search again for its current text.
        editTxtStoreName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constant.getBaseUrl() != null) {
                    StoreWs storeWs = new StoreWs();
                    storeWs.searchStore(countryCode, editTxtStoreName.getText().toString(), latitude, longitude, size, cateId, loadStoreCallback);
                }
            }

        });

        editTxtStoreName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Util.isConnectedToInternet(ShopSearchActivity.this)==true) {
                    noResultTxt.setVisibility(View.GONE);

                    // A non-empty query hides the history and searches. An empty one hides the
                    // results and shows the saved history for the current country, if there is
                    // one.
                    if (!editTxtStoreName.getText().toString().isEmpty()) {
                        recyclerView.setVisibility(View.VISIBLE);
                        if (getArrayList("shopHistory") != null) {
                            recyclerViewHistory.setVisibility(View.GONE);
                        }

                        historyTxt.setVisibility(View.GONE);
                        if (Constant.getBaseUrl() != null) {
                            StoreWs storeWs = new StoreWs();
                            storeWs.searchStore(countryCode, s.toString(), latitude, longitude, size, cateId, loadStoreCallback);
                        }
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        historyTxt.setVisibility(View.VISIBLE);

                        if (getArrayList("shopHistory") != null) {
                            if (getArrayList("shopHistory").containsKey(countryCode)) {

                                if (getArrayList("shopHistory") != null) {

                                    recyclerViewHistory.setVisibility(View.VISIBLE);
                                    adapter = new ShopSearchAdapter(getArrayList("shopHistory").get(countryCode), listener);
                                    recyclerViewHistory.setAdapter(adapter);
                                }

                            }

                        }

                    }
                }

            }
        });


    }

    /**
     * Disables the row for 200 ms so quick repeat taps do nothing, records a new shop in the
     * history, then opens the detail screen with the shop as an extra.
     */
    private ShopSearchAdapter.OnShopClickListener listener = new ShopSearchAdapter.OnShopClickListener() {
        @Override
        public void onShopClick(final View v, Shop shop) {
            v.setEnabled(false);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, 200);
                // A shop already in this country's saved history stays where it is; only new shops
                // are added.
                if (!isContain(shop)) {
                    // Seeding from the history first puts the new shop ahead of the existing
                    // entries instead of starting a new list.
                    if (shopsList.isEmpty() && MockupData.getShopHistory().get(countryCode) != null) shopsList.addAll(MockupData.getShopHistory().get(countryCode));
                    shopsList.add(0, shop);

                    if (getArrayList("shopHistory") != null) {
                        // Caps the history at five. With five entries, the new shop goes in at
                        // index 0 and the oldest, now at index 5, is dropped. This trim runs only
                        // once a history has been saved.
                        if (shopsList.size() == 6) {
                            shopsList.remove(5);
                        }
                    }
                    MockupData.getShopHistory().put(countryCode, shopsList);
                    saveArrayList(MockupData.getShopHistory(), "shopHistory");
                }
                Intent intent = new Intent(ShopSearchActivity.this, ShopDetailActivity.class);
                intent.putExtra("shop", shop);
                startActivity(intent);
        }
    };

    /**
     * Serializes the whole per-country map to JSON and stores it under key; apply() writes it to
     * disk in the background.
     */
    private void saveArrayList(HashMap<String, List<Shop>> list, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();


        Gson gson = new Gson();
        try {
            String json = gson.toJson(list);
            editor.putString(key, json);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the saved map. It returns null when the key was never written, because Gson gives
     * null for a null string, and an empty map if parsing throws. Each call reads the preferences
     * again, so it reflects the latest apply().
     */
    private HashMap<String, List<Shop>> getArrayList(String key) {
        HashMap<String, List<Shop>> arrayItems = new HashMap<>();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String serializedObject = prefs.getString(key, null);

            Gson gson = new Gson();

            Type type = new TypeToken<HashMap<String, List<Shop>>>() {
            }.getType();
            return gson.fromJson(serializedObject, type);
        } catch (Exception e) {
            return arrayItems;
        }

    }

    /**
     * Matches by shop id against the saved history of the current country, not against the
     * in-memory copy.
     */
    private boolean isContain(Shop shop) {
        if (getArrayList("shopHistory") != null) {
            HashMap<String, List<Shop>> shopHistory = getArrayList("shopHistory");
            if (shopHistory.containsKey(countryCode)) {
                for (Shop shop1 : shopHistory.get(countryCode)) {
                    if (shop1.getShopId() == shop.getShopId()) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Fetches page currentPage of all shops with category and tag 0 and returns the list at once;
     * the list is filled only later, inside the callback.
     */
    private List<Shop> bindAllShop() {
        final List<Shop> shopAllList = new ArrayList<>();
        if (Constant.getBaseUrl() != null) {
            StoreWs storeWs = new StoreWs();
            storeWs.loadStores(countryCode, 0, 0, currentPage, size, latitude, longitude, new StoreWs.LoadStoreCallback() {
                @Override
                public void onLoadSuccess(List<Shop> shops) {
                    shopAllList.addAll(shops);
                    isNewShop = true;
                    if (isNewShop) {
                        if (getArrayList("shopHistory") != null) {
                            if (getArrayList("shopHistory").containsKey(countryCode)) {
                                if (getArrayList("shopHistory").get(countryCode) != null) {
                                        // A refresh needs both lists to be non-empty; otherwise
                                        // the saved history is shown unchanged. allShopList holds
                                        // the fetched shops here when the reply arrives after
                                        // onCreate has stored the list this method returned.
                                        if (allShopList.size() != 0 && getArrayList("shopHistory").get(countryCode).size() != 0) {
                                            List<Shop> newShop = overRideShop(allShopList, getArrayList("shopHistory").get(countryCode));
                                            // The refreshed history is saved, shown, and copied
                                            // into shopsList, so later taps build on it.
                                            MockupData.getShopHistory().put(countryCode, newShop);
                                            saveArrayList(MockupData.getShopHistory(), "shopHistory");
                                            adapter = new ShopSearchAdapter(newShop, listener);
                                            recyclerViewHistory.setAdapter(adapter);
                                            shopsList.addAll(newShop);

                                        } else {
                                            adapter = new ShopSearchAdapter(getArrayList("shopHistory").get(countryCode), listener);
                                            recyclerViewHistory.setAdapter(adapter);
                                        }
                                }


                            }

                        }
                    }
                }

                @Override
                public void onLoadFailed(String error) {

                }

                @Override
                public void onLoadStoreDetail(Shop shop) {

                }
            });
        }
        return shopAllList;
    }

    /**
     * For each fetched shop whose id matches a history entry, the fetched copy replaces that entry
     * in its place. The input history list is modified in place and returned.
     */
    private List<Shop> overRideShop(List<Shop> allShop, List<Shop> shopHistory) {

        // Every fetched shop is compared with every history entry. For example, 30 fetched shops
        // and 5 entries take 150 comparisons. An id that appears twice in the history is replaced
        // at both positions.
        for (int allshop = 0; allshop < allShop.size(); allshop++) {
            int allShopId = allShop.get(allshop).getShopId();
            for (int shopHis = 0; shopHis < shopHistory.size(); shopHis++) {
                if (allShopId == shopHistory.get(shopHis).getShopId()) {
                    shopHistory.set(shopHis, allShop.get(allshop));
                }
            }
        }
        return shopHistory;
    }
}
