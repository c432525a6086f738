/*
 * Shows payment providers as rows, with a dialog layout when clickType is "order" and a plain
 * layout otherwise. Only enabled non-cash providers get a name, a logo and a click that reaches
 * SetPaymentClick.
 */
package com.talvirix.mealtemple.ui.payment.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.PaymentService;

import java.util.List;

public class PaymentListAdapter extends RecyclerView.Adapter<PaymentListAdapter.PaymentViewHolder> {

    private final SetPaymentClick setPaymentClick;
    private final String clickType;
    /**
     * The row count comes from this value, not from the list, so it must not exceed the list size
     * or onBindViewHolder's get throws.
     */
    private final int size;
    private final List<PaymentService> paymentServices;

    public interface SetPaymentClick {
        void onClickPaymentClick(PaymentService paymentService);
    }

    public PaymentListAdapter(SetPaymentClick setPaymentClick, String clickType, int size, List<PaymentService> paymentServices) {
        this.setPaymentClick = setPaymentClick;
        this.clickType = clickType;
        this.size = size;
        this.paymentServices = paymentServices;
    }

    @NonNull
    @Override
    public PaymentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(clickType.equals("order") ? R.layout.layout_payment_list_dialog : R.layout.layout_payment_list, parent, false);
        return new PaymentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PaymentViewHolder holder, int position) {

        final PaymentService paymentService = paymentServices.get(position);

        // Only enabled non-cash providers (isCash 0, status 1) get content and a click handler.
        // Other rows are blank, with no click target, also when their view is a recycled one.
        if (paymentService != null && paymentService.getIsCash() == 0 && paymentService.getStatus() == 1) {

            holder.namePayment.setText(paymentService.getPspName());
            Glide.with(holder.imgPayment.getContext()).load(paymentService.getLogo()).into(holder.imgPayment);

            holder.view.setOnClickListener(view -> setPaymentClick.onClickPaymentClick(paymentService));
        } else {
            holder.namePayment.setText(null);
            // Clearing the Glide target stops an earlier load from filling a recycled image view.
            Glide.with(holder.imgPayment.getContext()).clear(holder.imgPayment);
            holder.view.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return size;
    }

    static class PaymentViewHolder extends RecyclerView.ViewHolder {

        private final View view;
        private final TextView namePayment;
        private final ImageView imgPayment;

        public PaymentViewHolder(@NonNull View view) {
            super(view);
            this.view = view;
            imgPayment = view.findViewById(R.id.payment_image);
            namePayment = view.findViewById(R.id.payment_name);
        }
    }
}
