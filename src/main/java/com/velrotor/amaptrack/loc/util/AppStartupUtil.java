package com.velrotor.amaptrack.loc.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 跳转手机厂商的自启动管理页
 */
public class AppStartupUtil {
    /**
     * Auto-start pages of the common makers: Build.MANUFACTURER in lower case, package, activity.
     */
    private static final String[][] AUTO_START_PAGES = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"honor", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"meizu", "com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"},
            {"samsung", "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
    };

    /**
     * Opens the maker's page when this phone has it, else this app's settings page. From Android 11
     * the makers' packages must be listed under queries in the manifest to be found.
     */
    public static void openAutoStartSetting(Context context) {
        // A null maker becomes empty, which matches no row, so the app's own settings page opens.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        for (String[] page : AUTO_START_PAGES) {
            if (page[0].equals(manufacturer)) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(page[1], page[2]));
                // Starting a component that is not installed throws ActivityNotFoundException. An
                // unresolved row therefore falls through to the next row, and in the end to the
                // app's own page.
                if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                    AppCheckerUtil.startActivity(context, intent);
                    return;
                }
            }
        }
        AppCheckerUtil.goSelfSetting(context);
    }
}
