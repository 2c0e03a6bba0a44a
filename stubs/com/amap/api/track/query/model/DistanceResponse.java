package com.amap.api.track.query.model;

import com.amap.api.track.Status;

/**
 * Stand-in for the AMap track SDK's answer to queryDistance: metres covered.
 */
public class DistanceResponse extends BaseResponse {
    private final double distance;

    DistanceResponse(Status status, double distance) {
        super(status);
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }
}
