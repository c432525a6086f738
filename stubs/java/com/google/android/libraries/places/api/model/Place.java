/*
 * Plain stand-in for the Places SDK (com.google.android.libraries.places), which no reachable registry serves and which needs Google's servers.
 * Same package and names as the SDK: a place with the fields the app reads (address, coordinates).
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    /** The fields a request may ask for; the app asks for these three. */
    public enum Field {
        ID, ADDRESS, LAT_LNG
    }

    private final String address;
    private final LatLng latLng;

    private Place(Builder builder) {
        this.address = builder.address;
        this.latLng = builder.latLng;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public static final class Builder {
        private String address;
        private LatLng latLng;

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setLatLng(LatLng latLng) {
            this.latLng = latLng;
            return this;
        }

        public Place build() {
            return new Place(this);
        }
    }
}
