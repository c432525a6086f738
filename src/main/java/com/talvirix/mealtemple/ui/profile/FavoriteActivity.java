/*
 * Shows the shops from MockupData.getFavouriteshops() as a vertical list, with a placeholder
 * message when that list is empty. ShopListAdapter binds the rows and reports taps through
 * mListener, which opens ShopDetailActivity for the tapped shop.
 */
package com.talvirix.mealtemple.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.Shop;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.home.ShopDetailActivity;
import com.talvirix.mealtemple.ui.home.adpater.ShopListAdapter;

import java.util.List;

public class FavoriteActivity extends BaseActivity {

    /**
     * Forwards the tapped Shop under the extra key "shop", so the detail screen can read it back
     * only under that key; putExtra accepts it only because Shop is Serializable or Parcelable.
     */
    private ShopListAdapter.OnShopClickListener mListener = new ShopListAdapter.OnShopClickListener() {
        @Override
        public void onShopClick(View view, Shop shop) {
            Intent intent = new Intent(FavoriteActivity.this, ShopDetailActivity.class);
            intent.putExtra("shop", shop);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_store);
        TextView txtTitle = findViewById(R.id.title);
        txtTitle.setText(R.string.favorite_store);
        // The message is filled in and made visible only when there are no favourites; the empty
        // list is still attached below, so the message appears alongside an empty RecyclerView.
        if (MockupData.getFavouriteshops().isEmpty()) {
            TextView textView = findViewById(R.id.fav_text);
            textView.setText(R.string.no_data_avalible);
            textView.setVisibility(View.VISIBLE);
        }

        RecyclerView listView = findViewById(R.id.list_cat);
        listView.setLayoutManager(new LinearLayoutManager(this));
        List<Shop> items = MockupData.getFavouriteshops();
        ShopListAdapter adapter = new ShopListAdapter(items, mListener);
        listView.setAdapter(adapter);

        // Delegates to onBackPressed so the on-screen back button acts like the system one.
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
