/*
 * Privacy flags live in static fields shared by every client, while track, gathering and cache
 * state belong to each instance. Points leave the cache only through pack, which runs from the
 * handler task, on a full cache and when gathering ends.
 */
package com.amap.api.track;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.track.query.model.AddTerminalRequest;
import com.amap.api.track.query.model.AddTrackRequest;
import com.amap.api.track.query.model.DistanceRequest;
import com.amap.api.track.query.model.HistoryTrackRequest;
import com.amap.api.track.query.model.LatestPointRequest;
import com.amap.api.track.query.model.OnTrackListener;
import com.amap.api.track.query.model.Point;
import com.amap.api.track.query.model.QueryTerminalRequest;
import com.amap.api.track.query.model.QueryTrackRequest;
import com.amap.api.track.query.model.TrackService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap track SDK's client (no registry serves the SDK; its service can't be
 * reached here). Requests and queries go to TrackService. A started track shows its notification,
 * as the SDK's foreground service would; gathering takes fixes from LocationManager every gather
 * interval, keeps at most cacheSize points and hands them to the service every pack interval, when
 * the cache is full and on stop. Intervals are in seconds.
 */
public class AMapTrackClient {
    private static final int NOTIFY_ID = 1001;

    private static boolean sPrivacyShown = false;
    private static boolean sPrivacyAgreed = false;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Point> mCache = new ArrayList<>();
    private final LocationListener mLocationListener = this::onLocationChanged;
    private final Runnable mPackTask = new Runnable() {
        @Override
        public void run() {
            pack();
            mHandler.postDelayed(this, mPackInterval * 1000L);
        }
    };
    private OnCustomAttributeListener mAttributeListener;
    private OnTrackLifecycleListener mTrackListener;
    private TrackParam mTrackParam;
    private boolean mGathering = false;
    private long mTrackId = 0;
    private int mGatherInterval = 5;
    private int mPackInterval = 30;
    private int mCacheSize = 50;
    /**
     * 0 (battery saving) gathers from the network provider, others from GPS.
     */
    private int mLocationMode = 2;
    private int mProtocolType = 0;

    /**
     * Throws until the privacy notice was shown and agreed to.
     */
    public AMapTrackClient(Context context) throws Exception {
        if (!sPrivacyShown || !sPrivacyAgreed) {
            throw new Exception("privacy not agreed: call updatePrivacyShow and updatePrivacyAgree first");
        }
        mContext = context.getApplicationContext();
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        sPrivacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        sPrivacyAgreed = isAgree;
    }

    public static String getVersion() {
        return "1.0.0-stub";
    }

    public void setOnCustomAttributeListener(OnCustomAttributeListener listener) {
        mAttributeListener = listener;
    }

    public void setOnTrackListener(OnTrackLifecycleListener listener) {
        mTrackListener = listener;
    }

    public void addTerminal(AddTerminalRequest request, OnTrackListener listener) {
        TrackService.getInstance().addTerminal(request, listener);
    }

    public void addTrack(AddTrackRequest request, OnTrackListener listener) {
        TrackService.getInstance().addTrack(request, listener);
    }

    public void queryTerminal(QueryTerminalRequest request, OnTrackListener listener) {
        TrackService.getInstance().queryTerminal(request, listener);
    }

    public void queryDistance(DistanceRequest request, OnTrackListener listener) {
        TrackService.getInstance().queryDistance(request, listener);
    }

    public void queryLatestPoint(LatestPointRequest request, OnTrackListener listener) {
        TrackService.getInstance().queryLatestPoint(request, listener);
    }

    public void queryHistoryTrack(HistoryTrackRequest request, OnTrackListener listener) {
        TrackService.getInstance().queryHistoryTrack(request, listener);
    }

    public void queryTerminalTrack(QueryTrackRequest request, OnTrackListener listener) {
        TrackService.getInstance().queryTerminalTrack(request, listener);
    }

    public long getTrackId() {
        return mTrackId;
    }

    public void setTrackId(long trackId) {
        mTrackId = trackId;
    }

    public void setCacheSize(int cacheSize) {
        mCacheSize = cacheSize;
    }

    public void setInterval(int gatherInterval, int packInterval) {
        mGatherInterval = gatherInterval;
        mPackInterval = packInterval;
    }

    public void setLocationMode(int locationMode) {
        mLocationMode = locationMode;
    }

    /**
     * Kept only: the stand-in has no network to apply it to.
     */
    public void setProtocolType(int protocolType) {
        mProtocolType = protocolType;
    }

    public void startTrack(TrackParam trackParam, OnTrackLifecycleListener listener) {
        Status status = Status.SUCCESS;
        if (mTrackParam != null) {
            status = Status.TRACK_ALREADY_STARTED;
        } else if (!TrackService.getInstance().hasTerminal(trackParam.getSid(), trackParam.getTid())) {
            status = Status.NO_SUCH_TERMINAL;
        } else {
            mTrackParam = trackParam;
            mTrackId = trackParam.getTrackId();
            if (trackParam.getNotification() != null) {
                getNotificationManager().notify(NOTIFY_ID, trackParam.getNotification());
            }
            if (mTrackListener != null) {
                mTrackListener.onBindServiceCallback(status.code, status.msg);
            }
        }
        listener.onStartTrackCallback(status.code, status.msg);
    }

    public void stopTrack(TrackParam trackParam, OnTrackLifecycleListener listener) {
        Status status = Status.SUCCESS;
        if (mTrackParam == null) {
            status = Status.TRACK_NOT_STARTED;
        } else {
            if (mGathering) {
                endGather();
            }
            getNotificationManager().cancel(NOTIFY_ID);
            mTrackParam = null;
        }
        listener.onStopTrackCallback(status.code, status.msg);
    }

    public void startGather(OnTrackLifecycleListener listener) {
        Status status = Status.SUCCESS;
        if (mTrackParam == null) {
            status = Status.TRACK_NOT_STARTED;
        } else if (mGathering) {
            status = Status.GATHER_ALREADY_STARTED;
        } else {
            String provider = mLocationMode == 0 ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            try {
                getLocationManager().requestLocationUpdates(provider, mGatherInterval * 1000L, 0,
                        mLocationListener, Looper.getMainLooper());
                mHandler.postDelayed(mPackTask, mPackInterval * 1000L);
                mGathering = true;
            } catch (SecurityException e) {
                status = Status.NO_LOCATION_PERMISSION;
            }
        }
        listener.onStartGatherCallback(status.code, status.msg);
    }

    public void stopGather(OnTrackLifecycleListener listener) {
        Status status = mGathering ? Status.SUCCESS : Status.GATHER_NOT_STARTED;
        if (mGathering) {
            endGather();
        }
        listener.onStopGatherCallback(status.code, status.msg);
    }

    private void endGather() {
        getLocationManager().removeUpdates(mLocationListener);
        mHandler.removeCallbacks(mPackTask);
        pack();
        mGathering = false;
    }

    private void onLocationChanged(Location location) {
        mCache.add(new Point(location, mAttributeListener == null ? null : mAttributeListener.onTrackAttributeCallback()));
        if (mCache.size() >= mCacheSize) {
            pack();
        }
    }

    private void pack() {
        TrackService.getInstance().upload(mTrackParam.getSid(), mTrackParam.getTid(), mTrackId, mCache);
        mCache.clear();
    }

    private LocationManager getLocationManager() {
        return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
