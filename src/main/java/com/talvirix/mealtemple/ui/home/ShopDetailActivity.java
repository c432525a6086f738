/*
 * Shows one shop: header fields from the Shop passed in the intent, a product list split into
 * sections with one tab per section, and a cart bar that totals the current order. On start the
 * store detail request runs, and its callback loads the products into a
 * SectionedRecyclerViewAdapter. Scrolling selects tabs, and selecting a tab scrolls the list.
 * Tapping a product opens AddToCartActivity for a result, and the returned line is merged into the
 * cart and stored as MockupData's current order. The cart bar opens CheckOutCartActivity, whose
 * result updates the local lines and the per-product highlight counts. The static open-hours list
 * and closed flag decide the closed banner and block product taps while it is shown.
 */
package com.talvirix.mealtemple.ui.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.AddOn;
import com.talvirix.mealtemple.api.model.Menu;
import com.talvirix.mealtemple.api.model.OrderDetail;
import com.talvirix.mealtemple.api.model.OrderItem;
import com.talvirix.mealtemple.api.model.Product;
import com.talvirix.mealtemple.api.model.ProductDetail;
import com.talvirix.mealtemple.api.model.Shop;
import com.talvirix.mealtemple.api.model.response.OpenHour;
import com.talvirix.mealtemple.api.request.ProductWs;
import com.talvirix.mealtemple.api.request.StoreWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.home.adpater.ProductItemSectionAdapter;
import com.talvirix.mealtemple.util.Util;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Handles clicks for the back button, the cart bar, the checkout button and the up button through
 * one onClick switch on view id.
 */
