package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A cart line as sent to the preview, coupon and order requests: product, qty, comment and the
 * ids of its add-ons and options.
 */
public class ItemRequestParam implements Serializable {
    @SerializedName("product_id")
    private int productId;
    /**
     * qty is an int, so an unset qty is sent as 0 rather than left out.
     */
    private int qty;
    private String comment;
    /**
     * A list that was never set stays null. With Gson's defaults, null fields are dropped, so the
     * key is then absent from the body.
     */
    @SerializedName("add_on_ids")
    private List<Integer> addOnIds;
    @SerializedName("option_ids")
    private List<Integer> optionIds;

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setAddOnIds(List<Integer> addOnIds) {
        this.addOnIds = addOnIds;
    }

    public void setOptionIds(List<Integer> optionIds) {
        this.optionIds = optionIds;
    }
}
