package com.amap.api.track;

/**
 * Stand-in for the AMap track SDK's listener of the track service's
 * lifecycle; each call carries a Status code and message.
 */
public interface OnTrackLifecycleListener {
    void onBindServiceCallback(int status, String message);

    void onStartGatherCallback(int status, String message);

    void onStartTrackCallback(int status, String message);

    void onStopGatherCallback(int status, String message);

    void onStopTrackCallback(int status, String message);
}
