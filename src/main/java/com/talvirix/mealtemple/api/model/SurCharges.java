package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A surcharge line of a receipt: its name, its rate in percent and the amount it adds.
 */
public class SurCharges implements Serializable {
    @SerializedName("name")
    private String nameSurCharges;
    /**
     * The rate in percent, shown as sent (for example "5").
     */
    private String amount;
    /**
     * The amount this surcharge adds, read from "surcharge_amount". It stays 0.0 when the key is
     * missing.
     */
    @SerializedName("surcharge_amount")
    private double surChargeAmount;

    public String getNameSurCharges() {
        return nameSurCharges;
    }

    public String getAmount() {
        return amount;
    }

    public double getSurChargeAmount() {
        return surChargeAmount;
    }
}
