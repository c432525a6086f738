/*
 * Binds each Order of the list passed in to a row from layout_order. The date is formatted with
 * DateUtil and the total with Util and the configured currency sign. Taps go to an
 * OrderItemClickListener. The adapter keeps the caller's list reference, so clear() and the
 * caller's own edits act on the same list.
 */
package com.talvirix.mealtemple.ui.order.adpater;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.model.Order;
import com.talvirix.mealtemple.util.DateUtil;
import com.talvirix.mealtemple.util.Util;

import java.util.List;

/**
 * Rows of the order list: number, shop (or the order's type when there is no shop), date, total
 * and status. A tap hands the order to the listener.
 */
public class ListOrderAdapter extends RecyclerView.Adapter<ListOrderAdapter.ViewHolder> {

    private List<Order> orders;
    private OrderItemClickListener orderItemClickListener;

    public ListOrderAdapter(List<Order> orders, OrderItemClickListener orderItemClickListener) {
        this.orders = orders;
        this.orderItemClickListener = orderItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_order, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Order order = orders.get(position);
        // Stays empty when no config is loaded, so the total then begins with a space.
        String currencySymbol = "";
        if (Constant.getConfig() != null) {
            currencySymbol = Constant.getConfig().getCurrencySign();
        }
        holder.orderNumber.setText(order.getOrderNumber());
        // An order with a null account name shows its type instead. For example, a null name with
        // type "delivery" shows "delivery".
        holder.shopName.setText(order.getAccountName() != null ? order.getAccountName() : order.getType_order());
        holder.dateTv.setText(DateUtil.formatDateUptoCurrentRegion(order.getOrderTime()));
        // With a sign of "$" and a formatted price of "12.50", the text is "$ 12.50".
        holder.totalPrice.setText(String.format("%s %s", currencySymbol, Util.formatPrice(order.getTotalPrice())));
        holder.status.setText(order.getStatus());
        // The listener is replaced on every bind, so a recycled row reports the order it now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderItemClickListener.onOrderItemClick(order);
            }
        });
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /**
     * Empties the list the adapter was given, which is the caller's own list.
     */
    public void clear() {
        orders.clear();
        // Signals a full data change rather than a removed range, so the old size is not needed.
        notifyDataSetChanged();
    }

    /**
     * Looks up the five text views once per inflated row, so binding only sets their text.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView orderNumber;
        TextView shopName;
        TextView dateTv;
        TextView totalPrice;
        TextView status;

        public ViewHolder(@NonNull View row) {
            super(row);
            orderNumber = row.findViewById(R.id.order_number);
            shopName = row.findViewById(R.id.shop_name);
            dateTv = row.findViewById(R.id.date);
            totalPrice = row.findViewById(R.id.total_price);
            status = row.findViewById(R.id.status);
        }
    }

    public interface OrderItemClickListener {
        void onOrderItemClick(Order order);
    }
}
