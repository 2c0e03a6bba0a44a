package com.amap.api.track.query.model;

import com.amap.api.track.Status;

/**
 * Stand-in for the AMap track SDK's answer to queryLatestPoint: the terminal's newest point.
 */
public class LatestPointResponse extends BaseResponse {
    private final Point latestPoint;

    LatestPointResponse(Status status, Point latestPoint) {
        super(status);
        this.latestPoint = latestPoint;
    }

    public Point getLatestPoint() {
        return latestPoint;
    }
}
