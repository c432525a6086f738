/*
 * Binds each Shop of the given list to a row inflated from layout_shop_search, showing the name,
 * the distance and the shop's profile image, and reports taps with the row view and the shop. The
 * adapter keeps the list reference as passed, so the caller changes the rows by editing that list
 * and notifying the adapter.
 */
package com.talvirix.mealtemple.ui.home.adpater;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.Shop;
import com.talvirix.mealtemple.util.Util;

import java.util.List;

/**
 * Search result and search history rows: logo, name and distance of a shop.
 */
public class ShopSearchAdapter extends RecyclerView.Adapter<ShopSearchAdapter.SearchViewHolder> {

    public interface OnShopClickListener {
        void onShopClick(View v, Shop shop);
    }

    private final List<Shop> shops;
    private final OnShopClickListener onShopClickListener;

    public ShopSearchAdapter(List<Shop> shops, OnShopClickListener onShopClickListener) {
        this.shops = shops;
        this.onShopClickListener = onShopClickListener;
    }

    @NonNull
    @Override
    public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_shop_search, parent, false);
        return new SearchViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final SearchViewHolder holder, int position) {
        final Shop shop = shops.get(position);
        holder.name.setText(shop.getName());
        // A fixed " km" suffix follows the value from Util.formatDistance.
        holder.distance.setText(String.format("%s km", Util.formatDistance(shop.getDistance())));
        // Loads the profile image, not the cover from getImage() that ShopListAdapter shows, so
        // the same shop looks different in the two lists.
        Glide.with(holder.image).load(shop.getShopProfileImage()).into(holder.image);
        // The listener is set on every bind and replaces the previous one, so a recycled row
        // reports the shop it now holds.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShopClickListener.onShopClick(holder.itemView, shop);
            }
        });
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    /**
     * The three views are looked up once per inflated row, not on every bind.
     */
    static class SearchViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView name, distance;

        SearchViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.shop_search_image);
            name = itemView.findViewById(R.id.shop_search_name);
            distance = itemView.findViewById(R.id.shop_search_distance);
        }
    }
}
