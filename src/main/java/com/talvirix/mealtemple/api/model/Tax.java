package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A tax line of a receipt: its name, its rate in percent and the amount it adds.
 */
public class Tax implements Serializable {
    @SerializedName("name")
    private String nameTax;
    /**
     * The rate in percent, shown as sent (for example "10").
     */
    private String amount;
    /**
     * The amount this tax adds, read from "tax_amount". It stays 0.0 when the key is missing.
     */
    @SerializedName("tax_amount")
    private double taxAmount;

    public String getNameTax() {
        return nameTax;
    }

    public String getAmount() {
        return amount;
    }

    public double getTaxAmount() {
        return taxAmount;
    }
}
