/*
 * Shows a paged, vertically scrolling list of shops for an optional category and tag, fetched
 * through StoreWs and appended to one shared list. onCreateView reads the arguments, requests the
 * first page and installs a scroll listener. When the user drags to the end of the list and the
 * last page came back full, that listener asks for the next page. loadAllShop binds an adapter on
 * the shared list, restarts paging when MockupData.FINDLOCATION is set, and on reply either
 * appends the shops or rolls the page counters back. Tapping a shop opens its detail screen.
 */
package com.talvirix.mealtemple.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.Shop;
import com.talvirix.mealtemple.api.request.StoreWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.BaseFragment;
import com.talvirix.mealtemple.ui.home.adpater.ShopListAdapter;
import com.talvirix.mealtemple.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ShopListFragment extends BaseFragment {

    private int total;
    private int currentItem;
    private int scrollDown;
    private int mCategoryId;
    private int mTagId;
    private ShopListAdapter adapter;
    private TextView emptyTv;
    private ProgressBar progressBar;
    private ImageView imgNoSever;
    /**
     * Gate that lets one drag start at most one page request; a new drag re-arms it.
     */
    private Boolean isScrolling = true;
    /**
     * Static, so every instance shares it; any successful load clears it.
     */
    public static boolean isPullAble = true;
    private int currentPage = 1;
    /**
     * Item count expected once the current page is in. It grows by sizePage per requested page, so
     * total == size means the last page came back full. Example: page 1 returns 10, so total 10
     * equals size 10, page 2 may be requested and size becomes 20; if page 2 returns 4, total 14
     * never equals 20 and paging stops.
     */
    private int size = 10;
    private int sizePage = 10;
    private List<Shop> shopList = new ArrayList<>();
    public ShopListFragment() {
    }

    public static ShopListFragment newInstance() {
        ShopListFragment fragment = new ShopListFragment();
        return fragment;
    }

    /**
     * The category travels in the arguments Bundle, which Android keeps when it recreates the
     * fragment.
     */
    static ShopListFragment newInstance(int categoryId) {
        Bundle args = new Bundle();
        args.putInt("categoryId", categoryId);
        ShopListFragment fragment = new ShopListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    static ShopListFragment newInstance(int categoryId, int tagId) {
        Bundle args = new Bundle();
        args.putInt("categoryId", categoryId);
        args.putInt("tagId", tagId);
        ShopListFragment fragment = new ShopListFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shop, container, false);

        emptyTv = v.findViewById(R.id.empty_text);
        progressBar =  v.findViewById(R.id.progressBar);
        imgNoSever = v.findViewById(R.id.iamgeNoSever);

        RecyclerView rcShopList = v.findViewById(R.id.list_shop);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        rcShopList.setLayoutManager(linearLayoutManager);

        if (this.getArguments() != null && this.getArguments().containsKey("categoryId")) {
            mCategoryId = this.getArguments().getInt("categoryId");
            Intent intent = new Intent();
            intent.putExtra("categoryId", mCategoryId);
        }

        // When a tag is given and items are already held, the adapter is cleared and paging
        // restarts from page 1 with the base size.
        if (this.getArguments() != null && this.getArguments().containsKey("tagId")) {
            mTagId = this.getArguments().getInt("tagId");
            if(shopList.size()!=0) {
                adapter.clear();
                currentPage = 1;
                size = sizePage;
            }
        }

        loadAllShop(rcShopList);

        rcShopList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING){
                    isScrolling = true;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The end is reached when visible child count plus first visible position equals
                // item count, e.g. 5 rows visible from position 5 in a list of 10.
                currentItem = linearLayoutManager.getChildCount();
                total =linearLayoutManager.getItemCount();
                scrollDown = linearLayoutManager.findFirstVisibleItemPosition();

                // Only downward scrolls can request another page.
                if(dy > 0) {
                    if (isScrolling && (currentItem + scrollDown == total) && (total == size)) {
                        isScrolling = false;
                        currentPage++;
                        progressBar.setVisibility(View.VISIBLE);
                        // Positions the list at the last loaded item while the next page is
                        // fetched.
                        rcShopList.scrollToPosition(shopList.size() - 1);
                        loadAllShop(rcShopList);

                        // The expected size is raised right after the request goes out;
                        // onLoadFailed lowers it again if the page does not arrive.
                        size += sizePage;
                    }
                }
            }
        });
        return v;
    }

    private void loadAllShop(RecyclerView rcShopList){
        // A new adapter is bound on each call, but it wraps the same shopList, so earlier pages
        // stay in the list.
        adapter = new ShopListAdapter(shopList,mListener);
        // A pending location change clears the list and restarts paging at page 1 with the base
        // size.
        if(MockupData.FINDLOCATION) {
            adapter.clear();
            currentPage = 1;
            size = sizePage;

        }
        rcShopList.setAdapter(adapter);
        if(Constant.getBaseUrl()!= null) {
            StoreWs storeWs = new StoreWs();
            storeWs.loadStores(BaseActivity.countryCode, mCategoryId, mTagId, currentPage,sizePage, BaseActivity.latitude, BaseActivity.longitude, new StoreWs.LoadStoreCallback() {
                @Override
                public void onLoadSuccess(List<Shop> shops) {
                    // Pages are appended in arrival order; the adapter wraps shopList, so
                    // notifying it is enough to show them.
                    shopList.addAll(shops);
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    MockupData.FINDLOCATION = false;
                    ShopListFragment.isPullAble = false;
                    // The empty views appear only when nothing has loaded at all, not when a later
                    // page comes back empty.
                    if(shopList.isEmpty()){
                        emptyTv.setVisibility(View.VISIBLE);
                        imgNoSever.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onLoadFailed(String error) {
                    // A failed next page is taken back, so the next scroll to the end asks for it
                    // again.
                    progressBar.setVisibility(View.GONE);
                    if (currentPage > 1) {
                        currentPage--;
                        size -= sizePage;
                    }
                    // The error popup is shown only while online; offline failures only hide the
                    // progress bar.
                    if (Util.isConnectedToInternet(mActivity)==true) {
                        Util.popupMessage(null, error, mActivity);
                    }
                }

                @Override
                public void onLoadStoreDetail(Shop shop) {

                }
            });
        }
    }
    private ShopListAdapter.OnShopClickListener mListener = new ShopListAdapter.OnShopClickListener() {
        @Override
        public void onShopClick(final View v, Shop shop) {
            // Logs the tapped shop id as an analytics event before opening the shop.
            Util.firebaseAnalytics(mActivity,"kiwiGo_shopId",""+shop.getShopId());
            // Disabling the row for 300 ms makes quick repeat taps on it do nothing.
            v.setEnabled(false);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, 300);
            Intent intent = new Intent(mActivity, ShopDetailActivity.class);
            intent.putExtra("shop",shop);
            startActivity(intent);
        }
    };
}
