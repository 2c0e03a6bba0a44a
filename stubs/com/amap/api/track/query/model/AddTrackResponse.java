package com.amap.api.track.query.model;

import com.amap.api.track.Status;

/**
 * Stand-in for the AMap track SDK's answer to addTrack: the new track's id.
 */
public class AddTrackResponse extends BaseResponse {
    private final long trid;

    AddTrackResponse(Status status, long trid) {
        super(status);
        this.trid = trid;
    }

    public long getTrid() {
        return trid;
    }
}
