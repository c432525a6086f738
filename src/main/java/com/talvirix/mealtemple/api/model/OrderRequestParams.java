/*
 * Collects the fields of a coupon or order request, which Gson writes under the @SerializedName
 * keys. Every field is boxed or a String, so an unset field stays null, and Gson by default leaves
 * nulls out. The int and double setters box their argument, so once a setter is called the value
 * is sent even when it is zero. Callers set only what a given request needs.
 */
package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * JSON body of the coupon and order requests. Values that were never set stay null and are left
 * out of the body.
 */
public class OrderRequestParams {
    /**
     * The store id goes out under the key account_id.
     */
    @SerializedName("account_id")
    private Integer storeId;
    @SerializedName("coupon_code")
    private String couponCode;
    @SerializedName("coupon_token")
    private String couponToken;
    @SerializedName("rider_tip")
    private String riderTip;
    @SerializedName("shipping_address")
    private String shippingAddress;
    @SerializedName("receiver_phone")
    private String receiverPhone;
    @SerializedName("delivery_time")
    private String deliveryTime;
    /**
     * item_ids is a flat list of ids, while items carries whole cart lines with qty, comment,
     * add-ons and options.
     */
    @SerializedName("item_ids")
    private List<Integer> itemIds;
    private List<ItemRequestParam> items;
    private String first_name;
    private String country_code;
    /**
     * The keys are spelled exactly as written here. Correcting the spelling would change the JSON
     * keys the server receives.
     */
    @SerializedName("latitute")
    private Double lat;
    @SerializedName("longitute")
    private Double lng;
    @SerializedName("shipping_method")
    private String shippingMethod;
    private Double delivery_fee;
    @SerializedName("payment_type")
    private String paymentType;
    @SerializedName("wallet_id")
    private Integer walletId;
    /**
     * Sent in the body only when set; left unset, the key is left out entirely.
     */
    @SerializedName("pin_code")
    private String pinCode;

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public void setCouponToken(String couponToken) {
        this.couponToken = couponToken;
    }

    public void setRiderTip(String riderTip) {
        this.riderTip = riderTip;
    }

    public void setShippingAddress(String shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public void setReceiverPhone(String receiverPhone) {
        this.receiverPhone = receiverPhone;
    }

    public void setDeliveryTime(String deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public void setItemIds(List<Integer> itemIds) {
        this.itemIds = itemIds;
    }

    public void setItems(List<ItemRequestParam> items) {
        this.items = items;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setShippingMethod(String shippingMethod) {
        this.shippingMethod = shippingMethod;
    }

    public void setDelivery_fee(double delivery_fee) {
        this.delivery_fee = delivery_fee;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setWalletId(int walletId) {
        this.walletId = walletId;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }
}
