/*
 * Carries a shop read by Gson from the account listing or detail. As a Serializable it also
 * travels in intents and is kept in history. productMenu is the only field with a setter; the
 * groups built from the detail are stored there after parsing. Open hours, vacation and is_open
 * together describe availability.
 */
package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;
import com.talvirix.mealtemple.api.model.response.OpenHour;

import java.io.Serializable;
import java.util.List;

/**
 * A shop as listed and detailed by api/v1/account. Also kept in the search history (Gson) and the
 * favourites, and passed between screens in the "shop" extra.
 */
public class Shop implements Serializable {
    /**
     * Gson reads the JSON key id into this field.
     */
    @SerializedName("id")
    private int shopId;
    private String name;
    private double min;
    private double delivery_fee;
    /**
     * Boxed, so a response without min_delivery leaves it null rather than 0, and callers must
     * check for null.
     */
    @SerializedName("min_delivery")
    private Integer minDelivery;
    /**
     * Read as a float from the key rate.
     */
    @SerializedName("rate")
    private float shopRate;
    private double distance;
    @SerializedName("profile_image")
    private String shopProfileImage;
    private String image;
    @SerializedName("open_hours")
    private List<OpenHour> openHours;
    private List<Integer> vacation;
    /**
     * Read into a primitive, so a missing is_open key gives false, meaning closed.
     */
    @SerializedName("is_open")
    private boolean open;
    /**
     * Without an annotation, Gson fills this only from a productMenu key. Otherwise it stays null
     * until setProductMenu stores the groups.
     */
    private List<Menu> productMenu;

    public int getShopId() {
        return shopId;
    }

    public String getName() {
        return name;
    }

    public double getMin() {
        return min;
    }

    public double getDelivery_fee() {
        return delivery_fee;
    }

    public Integer getMinDelivery() {
        return minDelivery;
    }

    public float getShopRate() {
        return shopRate;
    }

    public double getDistance() {
        return distance;
    }

    public String getShopProfileImage() {
        return shopProfileImage;
    }

    public String getImage() {
        return image;
    }

    public List<OpenHour> getOpenHours() {
        return openHours;
    }

    public List<Integer> getVacation() {
        return vacation;
    }

    public boolean isOpen() {
        return open;
    }

    public List<Menu> getProductMenu() {
        return productMenu;
    }

    public void setProductMenu(List<Menu> productMenu) {
        this.productMenu = productMenu;
    }
}
