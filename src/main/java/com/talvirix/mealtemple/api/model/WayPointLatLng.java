package com.talvirix.mealtemple.api.model;

import java.io.Serializable;

/**
 * One point of a route (a Waypoint's list) or of the taxi screen's recent destinations, which are kept as
 * Gson JSON in the default preferences under "placeHistory". The keys are the server's spelling,
 * "latitute"/"longitute".
 */
public class WayPointLatLng implements Serializable {
    /**
     * The field names are the JSON keys. Renaming them breaks parsing of responses and of the
     * saved place history.
     */
    private double latitute;
    private double longitute;

    public WayPointLatLng(double latitute, double longitute) {
        this.latitute = latitute;
        this.longitute = longitute;
    }

    public double getLatitute() {
        return latitute;
    }

    public double getLongitute() {
        return longitute;
    }
}
