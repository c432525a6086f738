/*
 * Lets the user pick a taxi pickup and drop-off on a Google map, asks the server for a route and
 * the services that cover it, and then opens ChooseTransportActivity. The pickup comes from the
 * point under the centre image whenever the camera stops moving, from Places autocomplete, or from
 * intent extras. The drop-off comes from autocomplete, the MapsActivity pin screen, the
 * recent-places list, or intent extras. All of these paths write the shared pickLat, pickLng,
 * dropLat and dropLng fields, where a drop-off of 0.0 means none is chosen, and then call
 * getDriverServer. Its callbacks draw the route and fill listServices, taxiWaypoint and message,
 * which the book button reads afterwards.
 */
package com.talvirix.mealtemple.ui.taxi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.Services;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.model.WayPointLatLng;
import com.talvirix.mealtemple.api.model.Waypoint;
import com.talvirix.mealtemple.api.model.response.Config;
import com.talvirix.mealtemple.api.request.ConfigWs;
import com.talvirix.mealtemple.api.request.ProfileWs;
import com.talvirix.mealtemple.api.request.ServerUrlWs;
import com.talvirix.mealtemple.api.request.TaxiWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.home.MapsActivity;
import com.talvirix.mealtemple.ui.home.ShopListFragment;
import com.talvirix.mealtemple.ui.taxi.adapter.HistoryPlaceAdapter;
import com.talvirix.mealtemple.util.GPSTracker;
import com.talvirix.mealtemple.util.Util;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TaxiMapActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * Request codes for the MapsActivity pin screen, the system location settings screen and the
     * runtime location permission request; the autocomplete screen uses AUTOCOMPLETE below.
     */
    private static final int REQUEST_CODE_EDIT_ADDRESS = 235;
    private static final int REQUEST_CODE_ENABLE_LOCATION = 127;
    private static final int REQUEST_LOCATION_PERMISSION = 172;

    private GoogleMap mMap;
    private View progressBar;
    private Geocoder geocoder;
    private Button btnBook;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * checkDrawMap is true while a route is drawn, which stops camera-idle events from replacing
     * the pickup. callLocation is set only when GPS was found off, and lets the location callback
     * take the next fix.
     */
    private boolean checkDrawMap = false, callLocation = false;
    private ImageButton myLocationBtn;
    private RecyclerView recyclerView;
    private TextView txtFrom, txtTo;
    private ImageView centerImage, clearText;
    /**
     * Request code for the Places autocomplete screen, matched in onActivityResult.
     */
    private int AUTOCOMPLETE = 2;
    private HistoryPlaceAdapter historyPlaceAdapter;
    /**
     * Device position used to centre the map and passed to MapsActivity; it stays 0.0, 0.0 until
     * GPSTracker or the location callback supplies one.
     */
    private double userLat = 0.0, userLng = 0.0;
    /**
     * The current trip ends; a drop-off of 0.0 in both coordinates means no destination is set,
     * and the book button and onCreate test for that.
     */
    private double pickLat, pickLng, dropLat, dropLng;
    /**
     * Holds "goto" or "from" to tell onActivityResult whether the autocomplete result fills the
     * drop-off or the pickup.
     */
    private String swipeSearch;
    /**
     * Route line width in pixels for drawMap.
     */
    private int width = 10;
    /**
     * Recent drop-offs, newest first and at most five, kept in shared preferences under
     * "placeHistory" and shown in recyclerView.
     */
    private List<WayPointLatLng> wayPointLatLngList = new ArrayList<>();
    /**
     * String form of the four trip coordinates sent to ChooseTransportActivity; the key spellings
     * are the same ones read from the incoming "dropLatLng" extra.
     */
    private HashMap<String, String> pickDropPlace = new HashMap<>();
    private List<Services> listServices;
    private Waypoint taxiWaypoint;
    /**
     * Last failure text from getDriverServer, reset to "" on success; the book button refuses to
     * continue while it holds the out-of-zone text.
     */
    String message = "";
    private ImageView pinOnMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_map);

        txtFrom = findViewById(R.id.txtFrom);
        txtTo = findViewById(R.id.txtTo);
        centerImage = findViewById(R.id.center_image);
        pinOnMap = findViewById(R.id.pinOnMap);
        btnBook = findViewById(R.id.btnBookTaxi);
        recyclerView = findViewById(R.id.listPlaceHistory);
        myLocationBtn = findViewById(R.id.location_meBtn);
        clearText = findViewById(R.id.clear);
        progressBar = findViewById(R.id.progress_loading);
        // checkPermission may read GPSTracker or show the GPS dialog, and initLocationCallBack
        // must build locationRequest and locationCallback before onResume calls
        // startLocationUpdates.
        checkPermission();
        initLocationCallBack();
        // Starts the asynchronous chain that loads the server URL, then the config and the
        // profile; getDriverServer sends nothing until the base URL is set.
        getUrls();
        // Gives userLat and userLng a first value so that onMapReady can centre the camera on the
        // device.
        callLocation();
        btnBook.setEnabled(true);
        // A one-row horizontal grid, so the history entries scroll sideways.
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 1, GridLayoutManager.HORIZONTAL, false));

        // getArrayList returns null when nothing is stored under the key, and in that case the
        // adapter is not bound here.
        if (getArrayList("placeHistory") != null) {
            wayPointLatLngList = getArrayList("placeHistory");
            historyPlaceAdapter = new HistoryPlaceAdapter(wayPointLatLngList, onPlaceClickListener);
            recyclerView.setAdapter(historyPlaceAdapter);
        }

        // Another screen can open this one with a "dropLatLng" map. It must hold both pickup keys,
        // because they are parsed without a check, and it may also hold both drop-off keys.
        if (getIntent() != null && getIntent().hasExtra("dropLatLng")) {
            // A local Geocoder is needed because the geocoder field is only created near the end
            // of onCreate.
            Geocoder geocoder = new Geocoder(TaxiMapActivity.this, Locale.getDefault());
            pickDropPlace = (HashMap<String, String>) getIntent().getSerializableExtra("dropLatLng");
            if (pickDropPlace != null && pickDropPlace.containsKey("dropoff_latitute") && pickDropPlace.containsKey("dropoff_longitute")) {
                dropLat = Double.parseDouble(pickDropPlace.get("dropoff_latitute"));
                dropLng = Double.parseDouble(pickDropPlace.get("dropoff_longitute"));
                try {
                    // Only the first match is used; on IOException the text field keeps its old
                    // value while the coordinates stay set.
                    List<Address> addresses = geocoder.getFromLocation(dropLat, dropLng, 1);
                    txtTo.setText(getFullAddress(addresses));
                    clearText.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                dropLat = 0.0;
                dropLat = 0.0;
            }
            pickLat = Double.parseDouble(pickDropPlace.get("pickup_latitute"));
            pickLng = Double.parseDouble(pickDropPlace.get("pickup_longitute"));
            try {
                List<Address> addresses = geocoder.getFromLocation(pickLat, pickLng, 1);
                txtFrom.setText(getFullAddress(addresses));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A route is requested at once only when both drop-off coordinates are non-zero.
            if (dropLat != 0.0 && dropLng != 0.0) {
                getDriverServer();
            }
        }

        // Opens MapsActivity to pick a drop-off by pin; the result returns under
        // REQUEST_CODE_EDIT_ADDRESS with "delivery_address", "lat" and "lng" extras.
        pinOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Util.firebaseAnalytics(TaxiMapActivity.this, "click_on", "pin_on_map");
                // Disabling the view for 100 ms keeps a quick double tap from starting the screen
                // twice.
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true); //取消按鈕鎖死
                    }
                }, 100);
                Intent intent = new Intent(TaxiMapActivity.this, MapsActivity.class);
                intent.putExtra("gotoMap", "gotoMap");
                intent.putExtra("userLat", userLat);
                intent.putExtra("userLng", userLng);
                startActivityForResult(intent, REQUEST_CODE_EDIT_ADDRESS);
            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backPress();
            }
        });

        // The clear button shares backPress, which, while a drop-off is shown, only resets the
        // drop-off instead of leaving the screen.
        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPress();
            }
        });

        btnBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true); //取消按鈕鎖死
                    }
                }, 100);
                // The map is refreshed from the current fields before any branch, so whichever
                // screen opens next gets the latest coordinates.
                pickDropPlace.put("pickup_latitute", String.valueOf(pickLat));
                pickDropPlace.put("pickup_longitute", String.valueOf(pickLng));
                pickDropPlace.put("dropoff_latitute", String.valueOf(dropLat));
                pickDropPlace.put("dropoff_longitute", String.valueOf(dropLng));
                // The string test matches only when both drop-off values are exactly 0.0.
                // getDriverServer then ends in onLoadSuccessWithoutDrop, which opens
                // ChooseTransportActivity itself.
                if (String.valueOf(dropLat).equals("0.0") && String.valueOf(dropLng).equals("0.0")) {
                    getDriverServer();
                } else if (message.equalsIgnoreCase("Sorry, Your booking is out zone.")) {
                    Util.popupMessage(getString(R.string.error), "Sorry, Your booking is out zone.", TaxiMapActivity.this);
                } else {
                    // listServices and taxiWaypoint come from the last onLoadSuccess.
                    Intent intent = new Intent(TaxiMapActivity.this, ChooseTransportActivity.class);
                    intent.putExtra("servicesList", (Serializable) listServices);
                    intent.putExtra("taxiWaypoint", taxiWaypoint);
                    intent.putExtra("pickDropPlace", pickDropPlace);
                    intent.putExtra("pickup_lat", pickLat);
                    intent.putExtra("pickup_long", pickLng);
                    intent.putExtra("drop_lat", dropLat);
                    intent.putExtra("drop_long", dropLng);
                    startActivity(intent);
                }
            }
        });

        txtTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true); //取消按鈕鎖死
                    }
                }, 100);
                // swipeSearch must be set before searchMap, because onActivityResult reads it to
                // decide which end of the trip the chosen place fills.
                swipeSearch = "goto";
                TaxiMapActivity.this.searchMap();
            }
        });

        txtFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true); //取消按鈕鎖死
                    }
                }, 100);
                swipeSearch = "from";
                searchMap();
            }
        });

        // Used by displayAddressByImageCenter, which runs from the camera-idle listener set up in
        // onMapReady.
        geocoder = new Geocoder(TaxiMapActivity.this, Locale.getDefault());
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.google_map);
        // onMapReady is called later, once the map has loaded.
        mapFragment.getMapAsync(this);
    }

    /**
     * Reacts only to the my-location button, and does nothing until onMapReady has set mMap.
     */
    public void onClick(View v) {
        if (v == myLocationBtn) {
            if (mMap != null) {
                getMyLocation(mMap);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setCompassEnabled(false);
        // Zoom 15 on the position from callLocation; it is 0.0, 0.0 if GPSTracker had no location
        // yet.
        mMap.animateCamera(CameraUpdateFactory
                .newLatLngZoom(new LatLng(userLat, userLng), 15));   //Set zoom level in onMapReady
        // Without either location permission the method stops here, so the camera-idle listener is
        // never set and the pickup does not follow the map centre.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        // Each time the camera stops moving, the point under the centre image becomes the pickup,
        // unless a route is drawn.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (!checkDrawMap) {
                    displayAddressByImageCenter();
                }
            }
        });
        mMap.getUiSettings().setZoomControlsEnabled(false);
        btnBook.setEnabled(true);
    }

    /**
     * Takes the centre pixel of centerImage, moves it 40 px down and converts it to a map
     * position. For example, an image at x=500, y=800 that is 60 by 80 px gives the point (530,
     * 880). The pickup fields change only if geocoding does not throw; an empty result still moves
     * the pickup but blanks its text.
     */
    private String displayAddressByImageCenter() {
        String addressText = "";
        try {
            int imageLength = centerImage.getHeight();
            int imageWidthOffset = centerImage.getWidth() / 2;
            int imageHeightOffset = imageLength / 2;
            int rightOffsetX = (int) centerImage.getX() + imageWidthOffset;
            int rightOffsetY = (int) centerImage.getY() + imageHeightOffset;
            Point point = new Point(rightOffsetX, rightOffsetY + 40);
            LatLng rightBottomCoor = mMap.getProjection()
                    .fromScreenLocation(point);
            List<Address> addresses = geocoder.getFromLocation(rightBottomCoor.latitude,
                    rightBottomCoor.longitude, 1);
            addressText = getFullAddress(addresses);
            Util.logDebug("addressTest", addressText + ":" + rightBottomCoor.latitude + "," + rightBottomCoor.longitude);
            txtFrom.setText(String.format("%s", addressText));
            pickLat = rightBottomCoor.latitude;
            pickLng = rightBottomCoor.longitude;
        } catch (IOException e) {
            Util.logDebug(e.getClass().getName(), "onResult: " + e.getMessage());
        }
        return addressText;
    }

    /**
     * Only the first match's first address line is used. No match (an empty list or null) gives
     * the empty string, not null.
     */
    private String getFullAddress(List<Address> addresses) {
        String addressStr = "";
        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            addressStr = address.getAddressLine(0);
        }
        return addressStr;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Places autocomplete result; the intent carries either a place or an error status.
        if (requestCode == AUTOCOMPLETE) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                // swipeSearch was set by the tapped field just before searchMap, so it is not null
                // here.
                if (swipeSearch.equals("goto")) {
                    dropLat = place.getLatLng().latitude;
                    dropLng = place.getLatLng().longitude;
                    WayPointLatLng wayPointLatLng = new WayPointLatLng(dropLat, dropLng);
                    // The newest drop-off goes first. When the list reaches six, the oldest at
                    // index 5 is dropped, so it holds at most five; choosing the same place twice
                    // stores it twice.
                    wayPointLatLngList.add(0, wayPointLatLng);
                    if (wayPointLatLngList.size() == 6) {
                        wayPointLatLngList.remove(5);
                    }
                    saveArrayList(wayPointLatLngList, "placeHistory");
                    getDriverServer();
                    txtTo.setText(place.getAddress());
                    clearText.setVisibility(View.VISIBLE);
                } else {
                    txtFrom.setText(place.getAddress());
                    pickLat = place.getLatLng().latitude;
                    pickLng = place.getLatLng().longitude;
                    // A new pickup asks for a route again only when a drop-off is already set.
                    if (!String.valueOf(dropLat).equals("0.0") && !String.valueOf(dropLng).equals("0.0")) {
                        getDriverServer();
                    }
                    // With no drop-off shown the camera jumps to the new pickup. The move then
                    // fires onCameraIdle, which, while no route is drawn, geocodes the centre
                    // again and replaces the pickup with that point.
                    if (txtTo.getText().toString().isEmpty()) {
                        mMap.animateCamera(CameraUpdateFactory
                                .newLatLngZoom(place.getLatLng(), 15));
                    }
                }
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Util.popupMessage(TaxiMapActivity.this.getString(R.string.error), status.getStatusMessage(),
                        TaxiMapActivity.this);
            }
        }
        // Result from MapsActivity; missing "lat" or "lng" extras read as 0.
        if (requestCode == REQUEST_CODE_EDIT_ADDRESS && resultCode == Activity.RESULT_OK && data != null) {
            if (data.hasExtra("delivery_address")) {
                String deliveryAddress = data.getStringExtra("delivery_address");
                dropLat = data.getDoubleExtra("lat", 0);
                dropLng = data.getDoubleExtra("lng", 0);
                WayPointLatLng wayPointLatLng = new WayPointLatLng(dropLat, dropLng);
                wayPointLatLngList.add(0, wayPointLatLng);
                if (wayPointLatLngList.size() == 6) {
                    wayPointLatLngList.remove(5);
                }
                saveArrayList(wayPointLatLngList, "placeHistory");
                getDriverServer();
                btnBook.setEnabled(true);
                txtTo.setText(deliveryAddress);
                clearText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void searchMap() {
        Util.firebaseAnalytics(TaxiMapActivity.this, "click_on", "search_map");
        // Initialize the SDK
        if (!Places.isInitialized()) {
            // Places is set up once per process with the Maps key from resources.
            Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));
        }
        // Only the ID, address and position are requested; onActivityResult reads just the address
        // and the position.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.ADDRESS,
                Place.Field.LAT_LNG);
        // Start the autocomplete intent.
        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                .build(TaxiMapActivity.this);
        startActivityForResult(intent, AUTOCOMPLETE);
    }

    /**
     * Sends the current pickup and drop-off to TaxiWs. A drop-off result draws the route; a result
     * without a drop-off goes straight to ChooseTransportActivity; a failure pops up the message
     * and stores it for the book button.
     */
    private void getDriverServer() {
        progressBar.setVisibility(View.VISIBLE);
        // Constant.getBaseUrl stays null until getUrls has loaded it, and then nothing is sent.
        if (Constant.getBaseUrl() != null) {
            new TaxiWs().getDriverServices(pickLat, pickLng, dropLat, dropLng, new TaxiWs.getDriverCallback() {
                @Override
                public void onLoadSuccess(List<Services> services, Waypoint waypoint) {
                    TaxiMapActivity.this.message = "";
                    // Only a non-null waypoint is applied. The map is cleared and redrawn, the
                    // centre image is hidden and checkDrawMap is set, so panning no longer changes
                    // the pickup.
                    if (waypoint != null) {
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        btnBook.setVisibility(View.VISIBLE);
                        listServices = services;
                        taxiWaypoint = waypoint;
                        mMap.clear();
                        btnBook.setEnabled(true);
                        checkDrawMap = true;
                        centerImage.setVisibility(View.GONE);
                        drawMap(waypoint);
                    }
                }

                @Override
                public void onLoadSuccessWithoutDrop(List<Services> data) {
                    progressBar.setVisibility(View.GONE);
                    pickDropPlace.put("pickup_latitute", String.valueOf(pickLat));
                    pickDropPlace.put("pickup_longitute", String.valueOf(pickLng));
                    pickDropPlace.put("dropoff_latitute", String.valueOf(dropLat));
                    pickDropPlace.put("dropoff_longitute", String.valueOf(dropLng));
                    Intent intent = new Intent(TaxiMapActivity.this, ChooseTransportActivity.class);
                    intent.putExtra("servicesList", (Serializable) data);
                    intent.putExtra("pickDropPlace", pickDropPlace);
                    intent.putExtra("pickup_lat", pickLat);
                    intent.putExtra("pickup_long", pickLng);
                    intent.putExtra("drop_lat", dropLat);
                    intent.putExtra("drop_long", dropLng);
                    startActivity(intent);
                }

                @Override
                public void onLoadFailed(String message, int statusCode) {
                    progressBar.setVisibility(View.GONE);
                    TaxiMapActivity.this.message = message;
                    // Both branches show a popup; the out-of-zone branch always shows the fixed
                    // English text.
                    if (TaxiMapActivity.this.message.equalsIgnoreCase("Sorry, Your booking is out zone.")) {
                        Util.popupMessage(getString(R.string.error), "Sorry, Your booking is out zone.", TaxiMapActivity.this);
                    } else {
                        Util.popupMessage(getString(R.string.error), message, TaxiMapActivity.this);
                    }
                }

                @Override
                public void onOrder(String data) {

                }
            });
        }
    }

    /**
     * Copies the waypoint's points into map positions, draws them as one line, puts the pickup
     * icon on the first point and the drop-off icon on the last, and fits the camera to those two
     * ends only.
     */
    private void drawMap(Waypoint waypoint) {
        ArrayList<LatLng> polyLineList = new ArrayList<>();
        if (waypoint.getListLatLng().size() > 0) {
            for (int i = 0; waypoint.getListLatLng().size() > i; i++) {
                double lat = waypoint.getListLatLng().get(i).getLatitute();
                double lng = waypoint.getListLatLng().get(i).getLongitute();
                LatLng latLng = new LatLng(lat, lng);
                polyLineList.add(latLng);
            }
        }
        if (polyLineList.size() > 0) {
            PolylineOptions rectLine = new PolylineOptions().width(width).color(getResources().getColor(R.color.colorPrimary));
            for (int i = 0; i < polyLineList.size(); i++) {
                rectLine.add(polyLineList.get(i));
            }
            mMap.addMarker(new MarkerOptions().position(polyLineList.get(polyLineList.size() - 1)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_off)));
            mMap.addMarker(new MarkerOptions().position(polyLineList.get(0)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_pickup)));
            mMap.addPolyline(rectLine);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(polyLineList.get(polyLineList.size() - 1));
            builder.include(polyLineList.get(0));
            // The fit area is the full screen width by half its height, with padding of 18% of the
            // width. On a 1080 by 2160 px screen that is 1080 by 1080 px with (int)(1080 * 0.18) =
            // 194 px padding.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(),
                    getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels / 2,
                    (int) (getResources().getDisplayMetrics().widthPixels * 0.18));
            mMap.animateCamera(cu);
        }
    }

    /**
     * Stores the list as Gson JSON in the default shared preferences; apply writes it in the
     * background.
     */
    public void saveArrayList(List<WayPointLatLng> list, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putString(key, new Gson().toJson(list));
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key was never stored, because Gson gives null for null input, and an
     * empty list when parsing throws.
     */
    private List<WayPointLatLng> getArrayList(String key) {
        List<WayPointLatLng> list = new ArrayList<>();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Gson gson = new Gson();
            String json = prefs.getString(key, null);
            Type type = new TypeToken<List<WayPointLatLng>>() {
            }.getType();
            list = gson.fromJson(json, type);
            return list;
        } catch (Exception e) {
            e.getMessage();
        }
        return list;
    }

    /**
     * A tap on a recent place makes it the drop-off, shows its address and asks for a route; the
     * pickup is left as it is. A geocoder IOException is passed on to the adapter.
     */
    private HistoryPlaceAdapter.OnPlaceClickListener onPlaceClickListener = new HistoryPlaceAdapter.OnPlaceClickListener() {
        @Override
        public void onPlaceClick(View view, WayPointLatLng wayPointLatLng) throws IOException {
            Util.firebaseAnalytics(TaxiMapActivity.this, "click_on", "map_history");
            recyclerView.setVisibility(View.GONE);
            btnBook.setVisibility(View.VISIBLE);
            dropLat = wayPointLatLng.getLatitute();
            dropLng = wayPointLatLng.getLongitute();
            Geocoder geocoder = new Geocoder(TaxiMapActivity.this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(wayPointLatLng.getLatitute(), wayPointLatLng.getLongitute(), 1);
            txtTo.setText(getFullAddress(addresses));
            getDriverServer();
        }
    };

    @Override
    public void onBackPressed() {
        backPress();
    }

    /**
     * With no drop-off text, back closes every activity in this task and opens MainActivity.
     * Otherwise it resets the drop-off: it rebinds the history, zeroes the drop-off, clears the
     * route, turns camera-idle pickup updates back on and centres on the device.
     */
    private void backPress() {
        btnBook.setEnabled(true);
        if (txtTo.getText().toString().equals("")) {
            // finishAffinity runs before startActivity, so MainActivity starts as a fresh screen
            // rather than returning to an older one.
            finishAffinity();
            startActivity(new Intent(TaxiMapActivity.this, MainActivity.class));
        } else {
            if (wayPointLatLngList.size() != 0) {
                historyPlaceAdapter = new HistoryPlaceAdapter(wayPointLatLngList, onPlaceClickListener);
                recyclerView.setAdapter(historyPlaceAdapter);
            }
            dropLng = 0.0;
            dropLat = 0.0;
            txtTo.setText("");
            recyclerView.setVisibility(View.GONE);
            btnBook.setVisibility(View.VISIBLE);
            mMap.clear();
            checkDrawMap = false;
            centerImage.setVisibility(View.VISIBLE);
            getMyLocation(mMap);
            clearText.setVisibility(View.GONE);
        }
    }

    /**
     * GPSTracker reads the position once; without a location it shows its settings prompt instead
     * of moving the camera.
     */
    private void getMyLocation(GoogleMap map) {
        GPSTracker gpsTracker = new GPSTracker(TaxiMapActivity.this);
        if (!gpsTracker.canGetLocation()) {
            gpsTracker.showSettingsAlert();
        } else {
            LatLng userLatLng = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
            map.animateCamera(CameraUpdateFactory
                    .newLatLngZoom(userLatLng, 15));
        }
    }

    /**
     * Below Android M the permission was granted at install, so only the GPS state is checked.
     * From M on, only fine location is tested, but both fine and coarse are requested.
     */
    private void checkPermission() {
        if (getApplicationContext() == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                checkGps();
            } else {
                if (getApplicationContext() == null) return;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            }
        } else {
            checkGps();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, fine location, decides whether the GPS check follows.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkGps();
            } else {
                Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates run only while the screen is in the foreground, paired with
        // startLocationUpdates in onResume.
        stopLocationUpdates();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onResume() {
        super.onResume();
        startLocationUpdates();
        // When offline, a popup is shown and ShopListFragment.isPullAble is turned off.
        if (!Util.isConnectedToInternet(TaxiMapActivity.this)) {
            Util.popupMessage(null, getResources().getString(R.string.failed_internet), TaxiMapActivity.this);
            ShopListFragment.isPullAble = false;
        }
    }

    private void checkGps() {
        LocationManager manager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, callLocation lets the next update fill the user position once
        // the user has turned GPS on.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            callLocation = true;
            buildAlertMessageNoGps();
        } else {
            callLocation();
        }
    }

    private void buildAlertMessageNoGps() {
        // setCancelable(false) means the dialog closes only through OK, which opens the system
        // location settings, or Cancel.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setMessage(R.string.your_gps)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_LOCATION);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void stopLocationUpdates() {
        new FusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // Until location is granted there are no updates to ask for; onCreate has asked for it,
        // and the answer resumes the screen.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // checkPermission runs again on every resume, so while GPS is off the GPS dialog shows
        // each time the screen comes back.
        checkPermission();
        // The field is assigned here, and the callback uses it to remove its own updates.
        fusedLocationProviderClient = new FusedLocationProviderClient(this);
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * The request settings are built whatever the GPS state, since onResume asks for updates
     * whenever location is granted. callLocation is only set when checkGps found GPS off; then the
     * callback keeps the first reported location and stops updates by clearing callLocation.
     */
    private void initLocationCallBack() {
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The interval and fastest interval are both 50 ms. Updates are removed at the first
        // result once an address is known, so the high rate lasts until then.
        locationRequest.setInterval(50);
        locationRequest.setFastestInterval(50);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // With a non-empty MockupData.DELIVERY_ADDRESS, updates stop at the first result,
                // whether or not callLocation is set.
                if (!MockupData.DELIVERY_ADDRESS.equals(""))
                    fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                if (locationResult == null) {
                    return;
                }
                if (callLocation) {
                    // Each location in the batch overwrites the previous one, so the last one is
                    // kept.
                    for (Location location : locationResult.getLocations()) {
                        userLat = location.getLatitude();
                        userLng = location.getLongitude();
                        callLocation = false;
                        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                    }
                }
            }
        };
    }

    /**
     * One-shot read; userLat and userLng keep their values when GPSTracker has no location.
     */
    private void callLocation() {
        GPSTracker gpsTracker = new GPSTracker(TaxiMapActivity.this);
        if (gpsTracker.canGetLocation()) {
            userLat = gpsTracker.getLatitude();
            userLng = gpsTracker.getLongitude();
        }
    }

    private void getUrls() {
        // countryCode selects the server. On success the config is loaded only if a base URL was
        // set, and the profile is always requested.
        new ServerUrlWs().readServerUrl(countryCode, new ServerUrlWs.loadServerUrl() {
            @Override
            public void onLoadSuccess(boolean isSuccess) {
                if (Constant.getBaseUrl() != null) {
                    config();
                }
                viewProfile();
            }

            @Override
            public void onLoadFailed(String error) {
                Util.popupMessage(null, error, TaxiMapActivity.this);
            }
        });
    }

    private void config() {
        new ConfigWs().readConfig(countryCode, new ConfigWs.ReadConfigCallback() {
            @Override
            public void onSuccess(Config configData) {
                // Constant.setConfig keeps the loaded config for later use.
                Constant.setConfig(configData);
            }

            @Override
            public void onError(String errorMsg) {
                Util.popupMessage(null, errorMsg, TaxiMapActivity.this);
            }
        });
    }

    private void viewProfile() {
        String token = Util.getString("token", this);
        // The profile is requested only when a non-empty login token is stored.
        if (token != null && !token.isEmpty()) {
            new ProfileWs().viewProfiles(this, new ProfileWs.ProfileViewAndUpdate() {
                @Override
                public void onLoadProfileSuccess(User userData) {
                    // The display name is first and last name when both exist, otherwise whichever
                    // one exists, otherwise "Guest".
                    if (userData.getLastName() != null && userData.getFirstName() != null) {
                        MockupData.USER_NAME = userData.getFirstName() + " " + userData.getLastName();
                    } else if (userData.getFirstName() != null) {
                        MockupData.USER_NAME = userData.getFirstName();
                    } else if (userData.getLastName() != null) {
                        MockupData.USER_NAME = userData.getLastName();
                    } else {
                        MockupData.USER_NAME = "Guest";
                    }

                    if (userData.getPhoneNumber() != null) MockupData.LOGIN_PHONE = userData.getPhoneNumber();
                    else MockupData.LOGIN_PHONE = "";
                }

                @Override
                public void onUpdateProfilesSuccess(boolean update, User userData) {

                }

                @Override
                public void onError(String data) {
                    // Util.clearString runs on every profile error; the popup is shown only while
                    // online.
                    Util.clearString(TaxiMapActivity.this);
                    if (Util.isConnectedToInternet(TaxiMapActivity.this)) {
                        Util.popupMessage(null, data, TaxiMapActivity.this);
                    }
                }
            });
        }
    }
}
