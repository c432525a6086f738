/*
 * Reads an optional Category extra for the title, builds a RecyclerView over newsList with a
 * NewsListAdapter, then requests the headlines for BaseActivity.countryCode. The success callback
 * calls the adapter's clear(), converts each element of the response's "data" array into a
 * ModelNews, adds it to newsList and notifies the adapter. A tap hands the item's URL to whichever
 * activity handles ACTION_VIEW.
 */
package com.talvirix.mealtemple.ui.news;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.CustomCallback;
import com.talvirix.mealtemple.api.CustomResponseListener;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.api.model.Category;
import com.talvirix.mealtemple.api.model.ModelNews;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.news.adapter.NewsListAdapter;
import com.talvirix.mealtemple.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The headlines of the user's country (opened from the home category of type NEWS, extra
 * "category"); a tap opens the article.
 */
public class NewsActivity extends BaseActivity {

    private final List<ModelNews> newsList = new ArrayList<>();
    private NewsListAdapter newsListAdapter;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        // Without the extra, the title keeps the text set in the layout.
        Category category = (Category) getIntent().getSerializableExtra("category");
        TextView title = findViewById(R.id.title);
        if (category != null) {
            title.setText(category.getName());
        }
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressBar = findViewById(R.id.progressBar);

        RecyclerView recyclerView = findViewById(R.id.recyclerViewNews);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        newsListAdapter = new NewsListAdapter(newsList, new NewsListAdapter.OnClickNewsListener() {
            @Override
            public void onClickItemNews(View v, ModelNews news) {
                // An item with a null URL does nothing when tapped.
                if (news.getUrl() != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(news.getUrl())));
                }
            }
        });
        recyclerView.setAdapter(newsListAdapter);

        loadNews();
    }

    private void loadNews() {
        progressBar.setVisibility(View.VISIBLE);
        // Uses the service created without auth. The shared country code is read at the moment the
        // request is built.
        RetrofitGenerator.createService().getNewsHeadlines(BaseActivity.countryCode)
                .enqueue(new CustomCallback(this, new CustomResponseListener() {
                    @Override
                    public void onSuccess(JsonObject jsonObject) {
                        progressBar.setVisibility(View.GONE);
                        newsListAdapter.clear();
                        // When "data" is missing or is not an array, nothing is added and the
                        // adapter is only notified.
                        if (jsonObject.has("data") && jsonObject.get("data").isJsonArray()) {
                            for (JsonElement element : jsonObject.getAsJsonArray("data")) {
                                // Each element is converted by Gson into a ModelNews and added to
                                // newsList, the same list the adapter was constructed with.
                                newsList.add(new Gson().fromJson(element, ModelNews.class));
                            }
                        }
                        newsListAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(String message, int code) {
                        progressBar.setVisibility(View.GONE);
                        // On failure newsList is left as it was, and the message is shown in a
                        // popup.
                        Util.popupMessage(null, message, NewsActivity.this);
                    }
                }));
    }
}
