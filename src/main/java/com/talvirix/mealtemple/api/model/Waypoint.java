package com.talvirix.mealtemple.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A route from the server ("waypoint" of api/v1/getDriverServices, and the waypoints of a taxi order's detail):
 * its length in metres, its duration in seconds and its points from pickup to drop-off. Passed between screens
 * in the "taxiWaypoint", "waypointCustomer" and "waypointDriver" extras.
 */
public class Waypoint implements Serializable {
    private double distance;
    private double duration;
    /**
     * The points run in order from pickup to drop-off. The class has only the implicit no-arg
     * constructor, so a response without the key leaves this list empty, not null.
     */
    @SerializedName("list_lat_lng")
    private List<WayPointLatLng> listLatLng = new ArrayList<>();

    public double getDistance() {
        return distance;
    }

    public double getDuration() {
        return duration;
    }

    public List<WayPointLatLng> getListLatLng() {
        return listLatLng;
    }
}
