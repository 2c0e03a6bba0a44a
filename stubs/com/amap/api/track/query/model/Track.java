package com.amap.api.track.query.model;

import java.util.List;

/**
 * Stand-in for the AMap track SDK's track in a QueryTrackResponse: its id,
 * its points in the window and the metres they cover.
 */
public class Track {
    private final long trid;
    private final double distance;
    private final List<Point> points;

    Track(long trid, double distance, List<Point> points) {
        this.trid = trid;
        this.distance = distance;
        this.points = points;
    }

    public long getTrid() {
        return trid;
    }

    public double getDistance() {
        return distance;
    }

    public List<Point> getPoints() {
        return points;
    }
}
