/*
 * Wraps one AMap location client in a process-wide singleton that the uni-app module drives.
 * getInstance builds the manager and its client lazily, and unInitLocation destroys both, so the
 * next getInstance starts again from scratch. JS options are turned into a fresh client option,
 * and start and stop calls go straight to the client. Each location fix arrives in
 * onLocationChanged and is sent twice: to the stored JS callback and as a global
 * "onLocationEvent".
 */
package com.velrotor.amaptrack.loc;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.velrotor.amaptrack.loc.util.NotificationUtil;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 高德位置管理
 */
public class GaodeLocManager implements AMapLocationListener {

    /**
     * Shared by every caller. It is cleared only by unInitLocation.
     */
    private static GaodeLocManager instance = null;
    /**
     * Null until the constructor in init succeeds, and again after unInit. Every public method
     * checks it and does nothing, or returns false or null, while it is null.
     */
    private AMapLocationClient mLocationClient = null;
    /**
     * Holds only the latest callback, so a second setLocationListener replaces the first.
     */
    private UniJSCallback mLocationCallback = null;
    private AbsSDKInstance mUniSDKInstance = null;
    /**
     * Tracks only this manager's start and stop calls. isStarted asks the client itself instead.
     */
    private boolean mIsLocationRunning = false;

    private GaodeLocManager() {
    }

    /**
     * Every call re-runs init, but init acts only while no client exists. An SDK instance passed
     * after a client has been built is ignored until the manager is discarded.
     */
    public static synchronized GaodeLocManager getInstance(AbsSDKInstance uniSDKInstance) {
        if (instance == null) {
            synchronized (GaodeLocManager.class) {
                if (instance == null) {
                    instance = new GaodeLocManager();
                }
            }
        }
        instance.init(uniSDKInstance);
        return instance;
    }

    /**
     * The constructor can throw, so it is caught here. On failure the client stays null and the
     * SDK instance is still stored, so the next getInstance retries the construction.
     */
    private void init(AbsSDKInstance uniSDKInstance) {
        if (mLocationClient == null) {
            mUniSDKInstance = uniSDKInstance;
            try {
                mLocationClient = new AMapLocationClient(mUniSDKInstance.getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mLocationClient != null) {
                mLocationClient.setLocationListener(this);
                AMapLocationClientOption locationOption = new AMapLocationClientOption();
                //默认定位模式
                locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                // Starts with high-accuracy mode. A later setLocationOption replaces the whole
                // option.
                mLocationClient.setLocationOption(locationOption);
            }
        }
    }

    /**
     * Stops updates, destroys and drops the client, and drops the SDK instance. The whole manager
     * is discarded right after by unInitLocation.
     */
    private void unInit() {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mIsLocationRunning = false;
            mLocationClient = null;
        }
        mUniSDKInstance = null;
    }

    /**
     * 释放定位服务
     */
    public static synchronized void unInitLocation() {
        if (instance != null) {
            instance.unInit();
            instance = null;
        }
    }

