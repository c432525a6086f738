/*
 * Shows a list of WayPointLatLng entries, one TextView per row from item_history_place. On each
 * bind it first formats the coordinates as text, then asks the platform Geocoder for at most one
 * address and uses that address's first line when there is one. A geocoder IOException is logged,
 * and the coordinates stay as the row text. Clicks pass the row's entry to the listener, and an
 * IOException from the listener is caught and logged inside the click handler.
 */
package com.talvirix.mealtemple.ui.taxi.adapter;

import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.WayPointLatLng;
import com.talvirix.mealtemple.util.Util;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The taxi screen's recent destinations. The entries keep only coordinates, so each row shows the address the
 * geocoder finds for them, or the coordinates when it finds none. A tap hands the entry to the listener.
 */
public class HistoryPlaceAdapter extends RecyclerView.Adapter<HistoryPlaceAdapter.ViewHolder> {

    public interface OnPlaceClickListener {
        /**
         * May throw IOException. The adapter's click handler catches it and only logs it, so it
         * never reaches the view system.
         */
        void onPlaceClick(View view, WayPointLatLng wayPointLatLng) throws IOException;
    }

    private final List<WayPointLatLng> places;
    private final OnPlaceClickListener onPlaceClickListener;

    public HistoryPlaceAdapter(List<WayPointLatLng> places, OnPlaceClickListener onPlaceClickListener) {
        this.places = places;
        this.onPlaceClickListener = onPlaceClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_place, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final WayPointLatLng place = places.get(position);
        // Locale.US keeps the decimal separator a dot whatever the device language. For example,
        // 11.5564, 104.9282 becomes "11.55640, 104.92820". This text is the fallback when no
        // address is found.
        String text = String.format(Locale.US, "%.5f, %.5f", place.getLatitute(), place.getLongitute());
        try {
            // The lookup is made afresh on every bind, since nothing stores a found address. The
            // limit of 1 means only the best match is ever considered.
            List<Address> addresses = new Geocoder(holder.itemView.getContext(), Locale.getDefault())
                    .getFromLocation(place.getLatitute(), place.getLongitute(), 1);
            // A null list, an empty list and a null first address line each leave the coordinate
            // text in place.
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                text = addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            Util.logDebug(e.getClass().getName(), "history place: " + e.getMessage());
        }
        holder.placeAddress.setText(text);
        // The captured place belongs to this position, so a recycled row reports the entry it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onPlaceClickListener.onPlaceClick(v, place);
                } catch (IOException e) {
                    Util.logDebug(e.getClass().getName(), "history place: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView placeAddress;

        ViewHolder(@NonNull View row) {
            super(row);
            placeAddress = row.findViewById(R.id.placeAddressTv);
        }
    }
}
