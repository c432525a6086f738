/*
 * Reads one position, once, inside the constructor: the last known fix of the GPS provider, or of
 * the network provider when GPS has none. canGetLocation becomes true only when a fine or coarse
 * location permission is granted and at least one of the two providers is enabled. The coordinates
 * stay 0.0 when neither provider has a cached fix, even with canGetLocation true. Nothing updates
 * the values afterwards, so a fresh reading needs a new tracker. showSettingsAlert offers the
 * system location settings.
 */
package com.talvirix.mealtemple.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.talvirix.mealtemple.R;

/**
 * The device's position from the LocationManager: the latest fix of the GPS or the network
 * provider, read when the tracker is made.
 */
public class GPSTracker {

    private final Context mContext;
    private boolean canGetLocation = false;
    private double latitude = 0.0;
    private double longitude = 0.0;

    public GPSTracker(Context context) {
        this.mContext = context;
        getLocation();
    }

    private void getLocation() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either permission suffices. The check comes before any getLastKnownLocation call, which
        // needs one of them.
        boolean permitted = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!permitted || (!isGPSEnabled && !isNetworkEnabled)) {
            return;
        }
        // Set before any fix is read, so true does not mean a position was found; 0.0, 0.0 then
        // remains.
        canGetLocation = true;
        Location location = null;
        // GPS is tried first, and the network provider is used only when GPS is off or has no
        // cached fix.
        if (isGPSEnabled) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location == null && isNetworkEnabled) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Tells that location is off and offers the location settings. */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext, R.style.DialogTheme);
        alertDialog.setMessage(mContext.getString(R.string.your_gps));
        alertDialog.setPositiveButton(mContext.getString(R.string.gps_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system screen where location providers are switched on. This tracker's
                // values are not refreshed when the user comes back.
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setNegativeButton(mContext.getString(R.string.cancel), null);
        alertDialog.show();
    }
}
