/*
 * Shows category names as rows that act as one single choice. The adapter holds the chosen
 * position itself and keeps the caller's list as given. A tap stores the new position and repaints
 * every row, then reports the category, its position and the tapped row's view id to the
 * CategoryItemClick callback.
 */
package com.talvirix.mealtemple.ui.delivery_package.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.R;

import java.util.List;

/**
 * The package categories as a single choice; the chosen one is highlighted. -1 chooses none.
 */
public class SelectItemsCategoryAdapter extends RecyclerView.Adapter<SelectItemsCategoryAdapter.ViewHolder> {

    private List<String> categories;
    private CategoryItemClick categoryItemClick;
    /**
     * Position of the highlighted row: the constructor's value at first, then whichever row was
     * tapped last.
     */
    private int selectedPosition;

    public SelectItemsCategoryAdapter(List<String> categories, CategoryItemClick categoryItemClick, int selectedPosition) {
        this.categories = categories;
        this.categoryItemClick = categoryItemClick;
        this.selectedPosition = selectedPosition;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_category, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final String category = categories.get(position);
        holder.categoryTv.setText(category);
        // Only the row at selectedPosition gets the primary background and white text; every other
        // row gets the light grey background and the other text color.
        boolean selected = position == selectedPosition;
        holder.categoryTv.setBackgroundResource(selected ? R.color.colorPrimary : R.color.colorLightGrey);
        holder.categoryTv.setTextColor(selected ? Color.WHITE : 0xFF212121);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read from the holder at tap time, because the bound position can
                // be out of date once rows move.
                int clicked = holder.getAdapterPosition();
                selectedPosition = clicked;
                // Rebinding every row is what takes the highlight off the previous choice. The
                // callback runs only after the new position is stored.
                notifyDataSetChanged();
                // v is the row's itemView, so id is that view's id.
                categoryItemClick.onCategoryClick(category, clicked, v.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView categoryTv;

        public ViewHolder(@NonNull View row) {
            super(row);
            categoryTv = row.findViewById(R.id.category_name);
        }
    }

    public interface CategoryItemClick {
        void onCategoryClick(String category, int position, int id);
    }
}
