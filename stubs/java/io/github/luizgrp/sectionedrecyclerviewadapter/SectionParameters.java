/*
 * Working replacement for SectionParameters of the library io.github.luizgrp.sectionedrecyclerviewadapter
 * (SectionedRecyclerViewAdapter), which no reachable registry serves. Same package, class and member names as
 * the library; only what the app's sections use: the layout of a section's items and of its header.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import androidx.annotation.LayoutRes;

/** The layouts a {@link Section} inflates. Built with {@link #builder()}. */
public final class SectionParameters {
    @LayoutRes
    final Integer itemResourceId;
    @LayoutRes
    final Integer headerResourceId;

    private SectionParameters(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
        this.headerResourceId = builder.headerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Integer itemResourceId;
        private Integer headerResourceId;

        private Builder() {
        }

        public Builder itemResourceId(@LayoutRes int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public Builder headerResourceId(@LayoutRes int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public SectionParameters build() {
            if (itemResourceId == null) {
                throw new IllegalArgumentException("itemResourceId is required");
            }
            return new SectionParameters(this);
        }
    }
}
