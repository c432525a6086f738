/*
 * Carries a food order's receipt as Gson fills it. OrderWs.readOrderDetail builds it only when the
 * order type is "delivery" and hands it to onLoadDetailSuccess. The fields are only read back
 * through getters. No field has an initializer, so items, taxes, surcharges and both routes are
 * null, not empty, when their keys are absent.
 */
package com.talvirix.mealtemple.api.model.response;

import com.google.gson.annotations.SerializedName;
import com.talvirix.mealtemple.api.model.OrderItem;
import com.talvirix.mealtemple.api.model.SurCharges;
import com.talvirix.mealtemple.api.model.Tax;
import com.talvirix.mealtemple.api.model.Waypoint;

import java.util.List;

/**
 * Receipt of a food order (GET api/v2/order/{id}): its items, amounts, taxes and surcharges, the
 * shop, and the rider once one is assigned.
 */
public class OrderResponseDetail {
    private List<OrderItem> items;
    /**
     * Null until a rider takes the order.
     */
    @SerializedName("driver_id")
    private String driverId;
    @SerializedName("driver_global_id")
    private String driverGlobalId;
    /**
     * Primitive doubles read as 0.0 when the key is absent, so a missing position looks the same
     * as the point 0,0.
     */
    @SerializedName("client_lat")
    private double clientLat;
    @SerializedName("client_lng")
    private double clientLng;
    /**
     * Boxed Integer, so an absent id reads as null rather than 0. Unboxing that null into an int
     * throws a NullPointerException.
     */
    @SerializedName("account_id")
    private Integer accountId;
    @SerializedName("user_id")
    private Integer userId;
    @SerializedName("order_number")
    private String orderNumber;
    @SerializedName("account_name")
    private String accountName;
    /**
     * Each amount is stored as the server sent it, and the total is not worked out from the parts
     * here.
     */
    @SerializedName("sub_total")
    private double subTotal;
    @SerializedName("total_price")
    private double totalPrice;
    @SerializedName("rider_tip")
    private double riderTip;
    @SerializedName("delivery_fee")
    private double deliveryFee;
    @SerializedName("total_discount")
    private double totalDiscount;
    @SerializedName("order_time")
    private String orderTime;
    @SerializedName("payment_type")
    private String paymentType;
    /**
     * Each Tax and SurCharges line carries its own rate text and its amount, so a receipt can list
     * them one by one as sent.
     */
    @SerializedName("taxes")
    private List<Tax> taxList;
    @SerializedName("surcharges")
    private List<SurCharges> surChargesList;
    /**
     * The shop's phone number.
     */
    private String tel;
    /**
     * The rider's route from the shop to the client.
     */
    private Waypoint waypoints;
    /**
     * The rider's route from where the rider is to the shop.
     */
    @SerializedName("pick_up_waypoint")
    private Waypoint pickUpWaypoint;
    /**
     * Kept as the server's text, with no mapping to a fixed set of values here.
     */
    @SerializedName("order_status")
    private String orderStatus;

    public List<OrderItem> getItems() {
        return items;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getDriverGlobalId() {
        return driverGlobalId;
    }

    public double getClientLat() {
        return clientLat;
    }

    public double getClientLng() {
        return clientLng;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public double getRiderTip() {
        return riderTip;
    }

    public double getDeliveryFee() {
        return deliveryFee;
    }

    public double getTotalDiscount() {
        return totalDiscount;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public List<Tax> getTaxList() {
        return taxList;
    }

    public List<SurCharges> getSurChargesList() {
        return surChargesList;
    }

    public String getTel() {
        return tel;
    }

    public Waypoint getWaypoints() {
        return waypoints;
    }

    public Waypoint getPickUpWaypoint() {
        return pickUpWaypoint;
    }

    public String getOrderStatus() {
        return orderStatus;
    }
}
