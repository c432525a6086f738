/*
 * Binds each Category of the caller's list to a cell inflated from layout_pop_category, setting
 * its name, loading its image with Glide and passing taps to a CategoryClickListener. The adapter
 * keeps the list reference it was given rather than a copy, so any edits the caller makes outside
 * clear() must be followed by the caller's own notify call.
 */
package com.talvirix.mealtemple.ui.home.adpater;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.Category;

import java.util.List;

/**
 * The home screen's category cells (icon and name). It binds the caller's list in place, so
 * clear() also empties that list.
 */
public class PopCategoryAdapter extends RecyclerView.Adapter<PopCategoryAdapter.CategoryViewHolder> {

    public interface CategoryClickListener {
        void onCategoryClick(Category category);
    }

    private final List<Category> categories;
    private final CategoryClickListener categoryClickListener;

    public PopCategoryAdapter(List<Category> categories, CategoryClickListener categoryClickListener) {
        this.categories = categories;
        this.categoryClickListener = categoryClickListener;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_pop_category, parent, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        final Category category = categories.get(position);
        holder.name.setText(category.getName());
        Glide.with(holder.image).load(category.getImage()).into(holder.image);
        // The listener is set again on every bind and replaces the one from the cell's earlier
        // use, so a recycled cell reports the category it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryClickListener.onCategoryClick(category);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void clear() {
        // The size is read before clearing because notifyItemRangeRemoved needs the count of rows
        // that were there: with 6 categories this becomes notifyItemRangeRemoved(0, 6), while
        // reading it after the clear would report 0 removed.
        int size = categories.size();
        categories.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Looks up the image and name views once per inflated cell, so binding does not search the
     * layout again.
     */
    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView name;

        CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.category_image);
            name = itemView.findViewById(R.id.category_name);
        }
    }
}
