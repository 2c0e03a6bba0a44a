/*
 * Exposes path smoothing and distance measurement to JavaScript. Each method converts the incoming
 * JSON point objects to DPoint, hands them to one shared AMapSmoothManager, and converts the
 * result back to {latitude, longitude} objects. The intensity and threshold setters change that
 * same manager, so they affect the path calls made after them on this module instance.
 */
package com.velrotor.amaptrack.smooth;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class AMapSmoothModule extends UniModule {
    /**
     * One manager per module instance, so settings made by the setters persist across later calls
     * on that instance.
     */
    private AMapSmoothManager mPathSmoothTool = new AMapSmoothManager();


    @UniJSMethod
    public void setIntensity(int intensity) {
        this.mPathSmoothTool.setIntensity(intensity);
    }

    @UniJSMethod
    public void setThreshhold(float threshhold) {
        this.mPathSmoothTool.setThreshhold(threshhold);
    }


    @UniJSMethod
    public void setNoiseThreshhold(float threshhold) {
        this.mPathSmoothTool.setNoiseThreshhold(threshhold);
    }


    /**
     * Runs off the UI thread and returns the smoothed path directly to the caller.
     */
    @UniJSMethod(uiThread = false)
    public JSONArray pathOptimize(JSONArray originPoints) {
        List<DPoint> originDPointList = convertToDPoints(originPoints);
        originDPointList = mPathSmoothTool.pathOptimize(originDPointList);
        return convertDPoints(originDPointList);
    }


    @UniJSMethod(uiThread = false)
    public JSONArray kalmanFilterPath(JSONArray originPoints) {
        List<DPoint> originDPointList = convertToDPoints(originPoints);
        originDPointList = mPathSmoothTool.kalmanFilterPath(originDPointList);
        return convertDPoints(originDPointList);
    }

    /**
     * If either input lacks latitude or longitude, null is passed to the manager. A null result
     * comes back as an empty object {}.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject kalmanFilterPoint(JSONObject rawPoint, JSONObject preOptimalPoint) {
        DPoint originPoint = convertToDPoint(rawPoint);
        DPoint preOptimalDPoint = convertToDPoint(preOptimalPoint);
        originPoint = mPathSmoothTool.kalmanFilterPoint(originPoint, preOptimalDPoint);
        return convertDPoint(originPoint);
    }

    @UniJSMethod(uiThread = false)
    public JSONArray removeNoisePoint(JSONArray originPoints) {
        List<DPoint> originDPointList = convertToDPoints(originPoints);
        originDPointList = mPathSmoothTool.removeNoisePoint(originDPointList);
        return convertDPoints(originDPointList);
    }

    @UniJSMethod(uiThread = false)
    public JSONArray reducerVerticalThreshold(JSONArray originPoints) {
        List<DPoint> originDPointList = convertToDPoints(originPoints);
        originDPointList = mPathSmoothTool.reducerVerticalThreshold(originDPointList);
        return convertDPoints(originDPointList);
    }

    /**
     * Sums the distances between consecutive points. For valid points A, B and C the result is
     * d(A,B) + d(B,C); with zero or one valid point it is 0. Entries without coordinates are
     * dropped first, so their neighbours are joined directly.
     */
    @UniJSMethod(uiThread = false)
    public float calculateLineDistance(JSONArray originPoints) {
        float distance = 0.0f;
        List<DPoint> originDPointList = convertToDPoints(originPoints);
        if (originDPointList.size() > 1) {
            for (int i = 1; i < originDPointList.size(); i++) {
                DPoint sPoint = originDPointList.get(i - 1);
                DPoint ePoint = originDPointList.get(i);
                distance += CoordinateConverter.calculateLineDistance(sPoint, ePoint);
            }
        }
        return distance;
    }


    /**
     * Entries missing either coordinate are skipped without notice, so the output can be shorter
     * than the input and indexes need not line up.
     */
    private List<DPoint> convertToDPoints(JSONArray originPoints) {
        List<DPoint> points = new ArrayList<>();
        if (originPoints != null && originPoints.size() > 0) {
            for (int i = 0; i < originPoints.size(); i++) {
                JSONObject point = originPoints.getJSONObject(i);
                DPoint dPoint = convertToDPoint(point);
                if (dPoint != null) {
                    points.add(dPoint);
                }
            }
        }
        return points;
    }

    private DPoint convertToDPoint(JSONObject originPoint) {
        if (originPoint != null && originPoint.containsKey("latitude") && originPoint.containsKey("longitude")) {
            // getDoubleValue turns a null value into 0.0, so {"latitude": null, "longitude": 1}
            // becomes the point (0.0, 1.0).
            return new DPoint(originPoint.getDoubleValue("latitude"), originPoint.getDoubleValue("longitude"));
        }
        return null;
    }

    /**
     * A null or empty list gives an empty JSON array.
     */
    private JSONArray convertDPoints(List<DPoint> originPoints) {
        JSONArray array = new JSONArray();
        if (originPoints != null && originPoints.size() > 0) {
            for (DPoint originPoint : originPoints) {
                JSONObject point = convertDPoint(originPoint);
                array.add(point);
            }
        }
        return array;
    }


    /**
     * A null point becomes an empty object with neither key.
     */
    private JSONObject convertDPoint(DPoint originPoint) {
        JSONObject locObj = new JSONObject();
        if (originPoint != null) {
            locObj.put("latitude", originPoint.getLatitude());
            locObj.put("longitude", originPoint.getLongitude());
        }
        return locObj;
    }
}
