package com.amap.api.track;

/**
 * The track stand-in's status codes and messages, used by the lifecycle callbacks and the
 * responses alike. Not the AMap service's own codes.
 */
public enum Status {
    SUCCESS(0, "success"),
    PARAM_ERROR(1001, "invalid parameter"),
    TERMINAL_EXISTS(1002, "terminal name already exists"),
    NO_SUCH_TERMINAL(1003, "no such terminal"),
    NO_POINT(1004, "no point"),
    TRACK_ALREADY_STARTED(2001, "track already started"),
    TRACK_NOT_STARTED(2002, "track not started"),
    GATHER_ALREADY_STARTED(2003, "gather already started"),
    GATHER_NOT_STARTED(2004, "gather not started"),
    NO_LOCATION_PERMISSION(2005, "no location permission");

    public final int code;
    public final String msg;

    Status(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
