/*
 * Runs the checkout screen for one cart and turns it into an order request. onCreate reads the
 * order, price preview and shop from the intent and fills the price rows, address and delivery
 * time, then getWallet loads the profile and picks the default payment and shipping. Tips, coupons
 * (verifyCoupon, then setPriceAfterCoupon), delivery time (timeSelected), shipping
 * (onClickShippingType) and payment (the dialog callbacks) each change fields that getTotalPrice
 * and orderRequestParams read later. Place-order checks run in onClick, then popupInform either
 * posts the order, asks for a PIN through onActivityResult, or for a saved payment history tops up
 * the wallet and polls the top-up (topUpByHistory, countTime, getStatusTopUp) before postOrder.
 * The screen shares static state with other screens through MockupData,
 * PaymentMethodDialogFragment.notePosition, PaymentHistoryAdapter.noteHistoryPostion and
 * ShopDetailActivity.shopOpenHours, and afterPostOrder clears most of it once an order succeeds.
 */
package com.talvirix.mealtemple.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.AddOn;
import com.talvirix.mealtemple.api.model.CouponDis;
import com.talvirix.mealtemple.api.model.ItemRequestParam;
import com.talvirix.mealtemple.api.model.OrderDetail;
import com.talvirix.mealtemple.api.model.OrderItem;
import com.talvirix.mealtemple.api.model.OrderRequestParams;
import com.talvirix.mealtemple.api.model.PaymentDialog;
import com.talvirix.mealtemple.api.model.PaymentHistory;
import com.talvirix.mealtemple.api.model.PreView;
import com.talvirix.mealtemple.api.model.Shop;
import com.talvirix.mealtemple.api.model.SurCharges;
import com.talvirix.mealtemple.api.model.Tax;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.model.Wallets;
import com.talvirix.mealtemple.api.model.response.OpenHour;
import com.talvirix.mealtemple.api.request.CouponWs;
import com.talvirix.mealtemple.api.request.OrderWs;
import com.talvirix.mealtemple.api.request.PaymentWs;
import com.talvirix.mealtemple.api.request.ProfileWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.home.adpater.CartItemAdapter;
import com.talvirix.mealtemple.ui.payment.DepositAndWithdrawActivity;
import com.talvirix.mealtemple.ui.payment.PasswordConfirmActivity;
import com.talvirix.mealtemple.ui.payment.PaymentMethodActivity;
import com.talvirix.mealtemple.ui.payment.PaymentMethodDialogFragment;
import com.talvirix.mealtemple.ui.payment.adapter.PaymentHistoryAdapter;
import com.talvirix.mealtemple.ui.profile.DeliveryAddressActivity;
import com.talvirix.mealtemple.ui.profile.SetChangePinActivity;
import com.talvirix.mealtemple.util.DateUtil;
import com.talvirix.mealtemple.util.RedirectDepositAndWithdrawPayment;
import com.talvirix.mealtemple.util.Util;
import com.talvirix.mealtemple.util.WebViewDialogActivity;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The payment-method and shipping-method dialog fragments report the user's choice back through
 * the two listener interfaces implemented here, so those callbacks are the only way paymentType,
 * checkPayOnline and clickShippingPosition change from the dialogs.
 */
