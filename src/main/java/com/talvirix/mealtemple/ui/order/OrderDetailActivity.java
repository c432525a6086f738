/*
 * Shows the detail screen for one order, either a food delivery order or a trip or package order,
 * by loading it from the server and filling the matching layout. onCreate reads the order, or its
 * id, type and status, from the intent, picks the layout and calls foodOrderService or
 * taxiOrderService. Each of those wires its buttons and issues OrderWs.readOrderDetail. Its
 * success callback fills the views and sets driverId, the client coordinates and the stored
 * response that the buttons read later. The intent's status string decides whether the main button
 * tracks the rider, waits, or opens the review dialog. Reviews go through popupInform and
 * reviewRating, which share reviewRatingData and chain a store review into a rider review, while
 * early trip orders can be cancelled through popupMessageCancle and cancelDriver.
 */
package com.talvirix.mealtemple.ui.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.Order;
import com.talvirix.mealtemple.api.model.OrderItem;
import com.talvirix.mealtemple.api.model.Services;
import com.talvirix.mealtemple.api.model.SurCharges;
import com.talvirix.mealtemple.api.model.Tax;
import com.talvirix.mealtemple.api.model.Waypoint;
import com.talvirix.mealtemple.api.model.response.OrderResponseDetail;
import com.talvirix.mealtemple.api.model.response.ResponseOrderDetailTaxi;
import com.talvirix.mealtemple.api.request.OrderWs;
import com.talvirix.mealtemple.api.request.ReviewWs;
import com.talvirix.mealtemple.api.request.TaxiWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.home.adpater.CartItemAdapter;
import com.talvirix.mealtemple.util.DateUtil;
import com.talvirix.mealtemple.util.Util;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class OrderDetailActivity extends BaseActivity {
    /**
     * Order passed whole in the "order" extra. It is null when the screen was opened with an
     * "orderId" extra instead.
     */
    private Order orderDetail;
    /**
     * Last trip response. It is assigned before driverId in the taxi callback, so the track click
     * can read it whenever driverId is non-null.
     */
    private ResponseOrderDetailTaxi orderDetailTaxi;
    /**
     * Null until a detail response names a driver. Both click handlers use it as the test for
     * whether tracking is possible.
     */
    private String driverId;
    /**
     * Store and customer ids copied from the food response. They go into the review body as
     * account_id and customer_id.
     */
    private Integer accountId = null;
    private Integer userId = null;
    private float couponDiscount;
    /**
     * Intent status, set to "COMPLETE" once a completed order is seen. That value switches the
     * main button to the write-a-review label.
     */
    private String action = null;
    /**
     * Read later by the confirm dialog's OK handler, which runs after the click that set it has
     * returned.
     */
    private Integer cancelOrderId;
    private OrderResponseDetail orderResponseDetail;
    /**
     * "-1" marks that no id was passed. The back handlers compare against it to choose between
     * returning to MainActivity and just finishing.
     */
    private String typeOrder = null, orderDetailId = "-1";
    /**
     * Destination sent to TrackRiderActivity: the client position for food orders, the drop-off
     * point for trips. Both stay 0.0 until a response supplies them.
     */
    private double latClient, lngClient;
    private static final int REQUEST_TRACK = 2012;
    /**
     * Review request body shared by the dialog listeners and reviewRating. It is replaced with an
     * empty map on "not now" and after an accepted review.
     */
    private HashMap<String, Object> reviewRatingData = new HashMap<>();
    /**
     * "back" sends both back paths to the inbox tab of MainActivity.
     */
    private String comBack = "";
    private ProgressBar foodProgressBar;
    /**
     * Only assigned in taxiOrderService, so it is non-null only for non-delivery orders.
     */
    private TextView cancelTv;
    /**
     * Status used to decide whether a trip can be cancelled. It comes from the order object or
     * from the "status" extra.
     */
    private String  statusDelivery;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two entry forms. A full Order object supplies type, id and status itself, while the id
        // form gives them as separate extras.
        if (getIntent() != null && getIntent().hasExtra("order")) {
            orderDetail = (Order) getIntent().getSerializableExtra("order");
            // A null order ends onCreate here, before any layout is set or any request is made.
            if (orderDetail == null) {
                return;
            }
            typeOrder = orderDetail.getType_order();
            // The id is kept as a string so both entry forms share one field. The loaders parse it
            // back with Integer.parseInt.
            orderDetailId = String.valueOf(orderDetail.getOrderId());
            statusDelivery = orderDetail.getStatus();

        } else if (getIntent() != null && getIntent().hasExtra("orderId")) {
            typeOrder = (String) getIntent().getSerializableExtra("typeOrder");
            orderDetailId = getIntent().getStringExtra("orderId");
            // The same extra fills both action and statusDelivery.
            action =statusDelivery= (String) getIntent().getSerializableExtra("status");

        }
        if (getIntent().hasExtra("comBack")) {
            comBack = getIntent().getStringExtra("comBack");
        }
        // Only a type of "delivery", in any case, gets the food layout. Any other value, including
        // null, gets the driver layout, and the same test picks the loader below.
        setContentView(typeOrder != null && typeOrder.equalsIgnoreCase("delivery") ? R.layout.activity_order_detail : R.layout.activity_driver_order_detail);
        TextView title = findViewById(R.id.title);
        title.setText(typeOrder != null && typeOrder.equalsIgnoreCase("delivery")? getResources().getString(R.string.order_detail) : getResources().getString(R.string.trip_detail));
        if (typeOrder != null && typeOrder.equalsIgnoreCase("delivery")){
            foodOrderService();
        }else {
            taxiOrderService();
        }
        // The toolbar back button follows the same three-way rule as onBackPressed.
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the inbox: return to MainActivity's inbox tab, clearing the activities
                // above it.
                if (comBack.equals("back")) {
                    Intent intent = new Intent(OrderDetailActivity.this, MainActivity.class);
                    intent.putExtra("tabId", R.id.navigation_inbox);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setResult(Activity.RESULT_OK);
                    startActivity(intent);
                } else if (!orderDetailId.equals("-1")) {
                    Intent intent = new Intent(OrderDetailActivity.this, MainActivity.class);
                    intent.putExtra("tabId", R.id.navigation_dashboard);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setResult(Activity.RESULT_OK);
                    startActivity(intent);
                } else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });
    }
    /**
     * Fills the food layout. It wires the review/track button first, then requests the order
     * detail and populates every label in the success callback. The button's behaviour depends on
     * the intent's status and on driverId, which stays null until the response arrives.
     */
    private void foodOrderService(){
        RecyclerView list = findViewById(R.id.list_items);
        list.setLayoutManager(new LinearLayoutManager(this));
        TextView txtOrderId = findViewById(R.id.order_id);
        TextView txtShopName = findViewById(R.id.shopName);
        TextView deliveryFee = findViewById(R.id.deliveryFee);
        TextView txtTotalPrice = findViewById(R.id.total_price);
        TextView txtDiscount = findViewById(R.id.discount);
        TextView txtRiderTip = findViewById(R.id.rider_tip);
        TextView txtOrderTime = findViewById(R.id.orderTime);
        TextView txtTax = findViewById(R.id.taxAfter);
        TextView txtSurcharge = findViewById(R.id.surcharge);
        TextView txtSubTotal = findViewById(R.id.subTotal);
        TextView txtDeliveryTime = findViewById(R.id.deliveryTime);
        TextView numProduct = findViewById(R.id.total_items);
        TextView txtTax1 = findViewById(R.id.txtAfter1);
        TextView txtSurcharge1 = findViewById(R.id.surcharge1);
        TextView numProduct1 = findViewById(R.id.total_items1);
        TextView txtSubTotal1 = findViewById(R.id.subTotal1);
        TextView txtDiscount1 = findViewById(R.id.discount1);
        TextView txtdeliveryfee1 = findViewById(R.id.deliveryfee1);
        TextView txtRiderTip1 = findViewById(R.id.rider_tip1);

        TextView txtTotalPrice1 = findViewById(R.id.total_price1);
        TextView txtOrderId1 = findViewById(R.id.order_idq);
        TextView txtOrderTime1 = findViewById(R.id.order_time1);
        TextView txtDeliveryTime1 = findViewById(R.id.deliveryTime1);
        TextView storeContact = findViewById(R.id.storeContact);
        TextView product_detail_tv = findViewById(R.id.product_detail_tv);
        TextView payment_type = findViewById(R.id.payment_type);
        TextView payment_text = findViewById(R.id.payment_ty);
        NestedScrollView toData = findViewById(R.id.view_order_detail);
        foodProgressBar = findViewById(R.id.progressBar);
        // Stays visible until the detail request answers.
        foodProgressBar.setVisibility(View.VISIBLE);
        MaterialButton btnReview =findViewById(R.id.btnReview);
        // Because the bare hasExtra test is one of the alternatives, this label is set whenever a
        // status extra exists. driverId is still null at this point, so the waiting label shows
        // until the response relabels the button.
        if (getIntent().hasExtra("status") && (getIntent().getStringExtra("status").equalsIgnoreCase("NEW")||
                getIntent().getStringExtra("status").equalsIgnoreCase("PENDING")||
                getIntent().getStringExtra("status").equalsIgnoreCase("PREPARING")||
                getIntent().getStringExtra("status").equalsIgnoreCase("DELIVERING")||
                getIntent().hasExtra("status")|| getIntent().getStringExtra("status").equalsIgnoreCase("ACCEPTED"))) {
            btnReview.setText(driverId == null ? getString(R.string.waiting_rider) : getString(R.string.track_rider));
        }

        // Remembers completion so the success callback switches the button to the review label.
        if (getIntent().hasExtra("status") && getIntent().getStringExtra("status").equalsIgnoreCase("COMPLETE")) {
            action = "COMPLETE";
        }
        // Rejected, cancelled or failed orders get no button at all.
        if (getIntent().hasExtra("status") && (getIntent().getStringExtra("status").equalsIgnoreCase("REJECT")||
                getIntent().getStringExtra("status").equalsIgnoreCase("CANCELLED")||
                getIntent().getStringExtra("status").equalsIgnoreCase("FAILED"))) {
            btnReview.setVisibility(View.GONE);
        }
        findViewById(R.id.btnReview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Active statuses track or wait. Every other status reaching this click, such as
                // COMPLETE, opens the store review dialog.
                if (getIntent().hasExtra("status") && (getIntent().getStringExtra("status").equalsIgnoreCase("NEW")||
                        getIntent().getStringExtra("status").equalsIgnoreCase("PENDING")||
                        getIntent().getStringExtra("status").equalsIgnoreCase("PREPARING")||
                        getIntent().getStringExtra("status").equalsIgnoreCase("DELIVERING")||
                        getIntent().getStringExtra("status").equalsIgnoreCase("ACCEPTED"))){
                    // driverId is set only in the success callback after orderResponseDetail, so a
                    // non-null driverId means the response fields read below are present.
                    if (driverId != null) {
                        Intent intent = new Intent(OrderDetailActivity.this, TrackRiderActivity.class);
                        // The global driver id is sent, not driverId, together with both waypoint
                        // sets and the live status.
                        intent.putExtra("driverId", orderResponseDetail.getDriverGlobalId());
                        intent.putExtra("typeOrder", typeOrder);
                        intent.putExtra("lngClient", lngClient);
                        intent.putExtra("latClient", latClient);
                        intent.putExtra("waypointCustomer", orderResponseDetail.getWaypoints());
                        intent.putExtra("waypointDriver", orderResponseDetail.getPickUpWaypoint());
                        intent.putExtra("status",orderResponseDetail.getOrderStatus());
                        setResult(Activity.RESULT_OK);
                        // The result is handled in onActivityResult under REQUEST_TRACK.
                        startActivityForResult(intent, REQUEST_TRACK);
                    } else {
                        Util.popupMessage(null, getString(R.string.your_order_no_rider_yet),OrderDetailActivity.this);
                    }
                }else {
                    popupInform("Store");
                }

            }
        });
        // No request is made without a base URL. A non-numeric id would make parseInt throw.
        if (Constant.getBaseUrl() != null && orderDetailId != null) {
            new OrderWs().readOrderDetail(Integer.parseInt(orderDetailId), this, typeOrder, new OrderWs.GetOrderListener() {

                @Override
                public void onLoadOrderSuccess(List<Order> orders) {

                }

                @Override
                public void onLoadDetailSuccess(OrderResponseDetail orderDetail) {
                    // Stored first so the track click can use it even if the items check below
                    // returns early.
                    orderResponseDetail=orderDetail;
                    foodProgressBar.setVisibility(View.GONE);
                    toData.setVisibility(View.VISIBLE);
                    String currencySymbol = "";
                    // With no config the symbol is empty, so amounts start with a space, e.g. " "
                    // followed by the formatted price.
                    if (Constant.getConfig() != null) {
                        currencySymbol = Constant.getConfig().getCurrencySign();
                    }
                    // An order with no items leaves the scroll view shown but every field at its
                    // layout default, and driverId stays null.
                    if (orderDetail.getItems().size() == 0) {
                        return;
                    }
                    driverId = orderDetail.getDriverId();
                    latClient = orderDetail.getClientLat();
                    lngClient = orderDetail.getClientLng();
                    accountId = orderDetail.getAccountId();
                    userId = orderDetail.getUserId();
                    // Each row is a label view plus a value view. Labels get " :" appended, and
                    // values are the currency symbol, a space and Util.formatPrice output.
                    txtOrderId.setText(String.format("%s :", getString(R.string.order_number)));
                    txtOrderId1.setText(orderDetail.getOrderNumber());
                    txtShopName.setText(orderDetail.getAccountName());
                    product_detail_tv.setText(String.format(Locale.US, "%s", getString(R.string.product_detail)));
                    txtSubTotal.setText(String.format("%s :", getString(R.string.sub_total)));
                    txtSubTotal1.setText(String.format("%s %s", currencySymbol, Util.formatPrice(orderDetail.getSubTotal())));
                    txtTotalPrice.setText(String.format("%s :",  getString(R.string.total_price)));
                    txtTotalPrice1.setText(String.format("%s %s", currencySymbol, Util.formatPrice(orderDetail.getTotalPrice())));
                    txtRiderTip.setText(String.format("%s :",  getString(R.string.rider_tip)));
                    txtRiderTip1.setText(String.format("%s %s", currencySymbol, Util.formatPrice(orderDetail.getRiderTip())));
                    txtOrderTime.setText(String.format("%s :",  getString(R.string.order_time)));
                    txtOrderTime1.setText(String.format("%s", DateUtil.formatDateUptoCurrentRegion(orderDetail.getOrderTime())));
                    txtDeliveryTime.setText(String.format("%s ",  getString(R.string.delivery_time)));
                    // The delivery time value is always the ASAP text, not a time taken from the
                    // response.
                    txtDeliveryTime1.setText(String.format("%s", getString(R.string.delivery_asap)));
                    deliveryFee.setText(String.format("%s :",  getString(R.string.deliveryFee)));
                    txtdeliveryfee1.setText(String.format("%s %s", currencySymbol, Util.formatPrice(orderDetail.getDeliveryFee())));
                    payment_text.setText(getString(R.string.payment_method) + " :");
                    payment_type.setText(String.format(Locale.US, "%s", Util.changePaymentKeyWord(orderDetail.getPaymentType())));
                    // A discount of exactly zero hides both discount views.
                    if (orderDetail.getTotalDiscount() != 0) {
                        txtDiscount.setText(String.format("%s :",  getString(R.string.discount)));
                        txtDiscount1.setText(String.format("%s %s", currencySymbol, Util.formatPrice(orderDetail.getTotalDiscount())));
                    } else {
                        txtDiscount1.setVisibility(View.GONE);
                        txtDiscount.setVisibility(View.GONE);
                    }
                    // With no taxes both tax views are hidden. Otherwise one line per tax goes
                    // into each view, so names and amounts line up row by row.
                    if (orderDetail.getTaxList().size() == 0) {
                        txtTax.setVisibility(View.GONE);
                        txtTax1.setVisibility(View.GONE);
                    } else {
                        String taxName = "", taxValue = "";
                        for (int i = 0; i < orderDetail.getTaxList().size(); i++) {
                            Tax tax = orderDetail.getTaxList().get(i);
                            // With taxes named A at 10 and B at 5, names become "<tax>( A 10% )
                            // :\n<tax>( B 5% ) :\n". The trim below drops only the trailing
                            // newline.
                            taxName = taxName + String.format("%s( %s %s%s ) :%s",  getString(R.string.tax), tax.getNameTax(), tax.getAmount(), "%", "\n");
                            taxValue = taxValue + String.format("%s %s%s", currencySymbol, Util.formatPrice(tax.getTaxAmount()), "\n");
                        }
                        txtTax.setText(String.format(Locale.US, "%s", taxName.trim()));
                        txtTax1.setText(String.format(Locale.US, "%s", taxValue.trim()));
                    }
                    // Surcharges use the same line-per-entry layout as taxes.
                    if (orderDetail.getSurChargesList().size() == 0) {
                        txtSurcharge.setVisibility(View.GONE);
                        txtSurcharge1.setVisibility(View.GONE);
                    } else {
                        String surChargeName = "", surChargeValue = "";
                        for (int i = 0; i < orderDetail.getSurChargesList().size(); i++) {
                            SurCharges surCharge = orderDetail.getSurChargesList().get(i);
                            surChargeName = surChargeName + String.format( getString(R.string.surcharges) + "( %s %s%s ) :%s", surCharge.getNameSurCharges(), surCharge.getAmount(), "%", "\n");
                            surChargeValue = surChargeValue + String.format("%s %s%s", currencySymbol, Util.formatPrice(surCharge.getSurChargeAmount()), "\n");
                        }
                        txtSurcharge.setText(String.format(Locale.US, "%s", surChargeName.trim()));
                        txtSurcharge1.setText(String.format(Locale.US, "%s", surChargeValue.trim()));
                    }

                    storeContact.setText(String.format("%s ", orderDetail.getTel()));
                    // Quantity is the sum of item quantities, not the number of lines. Items with
                    // qty 2 and 3 show 5.
                    int cntQty = 0;
                    for (OrderItem orderItem : orderDetail.getItems()) {
                        cntQty = cntQty + orderItem.getQty();
                    }
                    numProduct.setText(String.format(Locale.US, "%s :",  getString(R.string.qty)));
                    numProduct1.setText(String.format(Locale.US, "%d", cntQty));
                    // Now that driverId is known, the label changes to track or wait. Completed
                    // orders are then overridden to the review label.
                    btnReview.setText(driverId != null ?  getString(R.string.track_rider) :  getString(R.string.waiting_rider));
                    if (action != null && action.equalsIgnoreCase("COMPLETE")) {
                        btnReview.setText(getResources().getString(R.string.write_a_review));
                    }
                    // The adapter gets the listener whose callbacks do nothing, so item rows are
                    // display only here.
                    CartItemAdapter cartItemAdapter = new CartItemAdapter(orderDetail.getItems(), OrderDetailActivity.this.onItemEditedListener, false, 1);

                    list.setAdapter(cartItemAdapter);
                }

                @Override
                public void onLoadDetailTaxiSuccess(ResponseOrderDetailTaxi orderDetailTaxi) {

                }
                @Override
                public void onError(String error) {
                    foodProgressBar.setVisibility(View.GONE);
                    Toast.makeText(OrderDetailActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * No-op edit callbacks required by CartItemAdapter's constructor.
     */
    private CartItemAdapter.onItemEditedListener onItemEditedListener = new CartItemAdapter.onItemEditedListener() {
        @Override
        public void onOrderItemEditQty(OrderItem orderItem, int qty, int position, boolean qtyChanged) {

        }

        @Override
        public void onLastItemRemove(boolean isRemove) {

        }
    };
    /**
     * Shows a non-cancellable review dialog for the store or the rider. The body in
     * reviewRatingData is built as the rating changes; submit sends it through reviewRating and
     * "not now" discards it. Callers pass exactly "Store" or "Rider".
     */
    private void popupInform( final String  name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailActivity.this,R.style.DialogTheme);
        builder.setCancelable(false);
        View view = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.layout_dialog_review, null);
        builder.setView(view);

        TextView rateForTv = view.findViewById(R.id.rateForTv);
        EditText editText = view.findViewById(R.id.comment);

        RatingBar  shop_detail_rated = view.findViewById(R.id.shop_detail_rated);
        final MaterialButton submitBtn = view.findViewById(R.id.submitNowBtn);
        MaterialButton notNowBtn = view.findViewById(R.id.notNowBtn);
        // Hides the keyboard when the comment field loses focus.
        if (editText != null) {
            editText.setOnFocusChangeListener(onFocusChangeListener);
        }
        // "Store" in any case picks the store prompt, and anything else picks the rider prompt.
        rateForTv.setText(getString( name.equalsIgnoreCase("Store")? R.string.review_store:R.string.review_rider));

        shop_detail_rated.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // The body is built when the rating changes; the comment is read again on
                // submit. A zero rating keeps submit disabled.
                if (ratingBar.getRating() > 0) {
                    submitBtn.setEnabled(true);
                    reviewRatingData.put("rate", ratingBar.getRating());
                    reviewRatingData.put("review", editText.getText().toString());
                    reviewRatingData.put("customer_id",userId);
                    // A store review carries account_id and a rider review carries driver_id.
                    // reviewRating uses the presence of driver_id to decide what comes next.
                    if (name.equals("Store")){
                        reviewRatingData.put("account_id",accountId);
                    }else {
                        reviewRatingData.put("driver_id",driverId);
                    }

                } else {
                    submitBtn.setEnabled(false);
                }
            }
        });
        Dialog dialog = builder.create();

        notNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the partly built body means a later dialog starts from an empty map.
                reviewRatingData = new HashMap<>();
                dialog.dismiss();
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment is put again because the user may have typed after the last rating
                // change.
                reviewRatingData.put("review", editText.getText().toString());
                reviewRating(reviewRatingData);
                dialog.dismiss();
            }
        });

        // Without a window the dialog is created but never shown.
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        dialog.show();
    }
    /**
     * Sends the review. On success, a store review (no driver_id key) opens the rider review next,
     * and an accepted rider review closes the screen. A toast shows the server message either way.
     */
    private void reviewRating(HashMap<String, Object> reviewData) {

        new ReviewWs().writeReview(reviewData, this, new ReviewWs.ReviewSuccess() {
            @Override
            public void onReviewSuccess(String message, boolean add) {
                // Only an accepted review clears the shared body. Otherwise the old keys stay in
                // the map that the next dialog fills.
                if (add) {
                    reviewRatingData = new HashMap<>();
                }
                // This follow-up runs even when add is false, so a store review is always followed
                // by the rider prompt.
                if (!reviewData.containsKey("driver_id")){
                    popupInform("Rider");
                }
                if (reviewData.containsKey("driver_id")&& add){
                    finish();
                }
                Toast.makeText(OrderDetailActivity.this, message, Toast.LENGTH_SHORT).show();

            }
            @Override
            public void onReviewFailed(String message) {
                Toast t = Toast.makeText(OrderDetailActivity.this, message, Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                t.show();
            }
        });
    }
    /**
     * Fills the trip or package layout. It wires the track button, then requests the detail, and
     * the taxi success callback fills driver, vehicle, address, time, distance and price fields.
     * It also arms the cancel link and sets driverId, latClient and lngClient, which the track
     * click needs.
     */
    private void taxiOrderService(){

        NestedScrollView toData = findViewById(R.id.view_order_detail);
        RelativeLayout relateItemCate = findViewById(R.id.cate_txt);
        RelativeLayout relateItemWeight = findViewById(R.id.weight_txt);
        LinearLayout relateDes = findViewById(R.id.description_txt);
        TextView weightVa = findViewById(R.id.weight_Va);
        TextView cateVa = findViewById(R.id.cate_Va);
        TextView plateNumberTv = findViewById(R.id.plateNumberTv);
        TextView view_vehicle_TypeTv = findViewById(R.id.view_vehicle_TypeTv);
        TextView vehicleColorsTv = findViewById(R.id.vehicleColorsTv);
        TextView vehicleProvideIdTv = findViewById(R.id.vehicleProvideIdTv);
        TextView driver_inforTv = findViewById(R.id.driver_inforTv);
        cancelTv = findViewById(R.id.cancelBtn);
        TextView driverName = findViewById(R.id.driverName);
        TextView driverContact = findViewById(R.id.driverContact);
        TextView order_idTv = findViewById(R.id.order_idTv);
        TextView orderId_ValueTv = findViewById(R.id.orderId_ValueTv);
        TextView pickUpTimeTv = findViewById(R.id.pickUpTimeTv);
        TextView pickUpTime_ValueTv = findViewById(R.id.pickUpTime_ValueTv);
        TextView arrived_TimeTv = findViewById(R.id.arrived_TimeTv);
        TextView arrived_Time_ValueTv = findViewById(R.id.arrived_Time_ValueTv);
        TextView vehicle_TypeTv = findViewById(R.id.vehicle_TypeTv);
        TextView pickup_address = findViewById(R.id.pickup_address);
        TextView drop_off_address = findViewById(R.id.drop_off_address);
        TextView total_Tv = findViewById(R.id.total_Tv);
        TextView total_ValueTv = findViewById(R.id.total_ValueTv);
        TextView payment_TypesTv = findViewById(R.id.payment_TypesTv);
        TextView payment_Types_ValuesTv = findViewById(R.id.payment_Types_ValuesTv);
        TextView coupon_codeTv = findViewById(R.id.coupon_codeTv);
        TextView coupon_code_ValueTv = findViewById(R.id.coupon_code_ValueTv);
        TextView discountTv = findViewById(R.id.discountTv);
        TextView discount_valueTv = findViewById(R.id.discount_valueTv);
        discount_valueTv.setVisibility(View.GONE);
        TextView ic_drop_off = findViewById(R.id.ic_drop_off);
        TextView ic_pickup = findViewById(R.id.ic_pickup);
        TextView duration_timeTv = findViewById(R.id.duration_timeTv);
        TextView couponTv = findViewById(R.id.coupon_type);
        RelativeLayout relateC = findViewById(R.id.relateC);
        CircleImageView user_profile_image = findViewById(R.id.user_profile_image);
        MaterialButton btnReview =findViewById(R.id.btnReview);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        TextView comment_Va = findViewById(R.id.comment_Va);
        RelativeLayout completion = findViewById(R.id.com_txt);
        // Unlike the food screen, COMPLETE also hides the button here. The review label set for
        // COMPLETE later therefore goes on a hidden button.
        if (getIntent().hasExtra("status") && (getIntent().getStringExtra("status").equalsIgnoreCase("COMPLETE") ||
                getIntent().getStringExtra("status").equalsIgnoreCase("REJECT")||
                getIntent().getStringExtra("status").equalsIgnoreCase("CANCELLED")||
                getIntent().getStringExtra("status").equalsIgnoreCase("FAILED"))) {
            btnReview.setVisibility(View.GONE);
        }
        btnReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // driverId is assigned in the callback after orderDetailTaxi, so orderDetailTaxi
                // is non-null inside this branch.
                if (driverId != null) {
                    if (getIntent().hasExtra("status") && (getIntent().getStringExtra("status").equalsIgnoreCase("NEW")||
                            getIntent().getStringExtra("status").equalsIgnoreCase("PENDING")||
                            getIntent().getStringExtra("status").equalsIgnoreCase("PREPARING")||
                            getIntent().getStringExtra("status").equalsIgnoreCase("DELIVERING")||
                            getIntent().getStringExtra("status").equalsIgnoreCase("ACCEPTED"))) {

                        Intent i = new Intent(OrderDetailActivity.this, TrackRiderActivity.class);
                        // Waypoints are sent only when both customer and pickup sets exist.
                        // Otherwise TrackRiderActivity gets no waypoint extras.
                        if (orderDetailTaxi.getWaypoints() != null && orderDetailTaxi.getPickUpWaypoint() != null) {
                            i.putExtra("waypointCustomer", orderDetailTaxi.getWaypoints());
                            i.putExtra("waypointDriver", orderDetailTaxi.getPickUpWaypoint());
                        }
                        i.putExtra("typeOrder", typeOrder);
                        i.putExtra("driverId", orderDetailTaxi.getDriverGlobalId());
                        i.putExtra("lngClient", lngClient);
                        i.putExtra("latClient", latClient);
                        i.putExtra("status", orderDetailTaxi.getDeliveryStatus());
                        setResult(Activity.RESULT_OK);
                        startActivityForResult(i, REQUEST_TRACK);

                    }
                } else {
                    Util.popupMessage(null, getString(R.string.your_order_no_rider_yet), OrderDetailActivity.this);
                }
            }
        });

        // The "-1" sentinel falls back to the id of the Order extra. There is no base URL check,
        // unlike the food path.
        new OrderWs().readOrderDetail(Integer.parseInt(orderDetailId)== -1 ? orderDetail.getOrderId() : Integer.parseInt(orderDetailId), OrderDetailActivity.this, typeOrder, new OrderWs.GetOrderListener() {
            @Override
            public void onLoadOrderSuccess(List<Order> orders) {

            }

            @Override
            public void onLoadDetailSuccess(OrderResponseDetail orderResponseDetail) {

            }

            @Override
            public void onLoadDetailTaxiSuccess(ResponseOrderDetailTaxi orderDetailTaxis) {
                orderDetailTaxi = orderDetailTaxis;
                progressBar.setVisibility(View.GONE);
                // The drop-off coordinates arrive as strings and become the tracking destination.
                // A missing value leaves the previous coordinate, initially 0.0.
                if (orderDetailTaxis.getDropoffLat() != null) {
                    latClient = Double.parseDouble(orderDetailTaxis.getDropoffLat());
                }
                if (orderDetailTaxis.getDropoffLong() != null) {
                    lngClient = Double.parseDouble(orderDetailTaxis.getDropoffLong());
                }
                toData.setVisibility(View.VISIBLE);
                // The listener is attached on every response, but the link only becomes visible
                // for the early statuses checked below.
                cancelTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Disabling the view for 100 ms absorbs a quick second tap, so only one
                        // confirm dialog opens.
                        v.setEnabled(false);
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setEnabled(true);
                            }
                        }, 100);
                        // The id is taken from the loaded response and kept in the field for the
                        // dialog's OK handler.
                        cancelOrderId = orderDetailTaxi.getOrderId();
                        popupMessageCancle("Order", OrderDetailActivity.this);
                    }
                });
                if (getIntent().hasExtra("status") && (getIntent().getStringExtra("status").equalsIgnoreCase("NEW")||
                        getIntent().getStringExtra("status").equalsIgnoreCase("PENDING")||
                        getIntent().getStringExtra("status").equalsIgnoreCase("PREPARING")||
                        getIntent().getStringExtra("status").equalsIgnoreCase("DELIVERING")||
                        getIntent().getStringExtra("status").equalsIgnoreCase("ACCEPTED"))) {
                    btnReview.setText(orderDetailTaxis.getDriverId() == null ? getResources().getString(R.string.wait_driver) :
                            getResources().getString(R.string.track_driver));
                    // Cancel is offered only for NEW, PREPARING and ACCEPTED. PENDING and
                    // DELIVERING show the track or wait label without it.
                    if( statusDelivery.equalsIgnoreCase("NEW") ||
                            statusDelivery.equalsIgnoreCase("PREPARING")||statusDelivery.equalsIgnoreCase("ACCEPTED")){
                        cancelTv.setVisibility(View.VISIBLE);
                    }
                }

                if (getIntent().hasExtra("status") && getIntent().getStringExtra("status").equalsIgnoreCase("COMPLETE")) {
                    action = "COMPLETE";
                    cancelTv.setVisibility(View.GONE);
                    btnReview.setText(getResources().getString(R.string.write_a_review));
                }

                // A driver id in the response shows the driver card, makes tracking possible and
                // reveals the coupon rows. Without one the card is hidden and both labels show the
                // wait text.
                if (orderDetailTaxis.getDriverId() != null) {
                    findViewById(R.id.driver_infor_view).setVisibility(View.VISIBLE);
                    driverId = orderDetailTaxis.getDriverId();
                    driver_inforTv.setText(String.format(Locale.US, "%s", getResources().getString(R.string.driver_infor)));
                    view_vehicle_TypeTv.setText(String.format(Locale.US, "%s :", getResources().getString(R.string.vehicle_type)));
                    vehicle_TypeTv.setText(String.format(Locale.US, "%s", orderDetailTaxis.getServiceDriver()));
                    driverName.setText(String.format(Locale.US, "%s : %s", getString(R.string.driver_name), orderDetailTaxis.getDriverName()));

                    driverContact.setText(String.format(Locale.US, "%s", orderDetailTaxis.getDriverPhone()));
                    driverContact.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            // The dial intent only fills the dialer and does not place the call.
                            intent.setData(Uri.parse("tel:" + orderDetailTaxis.getDriverPhone()));
                            startActivity(intent);
                        }
                    });
                    // The application context is used so the image load is not tied to this
                    // activity.
                    Glide.with(OrderDetailActivity.this.getApplicationContext()).load(orderDetailTaxis.getDriverImg()).into(user_profile_image);

                    plateNumberTv.setText(String.format(Locale.US, "%s : %s", getResources().getString(R.string.plate_number), orderDetailTaxis.getPlateNumber()));
                    // The upper-cased service name prefixes the colour and ID labels, so both read
                    // as "<label> <SERVICE> : value".
                    vehicleColorsTv.setText(String.format(Locale.US, "%s %s : %s", getString(R.string.color), orderDetailTaxis.getServiceDriver().toUpperCase(), orderDetailTaxis.getVehicleColor()));
                    vehicleProvideIdTv.setText(String.format(Locale.US, "%s %s : %s", getString(R.string.ID), orderDetailTaxis.getServiceDriver().toUpperCase(), orderDetailTaxis.getVehicleId()));
                    coupon_codeTv.setVisibility(View.VISIBLE);
                    coupon_codeTv.setText(R.string.total_price_after_coupon);
                    coupon_code_ValueTv.setVisibility(View.VISIBLE);
                    relateC.setVisibility(View.VISIBLE);
                    couponTv.setText(String.format(Locale.US, "%s", orderDetailTaxis.getCoupon_discount_price_formatted()));
                    coupon_code_ValueTv.setText((String.format(Locale.US, "%s %s", orderDetailTaxis.getCurrency(), orderDetailTaxis.getPriceAfterCouponDiscount())));
                } else {
                    findViewById(R.id.driver_infor_view).setVisibility(View.GONE);
                    view_vehicle_TypeTv.setText(String.format(Locale.US, "%s", getResources().getString(R.string.wait_driver)));
                    btnReview.setText(String.format(Locale.US, "%s", getResources().getString(R.string.wait_driver)));
                }
                // "send" marks a package order. It adds weight, category and detail rows and
                // prefixes both addresses with the sender's and receiver's address detail.
                if (orderDetailTaxis.getTypeOrder().equalsIgnoreCase("send")) {
                    // An empty weight string hides the row. A weight of "2" shows "2 Kg".
                    if (!orderDetailTaxis.getSendPackage().getWeight().isEmpty()) {
                        relateItemWeight.setVisibility(View.VISIBLE);
                        weightVa.setText(String.format(Locale.US, "%s", (orderDetailTaxis.getSendPackage().getWeight() + " Kg")));
                    } else {
                        relateItemWeight.setVisibility(View.GONE);
                    }
                    relateDes.setVisibility(View.VISIBLE);
                    if (orderDetailTaxis.getSendPackage().getPackageDetail() != null) {
                        completion.setVisibility(View.VISIBLE);
                        comment_Va.setText(String.format(Locale.US, "%s", (orderDetailTaxis.getSendPackage().getPackageDetail())));
                    }
                    if (!orderDetailTaxis.getSendPackage().getTypePackage().isEmpty()) {
                        relateItemCate.setVisibility(View.VISIBLE);
                        cateVa.setText(String.format(Locale.US, "%s", (orderDetailTaxis.getSendPackage().getTypePackage())));
                    } else {
                        relateItemCate.setVisibility(View.GONE);
                    }
                    // Pickup text falls back in order: the start address, then a reverse-geocoded
                    // line from the pickup coordinates, then the no-destination text. The sender
                    // detail is prepended with a comma when present.
                    if (orderDetailTaxis.getSendPackage().getAddressDetailSender() != null) {

                        if (!orderDetailTaxis.getStartAddress().equals("")) {
                            pickup_address.setText((orderDetailTaxis.getSendPackage().getAddressDetailSender()) + "," + String.format(Locale.US, "%s", orderDetailTaxis.getStartAddress()));
                        } else if (orderDetailTaxis.getPickUpLat() != null && orderDetailTaxis.getPickUpLong() != null) {

                            // The geocoder call runs on this callback's thread and asks for at
                            // most one result.
                            Geocoder geocoder = new Geocoder(OrderDetailActivity.this, Locale.getDefault());
                            List<Address> addresses = null;
                            try {
                                // Takes the first line of the single best match. An IOException
                                // or no match leaves the address view unchanged.
                                addresses = geocoder.getFromLocation(Double.parseDouble(orderDetailTaxis.getPickUpLat()), Double.parseDouble(orderDetailTaxis.getPickUpLong()), 1);
                                if (addresses != null && !addresses.isEmpty()) {
                                    String cityName = addresses.get(0).getAddressLine(0);
                                    pickup_address.setText((orderDetailTaxis.getSendPackage().getAddressDetailSender()) + "," + cityName);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } else {
                            pickup_address.setText(R.string.no_destination_seleted);
                        }
                    } else {
                        if (!orderDetailTaxis.getStartAddress().equals("")) {

                            pickup_address.setText(String.format(Locale.US, "%s", orderDetailTaxis.getStartAddress()));
                        } else if (orderDetailTaxis.getPickUpLat() != null && orderDetailTaxis.getPickUpLong() != null) {

                            Geocoder geocoder = new Geocoder(OrderDetailActivity.this, Locale.getDefault());
                            List<Address> addresses = null;
                            try {
                                addresses = geocoder.getFromLocation(Double.parseDouble(orderDetailTaxis.getPickUpLat()), Double.parseDouble(orderDetailTaxis.getPickUpLong()), 1);
                                if (addresses != null && !addresses.isEmpty()) {
                                    String cityName = addresses.get(0).getAddressLine(0);
                                    pickup_address.setText(cityName);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            pickup_address.setText(R.string.no_destination_seleted);
                        }
                    }

                    // The receiver detail is prepended with a comma when present. The end address
                    // is used even if empty.
                    if (orderDetailTaxis.getSendPackage().getAddressDetailReceiver() != null) {
                        drop_off_address.setText((orderDetailTaxis.getSendPackage().getAddressDetailReceiver()) + "," + String.format(Locale.US, "%s", orderDetailTaxis.getEndAddress()));
                    } else {
                        drop_off_address.setText(String.format(Locale.US, "%s", orderDetailTaxis.getEndAddress()));
                    }

                } else {
                    // A plain trip uses the same pickup fallback chain without any detail prefix.
                    if (!orderDetailTaxis.getStartAddress().equals("")) {

                        pickup_address.setText(String.format(Locale.US, "%s", orderDetailTaxis.getStartAddress()));

                    } else if (orderDetailTaxis.getPickUpLat() != null && orderDetailTaxis.getPickUpLong() != null) {

                        Geocoder geocoder = new Geocoder(OrderDetailActivity.this, Locale.getDefault());
                        List<Address> addresses = null;
                        try {
                            addresses = geocoder.getFromLocation(Double.parseDouble(orderDetailTaxis.getPickUpLat()), Double.parseDouble(orderDetailTaxis.getPickUpLong()), 1);
                            if (addresses != null && !addresses.isEmpty()) {
                                String cityName = addresses.get(0).getAddressLine(0);
                                pickup_address.setText(cityName);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        pickup_address.setText(R.string.no_destination_seleted);
                    }

                    // An empty end address shows the no-destination text instead.
                    if (!orderDetailTaxis.getEndAddress().equals("")) {

                        drop_off_address.setText(String.format(Locale.US, "%s", orderDetailTaxis.getEndAddress()));
                    } else {
                        drop_off_address.setText(R.string.no_destination_seleted);
                    }

                }
                ic_pickup.setVisibility(View.VISIBLE);
                ic_drop_off.setVisibility(View.VISIBLE);
                // Pickup and drop-off time rows are shown only when the response carries the date,
                // formatted by DateUtil.formatTimeZoneSlash.
                if (orderDetailTaxis.getDatePickup() != null) {
                    findViewById(R.id.rl_pick).setVisibility(View.VISIBLE);
                    pickUpTimeTv.setText(String.format(Locale.US, "%s", getResources().getString(R.string.pick_up_time)));
                    pickUpTime_ValueTv.setText(String.format(Locale.US, "%s", DateUtil.formatTimeZoneSlash(orderDetailTaxis.getDatePickup())));
                } else {
                    findViewById(R.id.rl_pick).setVisibility(View.GONE);
                }

                if (orderDetailTaxis.getDateDropoff() != null) {
                    findViewById(R.id.rl_drop).setVisibility(View.VISIBLE);
                    arrived_TimeTv.setText(String.format(Locale.US, "%s", getResources().getString(R.string.drop_time)));
                    arrived_Time_ValueTv.setText(String.format(Locale.US, "%s", DateUtil.formatTimeZoneSlash(orderDetailTaxis.getDateDropoff())));
                } else {
                    findViewById(R.id.rl_drop).setVisibility(View.GONE);
                }
                payment_TypesTv.setText(String.format(Locale.US, "%s",  getResources().getString(R.string.payment_method)));
                // A missing payment type shows the pay-by-cash text.
                if (orderDetailTaxis.getPaymentType()!= null) {
                    payment_Types_ValuesTv.setText(String.format(Locale.US, "%s",Util.changePaymentKeyWord(orderDetailTaxis.getPaymentType())));
                } else {
                    payment_Types_ValuesTv.setText(String.format(Locale.US, "%s", getResources().getString(R.string.pay_by_cash)));
                }

                order_idTv.setText(String.format(Locale.US, "%s", getResources().getString(R.string.booking_id)));

                orderId_ValueTv.setText(String.format(Locale.US, "%s", orderDetailTaxis.getOrderNumber()));
                // The distance's printed form must be longer than three characters. A value
                // printed as "0.0" shows the dashes, while "1250.0" passes. The text shown is
                // getTotalDistance, not this waypoint distance.
                if (orderDetailTaxis.getWaypoints() != null && String.valueOf(orderDetailTaxis.getWaypoints().getDistance()).length() > 3) {
                    // The duration is divided by 60 and rounded to whole minutes. 5430 becomes
                    // 90.5, which rounds to 91 and shows "1 h : 31 mins", while 45 minutes goes
                    // through Util.formatTime.
                    int min = (int) Math.round(orderDetailTaxis.getWaypoints().getDuration() / 60D);
                    if (min >= 60) {
                        String minTime = min >= 60 ? ((min / 60) + " h : " + (min % 60) + " mins") : (min + " mins");
                        duration_timeTv.setText(String.format("%s %s", orderDetailTaxis.getTotalDistance() + " km", minTime));
                    } else {
                        duration_timeTv.setText(String.format("%s %s", orderDetailTaxis.getTotalDistance() + " km", Util.formatTime(min)));
                    }
                } else {
                    duration_timeTv.setText(String.format("%s %s", "--- km", "--- mins"));
                }
                total_Tv.setText(String.format(Locale.US, "%s ",  getResources().getString(R.string.total_price)));

                // Without an end address no price is shown, only dashes.
                if (!orderDetailTaxis.getEndAddress().equals("")) {
                    total_ValueTv.setText(String.format(Locale.US, "%s %s", orderDetailTaxis.getCurrency(), orderDetailTaxis.getTotalPrice()));
                } else {
                    total_ValueTv.setText("---");
                }

            }

            @Override
            public void onError(String error) {
                // On failure the spinner goes away but the content view stays hidden.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(OrderDetailActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Asks TaxiWs to cancel the trip. Only the failure and onOrder callbacks act: failure shows an
     * error popup, and onOrder toasts the message and returns to MainActivity's dashboard tab with
     * the activities above it cleared.
     */
    private void cancelDriver(int orderId) {
        new TaxiWs().cancelTaxi(this, orderId, new TaxiWs.getDriverCallback() {
            @Override
            public void onLoadSuccess(List<Services> services, Waypoint waypoint) {
            }

            @Override
            public void onLoadSuccessWithoutDrop(List<Services> services) {

            }

            @Override
            public void onLoadFailed(String errorMessage, int error) {
                Util.popupMessage(getString(R.string.error), errorMessage, OrderDetailActivity.this);
            }

            @Override
            public void onOrder(String message) {

                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(OrderDetailActivity.this, MainActivity.class);
                intent.putExtra("tabId", R.id.navigation_dashboard);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }
    /**
     * Confirm dialog for cancelling. The negative button only closes it, and OK cancels the trip
     * stored in cancelOrderId when a base URL is configured.
     */
    private void popupMessageCancle(String title, Activity activity) {


        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(R.string.you_sure_tocancel);
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                if (Constant.getBaseUrl() != null) {

                    cancelDriver(cancelOrderId);


                }
            }
        });
        builder.show();
    }
    @Override
    public void onBackPressed() {
        if (comBack.equals("back")) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("tabId", R.id.navigation_inbox);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            setResult(Activity.RESULT_OK);
            startActivity(intent);
        } else if (!orderDetailId.equals("-1")) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("tabId", R.id.navigation_dashboard);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            setResult(Activity.RESULT_OK);
            startActivity(intent);
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TRACK && resultCode == Activity.RESULT_OK){
            if (MockupData.checkpickup){
               if (typeOrder == null || !typeOrder.equalsIgnoreCase("delivery")){
                   cancelTv.setVisibility(View.GONE);
               }
            }

        }
    }

    /**
     * Shared by the review dialog's comment field. It closes the keyboard when focus leaves it.
     */
    private OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                Util.hideSoftKeyboard(v);
            }
        }
    };
}
