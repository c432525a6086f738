package com.talvirix.mealtemple.api.model;

import java.io.Serializable;

/**
 * An option or add-on of a product; its price is added to the product's unit price.
 */
public class AddOn implements Serializable {
    /**
     * This class is Serializable because OrderItem, which is Serializable, holds lists of AddOn.
     */
    private int id;
    private String name;
    private double price;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }
}
