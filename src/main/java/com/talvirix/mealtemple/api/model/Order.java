package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One row of the order list. It travels to the detail screen as the "order" extra, which loads the
 * full detail by its id and type.
 */
public class Order implements Serializable {
    /**
     * Serializable so it can travel in the "order" extra. All of its fields are primitives or
     * strings.
     */
    @SerializedName("order_id")
    private int orderId;
    @SerializedName("order_number")
    private String orderNumber;
    /**
     * "delivery" for a food order, "service" for a taxi ride, "send" for a package.
     */
    @SerializedName("type_order")
    private String type_order;
    private String status;
    /**
     * The shop's name; a taxi or package order has none.
     */
    @SerializedName("account_name")
    private String accountName;
    @SerializedName("total_price")
    private double totalPrice;
    /**
     * Kept as the server's string; nothing here parses it.
     */
    @SerializedName("order_time")
    private String orderTime;

    public int getOrderId() {
        return orderId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getType_order() {
        return type_order;
    }

    public String getStatus() {
        return status;
    }

    public String getAccountName() {
        return accountName;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public String getOrderTime() {
        return orderTime;
    }
}
