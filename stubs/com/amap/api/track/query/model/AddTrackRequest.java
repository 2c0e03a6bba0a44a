package com.amap.api.track.query.model;

/**
 * Stand-in for the AMap track SDK's request that creates a track of terminal tid.
 */
public class AddTrackRequest {
    final long sid;
    final long tid;

    public AddTrackRequest(long sid, long tid) {
        this.sid = sid;
        this.tid = tid;
    }
}