public class ShopDetailActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView recyclerViewProduct;
    private ProductItemSectionAdapter itemSection;
    private Shop shop;
    /**
     * Set from the current order's shop each time the cart bar is recomputed; only its delivery
     * fee is read.
     */
    private Shop saveShop;
    private List<Menu> menuList;
    private TextView itemCountTv;
    private TextView grandTotalTv;
    private LinearLayoutManager linearLayoutManager;
    private TabLayout tabLayout;
    /**
     * Local cart lines. After a merge into the stored order this field points at that order's own
     * list, so changes to one show in the other.
     */
    private List<OrderItem> mOrderItemList = new ArrayList<>();
    private float totalPrice;
    /**
     * When nonzero, replaces the computed cart total with this value minus the stored shop's
     * delivery fee.
     */
    private float valueTotalIntent;
    private BottomSheetBehavior<View> bottomSheetBehavior;
    private View bottomDesign;
    /**
     * Request codes that tell onActivityResult whether the result came from checkout or from
     * adding an item.
     */
    private final int REQUEST_CODE_CHECKOUT = 178;
    private final int ADD_CART = 353;
    /**
     * Filled by requestParam and goCartScreen, sent to checkout under "calculate" and stored on
     * the order by saveLatestStateItems.
     */
    private HashMap<String, Object> requestParams = new HashMap<>();
    /**
     * Item count from the last cart recomputation, copied into the stored order.
     */
    private int countItem;
    private String currencySign = "";
    private TextView shopClose, shopTimeOpen;
    private ProgressBar progressBar;
    private ImageView shopCover;
    /**
     * Its parity holds the favourite state: even means favourite. A saved favourite starts at 2,
     * and one tap makes 3, which is odd, so the tap unfavourites.
     */
    private int counter = 1;
    private MaterialButton gotoCheckout;
    private ImageView upButton;
    private AppBarLayout appbar;
    private Toast toast;
    /**
     * True while the list is at rest. Tab taps scroll the list only when idle, and scrolling picks
     * tabs only when not idle, so a tab chosen by scrolling does not scroll the list again.
     */
    private Boolean listIdle = true;
    private int childCount;
    /**
     * Running row count at the end of each section, header row included. Sections of 3 and 5
     * products give 4 and 10, which are also the first rows of the next sections.
     */
    private List<Integer> countPositionList = new ArrayList<>();
    /**
     * Tab labels in the same order as the sections and as countPositionList.
     */
    private List<String> countTabList = new ArrayList<>();
    /**
     * Sorted minute-of-day boundaries built by checkShopClose. It only appends, so onCreate resets
     * it before each use.
     */
    public static List<Integer> shopOpenHours = new ArrayList<>();
    /**
     * Set whenever a closed banner is shown; product taps then show the closed toast instead of
     * opening the add-to-cart screen.
     */
    public static boolean checkShopCloseOpen = false;
    private SectionedRecyclerViewAdapter sectionAdapter = new SectionedRecyclerViewAdapter();

    private CartItemChangeListener onCartItemAddedListener = new CartItemChangeListener() {
        @Override
        public void onCartItemAdded(OrderItem item) {
            // An empty local list takes the item directly. Otherwise the item is merged into the
            // stored order's list, which assumes a current order exists whenever the local list
            // has lines.
            if (item == null) return;
            if (mOrderItemList.size() == 0) {
                checkItemAddCart(item, mOrderItemList);
            } else {
                checkItemAddCart(item, MockupData.getCurrentOrderDetail().getOrderItemList());
                // The local list follows the stored one, which now holds the new line.
                mOrderItemList = MockupData.getCurrentOrderDetail().getOrderItemList();
            }
        }

        @Override
        public void onExistingCartRemove() {
            // Once the local list is the stored order's list, clearing it empties that order's
            // lines too.
            mOrderItemList.clear();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_detail);
        TextView shopName = findViewById(R.id.shop_detail_name);
        TextView shopMinOrder = findViewById(R.id.shop_detail_minorder);
        TextView shopTime = findViewById(R.id.shop_detail_delivery_time);
        TextView shopFeeText = findViewById(R.id.shop_detail_delivery_feeText);
        TextView shopFee = findViewById(R.id.shop_detail_delivery_fee);
        TextView shopDistance = findViewById(R.id.shop_detail_distance);
        gotoCheckout = findViewById(R.id.goto_checkout);
        ImageView checkedIsFavorite = findViewById(R.id.save_favorite_btn);
        RatingBar shopRating = findViewById(R.id.shop_detail_rated);
        tabLayout = findViewById(R.id.tablayout);
        itemCountTv = findViewById(R.id.item_count);
        grandTotalTv = findViewById(R.id.grand_total);
        bottomDesign = findViewById(R.id.bottom_design);
        shopClose = findViewById(R.id.shop_cover_close);
        shopTimeOpen = findViewById(R.id.shop_cover_closeText);
        progressBar = findViewById(R.id.progressBar);
        upButton = findViewById(R.id.upButton);
        appbar = findViewById(R.id.app_bar);

        recyclerViewProduct = findViewById(R.id.list_shop);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewProduct.setLayoutManager(linearLayoutManager);

        // Only warns; the screen still builds, and the product request below is skipped when
        // offline.
        if (!Util.isConnectedToInternet(ShopDetailActivity.this)) {
            Util.popupMessage(null, getResources().getString(R.string.failed_internet), ShopDetailActivity.this);
        }

        // Both are static and outlive earlier screens, so they are reset before checkShopClose
        // appends new hours.
        checkShopCloseOpen = false;
        shopOpenHours = new ArrayList<>();
        bottomDesign.setOnClickListener(this);
        findViewById(R.id.backButton).setOnClickListener(this);
        upButton.setOnClickListener(this);
        gotoCheckout.setOnClickListener(this);

        //set item details
        if (getIntent() != null) {
            if (getIntent().hasExtra("shop")) {
                this.shop = (Shop) getIntent().getSerializableExtra("shop");
                // Built once here with the shop name, shown on product taps while closed and
                // cancelled in onStop.
                toast = Toast.makeText(getBaseContext(), getString(R.string.shop_is_close) + " " + this.shop.getName() + " " + getString(R.string.is_close), Toast.LENGTH_SHORT);

                if (this.shop == null) return;
                shopName.setText(this.shop.getName());

                if (Constant.getConfig() != null) {
                    currencySign = Constant.getConfig().getCurrencySign();
                }

                if (this.shop.getMin() != 0) {
                    shopMinOrder.setText(String.format(" %s %s", currencySign, Util.formatPrice(this.shop.getMin())));
                } else {
                    shopMinOrder.setText(String.format(" %s %s", currencySign, Util.formatPrice(0.0)));
                }

                shopFeeText.setVisibility(View.VISIBLE);
                shopFee.setText(String.format(" %s %s", currencySign, Util.formatPrice(this.shop.getDelivery_fee())));

                // isMinDelivery turns a null value into 30. For example, 95 gives "1 hour(s) : 35
                // mins", 120 gives "2 hour(s)" and 45 gives "45 mins".
                if (isMinDelivery(this.shop.getMinDelivery()) >= 60) {
                    int time = isMinDelivery(this.shop.getMinDelivery()) / 60;
                    int timeMins = isMinDelivery(this.shop.getMinDelivery()) % 60;
                    if (timeMins != 0) {
                        shopTime.setText(String.format("%s hour(s) : %s mins  ", time, timeMins));
                    } else {
                        shopTime.setText(String.format("%s hour(s)  ", time));
                    }
                } else {
                    shopTime.setText(String.format("%s   mins", isMinDelivery(this.shop.getMinDelivery())));
                }

                shopRating.setRating(this.shop.getShopRate());
                shopDistance.setText(String.format("%s km", "  " + Util.formatDistance(this.shop.getDistance())));
                // If a cart already exists, the parameters use that cart's shop, which may differ
                // from the shop on this screen.
                if (MockupData.getCurrentOrderDetail() != null) {
                    requestParam(MockupData.getCurrentOrderDetail().getShop());
                } else {
                    requestParam(this.shop);
                }
            }
        }


        // Starts the chain loadShopDetail, then onLoadStoreDetail, then loadAllProducts; without
        // it the list stays empty and the progress bar stays visible.
        if (Util.isConnectedToInternet(this) && Constant.getBaseUrl() != null) {
            loadShopDetail(countryCode, this.shop.getShopId(), 0, 0);
        }

        shopName.setText(this.shop.getName());
        ImageView shopProfile = findViewById(R.id.shop_profile_image_detail);
        Glide.with(this).load(this.shop.getShopProfileImage()).into(shopProfile);

        shopCover = findViewById(R.id.shop_cover);
        // With false as its flag checkShopClose always returns true, so its real work is filling
        // shopOpenHours. setCloseBanner then decides from the clock, and a server-side close
        // replaces the banner text.
        if (checkShopClose(shop, false)) {
            setCloseBanner();
            if (Util.checkShopCloseServer()) {
                severClose();
            }
        }
        Glide.with(shopCover.getContext()).load(this.shop.getImage()).into(shopCover);

        // Replaces the distance text set above, this time without the leading spaces.
        shopDistance.setText(String.format("%s km", Util.formatDistance(this.shop.getDistance())));
        if (readState()) {
            counter = 2;
            checkedIsFavorite.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_favorite_black_24dp));
        } else {
            counter = 1;
            checkedIsFavorite.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_favorite_border_black_24dp));
        }
        checkedIsFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the parity of counter. The preference and the shared favourites
                // list are updated to match.
                counter++;
                if (counter % 2 == 0) {
                    checkedIsFavorite.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_favorite_black_24dp));
                    saveState(true);
                    // The id check keeps a shop from being listed twice.
                    if (!isContain(shop)) {
                        MockupData.getFavouriteshops().add(shop);
                    }
                } else {
                    checkedIsFavorite.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_favorite_border_black_24dp));
                    saveState(false);
                    if (isContain(shop)) {
                        removeItem(shop);
                    }
                }
            }
        });

        bottomSheetBehavior = BottomSheetBehavior.from(bottomDesign);
        if (MockupData.getCurrentOrderDetail() != null) {
            // The local list starts as a copy of the stored lines, and showCartBottomSheet(null)
            // sums that list to show or hide the bar.
            mOrderItemList.addAll(MockupData.getCurrentOrderDetail().getOrderItemList());
        }
        showCartBottomSheet(null);

        //scroll view to follow tab
        recyclerViewProduct.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    listIdle = true;
                } else {
                    listIdle = false;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A value over 5 shows the up button; nothing in this listener hides it again.
                int firstVisiblePosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                childCount = linearLayoutManager.getItemCount();
                if (firstVisiblePosition > 5) {
                    upButton.setVisibility(View.VISIBLE);
                }
                if (!listIdle) {
                    // Scrolling down, reaching a boundary row selects the next tab. With
                    // boundaries 4 and 10, row 4 selects tab 1. Scrolling up, row 3 (boundary 4
                    // minus one) selects tab 0.
                    for (int i = 0; i < countPositionList.size(); i++) {
                        if (dy > 0 && firstVisiblePosition == countPositionList.get(i)) {
                            tabLayout.getTabAt(i + 1).select();
                            break;
                        } else if (dy < 0 && firstVisiblePosition + 1 == countPositionList.get(i)) {
                            tabLayout.getTabAt(i).select();
                            break;
                        }
                    }
                }
            }
        });
        //scroll the list to the section of the selected tab
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab changed by the scroll listener arrives while the list is moving, so it is
                // ignored here.
                if (listIdle) {
                    if (tab.getPosition() != 0) {
                        appbar.setExpanded(false);
                    }
                    for (int i = 0; i < countTabList.size(); i++) {
                        // Tabs are matched by label. Section i starts at countPositionList[i-1],
                        // so with boundaries 4 and 10 the second tab scrolls to row 4.
                        if (tab.getText().equals(countTabList.get(i))) {
                            linearLayoutManager.scrollToPositionWithOffset(i == 0 ? 0 : countPositionList.get(i - 1), 0);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private boolean isContain(Shop shop) {
        List<Shop> mList = MockupData.getFavouriteshops();
        for (Shop item : mList) {
            // Matches by shop id, not by object.
            if (item.getShopId() == shop.getShopId()) {
                return true;
            }
        }
        return false;
    }

    //Request Params
    private void requestParam(Shop shop) {
        // The shop's id goes under "account_id". The location fields are stored under the keys
        // spelled as shown.
        requestParams.put("account_id", shop.getShopId());
        requestParams.put("country_code", countryCode);
        requestParams.put("latitute", latitude);
        requestParams.put("longitute", longitude);
        requestParams.put("deliveryFee", shop.getDelivery_fee());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backButton) {
            onBackPressed();
        } else if (v.getId() == R.id.bottom_design) {
            Util.firebaseAnalytics(this, "click_on", "go_to_cart");
            // Both cart views are disabled for 500 ms so that repeated taps start only one
            // checkout screen.
            v.setEnabled(false);
            v.postDelayed(new Runnable() {
                public void run() {
                    v.setEnabled(true);
                }
            }, 500);
            goCartScreen();
        } else if (v.getId() == R.id.goto_checkout) {
            Util.firebaseAnalytics(this, "click_on", "go_to_cart");
            v.setEnabled(false);
            v.postDelayed(new Runnable() {
                public void run() {
                    v.setEnabled(true);
                }
            }, 500);
            goCartScreen();
        } else if (v.getId() == R.id.upButton) {
            // Selecting tab 0 while idle also scrolls to the top through the tab listener; the
            // explicit scroll covers the case where tab 0 is already selected.
            tabLayout.getTabAt(0).select();
            linearLayoutManager.scrollToPositionWithOffset(0, 0);
            appbar.setExpanded(true);
        }
    }

    private void goCartScreen() {
        Intent intent = new Intent(ShopDetailActivity.this, CheckOutCartActivity.class);
        intent.putExtra("orderDetail", MockupData.getCurrentOrderDetail());
        intent.putExtra("shop", shop);
        // With a stored order, its shop id and the current location overwrite the ids set in
        // onCreate.
        if (MockupData.getCurrentOrderDetail() != null) {
            requestParams.put("account_id", MockupData.getCurrentOrderDetail().getShop().getShopId());
            requestParams.put("country_Code", countryCode);
            requestParams.put("latitute", latitude);
            requestParams.put("longitute", longitude);
        }
        // The map holds a reference to the current local list at the time of the call.
        requestParams.put("items", mOrderItemList);
        intent.putExtra("calculate", requestParams);
        startActivityForResult(intent, REQUEST_CODE_CHECKOUT);
    }

    //save and read the favourite state of the shop
    private void saveState(boolean flag) {
        SharedPreferences sharedPref = getSharedPreferences(
                "Favourite", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // One boolean per shop in the "Favourite" preferences, keyed by "shopId" plus the id, so
        // shop 12 uses "shopId12".
        editor.putBoolean(("shopId" + shop.getShopId()), flag);
        editor.apply();
    }

    private boolean readState() {
        SharedPreferences sharedPref = getSharedPreferences(
                "Favourite", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("shopId" + shop.getShopId(), false);
    }

    //API store
    private void loadShopDetail(String code, int shopId, int skip, int take) {
        // Zero skip and take are passed as given. Only the detail callback and the failure popup
        // act here.
        new StoreWs().loadStoresDetail(code, shopId, skip, take, latitude, longitude, new StoreWs.LoadStoreCallback() {
            @Override
            public void onLoadSuccess(List<Shop> shopMerchants) {

            }

            @Override
            public void onLoadFailed(String message) {
                Util.popupMessage(null, message, ShopDetailActivity.this);
            }

            @Override
            public void onLoadStoreDetail(Shop shop) {
                // This shop parameter is the loaded store, not the screen's field. Its menus are
                // sorted by label before products are requested.
                menuList = shop.getProductMenu();
                Collections.sort(menuList, new Comparator<Menu>() {
                    @Override
                    public int compare(Menu m1, Menu m2) {
                        return m1.getLabel().compareTo(m2.getLabel());
                    }
                });
                loadAllProducts(recyclerViewProduct);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the favourite icon from preferences each time the screen returns, for example
        // after a change made on another screen.
        boolean sharePreference = readState();
        ImageView saveIcon = findViewById(R.id.save_favorite_btn);
        if (sharePreference) {
            saveIcon.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_favorite_black_24dp));
        } else {
            saveIcon.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_favorite_border_black_24dp));
        }
        if (!Util.isConnectedToInternet(this)) {
            Util.popupMessage(null, getResources().getString(R.string.failed_internet), this);
        }
    }

    /**
     * Two option lists match when both are empty, or when they are the same size and every
     * existing id is found among the new ids. Order does not matter. An id that appears twice in
     * the new list is counted twice, so duplicates can change the result.
     */
    private boolean isSameOption(List<AddOn> newOptions, List<AddOn> existingOptions) {
        List<Integer> matchIds = new ArrayList<>();
        List<Integer> optionIds = new ArrayList<>();
        if ((newOptions.size() == 0) && (existingOptions.size() == 0)) {
            return true;
        }
        if (newOptions.size() != existingOptions.size()) {
            return false;
        }
        // For existing ids [1, 2] and new ids [2, 2], the sizes match, 1 finds no match, 2 matches
        // twice, and the counts 2 and 2 are equal, so the method returns true.
        for (int i = 0; i < existingOptions.size(); i++) {
            int id = existingOptions.get(i).getId();
            for (int j = 0; j < newOptions.size(); j++) {
                if (id == newOptions.get(j).getId()) {
                    matchIds.add(id);
                }
            }
            optionIds.add(id);
        }
        if (matchIds.size() != optionIds.size()) {
            return false;
        }
        return true;
    }

    public interface CartItemChangeListener {
        void onCartItemAdded(OrderItem orderItem);

        void onExistingCartRemove();
    }

    //merge the item into an identical cart item, or add it as a new one
    private void checkItemAddCart(OrderItem orderItem, List<OrderItem> orderItems) {
        // A line matches only if the product id, the exact comment text, the options and the
        // add-ons all match. The existing line's comment must not be null.
        boolean alreadyInCart = false;
        for (int i = 0; i < orderItems.size(); i++) {
            OrderItem item = orderItems.get(i);
            if (item.getProductId() == orderItem.getProductId()
                    && item.getComment().equals(orderItem.getComment())
                    && isSameOption(orderItem.getOption(), item.getOption())
                    && isSameOption(orderItem.getAddOns(), item.getAddOns())
            ) {
                // A match adds the new quantity to the existing line instead of adding a second
                // line.
                item.setQty(item.getQty() + orderItem.getQty());
                alreadyInCart = true;
                break;
            }
        }
        if (!alreadyInCart) {
            orderItems.add(orderItem);
        }
        // The total must be computed first, because saveLatestStateItems copies totalPrice and
        // countItem into the stored order.
        showCartBottomSheet(orderItems);
        saveLatestStateItems(orderItems);
    }

    private void showCartBottomSheet(List<OrderItem> orderItems) {

        // Null means use the local list. A non-null list is replaced by the current order's list
        // whenever one exists with lines.
        if (orderItems == null) {
            orderItems = mOrderItemList;
        } else {
            if (MockupData.getCurrentOrderDetail() != null && !MockupData.getCurrentOrderDetail().getOrderItemList().isEmpty()) {
                orderItems = MockupData.getCurrentOrderDetail().getOrderItemList();
            }
        }
        int totalCount = 0;
        double totalMoney = 0;
        for (int i = 0; i < orderItems.size(); i++) {
            OrderItem item = orderItems.get(i);
            // Line total is (price + option prices + add-on prices) × qty. For example, price 5
            // with an option at 1, an add-on at 0.5 and qty 2 gives 13. Options may be null, but
            // add-ons must not be.
            double subTotal = item.getPrice();
            if (item.getOption() != null) {
                for (AddOn addOn : item.getOption()) {
                    subTotal += addOn.getPrice();
                }
            }
            for (AddOn addOn : item.getAddOns()) {
                subTotal += addOn.getPrice();
            }
            subTotal = subTotal * item.getQty();
            totalMoney += subTotal;
            totalCount += item.getQty();
            // totalCount is a running sum, so this only removes lines while every line so far has
            // qty 0. The index steps back so the line that moves up is counted too.
            if (totalCount == 0) {
                orderItems.remove(item);
                i--;
            }
        }
        if (MockupData.getCurrentOrderDetail() != null) {
            saveShop = MockupData.getCurrentOrderDetail().getShop();
            // A nonzero valueTotalIntent wins over the sum computed above.
            if (valueTotalIntent != 0) {
                totalMoney = valueTotalIntent - saveShop.getDelivery_fee();
            }
        }
        // The bar is shown and expanded only when at least one unit is in the cart; otherwise it
        // is hidden.
        if (totalCount > 0) {
            bottomDesign.setVisibility(View.VISIBLE);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            bottomDesign.setVisibility(View.GONE);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        countItem = totalCount;
        totalPrice = (float) totalMoney;
        itemCountTv.setText(String.format(Locale.US, "%d", totalCount));
        grandTotalTv.setText(String.format("%s %s", currencySign, Util.formatPrice(totalMoney)));
    }

    private void saveLatestStateItems(List<OrderItem> orderItems) {
        // An empty list leaves the stored order as it was. Otherwise a new order for this screen's
        // shop replaces any earlier current order.
        if (orderItems.size() > 0) {
            OrderDetail order = new OrderDetail();
            order.setShop(shop);
            order.setCountry_code(countryCode);
            order.setLat(latitude);
            order.setLng(longitude);
            order.setStoreId(shop.getShopId());
            order.setDeliveryFee(shop.getDelivery_fee());
            order.setOrderItemList(orderItems);
            MockupData.setCurrentOrderDetail(order);
            MockupData.getCurrentOrderDetail().setTotalPrice(totalPrice);
            MockupData.getCurrentOrderDetail().setItemCount(countItem);
            // The parameter map is shared by reference, so later puts from goCartScreen also show
            // on the stored order.
            MockupData.getCurrentOrderDetail().setRequestParams(requestParams);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checkout results are handled only with RESULT_OK and data present; a missing "orderItem"
        // extra skips the local update but still rebuilds the highlights.
        if (requestCode == REQUEST_CODE_CHECKOUT && resultCode == RESULT_OK) {
            if (data != null) {
                if (data.hasExtra("orderItem")) {
                    OrderItem orderItemQty = (OrderItem) data.getSerializableExtra("orderItem");
                    if (orderItemQty == null) return;
                    // The checkout screen may send back the whole list. When it does, the local
                    // list is replaced; otherwise the single returned line is applied.
                    if (data.hasExtra("orderItemQty")) {
                        mOrderItemList = (List<OrderItem>) data.getSerializableExtra("orderItemQty");
                    } else
                    for (int i = 0; i < mOrderItemList.size(); i++) {
                        OrderItem item = mOrderItemList.get(i);
                        if (item.getProductId() == orderItemQty.getProductId()) {
                            item.setQty(orderItemQty.getQty());
                            if (item.getQty() == 0) mOrderItemList.remove(item);
                            break;
                        }
                    }
                }
                OrderDetail orderDetail = MockupData.getCurrentOrderDetail();
                // Sums quantities per product id, as a string key, over the stored lines with qty
                // above 0. Lines for product 7 with qty 2 and 1 give "7" → 3.
                HashMap<String, Integer> highLightIds = new HashMap<>();
                if (orderDetail != null) {
                    for (OrderItem item : orderDetail.getOrderItemList()) {
                        if (item.getQty() > 0) {
                            int currentQty = item.getQty();
                            if (highLightIds.containsKey(String.valueOf(item.getProductId()))) {
                                int previousQty = highLightIds.get(String.valueOf(item.getProductId()));
                                currentQty += previousQty;
                            }
                            highLightIds.put(String.valueOf(item.getProductId()), currentQty);
                        }
                    }
                }
                // The new highlight map replaces the old one, and the whole list is redrawn so
                // product rows can show it.
                MockupData.setHighLightItemIds(highLightIds);
                sectionAdapter.notifyDataSetChanged();
                // The bar is recomputed from the returned list, or from the stored order when it
                // has lines.
                showCartBottomSheet(mOrderItemList);
            }
        } else if (requestCode == ADD_CART && resultCode == RESULT_OK) {
            OrderItem orderItem = (OrderItem) data.getSerializableExtra("orderItem");
            if (onCartItemAddedListener != null) {
                // "clearCart" empties the local cart before the new line is added, so the added
                // line starts a fresh cart.
                if (data.hasExtra("clearCart")) {
                    onCartItemAddedListener.onExistingCartRemove();
                }
                onCartItemAddedListener.onCartItemAdded(orderItem);
                MockupData.setHighLightItemIds(getMapHighlight());
            }

            OrderDetail orderDetail = MockupData.getCurrentOrderDetail();
            // Same per-product sum as getMapHighlight, taken after the new line has been stored.
            HashMap<String, Integer> highLightIds = new HashMap<>();
            if (orderDetail != null) {
                for (OrderItem item : orderDetail.getOrderItemList()) {
                    if (item.getQty() > 0) {
                        int currentQty = item.getQty();
                        if (highLightIds.containsKey(String.valueOf(item.getProductId()))) {
                            int previousQty = highLightIds.get(String.valueOf(item.getProductId()));
                            currentQty += previousQty;
                        }
                        highLightIds.put(String.valueOf(item.getProductId()), currentQty);
                    }
                }
            }
            MockupData.setHighLightItemIds(highLightIds);
            sectionAdapter.notifyDataSetChanged();
        }
    }

    private void removeItem(Shop shop) {
        List<Shop> mList = MockupData.getFavouriteshops();
        for (int i = 0; i < mList.size(); i++) {
            // Matches by shop id and removes from the shared favourites list.
            if (mList.get(i).getShopId() == shop.getShopId()) {
                MockupData.getFavouriteshops().remove(i);
            }
        }
    }

    private int isMinDelivery(Integer minutes) {
        int result;
        // A null delivery time counts as 30 minutes.
        if (minutes != null) {
            result = minutes;
        } else {
            result = 30;
        }
        return result;
    }

    /**
     * Requires at least two open-hour entries. Times are minutes of the day, compared in
     * setCloseBanner with hours × 60 + minutes. The return value depends only on the flag and is
     * its negation.
     */
    public static Boolean checkShopClose(Shop shop, boolean checkCloseOrOpen) {
        //collect the opening and closing times of the first two entries, 0 when closed
        if (shop.getOpenHours().get(0).getIsClose() != 1) {
            shopOpenHours.add(shop.getOpenHours().get(0).getOpenTime());
            shopOpenHours.add(shop.getOpenHours().get(0).getCloseTime());
        } else {
            shopOpenHours.add(0);
            shopOpenHours.add(0);
        }
        // When only entry 1 is closed, 480–1200 sorts to [0, 0, 480, 1200], which leaves a single
        // open period.
        if (shop.getOpenHours().get(1).getIsClose() != 1) {
            shopOpenHours.add(shop.getOpenHours().get(1).getCloseTime());
            shopOpenHours.add(shop.getOpenHours().get(1).getOpenTime());
        } else {
            shopOpenHours.add(0);
            shopOpenHours.add(0);
        }
        Collections.sort(shopOpenHours);
        return !checkCloseOrOpen;
    }

    private void setCloseBanner() {
        // Builds the current minute of the day, so 12:30 becomes 750. Entries 2 and 3 are read as
        // well, so at least four entries are needed.
        Calendar c = Calendar.getInstance();
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);
        int time = hours * 60 + minutes;
        int openTime = shop.getOpenHours().get(2).getOpenTime();
        int openTime2 = shop.getOpenHours().get(3).getOpenTime();
        if (shop.getVacation().size() != 0) {
            shopClose.setVisibility(View.VISIBLE);
            shopTimeOpen.setVisibility(View.VISIBLE);
            checkShopCloseOpen = true;
            shopTimeOpen.setText(String.format("%s", (getString(R.string.shop_on_vacation))));

        } else if (time < shopOpenHours.get(0) || time > shopOpenHours.get(1) && time < shopOpenHours.get(2) || time > shopOpenHours.get(3)) {
            shopClose.setVisibility(View.VISIBLE);
            shopTimeOpen.setVisibility(View.VISIBLE);
            checkShopCloseOpen = true;
            // Minutes below 10 get a leading zero, so 480 prints as 8 and 00.
            if (time < shopOpenHours.get(0)) {
                shopTimeOpen.setText(String.format("%s %s %s%s", getString(R.string.open_at), shopOpenHours.get(0) / 60, ":", (shopOpenHours.get(0) % 60 < 10) ? ("0" + shopOpenHours.get(0) % 60) : shopOpenHours.get(0) % 60));
            } else if (time > shopOpenHours.get(1) && time < shopOpenHours.get(2)) {
                shopTimeOpen.setText(String.format("%s %s %s%s", getString(R.string.open_at), shopOpenHours.get(2) / 60, ":", (shopOpenHours.get(2) % 60 < 10) ? ("0" + shopOpenHours.get(2) % 60) : shopOpenHours.get(2) % 60));
            } else if (openTime < openTime2 && shop.getOpenHours().get(2).getIsClose() != 1) {
                shopTimeOpen.setText(String.format("%s %s %s%s", getString(R.string.open_tmr_at), shop.getOpenHours().get(2).getOpenTime() / 60, ":", (shop.getOpenHours().get(2).getOpenTime() % 60 < 10) ? ("0" + shop.getOpenHours().get(2).getOpenTime() % 60) : shop.getOpenHours().get(2).getOpenTime() % 60));
            } else {
                if (shop.getOpenHours().get(3).getIsClose() != 1) {
                    shopTimeOpen.setText(String.format("%s %s %s%s", getString(R.string.open_tmr_at), shop.getOpenHours().get(3).getOpenTime() / 60, ":", (shop.getOpenHours().get(3).getOpenTime() % 60 < 10) ? ("0" + shop.getOpenHours().get(3).getOpenTime() % 60) : shop.getOpenHours().get(3).getOpenTime() % 60));
                } else {
                    shopTimeOpen.setText(getString(R.string.today_and_tmr_is_close));
                }
            }

        }
    }

    /**
     * Shows the server-closed text and sets the static flag, so product taps are blocked as for a
     * normal close.
     */
    private void severClose() {
        shopClose.setVisibility(View.VISIBLE);
        shopTimeOpen.setVisibility(View.VISIBLE);
        checkShopCloseOpen = true;
        shopTimeOpen.setText(String.format("%s", (getString(R.string.server_clsoe))));
    }

    /**
     * Returns a new map on each call and does not store it; callers decide where it goes.
     */
    private HashMap<String, Integer> getMapHighlight() {
        OrderDetail orderDetail = MockupData.getCurrentOrderDetail();
        HashMap<String, Integer> highLightIds = new HashMap<>();
        if (orderDetail != null) {
            for (OrderItem item : orderDetail.getOrderItemList()) {
                if (item.getQty() > 0) {
                    int currentQty = item.getQty();
                    if (highLightIds.containsKey(String.valueOf(item.getProductId()))) {
                        int previousQty = highLightIds.get(String.valueOf(item.getProductId()));
                        currentQty += previousQty;
                    }
                    highLightIds.put(String.valueOf(item.getProductId()), currentQty);
                }
            }
        }
        return highLightIds;
    }

    private ProductItemSectionAdapter.onProductItemClickListener onProductItemClickListener = new ProductItemSectionAdapter.onProductItemClickListener() {
        @Override
        public void onProductItemClick(final View view, Product product) {
            // While the banner flag is set, a tap only shows the closed toast.
            if (!checkShopCloseOpen) {
                // The tapped row is disabled for 300 ms so that a double tap opens one add-to-cart
                // screen.
                view.setEnabled(false);
                view.postDelayed(new Runnable() {
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 300);
                Intent intent = new Intent(ShopDetailActivity.this, AddToCartActivity.class);
                intent.putExtra("item", product);
                intent.putExtra("shopId", shop.getShopId());
                startActivityForResult(intent, ADD_CART);
            } else {
                toast.show();
            }
        }
    };

    //API product
    private void loadAllProducts(final RecyclerView recyclerView) {
        if (Constant.getBaseUrl() != null) {

            new ProductWs().loadAllProducts(countryCode, shop.getShopId(), 0, 0, 0.0, 0.0, new ProductWs.LoadProductCallback() {
                @Override
                public void onLoadSuccess(List<Product> products) {

                }

                @Override
                public void onLoadAllProduct(HashMap<String, List<Product>> products) {
                    progressBar.setVisibility(View.GONE);
                    int rowCount = 0;
                    // The map is a HashMap, so its iteration order sets the order of tabs and
                    // sections. Empty categories are skipped, which keeps tabs, countTabList,
                    // countPositionList and sections aligned by index.
                    for (Map.Entry<String, List<Product>> entry : products.entrySet()) {
                        if (entry.getValue().size() > 0) {
                            tabLayout.addTab(tabLayout.newTab().setText(entry.getKey()));
                            countTabList.add(entry.getKey());
                            // Each section adds its products plus one header row, so sizes 3 and 5
                            // record 4 and then 10.
                            rowCount = rowCount + entry.getValue().size() + 1;
                            countPositionList.add(rowCount);
                            // Each section gets a highlight snapshot taken at creation time.
                            itemSection = new ProductItemSectionAdapter(entry.getKey(), entry.getValue(), onProductItemClickListener, getMapHighlight());
                            sectionAdapter.addSection(itemSection);
                        }
                    }
                    recyclerView.setAdapter(sectionAdapter);

                }

                @Override
                public void onLoadFailed(String message) {

                }

                @Override
                public void onLoadProductDetail(ProductDetail productDetail) {

                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels a closed toast that may still be showing when the screen leaves view.
        toast.cancel();
    }
}
