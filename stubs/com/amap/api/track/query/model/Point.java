package com.amap.api.track.query.model;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AMap track SDK's gathered point: a fix with the custom
 * attributes that were set when it was taken.
 */
public class Point {
    private final double lat;
    private final double lng;
    private final long time;
    private final Map<String, String> props;
    long trid;

    public Point(Location location, Map<String, String> props) {
        lat = location.getLatitude();
        lng = location.getLongitude();
        time = location.getTime();
        this.props = props == null ? new HashMap<>() : new HashMap<>(props);
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public long getTime() {
        return time;
    }

    public Map<String, String> getProps() {
        return props;
    }

    /**
     * Metres from this point to the other.
     */
    float distanceTo(Point other) {
        float[] results = new float[1];
        Location.distanceBetween(lat, lng, other.lat, other.lng, results);
        return results[0];
    }
}
