/*
 * Shows news items in a RecyclerView. Each row is inflated from the news layout and filled from
 * the ModelNews at its position: the title, a formatted date, the source name and an image loaded
 * with Glide. Row taps go to the listener passed to the constructor. The adapter keeps the
 * caller's own list rather than a copy, so clear() empties that same list and then reports the
 * removed range.
 */
package com.talvirix.mealtemple.ui.news.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.model.ModelNews;
import com.talvirix.mealtemple.util.DateUtil;
import com.talvirix.mealtemple.util.Util;

import java.util.List;

public class NewsListAdapter extends RecyclerView.Adapter<NewsListAdapter.ItemsViewHolder> {

    public interface OnClickNewsListener{
        void onClickItemNews(View v, ModelNews news);
    }

    private OnClickNewsListener mNewsListener;
    private final List<ModelNews> lists;

    public NewsListAdapter(List<ModelNews> items, OnClickNewsListener mNewsListener) {
        lists = items;
        this.mNewsListener = mNewsListener;
    }

    @NonNull
    @Override
    public ItemsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_news_list, parent, false);
        return new ItemsViewHolder(v);

    }

    @Override
    public void onBindViewHolder(@NonNull final ItemsViewHolder holder, int position) {
        final ModelNews modelNews = lists.get(position);

        if (modelNews != null){
            holder.txtTitleNews.setText(modelNews.getTitle());
            holder.txtDate.setText(DateUtil.formatNewsDate(modelNews.getPublishedAt()));
            // getSource() is read without a check, so every non-null item needs a source.
            holder.txtSource.setText(modelNews.getSource().getName());

            // An item with no image URL loads the placeholder address from Constant instead.
            Glide.with(holder.imageNews)
                    .load((modelNews.getUrlToImage() == null) ? Constant.URl_IMAGE_NO_AVAILABLE :
                            modelNews.getUrlToImage())
                    .into(holder.imageNews);
            Util.logDebug("Test", modelNews.getTitle()+", "+modelNews.getUrlToImage());

            // Each bind replaces the previous click listener, so a recycled row reports the item
            // it currently shows.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole row view is passed to the listener, not the view that was tapped.
                    mNewsListener.onClickItemNews(holder.itemView, modelNews);
                }
            });

        }

    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    public class ItemsViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageNews;
        private TextView txtDate, txtTitleNews, txtSource;
        private View view;

        public ItemsViewHolder(View itemView) {
            super(itemView);
            imageNews = itemView.findViewById(R.id.imgNews);
            txtDate = itemView.findViewById(R.id.txtDate);
            txtTitleNews = itemView.findViewById(R.id.txtTitleNews);
            txtSource = itemView.findViewById(R.id.txtSource);
            view = itemView;
        }
    }

    /**
     * Removing index 0 once per original item empties the list, and a single range notification
     * covers every removed position. For example, with 3 items it calls remove(0) three times and
     * then notifyItemRangeRemoved(0, 3). An empty list sends no notification.
     */
    public void clear() {
        int size = lists.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                lists.remove(0);
            }
            notifyItemRangeRemoved(0, size);
        }
    }

}
