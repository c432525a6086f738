/*
 * Holds the country configuration that Gson fills from the config answer, and the shown code only
 * reads it back through getters. The no-argument constructor lets the list initializers run. A
 * missing payment_services or service_type_driver key therefore gives an empty list instead of
 * null.
 */
package com.talvirix.mealtemple.api.model.response;

import com.google.gson.annotations.SerializedName;
import com.talvirix.mealtemple.api.model.PaymentService;
import com.talvirix.mealtemple.api.model.ServiceTypeDriver;

import java.util.ArrayList;
import java.util.List;

/**
 * The country's configuration from api/v1/config: currency, rider tip step, payment services,
 * driver service types and whether the service is closed.
 */
public class Config {

    @SerializedName("currency_sign")
    private String currencySign;

    /**
     * Kept as the server's text, so a caller must parse it before using it as a number.
     */
    @SerializedName("rider_tip")
    private String riderTip;

    @SerializedName("payment_services")
    private List<PaymentService> paymentServiceList = new ArrayList<>();

    @SerializedName("service_type_driver")
    private List<ServiceTypeDriver> serviceTypeDriver = new ArrayList<>();

    /**
     * An int flag, not a boolean, and 0 when the key is absent.
     */
    @SerializedName("is_close")
    private int isClose;

    public Config() {
    }

    public String getCurrencySign() {
        return currencySign;
    }

    public String getRiderTip() {
        return riderTip;
    }

    public List<PaymentService> getPaymentServiceList() {
        return paymentServiceList;
    }

    public List<ServiceTypeDriver> getServiceTypeDriver() {
        return serviceTypeDriver;
    }

    public int getIsClose() {
        return isClose;
    }
}
