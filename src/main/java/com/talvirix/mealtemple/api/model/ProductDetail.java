package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A product with the options and add-ons it can be ordered with, as read by the product detail
 * request.
 */
public class ProductDetail extends Product {
    /**
     * Both lists have no initializer, so they are null when the response lacks the key.
     */
    private List<AddOn> options;
    @SerializedName("add_ons")
    private List<AddOn> addOns;

    public List<AddOn> getOptions() {
        return options;
    }

    public List<AddOn> getAddOns() {
        return addOns;
    }
}
