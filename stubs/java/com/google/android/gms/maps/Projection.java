/*
 * Plain stand-in for Google Maps (play-services-maps), the map renderer, which cannot run here (it needs Google Play services on the device).
 * Same package and names as the SDK. With no rendered map, every screen point is taken to be the camera target
 * at the time the projection was got (the app only asks for the point under its centre pin).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final LatLng target;

    Projection(LatLng target) {
        this.target = target;
    }

    public LatLng fromScreenLocation(Point point) {
        return target;
    }
}
