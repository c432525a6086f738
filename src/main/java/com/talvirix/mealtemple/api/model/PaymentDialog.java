package com.talvirix.mealtemple.api.model;

import java.io.Serializable;

/**
 * A row of the payment-method sheet: its icon, title, kind ("cash", "kess", "wallet") and an
 * optional subtitle.
 */
public class PaymentDialog implements Serializable {
    /**
     * Serializable, and all fields are primitives or strings, so a row can go into a Bundle.
     */
    private int icon;
    private String title;
    private String type;
    /**
     * The subtitle may be null; nothing here replaces it with a default.
     */
    private String subtitle;

    public PaymentDialog(int icon, String title, String type, String subtitle) {
        this.icon = icon;
        this.title = title;
        this.type = type;
        this.subtitle = subtitle;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
