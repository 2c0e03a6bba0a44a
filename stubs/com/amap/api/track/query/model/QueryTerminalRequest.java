package com.amap.api.track.query.model;

/**
 * Stand-in for the AMap track SDK's request that finds a terminal by name.
 */
public class QueryTerminalRequest {
    final long sid;
    final String name;

    public QueryTerminalRequest(long sid, String name) {
        this.sid = sid;
        this.name = name;
    }
}
