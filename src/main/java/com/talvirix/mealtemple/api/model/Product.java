package com.talvirix.mealtemple.api.model;

import java.io.Serializable;

/**
 * A product of a shop's menu (api/v1/product), shown as a row of its group's section and passed
 * to the add-to-cart screen in the "item" extra.
 */
public class Product implements Serializable {
    /**
     * Serializable so a product can be passed in the "item" extra.
     */
    private int id;
    private String name;
    private String description;
    /**
     * This is the base price only; options and add-ons come with ProductDetail.
     */
    private double price;
    private String image;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getPrice() {
        return price;
    }

    public String getImage() {
        return image;
    }
}
