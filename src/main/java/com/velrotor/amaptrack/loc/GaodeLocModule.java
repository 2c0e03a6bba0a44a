/*
 * Exposes the location manager and the device-setting helpers to uni-app JS. Methods marked
 * uiThread = false return their value to JS directly. The others report through callbacks or have
 * no result. Each location method goes through GaodeLocManager.getInstance, which builds the
 * manager and client on first use, including after unInitLocation. The permission and setting
 * checks delegate to PermissionUtil and AppCheckerUtil, and activity events are passed on to them.
 */
package com.velrotor.amaptrack.loc;

import android.app.Activity;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.velrotor.amaptrack.loc.util.AppCheckerUtil;
import com.velrotor.amaptrack.loc.util.AppStartupUtil;
import com.velrotor.amaptrack.util.PermissionUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 高德位置模块
 */
public class GaodeLocModule extends UniModule {

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // Passes each resume on to AppCheckerUtil with the current context.
        AppCheckerUtil.getInstance().onResume(mUniSDKInstance.getContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the grant results on to PermissionUtil, which the permission checks below also
        // use.
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @UniJSMethod
    public void checkLocationPermission(UniJSCallback jsCallback) {
        // If the context is not an Activity, nothing is requested and the callback is never
        // invoked.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            PermissionUtil.getInstance().checkLocationPermission(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean result, String msg) {
                    if (jsCallback != null) {
                        JSONObject object = new JSONObject();
                        object.put("result", result);
                        object.put("msg", msg);
                        jsCallback.invoke(object);
                    }
                }
            });
        }
    }

    @UniJSMethod
    public void checkAlwaysLocationPermission(UniJSCallback jsCallback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            PermissionUtil.getInstance().checkAlwaysLocationPermission(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean result, String msg) {
                    if (jsCallback != null) {
                        JSONObject object = new JSONObject();
                        object.put("result", result);
                        object.put("msg", msg);
                        jsCallback.invoke(object);
                    }
                }
            });
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean grantedAlwaysLocation() {
        // Returns false without checking when the context is not an Activity.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            return PermissionUtil.getInstance().grantedAlwaysLocation(activity);
        }
        return false;
    }

    @UniJSMethod
    public void updatePrivacyShow(boolean isContains, boolean isShow) {
        // The AMap SDK expects the privacy calls before a location client is built. If
        // construction throws, the manager is left without a client until a later getInstance
        // retries.
        AMapLocationClient.updatePrivacyShow(mUniSDKInstance.getContext(), isContains, isShow);
    }

    @UniJSMethod
    public void updatePrivacyAgree(boolean isAgree) {
        AMapLocationClient.updatePrivacyAgree(mUniSDKInstance.getContext(), isAgree);
    }

    @UniJSMethod
    public void checkNotificationsEnabled(UniJSCallback jsCallback) {
        AppCheckerUtil.getInstance().checkNotificationsEnabled(mUniSDKInstance.getContext(), new AppCheckerUtil.OnResultListener() {
            @Override
            public void onResult(boolean isGranted) {
                if (jsCallback != null) {
                    // Sends a bare boolean, not the {result, msg} object used by the permission
                    // checks.
                    jsCallback.invoke(isGranted);
                }
            }
        });
    }

    @UniJSMethod
    public void checkIgnoringBatteryOptimizations(UniJSCallback jsCallback) {
        AppCheckerUtil.getInstance().checkIgnoringBatteryOptimizations(mUniSDKInstance.getContext(), new AppCheckerUtil.OnResultListener() {
            @Override
            public void onResult(boolean isIgnoring) {
                if (jsCallback != null) {
                    jsCallback.invoke(isIgnoring);
                }
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public boolean areNotificationsEnabled() {
        return AppCheckerUtil.areNotificationsEnabled(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void openSetting() {
        AppCheckerUtil.goSelfSetting(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void openNotifySetting() {
        AppCheckerUtil.goNotifySetting(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void openAutoStartSetting() {
        AppStartupUtil.openAutoStartSetting(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public boolean isIgnoringBatteryOptimizations() {
        // Below API 23, true is returned without asking the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return AppCheckerUtil.isIgnoringBatteryOptimizations(mUniSDKInstance.getContext());
        }
        return true;
    }

    @UniJSMethod
    public void requestIgnoreBatteryOptimizations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppCheckerUtil.requestIgnoreBatteryOptimizations(mUniSDKInstance.getContext());
        }
    }

    @UniJSMethod
    public void unInitLocation() {
        // Also drops the stored JS callback and the running flag. The next location call creates a
        // new manager with no callback set.
        GaodeLocManager.unInitLocation();
    }

    @UniJSMethod
    public void setLocationListener(UniJSCallback jsCallback) {
        GaodeLocManager.getInstance(mUniSDKInstance).setLocationListener(jsCallback);
    }

    @UniJSMethod
    public void setLocationCallback(UniJSCallback jsCallback) {
        // Does the same as setLocationListener. Both names store the callback that receives every
        // fix.
        GaodeLocManager.getInstance(mUniSDKInstance).setLocationListener(jsCallback);
    }

    @UniJSMethod
    public void setLocationOption(JSONObject option) {
        // Even an empty object creates the manager and client, although no option is then applied.
        GaodeLocManager.getInstance(mUniSDKInstance).setLocationOption(option);
    }

    @UniJSMethod
    public void startLocation() {
        GaodeLocManager.getInstance(mUniSDKInstance).startLocation();
    }

    @UniJSMethod
    public void stopLocation() {
        GaodeLocManager.getInstance(mUniSDKInstance).stopLocation();
    }

    @UniJSMethod(uiThread = false)
    public boolean isLocationRunning() {
        // Reports the manager's own flag, which is false for a newly created manager even when
        // called right after unInitLocation.
        return GaodeLocManager.getInstance(mUniSDKInstance).isLocationRunning();
    }

    @UniJSMethod(uiThread = false)
    public boolean isStarted() {
        return GaodeLocManager.getInstance(mUniSDKInstance).isStarted();
    }

    @UniJSMethod
    public void enableBackgroundLocation(JSONObject notification) {
        // The notification object is passed unchanged to the manager, and NotificationUtil builds
        // the notification from it.
        GaodeLocManager.getInstance(mUniSDKInstance).enableBackgroundLocation(mUniSDKInstance.getContext(), notification);
    }

    @UniJSMethod
    public void disableBackgroundLocation(boolean isRemoveNotification) {
        GaodeLocManager.getInstance(mUniSDKInstance).disableBackgroundLocation(isRemoveNotification);
    }

    @UniJSMethod(uiThread = false)
    public String getDeviceId() {
        // This is a static SDK call, so unlike getVersion it never creates the manager.
        return AMapLocationClient.getDeviceId(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public String getVersion() {
        return GaodeLocManager.getInstance(mUniSDKInstance).getVersion();
    }

    @UniJSMethod
    public void setApiKey(String apiKey) {
        // This is a static setter, so it works before any manager exists and creates none.
        AMapLocationClient.setApiKey(apiKey);
    }
}
