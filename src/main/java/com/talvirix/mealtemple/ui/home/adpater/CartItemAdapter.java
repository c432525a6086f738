package com.talvirix.mealtemple.ui.home.adpater;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.model.AddOn;
import com.talvirix.mealtemple.api.model.CouponDis;
import com.talvirix.mealtemple.api.model.OrderItem;
import com.talvirix.mealtemple.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Cart lines: name, options, add-ons and comment, quantity and line total. It works on the
 * caller's list itself. When editable, a line has minus and plus buttons and a tap on it asks for
 * a full edit; otherwise (order confirmation, order history) it is read-only.
 */
public class CartItemAdapter extends RecyclerView.Adapter<CartItemAdapter.CartItemViewHolder> {

    public interface onItemEditedListener {
        /**
         * qtyChanged is true when only the quantity changed (qty is the new one; 0 asks to remove
         * the line, whose own qty is then left as it was), false when the line was tapped for a
         * full edit (qty is its current quantity).
         */
        void onOrderItemEditQty(OrderItem orderItem, int qty, int position, boolean qtyChanged);

        void onLastItemRemove(boolean isRemoved);
    }

    /**
     * This is the caller's own list. The listener removes lines from it, and the adapter reads its
     * size afterwards.
     */
    private final List<OrderItem> orderItems;
    private final onItemEditedListener listener;
    private final boolean editable;
    /**
     * Product ids of the lines a coupon discounts.
     */
    private final List<Integer> discountedIds;

    public CartItemAdapter(List<OrderItem> orderItems, onItemEditedListener listener) {
        this(null, null, orderItems, listener, true, 0);
    }

    /**
     * type tells the screen: 0 the cart before ordering, 1 a placed order. Both show the lines the
     * same way.
     */
    public CartItemAdapter(List<OrderItem> orderItems, onItemEditedListener listener, boolean editable, int type) {
        this(null, null, orderItems, listener, editable, type);
    }

    /**
     * The lines whose product id is among discountedIds (the coupon's discounted items) are marked
     * as discounted.
     */
    public CartItemAdapter(CouponDis couponDis, List<Integer> discountedIds, List<OrderItem> orderItems,
                           onItemEditedListener listener, boolean editable, int type) {
        this.orderItems = orderItems;
        this.listener = listener;
        this.editable = editable;
        // Without ids, no line is marked as discounted.
        this.discountedIds = discountedIds != null ? discountedIds : new ArrayList<Integer>();
    }

    @NonNull
    @Override
    public CartItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_cart_item, parent, false);
        return new CartItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final CartItemViewHolder holder, int position) {
        final OrderItem orderItem = orderItems.get(position);
        String currencySign = Constant.getConfig() != null ? Constant.getConfig().getCurrencySign() : "";

        // Unit price plus every option and add-on price, times qty. Lines read from the server may
        // come without options or add-ons.
        double unitPrice = orderItem.getPrice();
        List<AddOn> chosen = new ArrayList<>();
        if (orderItem.getOption() != null) chosen.addAll(orderItem.getOption());
        if (orderItem.getAddOns() != null) chosen.addAll(orderItem.getAddOns());
        StringBuilder detail = new StringBuilder();
        // Example: price 4.00 with an option at 1.50 and an add-on at 0.50, qty 2, gives a unit of
        // 6.00 and a line total of 12.00. Names are joined with ", " and the comment goes on its
        // own line below.
        for (AddOn addOn : chosen) {
            unitPrice += addOn.getPrice();
            if (detail.length() > 0) detail.append(", ");
            detail.append(addOn.getName());
        }
        if (orderItem.getComment() != null && !orderItem.getComment().isEmpty()) {
            if (detail.length() > 0) detail.append("\n");
            detail.append(orderItem.getComment());
        }

        holder.name.setText(orderItem.getName());
        holder.detail.setText(detail.toString());
        holder.detail.setVisibility(detail.length() > 0 ? View.VISIBLE : View.GONE);
        holder.price.setText(String.format("%s %s", currencySign, Util.formatPrice(unitPrice * orderItem.getQty())));
        holder.qty.setText(editable ? String.valueOf(orderItem.getQty()) : String.format("x %s", orderItem.getQty()));
        // Lines are matched by product id, so every line of that product is marked, whatever its
        // options.
        holder.discount.setVisibility(discountedIds.contains(orderItem.getProductId()) ? View.VISIBLE : View.GONE);
        holder.minus.setVisibility(editable ? View.VISIBLE : View.GONE);
        holder.plus.setVisibility(editable ? View.VISIBLE : View.GONE);

        if (!editable) {
            // setOnClickListener makes the row clickable even with a null listener, so
            // clickability is turned off after it.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
            return;
        }
        holder.minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's current position is used, because the bound position goes stale
                // once lines are removed, and a row being removed has none.
                int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) return;
                int qty = orderItem.getQty() - 1;
                // A count of 1 goes to the removal branch, so the line itself is never set to 0.
                if (qty > 0) {
                    orderItem.setQty(qty);
                    listener.onOrderItemEditQty(orderItem, qty, index, true);
                    notifyItemChanged(index);
                } else {
                    // The line keeps its qty; the listener removes it from the list.
                    listener.onOrderItemEditQty(orderItem, 0, index, true);
                    // A removal shifts every later line, so the whole list is redrawn.
                    notifyDataSetChanged();
                    // This runs after the listener, so it sees the list without the removed line.
                    if (orderItems.isEmpty()) {
                        listener.onLastItemRemove(true);
                    }
                }
            }
        });
        holder.plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) return;
                // qty has no upper bound here.
                int qty = orderItem.getQty() + 1;
                orderItem.setQty(qty);
                listener.onOrderItemEditQty(orderItem, qty, index, true);
                notifyItemChanged(index);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) return;
                // The line is left unchanged here; the listener does the full edit.
                listener.onOrderItemEditQty(orderItem, orderItem.getQty(), index, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return orderItems.size();
    }

    static class CartItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView name, detail, price, qty, discount;
        private final Button minus, plus;

        CartItemViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.cart_item_name);
            detail = itemView.findViewById(R.id.cart_item_detail);
            price = itemView.findViewById(R.id.cart_item_price);
            qty = itemView.findViewById(R.id.cart_item_qty);
            discount = itemView.findViewById(R.id.cart_item_discount);
            minus = itemView.findViewById(R.id.cart_item_minus);
            plus = itemView.findViewById(R.id.cart_item_plus);
        }
    }
}
