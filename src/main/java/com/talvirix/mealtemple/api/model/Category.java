package com.talvirix.mealtemple.api.model;

import java.io.Serializable;

/**
 * A main category of the home screen, as listed by api/v2/category. The type ("SHOP", "TAXI",
 * "SEND" or "NEWS") decides which screen a tap opens.
 */
public class Category implements Serializable {
    private int id;
    private String name;
    /**
     * The type is kept as a plain string, so an unknown type still parses.
     */
    private String type;
    private String image;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getImage() {
        return image;
    }
}
