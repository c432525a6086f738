package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One cart line: a product with its chosen options, add-ons, comment and quantity. Built by the
 * add-to-cart screen, and read by Gson from the items of an order detail.
 */
public class OrderItem implements Serializable {
    @SerializedName("product_id")
    private int productId;
    private String name;
    /**
     * Unit price of the product, without options and add-ons.
     */
    private double price;
    private int qty;
    /**
     * This class has no no-arg constructor, so Gson builds it without running these initializers.
     * A detail item lacking "comment", "options" or "add_ons" gets null there instead of these
     * defaults.
     */
    private String comment = "";
    @SerializedName("options")
    private List<AddOn> option = new ArrayList<>();
    @SerializedName("add_ons")
    private List<AddOn> addOns = new ArrayList<>();

    /**
     * The lists are stored as given, not copied. Later changes by the caller show up in this line.
     */
    public OrderItem(int productId, String name, double price, int qty, String comment, List<AddOn> option, List<AddOn> addOns) {
        this.productId = productId;
        this.name = name;
        this.price = price;
        this.qty = qty;
        this.comment = comment;
        this.option = option;
        this.addOns = addOns;
    }

    public int getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public int getQty() {
        return qty;
    }

    /**
     * qty is the only mutable field, so a quantity change keeps the line's options, add-ons and
     * comment.
     */
    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getComment() {
        return comment;
    }

    public List<AddOn> getOption() {
        return option;
    }

    public List<AddOn> getAddOns() {
        return addOns;
    }
}