public class OrderConfirmationActivity extends BaseActivity implements View.OnClickListener
    , PaymentMethodDialogFragment.PaymentClickListener, ShippingMethodDialogFragment.onClickOnShipping{
    /**
     * Taken from the "orderDetail" intent extra; it supplies the cart lines and the shop.
     */
    private OrderDetail orderDetail;
    /**
     * Server price preview. Its grand total, delivery fee, taxes and surcharges feed
     * getTotalPrice, and viewOrder replaces it after the delivery address changes.
     */
    private PreView preView;
    private TextView deliveryFeeTv, deliveryTimeTv, deliveryFeeValuesTv, ridertip1Tv, riderTip;
    /**
     * Cart lines shown in the list and sent in the coupon, preview and order requests, always in
     * this list's order.
     */
    private List<OrderItem> orderItemArrayList = new ArrayList<>();
    private RecyclerView recyclerView;
    private TextView tipAmountTv, setPaymentMethod, setShippingMethod, addTip;
    /**
     * An empty deliveryTime makes place-order ask for a delivery time. deliveryTimeASAP sets it to
     * the ASAP label, and the time spinner sets it to a full date and time string.
     */
    private String deliveryTime = "", timeSelected;
    private String currencySign = "";
    private View progressLoading;
    private TextView txtName, txtPhoneNumber, txtAddressTv;
    private TextView vatTv, surcharges1Tv, surChargesTv, tax1Tv;
    private TextView subtotal1Tv, totalQty1Tv, subTotalTv, totalQtyTv, discountValuesTv, discountTv, totalPriceTv;
    private EditText couponCode;
    private double discountTotal = 0;
    /**
     * shop comes from the order detail. shopRefresh is the copy from the "shop" extra, used only
     * to pick up a changed minimum delivery time.
     */
    private Shop shop, shopRefresh;
    /**
     * Preview subtotal, checked against the shop minimum before an order is placed; quantity edits
     * on this screen do not change it.
     */
    private double subTotal;
    /**
     * tipTotal is always tipUnit times tipCount. tipUnit is parsed again from the config's rider
     * tip on every click.
     */
    private double tipTotal, tipUnit = 0;
    private int tipCount;
    private String currentCouponCode;
    /**
     * Built by setCoupons and sent by verifyCoupon.
     */
    private OrderRequestParams couponParam;
    /**
     * Token from the last successful coupon verify, sent with the order next to the code typed in
     * the field.
     */
    private String mCouponToken;
    /**
     * Any non-zero value switches getTotalPrice from the preview grand total to the coupon
     * formula.
     */
    private double couponDiscount = 0;
    /**
     * totalBeDis is the coupon's pre-discount amount. totalAfter is the sum of taxes and
     * surcharges added back in the coupon total.
     */
    private double totalBeDis = 0, totalAfter = 0;
    private TextView titleProgress;
    private int walletId;
    /**
     * password holds the PIN from PasswordConfirmActivity and is cleared to "" after a failed
     * order or top-up. paymentType holds the dialog type string, such as "cash" or "wallet".
     */
    private String password, paymentType;
    /**
     * Request codes that onActivityResult uses to tell the deposit, address, PIN entry, PIN setup
     * and payment web view results apart.
     */
    private static final int REQUEST_DEPOSIT_METHOD = 957;
    private static final int REQUEST_CODE_EDIT_ADDRESS = 345;
    private static final int REQUEST_PIN_CODE = 9022;
    private static final int REQUEST_PIN_CODE_PIN = 9023;
    private static final int REQUEST_WEB_VIEW = 1231;

    /**
     * Time-slot adapters for the delivery-time dialog's second spinner; the day spinner picks
     * which one is shown.
     */
    private ArrayAdapter<String> laterTodayDel = null;
    private ArrayAdapter<String> tomorrowDel = null;
    /**
     * Hour boundaries from getWorkingHour for today and tomorrow, open then close for each open
     * period.
     */
    private List<Integer> todayTime = new ArrayList<>();
    private List<Integer> tomorrowTime = new ArrayList<>();
    /**
     * Payment choices for the dialog, rebuilt on each profile load. Pickup removes a leading cash
     * entry and delivery puts it back at index 0.
     */
    private List<PaymentDialog> paymentDialogList = new ArrayList<>();
    private List<Wallets> walletsList = new ArrayList<>();
    private List<PaymentHistory> paymentHistories;
    /**
     * checkPayOnline is true while a saved payment history is the payment choice, which sends
     * confirmation down the top-up path. checkShipping tells the payment dialog that pickup is
     * selected. isOnResume marks the resume that follows a PIN result.
     */
    private boolean isPin, checkPayOnline = false, isOnResume, checkShipping = false;
    // True from a top-up's first countdown until polling gives up; a paid top-up is not polled
    // again.
    private boolean isPolling;
    /**
     * Set as a side effect of each getWorkingHour call, holding that call's first and second open
     * periods.
     */
    private OpenHour openHourMorning, openHourAfternoon;
    private User myUser;
    /**
     * Number of top-up status answers received; when it reaches 5 the next countdown ends polling
     * with a timeout.
     */
    private int count = 0;
    /**
     * Id of the top-up payment to poll; 0 means no top-up has been started for the current choice.
     */
    private int orderPaymentId;
    /**
     * Set once a top-up succeeds, so orderRequestParams sends the payment history's PSP name as
     * the payment type.
     */
    private boolean isPayByHistory = false;
    private PaymentHistory payByPaymentHistory;
    /**
     * Shipping choice from the shipping dialog. Position 1 is pickup; getWallet resets it to 2 on
     * each profile load.
     */
    private int clickShippingPosition;
    /**
     * paymentHistory is the row picked in the payment dialog. payByPaymentHistory is the row a
     * top-up was started with, read by orderRequestParams.
     */
    private PaymentHistory paymentHistory;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Cart edits arrive here from the adapter. The activity result is set twice: initPriceDetail
     * stores a "total" result first, then this setResult replaces it, so the caller receives the
     * edited "orderItem".
     */
    private CartItemAdapter.onItemEditedListener onOrderItemEditQtyListener = new CartItemAdapter.onItemEditedListener() {
        @Override
        public void onOrderItemEditQty(OrderItem orderItem, int qty, int position, boolean qtyChanged) {
            // A line is matched on both product id and comment, so the same product with two
            // different comments counts as two lines; only the first match is updated.
            for (OrderItem o: orderItemArrayList) {
                if(o.getProductId() == orderItem.getProductId() && o.getComment().equals(orderItem.getComment())) {
                    o.setQty(orderItem.getQty());
                    break;
                }
            }
            initPriceDetail();
            Intent intentResult = new Intent();
            intentResult.putExtra("orderItem", orderItem);
            setResult(RESULT_OK, intentResult);
        }

        @Override
        public void onLastItemRemove(boolean isItemRemoved) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        // Clears static selections left by earlier checkouts. A notePosition of -1 means no
        // payment method has been chosen, which place-order rejects unless a payment history is
        // chosen.
        PaymentMethodDialogFragment.notePosition = -1;
        PaymentHistoryAdapter.noteHistoryPostion = -1;
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.cart_detail));
        discountTv = findViewById(R.id.discount_coupon);
        totalQtyTv = findViewById(R.id.totalQty);
        surChargesTv = findViewById(R.id.surcharge);
        deliveryFeeTv = findViewById(R.id.delivery_fee);
        subTotalTv = findViewById(R.id.subTotal);
        vatTv = findViewById(R.id.taxAfter);
        totalPriceTv = findViewById(R.id.totalTv);
        couponCode = findViewById(R.id.coupon_code);
        subtotal1Tv = findViewById(R.id.subTotal1);
        totalQty1Tv = findViewById(R.id.totalQty1);
        discountValuesTv = findViewById(R.id.discount_coupon1);
        tax1Tv = findViewById(R.id.taxAfter1);
        surcharges1Tv = findViewById(R.id.surcharge1);
        deliveryFeeValuesTv = findViewById(R.id.delivery_fee1);
        ridertip1Tv = findViewById(R.id.tip_rider1);
        progressLoading = findViewById(R.id.progress_loading);
        titleProgress = findViewById(R.id.title_view);
        txtName = findViewById(R.id.text_delivery_name);
        txtPhoneNumber = findViewById(R.id.text_delivery_phone);
        txtAddressTv = findViewById(R.id.text_delivery_address);
        setPaymentMethod = findViewById(R.id.setPaymentMethod);
        deliveryTimeTv = findViewById(R.id.delivery_time);
        recyclerView = findViewById(R.id.cart_items);
        tipAmountTv = findViewById(R.id.amount_tip);
        riderTip = findViewById(R.id.tip_rider);
        setShippingMethod = findViewById(R.id.setShippingMethod);
        addTip = findViewById(R.id.add_tip);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The spinner stays visible until the profile load in getWallet finishes or fails; without
        // a base URL no load is started.
        progressLoading.setVisibility(View.VISIBLE);
        couponCode.setOnFocusChangeListener(onFocusChangeListener);
        if (Constant.getBaseUrl() != null) {
            getWallet();
        }

        // "N/A" is shown in place of a currency sign when no config has been loaded.
        currencySign = Constant.getConfig() != null ? Constant.getConfig().getCurrencySign() : "N/A";

        Intent intent = getIntent();
        orderItemArrayList = new ArrayList<>();
        // A null extra ends onCreate early, leaving the views found above but not filled.
        if(intent.hasExtra("orderDetail")) {
            orderDetail = (OrderDetail) intent.getSerializableExtra("orderDetail");
            if (orderDetail == null) {
                return;
            }
            orderItemArrayList = orderDetail.getOrderItemList();
            shop = orderDetail.getShop();
        }
        // The preview sets the subtotal and the first total shown. viewTaxAndSurcharge runs only
        // here, so totalAfter is summed once from the preview.
        if(intent.hasExtra("preView")) {
            preView = (PreView) intent.getSerializableExtra("preView");
            if (preView == null) {
                return;
            }
            subTotal = preView.getSubtotal();
            totalPriceTv.setText(String.format(Locale.US, "%s %s", currencySign, Util.formatPrice(preView.getGrandTotal())));
            viewTaxAndSurcharge();
            // The open-hours list is emptied and filled again for the current order's shop. The
            // place-order check later reads four entries from it.
            ShopDetailActivity.shopOpenHours = new ArrayList<>();
            ShopDetailActivity.checkShopClose(MockupData.getCurrentOrderDetail().getShop(), true);

        }

        // The refreshed shop replaces the order's shop only when it is the same shop and its
        // minimum delivery value differs; shop must already be set from the order detail.
        if(intent.hasExtra("shop")) {
            shopRefresh = (Shop) intent.getSerializableExtra("shop");
            if (shopRefresh == null) {
                return;
            }
            if (!shopRefresh.getMinDelivery().equals(shop.getMinDelivery()) && shopRefresh.getShopId() == shop.getShopId()){
                MockupData.getCurrentOrderDetail().setShop(shopRefresh);
                shop = MockupData.getCurrentOrderDetail().getShop();
            }
        }


        // set username
        if(MockupData.USER_NAME != null && !MockupData.USER_NAME.equals("")) {
            txtName.setVisibility(View.GONE);
            txtName.setText(String.format(" %s",(!MockupData.USER_NAME.equals("") ? MockupData.USER_NAME : getString(R.string.quest))));

        }


        if(MockupData.LOGIN_PHONE != null && !MockupData.LOGIN_PHONE.equals("")) {
            txtPhoneNumber.setVisibility(View.VISIBLE);
            txtPhoneNumber.setText(String.format(" %s", MockupData.LOGIN_PHONE));
        }
        // Stays empty when the coordinates are zero or geocoding fails or finds nothing; latitude,
        // longitude and countryCode are inherited fields.
        String finalAddress = "";
        if(latitude != 0 && longitude != 0) {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = null;
            try {
                // Asks the platform Geocoder for at most one address. An IOException, for example
                // when no geocoding service can be reached, is only logged, so the address row
                // stays blank.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if(addresses != null && addresses.size() > 0) {
                    String address = addresses.get(0).getAddressLine(0);
                    // The line reads "#" + house number + " " + street + a newline, e.g. house 12
                    // and street "River Road" give "#12 River Road\n"; a street saved by
                    // MapsActivity takes the place of the geocoded one.
                    finalAddress += "#" + MockupData.HOUSE_NUMBER + " ";
                    finalAddress += (MapsActivity.oldEditShippingDeliver != null ? MapsActivity.oldEditShippingDeliver : address).concat("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
       }

        // A phone number chosen on the address screen replaces the global login phone, which is
        // then sent as the receiver phone and checked at place-order.
        if (DeliveryAddressActivity.phoneNumber != null) {
            MockupData.LOGIN_PHONE = DeliveryAddressActivity.phoneNumber;
            txtPhoneNumber.setVisibility(View.VISIBLE);
            txtPhoneNumber.setText(String.format(" %s", MockupData.LOGIN_PHONE));
        }

        // delivery fee
        deliveryFeeTv.setText(String.format("%s : ", getString(R.string.deliveryFee)));
        // Reads preView with no null check, so this line needs the "preView" extra to be present.
        deliveryFeeValuesTv.setText(String.format("%s %s", currencySign, Util.formatPrice(preView.getDelivery_fee())));

        // Today's day of week in the shop's vacation list closes delivery and disables
        // place-order; otherwise the ASAP time is filled in.
        if (!isDayVacation(getToday())) {
            deliveryTimeASAP();
        }else {
            setDeliveryClose();
        }

        findViewById(R.id.edit_time).setOnClickListener(this);
        // While the shop is open the time row and its edit button are hidden, and the ASAP time
        // set above stays in effect.
        if (shop.isOpen()) {
            deliveryTimeTv.setVisibility(View.GONE);
            findViewById(R.id.edit_time).setVisibility(View.GONE);
        }

        txtAddressTv.setText(finalAddress);
        findViewById(R.id.backButton).setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(OrderConfirmationActivity.this));
        // The adapter is built without a coupon; verifyCoupon swaps in a coupon-aware adapter
        // later.
        recyclerView.setAdapter(new CartItemAdapter(orderItemArrayList, onOrderItemEditQtyListener,false,0));
        findViewById(R.id.edit_delivery_address).setOnClickListener(this);
        findViewById(R.id.sub_tip).setOnClickListener(this);
        findViewById(R.id.add_tip).setOnClickListener(this);
        findViewById(R.id.place_order).setOnClickListener(this);
        findViewById(R.id.apply_coupon).setOnClickListener(this);
        findViewById(R.id.payment).setOnClickListener(this);
        findViewById(R.id.shipping).setOnClickListener(this);
        tipAmountTv.setText(Util.formatPrice(tipTotal));
        riderTip.setText(String.format("%s : ", getString(R.string.rider_tip)));
        ridertip1Tv.setText(String.format("%s %s", currencySign, Util.formatPrice(tipTotal)));
        TextView shopNameTv = findViewById(R.id.shopName);
        if (shop != null) {
            shopNameTv.setText(shop.getName());
        }
        // Runs after the preview and views are set, because it reads preView, subTotal and the
        // text views.
        initPriceDetail();

        if (tipCount > 0) {
            findViewById(R.id.sub_tip).setEnabled(true);
        }
        // Pull-to-refresh re-enables both tip buttons and reloads the profile, and that reload
        // resets shipping to delivery and the payment choice to its default.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                addTip.setEnabled(true);
                findViewById(R.id.sub_tip).setEnabled(true);
                tipAmountTv.setText(Util.formatPrice(tipTotal));
                getWallet();
            }
        });
    }

    /**
     * Shows the non-pickup total and the item count, and stores that total as the activity result.
     */
    private void initPriceDetail() {
        totalPriceTv.setText(String.format("%s %s", currencySign, Util.formatPrice(getTotalPrice(false))));
        int qty = 0;
        // The quantity is the sum over lines, e.g. lines of 2 and 3 show a total quantity of 5.
        for (OrderItem item : orderItemArrayList) {
            qty += item.getQty();
        }

        // A later setResult, such as the one in the cart-edit listener, replaces this result.
        Intent intentPriceChanged = new Intent();
        intentPriceChanged.putExtra("total", getTotalPrice(false));
        setResult(RESULT_OK, intentPriceChanged);

        subTotalTv.setText(String.format(Locale.US, "%s :", getString(R.string.sub_total)));
        subtotal1Tv.setText(String.format(Locale.US, "%s %s", currencySign, Util.formatPrice(subTotal)));
        discountTv.setText(String.format(Locale.US, "%s :", getString(R.string.discount)));
        discountValuesTv.setText(String.format(Locale.US, "%s %s", currencySign, Util.formatPrice(discountTotal)));
        totalQtyTv.setText(String.format(Locale.US, "%s :", getString(R.string.total_qty)));
        totalQty1Tv.setText(String.format(Locale.US, "%s", qty));
    }

    /**
     * The total is chosen by case. Pickup uses the delivery total without the tip, minus the
     * delivery fee. Once a coupon is applied, the total is the pre-discount amount minus the
     * discount, plus tip, delivery fee, taxes and surcharges. Otherwise it is the preview grand
     * total plus tip. For example, with beforeDis 20, discount 5, tip 1, fee 2 and tax 1.5, the
     * result is 15 + 1 + 2 + 1.5 = 19.5.
     */
    private double getTotalPrice(boolean isPickup){
        if (isPickup) {
            // Pickup with a coupon takes the delivery total, removes the tip, then removes the
            // fee; with beforeDis 20, discount 5, tip 1, fee 2 and tax 1.5 that is 19.5 - 1 - 2 =
            // 16.5. Pickup with no coupon is grand total minus fee, e.g. 25 - 2 = 23.
            return (couponDiscount != 0 ? getTotalPrice(false) - tipTotal : preView.getGrandTotal()) - preView.getDelivery_fee();
        }else if (couponDiscount != 0) {
            return (totalBeDis - couponDiscount) + tipTotal + preView.getDelivery_fee() + totalAfter;
        }else {
            // With no coupon only the tip is added to the preview grand total, e.g. 25 + 1.5 =
            // 26.5.
            return preView.getGrandTotal() + tipTotal;
        }
    }

    /**
     * Builds two multi-line columns, labels and amounts, with one line per tax and per surcharge;
     * an empty list hides both columns. totalAfter is not reset here, so this must run once per
     * preview.
     */
    private void viewTaxAndSurcharge() {
        if (preView.getTaxs().size() == 0) {
            vatTv.setVisibility(View.GONE);
            tax1Tv.setVisibility(View.GONE);
        } else {
            String taxName = "", taxValues = "";
            for (int i = 0 ; i < preView.getTaxs().size() ; i ++) {
                Tax tax = preView.getTaxs().get(i);
                // A tax named "VAT" at 10 gives the tax label followed by "( VAT 10% ) :" and a
                // newline; the trim calls below drop the final newline.
                taxName += String.format(getString(R.string.tax) +"( %s %s%s ) :%s", tax.getNameTax(), tax.getAmount(),"%", "\n");
                // totalAfter is added to the coupon-based total in getTotalPrice. It sums the
                // taxes, and the surcharges below.
                totalAfter += tax.getTaxAmount();
                taxValues += String.format("%s %s%s", currencySign, Util.formatPrice(tax.getTaxAmount()), "\n");
            }
            vatTv.setText(String.format(Locale.US,"%s", taxName.trim()));
            tax1Tv.setText(String.format(Locale.US,"%s", taxValues.trim()));
        }
        if (preView.getSurCharges().size() == 0) {
            surChargesTv.setVisibility(View.GONE);
            surcharges1Tv.setVisibility(View.GONE);
        } else {
            String surChargeName = "", surChargeValues = "";
            for (int i = 0; i < preView.getSurCharges().size(); i++) {
                SurCharges surCharge = preView.getSurCharges().get(i);
                surChargeName += String.format(getString(R.string.surcharges) + "( %s %s%s ) :%s", surCharge.getNameSurCharges(), surCharge.getAmount(), "%", "\n");
                surChargeValues += String.format("%s %s%s", currencySign, Util.formatPrice(surCharge.getSurChargeAmount()), "\n");
                totalAfter += surCharge.getSurChargeAmount();
            }
            surChargesTv.setText(String.format(Locale.US,"%s", surChargeName.trim()));
            surcharges1Tv.setText(String.format(Locale.US,"%s", surChargeValues.trim()));
        }
    }

    /**
     * Builds the order request from the cart and the screen's current state. Item ids and item
     * params are filled in the same loop, so both lists stay in cart order.
     */
    private OrderRequestParams orderRequestParams() {
        List<Integer> itemIds = new ArrayList<>();
        List<ItemRequestParam> items = new ArrayList<>();
        for (OrderItem item : orderItemArrayList) {
            items.add(getItemRequestParam(item));
            itemIds.add(item.getProductId());
        }

        OrderRequestParams params = new OrderRequestParams();
        params.setStoreId(shop.getShopId());
        // The coupon code is read from the field at send time, next to the token kept from the
        // last successful verify.
        params.setCouponCode(couponCode.getText().toString().trim());
        params.setCouponToken(mCouponToken);
        // Sent as a string; the pickup branch below replaces it with "0.0".
        params.setRiderTip(String.valueOf(tipTotal));
        // The displayed address text already starts with the house number.
        params.setShippingAddress(txtAddressTv.getText().toString());

        params.setReceiverPhone(MockupData.LOGIN_PHONE);

        // Skipped when no delivery date has been set; otherwise the date is converted to the
        // server time zone before sending.
        if (!MockupData.DELIVERY_DATE.equals("")) {
            params.setDeliveryTime(DateUtil.formatTimeZoneServer(MockupData.DELIVERY_DATE));
            Util.logDebug("DATED", DateUtil.formatTimeZoneServer(MockupData.DELIVERY_DATE));
        }

        params.setItemIds(itemIds);
        params.setItems(items);
        params.setFirst_name(MockupData.USER_NAME);
        params.setCountry_code(countryCode);
        params.setLat(latitude);
        params.setLng(longitude);

        // Position 1 is pickup ("by_my_own") with no delivery fee and no rider tip. Every other
        // position, including the default 2 set in getWallet, means platform delivery with the
        // preview fee.
        if (clickShippingPosition == 1){
            params.setShippingMethod("by_my_own");
            params.setDelivery_fee(0);
            params.setRiderTip(String.valueOf(0.0));
       }else {
            params.setDelivery_fee(preView.getDelivery_fee());
            params.setShippingMethod("kiwigo_delivery");
        }

        // This reads paymentType, which is only set by getWallet, the payment dialog, the pickup
        // choice, or not at all. With no payment type chosen, these equals calls dereference null.
        if (paymentType.equals("cash")) {
            Util.firebaseAnalytics(this, "payment_type", "Pay By Cash");
            params.setPaymentType("cash");
        } else if (paymentType.equals("wallet")) {
            Util.firebaseAnalytics(this, "payment_type", "Pay By Wallet");
            // After a successful top-up the PSP name of the chosen history becomes the payment
            // type. The wallet id and PIN are still sent.
            if (isPayByHistory) {
                params.setPaymentType(payByPaymentHistory.getPspName());
            } else {
                params.setPaymentType("wallet");
            }
            params.setWalletId(walletId);
            params.setPinCode(password);
        } else if (paymentType.equals("kess")) {
            Util.firebaseAnalytics(this, "payment_type", "KESS Pay");
            params.setPaymentType("kess_pay");
        }
        return params;
    }

    /**
     * Final confirmation dialog. Its message names the shop for pickup or the shown address for
     * delivery, and Proceed decides between posting now and asking for a PIN first.
     */
    private void popupInform(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(OrderConfirmationActivity.this, R.style.DialogTheme);
        alertDialog.setTitle(R.string.check);
        if (clickShippingPosition == 1) {
            alertDialog.setMessage(getString(R.string.please_pick_your_item_at) + " " + shop.getName());
        } else {
            alertDialog.setMessage(getString(R.string.your_items_will) + " " + txtAddressTv.getText().toString());
        }

        // The spinner is hidden while the dialog is open and shown again on Proceed; Cancel leaves
        // it hidden.
        progressLoading.setVisibility(View.GONE);
        alertDialog.setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                progressLoading.setVisibility(View.VISIBLE);
                // Without a payment history, cash and the other non-wallet type post at once,
                // while a wallet with no PIN entered first collects a PIN.
                if (!checkPayOnline) {
                    // Wallet with no PIN entered yet (null, or emptied after a failed order).
                    if (paymentType.equals("wallet") && password == null || paymentType.equals("wallet")
                            && password.equals("")) {
                        // The first wallet is the one charged for a plain wallet payment.
                        walletId = walletsList.get(0).getWalletId();
                        // With no PIN set up yet, the user goes to PIN setup. That result only
                        // sets isPin, so place-order has to be tapped again before a PIN is asked
                        // for.
                        if (!isPin){
                            Intent pinChange = new Intent(OrderConfirmationActivity.this, SetChangePinActivity.class);
                            pinChange.putExtra("user", myUser);
                            startActivityForResult(pinChange, REQUEST_PIN_CODE_PIN);
                        }else {
                            Intent intent = new Intent(OrderConfirmationActivity.this, PasswordConfirmActivity.class);
                            startActivityForResult(intent, REQUEST_PIN_CODE);
                        }
                    } else if (paymentType.equals("cash") || paymentType.equals("kess")) {
                        postOrder(orderRequestParams());
                    }
                } else if (password == null || password.equals("")) {
                    if (!myUser.isConfirmPin()) {
                        Intent pinChange = new Intent(OrderConfirmationActivity.this, SetChangePinActivity.class);
                        pinChange.putExtra("user", myUser);
                        startActivityForResult(pinChange, REQUEST_PIN_CODE_PIN);
                    }else {
                        Intent intent = new Intent(OrderConfirmationActivity.this, PasswordConfirmActivity.class);
                        startActivityForResult(intent, REQUEST_PIN_CODE);
                    }
                }
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, null);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Handles every button on the screen, dispatching on view id.
     */
    @Override
    public void onClick(final View view) {
        // delivery tip
        String minTip = Constant.getConfig().getRiderTip();
        if (minTip != null && !minTip.isEmpty()) {
            // Float.parseFloat throws on text that is not a number; a null or empty config value
            // keeps the last unit, which starts at 0.
            tipUnit = Float.parseFloat(minTip);
        }
        // A non-empty coupon field asks for confirmation before leaving, the same as the system
        // back button.
        if (view.getId() == R.id.backButton) {
            if (!couponCode.getText().toString().isEmpty()) {
                popupMessageDiscart(null, OrderConfirmationActivity.this);
            } else {
                finish();
            }
        } else if (view.getId() == R.id.edit_delivery_address) {
            // Disabling the view for 300 ms stops a double tap from opening the address screen
            // twice.
            view.setEnabled(false);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 300);
            Intent intent = new Intent(this, DeliveryAddressActivity.class);
            startActivityForResult(intent, REQUEST_CODE_EDIT_ADDRESS);
        } else if (view.getId() == R.id.place_order) {
            view.setEnabled(false);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 300);
            Util.firebaseAnalytics(this, "click_on","place_order");
            Calendar calendar = Calendar.getInstance();
            // Minutes since midnight, e.g. 13:45 gives 13 * 60 + 45 = 825, the same unit as the
            // open-hours bounds checked below.
            final int currentTime = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
            // The picker is set to the inherited country code, and its full number is compared
            // with the first whitespace-separated token of the login phone; a mismatch sends the
            // user to the address screen.
            CountryCodePicker countryCodePicker = new CountryCodePicker(this);
            countryCodePicker.setDefaultCountryUsingNameCodeAndApply(countryCode);
            String code = countryCodePicker.getFullNumberWithPlus();
            StringTokenizer st = new StringTokenizer(MockupData.LOGIN_PHONE);
            String checkPhone = st.nextToken();
            if (!checkPhone.equals(code)) {
                popupDeliveryAddress(getString(R.string.error), getString(R.string.you_need_add_phone), this);
            }else if (PaymentMethodDialogFragment.notePosition == -1 && !checkPayOnline){
                popupPayment(getString(R.string.error), getString(R.string.you_need_to_select_payment), this, 0);

            }else if (subTotal < shop.getMin()) {
                Util.popupMessage(getString(R.string.can_not_place_order), getString(R.string.store_minimum_order) + Constant.getConfig().getCurrencySign() + " "+ Util.formatPrice(shop.getMin()), this);

            }else if (deliveryTime.equals("")){
                popupMessageDeliveryTime(null, getString(R.string.please_select_devlivery_time), this);
            }else if (currentTime < ShopDetailActivity.shopOpenHours.get(0) || (currentTime > ShopDetailActivity.shopOpenHours.get(1) && currentTime < ShopDetailActivity.shopOpenHours.get(2)) || currentTime > ShopDetailActivity.shopOpenHours.get(3)) {
                Util.popupMessage("Error", getString(R.string.shop_is_close) + " " + shop.getName() + " "+ getString(R.string.close), this);
            }else {
                if (Util.checkShopCloseServer()) {
                    Util.popupMessage(getString(R.string.error), getString(R.string.shop_is_close) + " " + getString(R.string.server_clsoe), this);
                }else {
                    progressLoading.setVisibility(View.VISIBLE);
                    popupInform();
                }
            }
        } else if (view.getId() == R.id.sub_tip) {
            // The count never goes below 0, and the minus button is disabled once it reaches 0.
            if (tipCount > 0) {
                tipCount = tipCount - 1;
            }
            if (tipCount == 0) {
                findViewById(R.id.sub_tip).setEnabled(false);
            }
            // For example a unit of 0.5 and a count of 3 give a tip of 1.5, and the total is
            // recomputed with the delivery formula.
            tipTotal = tipUnit * tipCount;
            tipAmountTv.setText(Util.formatPrice(tipTotal));
            totalPriceTv.setText(String.format("%s %s", currencySign, Util.formatPrice(getTotalPrice(false))));
            riderTip.setText(getString(R.string.rider_tip));
            ridertip1Tv.setText(String.format("%s %s", currencySign, Util.formatPrice(tipTotal)));
            // The count is stored on the shared order detail so it outlives this screen.
            MockupData.getCurrentOrderDetail().setTipCount(tipCount);
        } else if (view.getId() == R.id.add_tip) {
            findViewById(R.id.sub_tip).setEnabled(true);
            tipCount += 1;
            tipTotal = tipUnit * tipCount;
            tipAmountTv.setText(Util.formatPrice(tipTotal));
            totalPriceTv.setText(String.format("%s %s", currencySign, Util.formatPrice(getTotalPrice(false))));
            riderTip.setText(getString(R.string.rider_tip));
            ridertip1Tv.setText(String.format("%s %s", currencySign, Util.formatPrice(tipTotal)));
            MockupData.getCurrentOrderDetail().setTipCount(tipCount);
        }else if (view.getId() == R.id.apply_coupon) {
            Util.firebaseAnalytics(this, "click_on", "apply_coupon");
            // A code equal to the applied one is refused; any other code rebuilds the coupon
            // request and verifies it. The keyboard is hidden in both cases.
            if (!couponCode.getText().toString().isEmpty()) {
                if (couponCode.getText().toString().trim().equals(currentCouponCode)) {
                    Util.popupMessage(getString(R.string.error), getString(R.string.the_copon_code_are_already_applied), this);
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
                } else {
                    setCoupons();
                    verifyCoupon(couponParam);
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
                }
            } else {
                Util.popupMessage(getString(R.string.error), getString(R.string.coupon_code_can_not_empty), this);
            }
            // The apply button is disabled for 500 ms whatever the outcome, to stop repeated
            // verify calls.
            view.setEnabled(false);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 500);
        } else if (view.getId() == R.id.payment){
            loadPaymentDialog(paymentDialogList, paymentHistories);
        }else if (view.getId() == R.id.edit_time){
            // Edit time refills the ASAP time, or closes delivery on a vacation day; the time-slot
            // dialog opens from the delivery-time prompt.
            if (!isDayVacation(getToday())){
                deliveryTimeASAP();
            }else {
                setDeliveryClose();
            }
        }else if (view.getId() == R.id.shipping){
            // The chosen shipping comes back through onClickShippingType.
            loadShippingDialog();
        }

    }

    /**
     * The current position is passed so the dialog can mark the selected shipping method.
     */
    public void loadShippingDialog() {
        ShippingMethodDialogFragment fragment = ShippingMethodDialogFragment.newInstance(clickShippingPosition);
        fragment.show(getSupportFragmentManager(), "PaymentMethodDialogFragment");
    }

    /**
     * Builds a coupon request carrying only the store, code and items. The item lists are attached
     * inside the loop, so with an empty cart they are never set.
     */
    private void setCoupons() {
        List<Integer> itemIds = new ArrayList<>();
        List<ItemRequestParam> items = new ArrayList<>();
        couponParam = new OrderRequestParams();
        couponParam.setStoreId(shop.getShopId());
        couponParam.setCouponCode(couponCode.getText().toString().trim());
        for (OrderItem item : orderItemArrayList) {
            items.add(getItemRequestParam(item));
            itemIds.add(item.getProductId());
            couponParam.setItemIds(itemIds);
            couponParam.setItems(items);
        }
    }

    /**
     * Turns one cart line into its request form, with product id, quantity, comment and the ids of
     * its add-ons and options, each in list order.
     */
    private ItemRequestParam getItemRequestParam(OrderItem item) {
        List<AddOn> addOns = item.getAddOns();
        List<Integer> addOnIds = new ArrayList<>();
        for (AddOn addOn : addOns) {
            addOnIds.add(addOn.getId());
        }
        List<Integer> optionIds = new ArrayList<>();
        for (AddOn option : item.getOption()) {
            optionIds.add(option.getId());
        }
        ItemRequestParam requestParam = new ItemRequestParam();
        requestParam.setProductId(item.getProductId());
        requestParam.setQty(item.getQty());
        requestParam.setComment(item.getComment());
        requestParam.setAddOnIds(addOnIds);
        requestParam.setOptionIds(optionIds);
        return requestParam;
    }

    // check all vacation
    private boolean isInVocation() {
        return shop != null
                && shop.getVacation().size() == 2
                && shop.getVacation().contains(getToday())
                && shop.getVacation().contains(getTomorrow());
    }

    /**
     * Compares Calendar day-of-week numbers, 1 for Sunday to 7 for Saturday, with the shop's
     * vacation days.
     */
    private boolean isDayVacation(int currentDayOfWeek) {
        if (shop.getVacation().contains(currentDayOfWeek)){
            return true;
        }
        return false;
    }

    /**
     * The token is kept on every successful verify. Prices change only for a "subtotal" coupon, or
     * for an "option", "product" or "product_group" coupon that matches at least one cart item.
     */
    private void verifyCoupon(OrderRequestParams coupon){
        CouponWs couponWs = new CouponWs();
        couponWs.couponVerify(this, coupon, new CouponWs.VerifyCouponListener() {

            @Override
            public void onVerifyCouponSuccess(CouponDis discount, String token, float i, String msg) {
                mCouponToken = token;
                    int itemSize = discount.getDisItemsList().size();

                    if (discount.getOption() == null){
                        Util.popupMessage(getString(R.string.coupon_code), msg, OrderConfirmationActivity.this);
                    }else  if (discount.getOption().equals("option") && itemSize != 0 ||discount.getOption().equals("product") && itemSize != 0
                            || discount.getOption().equals("product_group") && itemSize != 0){
                        // The adapter is rebuilt with the coupon and its discounted items before
                        // the new prices are shown.
                        recyclerView.setAdapter (new CartItemAdapter(discount, discount.getDisItemsList(), orderItemArrayList, onOrderItemEditQtyListener,false,0));
                        setPriceAfterCoupon(discount, msg);
                    }else if (discount.getOption().equals("subtotal")) {
                        recyclerView.setAdapter(new CartItemAdapter(discount, discount.getDisItemsList(), orderItemArrayList, onOrderItemEditQtyListener,false,0));
                        setPriceAfterCoupon(discount, msg);
                    } else if (discount.getOption().equals("option") && itemSize == 0 ||discount.getOption().equals("product") && itemSize == 0
                            || discount.getOption().equals("product_group") && itemSize == 0){
                        Util.popupMessage(getString(R.string.coupon_code), msg, OrderConfirmationActivity.this);
                    }
            }

            @Override
            public void onVerifyError(String error) {
                // Verify errors show the server text in a dialog with no title.
                Util.popupMessage(null, error, OrderConfirmationActivity.this);
            }
        });
    }

    /**
     * Setting couponDiscount switches getTotalPrice to the coupon formula. When the coupon returns
     * taxes they replace the preview taxes; otherwise totalAfter keeps the preview sums.
     */
    private void setPriceAfterCoupon(CouponDis couponDis, String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        couponDiscount = couponDis.getTotalDiscount();
        totalBeDis = couponDis.getBeforeDis();
        if (couponDis.getTaxList().size() != 0){
            String taxName = "", taxValues = "";
            // The coupon response's taxes replace the preview's; the surcharges stay.
            totalAfter = 0;
            // With preview surcharges of 0.5 and coupon taxes of 0.8, totalAfter becomes 0.5 + 0.8
            // = 1.3, whatever the preview's own taxes were.
            for (SurCharges surCharge : preView.getSurCharges()) totalAfter += surCharge.getSurChargeAmount();
            for (int i = 0 ; i < couponDis.getTaxList().size() ; i++){
                Tax tax = couponDis.getTaxList().get(i);
                taxName += String.format("Tax( %s %s%s ) :%s", tax.getNameTax(), tax.getAmount(), "%", "\n");
                totalAfter += tax.getTaxAmount();
                taxValues += String.format("%s %s%s", currencySign, Util.formatPrice(tax.getTaxAmount()), "\n");
            }
            vatTv.setText(String.format(Locale.US,"%s", taxName.trim()));
            tax1Tv.setText(String.format(Locale.US,"%s", taxValues.trim()));
        }
        subTotalTv.setText(String.format(Locale.US, "%s :", getString(R.string.sub_total)));
        subtotal1Tv.setText(String.format("%s %s", currencySign, Util.formatPrice(couponDis.getBeforeDis())));
        // The total follows the current shipping choice: the pickup branch at position 1, the
        // delivery branch otherwise.
        totalPriceTv.setText(String.format(Locale.US, "%s %s", currencySign, Util.formatPrice(getTotalPrice(clickShippingPosition == 1))));
        discountTv.setText(String.format(Locale.US, "%s : ", getString(R.string.discount)));
        discountValuesTv.setText(String.format("%s %s", currencySign, Util.formatPrice(couponDis.getTotalDiscount())));
    }

    /**
     * checkShipping tells the dialog whether pickup is selected; the choice returns through
     * onPayByWallet, onaPayByPaymentHistory or onOpenPaymentMethod.
     */
    public void loadPaymentDialog(List<PaymentDialog> dialogs, List<PaymentHistory> paymentHistories) {
        PaymentMethodDialogFragment fragment = PaymentMethodDialogFragment.newInstance(dialogs, paymentHistories, checkShipping);
        fragment.show(getSupportFragmentManager(), "PaymentMethodDialogFragment");
    }

    /**
     * The branch order matters: an address result is handled first, then any result carrying
     * "MyTipTotal" whatever its request code, then deposit, PIN entry, PIN setup and the payment
     * web view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_EDIT_ADDRESS && resultCode == RESULT_OK && data != null) {
            if (data.hasExtra("deliveryName")) {
                // The address text shown here is what orderRequestParams later sends as the
                // shipping address.
                txtName.setVisibility(View.GONE);
                txtPhoneNumber.setVisibility(View.VISIBLE);
                txtName.setText(String.format("%s", data.getStringExtra("deliveryName")));
                if(data.hasExtra("deliveryHouseNumber")) {
                    // With a house number the text reads "# 12  River Road" for house 12; without
                    // one it is a leading space and the address.
                    txtAddressTv.setText(String.format("# %s  %s", data.getStringExtra("deliveryHouseNumber"), data.getStringExtra("deliveryAddress")));
                }else {
                    txtAddressTv.setText(String.format(" %s", data.getStringExtra("deliveryAddress")));
                }
                txtPhoneNumber.setText(String.format("%s", data.getStringExtra("deliveryPhoneNumber")));
            }
            // A new preview is fetched for the current coordinates only when both are non-zero.
            if (longitude != 0 && latitude != 0) {
                viewOrder();
            }
        }else if(data != null && data.hasExtra("MyTipTotal")) {
            tipTotal = data.getFloatExtra("MyTipTotal", 0);
        }else if (requestCode == REQUEST_DEPOSIT_METHOD && resultCode == RESULT_OK) {
            progressLoading.setVisibility(View.VISIBLE);
            getWallet();
        }else if (requestCode == REQUEST_PIN_CODE && resultCode == RESULT_OK) {
            // Marks the resume that follows this result, so onResume does not start a second poll
            // next to the top-up begun below.
            isOnResume = true;
            progressLoading.setVisibility(View.GONE);
            if(data != null) {
                progressLoading.setVisibility(View.VISIBLE);
                password = data.getStringExtra("pin");
                if (checkPayOnline) {
                    // The top-up amount is the pickup total at position 1 and the delivery total
                    // otherwise; topUpByHistory rounds it to a whole number.
                    if (clickShippingPosition == 1) {
                        topUpByHistory(paymentHistory, getTotalPrice(true));
                    }else {
                        topUpByHistory(paymentHistory, getTotalPrice(false));
                    }
                }else {
                    postOrder(orderRequestParams());
                }
            }else {
                progressLoading.setVisibility(View.GONE);
            }
        }else if (requestCode == REQUEST_PIN_CODE_PIN && resultCode == RESULT_OK && data != null) {
            // Only a true "status" extra marks the PIN as set. The spinner is hidden and the user
            // has to tap place-order again.
            if (data.hasExtra("status") && data.getBooleanExtra("status", false)) {
                isPin= true;
            }
            progressLoading.setVisibility(View.GONE);
        }else if (requestCode == REQUEST_WEB_VIEW && resultCode == RESULT_OK) {
            progressLoading.setVisibility(View.GONE);
            // The web view status is compared without case; any other status only hides the
            // spinner.
            if (data != null && "SUCCESSFULL".equalsIgnoreCase(data.getStringExtra("status"))) afterPostOrder();
        }
    }

    /**
     * Builds the preview request from the shop, the inherited country code and coordinates, and
     * the cart lines. The map keys are sent exactly as written.
     */
    private HashMap<String, Object> preViewAgain() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("account_id", shop.getShopId());
        params.put("country_code", countryCode);
        params.put("latitute", latitude);
        params.put("longitute", longitude);
        List<Integer> itemIds = new ArrayList<>();
        for (int i = 0; i < orderItemArrayList.size(); i++){
            itemIds.add(orderItemArrayList.get(i).getProductId());
        }
        params.put("item_ids", itemIds);
        List<ItemRequestParam> items = new ArrayList<>();
        for (OrderItem item : orderItemArrayList) {
            items.add(getItemRequestParam(item));
        }
        params.put("items", items);
        return params;
    }

    /**
     * Re-previews the order after an address change. On success only the fee and grand total
     * labels are refreshed from the new preview, and an "Unauthenticated." error is not shown.
     */
    private void viewOrder(){
        if (Constant.getBaseUrl() != null) {
            OrderWs orderWs = new OrderWs();
            orderWs.preViewOrder(preViewAgain(), this, new OrderWs.CreateOrderListener() {
                @Override
                public void onCreateError(String error, int code) {

                    if (!error.equalsIgnoreCase("Unauthenticated.")) {
                        Util.popupMessage(null, error, OrderConfirmationActivity.this);
                    }
                }

                @Override
                public void onCreateSuccess(String message) {

                }

                @Override
                public void onCreateSuccessWithKess(String url, long paymentId) {

                }

                @Override
                public void onViewOrder(PreView preView) {
                    OrderConfirmationActivity.this.preView = preView;
                    deliveryFeeValuesTv.setText(String.format(Locale.US, "%s %s", currencySign, Util.formatPrice(OrderConfirmationActivity.this.preView.getDelivery_fee())));
                    totalPriceTv.setText(String.format(Locale.US, "%s %s", currencySign, Util.formatPrice(OrderConfirmationActivity.this.preView.getGrandTotal())));

                }
            });
        }

    }

    @Override
    public void onPayByWallet(String payOnline, String pay) {
        checkPayOnline = false;
        setPaymentMethod.setText(payOnline);
        paymentType =  pay;
    }

    @Override
    public void onaPayByPaymentHistory(PaymentHistory paymentHistory) {
        this.paymentHistory = paymentHistory;
        checkPayOnline = true;
        paymentType = "wallet";
        // No top-up has been made for this choice yet.
        orderPaymentId = 0;
        setPaymentMethod.setText(String.format("%s : %s", paymentHistory.getPspName(), paymentHistory.getPaymentToken()));

    }

    @Override
    public void onOpenPaymentMethod() {
        Intent intent = new Intent(this, PaymentMethodActivity.class);
        intent.putExtra("user", myUser);
        startActivityForResult(intent, REQUEST_DEPOSIT_METHOD);
    }
    /***
     *  SET Delivery
     */
    private int getToday() {
        // Calendar day-of-week number for today, 1 for Sunday to 7 for Saturday.
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    private int getTomorrow() {
        // Wraps Saturday (7) to Sunday (1); any other day adds one, e.g. Tuesday 3 gives 4.
        return (getToday() == Calendar.SATURDAY) ? Calendar.SUNDAY : getToday() + 1;
    }

    /**
     * The ASAP time is now plus the shop's minimum delivery minutes, with whole hours carried
     * over; at 14:50 with 25 minutes, delivery is 75, giving hour 15 and minute 15.
     */
    private void deliveryTimeASAP() {
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        int delivery = currentMinute + DateUtil.isMinDelivery(shop.getMinDelivery());
        if (delivery >= 60) {
            currentHour = currentHour + (delivery / 60);
            currentMinute = delivery % 60;
        } else {
           currentMinute = delivery;
        }
        MockupData.DELIVERY_DATE = DateUtil.getCurrentDateNewFormat() + " " + currentHour + ":" + currentMinute + ": 00";
        // The ASAP label is a non-empty delivery time, so place-order's time check passes.
        deliveryTime = getString(R.string.delivery_asap);
        deliveryTimeTv.setText(String.format(Locale.US,"%s", deliveryTime));
    }

    /**
     * Builds the delivery-time dialog with a day spinner ("Later Today", "Tomorrow") and a
     * time-slot spinner fed from the shop's open hours, vacation days and minimum delivery time.
     */
    private void timeSelected() {
        final List<String> deliveryDay = new ArrayList<>();
        final Spinner spinnerTime = new Spinner(this);
        final Spinner spinnerDay = new Spinner(this);

        final List<OpenHour> todayHours = new ArrayList<>();
        final List<OpenHour> tomorrowHours = new ArrayList<>();
        final List<Integer> minutesListTomorrow = new ArrayList<>();
        final List<Integer> minutesListToday = new ArrayList<>();
        List<Integer> isVacation = shop.getVacation();

        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        int currentDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        // Sorts the shop's open-hour records into today and tomorrow by day number; records for
        // other days are ignored.
        for (OpenHour o : shop.getOpenHours()){
            if (o.getDay() == getToday()){
                todayHours.add(o);
            }else if (o.getDay() == getTomorrow()){
                tomorrowHours.add(o);
            }
        }
        // When a day has two periods, the one that closes first is put first, because
        // getWorkingHour treats index 0 as the morning; close times of 1260 and 720 are swapped to
        // 720, 1260.
        if (todayHours.size() == 2){
            if (todayHours.get(0).getCloseTime() > todayHours.get(1).getCloseTime()){
                todayHours.add(todayHours.get(0));
                todayHours.remove(0);
            }
        }
        if (tomorrowHours.size() == 2){
            if (tomorrowHours.get(0).getCloseTime() > tomorrowHours.get(1).getCloseTime()){
                tomorrowHours.add(tomorrowHours.get(0));
                tomorrowHours.remove(0);
            }
        }
        // check vocation and setDeliveryTime
        if (isVacation.isEmpty()) {
            if (todayHours.size() != 0) {
                if (getWorkingHour(todayHours).get("hour").size() == 0) {
                    deliveryTimeTv.setText(Html.fromHtml("<font color='red'>" + getString(R.string.shop_is_closed_today) + "</font>".toUpperCase(Locale.US)));
                } else {
                    deliveryDay.add("Later Today");
                    todayTime = getWorkingHour(todayHours).get("hour");
                    minutesListToday.addAll(getWorkingHour(todayHours).get("min"));
                }
            } else {
                deliveryTimeTv.setText(Html.fromHtml("<font color='red'>" + getString(R.string.shop_is_closed_today) + "</font>".toUpperCase(Locale.US)));
            }
            if (tomorrowHours.size() != 0) {
                if (getWorkingHour(tomorrowHours).get("hour").size() == 0) {
                    deliveryTimeTv.setText(Html.fromHtml("<font color='red'> " + getString(R.string.shop_is_closed_tmr) + "</font>".toUpperCase(Locale.US)));
                } else {
                    deliveryDay.add("Tomorrow");
                    tomorrowTime = getWorkingHour(tomorrowHours).get("hour");
                    minutesListTomorrow.addAll(getWorkingHour(tomorrowHours).get("min"));
                }
                if (todayTime.size() == 1){
                    todayTime.remove(0);
                    deliveryDay.remove(0);
                }

            } else {
                deliveryTimeTv.setText(Html.fromHtml("<font color='red'>" + getString(R.string.shop_is_closed_tmr) + "</font>".toUpperCase(Locale.US)));
            }
        } else {
            if (isVacation.contains(currentDayOfWeek)) {
                if (tomorrowHours.size() != 0) {
                    deliveryDay.add("Tomorrow");
                    tomorrowTime = getWorkingHour(tomorrowHours).get("hour");
                    minutesListTomorrow.addAll(getWorkingHour(tomorrowHours).get("min"));
                } else {
                    deliveryTimeTv.setText(Html.fromHtml("<font color='red'>" + getString(R.string.shop_is_closed_tmr) + "</font>".toUpperCase(Locale.US)));
                }
            } else if (isVacation.contains(getTomorrow())) {
                if (todayHours.size() != 0) {
                    deliveryDay.add("Later Today");
                    todayTime = getWorkingHour(todayHours).get("hour");
                    minutesListToday.addAll(getWorkingHour(todayHours).get("min"));
                } else {
                    deliveryTimeTv.setText(Html.fromHtml("<font color='red'>" + getString(R.string.shop_is_closed_today) + "</font>".toUpperCase(Locale.US)));
                }
            }
        }
        ArrayAdapter<String> deliveryDayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, deliveryDay);

        // setAdapter Tomorrow or todayTime
        if (todayTime.size() != 0) {
            if (DateUtil.getDeliveryToday(todayTime, minutesListToday, shop.getMinDelivery()).size() != 0){
                laterTodayDel = new ArrayAdapter<>(this,
                            android.R.layout.simple_list_item_1,DateUtil.getDeliveryToday(todayTime, minutesListToday, shop.getMinDelivery()));
            }else if (DateUtil.getDeliveryToday(todayTime, minutesListToday, shop.getMinDelivery()).size() == 0){
                if (deliveryDay.contains("Later Today")){
                    if (DateUtil.getDeliveryToday(todayTime, minutesListToday, shop.getMinDelivery()).size() <= 1) {
                        deliveryDay.remove(0);
                        deliveryTimeTv.setText(Html.fromHtml("<font color='red'> " + getString(R.string.shop_is_closed_today) + "</font>".toUpperCase(Locale.US)));
                    }
                }
            }

        } else {
            if (deliveryDay.contains("Later Today")){
                if (todayHours.size() <= 1){
                    deliveryDay.remove(0);
                }
            }

        }

        // Tomorrow's slots come from DateUtil.getDeliveryTomorrow whenever tomorrow has hour
        // bounds.
        if (tomorrowTime.size() != 0) {
            tomorrowDel = new ArrayAdapter<>(this,
                            android.R.layout.simple_list_item_1,DateUtil.getDeliveryTomorrow(tomorrowTime, minutesListTomorrow, shop.getMinDelivery()));
        }

        // With no day to offer, the dialog shows only a closed title, and place-order is disabled
        // through setDeliveryClose.
        if (deliveryDay.size() == 0) {
            builder.setTitle(Html.fromHtml("<font color='red'>" + getString(R.string.shop_is_close) + "</font>".toUpperCase(Locale.US)));
            setDeliveryClose();
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        } else if ( getWorkingHour(todayHours).get("hour").size() == 0  &&  getWorkingHour(tomorrowHours).get("hour").size() == 0) {
            builder.setTitle(Html.fromHtml("<font color='red'>" + getString(R.string.shop_is_close) + "</font>".toUpperCase(Locale.US)));
            setDeliveryClose();
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.END);

            spinnerTime.setLayoutParams(params);
            final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            spinnerDay.setLayoutParams(params1);
            spinnerDay.setAdapter(deliveryDayAdapter);

            spinnerDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // With two days, position 0 is today and 1 is tomorrow; with one day, that
                    // day's slot adapter is used.
                    if (deliveryDay.size() == 2) {
                        spinnerTime.setAdapter(position == 0 ? laterTodayDel : tomorrowDel);
                    }else if (deliveryDay.contains("Tomorrow")){
                        spinnerTime.setAdapter(tomorrowDel);
                    }else if (deliveryDay.contains("Later Today")){
                        spinnerTime.setAdapter(laterTodayDel);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spinnerTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // set order delivery date
                    if (spinnerDay.getSelectedItem().toString().equals("Tomorrow")) {
                        // The slot list is computed again from the same inputs the adapter used,
                        // so the position picks the same slot the user sees.
                        timeSelected = DateUtil.getDeliveryTomorrow(tomorrowTime, minutesListTomorrow, shop.getMinDelivery()).get(position);
                        deliveryTime = DateUtil.getTomorrowDate() + " " + timeSelected.trim() + ":00";
                        deliveryTimeTv.setText(String.format(Locale.US, "%s , %s", getString(R.string.tomorrow), timeSelected));
                        MockupData.DELIVERY_DATE = deliveryTime;
                    } else {
                        timeSelected = DateUtil.getDeliveryToday(todayTime, minutesListToday, shop.getMinDelivery()).get(position);
                        deliveryTime = DateUtil.getCurrentDateNewFormat() + " " + timeSelected.trim() + ":00";
                        deliveryTimeTv.setText(String.format(Locale.US, "%s , %s", getString(R.string.later_today), timeSelected));
                        MockupData.DELIVERY_DATE = deliveryTime;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            linearLayout.addView(spinnerDay);
            linearLayout.addView(spinnerTime);

            builder.setTitle(R.string.select_delivery_time);
            builder.setView(linearLayout);
            // Confirm stores the shown label and the shop id in MockupData; the delivery date
            // itself was already set by the spinner.
            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String deliveryDay = String.format(Locale.US, "%s , %s", spinnerDay.getSelectedItem(), spinnerTime.getSelectedItem());
                    deliveryTimeTv.setText(deliveryDay);
                    MockupData.DELIVERY_TIME_SHOPID = shop.getShopId();
                    MockupData.DELIVERY_TIME = deliveryDay;

                }
            });
        }

        builder.show();
    }
    /***
     * GEt working Hour
     */

    private HashMap<String, List<Integer>> getWorkingHour(List<OpenHour> openHours) {
        HashMap<String, List<Integer>> hashMap = new HashMap<>();
        List<Integer> hourList = new ArrayList<>();
        List<Integer> minutesList = new ArrayList<>();
        OpenHour selectedOpenHour;
        openHourMorning = openHours.get(0);
        openHourAfternoon = openHours.get(1);

        if (openHourMorning.isOpen() && openHourAfternoon.isOpen()){
            for (OpenHour o : openHours) {
                hourList.add(o.getOpenTime() / 60);
                hourList.add(o.getCloseTime() / 60);
                minutesList.add(o.getOpenTime() % 60);
                minutesList.add(o.getCloseTime() % 60);
            }
        }else if (openHourMorning.isOpen() && !openHourAfternoon.isOpen()){
            selectedOpenHour = openHourMorning;
            hourList.add(selectedOpenHour.getOpenTime() / 60);
            hourList.add(selectedOpenHour.getCloseTime() / 60);
            minutesList.add(selectedOpenHour.getOpenTime() % 60);
            minutesList.add(selectedOpenHour.getCloseTime() % 60);
        }else if (openHourAfternoon.isOpen() && !openHourMorning.isOpen()){
            selectedOpenHour = openHourAfternoon;
            hourList.add(selectedOpenHour.getOpenTime() / 60);
            hourList.add(selectedOpenHour.getCloseTime() / 60);
            minutesList.add(selectedOpenHour.getOpenTime() % 60);
            minutesList.add(selectedOpenHour.getCloseTime() % 60);
        }

        hashMap.put("hour", hourList);
        hashMap.put("min", minutesList);
        return hashMap;
    }

    /**
     * Runs after an order succeeds: clears the shared cart, delivery time and date, highlights,
     * address and phone overrides and house number, then opens the completion screen and closes
     * this one.
     */
    private void afterPostOrder() {
        progressLoading.setVisibility(View.GONE);
        MockupData.setCurrentOrderDetail(null);
        MockupData.DELIVERY_TIME = null;
        MockupData.DELIVERY_DATE = null;
        MockupData.highLightItemIds = new HashMap<>();
        MapsActivity.oldEditShippingDeliver = null;
        DeliveryAddressActivity.phoneNumber = null;
        MockupData.setHouseNumber("");
        Intent intent = new Intent(this, OrderCompletedActivity.class);
        startActivity(intent);
        finish();
    }
    /**
     * POST Order
     *
     */
    private void postOrder(OrderRequestParams orderRequestParams) {
        OrderWs orderWs = new OrderWs();
        orderWs.createOrder(orderRequestParams, this, new OrderWs.CreateOrderListener() {
            @Override
            public void onCreateSuccess(String msg) {
                afterPostOrder();

            }

            @Override
            public void onCreateSuccessWithKess(String url, long paymentId) {
                Intent intent = new Intent(OrderConfirmationActivity.this, WebViewDialogActivity.class);
                intent.putExtra("linkUrl", url);
                intent.putExtra("paymentId", paymentId);
                intent.putExtra("toolBarTitle", "Pay by kess");
                startActivityForResult(intent, REQUEST_WEB_VIEW);
            }

            @Override
            public void onCreateError(String error, int code) {
                password = "";
                progressLoading.setVisibility(View.GONE);
                findViewById(R.id.place_order).setEnabled(true);
                // Code 405 opens the payment prompt, which goes to deposit for a wallet payment;
                // every other error shows the order message dialog.
                if (code == 405) {
                    popupPayment("", error, OrderConfirmationActivity.this,code);
                }else {
                    popupOrderMessage(null, error, OrderConfirmationActivity.this);
                }
            }

            @Override
            public void onViewOrder(PreView preView) {

            }
        });
    }
    // Check Coupon apply or not
    @Override
    public void onBackPressed() {
        // Back is ignored while the spinner is visible, so a running request is not left without
        // its screen.
        if (progressLoading.getVisibility() == View.VISIBLE) {
            return;
        }
        if (!couponCode.getText().toString().isEmpty()) {
            popupMessageDiscart(null, OrderConfirmationActivity.this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hides the keyboard when the coupon field loses focus.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(!hasFocus){
                Util.hideSoftKeyboard(v);
            }
        }
    };

    /**
     * Asks before leaving with a coupon typed in; OK finishes with whatever result was last set.
     */
    private void popupMessageDiscart(String title, Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.DialogTheme);
        if (title != null) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(getResources().getString(R.string.suspend_order));
        alertDialog.setNegativeButton(getResources().getString(R.string.cancel), null);
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.show();
    }
    /**
     * A null title is skipped but an empty one is set. For code 405 with a wallet payment OK opens
     * deposit, and its result reloads the profile; otherwise OK reopens the payment dialog.
     */
    private void popupPayment(String title, String message, Activity activity,int code) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.DialogTheme);
        if (title != null) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (code == 405 && paymentType.equals("wallet")) {
                    Intent intent = new Intent(OrderConfirmationActivity.this, DepositAndWithdrawActivity.class);
                    intent.putExtra("wallets", (Serializable) walletsList);
                    intent.putExtra("user", myUser);
                    intent.putExtra("size", Util.checkVisiblePaymentService());
                    startActivityForResult(intent, REQUEST_DEPOSIT_METHOD);
                }else {
                    loadPaymentDialog(paymentDialogList, paymentHistories);
                }
            }
        });
        alertDialog.show();
    }

    private void popupOrderMessage(String title, String message, Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.DialogTheme);
        if (title != null) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(message != null) {
                    // Only these two exact messages send the user to the address screen; other
                    // errors just close the dialog.
                    if (message.equals("The phone is Incorrect.") || message.equals(getString(R.string.sorry_your_delivery_is_out_zone))) {
                        Intent intent = new Intent(OrderConfirmationActivity.this, DeliveryAddressActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_EDIT_ADDRESS);
                    }
                }
            }
        });
        alertDialog.show();
    }
    /**
     * OK always opens the address screen, whose result refreshes the name, phone and address rows.
     */
    private void popupDeliveryAddress(String title, final String message, Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.DialogTheme);
        if (title != null) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(OrderConfirmationActivity.this, DeliveryAddressActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_EDIT_ADDRESS);
                }

        });
        alertDialog.show();
    }

    /**
     * OK opens the time-slot dialog unless both today and tomorrow are vacation days, in which
     * case delivery is closed.
     */
    private void popupMessageDeliveryTime(String title, String message, Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.DialogTheme);
        if (title != null) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isInVocation()){
                    timeSelected();
                }else {
                    setDeliveryClose();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Disables place-order, hides the time edit button and shows the closed message in red.
     */
    private void setDeliveryClose() {
        findViewById(R.id.place_order).setEnabled(false);
        findViewById(R.id.edit_time).setVisibility(View.GONE);
        deliveryTimeTv.setText(Html.fromHtml("<font color='red'>" + getString(R.string.shop_is_close) + "</font>".toUpperCase(Locale.US)));
    }

    /**
     * Loads the profile and resets the checkout to delivery with the default payment; each call
     * undoes any pickup or payment choice the user made. The first wallet must exist, since its
     * currency, balance, default flag and id are read.
     */
    private void getWallet() {
        new ProfileWs().viewProfiles(this, new ProfileWs.ProfileViewAndUpdate() {
            @Override
            public void onLoadProfileSuccess(User user) {
                paymentDialogList = MockupData.getPaymentDialogs("delivery", user.getWalletsList().get(0).getCurrency() + " " + user.getWalletsList().get(0).getBalance());
                progressLoading.setVisibility(View.GONE);
                walletsList = user.getWalletsList();
                paymentHistories = user.getPaymentHistories();
                swipeRefreshLayout.setRefreshing(false);
                myUser = user;
                isPin = user.isConfirmPin();
                checkShipping = false;
                checkPayOnline = false;
                clickShippingPosition = 2;
                setShippingMethod.setText(R.string.kiwi_go_delivery);
                PaymentHistoryAdapter.noteHistoryPostion = -1;
                // A first wallet marked as default (1) selects the last dialog entry as a wallet
                // payment; otherwise cash is chosen only when Util.checkIsHaveCash() returns
                // false, and no payment is chosen when it returns true.
                if (walletsList.get(0).getDefaultPayment() == 1) {
                    setPaymentMethod.setText(paymentDialogList.get(paymentDialogList.size() - 1).getTitle());
                    walletId = walletsList.get(0).getWalletId();
                    paymentType = "wallet";
                    PaymentMethodDialogFragment.notePosition = paymentDialogList.size() - 1;
                } else {
                    if (!Util.checkIsHaveCash()) {
                        PaymentMethodDialogFragment.notePosition = 0;
                        paymentType = "cash";
                        setPaymentMethod.setText("Pay By Cash");
                    }
                }
            }

            @Override
            public void onError(String error) {
                progressLoading.setVisibility(View.GONE);
                Toast.makeText(OrderConfirmationActivity.this, error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUpdateProfilesSuccess(boolean status, User user) {

            }
        });
    }

    /**
     * Starts a deposit for the order total through the chosen payment history. The amount is
     * rounded to a whole number, e.g. 12.6 gives 13 and 12.4 gives 12.
     */
    private void topUpByHistory(PaymentHistory history, Double totalPrice) {
        payByPaymentHistory = history;
        Util.logDebug("OnTopUp", "  ontopup");
        HashMap<String, Object> params = new HashMap<>();
        params.put("psp_id", history.getPivot().getPspId());
        params.put("phone", history.getPaymentToken());
        params.put("amount", (int) Math.round(totalPrice));
        // The wallet id ends up as the last wallet in the list whose id is not -1, and stays
        // unchanged when every id is -1.
        for (Wallets w : walletsList) {
            if (w.getWalletId() != -1) {
                walletId = w.getWalletId();
            }
        }
        params.put("wallet_id", walletId);
        params.put("code", countryCode);
        params.put("pin_code", password);

        RedirectDepositAndWithdrawPayment.checkPaymentTopUpAndWithdraw(this, params, payByPaymentHistory.getPspType(), "deposit", new RedirectDepositAndWithdrawPayment.OnResponse() {
            @Override
            public void onSuccess(String url, int checkPaymentId) {
                Util.logDebug("checkPaymentId" ,"onSuccess: " + checkPaymentId);
                // The returned id is the top-up that polling checks; the count is reset after the
                // timer starts, and the first check comes 20 seconds later.
                orderPaymentId = checkPaymentId;
                countTime();
                titleProgress.setText(R.string.place_verify_code);
                count = 0;
            }

            @Override
            public void onResponseMessage(String message) {
                // A refused top-up clears the PIN so the next attempt asks for it again.
                password = "";
                progressLoading.setVisibility(View.GONE);
                Util.popupMessage(getString(R.string.error), message, OrderConfirmationActivity.this);
            }
        });
    }

    /**
     * Waits 20 seconds and then checks the top-up once. Each answer that is not yet paid starts
     * another wait, and after five answers the next wait ends in a timeout, about 120 seconds in
     * all.
     */
    private void countTime() {
        isPolling = true;
        new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long l) {
                Util.logDebug("werwrewerwer"," second :" + l/1000);
            }

            @Override
            public void onFinish() {
                Util.logDebug("werwrewerwer", " count :" + count);
                if (count != 5){
                    getStatusTopUp();
                } else {
                    count = 0;
                    isPolling = false;
                    titleProgress.setText(getString(R.string.loading));
                    progressLoading.setVisibility(View.GONE);
                    if (!isFinishing()){
                        Toast.makeText(OrderConfirmationActivity.this, "Time out", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }.start();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // After returning from an external payment screen, polling of the chosen payment's top-up
        // resumes unless it is still running. isOnResume skips exactly one resume: the one that
        // follows the PIN screen result, which has already started the top-up itself.
        if (checkPayOnline && !isOnResume && orderPaymentId != 0 && !isPolling){
            countTime();
        }else {
            isOnResume = false;
        }
        Util.logDebug("checkOnResume","   Resume");

    }

    /**
     * Each status answer raises the count. A case-insensitive "SUCCESSFULL" places the order as
     * paid by history; anything else waits again.
     */
    private void getStatusTopUp() {
        final PaymentWs ws = new PaymentWs();
        ws.getPaymentStatus(this, orderPaymentId, new PaymentWs.onTopUpWalletsCallBack() {
            @Override
            public void onSuccess(String status, int checkId) {
                count++;
                if (status.equalsIgnoreCase("SUCCESSFULL")) {

                    isPayByHistory = true;
                    postOrder(orderRequestParams());
                } else {
                    countTime();

                }
            }

            @Override
            public void onError(String error) {
                // Setting the count to 5 and clearing the polling flag ends the cycle, and no
                // further countdown is started.
                count = 5;
                isPolling = false;
                Util.popupMessage(null, error, OrderConfirmationActivity.this);
            }
        });
    }

    @Override
    public void onClickShippingType(String shippingMethod, int position) {
        clickShippingPosition = position;
        if (position == 1) {
            // For pickup, a cash entry at index 0 is removed, but only when Util.checkIsHaveCash()
            // returns false; the list must not be empty.
            if (!Util.checkIsHaveCash()) {
                if (paymentDialogList.get(0).getType().equals("cash")){
                    paymentDialogList.remove(0);
                }
            }
            setPaymentMethod.setText(paymentDialogList.get(paymentDialogList.size() - 1).getTitle());
            // walletId is taken from the first wallet, and paymentType follows the shown entry.
            walletId = walletsList.get(0).getWalletId();
            // paymentType follows whatever entry now sits last in the list, so pickup leaves the
            // last dialog entry as the payment.
            paymentType = paymentDialogList.get(paymentDialogList.size() - 1).getType();
            PaymentMethodDialogFragment.notePosition = paymentDialogList.size() - 1;
            PaymentHistoryAdapter.noteHistoryPostion = -1;
            checkPayOnline = false;
            checkShipping = true;
            // Pickup only shows a zero tip and fee. tipTotal is kept, and the pickup total and the
            // order request leave both out.
            addTip.setEnabled(false);
            findViewById(R.id.sub_tip).setEnabled(false);
            tipAmountTv.setText(Util.formatPrice(0));
            ridertip1Tv.setText(String.format("%s %s", currencySign, Util.formatPrice(0)));
            deliveryFeeValuesTv.setText(String.format("%s %s", currencySign, Util.formatPrice(0)));
            totalPriceTv.setText(String.format("%s %s",currencySign, Util.formatPrice(getTotalPrice(true))));
        }else {
            // Delivery puts cash back at index 0 when it is missing and shows the last entry, but
            // paymentType is not changed here.
            if (!Util.checkIsHaveCash()){
                if (!paymentDialogList.get(0).getType().equals("cash")) {
                    paymentDialogList.add(0, new PaymentDialog(R.drawable.icons8_cash_50, "Pay By Cash", "cash", null));
                    PaymentMethodDialogFragment.notePosition = paymentDialogList.size() - 1;
                    setPaymentMethod.setText(paymentDialogList.get(paymentDialogList.size() - 1).getTitle());
                }
            }
            checkPayOnline = false;
            checkShipping = false;
            // A payment-history row still marked in the adapter turns the history path back on and
            // clears the plain method selection.
            if (PaymentHistoryAdapter.noteHistoryPostion != -1){
                checkPayOnline = true;
                PaymentMethodDialogFragment.notePosition = -1;
            }
            addTip.setEnabled(true);
            findViewById(R.id.sub_tip).setEnabled(true);
            tipAmountTv.setText(Util.formatPrice(tipTotal));
            ridertip1Tv.setText(String.format("%s %s", currencySign, Util.formatPrice(tipTotal)));
            totalPriceTv.setText(String.format("%s %s",currencySign, Util.formatPrice(getTotalPrice(false))));
            deliveryFeeValuesTv.setText(String.format("%s %s", currencySign, Util.formatPrice(preView.getDelivery_fee())));
        }

        // The label is set from the dialog's text for either choice.
        setShippingMethod.setText(shippingMethod);
    }
}
