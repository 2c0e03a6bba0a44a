package com.velrotor.amaptrack.loc.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * 通知与电池优化检查，以及跳转系统设置
 */
public class AppCheckerUtil {
    /**
     * Only one check of each kind waits at a time; a second call before resume replaces the
     * listener waiting from the first.
     */
    private static AppCheckerUtil instance;
    /**
     * A check that sent the user to a settings page waits here for the activity's resume.
     */
    private OnResultListener mNotificationListener = null;
    private OnResultListener mBatteryListener = null;

    public interface OnResultListener {
        void onResult(boolean result);
    }

    private AppCheckerUtil() {
    }

    public static AppCheckerUtil getInstance() {
        if (instance == null) {
            synchronized (AppCheckerUtil.class) {
                if (instance == null) {
                    instance = new AppCheckerUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Notifications can be switched off per app only from API 24.
     */
    public static boolean areNotificationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.areNotificationsEnabled();
        }
        return true;
    }

    /**
     * Battery optimization exists only from API 23, so older devices report true.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return true;
    }

    /**
     * 跳转应用详情设置页
     */
    public static void goSelfSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        startActivity(context, intent);
    }

    /**
     * 跳转应用通知设置页; before API 26 there is no such page and the app's details page opens.
     */
    public static void goNotifySetting(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            startActivity(context, intent);
        } else {
            goSelfSetting(context);
        }
    }

    /**
     * 申请忽略电池优化; needs REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in the manifest.
     */
    public static void requestIgnoreBatteryOptimizations(Context context) {
        // Below API 23 nothing opens, but the check never gets here then, since it reports true on
        // those devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.getPackageName()));
            startActivity(context, intent);
        }
    }

    /**
     * An Intent started from a context that is not an Activity needs a new task.
     */
    static void startActivity(Context context, Intent intent) {
        // Starting an activity from an application or service context without
        // FLAG_ACTIVITY_NEW_TASK throws, so only an Activity context may skip the flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Answers at once when notifications are on. Otherwise the answer comes only from onResume
     * after the settings page, so the activity must forward its resume here.
     */
    public void checkNotificationsEnabled(Context context, OnResultListener listener) {
        if (areNotificationsEnabled(context)) {
            listener.onResult(true);
            return;
        }
        mNotificationListener = listener;
        goNotifySetting(context);
    }

    public void checkIgnoringBatteryOptimizations(Context context, OnResultListener listener) {
        if (isIgnoringBatteryOptimizations(context)) {
            listener.onResult(true);
            return;
        }
        mBatteryListener = listener;
        requestIgnoreBatteryOptimizations(context);
    }

    /**
     * Back from a settings page: each waiting check reports the state found now, once.
     */
    public void onResume(Context context) {
        // The fields are read and cleared before any listener runs, so a listener that starts a
        // new check registers afresh instead of being cleared afterwards.
        OnResultListener notificationListener = mNotificationListener;
        OnResultListener batteryListener = mBatteryListener;
        mNotificationListener = null;
        mBatteryListener = null;
        if (notificationListener != null) {
            notificationListener.onResult(areNotificationsEnabled(context));
        }
        if (batteryListener != null) {
            batteryListener.onResult(isIgnoringBatteryOptimizations(context));
        }
    }
}
