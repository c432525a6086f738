package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's receipt preview of a cart: subtotal, delivery fee, taxes, surcharges and the grand
 * total (subtotal + delivery fee + taxes + surcharges, without the rider tip).
 */
public class PreView implements Serializable {
    /**
     * Example: subtotal 10.00 + delivery_fee 1.50 + taxes 1.00 + surcharges 0.50 gives a
     * grandTotal of 13.00. The rider tip comes on top of that.
     */
    private double subtotal;
    private double delivery_fee;
    @SerializedName("grand_total")
    private double grandTotal;
    /**
     * These lists start empty when the key is missing, because Gson runs the implicit no-arg
     * constructor. Tax and SurCharges must be Serializable for PreView to serialize.
     */
    @SerializedName("taxes")
    private List<Tax> taxs = new ArrayList<>();
    @SerializedName("surcharges")
    private List<SurCharges> surCharges = new ArrayList<>();

    public double getSubtotal() {
        return subtotal;
    }

    public double getDelivery_fee() {
        return delivery_fee;
    }

    public double getGrandTotal() {
        return grandTotal;
    }

    public List<Tax> getTaxs() {
        return taxs;
    }

    public List<SurCharges> getSurCharges() {
        return surCharges;
    }
}
