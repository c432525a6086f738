/*
 * Plain stand-in for Google Maps (play-services-maps), the map renderer, which cannot run here (it needs Google Play services on the device).
 * Same package and names as the SDK: a camera move made by CameraUpdateFactory and applied by GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Where a camera move goes: a new target. */
public final class CameraUpdate {
    final LatLng target;

    /**
     * The zoom is ignored, unlike the SDK.
     */
    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
    }
}
