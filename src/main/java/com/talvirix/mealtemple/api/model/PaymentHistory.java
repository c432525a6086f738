/*
 * Models one saved payment account as read by Gson. Every field comes from the response and has
 * only a getter. The nested pivot carries the id of the PSP the account belongs to.
 */
package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A payment account the user saved with a payment service (phone or account number), as the
 * profile lists it.
 */
public class PaymentHistory implements Serializable {
    private int id;
    @SerializedName("psp_name")
    private String pspName;
    @SerializedName("psp_type")
    private String pspType;
    private String logo;
    @SerializedName("payment_token")
    private String paymentToken;
    @SerializedName("country_code")
    private String countryCode;
    /**
     * Stays null when the response has no pivot object, so getPivot() must be checked before
     * getPspId() is read.
     */
    private Pivot pivot;

    public int getId() {
        return id;
    }

    public String getPspName() {
        return pspName;
    }

    public String getPspType() {
        return pspType;
    }

    public String getLogo() {
        return logo;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Pivot getPivot() {
        return pivot;
    }
}
