/*
 * Binds a list of Bank objects to rows that show each bank's name, and reports a tap, with the
 * tapped view and the bank, to a BankListItemClicklistener supplied by the caller.
 */
package com.talvirix.mealtemple.ui.profile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.Bank;

import java.util.List;

/**
 * One row per bank, showing its name; a tap hands the bank to the listener.
 */
public class BankListAdapter extends RecyclerView.Adapter<BankListAdapter.ViewHolder> {

    private final List<Bank> banks;
    private final BankListItemClicklistener bankListItemClicklistener;

    public BankListAdapter(List<Bank> banks, BankListItemClicklistener bankListItemClicklistener) {
        // The list is held as given, not copied, so the caller must call the notify methods after
        // changing it.
        this.banks = banks;
        this.bankListItemClicklistener = bankListItemClicklistener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bank_list, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Bank bank = banks.get(position);
        holder.bankName.setText(bank.getName());
        // The bank is captured on each bind, so a recycled row reports the bank it shows now, not
        // the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bankListItemClicklistener.onBanklistItemClick(v, bank);
            }
        });
    }

    @Override
    public int getItemCount() {
        return banks.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView bankName;

        public ViewHolder(@NonNull View view) {
            super(view);
            bankName = view.findViewById(R.id.bank_name);
        }
    }

    /**
     * Called on the main thread from the row's click listener, with the row view itself as the
     * first argument.
     */
    public interface BankListItemClicklistener {
        void onBanklistItemClick(View view, Bank bank);
    }
}
