/*
 * Working replacement for Section of the library io.github.luizgrp.sectionedrecyclerviewadapter
 * (SectionedRecyclerViewAdapter), which no reachable registry serves. Same package, class and member names as
 * the library; a section is an optional header followed by its content items, laid out from the
 * SectionParameters it is built with. Footers and loading/failed/empty states are left out: the app uses none.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** One section of a {@link SectionedRecyclerViewAdapter}: a header (if it has one) and its items. */
public abstract class Section {
    private final Integer itemResourceId;
    private final Integer headerResourceId;
    private final boolean hasHeader;

    public Section(SectionParameters sectionParameters) {
        this.itemResourceId = sectionParameters.itemResourceId;
        this.headerResourceId = sectionParameters.headerResourceId;
        this.hasHeader = headerResourceId != null;
    }

    public final boolean hasHeader() {
        return hasHeader;
    }

    public final Integer getItemResourceId() {
        return itemResourceId;
    }

    public final Integer getHeaderResourceId() {
        return headerResourceId;
    }

    /** Rows this section takes in the adapter: its items plus one for the header. */
    public final int getSectionItemsTotal() {
        return getContentItemsTotal() + (hasHeader ? 1 : 0);
    }

    /** Number of content items (without the header). */
    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** Binds the item at {@code position}, counted from 0 within this section's items. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /** Must be overridden by a section built with a header layout. */
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        throw new UnsupportedOperationException(
                "You need to implement getHeaderViewHolder() if you set headerResourceId");
    }

    /** Binds the header; a section whose header shows nothing variable need not override it. */
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        // A header without variable content has nothing to bind.
    }
}
