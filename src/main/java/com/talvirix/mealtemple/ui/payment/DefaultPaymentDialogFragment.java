/*
 * Shows a bottom sheet where the user picks a default payment. It reloads the profile, lists the
 * wallets (behind a cash row when Util.checkIsHaveCash() is false) and marks the current default
 * with a radio button. A tap turns into one or more profile update requests through ProfileWs.
 * While any of them runs, updatesRunning, updateFailed and checkStillUpdate keep the sheet busy
 * and block the close button and outside taps until the last reply. Phone and country fields for
 * each request come from the user passed in the arguments, parsed through a CountryCodePicker held
 * only in code. Until the first tap (checkFirstOpen), the radio states follow the server's default
 * flags; after it, they follow notePosition.
 */
package com.talvirix.mealtemple.ui.payment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.model.Wallets;
import com.talvirix.mealtemple.api.request.ProfileWs;
import com.talvirix.mealtemple.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class DefaultPaymentDialogFragment extends BottomSheetDialogFragment {

    private ProgressBar progressBar;
    private User user;
    private List<Wallets> walletsList = new ArrayList<>();
    private OnDefaultPaymentSelect mListener;
    private RecyclerView paymentRecyclerView;
    private CountryCodePicker countryCodePicker;
    /**
     * Static, so every instance shares it and it outlives a single sheet. It holds the row tapped
     * last and, once first-open mode ends, is the only radio shown checked; -1 matches no row.
     */
    public static int notePosition = -1;
    /**
     * Position of the row bound most recently, not of the row tapped. The success callback
     * compares it with the list size to decide whether to close the sheet.
     */
    private int adapterPosition;
    /**
     * True until the first tap. While true, radio states come from the wallets' default flags (or
     * row 0) rather than from notePosition, and a successful update does not close the sheet.
     */
    private boolean checkFirstOpen = true;
    /**
     * Set once the loaded list has a wallet flagged 1; when it stays false, row 0 is checked on
     * first open.
     */
    private boolean checkDefaultPayment = false;
    /**
     * True from the first request of a pick until the last one answers; the close button does
     * nothing meanwhile.
     */
    private boolean checkStillUpdate = false ;
    /**
     * Update requests still in flight: a cash pick sends one per wallet, and the sheet stays busy
     * until the last answers. updateFailed keeps a failed one from being reported as success.
     */
    private int updatesRunning = 0;
    private boolean updateFailed = false;

    /**
     * The list is cast to Serializable to go into the arguments, so a list type that is not
     * Serializable throws ClassCastException here.
     */
    public static DefaultPaymentDialogFragment newInstance(List<Wallets> walletsList, User user) {
        final Bundle args = new Bundle();
        final DefaultPaymentDialogFragment fragment = new DefaultPaymentDialogFragment();
        args.putSerializable("walletList", (Serializable) walletsList);
        args.putSerializable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_credit_card_dialog, container, false);
    }
    // set Adapter and Action Here
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An outside tap may close the sheet only while no update is running. updateDefaultPayment
        // turns this off, and the callback of its last running request turns it back on.
        getDialog().setCanceledOnTouchOutside(true);
        if (getArguments() != null) {
            // The argument list holds only until getWallet's reply replaces it. The argument user
            // stays and is what getPhoneNumber and the email field read.
            walletsList = (List<Wallets>) getArguments().getSerializable("walletList");
            user = (User) getArguments().getSerializable("user");
        }
        // Used only to turn a dial code into a country and read back its codes; it is never added
        // to the view.
        countryCodePicker = new CountryCodePicker(getContext());

        paymentRecyclerView = view.findViewById(R.id.list);
        progressBar = view.findViewById(R.id.progress_loading);
        final ImageView imageView = view.findViewById(R.id.closeButton);
        paymentRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkStillUpdate) {
                    dismiss();
                }
            }
        });
        // The RecyclerView gets its adapter only when this load succeeds.
        getWallet();


    }

    /**
     * The listener comes from the parent fragment when there is one, else from the host context. A
     * host that does not implement OnDefaultPaymentSelect makes the cast throw ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() != null) {
            mListener = (OnDefaultPaymentSelect) getParentFragment();
        } else {
            mListener = (OnDefaultPaymentSelect) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Expects a number whose first whitespace-separated token is the numeric dial code, such as
     * "855 12 345 678". That token sets the picker's country. The leading token alone
     * is then removed and all whitespace stripped. A first token that is not a number throws
     * NumberFormatException.
     */
    private String getPhoneNumber() {
        // A null or empty number returns null and leaves the picker's country as it was, so
        // phone_code and code then reflect that earlier country.
        if (user.getPhoneNumber() != null && !user.getPhoneNumber().equals("")) {
            final String number = user.getPhoneNumber();
            StringTokenizer tokenizer = new StringTokenizer(number);
            final String firstToken = tokenizer.nextToken();
            countryCodePicker.setCountryForPhoneCode(Integer.parseInt(firstToken));
            // Trimming first keeps the cut in line with the tokenizer, which skips leading
            // whitespace. Example: "855 12 345 678" gives first token "855"; cutting its 3
            // characters and stripping spaces leaves "12345678".
            return number.trim().substring(firstToken.length()).replaceAll("\\s+", "");
        } else {
            return null;
        }
    }

    /**
     * Sends walletId with its default flag (1 to set, 0 to clear), plus the phone and email the
     * profile update also needs. The list is hidden and a spinner shown until the last running
     * request's callback returns.
     */
    private void updateDefaultPayment(final int walletId, final int defaultPayment) {
        getDialog().setCanceledOnTouchOutside(false);
       this.checkStillUpdate = true ;
        // Counted per request, so a cash pick over three wallets reaches 3 before any reply.
        updatesRunning++;
        progressBar.setVisibility(View.VISIBLE);
        paymentRecyclerView.setVisibility(View.GONE);
        final HashMap<String, Object> map = new HashMap<>();
        map.put("wallet_id", walletId);
        // getPhoneNumber must run before the two picker reads below, because it sets the picker's
        // country from the dial code.
        map.put("phone", getPhoneNumber());
        map.put("phone_code", countryCodePicker.getFullNumberWithPlus());
        map.put("code", countryCodePicker.getSelectedCountryNameCode());
        // Email is left out when null, while phone is put even when null.
        if (user.getEmail() != null) {
            map.put("email", user.getEmail());
        }
        map.put("default", defaultPayment);


        new ProfileWs().updateProfiles(getActivity(), map, new ProfileWs.ProfileViewAndUpdate() {
            @Override
            public void onLoadProfileSuccess(User user) {

            }

            @Override
            public void onUpdateProfilesSuccess(boolean isSuccess, User user) {
                // The sheet may have been closed (back) while the request ran, or other requests
                // of the same pick may still run.
                if (!isAdded() || --updatesRunning > 0) {
                    return;
                }
                getDialog().setCanceledOnTouchOutside(true);
                checkStillUpdate = false ;
                progressBar.setVisibility(View.GONE);
                paymentRecyclerView.setVisibility(View.VISIBLE);
                // Example with three requests where the second fails: a success takes the count
                // 3→2 and returns, onError takes it 2→1 and sets updateFailed, and the last
                // success (1→0) restores the list here, clears the flag and skips the toast.
                if (updateFailed) {
                    updateFailed = false;
                    return;
                }
                Toast.makeText(getContext(), "Updated successfully.", Toast.LENGTH_SHORT).show();
                // Closes only after a tap and only when the last bound row is the list's final
                // one; with three rows that means adapterPosition 2.
                if (adapterPosition + 1 == walletsList.size()) {
                    if (!checkFirstOpen){
                        dismiss();
                    }
                }
            }

            @Override
            public void onError(final String errorMsg) {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                // The flag is set only while other requests still run. If this error is the last
                // reply, it resets to false and the UI is restored below instead.
                updateFailed = --updatesRunning > 0;
                if (updateFailed) {
                    return;
                }
                getDialog().setCanceledOnTouchOutside(true);
                checkStillUpdate = false ;
                progressBar.setVisibility(View.GONE);
                paymentRecyclerView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void getWallet() {
        new ProfileWs().viewProfiles(getActivity(), new ProfileWs.ProfileViewAndUpdate() {
            @Override
            public void onLoadProfileSuccess(User user) {
                // The sheet may have been closed before the profile came back.
                if (!isAdded()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                // The adapter created below is given this same list object, so the cash row
                // inserted next is part of what it shows.
                walletsList = user.getWalletsList();
                if (!Util.checkIsHaveCash()) {
                    // Id -1 marks the cash row for updateDefaultPaymentFor; the binder shows this
                    // row's getBalance text as its label.
                    walletsList.add(0, new Wallets(-1, getString(R.string.pay_by_cash), ""));
                }
                 // Any wallet flagged 1 switches first-open binding to the server flags; the loop
                 // stops at the first one.
                 if (walletsList != null && !walletsList.isEmpty()) {
                     for (Wallets wallets : walletsList) {
                         if (wallets.getDefaultPayment() == 1) {
                             checkDefaultPayment = true;
                             break;
                         }
                     }
                 }
                // Row taps reach updateDefaultPayment through updateDefaultPaymentFor, not through
                // this listener.
                final DefaultPaymentItemAdapter adapter = new DefaultPaymentItemAdapter(walletsList, new OnDefaultPaymentSelect() {
                    @Override
                    public void onUpdateDefaultPayment(int walletId, int defaultPayment) {

                    }
                });
                paymentRecyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onUpdateProfilesSuccess(boolean isSuccess, User user) {

            }

            @Override
            public void onError(String errorMsg) {
                if (!isAdded()) {
                    return;
                }
                // The list never gets an adapter on this path, so the sheet shows no rows.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Implemented by the host (see onAttach) and by the adapter's listener; it carries a wallet id
     * and a 1/0 default flag.
     */
    public interface OnDefaultPaymentSelect {
        void onUpdateDefaultPayment(int walletId, int defaultPayment);
    }

    /**
     * Holds the views of one row; onBindViewHolder sets the text, icon and radio state.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        final TextView text;
        final ImageView imgIcon;
        final ImageView imgCheck;
        final RadioButton radioButton;

        ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.fragment_item_list_dialog_item, parent, false));
            text = itemView.findViewById(R.id.text);
            imgIcon = itemView.findViewById(R.id.icon);
            imgCheck = itemView.findViewById(R.id.check);
            radioButton = itemView.findViewById(R.id.radioBtn);

        }

    }

    /**
     * Binds each wallet to a row with one radio button. Only a tap on a row or its radio sends an
     * update request; binding never does.
     */
    private class DefaultPaymentItemAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Same object as the fragment's walletsList at the time getWallet created the adapter.
         */
        private List<Wallets> walletsList;
        private OnDefaultPaymentSelect onDefaultPaymentSelect;

        public DefaultPaymentItemAdapter(List<Wallets> walletsList, OnDefaultPaymentSelect onDefaultPaymentSelect) {
            this.walletsList = walletsList;
            this.onDefaultPaymentSelect = onDefaultPaymentSelect;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final Wallets wallets = walletsList.get(position);
            // Overwritten on every bind, so it ends as whichever row was bound last, which follows
            // scrolling and redraw order.
            adapterPosition = position;

            if (wallets != null) {
                // Row 0 is the cash row only when getWallet inserted one, which it does under this
                // same checkIsHaveCash test.
                if (position == 0 && !Util.checkIsHaveCash()) {
                    holder.text.setText(wallets.getBalance());
                    holder.imgIcon.setBackgroundResource(R.drawable.icons8_cash_50);
                    holder.imgIcon.setBackgroundTintList(holder.imgIcon.getContext().getResources().getColorStateList(R.color.colorPrimary));
                } else {
                    holder.text.setText(String.format("%s : %s %s", getString(R.string.wallet), wallets.getCurrency(), wallets.getBalance()));
                    holder.imgIcon.setBackgroundResource(R.drawable.ic_account_balance_wallet_black_24dp);
                    holder.imgIcon.setBackgroundTintList(holder.imgIcon.getContext().getResources().getColorStateList(R.color.colorPrimary));
                }

                // First-open example with wallets flagged 0, 1, 0: only the second radio is
                // checked. After a tap, only the row equal to notePosition is checked.
                if (checkFirstOpen && checkDefaultPayment) {

                    holder.radioButton.setChecked(wallets.getDefaultPayment() == 1);
                } else {
                    holder.radioButton.setChecked(notePosition == position);
                }
                // With no wallet flagged default, first open also checks row 0, after the
                // notePosition test in the else branch above has run.
                if (!checkDefaultPayment) {
                    if (position == 0 && checkFirstOpen) {
                        holder.radioButton.setChecked(true);
                    }
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both the row and its radio button run the same steps: leave first-open
                        // mode, remember the row, redraw so only that radio stays checked, and send
                        // the row's update.
                        checkFirstOpen = false;
                        notePosition = position;
                        // Redrawing every row is what unchecks the radio tapped before, because
                        // each bind resets its radio from notePosition.
                        notifyDataSetChanged();
                        updateDefaultPaymentFor(wallets);


                    }
                });

                holder.radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkFirstOpen = false;
                        notePosition = position;
                        notifyDataSetChanged();
                        updateDefaultPaymentFor(wallets);


                    }
                });


            }

        }

        /**
         * A wallet row sets that wallet as the default; the cash row (id -1) clears every wallet's
         * default, once for this tap.
         */
        private void updateDefaultPaymentFor(Wallets chosen) {
            if (chosen.getWalletId() != -1) {
                updateDefaultPayment(chosen.getWalletId(), 1);
            } else {
                // Example: rows cash, 7 and 9 send two requests, (7, 0) and (9, 0), so
                // updatesRunning goes to 2.
                for (Wallets other : walletsList) {
                    if (other.getWalletId() != -1) {
                        updateDefaultPayment(other.getWalletId(), 0);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // Includes the cash row when one was inserted.
            return walletsList.size();
        }
    }
}
