package com.amap.api.track.query.model;

import com.amap.api.track.Status;

/**
 * Stand-in for the AMap track SDK's answer to addTerminal: the new terminal's id.
 */
public class AddTerminalResponse extends BaseResponse {
    private final long tid;

    AddTerminalResponse(Status status, long tid) {
        super(status);
        this.tid = tid;
    }

    public long getTid() {
        return tid;
    }
}
