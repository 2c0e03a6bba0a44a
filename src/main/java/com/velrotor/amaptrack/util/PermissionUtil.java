package com.velrotor.amaptrack.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 定位权限检查与申请
 */
public class PermissionUtil {
    /**
     * The two codes differ so one request of each kind can wait at the same time. A repeat request
     * with the same code replaces the listener already waiting.
     */
    private static final int REQUEST_LOCATION = 3001;
    private static final int REQUEST_ALWAYS_LOCATION = 3002;

    private static PermissionUtil instance;
    /**
     * Listeners waiting for the answer to a request, by request code. The answer reaches this class
     * only when the module forwards onRequestPermissionsResult.
     */
    private final Map<Integer, OnPermissionListener> mPendingListeners = new HashMap<>();

    public interface OnPermissionListener {
        void onCompleted(boolean result, String msg);
    }

    private PermissionUtil() {
    }

    public static PermissionUtil getInstance() {
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    public void checkLocationPermission(Activity activity, OnPermissionListener listener) {
        checkPermissions(activity, REQUEST_LOCATION, listener, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public void checkAlwaysLocationPermission(Activity activity, OnPermissionListener listener) {
        checkPermissions(activity, REQUEST_ALWAYS_LOCATION, listener, getAlwaysLocationPermissions());
    }

    public boolean grantedAlwaysLocation(Activity activity) {
        return getDeniedPermissions(activity, getAlwaysLocationPermissions()).isEmpty();
    }

    /**
     * Completes the listener of that request code with whether every permission was granted; other
     * codes are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removing the entry first means the listener is called at most once. Codes from other
        // requests find nothing, which matters because results may reach every module.
        OnPermissionListener listener = mPendingListeners.remove(requestCode);
        if (listener == null) {
            return;
        }
        // An empty result, as for a cancelled request, counts as denied. Every permission must be
        // granted: with fine and coarse both asked, granting only coarse reports false.
        boolean granted = grantResults != null && grantResults.length > 0;
        for (int i = 0; granted && i < grantResults.length; i++) {
            granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        listener.onCompleted(granted, granted ? "权限已授予" : "权限被拒绝");
    }

    /**
     * Location "always" is background location from API 29 on; before that foreground location
     * covers it.
     */
    private static String[] getAlwaysLocationPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * Below API 23 permissions are granted at install, so none is denied.
     */
    private static List<String> getDeniedPermissions(Activity activity, String... permissions) {
        List<String> denied = new ArrayList<>();
        // An empty list below API 23 also stops checkPermissions from calling requestPermissions,
        // which exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
        }
        return denied;
    }

    /**
     * Only the missing permissions are requested, so background location is asked for alone once
     * foreground location is granted, as Android 11 and later require.
     */
    private void checkPermissions(Activity activity, int requestCode, OnPermissionListener listener, String... permissions) {
        List<String> denied = getDeniedPermissions(activity, permissions);
        if (denied.isEmpty()) {
            listener.onCompleted(true, "权限已授予");
            return;
        }
        mPendingListeners.put(requestCode, listener);
        activity.requestPermissions(denied.toArray(new String[0]), requestCode);
    }
}
