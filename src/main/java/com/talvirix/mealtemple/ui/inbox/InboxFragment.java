/*
 * Fetches the first page of inbox messages for the saved topic and shows them in a ListView
 * through an ArrayAdapter backed by the messages list. onCreateView builds the list and starts
 * loadInbox. Its callback replaces the list contents, notifies the adapter and lets showEmpty set
 * the empty text from the list size. A row tap hands the message to openOrder, which starts the
 * order detail screen only when the message carries an order id. Message fields are read through
 * text(), which turns absent or null values into empty strings.
 */
package com.talvirix.mealtemple.ui.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.CustomCallback;
import com.talvirix.mealtemple.api.CustomResponseListener;
import com.talvirix.mealtemple.api.RetrofitGenerator;
import com.talvirix.mealtemple.ui.BaseFragment;
import com.talvirix.mealtemple.ui.order.OrderDetailActivity;
import com.talvirix.mealtemple.util.DateUtil;
import com.talvirix.mealtemple.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The inbox tab: the messages sent to this device's push topic (pref "topic"). A message about an
 * order opens that order, and its back button returns here.
 */
public class InboxFragment extends BaseFragment {

    /**
     * Only page 1 is ever requested, so at most 50 messages are shown.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * The ArrayAdapter reads this same list, so it is refilled in place and then notified rather
     * than replaced.
     */
    private final List<JsonObject> messages = new ArrayList<>();
    private ArrayAdapter<JsonObject> adapter;
    private ProgressBar progressBar;
    private TextView emptyTv;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inbox, container, false);
        ListView listView = view.findViewById(R.id.inbox_list);
        progressBar = view.findViewById(R.id.inbox_progress);
        emptyTv = view.findViewById(R.id.inbox_empty);

        adapter = new ArrayAdapter<JsonObject>(mActivity, R.layout.layout_inbox_item, messages) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // Reuses the recycled row when the ListView offers one. The child views are looked
                // up on each call because rows keep no holder.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_item, parent, false);
                JsonObject message = getItem(position);
                ((TextView) row.findViewById(R.id.inbox_title)).setText(text(message, "title"));
                ((TextView) row.findViewById(R.id.inbox_message)).setText(text(message, "message"));
                ((TextView) row.findViewById(R.id.inbox_date)).setText(DateUtil.formatDateUptoCurrentRegion(text(message, "created_at")));
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The click position indexes messages directly because no header views are added
                // to the ListView.
                openOrder(messages.get(position));
            }
        });

        loadInbox();
        return view;
    }

    private void loadInbox() {
        String topic = Util.getString("topic", mActivity);
        // Without a base URL or a saved topic, no request is made and the empty text is shown at
        // once.
        if (Constant.getBaseUrl() == null || topic.isEmpty()) {
            showEmpty();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Requests page 1 of PAGE_SIZE items for the topic with the role string "CUSTOMER",
        // through the authenticated service.
        RetrofitGenerator.createServiceWithAuth(mActivity).getInbox(1, PAGE_SIZE, topic, "CUSTOMER")
                .enqueue(new CustomCallback(mActivity, new CustomResponseListener() {
                    @Override
                    public void onSuccess(JsonObject jsonObject) {
                        progressBar.setVisibility(View.GONE);
                        // Clearing first means a response without the expected nested "data"
                        // leaves an empty list rather than messages from an earlier load.
                        messages.clear();
                        // "data" is a page: the messages are in its own "data" array.
                        if (jsonObject.has("data") && jsonObject.get("data").isJsonObject()
                                && jsonObject.getAsJsonObject("data").has("data")) {
                            JsonArray data = jsonObject.getAsJsonObject("data").getAsJsonArray("data");
                            for (JsonElement element : data) {
                                // Array entries that are not objects are skipped, so every row has
                                // a JsonObject to read.
                                if (element.isJsonObject()) {
                                    messages.add(element.getAsJsonObject());
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        showEmpty();
                    }

                    @Override
                    public void onError(String message, int code) {
                        progressBar.setVisibility(View.GONE);
                        showEmpty();
                        // The popup is raised only while the fragment is still attached.
                        if (isAdded()) {
                            Util.popupMessage(null, message, mActivity);
                        }
                    }
                }));
    }

    private void showEmpty() {
        // Runs after every outcome, so on an error the text reflects whatever messages already
        // held.
        emptyTv.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Opens the order a message names; messages about no order only stay in the list. */
    private void openOrder(JsonObject message) {
        String orderId = text(message, "order_id");
        // A message whose order_id is missing or JSON null gives "", and the tap does nothing.
        if (orderId.isEmpty()) {
            return;
        }
        Intent intent = new Intent(mActivity, OrderDetailActivity.class);
        intent.putExtra("orderId", orderId);
        intent.putExtra("typeOrder", text(message, "order_type"));
        intent.putExtra("status", text(message, "status"));
        intent.putExtra("comBack", "back");
        startActivity(intent);
    }

    /**
     * Returns "" for a null message, a missing key or a JSON null. Other primitives come back in
     * string form, so {"order_id": 42} gives "42".
     */
    private static String text(JsonObject message, String key) {
        if (message == null || !message.has(key) || message.get(key).isJsonNull()) {
            return "";
        }
        return message.get(key).getAsString();
    }
}
