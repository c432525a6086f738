/*
 * Shows the user's first wallet currency and balance with their payment history, lets the user
 * delete history entries and opens the deposit screen. onCreate runs initView, initData and
 * initAction in that order: initData reads the User passed as the user extra and initAction reads
 * from it, so that extra must be present. After a deposit returns RESULT_OK, getWallet reloads the
 * profile and replaces myUser and the adapter; a delete goes through popupDeleteMessage, which
 * asks for confirmation, calls the server, and only then removes the entry locally. Both the back
 * button and system back finish with RESULT_OK.
 */
package com.talvirix.mealtemple.ui.payment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.PaymentHistory;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.model.Wallets;
import com.talvirix.mealtemple.api.request.PaymentWs;
import com.talvirix.mealtemple.api.request.ProfileWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.payment.adapter.PaymentHistoryAdapter;
import com.talvirix.mealtemple.util.Util;

import java.io.Serializable;

public class PaymentMethodActivity extends BaseActivity {

    private TextView currencyTv, balanceTv, noHistoryTv;
    private LinearLayout btnDeposit;
    private ImageView backButton;
    /**
     * The source of the wallet and history shown; getWallet replaces it with a freshly loaded User
     * after each successful deposit.
     */
    private User myUser;
    private View progressBar;
    private RecyclerView recyclerViewListPaymentHistory;
    private PaymentHistoryAdapter paymentHistoryAdapter;
    /**
     * Row index set by onClickOnRemove just before popupDeleteMessage reads it; it is 0 until the
     * first remove.
     */
    private int removePosition;

    /**
     * Request code for the deposit screen, matched again in onActivityResult.
     */
    private final int REQUEST_PAYMENT_DEPOSIT = 542;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);

        initView();
        initData();
        initAction();
    }

    private void initView() {
        recyclerViewListPaymentHistory = findViewById(R.id.list_payment_history);
        balanceTv = findViewById(R.id.balanceTv);
        currencyTv = findViewById(R.id.currencyTv);
        noHistoryTv = findViewById(R.id.txtNoHistory);
        backButton = findViewById(R.id.backButton);
        btnDeposit = findViewById(R.id.btnDeposit);
        progressBar = findViewById(R.id.progressBar);
    }

    private void initData() {
        // myUser stays null when the extra is missing or null.
        if (getIntent().hasExtra("user") && getIntent().getSerializableExtra("user") != null) {
            myUser = (User) getIntent().getSerializableExtra("user");
        }
    }

    private void initAction() {
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.payment_method));
        // Both labels use wallet 0 only; any other wallets in the list are not shown on this
        // screen.
        currencyTv.setText(String.format("%s : %s", getString(R.string.currency), myUser.getWalletsList().get(0).getCurrency()));
        balanceTv.setText(String.format("%s : %s", getString(R.string.balance), myUser.getWalletsList().get(0).getBalance()));
        recyclerViewListPaymentHistory.setLayoutManager(new LinearLayoutManager(this));
        // paymentHistory is a field initialised when the object is constructed, before onCreate,
        // so it is already set here even though it is declared at the end of the class.
        paymentHistoryAdapter = new PaymentHistoryAdapter(myUser.getPaymentHistories(), "payment", paymentHistory);
        recyclerViewListPaymentHistory.setAdapter(paymentHistoryAdapter);

        // This only turns the empty-state text on; getWallet is where it can be turned off again.
        if (myUser.getPaymentHistories().isEmpty())
            noHistoryTv.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(v -> {
            setResult(Activity.RESULT_OK);
            finish();
        });

        btnDeposit.setOnClickListener(v -> {
            Intent intent = new Intent(PaymentMethodActivity.this, DepositAndWithdrawActivity.class);
            // The wallet list is cast to Serializable for the extra, so its runtime type must
            // implement Serializable or the cast throws.
            intent.putExtra("wallets", (Serializable) myUser.getWalletsList());
            intent.putExtra("user", myUser);
            intent.putExtra("size", Util.checkVisiblePaymentService());
            startActivityForResult(intent, REQUEST_PAYMENT_DEPOSIT);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return triggers a reload; the progress bar shown here stays up until
        // getWallet's callback hides it on success or error.
        if (requestCode == REQUEST_PAYMENT_DEPOSIT && resultCode == Activity.RESULT_OK) {
            progressBar.setVisibility(View.VISIBLE);
            getWallet();
        }
    }

    private void popupDeleteMessage(String msg, int paymentId, Activity activity) {
        final PaymentHistory removed = myUser.getPaymentHistories().get(removePosition);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setMessage(msg);
        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                progressBar.setVisibility(View.VISIBLE);
                // The server delete is keyed by paymentId, while the local removal uses the
                // captured entry object; the two are linked only through the row that was tapped.
                new PaymentWs().deletePaymentHistory(PaymentMethodActivity.this, paymentId, new PaymentWs.onTopUpWalletsCallBack() {
                    @Override
                    public void onSuccess(String msg, int id) {
                        progressBar.setVisibility(View.GONE);

                        // Removes the entry whose remove was tapped, whatever rows were removed or
                        // tapped since. After a reload in between it is no longer in the list.
                        myUser.getPaymentHistories().remove(removed);
                        paymentHistoryAdapter.notifyDataSetChanged();

                        if (myUser.getPaymentHistories().isEmpty())
                            noHistoryTv.setVisibility(View.VISIBLE);

                        Toast.makeText(PaymentMethodActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // On failure the list is left untouched and the entry stays on screen.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(PaymentMethodActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // Cancel has no listener, so it only closes the dialog; nothing is sent or removed.
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Reload after a deposit: it replaces myUser with the fetched User, sets the empty-state text
     * either way, and builds a new adapter on the new histories in place of the old one.
     */
    private void getWallet() {
        new ProfileWs().viewProfiles(this, new ProfileWs.ProfileViewAndUpdate() {
            @Override
            public void onLoadProfileSuccess(User user) {
                progressBar.setVisibility(View.GONE);
                myUser = user;

                if (myUser.getPaymentHistories().isEmpty())
                    noHistoryTv.setVisibility(View.VISIBLE);
                else
                    noHistoryTv.setVisibility(View.GONE);

                currencyTv.setText(String.format("%s : %s", getString(R.string.currency), user.getWalletsList().get(0).getCurrency()));
                balanceTv.setText(String.format("%s : %s", getString(R.string.balance), user.getWalletsList().get(0).getBalance()));
                paymentHistoryAdapter = new PaymentHistoryAdapter(user.getPaymentHistories(), "payment", paymentHistory);
                recyclerViewListPaymentHistory.setAdapter(paymentHistoryAdapter);
            }

            @Override
            public void onError(String errorMessage) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(PaymentMethodActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUpdateProfilesSuccess(boolean status, User user) {

            }
        });
    }

    /**
     * Passed to every adapter this activity builds; only the remove callback does anything.
     */
    private final PaymentHistoryAdapter.OnClickOnPaymentHistory paymentHistory = new PaymentHistoryAdapter.OnClickOnPaymentHistory() {
        @Override
        public void onClickOnRemove(int paymentId, int position) {
            // The position is stored in a field for the confirmation dialog, which takes its
            // entry from it at once, before the dialog shows.
            removePosition = position;
            popupDeleteMessage(getString(R.string.are_you_sure_to_delete_your_paymnet_history), paymentId, PaymentMethodActivity.this);
        }

        @Override
        public void onClickOnPayment(PaymentHistory paymentHistory) {

        }
    };

}
