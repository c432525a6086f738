/*
 * Shows one shop's cart and lets the user change quantities, re-edit a line and check out. The
 * cart lines live in orderItemArrayList. Each edit path changes that list in place, copies it into
 * the shared current order detail in MockupData, and rebuilds the items entry of requestParams
 * from it. Checkout is a chain of steps: it needs a stored token, then a phone or user name in the
 * profile, then a preview request whose answer opens the confirmation screen. Each price refresh
 * also sets this activity's result, so the screen that opened the cart gets the latest subtotal.
 */
package com.talvirix.mealtemple.ui.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.AddOn;
import com.talvirix.mealtemple.api.model.ItemRequestParam;
import com.talvirix.mealtemple.api.model.OrderDetail;
import com.talvirix.mealtemple.api.model.OrderItem;
import com.talvirix.mealtemple.api.model.PreView;
import com.talvirix.mealtemple.api.model.Shop;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.request.OrderWs;
import com.talvirix.mealtemple.api.request.ProfileWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.home.adpater.CartItemAdapter;
import com.talvirix.mealtemple.ui.profile.EditProfileActivity;
import com.talvirix.mealtemple.ui.profile.LoginActivity;
import com.talvirix.mealtemple.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CheckOutCartActivity extends BaseActivity implements View.OnClickListener{
    private RecyclerView recyclerView;
    private TextView totalQtyTv,subTotalTv , shopNameTv;
    /**
     * shopRefresh comes from the "shop" extra. It replaces shop only when both ids match, but it
     * is always the one passed to the confirmation screen.
     */
    private Shop shop, shopRefresh;
    /**
     * Cart lines. The adapter, price totals and request items are all built from this list, so it
     * must be changed before those are rebuilt.
     */
    private List<OrderItem> orderItemArrayList;
    /**
     * These request codes tell apart the four screens this activity waits on in onActivityResult,
     * so they must stay distinct.
     */
    private final int REQUEST_CODE_CONFIRM = 918;
    private final int REQUEST_CODE_EDIT_ITEMS = 908;
    private final int REQUEST_CODE_LOGIN = 198;
    /**
     * Request body for the order preview. account_id, country_code, latitute and longitute are
     * copied from the "calculate" extra, while item_ids and items are rebuilt from the cart after
     * changes.
     */
    private HashMap<String, Object> requestParams = new HashMap<>();
    private final int REQUEST_CODE_EDIT_PROFILE = 5678;
    /**
     * Last preview returned by the server. It is null until a preview succeeds, and
     * initPriceDetail puts it into the result.
     */
    private PreView preViewed;
    private float valuesDataIntent;
    private View progressBar;
    /**
     * Adapter position of the line sent to AddToCartActivity for a full edit. It is null until the
     * first such edit and is read by editOrderItems only when isEdit is true.
     */
    private Integer positions;

    /**
     * Callbacks from CartItemAdapter. Quantity taps go straight to editOrderItems, and any other
     * tap on a line opens the full item editor.
     */
    private CartItemAdapter.onItemEditedListener onOrderItemEditQtyListener = new CartItemAdapter.onItemEditedListener() {
        @Override
        public void onOrderItemEditQty(OrderItem orderItem, int qty, int possitions,boolean qtyChanged) {
            // A minus or plus tap only changes the quantity in place. A zero qty removes the
            // matching line in editOrderItems.
            if(qtyChanged){
                editOrderItems(orderItem, qty, false, false);
            }else{
                positions = possitions;
                Intent intent = new Intent(CheckOutCartActivity.this, AddToCartActivity.class);
                intent.putExtra("action", "EDIT");
                intent.putExtra("orderitems", orderItem);
                intent.putExtra("count", qty);
                intent.putExtra("shopedit", shop);
                // The line is taken out of the cart before the editor opens. The edited line that
                // comes back under REQUEST_CODE_EDIT_ITEMS is then merged or appended once,
                // instead of sitting beside its old copy.
                orderItemArrayList.remove(orderItem);
                startActivityForResult(intent, REQUEST_CODE_EDIT_ITEMS);
            }

        }

        @Override
        public void onLastItemRemove(boolean isRemoved) {
            // With the last line gone there is nothing to order, so both checkout buttons are
            // turned off.
            if (isRemoved){
                findViewById(R.id.cart_checkout).setEnabled(false);
                findViewById(R.id.checkout_order).setEnabled(false);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_out_cart);
        totalQtyTv = findViewById(R.id.totalQty);
        subTotalTv = findViewById(R.id.subTotal);
        shopNameTv = findViewById(R.id.shopName);
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.cart_checkout).setOnClickListener(this);
        findViewById(R.id.backButton).setOnClickListener(this);
        findViewById(R.id.checkout_order).setOnClickListener(this);
        ((TextView)findViewById(R.id.title)).setText(R.string.cart);
        // Extras are read in order. orderDetail fills the cart and shop, shop may then swap in a
        // fresher copy, and calculate fills requestParams from the cart. Any extra that is present
        // but deserializes to null returns early.
        Intent intent = getIntent();
        orderItemArrayList = new ArrayList<>();
        if (intent.hasExtra("orderDetail")) {
            OrderDetail orderDetail = (OrderDetail) intent.getSerializableExtra("orderDetail");
            if (orderDetail == null) return;
            orderItemArrayList = orderDetail.getOrderItemList();
            shop = orderDetail.getShop();
        }
        if (intent.hasExtra("shop")){
            shopRefresh = (Shop) intent.getSerializableExtra("shop");
            if (shopRefresh == null) return;
            // Only a shop with the same id replaces the one from the order detail. For example, a
            // refreshed shop 12 replaces shop 12, while shop 15 leaves it as is.
            if (shopRefresh.getShopId() == shop.getShopId()) shop = shopRefresh;
        }

        if (intent.hasExtra("calculate")) {
            HashMap<String, Object> param = (HashMap) intent.getSerializableExtra("calculate");
            if (param == null) return;
            // Only the account and location keys are taken from the passed map; the item data is
            // built here from the cart instead.
            requestParams.put("account_id", param.get("account_id"));
            requestParams.put("country_code", param.get("country_code"));
            requestParams.put("latitute",param.get("latitute"));
            requestParams.put("longitute", param.get("longitute"));
            // item_ids holds one product id per cart line, so a product that sits on two lines
            // appears twice.
            List<Integer> listItemIds = new ArrayList<>();
            for (int i = 0; i<orderItemArrayList.size(); i++) {
                listItemIds.add(orderItemArrayList.get(i).getProductId());
            }
            requestParams.put("item_ids", listItemIds);
            List<ItemRequestParam> items = new ArrayList<>();
            for (OrderItem item : orderItemArrayList) {
                items.add(getItemRequestParam(item));
            }
            requestParams.put("items", items);
        }
        shopNameTv.setText(String.format(Locale.US, "%s", shop.getName()));
        // Totals are shown before the list is bound, and this call also sets the first activity
        // result.
        initPriceDetail();
        recyclerView = findViewById(R.id.cart_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        CartItemAdapter cartItemAdapter = new CartItemAdapter(orderItemArrayList,onOrderItemEditQtyListener);
        recyclerView.setAdapter(cartItemAdapter);
    }
    @Override
    public void onClick(View view) {
        // Both checkout buttons lead into the same flow.
        if (view.getId() == R.id.cart_checkout){
            clickOnCheckOut(view);
        } else if (view.getId() == R.id.backButton){
            finish();
        }else if (view.getId() == R.id.checkout_order){
            clickOnCheckOut(view);
        }
    }

    private void clickOnCheckOut(View view){
        progressBar.setVisibility(View.VISIBLE);
        Util.firebaseAnalytics(this,"click_on","cart_checkout");
        // The tapped button stays off for one second, so a double tap cannot start two checkouts.
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 1000);

        // An empty stored token means the user is not logged in, so they are asked to log in
        // before anything is sent.
        if (Util.getString("token", this).isEmpty()) {
            progressBar.setVisibility(View.GONE);
            loginAlert();
        } else {
            // The profile prompt shows when the login phone is an empty string, when phone and
            // user name are both null, or when the user name is empty or "Guest". In every other
            // case the preview is requested.
            if ((MockupData.LOGIN_PHONE != null &&MockupData.LOGIN_PHONE.equals("")) || ((MockupData.LOGIN_PHONE == null && MockupData.USER_NAME == null) || MockupData.USER_NAME.equals("") || MockupData.USER_NAME.equals("Guest"))){
                progressBar.setVisibility(View.GONE);
                popupMessageUpdatePhone(getString(R.string.profile),this);
            } else  {
                viewOrder(requestParams);
            }
        }
    }

    /**
     * Offers login. The login screen opens with action "checkout", and its answer comes back under
     * REQUEST_CODE_LOGIN.
     */
    private void loginAlert(){
        Util.firebaseAnalytics(this,"error_message","not_login");
        AlertDialog.Builder builder = new AlertDialog.Builder(CheckOutCartActivity.this, R.style.DialogTheme);
        builder.setMessage(R.string.you_havent_acc);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.checkLogin), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(CheckOutCartActivity.this,LoginActivity.class);
                intent.putExtra("action", "checkout");
                startActivityForResult(intent,REQUEST_CODE_LOGIN);
            }
        });
        builder.show();
    }

    /**
     * Turns one cart line into the server item form: product id, qty, comment and the ids of its
     * add-ons and options. Both lists are looped without a null check, so they must be non-null.
     * For example, add-ons with ids 3 and 8 give addOnIds [3, 8].
     */
    private ItemRequestParam getItemRequestParam(OrderItem item) {
        List<AddOn> addOns = item.getAddOns();
        List<Integer> addOnIds = new ArrayList<>();
        for (AddOn addOn: addOns) addOnIds.add(addOn.getId());

        List<AddOn> options = item.getOption();
        List<Integer> optionIds = new ArrayList<>();
        for (AddOn option: options) optionIds.add(option.getId());

        ItemRequestParam param = new ItemRequestParam();
        param.setProductId(item.getProductId());
        param.setQty(item.getQty());
        param.setComment(item.getComment());
        param.setAddOnIds(addOnIds);
        param.setOptionIds(optionIds);
        return param;
    }
    /**
     * Recomputes the subtotal and total quantity and shows them. The configured currency sign is
     * used, or none when config is null. It also sets RESULT_OK with subtotalcart and the last
     * preview, and any later setResult replaces that. For example, lines of qty 2 and 3 show a
     * total qty of 5.
     */
    private void initPriceDetail() {
        double subTotal = calculateTotalPrice(orderItemArrayList);
        int totalQty = 0;
        Intent intent = new Intent(this,OrderConfirmationActivity.class);
        intent.putExtra("subtotalcart", subTotal);
        intent.putExtra("preView", preViewed);
        setResult(RESULT_OK, intent);
        for (OrderItem orderItem : orderItemArrayList)
            totalQty += orderItem.getQty();
        subTotalTv.setText(String.format("%s %s", Constant.getConfig() != null ? Constant.getConfig().getCurrencySign():"",
                Util.formatPrice(subTotal)));
        totalQtyTv.setText(String.format(Locale.US, "%d",totalQty));
    }

    /**
     * Sends requestParams to the preview endpoint. Nothing is sent when no base URL is set.
     */
    private void viewOrder(HashMap<String, Object> requestData) {
        if (Constant.getBaseUrl() == null) return;
        // item_ids follows the cart as it is now, like items.
        List<Integer> itemIds = new ArrayList<>();
        for (OrderItem item : orderItemArrayList) itemIds.add(item.getProductId());
        requestData.put("item_ids", itemIds);
        OrderWs orderWs = new OrderWs();
        orderWs.preViewOrder(requestData, this, new OrderWs.CreateOrderListener() {
            @Override
            public void onCreateSuccess(String message) {}

            @Override
            public void onCreateSuccessWithKess(String message, long kess) {}

            // On success the preview is kept, and the confirmation screen opens with the shared
            // current order detail, shopRefresh and the preview. It answers under
            // REQUEST_CODE_CONFIRM.
            @Override
            public void onViewOrder(PreView preView) {
                progressBar.setVisibility(View.GONE);
                preViewed = preView;
                Intent intent = new Intent(CheckOutCartActivity.this, OrderConfirmationActivity.class);
                intent.putExtra("orderDetail", MockupData.getCurrentOrderDetail());
                intent.putExtra("shop", shopRefresh);
                intent.putExtra("preView", preViewed);
                startActivityForResult(intent, REQUEST_CODE_CONFIRM);
            }

            @Override
            public void onCreateError(String error, int statusCode) {
                progressBar.setVisibility(View.GONE);
                // The exact server message "Unauthenticated." leads to the login prompt instead of
                // showing the raw error.
                if (error.equalsIgnoreCase("Unauthenticated.")) {
                    loginAlert();
                } else {
                    Util.popupMessage(null, error, CheckOutCartActivity.this);
                }
            }
        });
    }

    /**
     * Sums, over all lines, the base price plus each option and add-on price, times qty. For
     * example, a line priced 4.00 with one option at 0.50 and one add-on at 1.00, at qty 2, adds
     * 11.00. Options may be null, but add-ons must not be, since their size is read directly.
     */
    private double calculateTotalPrice(List<OrderItem> parentItems) {
        double totalPrice = 0;
        for (OrderItem orderItem : parentItems) {
            double price = orderItem.getPrice();
            if (orderItem.getOption() != null) {
                for (AddOn option : orderItem.getOption()) {
                    price += option.getPrice();
                }
            }
            if (orderItem.getAddOns().size() > 0) {
                for (AddOn addOn : orderItem.getAddOns()) {
                    price += addOn.getPrice();
                }
            }
            totalPrice += (price * orderItem.getQty());
        }
        return totalPrice;
    }

    /**
     * Publishes the cart as the shared current order detail in MockupData, with this shop and its
     * id as store id, then refreshes the highlight map. An empty cart leaves the earlier shared
     * detail untouched.
     */
    private void saveLatestStateItems(List<OrderItem> orderItems){
        if (orderItems.size() > 0) {
            OrderDetail detail = new OrderDetail();
            detail.setShop(shop);
            detail.setStoreId(shop.getShopId());
            detail.setOrderItemList(orderItems);
            MockupData.setCurrentOrderDetail(detail);
            MockupData.getCurrentOrderDetail().getRequestParams().put("account_id",shop.getShopId());
            MockupData.getCurrentOrderDetail().getRequestParams().put("country_code", BaseActivity.countryCode);
            MockupData.getCurrentOrderDetail().setRequestParams(requestParams);
            MockupData.setHighLightItemIds(getMapHighlight());
        }
    }
    /**
     * Maps each product id, as text, to its total quantity over the shared current order detail,
     * skipping lines with qty 0 or less. For example, two lines of product 7 with qty 2 and 3 give
     * "7" -> 5. With no current detail the map is empty.
     */
    private HashMap<String, Integer> getMapHighlight(){
        OrderDetail orderDetail = MockupData.getCurrentOrderDetail();
        HashMap<String,Integer> mapHightlight = new HashMap<>();
        if (orderDetail != null){
            for (OrderItem orderItem : orderDetail.getOrderItemList()){
                if (orderItem.getQty() > 0){
                    int qty = orderItem.getQty();
                    String productID = String.valueOf(orderItem.getProductId());
                    if (mapHightlight.containsKey(productID)){
                        qty = qty + mapHightlight.get(productID);
                    }
                    mapHightlight.put(String.valueOf(orderItem.getProductId()), qty);
                }
            }
        }
        return mapHightlight;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The confirmation screen's result is passed on as this activity's own result.
        if (requestCode == REQUEST_CODE_CONFIRM && resultCode == RESULT_OK){
            if (data != null) {
                // tipCount, read as an int, is copied into subtotal before the data is passed on.
                if (data.hasExtra("tipCount")){
                    data.putExtra("subtotal", data.getIntExtra("tipCount", 0));
                }
                setResult(RESULT_OK, data);
            }
        } else if (requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
            // After login, a non-empty returned phone goes straight to the preview, and an empty
            // or null one brings the profile prompt. A result without userPhone does nothing.
            if (data != null && data.hasExtra("userPhone")) {
                String userPhone = data.getStringExtra("userPhone");
                if (userPhone != null && !userPhone.equals("")) {
                    viewOrder(requestParams);
                } else {
                    popupMessageUpdatePhone("Profile", this);
                }
            }
        } else if (requestCode == REQUEST_CODE_EDIT_PROFILE && resultCode == RESULT_OK) {
            // After a saved profile edit, the preview is retried with the same params.
            viewOrder(requestParams);
        } else if (requestCode == REQUEST_CODE_EDIT_ITEMS && resultCode == RESULT_OK){
            if (data != null && data.hasExtra("orderItem")){
                OrderItem item = (OrderItem) data.getSerializableExtra("orderItem");
                if (item == null) return;
                boolean isSameInArray = false;
                // A line matches when product id, comment, options and add-ons all agree, and then
                // the quantities add up. For example, existing qty 2 plus returned qty 1 gives 3.
                // With no match the returned line is appended.
                for (int i=0; i< orderItemArrayList.size(); i++) {
                    OrderItem orderItemexist = orderItemArrayList.get(i);
                    if(orderItemexist.getProductId() == item.getProductId() && orderItemexist.getComment().equals(item.getComment()) && isSameOption(item.getOption(),orderItemexist.getOption()) && isSameOption(item.getAddOns(),orderItemexist.getAddOns())){
                        orderItemexist.setQty(orderItemexist.getQty() + item.getQty());
                        isSameInArray = true;
                        break;
                    }
                }

                if (!isSameInArray) {
                    orderItemArrayList.add(item);
                }

                initPriceDetail();
                // The shared detail gets the updated cart list, and items is then rebuilt from
                // that list.
                MockupData.getCurrentOrderDetail().setOrderItemList(orderItemArrayList);
                MockupData.getCurrentOrderDetail().getRequestParams().put("account_id",shop.getShopId());
                MockupData.getCurrentOrderDetail().getRequestParams().put("country_code", BaseActivity.countryCode);
                MockupData.getCurrentOrderDetail().setRequestParams(requestParams);
                requestParams.remove("items");
                List<ItemRequestParam> items = new ArrayList<>();
                for (OrderItem orderItem : MockupData.getCurrentOrderDetail().getOrderItemList()) {
                    items.add(getItemRequestParam(orderItem));
                }
                requestParams.put("items", items);
                // A new adapter is bound instead of notifying the old one, so the whole list is
                // redrawn from orderItemArrayList.
                CartItemAdapter cartItemAdapter = new CartItemAdapter(orderItemArrayList,onOrderItemEditQtyListener);
                recyclerView.setAdapter(cartItemAdapter);
            }
        }
    }

    /**
     * True when both lists hold the same ids in any order. Sizes must match first; then each
     * existing id is looked up in newOptions and the match count is compared with the id count.
     * For example, existing [4, 9] and new [9, 4] give two matches for two ids, so true; new [4,
     * 5] gives one match, so false. Both lists must be non-null.
     */
    private boolean isSameOption(List<AddOn> newOptions, List<AddOn> existingOptions){
        List<Integer> matchIds = new ArrayList<>();
        List<Integer> optionIds = new ArrayList<>();
        if (newOptions.size() == 0 && existingOptions.size() == 0) return true;
        if (newOptions.size() != existingOptions.size()) return false;
        for (int i =0; i<existingOptions.size(); i++){
            int id = existingOptions.get(i).getId();
            for (int j= 0; j<newOptions.size();j++){
                if (id == newOptions.get(j).getId()) matchIds.add(id);
            }
            optionIds.add(id);
        }
        if (matchIds.size() != optionIds.size()) return false;
        return true;
    }
    /**
     * qty is the new quantity. When it is 0, the matching line is removed; otherwise the
     * line's qty is taken from orderItem. If the first line fails both checks and isEdit is set,
     * the line at positions is replaced.
     */
    private void editOrderItems(OrderItem orderItem, int qty,boolean isDone,boolean isEdit) {
        // A line matches on product id, options, add-ons and comment. isDone records whether any
        // branch changed the cart.
        for (int i = 0; i < orderItemArrayList.size(); i++) {
            OrderItem cartItem = orderItemArrayList.get(i);
            if (qty == 0 && orderItem.getProductId() == cartItem.getProductId() && isSameOption(orderItem.getOption(),cartItem.getOption()) && isSameOption(orderItem.getAddOns(),cartItem.getAddOns()) && cartItem.getComment().equals(orderItem.getComment())) {
                orderItemArrayList.remove(cartItem);
                initPriceDetail();
                isDone = true;
                break;
            } else if (qty != 0 && orderItem.getProductId() == cartItem.getProductId() && isSameOption(orderItem.getOption(),cartItem.getOption()) && isSameOption(orderItem.getAddOns(),cartItem.getAddOns()) && cartItem.getComment().equals(orderItem.getComment())) {
                cartItem.setQty(orderItem.getQty());
                initPriceDetail();
                isDone = true;
                break;
            }else if(positions != null && isEdit){
                orderItemArrayList.set(positions, orderItem);
                initPriceDetail();
                isDone = true;
                break;
            }
        }
        // Whatever the loop did, the adapter is rebuilt and the totals refreshed.
        CartItemAdapter cartItemAdapter = new CartItemAdapter(orderItemArrayList,onOrderItemEditQtyListener);
        recyclerView.setAdapter(cartItemAdapter);
        initPriceDetail();
        MockupData.getCurrentOrderDetail().getRequestParams().put("account_id",shop.getShopId());
        MockupData.getCurrentOrderDetail().getRequestParams().put("country_code", BaseActivity.countryCode);
        MockupData.getCurrentOrderDetail().setRequestParams(requestParams);
        if (!isDone && orderItem.getQty() == 0) {
            orderItemArrayList.add(orderItem);
        }
        // items is rebuilt from the changed cart, so the next preview sends the current lines.
        List<ItemRequestParam> items = new ArrayList<>();
        for (OrderItem orderItemAny : orderItemArrayList) {
            items.add(getItemRequestParam(orderItemAny));
        }
        requestParams.put("items", items);
        saveLatestStateItems(orderItemArrayList);
        // The result carries the edited line, the whole cart list and the subtotal field, and it
        // replaces the result set by initPriceDetail.
        Intent intent = new Intent();
        intent.putExtra("orderItem",orderItem);
        intent.putExtra("orderItemQty", (Serializable) orderItemArrayList);
        MockupData.getCurrentOrderDetail().setOrderItemList(orderItemArrayList);
        intent.putExtra("subtotal",valuesDataIntent);
        setResult(RESULT_OK, intent);
    }

    /**
     * Asks the user to complete their profile: OK loads it through viewProfile, and cancel just
     * closes. The title is set only when it is non-null.
     */
    private void popupMessageUpdatePhone(String title, final Activity activity) {
        Util.firebaseAnalytics(this,"error_message","user_information_missing");
        AlertDialog.Builder builder = new AlertDialog.Builder(CheckOutCartActivity.this, R.style.DialogTheme);
        if (title != null){
            builder.setTitle(title);
        }
        builder.setMessage(R.string.you_miss_data);
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewProfile();
            }
        });
        builder.show();
    }
    /**
     * Loads the user's profile and opens EditProfileActivity with it, which answers under
     * REQUEST_CODE_EDIT_PROFILE. Nothing happens without a base URL or a stored token.
     */
    private void viewProfile() {
        if (Constant.getBaseUrl() == null) return;
        String token = Util.getString("token", this);
        if (token != null && !token.isEmpty()) {
            new ProfileWs().viewProfiles(this, new ProfileWs.ProfileViewAndUpdate() {
                @Override
                public void onLoadProfileSuccess(User user) {
                    Intent intent = new Intent(CheckOutCartActivity.this, EditProfileActivity.class);
                    intent.putExtra("user", user);
                    startActivityForResult(intent, REQUEST_CODE_EDIT_PROFILE);
                }

                @Override
                public void onUpdateProfilesSuccess(boolean state, User user) {

                }

                @Override
                public void onError(String message) {
                    // An "Unauthenticated." error clears the stored strings. Other errors are
                    // shown only when the device is online.
                    if (message.equalsIgnoreCase("Unauthenticated.")){
                        Util.clearString(CheckOutCartActivity.this);
                    } else {
                        if (Util.isConnectedToInternet(CheckOutCartActivity.this)){
                            Util.popupMessage(getString(R.string.error), message,CheckOutCartActivity.this);
                        }
                    }

                }
            });
        }
    }

}
