package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * The payee data a QR code carries (and the transfer look-up returns): whom the money goes to.
 */
public class MyQRCode {
    @SerializedName("full_name")
    private String fullName;
    /**
     * The account id is a string, so leading zeros and non-digit characters survive.
     */
    @SerializedName("account_id")
    private String accountId;

    public String getFullName() {
        return fullName;
    }

    public String getAccountId() {
        return accountId;
    }
}
