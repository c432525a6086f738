/*
 * Plain stand-in for Google Maps (play-services-maps), the map renderer, which cannot run here (it needs Google Play services on the device).
 * Same package and names as the SDK: the marker GoogleMap.addMarker returns (the app does not use it further).
 */
package com.google.android.gms.maps.model;

public final class Marker {
    public Marker(MarkerOptions options) {
    }
}
