/*
 * Reads the order type, the status, the client coordinates and the driver's Waypoint from the
 * intent, then waits for the map fragment to call onMapReady. There the client gets a drop-off
 * marker. The first point of the driver's waypoint list, when there is one, gets a pickup marker.
 * The camera then moves to the driver, or to the client when no driver point exists. The back
 * button and system back both pass through onBackPressed.
 */
package com.talvirix.mealtemple.ui.order;

import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.WayPointLatLng;
import com.talvirix.mealtemple.api.model.Waypoint;
import com.talvirix.mealtemple.ui.BaseActivity;

/**
 * Shows where the rider or driver is and the order's status, with the client's point on the same
 * map. Leaving returns RESULT_OK to the order detail.
 */
public class TrackRiderActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * Client position from the intent. A missing extra gives 0, which puts the marker at latitude
     * 0, longitude 0.
     */
    private double latClient, lngClient;
    /**
     * The driver's route to the pickup; it starts where the driver is. Null when none was sent.
     */
    private Waypoint waypointDriver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_rider);
        TextView title = findViewById(R.id.title);
        TextView statusTv = findViewById(R.id.statusTv);
        String typeOrder = getIntent().getStringExtra("typeOrder");
        // Any type other than "delivery" in any letter case, including a missing extra, gets the
        // driver title.
        title.setText("delivery".equalsIgnoreCase(typeOrder) ? R.string.track_rider : R.string.track_driver);
        statusTv.setText(getIntent().getStringExtra("status"));
        latClient = getIntent().getDoubleExtra("latClient", 0);
        lngClient = getIntent().getDoubleExtra("lngClient", 0);
        waypointDriver = (Waypoint) getIntent().getSerializableExtra("waypointDriver");

        findViewById(R.id.backButton).setOnClickListener(v -> onBackPressed());

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.google_map);
        // Markers can only be added once the map exists, so all drawing waits for onMapReady.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng client = new LatLng(latClient, lngClient);
        googleMap.addMarker(new MarkerOptions().position(client).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_off)));
        LatLng center = client;
        // Each check covers a case where get(0) would otherwise fail: no waypoint, no list or an
        // empty list.
        if (waypointDriver != null && waypointDriver.getListLatLng() != null && !waypointDriver.getListLatLng().isEmpty()) {
            WayPointLatLng driver = waypointDriver.getListLatLng().get(0);
            center = new LatLng(driver.getLatitute(), driver.getLongitute());
            googleMap.addMarker(new MarkerOptions().position(center).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_pickup)));
        }
        // Zoom 15 frames a street-level view around the chosen point.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 15f));
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed() finishes the activity, so leaving by back
        // always hands RESULT_OK to the caller.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
