/*
 * Builds a bottom sheet from two lists passed as arguments and reports the user's pick to a host
 * through PaymentClickListener. newInstance stores the lists in the argument bundle. onAttach
 * finds the listener in the parent fragment or else the activity. onViewCreated reads the lists
 * back and wires a list of payment choices, a list of saved accounts and two buttons. The static
 * notePosition, together with PaymentHistoryAdapter.noteHistoryPostion, carries the checked row
 * from one sheet to the next, and each tap on a row or the footer button reports to the host first
 * and then dismisses the sheet.
 */
package com.talvirix.mealtemple.ui.payment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.PaymentDialog;
import com.talvirix.mealtemple.api.model.PaymentHistory;
import com.talvirix.mealtemple.ui.payment.adapter.PaymentHistoryAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet for choosing how an order or ride is paid: one of the payment choices (cash, KESS,
 * wallet) or a saved payment account, which tops the wallet up first. Its footer opens the payment
 * method screen. The host marks pickup with checkShipping; its list then already lacks cash, so
 * the sheet shows the rows it is given.
 */
public class PaymentMethodDialogFragment extends BottomSheetDialogFragment {

    /**
     * Callbacks the host implements; onAttach casts the parent fragment or the activity to this
     * type, so a host that does not implement it fails with a ClassCastException on attach.
     */
    public interface PaymentClickListener {
        void onPayByWallet(String title, String paymentType);

        void onaPayByPaymentHistory(PaymentHistory paymentHistory);

        void onOpenPaymentMethod();
    }

    /**
     * Index of the chosen payment choice in the list the host passed; -1 when none is chosen (or a
     * saved account is).
     */
    public static int notePosition = -1;

    private PaymentClickListener paymentClickListener;
    /**
     * Both lists start empty and are replaced by the argument lists in onViewCreated; the adapter
     * reads paymentDialogs at bind time, not when it is created.
     */
    private List<PaymentDialog> paymentDialogs = new ArrayList<>();
    private List<PaymentHistory> paymentHistories = new ArrayList<>();

    /**
     * Both lists go into the bundle through a Serializable cast, so they must be Serializable
     * lists such as ArrayList or the cast throws; keeping them in the arguments lets a recreated
     * fragment rebuild the same rows.
     */
    public static PaymentMethodDialogFragment newInstance(List<PaymentDialog> paymentDialogs, List<PaymentHistory> paymentHistories, boolean checkShipping) {
        final Bundle args = new Bundle();
        final PaymentMethodDialogFragment fragment = new PaymentMethodDialogFragment();
        args.putSerializable("paymentDialogs", (Serializable) paymentDialogs);
        args.putSerializable("paymentHistories", (Serializable) paymentHistories);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A sheet shown from a child fragment manager has a parent fragment, which takes
        // precedence over the activity as the listener.
        Fragment parent = getParentFragment();
        if (parent != null) {
            paymentClickListener = (PaymentClickListener) parent;
        } else {
            paymentClickListener = (PaymentClickListener) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_method_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            paymentDialogs = (List<PaymentDialog>) getArguments().getSerializable("paymentDialogs");
            paymentHistories = (List<PaymentHistory>) getArguments().getSerializable("paymentHistories");
        }

        RecyclerView listPayment = view.findViewById(R.id.list);
        listPayment.setLayoutManager(new LinearLayoutManager(getContext()));
        listPayment.setAdapter(new PaymentDialogAdapter());

        RecyclerView listPaymentHistory = view.findViewById(R.id.list_payment_history);
        // With no saved accounts the heading is hidden and the second list gets no adapter, so it
        // shows nothing.
        if (paymentHistories == null || paymentHistories.isEmpty()) {
            view.findViewById(R.id.txtChooseHistory).setVisibility(View.GONE);
        } else {
            listPaymentHistory.setLayoutManager(new LinearLayoutManager(getContext()));
            listPaymentHistory.setAdapter(new PaymentHistoryAdapter(paymentHistories, "order", new PaymentHistoryAdapter.OnClickOnPaymentHistory() {
                @Override
                public void onClickOnPayment(PaymentHistory paymentHistory) {
                    // Resetting the choice index means no payment choice row is checked when a
                    // sheet opens again, since the saved account is now the selection.
                    notePosition = -1;
                    paymentClickListener.onaPayByPaymentHistory(paymentHistory);
                    dismiss();
                }

                @Override
                public void onClickOnRemove(int id, int position) {

                }
            }));
        }

        // Unlike a choice tap, opening the payment method screen leaves notePosition and the
        // saved-account index as they were.
        view.findViewById(R.id.btnPaymentMethod).setOnClickListener(v -> {
            paymentClickListener.onOpenPaymentMethod();
            dismiss();
        });
        view.findViewById(R.id.closeButton).setOnClickListener(v -> dismiss());
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView subtitle;
        final RadioButton radioButton;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            radioButton = view.findViewById(R.id.radioBtn);
        }
    }

    private class PaymentDialogAdapter extends RecyclerView.Adapter<ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_payment_dialog_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final PaymentDialog paymentDialog = paymentDialogs.get(position);
            holder.icon.setImageResource(paymentDialog.getIcon());
            holder.title.setText(paymentDialog.getTitle());
            if (paymentDialog.getSubtitle() == null || paymentDialog.getSubtitle().isEmpty()) {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(paymentDialog.getSubtitle());
            }
            // The check mark comes from the static index, so it persists across sheets: picking
            // the second row sets notePosition to 1, and a later sheet built from the same list
            // shows row 1 checked.
            holder.radioButton.setChecked(position == notePosition);
            View.OnClickListener onClick = v -> {
                notePosition = position;
                // Clearing the saved-account index keeps a single selection across both lists.
                PaymentHistoryAdapter.noteHistoryPostion = -1;
                paymentClickListener.onPayByWallet(paymentDialog.getTitle(), paymentDialog.getType());
                dismiss();
            };
            // The same handler also goes on the radio button, because a click on the button itself
            // is consumed there and never reaches the row.
            holder.itemView.setOnClickListener(onClick);
            holder.radioButton.setOnClickListener(onClick);
        }

        @Override
        public int getItemCount() {
            return paymentDialogs.size();
        }
    }
}
