/*
 * Models a payment service from the country config, mostly filled by Gson. id, type and phone also
 * have setters, and countryCode has only a setter, so code can build or adjust a service on the
 * device through the no-arg constructor.
 */
package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A payment service (PSP) of the country's config. The phone and country code are filled on the
 * device when a saved account is reused.
 */
public class PaymentService implements Serializable {
    private int id;
    @SerializedName("psp_name")
    private String pspName;
    private String logo;
    private String type;
    /**
     * Read as the raw number sent by the server. This class gives it no further meaning.
     */
    private int status;
    /**
     * Kept as an int, so getIsCash returns the number as sent rather than a boolean.
     */
    @SerializedName("is_cash")
    private int isCash;
    private String phone;
    @SerializedName("country_code")
    private String countryCode;

    public PaymentService() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPspName() {
        return pspName;
    }

    public String getLogo() {
        return logo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public int getIsCash() {
        return isCash;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Has no getter, so the value can be stored here but this class never reads it back.
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
