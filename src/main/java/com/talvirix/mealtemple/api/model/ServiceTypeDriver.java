package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * A service a driver can sign up for, listed in the country config.
 */
public class ServiceTypeDriver {
    private String service;
    /**
     * Unlike most models here this class is not Serializable, so it cannot be put into an Intent
     * extra as it is.
     */
    @SerializedName("service_id")
    private int serviceId;

    public String getService() {
        return service;
    }

    public int getServiceId() {
        return serviceId;
    }
}
