package com.talvirix.mealtemple.api.model;

import java.io.Serializable;

/**
 * A bank offered for adding a bank account, as listed by the payment/banks response.
 */
public class Bank implements Serializable {
    /**
     * This is the only field read. Gson ignores any other keys in a bank entry.
     */
    private String name;

    public String getName() {
        return name;
    }
}
