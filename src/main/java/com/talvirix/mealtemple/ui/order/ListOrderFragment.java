/*
 * Shows one tab of the orders screen: a paged list of orders whose status group depends on the tab
 * position. onCreateView picks the comma-separated status filter, requests the first page from
 * OrderWs and attaches a ListOrderAdapter over mOrderList. getOrderListener appends each page that
 * comes back and hides the loading indicators. The scroll listener asks for the next page when the
 * list end is visible and the loaded count equals size, the total expected if every page was full;
 * onError rolls that step back. Tapping an order opens OrderDetailActivity, and an OK result or a
 * swipe refresh notifies the parent's static pager.
 */
package com.talvirix.mealtemple.ui.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.Order;
import com.talvirix.mealtemple.api.model.response.OrderResponseDetail;
import com.talvirix.mealtemple.api.model.response.ResponseOrderDetailTaxi;
import com.talvirix.mealtemple.api.request.OrderWs;
import com.talvirix.mealtemple.ui.BaseFragment;
import com.talvirix.mealtemple.ui.order.adpater.ListOrderAdapter;
import com.talvirix.mealtemple.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ListOrderFragment extends BaseFragment {

    private TextView emptyText;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * status is the tab name from the arguments, and listStatuses is the filter string sent with
     * each request.
     */
    private String status, listStatuses;
    private ListOrderAdapter adapter;
    private List<Order> mOrderList = new ArrayList<>();
    /**
     * Set to false when a page request starts and back to true on the next drag, so one drag
     * triggers at most one request.
     */
    private Boolean isScrolling = true;
    /**
     * currentItem, total and scrollDown are scratch values refreshed on each scroll event.
     */
    private int currentPage = 1, currentItem, total, scrollDown;
    /**
     * sizePage is the page size sent to the server. size is the item count expected once every
     * page requested so far has come back full.
     */
    private int size = 10, sizePage = size, statusPosition;

    /**
     * Request code that onActivityResult matches to tell a return from the order detail screen
     * apart from other results.
     */
    private static final int REQUEST_REFRESH_ORDER = 976;

    /**
     * Stores the tab name and tab position as arguments so a recreated fragment reads them back in
     * onCreateView.
     */
    static ListOrderFragment newInstance(String status, int statusPosition) {
        Bundle bundle = new Bundle();
        bundle.putString("status", status);
        bundle.putInt("statusPosition", statusPosition);
        ListOrderFragment orderFragment = new ListOrderFragment();
        orderFragment.setArguments(bundle);
        return orderFragment;
    }

    public ListOrderFragment() {

    }

    /**
     * Started for a result so the detail screen can ask for the lists to be refreshed when it
     * returns.
     */
    private ListOrderAdapter.OrderItemClickListener itemClickListener = new ListOrderAdapter.OrderItemClickListener() {
        @Override
        public void onOrderItemClick(Order order) {
            Intent intent = new Intent(mActivity, OrderDetailActivity.class);
            intent.putExtra("order", order);
            intent.putExtra("status", order.getStatus());
            startActivityForResult(intent, REQUEST_REFRESH_ORDER);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_order, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.list_order);
        LinearLayoutManager manager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(manager);
        emptyText = rootView.findViewById(R.id.empty_text);
        progressBar = rootView.findViewById(R.id.progressBar);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh does not call the web service here. It notifies the parent
                // OrderFragment's pager adapter, and the spinner is turned off by the load
                // callbacks.
                OrderFragment.ordersPager.getAdapter().notifyDataSetChanged();
            }
        });

        if (getArguments() != null && getArguments().containsKey("status")) {
            // The value was stored with putString, and a String is Serializable, so the cast
            // holds.
            status = (String) getArguments().getSerializable("status");
            statusPosition = getArguments().getInt("statusPosition");
            // Tab 0 lists active orders, tab 1 completed ones and tab 2 ended ones. Any other
            // position leaves listStatuses null.
            if (statusPosition == 0) {
                listStatuses = "NEW,PENDING,ACCEPTED,PREPARING,DELIVERING";
            } else if (statusPosition == 1) {
                listStatuses = "COMPLETE";
            } else if (statusPosition == 2) {
                listStatuses = "REJECT,CANCELLED,FAILED";
            }

            // If this instance already holds orders when its view is rebuilt, the list and paging
            // are reset so page 1 is not appended a second time. A non-empty list means
            // loadOrderTask has already set the adapter.
            if (mOrderList.size() != 0) {
                adapter.clear();
                currentPage = 1;
                size = sizePage;
            }
        }

        String token = Util.getString("token", mActivity);
        // Loading needs a non-empty saved token and a status; otherwise only the empty text is
        // shown.
        if (!token.isEmpty() && status != null) {
            loadOrderTask(recyclerView);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isScrolling = true;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                currentItem = manager.getChildCount();
                total = manager.getItemCount();
                scrollDown = manager.findFirstVisibleItemPosition();

                // Load the next page once the end is reached and the last page was full
                if (dy > 0) {
                    // Example with sizePage 10: page 1 returns 10 items, so size is 10. With 6
                    // rows visible and the first at index 4, 6 + 4 == 10 == total == size, so page
                    // 2 is requested and size becomes 20. If page 1 returned only 7 items, total 7
                    // never equals size 10, so no more pages are requested.
                    if (isScrolling && (currentItem + scrollDown) == total && total == size) {
                        isScrolling = false;
                        currentPage++;
                        progressBar.setVisibility(View.VISIBLE);
                        recyclerView.scrollToPosition(mOrderList.size() - 1);
                        if (!token.isEmpty()) {
                            loadOrderTask(recyclerView);
                        }
                        // size is raised right after the request so the next check expects the
                        // following full page. onError lowers it again if the request fails.
                        size = size + sizePage;
                    }
                }
            }
        });

        return rootView;
    }

    private OrderWs.GetOrderListener getOrderListener = new OrderWs.GetOrderListener() {
        @Override
        public void onLoadOrderSuccess(List<Order> orders) {
            // The empty text is hidden when this page has items and shown only if the whole list
            // is still empty after appending.
            if (orders.size() != 0) {
                emptyText.setVisibility(View.GONE);
            }
            mOrderList.addAll(orders);
            if (mOrderList.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            // The adapter holds mOrderList itself, so appending and then notifying is enough to
            // show the new page.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoadDetailSuccess(OrderResponseDetail orderResponseDetail) {

        }

        @Override
        public void onLoadDetailTaxiSuccess(ResponseOrderDetailTaxi taxiResponse) {

        }

        @Override
        public void onError(String error) {
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            // A failed next page gives back its place, so the next scroll asks for it again.
            if (currentPage > 1) {
                // Example: page 3 fails, so currentPage goes back to 2 and size drops from 30 to
                // 20, and the next qualifying scroll asks for page 3 again.
                currentPage--;
                size = size - sizePage;
            }
            // The error toast appears only while connected.
            if (Util.isConnectedToInternet(mActivity)) {
                Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The request uses currentPage and sizePage, so a caller that wants the next page must
     * increment currentPage first. Every call also builds a new adapter over the same mOrderList
     * and sets it on the RecyclerView.
     */
    private void loadOrderTask(RecyclerView recyclerView) {
        new OrderWs().listOrder(statusPosition, mActivity, listStatuses, currentPage, sizePage, getOrderListener);
        adapter = new ListOrderAdapter(mOrderList, itemClickListener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The lists are redrawn only for the detail request code, and only when it returns
        // RESULT_OK.
        if (requestCode == REQUEST_REFRESH_ORDER && resultCode == Activity.RESULT_OK) {
            OrderFragment.ordersPager.getAdapter().notifyDataSetChanged();
        }
    }
}
