package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One wallet of the user, as the profile sends it. An id of -1 is the "pay by cash" row that
 * the default-payment sheet adds in front of the real wallets.
 */
public class Wallets implements Serializable {
    @SerializedName("id")
    private int walletId;
    private String balance;
    private String currency;
    @SerializedName("default_payment")
    private int defaultPayment;

    /**
     * Because this is the only constructor, Gson creates parsed wallets without calling it. Rows
     * built in code, such as the cash row, keep defaultPayment at 0.
     */
    public Wallets(int walletId, String balance, String currency) {
        this.walletId = walletId;
        this.balance = balance;
        this.currency = currency;
    }

    public int getWalletId() {
        return walletId;
    }

    public String getBalance() {
        return balance;
    }

    public String getCurrency() {
        return currency;
    }

    public int getDefaultPayment() {
        return defaultPayment;
    }
}
