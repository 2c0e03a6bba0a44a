package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's handle on a JS callback function. invoke fires it once;
 * invokeAndKeepAlive fires it and keeps it for later calls.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
