/*
 * Shows saved payment methods as rows with a provider logo and "pspName : token" text, and reports
 * taps to an OnClickOnPaymentHistory listener. The paymentScreen string picks which controls each
 * row shows: a delete button, a selection radio button or neither. The selected row index is kept
 * in a static field that row clicks write and binding reads, so it is shared by every instance and
 * outlives any single adapter.
 */
package com.talvirix.mealtemple.ui.payment.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.PaymentHistory;

import java.util.List;

public class PaymentHistoryAdapter extends RecyclerView.Adapter<PaymentHistoryAdapter.ViewHolder> {

    private final OnClickOnPaymentHistory onClickOnPaymentHistory;
    private final List<PaymentHistory> paymentHistories;
    private final String paymentScreen;
    /**
     * Index of the selected row, or -1 for none. A click only records it; other rows' radio states
     * change when they are next bound.
     */
    public static int noteHistoryPostion = -1;

    /**
     * The list is kept by reference, so the caller's changes to it show here after a notify call.
     */
    public PaymentHistoryAdapter(List<PaymentHistory> paymentHistories, String paymentScreen, OnClickOnPaymentHistory onClickOnPaymentHistory) {
        this.paymentHistories = paymentHistories;
        this.onClickOnPaymentHistory = onClickOnPaymentHistory;
        this.paymentScreen = paymentScreen;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_list_payment_history, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final PaymentHistory paymentHistory = paymentHistories.get(position);
        // A null entry is skipped, so its row keeps whatever a recycled view last showed.
        if (paymentHistory != null) {

            Glide.with(holder.pspLogo.getContext()).load(paymentHistory.getLogo()).into(holder.pspLogo);

            holder.paymentToken.setText(paymentHistory.getPspName()+" : "+paymentHistory.getPaymentToken());

            // Checked only for the row whose position equals the stored selection, e.g. selection
            // 2 checks row 2 alone.
            holder.radioButton.setChecked(position== noteHistoryPostion);

            // "payment" shows delete and hides the radio, and "deposit" hides both. Any other
            // value leaves the radio as the layout sets it and hides delete.
            if ("payment".equals(paymentScreen)) {
                holder.radioButton.setVisibility(View.GONE);
                holder.btnDeletePayment.setVisibility(View.VISIBLE);
                holder.view.setBackgroundTintList(holder.view.getContext().getResources().getColorStateList(R.color.colorLightGrey));
            } else if ("deposit".equals(paymentScreen)){
                holder.radioButton.setVisibility(View.GONE);
                holder.btnDeletePayment.setVisibility(View.GONE);
            } else {
                holder.view.setBackgroundTintList(holder.view.getContext().getResources().getColorStateList(R.color.colorLightGrey));
                holder.btnDeletePayment.setVisibility(View.GONE);
            }

            // The row and its radio button report the same selection, so tapping either one has
            // the same effect.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     noteHistoryPostion = position;
                    onClickOnPaymentHistory.onClickOnPayment(paymentHistory);
                }
            });
            holder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     noteHistoryPostion = position;
                    onClickOnPaymentHistory.onClickOnPayment(paymentHistory);
                }
            });

            // Passes the item's id and adapter position; removing it from the list and notifying
            // is left to the listener.
            holder.btnDeletePayment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickOnPaymentHistory.onClickOnRemove(paymentHistory.getId(), position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return paymentHistories.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final View view;
        private final ImageView pspLogo;
        private final TextView paymentToken;
        private final RadioButton radioButton;
        private final ImageButton btnDeletePayment;

        public ViewHolder(@NonNull View view) {
            super(view);
            this.view = view;
            pspLogo = view.findViewById(R.id.pspLogo);
            paymentToken = view.findViewById(R.id.text);
            radioButton = view.findViewById(R.id.radioBtn);
            btnDeletePayment = view.findViewById(R.id.deletePaymentBtn);
        }
    }

    public interface OnClickOnPaymentHistory {
        void onClickOnPayment(PaymentHistory paymentHistory);

        void onClickOnRemove(int paymentId, int position);
    }
}
