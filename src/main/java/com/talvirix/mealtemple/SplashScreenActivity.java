/*
 * Sets the app language, gets location permission and a position, and reverse-geocodes that
 * position into a country code and delivery address. That country then decides the server base
 * URL: a saved URL is reused when the saved country matches, otherwise one is fetched for the
 * country and saved. A language config load follows, and then the activity opens either language
 * selection or the main screen. Location comes from a last-known GPS fix when one is usable,
 * otherwise from fused location updates, which are stopped in onPause, restarted in onResume and
 * removed once the server path is chosen. The isGetConfig flag makes sure only the first position
 * that reaches findZipCode drives the server and navigation decision.
 */
package com.talvirix.mealtemple;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.response.Config;
import com.talvirix.mealtemple.api.request.ConfigWs;
import com.talvirix.mealtemple.api.request.ServerUrlWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.util.GPSTracker;
import com.talvirix.mealtemple.util.Util;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SplashScreenActivity extends BaseActivity {

  /**
   * Request code matched in onRequestPermissionsResult to route the fine-location answer to
   * checkGps.
   */
  private static final int REQUEST_LOCATION_PERMISSION = 546;
  private static final int REQ_CODE_VERSION_UPDATE = 530;
  String currentVersion;
  String latestVersion;
  Dialog dialog;
  /**
   * Empty until read from storage; onCreate replaces an empty saved value with English, and the
   * value is passed on to the config load and the next screen.
   */
  String lang = "";
  /**
   * Saved start flag, compared with Constant.START_BOARDING to choose the next screen; an empty
   * value means nothing was saved.
   */
  String start;

  private LocationRequest locationRequest;
  private FusedLocationProviderClient mFusedLocationClient;
  private LocationCallback mLocationCallback;
  /**
   * Request code for the location-settings resolution dialog, answered in onActivityResult.
   */
  private static final int REQUEST_CODE_ENABLE_LOCATION = 246;
  /**
   * Set true the first time findZipCode reaches the server decision, so later location results do
   * not start another URL fetch or navigation.
   */
  private boolean isGetConfig = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash_screen);
    lang = Util.getString("language", this);
    start = Util.getString("start", this);
    if (lang.equals("")) {
      lang = Constant.LANG_EN;
    }
    Util.changeLanguage(this, lang);

    // With permission already granted, the GPS check runs here before initLocationRequest, so
    // requestLocationUpdate reached from this call finds the client and callback still null and
    // returns; onResume runs after onCreate and starts updates with the initialized callback.
    checkBackgroundLocationPermission();

    initLocationRequest();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only an accepted settings dialog starts updates; if the user declines, no location request
    // is made from here.
    if(requestCode == REQUEST_CODE_ENABLE_LOCATION && resultCode == RESULT_OK) {
      requestLocationUpdate();
    }
  }

  private void checkBackgroundLocationPermission() {
    boolean backgroundLocationPermissionApproved = ActivityCompat.checkSelfPermission(
        this, android.Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;

    if (backgroundLocationPermissionApproved) {
      checkGps();
    } else {
      requestBackgroundLocationPermissions();
    }
  }

  private void requestBackgroundLocationPermissions() {
    ActivityCompat.requestPermissions(this,
        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
        REQUEST_LOCATION_PERMISSION);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // An empty grantResults array (an interrupted request) counts as a denial: only a toast is
    // shown and the permission is not requested again.
    if (requestCode == REQUEST_LOCATION_PERMISSION) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        checkGps();
      }
      else {
        Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
      }
    }
  }

  private void checkGps() {
    final LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE );

    // Only the GPS provider is checked, so a device with just network location enabled still goes
    // through the settings check.
    if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER) ) {
      buildAlertMessageNoGps();
    }
    else {
      getLastKnowLocation();
    }
  }

  private void stopLocationUpdates() {
    // The callback is null until initLocationRequest has run; nothing was registered, so there is
    // nothing to remove.
    if(mLocationCallback == null) {
      return;
    }
    new FusedLocationProviderClient(this).removeLocationUpdates(mLocationCallback);
  }

  @SuppressLint("MissingPermission")
  private void startLocationUpdates() {
    if(mLocationCallback == null) {
      return;
    }
    // Either fine or coarse permission is enough to register; with neither, the method returns
    // without requesting updates.
    mFusedLocationClient = new FusedLocationProviderClient(this);
    if (ActivityCompat.checkSelfPermission(SplashScreenActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(SplashScreenActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // onResume calls this on the main thread, so Looper.myLooper() delivers results on the main
    // looper.
    mFusedLocationClient.requestLocationUpdates(locationRequest,
        mLocationCallback, Looper.myLooper());
  }

  private void initLocationRequest() {
    // High accuracy, a normal interval of 30000 ms (30 s), and results no more often than every
    // 5000 ms (5 s).
    locationRequest = LocationRequest.create();
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    locationRequest.setInterval(30000);
    locationRequest.setFastestInterval(5000);

    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(SplashScreenActivity.this);
    // Each batch of locations passes only its first entry to findZipCode, which stores it and, on
    // the first call, makes the server decision.
    mLocationCallback = new LocationCallback() {
      @Override
      public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        if(locationResult == null) {
          return;
        }
        // Only the first reported location is used
        for(Location location: locationResult.getLocations()){
          Util.logDebug("locationLoginUpdate", location.getLatitude() + " : " + location.getLongitude());
          findZipCode(location.getLatitude(), location.getLongitude());
          break;
        }
      }
    };
  }

  private void buildAlertMessageNoGps() {
    // Guard needed because onCreate can reach this method through checkGps before it calls
    // initLocationRequest.
    if(locationRequest == null) {
      initLocationRequest();
    }
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
        .addLocationRequest(locationRequest);

    SettingsClient client = LocationServices.getSettingsClient(this);
    Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

    // Success means the settings already allow the request; only a log is written, and updates
    // start from onResume.
    task.addOnSuccessListener(locationSettingsResponse -> {
      Util.logDebug("locationLoginGPSRequest","locationSettingsResponse");
    });

    task.addOnFailureListener(e -> {
      // Only resolvable failures show the system dialog, whose result returns to onActivityResult;
      // other failures and a failed dialog launch are ignored.
      if (e instanceof ResolvableApiException) {
        try {
          ResolvableApiException resolvable = (ResolvableApiException) e;
          resolvable.startResolutionForResult(SplashScreenActivity.this, REQUEST_CODE_ENABLE_LOCATION);
        } catch (IntentSender.SendIntentException sendEx) {

        }
      }
    });
  }

  private void requestLocationUpdate() {
    // Both are set by initLocationRequest; either one being null means no update can be
    // registered.
    if(mFusedLocationClient == null || mLocationCallback == null) {
      Util.logDebug("requestLocationUpdate","This block happens only when user clear Location while app already granted those permissions.");
      Util.logDebug("locationLoginRequest", "unexpected problem"+mFusedLocationClient+","+locationRequest+", "+mLocationCallback);
      return;
    }
    if (ActivityCompat.checkSelfPermission(SplashScreenActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(SplashScreenActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // Registered on the main looper so onLocationResult runs on the UI thread no matter which
    // thread calls this.
    mFusedLocationClient.requestLocationUpdates(locationRequest,
        mLocationCallback,
        Looper.getMainLooper());
  }

  @SuppressLint("MissingPermission")
  private void getLastKnowLocation() {
    GPSTracker gpsTracker = new GPSTracker(this);
    if(gpsTracker.canGetLocation()) {
      // A coordinate of exactly 0.0 on either axis is treated as no fix, so the code falls through
      // to live updates.
      if(gpsTracker.getLatitude() != 0.0 && gpsTracker.getLongitude() != 0.0 ) {
        double latitude = gpsTracker.getLatitude();
        double longitude = gpsTracker.getLongitude();
        Util.logDebug("locationLoginLastKnown","" + latitude+" : "+longitude );
        findZipCode(latitude, longitude);
        return;
      }
    }
    requestLocationUpdate();
  }

  @Override protected void onPause() {
    super.onPause();
    stopLocationUpdates();
  }

  @Override protected void onResume() {
    super.onResume();
    startLocationUpdates();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    removeLocationUpdate();
  }

  private void removeLocationUpdate() {
    if( mFusedLocationClient != null && mLocationCallback != null) {
      mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }
  }

  private void findZipCode( double latitude, double longitude ){
    // Kept in BaseActivity static fields so the coordinates are still there after this screen
    // moves on.
    BaseActivity.latitude = latitude;
    BaseActivity.longitude = longitude;
    Geocoder gcd = new Geocoder(this, Locale.getDefault());
    List<Address> addresses;
    try {
      // At most one address is asked for; its country code and first address line are used.
      addresses = gcd.getFromLocation(latitude, longitude, 1);
      // An empty or null result leaves countryCode and the delivery address as they were before
      // this call.
      if (addresses != null && addresses.size() > 0) {
        Util.logDebug("latlngFromGoogle", latitude +","+ longitude );
        countryCode =  addresses.get(0).getCountryCode();
        MockupData.DELIVERY_ADDRESS = addresses.get(0).getAddressLine(0);
      }
    } catch (IOException e) {
      Log.e(e.getClass().getName(), "" + e.getMessage());
      countryCode = Util.getCountryCodeFromSimCard(this);
      MockupData.DELIVERY_ADDRESS = Util.getCountryNameFromCode(countryCode, this);
    }
    String savedCountryCode = Util.getString("countryCode", this);
    String savedBaseUrl = Util.getString("baseUrl", this);
    // Runs once per activity; later location results still update the coordinates and address
    // above but skip this block.
    if(!isGetConfig) {
      // A fetch is needed when the country is unknown, no base URL is saved, or the saved country
      // differs; saved "kh" and current "KH" with a saved URL count as a match and reuse the URL.
      if (countryCode == null || countryCode.isEmpty() || savedBaseUrl == null
          || savedBaseUrl.isEmpty() || !savedCountryCode.equalsIgnoreCase(countryCode)) {
        // Set before the asynchronous fetch so a location result that arrives while it is pending
        // does not start a second one.
        isGetConfig = true;
        requestBaseUrlCodeTask(countryCode);
      } else {
        Constant.setBaseUrl(savedBaseUrl);
        isGetConfig = true;
        removeLocationUpdate();
        // Language selection is chosen when the saved flag equals START_BOARDING, or when nothing
        // is saved and Constant.getStart() still holds its START_BOARDING default; any other saved
        // value goes to main.
        if ((Constant.getStart().equals(Constant.START_BOARDING) && start.equals(""))
            || start.equals(Constant.START_BOARDING)) {
          getLanguage(lang, "selectLang");
        } else {
          getLanguage(lang, "goToMain");
        }
      }
    }
  }

  private void requestBaseUrlCodeTask(String countryCode) {
    // On success, the country and whatever Constant.getBaseUrl() holds at that point are saved, so
    // the next launch in the same country can skip this request.
    new ServerUrlWs().readServerUrl(countryCode, new ServerUrlWs.loadServerUrl() {
      @Override public void onLoadSuccess(boolean isLoadSuccess) {
        // A false result does nothing, and because isGetConfig is already true, no retry happens
        // on later locations.
        if(isLoadSuccess) {
          Util.saveString("countryCode", countryCode, SplashScreenActivity.this);
          Util.saveString("baseUrl", Constant.getBaseUrl(),SplashScreenActivity.this);
          removeLocationUpdate();
          if ((Constant.getStart().equals(Constant.START_BOARDING) && start.equals(""))
              || start.equals(Constant.START_BOARDING)) {
            getLanguage(lang, "selectLang");
          } else {
            getLanguage(lang, "goToMain");
          }
        }
      }

      @Override public void onLoadFailed(String error) {
        // A failed URL lookup shows the error and closes the activity.
        Util.popupMessageAndFinish(null, error, SplashScreenActivity.this);
      }
    });
  }

  private void goToSelectLanguage() {
    Intent intent = new Intent(this, SelectLanguageActivity.class);
    intent.putExtra("lang", lang);
    startActivity(intent);
  }

  private void goToMain() {
    Intent intent = new Intent(this, MainActivity.class);
    intent.putExtra("lang", lang);
    startActivity(intent);
  }

  /**
   * The type string picks the destination: "selectLang" opens language selection, and any other
   * value opens main.
   */
  private void getLanguage(String lang, String type) {

    ConfigWs configWs = new ConfigWs();
    configWs.getConfigLanguage(lang, "notification", this, new ConfigWs.ReadConfigCallback() {
      @Override
      public void onSuccess(Config configResponse) {
        if("selectLang".equals(type)) {
          goToSelectLanguage();
        }else{
          goToMain();
        }
      }

      @Override
      public void onError(String message) {
        // On a config error the main screen is opened anyway, and the message is then shown before
        // this activity finishes.
        goToMain();
        Util.popupMessageAndFinish(null, message, SplashScreenActivity.this);
      }
    });
  }
}
