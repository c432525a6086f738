/*
 * Shows payment transactions in the shared order-row layout, colouring the status and the signed
 * amount, and passes row taps to OnClickPaymentTransaction. clear() empties the list in place and
 * notifies the removed range.
 */
package com.talvirix.mealtemple.ui.payment.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.PaymentTransaction;
import com.talvirix.mealtemple.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class PaymentTransactionAdapter extends RecyclerView.Adapter<PaymentTransactionAdapter.ViewHolder> {

    /**
     * The empty list is replaced by the constructor's argument, so the adapter works on the
     * caller's list itself.
     */
    private List<PaymentTransaction> paymentTransactions = new ArrayList<>();
    private OnClickPaymentTransaction onClickPaymentTransaction;

    public PaymentTransactionAdapter(List<PaymentTransaction> paymentTransactions, OnClickPaymentTransaction onClickPaymentTransaction) {
        this.paymentTransactions = paymentTransactions;
        this.onClickPaymentTransaction = onClickPaymentTransaction;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {

        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_order, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String sign = "";
        final PaymentTransaction paymentTransaction = paymentTransactions.get(position);
        if (paymentTransaction != null) {

            // Only "SUCCESSFULL" and "PENDING" get their own colours; any other status uses the
            // same colour as outgoing amounts.
            if (paymentTransaction.getStatus().equals("SUCCESSFULL")) {
                holder.status.setTextColor(Color.parseColor("#3d752d"));
            } else if (paymentTransaction.getStatus().equals("PENDING")) {
                holder.status.setTextColor(Color.parseColor("#6d6d6d"));
            } else {
                holder.status.setTextColor(Color.parseColor("#af1022"));
            }

            if (paymentTransaction.getType() != null) {
                // TOP_UP and IN count as incoming: "+" and the success colour. Every other type is
                // "-". A null type gets a neutral colour and no sign.
                if (paymentTransaction.getType().equals("TOP_UP") || paymentTransaction.getType().equals("IN")) {
                    holder.amountTv.setTextColor(Color.parseColor("#3d752d"));
                    sign = "+";
                } else {
                    holder.amountTv.setTextColor(Color.parseColor("#af1022"));
                    sign = "-";
                }
            } else {
                holder.amountTv.setTextColor(Color.parseColor("#9e9e9e"));
            }

            // The order layout is adapted here: order number hidden, larger description text, and
            // padding in pixels.
            holder.descriptionTv.setTextSize(17);
            holder.order_number.setVisibility(View.GONE);
            holder.row.setPadding(20, 20, 20, 25);
            holder.descriptionTv.setText(paymentTransaction.getDescription());
            holder.dateTv.setText(DateUtil.formatDateUptoCurrentRegion(paymentTransaction.getCreatedAt()));

            if (paymentTransaction.getAmount() != null)
                holder.amountTv.setText(String.format("%s %s%s", paymentTransaction.getCurrencyCode(), sign, paymentTransaction.getAmount()));
            else
                holder.amountTv.setText("");

            holder.status.setText(paymentTransaction.getStatus());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickPaymentTransaction.onClickTransaction(paymentTransaction);
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return paymentTransactions.size();
    }

    /**
     * Removes the first element size times, which empties the list, then notifies one range so the
     * rows animate out together.
     */
    public void clear() {
        int size = paymentTransactions.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                paymentTransactions.remove(0);
            }

            // Notified after the loop, so the adapter's count is already 0 when RecyclerView asks
            // for it.
            this.notifyItemRangeRemoved(0, size);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView order_number;
        TextView amountTv;
        TextView status;
        TextView dateTv;
        TextView descriptionTv;
        View row;

        public ViewHolder(@NonNull View row) {
            super(row);
            order_number = row.findViewById(R.id.order_number);
            amountTv = row.findViewById(R.id.total_price);
            dateTv = row.findViewById(R.id.date);
            descriptionTv = row.findViewById(R.id.shop_name);
            this.row = row;
            status = row.findViewById(R.id.status);
        }
    }

    public interface OnClickPaymentTransaction {
        void onClickTransaction(PaymentTransaction paymentTransaction);
    }
}
