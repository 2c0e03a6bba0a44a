/*
 * Builds the notification for background location, with texts and channel settings read from a
 * JSON options object. On Android O and later, buildNotification creates one notification channel
 * per process, keyed by the package name, and caches the NotificationManager in static fields. Any
 * option key that is absent falls back to a default through getBooleanValue and getString. Any
 * failure while building makes it return null rather than throw.
 */
package com.velrotor.amaptrack.loc.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntryActivity;

public class NotificationUtil {
    /**
     * Set lazily, and only on Android O and later, the first time a notification is built.
     */
    private static NotificationManager notificationManager = null;
    /**
     * Once this is true the channel is never rebuilt, so enableLights, lightColor and showBadge
     * only take effect from the first call's options.
     */
    private static boolean isCreatedChannel = false;
    private static final String NOTIFICATION_CHANNEL_NAME = "AMapBackgroundLocation";

    public static final int NOTIFY_ID = 2001;

    public static Notification buildNotification(Context context, JSONObject options) {
        try {
            Context applicationContext = context.getApplicationContext();
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ) {
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                }
                // The package name serves as the channel ID, so every notification built here
                // shares one channel.
                String channelId = applicationContext.getPackageName();
                if (!isCreatedChannel) {
                    NotificationChannel notificationChannel = new NotificationChannel(
                            channelId, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT
                    );
                    notificationChannel.enableLights(getBooleanValue(options, "enableLights", true));
                    // Color.parseColor throws on a malformed string such as "blue!". The outer
                    // catch then returns null, and the flag stays false, so the next call tries
                    // again.
                    notificationChannel.setLightColor(Color.parseColor(getString(options, "lightColor", "#0000FF")));
                    notificationChannel.setShowBadge(getBooleanValue(options, "showBadge", true));
                    notificationManager.createNotificationChannel(notificationChannel);
                    isCreatedChannel = true;
                }
                builder = new Notification.Builder(applicationContext, channelId);
            } else {
                builder = new Notification.Builder(applicationContext);
            }
            // If the package lookup fails, the icon stays 0 and the title falls back to the
            // default app name.
            int resourceId = 0;
            String appName = "应用";
            try {
                PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                resourceId = packageInfo.applicationInfo.icon;
                int labelRes = packageInfo.applicationInfo.labelRes;
                appName = applicationContext.getResources().getString(labelRes);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A "contentTitle" key in the options overrides the app label taken from the package.
            String contentTitle = getString(options, "contentTitle", appName);
            String contentText = getString(options, "contentText", "正在后台运行");

            //设置小图标
            builder.setSmallIcon(resourceId)
                    //设置通知标题
                    .setContentTitle(contentTitle)
                    //设置通知内容
                    .setContentText(contentText)
                    //设置通知时间
                    .setWhen(System.currentTimeMillis());

            //通知栏中的点击事件
            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, PandoraEntryActivity.class), PendingIntent.FLAG_IMMUTABLE));

            return builder.build();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the app label from the package's label resource, or an empty string if the lookup
     * throws anything.
     */
    public static String getAppName(Context context) {
        String appName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName = context.getResources().getString(labelRes);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return appName;
    }


    /**
     * A present key wins even when its value is null: fastjson's getBooleanValue turns null into
     * false, so {"enableLights": null} yields false, not the default true.
     */
    public static boolean getBooleanValue(JSONObject options, String key, boolean defValue) {
        boolean val = defValue;
        if (options != null && options.containsKey(key)) {
            val = options.getBooleanValue(key);
        }
        return val;
    }

    /**
     * A present key with a null value returns null, not defValue, so {"contentTitle": null} gives
     * a null title.
     */
    public static String getString(JSONObject options, String key, String defValue) {
        String val = defValue;
        if (options != null && options.containsKey(key)) {
            val = options.getString(key);
        }
        return val;
    }
}
