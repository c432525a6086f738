/*
 * Binds a list of ride services into rows built from item_choose_transport, each showing the
 * service type, a price and a coupon label. The constructor fixes the list, the withoutDrop flag
 * and the mode for the adapter's whole life, and onBindViewHolder reads all three for every row.
 * Each row's click passes that row's own Services object to the listener. clear() empties the
 * shared list and asks the RecyclerView to redraw everything.
 */
package com.talvirix.mealtemple.ui.taxi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.model.Services;
import com.talvirix.mealtemple.util.Util;

import java.util.List;

/**
 * Rows of the transport chooser: each ride service with its price for the route. Without a drop-off the price
 * is not known yet and "---" is shown; mode 1 marks prices that have the coupon applied. A tap hands the
 * service to the listener.
 */
public class ChooseTransportAdapter extends RecyclerView.Adapter<ChooseTransportAdapter.ViewHolder> {

    public interface OnTransportClickListener {
        void onTransportClick(View view, Services services);
    }

    private final OnTransportClickListener onTransportClickListener;
    private final List<Services> services;
    private final boolean withoutDrop;
    /**
     * Only the value 1 matters here: with a drop-off it shows the coupon label on every row, and
     * any other value hides it.
     */
    private final int mode;

    public ChooseTransportAdapter(OnTransportClickListener onTransportClickListener, List<Services> services, boolean withoutDrop, int mode) {
        this.onTransportClickListener = onTransportClickListener;
        this.services = services;
        this.withoutDrop = withoutDrop;
        this.mode = mode;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_transport, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Services service = services.get(position);
        holder.serviceType.setText(service.getServiceType());
        // A null total price also falls back to "---", so parseDouble below only sees non-null
        // strings, which must hold a number.
        if (withoutDrop || service.getTotalPrice() == null) {
            holder.price.setText("---");
        } else {
            // Without a loaded config the sign is empty and the text keeps its leading space. For
            // example, sign "$" and price "1250" give "$ 1,250.00", while no config gives "
            // 1,250.00".
            String currencySign = Constant.getConfig() != null ? Constant.getConfig().getCurrencySign() : "";
            holder.price.setText(String.format("%s %s", currencySign, Util.formatPrice(Double.parseDouble(service.getTotalPrice()))));
        }
        // The label follows both rules at once: mode 1 and a known drop-off. withoutDrop hides it
        // even in mode 1, because there is then no price to discount.
        holder.couponApplied.setVisibility(mode == 1 && !withoutDrop ? View.VISIBLE : View.GONE);
        // The listener is set again on every bind because holders are recycled. The captured
        // service is the one for the current position, so a reused row never reports its old item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTransportClickListener.onTransportClick(v, service);
            }
        });
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    /** Empties the list the adapter was given, which is the caller's own list. */
    public void clear() {
        services.clear();
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView serviceType;
        final TextView price;
        final TextView couponApplied;

        ViewHolder(@NonNull View row) {
            super(row);
            serviceType = row.findViewById(R.id.serviceTypeTv);
            price = row.findViewById(R.id.priceTv);
            couponApplied = row.findViewById(R.id.couponAppliedTv);
        }
    }
}
