/*
 * Plain stand-in for the Places SDK (com.google.android.libraries.places), which no reachable registry serves and which needs Google's servers.
 * Same package and names as the SDK; only what the app calls. The IntentBuilder builds the Intent that opens
 * the place search: action "com.google.android.libraries.places.widget.AUTOCOMPLETE", extras "mode" (the
 * AutocompleteActivityMode's name) and "fields" (the Place.Field names asked for). The host plays the search
 * screen and answers the app's startActivityForResult:
 *   RESULT_OK with extras "place_id" (String), "place_address" (String), "place_lat", "place_lng" (double);
 *   AutocompleteActivity.RESULT_ERROR with extras "status_code" (int) and "status_message" (String).
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {
    private static final String ACTION = "com.google.android.libraries.places.widget.AUTOCOMPLETE";

    private Autocomplete() {
    }

    /** Reads the place the user chose from a RESULT_OK result Intent. */
    public static Place getPlaceFromIntent(Intent intent) {
        LatLng latLng = intent.hasExtra("place_lat") && intent.hasExtra("place_lng")
                ? new LatLng(intent.getDoubleExtra("place_lat", 0), intent.getDoubleExtra("place_lng", 0)) : null;
        return Place.builder()
                .setAddress(intent.getStringExtra("place_address"))
                .setLatLng(latLng)
                .build();
    }

    /** Reads why the search failed from a RESULT_ERROR result Intent. */
    public static Status getStatusFromIntent(Intent intent) {
        return new Status(intent.getIntExtra("status_code", 13), intent.getStringExtra("status_message"));
    }

    public static class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        public Intent build(Context context) {
            ArrayList<String> fieldNames = new ArrayList<>();
            for (Place.Field field : fields) fieldNames.add(field.name());
            return new Intent(ACTION)
                    .setPackage(context.getPackageName())
                    .putExtra("mode", mode.name())
                    .putStringArrayListExtra("fields", fieldNames);
        }
    }
}
