package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A tag of a category (api/v2/category with cate_id), shown as one tab of shops.
 */
public class StoreGroup implements Serializable {
    /**
     * Gson fills label from the JSON key "name"; id is matched by its field name.
     */
    private int id;
    @SerializedName("name")
    private String label;

    public StoreGroup(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
