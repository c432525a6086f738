/*
 * Holds one onboarding page as an immutable value: all four fields are set once in the constructor
 * and only read after that. The image is a drawable resource id, which the pager passes to
 * ImageView.setImageResource.
 */
package com.talvirix.mealtemple.api.model;

import androidx.annotation.DrawableRes;

/**
 * One onboarding page: picture, title, text and its place among the pages.
 */
public class OnBoardScreen {

    @DrawableRes
    private final int image;
    private final String title;
    private final String description;
    /**
     * Records the page's index. The pager places pages by list order, not by this value.
     */
    private final int position;

    public OnBoardScreen(@DrawableRes int image, String title, String description, int position) {
        this.image = image;
        this.title = title;
        this.description = description;
        this.position = position;
    }

    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getPosition() {
        return position;
    }
}
