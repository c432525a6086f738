/*
 * Pages through the user's payment transactions from PaymentWs into one list that the adapter
 * shows. onCreate starts with page 1. The scroll listener asks for the following page, and a
 * pull-to-refresh asks for page 1 again, all through loadTransactions. That method shares
 * isLoading, currentPage and lastPage with the scroll listener: the flag blocks overlapping
 * requests, and the server's current and last page numbers decide whether more pages exist.
 */
package com.talvirix.mealtemple.ui.payment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.PaymentTransaction;
import com.talvirix.mealtemple.api.request.PaymentWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.payment.adapter.PaymentTransactionAdapter;
import com.talvirix.mealtemple.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's wallet transactions, newest first, one server page at a time: the next page loads
 * when the list is scrolled to its end, and pulling down reloads from the first page. Tapping a
 * row shows its description.
 */
public class PaymentTransactionActivity extends BaseActivity {

    private final List<PaymentTransaction> paymentTransactions = new ArrayList<>();
    private PaymentTransactionAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View progressBar;
    private TextView txtNoResult;
    /**
     * currentPage 0 and lastPage 1 make the first scroll check pass until page 1 has answered;
     * after that both come from the server.
     */
    private int currentPage = 0;
    private int lastPage = 1;
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_transaction);

        ((TextView) findViewById(R.id.title)).setText(R.string.payment_transaction);
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        progressBar = findViewById(R.id.progressBar);
        txtNoResult = findViewById(R.id.txtNoResult);
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        RecyclerView recyclerView = findViewById(R.id.list_transaction);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PaymentTransactionAdapter(paymentTransactions, paymentTransaction ->
                Util.popupMessage(paymentTransaction.getStatus(), paymentTransaction.getDescription(), PaymentTransactionActivity.this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Loads the next page only when no request is running, the server reported more
                // pages and the last row is on screen; for example, with currentPage 2, lastPage 3
                // and 40 rows, showing row 39 requests page 3.
                if (!isLoading && currentPage < lastPage
                        && layoutManager.findLastVisibleItemPosition() == paymentTransactions.size() - 1) {
                    loadTransactions(currentPage + 1);
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(() -> loadTransactions(1));

        // The full-screen progress shows only for this first load; later pages and refreshes rely
        // on the list and the refresh spinner.
        progressBar.setVisibility(View.VISIBLE);
        loadTransactions(1);
    }

    private void loadTransactions(final int page) {
        isLoading = true;
        new PaymentWs().getUserPaymentTransaction(this, page, new PaymentWs.onLoadTransactionCallBack() {
            @Override
            public void onSuccess(List<PaymentTransaction> transactions, int current, int last) {
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                // Page 1 clears the list first, so a pull-to-refresh replaces the rows instead of
                // appending duplicates.
                if (page == 1) {
                    adapter.clear();
                }
                // The insert range starts at the size after any clear, so the adapter is told
                // exactly which rows are new.
                int start = paymentTransactions.size();
                paymentTransactions.addAll(transactions);
                adapter.notifyItemRangeInserted(start, transactions.size());
                currentPage = current;
                lastPage = last;
                txtNoResult.setVisibility(paymentTransactions.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String message) {
                // isLoading is reset on failure too, so the next scroll can try again; the page
                // numbers stay as they were.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(PaymentTransactionActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
