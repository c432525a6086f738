/*
 * Lets the user pick a location by panning a Google map under a fixed center pin. Each time the
 * camera settles, a Geocoder turns the point under the pin's tip into an address and a country
 * code. The Places autocomplete overlay and the GPSTracker position only move the camera; the
 * settled center fills saveLat, saveLng, saveCountryCode and fullAddress. In "gotoMap" mode,
 * confirming returns those values at once. Otherwise it asks the user, then loads a server URL for
 * the country code before returning them and writing the shared delivery address.
 */
package com.talvirix.mealtemple.ui.home;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.button.MaterialButton;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.request.ServerUrlWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.util.GPSTracker;
import com.talvirix.mealtemple.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener {

    private GoogleMap mMap;
    private TextView txtMap;
    private String action;
    private LinearLayout search;
    /**
     * Static copy of MockupData.DELIVERY_ADDRESS taken in onCreate when an "action" extra is
     * present, before a confirmed pick in requestServerUrl overwrites that shared value.
     */
    public static String oldEditShippingDeliver;

    private double intentLng, intentLat;
    private ImageView centerImage;
    private String saveCountryCode;
    private Geocoder geocoder;
    /**
     * Device position read once by callLocation; both stay 0 when the tracker cannot get a
     * location.
     */
    private double userLat = 0, userLng = 0;
    /**
     * Map point under the pin tip from the last successful geocode; confirmation returns these,
     * not the camera target.
     */
    private double saveLat, saveLng;
    private String fullAddress;
    /**
     * Mode flag. "gotoMap" from the intent makes onMapReady zoom to the device position and switch
     * the flag to "gotoMapTaxi", which makes confirmation return a result directly. The default
     * single space leads to the confirmation dialog.
     */
    private String checkSelectMap = " ";
    private int AUTOCOMPLETE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        search = findViewById(R.id.map_delivery_location);
        txtMap = findViewById(R.id.txtMap);
        centerImage = findViewById(R.id.center_image);

        if (getIntent() != null && getIntent().hasExtra("action")) {
            action = (String) getIntent().getSerializableExtra("action");
            // An empty action ends onCreate here, before the map, search row and confirm button
            // are wired, so only the back button works.
            if (action.isEmpty()) {
                return;
            }
            oldEditShippingDeliver = MockupData.DELIVERY_ADDRESS;
        }

        if (getIntent() != null && getIntent().hasExtra("gotoMap")) {
            checkSelectMap = getIntent().getStringExtra("gotoMap");
            intentLat = getIntent().getDoubleExtra("userLat", 0);
            intentLng = getIntent().getDoubleExtra("userLng", 0);
        }


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.google_map);
        mapFragment.getMapAsync(this);

        // Fills userLat and userLng, which onMapReady uses in "gotoMap" mode and getMyLocation
        // uses later.
        callLocation();


        MaterialButton confirm = findViewById(R.id.setLocationButton);
        confirm.setOnClickListener(this);

        geocoder = new Geocoder(MapsActivity.this, Locale.getDefault());

        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Briefly disable the view to block repeated taps
                v.setEnabled(false);
                // Re-enabled after 100 ms, so a double tap inside that window does not open a
                // second overlay.
                v.postDelayed(new Runnable() {
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 100);


                // Set the fields to specify which types of place data to return.
                if (!Places.isInitialized()) {
                    // Places is initialized lazily with the same key string as the map; the
                    // isInitialized check skips repeat setup on later taps.
                    Places.initialize(getApplicationContext(),
                            getString(R.string.google_maps_key));
                }

                // onActivityResult uses only the coordinates, to move the camera, and the address,
                // for logging.
                List<Place.Field> fields = Arrays.asList(Place.Field.ID,
                        Place.Field.ADDRESS, Place.Field.LAT_LNG);


                // Start the autocomplete intent.
                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.OVERLAY, fields)
                        .build(MapsActivity.this);
                startActivityForResult(intent, AUTOCOMPLETE);

            }

        });
    }

    /**
     * Centers the map and, when location permission is granted, enables the
     * my-location layer and resolves the address under the center pin whenever
     * the camera stops moving.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // In "gotoMap" mode the camera starts at the device position. Otherwise it starts at the
        // latitude and longitude inherited from BaseActivity, which requestServerUrl sets on a
        // confirmed pick.
        if (checkSelectMap.equals("gotoMap")) {
            zoomMap(userLat, userLng);
            checkSelectMap = "gotoMapTaxi";
        } else {
            zoomMap(latitude, longitude);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either permission no camera-idle listener is set, so the address label is
            // filled only when the confirm button runs the geocode itself.
            return;
        } else {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.getUiSettings().setCompassEnabled(false);

            // Fires after panning, zooming or an animateCamera call ends, so the saved values
            // track the point under the pin.
            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    displayAddressByImageCenter();
                }
            });


        }
    }

    private void zoomMap(double lat, double lng) {

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15f));
    }

    /**
     * Returns the first address line, or "" when the map is not ready or nothing is found. On
     * IOException it also returns "", and the saved fields keep their previous values.
     */
    private String displayAddressByImageCenter() {

        if (mMap == null) {
            return "";
        }
        try {
            int height = centerImage.getHeight();
            // Already half the width, so centerX is the image's midpoint. For example, x 500 and
            // width 100 give 550, and y 800 with height 120 give centerY 860 and a sampled y of
            // 905.
            int width = centerImage.getWidth() / 2;
            int iv_x = (int) centerImage.getX();
            int iv_y = (int) centerImage.getY();

            int centerX = iv_x + width;
            int centerY = iv_y + height / 2;

            // Offset down to the tip of the pin image
            Point p = new Point();
            p.set(centerX, centerY + 45);
            Projection proj = mMap.getProjection();
            LatLng centerLatLng = proj.fromScreenLocation(p);

            // Geocoding runs on the main thread and can block it; no result gives an empty
            // address and an empty country code.
            List<Address> addresses = geocoder.getFromLocation(
                    centerLatLng.latitude,
                    centerLatLng.longitude,
                    1);

            String fullAddress = getFullAddress(addresses);

            try {
                // Checks the country name but stores the country code.
                if (addresses != null && addresses.size() > 0 && addresses.get(0).getCountryName() != null) {
                    saveCountryCode = addresses.get(0).getCountryCode();
                } else {
                    saveCountryCode = "";
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

            txtMap.setText(String.format("%s", fullAddress));

            // The local fullAddress shadows the field; this stored copy is what the "gotoMapTaxi"
            // result sends.
            this.fullAddress = fullAddress;
            saveLat = centerLatLng.latitude;
            saveLng = centerLatLng.longitude;


            return fullAddress;
        } catch (IOException e) {
            Util.logDebug(e.getClass().getName(), "onResult: " + e.getMessage());
        }


        return "";
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.setLocationButton) {

            // Geocodes again at the current pin before acting, so the saved values match the pin
            // even if no camera-idle event ran.
            String displayAddress = displayAddressByImageCenter();

            if (checkSelectMap != null && checkSelectMap.equals("gotoMapTaxi")) {
                // Returns the address and coordinates under keys "delivery_address", "lat" and
                // "lng", without contacting the server or changing MockupData.
                Intent callTaxi = new Intent();
                callTaxi.putExtra("delivery_address", fullAddress);
                callTaxi.putExtra("lat", saveLat);
                callTaxi.putExtra("lng", saveLng);

                setResult(RESULT_OK, callTaxi);

                finish();

            } else {
                popupInformLocation(displayAddress);
            }


        } else if (v == findViewById(R.id.location_meBtn)) {
            if (mMap != null) {
                getMyLocation(mMap);
            }
        }
    }

    private String getFullAddress(List<Address> addresses) {
        if (addresses != null && addresses.size() > 0) {
            return addresses.get(0).getAddressLine(0);
        }
        return "";
    }

    private void popupInformLocation(final String fullAddress) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setMessage(fullAddress + "\n" + getString(R.string.delivery_location));
        builder.setNegativeButton(getString(R.string.no), null);
        // Yes starts the server lookup with the country code from the latest geocode; No has no
        // listener and only closes the dialog.
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestServerUrl(saveCountryCode, fullAddress);
            }
        });
        builder.show();

    }

    //AutoComplete Address
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AUTOCOMPLETE) {
            if (resultCode == RESULT_OK) {
                // Moving the camera triggers the idle listener, when it was set, which geocodes
                // the new center; the place's own address is only logged.
                Place place = Autocomplete.getPlaceFromIntent(data);

                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 15f));
                Util.logDebug("placeAuto", "Place:" + place.getAddress() + " , " + place.getLatLng());

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
            }
        }
    }

    /**
     * On success, whatever the boolean, it copies the code and saved coordinates into
     * BaseActivity's countryCode, latitude and longitude and writes MockupData.DELIVERY_ADDRESS.
     * It then finishes with RESULT_OK and extras "late", "lng" and "delivery_address". On failure
     * the activity stays open and shows the location notice.
     */
    private void requestServerUrl(final String code, final String fullAddress) {
        new ServerUrlWs().readServerUrl(code, new ServerUrlWs.loadServerUrl() {
            @Override
            public void onLoadSuccess(boolean success) {

                Intent data = new Intent();
                countryCode = code;
                latitude = saveLat;
                longitude = saveLng;
                data.putExtra("late", latitude);
                data.putExtra("lng", longitude);
                Util.logDebug("locationDebug", "lat :" + latitude + " long :" + longitude);
                data.putExtra("delivery_address", fullAddress);
                MockupData.DELIVERY_ADDRESS = fullAddress;
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onLoadFailed(String error) {
                popupMessage(MapsActivity.this);
            }
        });
    }

    /**
     * Public and static, so it works with any activity; the isFinishing check keeps the dialog off
     * an activity that is closing.
     */
    public static void popupMessage(Activity activity) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setTitle(null);
        builder.setMessage(R.string.it_seems_your_location);
        builder.setPositiveButton(String.format(Locale.US, "%s", activity.getString(R.string.ok)), null);

        if (!activity.isFinishing()) {
            builder.show();
        }
    }

    private void getMyLocation(final GoogleMap googleMap) {

        // Moves only when both stored values are above zero, so a missing fix (0, 0) leaves the
        // camera where it is.
        if (userLat > 0 && userLng > 0) {

            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLat, userLng), 15f));
        }

    }

    // GPSTracker class
    private void callLocation() {
        GPSTracker tracker = new GPSTracker(this);
        if (tracker.canGetLocation()) {
            userLat = tracker.getLatitude();
            userLng = tracker.getLongitude();
        }
    }

}
