package com.amap.api.track.query.model;

import com.amap.api.track.Status;

/**
 * Stand-in for the AMap track SDK's answer to queryTerminal: the id of the terminal of that name.
 */
public class QueryTerminalResponse extends BaseResponse {
    private final long tid;

    QueryTerminalResponse(Status status, long tid) {
        super(status);
        this.tid = tid;
    }

    public long getTid() {
        return tid;
    }
}
