package com.amap.api.track;

import java.util.Map;

/**
 * Stand-in for the AMap track SDK's source of the custom attributes put on
 * each gathered point.
 */
public interface OnCustomAttributeListener {
    Map<String, String> onTrackAttributeCallback();
}
