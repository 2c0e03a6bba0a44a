package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the uni-app runtime's page instance that the runtime hands to each module: the
 * context the page runs in, and the channel for global events to JS. The runtime (here the
 * README's example) supplies the event delivery.
 */
public abstract class AbsSDKInstance {
    private final Context mContext;

    public AbsSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Sends an event to every JS listener registered under eventName.
     */
    public abstract void fireGlobalEventCallback(String eventName, Map<String, Object> params);
}
