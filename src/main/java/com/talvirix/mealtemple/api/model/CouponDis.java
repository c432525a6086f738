package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The discount a coupon gives on the cart ("coupon_discount" of the coupon answer).
 */
public class CouponDis {
    /**
     * What the coupon applies to: "option", "product", "product_group" or "subtotal".
     */
    private String option;
    /**
     * Product ids of the cart lines the discount applies to.
     */
    @SerializedName("items")
    private List<Integer> disItemsList = new ArrayList<>();
    /**
     * Example: a beforeDis of 20.00 with a totalDiscount of 3.00 leaves a discounted subtotal of
     * 17.00.
     */
    @SerializedName("total_discount")
    private double totalDiscount;
    /**
     * The subtotal before the discount, without delivery fee or taxes.
     */
    @SerializedName("before_discount")
    private double beforeDis;
    /**
     * Taxes worked out again on the discounted amount.
     */
    @SerializedName("taxes")
    private List<Tax> taxList = new ArrayList<>();

    public String getOption() {
        return option;
    }

    /**
     * When "items" is missing this is empty, not null, because Gson runs the initializer of this
     * no-arg class. An explicit JSON null still yields null.
     */
    public List<Integer> getDisItemsList() {
        return disItemsList;
    }

    public double getTotalDiscount() {
        return totalDiscount;
    }

    public double getBeforeDis() {
        return beforeDis;
    }

    public List<Tax> getTaxList() {
        return taxList;
    }
}
