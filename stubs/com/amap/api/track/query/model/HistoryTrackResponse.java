package com.amap.api.track.query.model;

import com.amap.api.track.Status;

import java.util.List;

/**
 * Stand-in for the AMap track SDK's answer to queryHistoryTrack: how many
 * points the window holds, the metres they cover, and the requested page of them.
 */
public class HistoryTrackResponse extends BaseResponse {
    private final int count;
    private final double distance;
    private final List<Point> points;

    HistoryTrackResponse(Status status, int count, double distance, List<Point> points) {
        super(status);
        this.count = count;
        this.distance = distance;
        this.points = points;
    }

    public int getCount() {
        return count;
    }

    public double getDistance() {
        return distance;
    }

    public List<Point> getPoints() {
        return points;
    }
}
