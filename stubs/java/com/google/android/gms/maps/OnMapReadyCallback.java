/*
 * Plain stand-in for Google Maps (play-services-maps), the map renderer, which cannot run here (it needs Google Play services on the device).
 * Same package and names as the SDK; only what the app calls.
 */
package com.google.android.gms.maps;

/** Receives the map once {@link SupportMapFragment#getMapAsync} has it ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
