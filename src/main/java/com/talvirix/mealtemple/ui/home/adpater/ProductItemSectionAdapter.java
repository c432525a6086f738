/*
 * Describes one section for a sectioned RecyclerView adapter. The library asks
 * getContentItemsTotal for the row count, creates holders through getItemViewHolder and
 * getHeaderViewHolder from the two layouts set in the constructor, then calls the header and item
 * bind methods. Product rows show the name, the description, the price with the configured
 * currency sign, the image and a cart quantity badge. A tap passes the row view and the product to
 * the listener. The section keeps the caller's product list by reference.
 */
package com.talvirix.mealtemple.ui.home.adpater;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.Product;
import com.talvirix.mealtemple.util.Util;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.HashMap;
import java.util.List;

/**
 * One product group of a shop's menu: a header with the group name, then one row per product
 * (no footer). A product already in the cart shows its total quantity, read from
 * MockupData.getHighLightItemIds() when the row is bound, because the shop screen replaces that
 * map whenever the cart changes.
 */
public class ProductItemSectionAdapter extends Section {

    public interface onProductItemClickListener {
        void onProductItemClick(View view, Product product);
    }

    private final String title;
    private final List<Product> products;
    private final onProductItemClickListener listener;
    private HashMap<String, Integer> highLightItemIds;

    public ProductItemSectionAdapter(String title, List<Product> products, onProductItemClickListener listener,
                                     HashMap<String, Integer> highLightItemIds) {
        // The library inflates these two layouts before calling getItemViewHolder and
        // getHeaderViewHolder, so the view ids the holders look up must exist in them.
        super(SectionParameters.builder()
                .itemResourceId(R.layout.layout_product_item)
                .headerResourceId(R.layout.layout_product_header)
                .build());
        this.title = title;
        this.products = products;
        this.listener = listener;
        this.highLightItemIds = highLightItemIds;
    }

    @Override
    public int getContentItemsTotal() {
        // Tells the library how many product rows to place under the header.
        return products.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // The position counts from the first product of this section, not from the top of the
        // whole list, so it indexes products directly.
        final Product product = products.get(position);
        // Without a loaded config the sign is empty and the price text starts with a space, for
        // example " 12.50" if formatPrice returns "12.50".
        String currencySign = Constant.getConfig() != null ? Constant.getConfig().getCurrencySign() : "";
        itemHolder.name.setText(product.getName());
        itemHolder.description.setText(product.getDescription());
        itemHolder.price.setText(String.format("%s %s", currencySign, Util.formatPrice(product.getPrice())));
        Glide.with(itemHolder.image).load(product.getImage()).into(itemHolder.image);

        highLightItemIds = MockupData.getHighLightItemIds();
        // Cart quantities are keyed by the product id as a string, so product id 17 is looked up
        // under "17".
        Integer qty = highLightItemIds.get(String.valueOf(product.getId()));
        // A missing entry, or a quantity of 0 or less, hides the badge. Both branches set the
        // visibility because a recycled row may still show the badge of the product it held
        // before.
        if (qty != null && qty > 0) {
            itemHolder.qty.setText(String.valueOf(qty));
            itemHolder.qty.setVisibility(View.VISIBLE);
        } else {
            itemHolder.qty.setVisibility(View.GONE);
        }

        // The listener is replaced on each bind, so a recycled row reports its current product.
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProductItemClick(itemHolder.itemView, product);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    /**
     * The header shows the section's title.
     */
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        ((HeaderViewHolder) holder).title.setText(title);
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.product_section_title);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView name, description, price, qty;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.product_image);
            name = itemView.findViewById(R.id.product_name);
            description = itemView.findViewById(R.id.product_description);
            price = itemView.findViewById(R.id.product_price);
            qty = itemView.findViewById(R.id.product_qty);
        }
    }
}
