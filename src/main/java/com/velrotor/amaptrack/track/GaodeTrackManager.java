/*
 * A process-wide singleton that owns the current AMapTrackClient and acts as its listener for
 * query responses, lifecycle events and custom attributes. Every SDK callback is turned into a
 * {type, data} object and sent through one JavaScript callback kept alive for repeated use.
 * initTrack must run before setOnTrackListener or any client call, because the client field is
 * null until then. A later initTrack with a different sid swaps in a new client.
 */
package com.velrotor.amaptrack.track;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.track.AMapTrackClient;
import com.amap.api.track.OnCustomAttributeListener;
import com.amap.api.track.OnTrackLifecycleListener;
import com.amap.api.track.query.model.AddTerminalResponse;
import com.amap.api.track.query.model.AddTrackResponse;
import com.amap.api.track.query.model.DistanceResponse;
import com.amap.api.track.query.model.HistoryTrackResponse;
import com.amap.api.track.query.model.LatestPointResponse;
import com.amap.api.track.query.model.OnTrackListener;
import com.amap.api.track.query.model.ParamErrorResponse;
import com.amap.api.track.query.model.QueryTerminalResponse;
import com.amap.api.track.query.model.QueryTrackResponse;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * @description :gd轨迹 单例
 */
public class GaodeTrackManager implements OnTrackListener, OnTrackLifecycleListener, OnCustomAttributeListener {

    private static GaodeTrackManager instance;
    /**
     * Null until initTrack succeeds, and again after unInitTrack.
     */
    private AMapTrackClient mMapTrackClient = null;
    private UniJSCallback mTrackCallback = null;
    /**
     * Returned to the SDK whenever it asks for custom attributes. setCustomAttribute replaces the
     * whole map.
     */
    private Map<String, String> mCustomAttribute = new HashMap<>();
    /**
     * The sid of the current client; -1 means none, so the first initTrack call with any real sid
     * builds a client.
     */
    private long mSid = -1;

    private GaodeTrackManager() {
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls share one instance.
     */
    public static GaodeTrackManager getInstance() {
        if(instance == null) {
            synchronized(GaodeTrackManager.class){
                if(instance == null) instance = new GaodeTrackManager();
            }
        }
        return instance;
    }

    /**
     * A repeat call with the same sid keeps the existing client. A new client has no track
     * listener until setOnTrackListener is called again. If the constructor throws, mSid is
     * unchanged, so the next call retries.
     */
    public void initTrack(long sid, Context context) {
        if(mSid != sid) {
            try {
                mMapTrackClient = new AMapTrackClient(context);
                mMapTrackClient.setOnCustomAttributeListener(this);
                mSid = sid;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resetting mSid to -1 makes the next initTrack build a fresh client even for the same sid.
     */
    public void unInitTrack() {
        mMapTrackClient = null;
        mSid = -1;
    }

    public AMapTrackClient getMapTrackClient() {
        return mMapTrackClient;
    }

    /**
     * Requires initTrack first; otherwise mMapTrackClient is null here.
     */
    public void setOnTrackListener(UniJSCallback trackCallback) {
        mTrackCallback = trackCallback;
        mMapTrackClient.setOnTrackListener(this);
    }

    public void setCustomAttribute(Map<String, String> attr) {
        mCustomAttribute = attr;
    }

    /**
     * All events share one callback and are told apart by "type". The "data" key is left out when
     * data is null.
     */
    private void onKeepAliveCallback(String type, Object data) {
        if (mTrackCallback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);
            if (data != null) {
                jsonObject.put("data", data);
            }
            mTrackCallback.invokeAndKeepAlive(jsonObject);
        }
    }

    @Override
    public void onQueryTerminalCallback(QueryTerminalResponse queryTerminalResponse) {
        // JSON.toJSON turns the response object into a JSON structure built from its getters.
        onKeepAliveCallback("onQueryTerminalCallback", JSON.toJSON(queryTerminalResponse));
    }

    @Override
    public void onCreateTerminalCallback(AddTerminalResponse addTerminalResponse) {
        onKeepAliveCallback("onCreateTerminalCallback", JSON.toJSON(addTerminalResponse));
    }

    @Override
    public void onDistanceCallback(DistanceResponse distanceResponse) {
        onKeepAliveCallback("onDistanceCallback", JSON.toJSON(distanceResponse));
    }

    @Override
    public void onLatestPointCallback(LatestPointResponse latestPointResponse) {
        onKeepAliveCallback("onLatestPointCallback", JSON.toJSON(latestPointResponse));
    }

    @Override
    public void onHistoryTrackCallback(HistoryTrackResponse historyTrackResponse) {
        onKeepAliveCallback("onHistoryTrackCallback", JSON.toJSON(historyTrackResponse));
    }

    @Override
    public void onQueryTrackCallback(QueryTrackResponse queryTrackResponse) {
        onKeepAliveCallback("onQueryTrackCallback", JSON.toJSON(queryTrackResponse));
    }

    @Override
    public void onAddTrackCallback(AddTrackResponse addTrackResponse) {
        onKeepAliveCallback("onAddTrackCallback", JSON.toJSON(addTrackResponse));
    }

    @Override
    public void onParamErrorCallback(ParamErrorResponse paramErrorResponse) {
        onKeepAliveCallback("onParamErrorCallback", JSON.toJSON(paramErrorResponse));
    }

    @Override
    public void onBindServiceCallback(int status, String message) {
        // Lifecycle callbacks carry only a status code and a message, packed as {status, msg}.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", status);
        jsonObject.put("msg", message);
        onKeepAliveCallback("onBindServiceCallback", jsonObject);
    }

    @Override
    public void onStartGatherCallback(int status, String message) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", status);
        jsonObject.put("msg", message);
        onKeepAliveCallback("onStartGatherCallback", jsonObject);
    }

    @Override
    public void onStartTrackCallback(int status, String message) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", status);
        jsonObject.put("msg", message);
        onKeepAliveCallback("onStartTrackCallback", jsonObject);
    }

    @Override
    public void onStopGatherCallback(int status, String message) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", status);
        jsonObject.put("msg", message);
        onKeepAliveCallback("onStopGatherCallback", jsonObject);
    }

    @Override
    public void onStopTrackCallback(int status, String message) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", status);
        jsonObject.put("msg", message);
        onKeepAliveCallback("onStopTrackCallback", jsonObject);
    }

    /**
     * Notifies JavaScript without data, then returns whatever map setCustomAttribute stored before
     * this call.
     */
    @Override
    public Map<String, String> onTrackAttributeCallback() {
        onKeepAliveCallback("onTrackAttributeCallback", null);
        return mCustomAttribute;
    }
}
