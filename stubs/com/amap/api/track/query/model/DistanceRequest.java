package com.amap.api.track.query.model;

/**
 * Stand-in for the AMap track SDK's request for the distance a track
 * covered between startTime and endTime (milliseconds). Correction and paging are taken and not
 * applied: correction needs road data, and the answer is one number.
 */
public class DistanceRequest {
    final long sid;
    final long tid;
    final long startTime;
    final long endTime;
    final long trid;

    public DistanceRequest(long sid, long tid, long startTime, long endTime, long trid,
                           int correctionType, int pageSize, int pageNum) {
        this.sid = sid;
        this.tid = tid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.trid = trid;
    }
}
