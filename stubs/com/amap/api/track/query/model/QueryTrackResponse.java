package com.amap.api.track.query.model;

import com.amap.api.track.Status;

import java.util.List;

/**
 * Stand-in for the AMap track SDK's answer to queryTerminalTrack: how many
 * tracks have points in the window, and the requested page of them.
 */
public class QueryTrackResponse extends BaseResponse {
    private final int count;
    private final List<Track> tracks;

    QueryTrackResponse(Status status, int count, List<Track> tracks) {
        super(status);
        this.count = count;
        this.tracks = tracks;
    }

    public int getCount() {
        return count;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
