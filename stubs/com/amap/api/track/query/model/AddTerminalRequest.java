package com.amap.api.track.query.model;

/**
 * Stand-in for the AMap track SDK's request that creates a terminal named name.
 */
public class AddTerminalRequest {
    final String name;
    final long sid;

    public AddTerminalRequest(String name, long sid) {
        this.name = name;
        this.sid = sid;
    }
}
