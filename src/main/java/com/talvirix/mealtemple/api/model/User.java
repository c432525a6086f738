/*
 * Holds the signed-in customer as Gson fills it from an answer, and the shown code reads its
 * fields back only through getters, with no setters. Gson goes through the public no-argument
 * constructor, so the field initializers run. A missing wallets or payment_histories key therefore
 * leaves an empty list rather than null.
 */
package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in customer, as the login, verify and view-profile responses send it.
 */
public class User implements Serializable {
    @SerializedName("firstname")
    private String firstName;
    @SerializedName("lastname")
    private String lastName;
    @SerializedName("phone")
    private String phoneNumber;
    private String email;
    private String gender;
    @SerializedName("global_id")
    private String globalId;
    /**
     * Typed Object, so Gson keeps whatever JSON type arrives: a JSON number becomes a Double (12
     * comes back as 12.0) and a JSON string a String.
     */
    @SerializedName("account_id")
    private Object accountId;
    @SerializedName("image")
    private String url_Image;
    private String shipping_address;
    /**
     * Reads as false when the key is absent.
     */
    @SerializedName("confirm_pin")
    private boolean confirmPin;
    @SerializedName("wallets")
    private List<Wallets> walletsList = new ArrayList<>();
    @SerializedName("payment_histories")
    private List<PaymentHistory> paymentHistories = new ArrayList<>();

    public User() {
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getGlobalId() {
        return globalId;
    }

    public Object getAccountId() {
        return accountId;
    }

    public String getUrl_Image() {
        return url_Image;
    }

    public String getShipping_address() {
        return shipping_address;
    }

    public boolean isConfirmPin() {
        return confirmPin;
    }

    public List<Wallets> getWalletsList() {
        return walletsList;
    }

    public List<PaymentHistory> getPaymentHistories() {
        return paymentHistories;
    }
}
