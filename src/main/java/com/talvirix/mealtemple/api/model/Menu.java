package com.talvirix.mealtemple.api.model;

import java.io.Serializable;

/**
 * A product group of a shop, built by StoreWs from the shop detail's "product_group" entries.
 */
public class Menu implements Serializable {
    /**
     * Both fields are set only by the constructor, so a Menu never changes.
     */
    private int id;
    private String name;

    public Menu(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return name;
    }
}
