package com.amap.api.track.query.model;

/**
 * Stand-in for the AMap track SDK's request for a terminal's newest point.
 * cloudId, correction and trackId are taken and not applied.
 */
public class LatestPointRequest {
    final long sid;
    final long tid;

    public LatestPointRequest(long sid, long tid, long cloudId, int correctionType, String trackId) {
        this.sid = sid;
        this.tid = tid;
    }
}
