/*
 * Binds each Shop of the caller's list to a row inflated from layout_shop_list. Distance, delivery
 * fee and delivery time are formatted through Util, and the cover image is loaded with Glide. A
 * tap passes the row view and the shop to the OnShopClickListener. The adapter keeps the list
 * reference, so any edits the caller makes outside clear() need the caller's own notify call.
 */
package com.talvirix.mealtemple.ui.home.adpater;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.model.Shop;
import com.talvirix.mealtemple.util.Util;

import java.util.List;

/**
 * Shop rows (cover, name, rating, distance, delivery fee and time, closed mark). It binds the
 * caller's list in place, so clear() also empties that list.
 */
public class ShopListAdapter extends RecyclerView.Adapter<ShopListAdapter.ShopViewHolder> {

    public interface OnShopClickListener {
        void onShopClick(View v, Shop shop);
    }

    private final List<Shop> shops;
    private final OnShopClickListener onShopClickListener;

    public ShopListAdapter(List<Shop> shops, OnShopClickListener onShopClickListener) {
        this.shops = shops;
        this.onShopClickListener = onShopClickListener;
    }

    @NonNull
    @Override
    public ShopViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_shop_list, parent, false);
        return new ShopViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ShopViewHolder holder, int position) {
        final Shop shop = shops.get(position);
        // With no config loaded the currency sign is empty, so the fee text begins with a space.
        String currencySign = Constant.getConfig() != null ? Constant.getConfig().getCurrencySign() : "";
        holder.name.setText(shop.getName());
        holder.rate.setRating(shop.getShopRate());
        // A fixed " km" suffix follows whatever Util.formatDistance returns.
        holder.distance.setText(String.format("%s km", Util.formatDistance(shop.getDistance())));
        holder.deliveryFee.setText(String.format("%s %s", currencySign, Util.formatPrice(shop.getDelivery_fee())));
        // A shop whose minimum delivery value is null falls back to 30 before formatting, so
        // formatTime is never given null.
        holder.deliveryTime.setText(Util.formatTime(shop.getMinDelivery() != null ? shop.getMinDelivery() : 30));
        // The closed mark appears only when isOpen() is false. It is set on every bind because a
        // recycled row may still carry the previous shop's mark.
        holder.closed.setVisibility(shop.isOpen() ? View.GONE : View.VISIBLE);
        Glide.with(holder.image).load(shop.getImage()).into(holder.image);
        // The listener is reassigned on each bind, so a recycled row reports the shop it now
        // shows.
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

    public void clear() {
        // The size is captured before clearing, because afterwards it is 0. With 4 shops the call
        // is notifyItemRangeRemoved(0, 4).
        int size = shops.size();
        shops.clear();
        notifyItemRangeRemoved(0, size);
    }

    static class ShopViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView name, distance, deliveryFee, deliveryTime, closed;
        private final RatingBar rate;

        ShopViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.shop_image);
            name = itemView.findViewById(R.id.shop_name);
            rate = itemView.findViewById(R.id.shop_rate);
            distance = itemView.findViewById(R.id.shop_distance);
            deliveryFee = itemView.findViewById(R.id.shop_delivery_fee);
            deliveryTime = itemView.findViewById(R.id.shop_delivery_time);
            closed = itemView.findViewById(R.id.shop_closed);
        }
    }
}
