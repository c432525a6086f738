package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One movement of the user's wallet: a top-up, a cash-out, a payment or a transfer in or out.
 */
public class PaymentTransaction implements Serializable {
    /**
     * status and type are free strings; nothing here limits them to the kinds named above.
     */
    private String status;
    private String type;
    private String description;
    @SerializedName("created_at")
    private String createdAt;
    /**
     * The amount is kept as the server's string, so any arithmetic must parse it first.
     */
    private String amount;
    @SerializedName("currency_code")
    private String currencyCode;

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