    /**
     * A null or empty object returns early and keeps the current option. Otherwise it builds a new
     * option from scratch, so any key left out takes the value of a fresh
     * AMapLocationClientOption, not the value set before. For example, passing only
     * {"interval":2000} drops the high-accuracy mode that init set.
     */
    public void setLocationOption(JSONObject jsonObject) {
        if (mLocationClient == null || jsonObject == null || jsonObject.size() <= 0) {
            return;
        }
        AMapLocationClientOption option = new AMapLocationClientOption();
        if (jsonObject.containsKey("locationMode")) {
            int locationMode = jsonObject.getIntValue("locationMode");
            // Values outside 0 to 2 leave the mode at the new option's value.
            if (locationMode == 0) {
                option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            } else if (locationMode == 1) {
                option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
            } else if (locationMode == 2) {
                option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            }
        }
        if (jsonObject.containsKey("interval")) {
            option.setInterval(jsonObject.getIntValue("interval"));
        }
        if (jsonObject.containsKey("needAddress")) {
            option.setNeedAddress(jsonObject.getBooleanValue("needAddress"));
        }
        if (jsonObject.containsKey("onceLocation")) {
            option.setOnceLocation(jsonObject.getBooleanValue("onceLocation"));
        }
        if (jsonObject.containsKey("onceLocationLatest")) {
            option.setOnceLocationLatest(jsonObject.getBooleanValue("onceLocationLatest"));
        }
        if (jsonObject.containsKey("mockEnable")) {
            option.setMockEnable(jsonObject.getBooleanValue("mockEnable"));
        }
        if (jsonObject.containsKey("httpTimeOut")) {
            option.setHttpTimeOut(jsonObject.getIntValue("httpTimeOut"));
        }
        if (jsonObject.containsKey("locationCacheEnable")) {
            option.setLocationCacheEnable(jsonObject.getBooleanValue("locationCacheEnable"));
        }
        if (jsonObject.containsKey("lastLocationLifeCycle")) {
            option.setLastLocationLifeCycle(jsonObject.getLongValue("lastLocationLifeCycle"));
        }
        if (jsonObject.containsKey("locationProtocol")) {
            //设置定位协议类型
            int locationProtocol = jsonObject.getIntValue("locationProtocol");
            if (locationProtocol == 0) {//http
                // This is a static setter, so the protocol applies to the SDK as a whole, not to
                // this option object, and it stays in place after later calls that leave this key
                // out.
                AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
            } else if (locationProtocol == 1) {//https
                AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTPS);
            }
        }
        if (jsonObject.containsKey("geoLanguage")) {
            int geoLanguage = jsonObject.getIntValue("geoLanguage");
            // Any value other than 1 or 2, including 0, falls through to DEFAULT.
            if (geoLanguage == 1) {//简体中文
                option.setGeoLanguage(AMapLocationClientOption.GeoLanguage.ZH);
            } else if (geoLanguage == 2) {//英文
                option.setGeoLanguage(AMapLocationClientOption.GeoLanguage.EN);
            } else {
                option.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);
            }
        }
        if (jsonObject.containsKey("sensorEnable")) {
            option.setSensorEnable(jsonObject.getBooleanValue("sensorEnable"));
        }
        if (jsonObject.containsKey("wifiScan")) {
            option.setWifiScan(jsonObject.getBooleanValue("wifiScan"));
        }
        if (jsonObject.containsKey("wifiActiveScan")) {
            option.setWifiActiveScan(jsonObject.getBooleanValue("wifiActiveScan"));
        }
        if (jsonObject.containsKey("gpsFirst")) {
            option.setGpsFirst(jsonObject.getBooleanValue("gpsFirst"));
        }
        if (jsonObject.containsKey("gpsFirstTimeout")) {
            option.setGpsFirstTimeout(jsonObject.getLongValue("gpsFirstTimeout"));
        }
        if (jsonObject.containsKey("deviceModeDistanceFilter")) {
            option.setDeviceModeDistanceFilter(jsonObject.getFloatValue("deviceModeDistanceFilter"));
        }
        if (jsonObject.containsKey("killProcess")) {
            option.setKillProcess(jsonObject.getBooleanValue("killProcess"));
        }
        if (jsonObject.containsKey("offset")) {
            option.setOffset(jsonObject.getBooleanValue("offset"));
        }
        if (jsonObject.containsKey("locationPurpose")) {
            int locationPurpose = jsonObject.getIntValue("locationPurpose");
            // Values outside 0 to 2 set no purpose.
            if (locationPurpose == 0) {
                option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
            } else if (locationPurpose == 1) {
                option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Transport);
            } else if (locationPurpose == 2) {
                option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);
            }
        }
        // Replaces the option on the existing client. It does not start or stop location.
        mLocationClient.setLocationOption(option);
    }

    public void setLocationListener(UniJSCallback jsCallback) {
        this.mLocationCallback = jsCallback;
    }

    public void startLocation() {
        if (mLocationClient != null) {
            mLocationClient.startLocation();
            // The flag is set only when a client exists, so with no client it stays false.
            mIsLocationRunning = true;
        }
    }

    public void stopLocation() {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mIsLocationRunning = false;
        }
    }

    public boolean isLocationRunning() {
        return mIsLocationRunning;
    }

    public boolean isStarted() {
        if (mLocationClient != null) {
            return mLocationClient.isStarted();
        }
        return false;
    }

    /**
     * Uses the fixed NOTIFY_ID from NotificationUtil, so repeated calls all reuse one notification
     * id.
     */
    public void enableBackgroundLocation(Context context, JSONObject notification) {
        if (mLocationClient != null) {
            // The notification is built from the JS object.
            mLocationClient.enableBackgroundLocation(NotificationUtil.NOTIFY_ID, NotificationUtil.buildNotification(context, notification));
        }
    }

    public void disableBackgroundLocation(boolean removeNotification) {
        if (mLocationClient != null) {
            mLocationClient.disableBackgroundLocation(removeNotification);
        }
    }

    /**
     * Returns null when there is no client, for example after unInitLocation or a failed
     * construction.
     */
    public String getVersion() {
        if (mLocationClient != null) {
            return mLocationClient.getVersion();
        }
        return null;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A null fix is dropped, and neither listener hears of it.
        if (aMapLocation != null) {
            Map<String, Object> callbackMap = new HashMap<>();
            // "code" and "errorCode" hold the same value. "errorInfo" is always present, and "msg"
            // repeats it on failure.
            callbackMap.put("code", aMapLocation.getErrorCode());
            // An error code of 0 means a valid fix. Only then is "data" added. For any other code,
            // "data" is absent and "msg" carries the error text.
            if (aMapLocation.getErrorCode() == 0) {
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("accuracy", aMapLocation.getAccuracy());
                dataMap.put("adCode", aMapLocation.getAdCode());
                dataMap.put("address", aMapLocation.getAddress());
                dataMap.put("altitude", aMapLocation.getAltitude());
                dataMap.put("aoiName", aMapLocation.getAoiName());
                dataMap.put("bearing", aMapLocation.getBearing());
                dataMap.put("buildingId", aMapLocation.getBuildingId());
                dataMap.put("city", aMapLocation.getCity());
                dataMap.put("cityCode", aMapLocation.getCityCode());
                dataMap.put("conScenario", aMapLocation.getConScenario());
                dataMap.put("coordType", aMapLocation.getCoordType());
                dataMap.put("country", aMapLocation.getCountry());
                dataMap.put("description", aMapLocation.getDescription());
                dataMap.put("district", aMapLocation.getDistrict());
                dataMap.put("floor", aMapLocation.getFloor());
                dataMap.put("gpsAccuracyStatus", aMapLocation.getGpsAccuracyStatus());
                dataMap.put("latitude", aMapLocation.getLatitude());
                dataMap.put("locationDetail", aMapLocation.getLocationDetail());
                // The quality report is an SDK object, so it is converted with fastjson into a
                // JSON structure before it goes into the map.
                dataMap.put("locationQualityReport", JSON.toJSON(aMapLocation.getLocationQualityReport()));
                dataMap.put("locationType", aMapLocation.getLocationType());
                dataMap.put("longitude", aMapLocation.getLongitude());
                dataMap.put("poiName", aMapLocation.getPoiName());
                dataMap.put("provider", aMapLocation.getProvider());
                dataMap.put("province", aMapLocation.getProvince());
                dataMap.put("satellites", aMapLocation.getSatellites());
                dataMap.put("speed", aMapLocation.getSpeed());
                dataMap.put("street", aMapLocation.getStreet());
                dataMap.put("streetNum", aMapLocation.getStreetNum());
                dataMap.put("trustedLevel", aMapLocation.getTrustedLevel());
                dataMap.put("time", aMapLocation.getTime());

                callbackMap.put("data", dataMap);
            } else {
                callbackMap.put("msg", aMapLocation.getErrorInfo());
            }
            callbackMap.put("errorCode", aMapLocation.getErrorCode());
            callbackMap.put("errorInfo", aMapLocation.getErrorInfo());

            if (mLocationCallback != null) {
                // invokeAndKeepAlive lets the same JS callback be called again for every later
                // fix.
                mLocationCallback.invokeAndKeepAlive(callbackMap);
            }

            // The same map is also broadcast as a global event, so a page can listen without
            // registering a callback.
            if (mUniSDKInstance != null) {
                mUniSDKInstance.fireGlobalEventCallback("onLocationEvent", callbackMap);
            }
        }
    }
}
