/*
 * Holds the device-side cart as a Serializable bean. It stores the shop and store id, the delivery
 * location and fee, the cart lines, totals and counts, plus a map of extra request values. Getters
 * exist only for the shop, the lines and the request params; every other field only has a setter.
 * The line list and the map start empty, so reading them gives null only after a setter stores
 * null.
 */
package com.talvirix.mealtemple.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The cart kept on the device (MockupData's current order): the shop, its lines and the values
 * the preview request is built from. It is never sent to the server as such.
 */
public class OrderDetail implements Serializable {
    private Shop shop;
    private int storeId;
    private String country_code;
    private double lat;
    private double lng;
    private double deliveryFee;
    /**
     * Starts empty so lines can be added at once. setOrderItemList stores the caller's own list,
     * not a copy, so later changes to either are shared.
     */
    private List<OrderItem> orderItemList = new ArrayList<>();
    private float totalPrice;
    private int itemCount;
    private int tipCount;
    /**
     * Takes values of any type, keyed by name. A HashMap serializes only if every value put into
     * it is Serializable, so a value that is not breaks serializing the whole cart.
     */
    private HashMap<String, Object> requestParams = new HashMap<>();

    public Shop getShop() {
        return shop;
    }

    public void setShop(Shop shop) {
        this.shop = shop;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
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

    public void setDeliveryFee(double deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public List<OrderItem> getOrderItemList() {
        return orderItemList;
    }

    public void setOrderItemList(List<OrderItem> orderItemList) {
        this.orderItemList = orderItemList;
    }

    public void setTotalPrice(float totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setTipCount(int tipCount) {
        this.tipCount = tipCount;
    }

    public HashMap<String, Object> getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(HashMap<String, Object> requestParams) {
        this.requestParams = requestParams;
    }
}
