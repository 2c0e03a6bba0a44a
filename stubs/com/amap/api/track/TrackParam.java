package com.amap.api.track;

import android.app.Notification;

/**
 * Stand-in for the AMap track SDK's parameters of a track service run:
 * which terminal and track the gathered points go to, and the notification shown meanwhile.
 */
public class TrackParam {
    private final long sid;
    private final long tid;
    private long trackId;
    private Notification notification;

    public TrackParam(long sid, long tid) {
        this.sid = sid;
        this.tid = tid;
    }

    public long getSid() {
        return sid;
    }

    public long getTid() {
        return tid;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }
}
