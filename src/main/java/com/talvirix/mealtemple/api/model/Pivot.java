package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The link between a saved payment account and the payment service (PSP) it belongs to.
 */
public class Pivot implements Serializable {
    /**
     * Serializable because PaymentHistory, which is Serializable, holds a Pivot.
     */
    @SerializedName("psp_id")
    private int pspId;

    public int getPspId() {
        return pspId;
    }
}
