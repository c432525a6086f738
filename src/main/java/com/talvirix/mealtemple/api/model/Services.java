package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A ride service offered for a pickup (and drop-off) by api/v1/getDriverServices, e.g. moto or car, with its
 * price for the route. The list is passed to the transport chooser in the "servicesList" extra.
 */
public class Services implements Serializable {
    /**
     * The list in "servicesList" must itself be serializable, for example an ArrayList.
     */
    @SerializedName("service_id")
    private int serviceId;
    @SerializedName("service_type")
    private String serviceType;
    /**
     * The total price is a string; compare or add prices only after parsing them.
     */
    @SerializedName("total_price")
    private String totalPrice;

    public int getServiceId() {
        return serviceId;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getTotalPrice() {
        return totalPrice;
    }
}
