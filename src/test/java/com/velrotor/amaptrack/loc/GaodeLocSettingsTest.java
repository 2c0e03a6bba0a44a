/*
 * Robolectric tests that drive the location and settings module by name through UniRuntime. They
 * check two things: the values the module hands to JS-style callbacks, and the intents that the
 * runtime's activity starts. Permission checks stay pending until the test answers the request,
 * while notification and battery checks report only after the activity resumes. Each test gets a
 * fresh runtime from setUp, so callbacks and started intents from one test do not carry into the
 * next.
 */
package com.velrotor.amaptrack.loc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.amaptrack.example.UniRuntime;
import com.velrotor.amaptrack.loc.util.AppCheckerUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GaodeLocSettingsTest {
    /**
     * Module name that every uni.call here is routed by.
     */
    private static final String LOC = "Velrotor-GaodeLoc";
    private UniRuntime uni;

    @Before
    public void setUp() throws Exception {
        // A new runtime per test, so the shadow activity's queue of started intents starts empty
        // each time.
        uni = new UniRuntime(null);
    }

    /**
     * Robolectric removes the intent it returns, so each call yields the next one in start order,
     * and null once none are left.
     */
    private Intent nextStartedActivity() {
        return shadowOf(uni.activity).getNextStartedActivity();
    }

    /**
     * If nothing was started, intent is null and the getAction call fails the test with a
     * NullPointerException.
     */
    private void assertOpensAppDetails() {
        Intent intent = nextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.velrotor.amaptrack", intent.getDataString());
    }

    @Test
    public void locationPermissionIsAnsweredAtOnceOrByTheUser() throws Exception {
        // Until the request is answered, the callback must stay empty; denying then gives result
        // false.
        UniRuntime.Callback denied = uni.new Callback("denied");
        uni.call(LOC, "checkLocationPermission", denied);
        assertTrue(denied.values.isEmpty());
        uni.answerPermissionRequest(false);
        assertFalse(((JSONObject) denied.last()).getBooleanValue("result"));

        UniRuntime.Callback granted = uni.new Callback("granted");
        uni.call(LOC, "checkLocationPermission", granted);
        // A result with request code 1 and empty arrays is forwarded while the check is pending,
        // and the assertion after it requires that the pending callback is not answered by it.
        uni.forwardPermissionsResult(1, new String[0], new int[0]);
        assertTrue(granted.values.isEmpty());
        uni.answerPermissionRequest(true);
        assertTrue(((JSONObject) granted.last()).getBooleanValue("result"));

        // Once granted, a further check must answer at once, with no user answer in between.
        UniRuntime.Callback again = uni.new Callback("again");
        uni.call(LOC, "checkLocationPermission", again);
        assertTrue(((JSONObject) again.last()).getBooleanValue("result"));
    }

    @Test
    public void alwaysLocationAsksForBackgroundLocation() throws Exception {
        // Only foreground location is granted, so the always check has just background location
        // left to ask for.
        shadowOf(uni.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse((Boolean) uni.call(LOC, "grantedAlwaysLocation"));
        UniRuntime.Callback callback = uni.new Callback("always");
        uni.call(LOC, "checkAlwaysLocationPermission", callback);
        // The request must hold exactly ACCESS_BACKGROUND_LOCATION, with no foreground permissions
        // repeated.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(uni.activity).getLastRequestedPermission().requestedPermissions);
        uni.answerPermissionRequest(true);
        assertTrue(((JSONObject) callback.last()).getBooleanValue("result"));
        assertTrue((Boolean) uni.call(LOC, "grantedAlwaysLocation"));
    }

    @Test
    public void notificationCheckOpensSettingsAndReportsOnceOnReturn() throws Exception {
        NotificationManager notificationManager = (NotificationManager) uni.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        UniRuntime.Callback enabled = uni.new Callback("enabled");
        uni.call(LOC, "checkNotificationsEnabled", enabled);
        // With notifications enabled, the check answers true at once and opens no settings page.
        assertEquals(true, enabled.last());

        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertFalse((Boolean) uni.call(LOC, "areNotificationsEnabled"));
        List<Boolean> results = new ArrayList<>();
        // Called directly with a list collector, so the number of reports can be counted, not just
        // the last value.
        AppCheckerUtil.getInstance().checkNotificationsEnabled(uni.activity, results::add);
        Intent intent = nextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals("com.velrotor.amaptrack", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // Enabled before the return, so the report made on resume sees true.
        shadowOf(notificationManager).setNotificationsEnabled(true);
        // Two resumes but one reported value: the check reports only on the first return.
        uni.resume();
        uni.resume();
        assertEquals(List.of(true), results);
    }

    @Test
    public void batteryCheckRequestsTheExemptionAndReportsOnReturn() throws Exception {
        // The shadow PowerManager starts without the exemption, so the check must open the request
        // page.
        assertFalse((Boolean) uni.call(LOC, "isIgnoringBatteryOptimizations"));
        UniRuntime.Callback callback = uni.new Callback("battery");
        uni.call(LOC, "checkIgnoringBatteryOptimizations", callback);
        Intent intent = nextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:com.velrotor.amaptrack", intent.getDataString());
        // The exemption is set before resume, so the value reported on return is true.
        shadowOf((PowerManager) uni.activity.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations("com.velrotor.amaptrack", true);
        uni.resume();
        assertEquals(true, callback.last());
        assertTrue((Boolean) uni.call(LOC, "isIgnoringBatteryOptimizations"));

        // The request page opens even though the exemption is already held.
        uni.call(LOC, "requestIgnoreBatteryOptimizations");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStartedActivity().getAction());
    }

    @Test
    public void settingsPagesOpen() throws Exception {
        uni.call(LOC, "openSetting");
        assertOpensAppDetails();
        uni.call(LOC, "openNotifySetting");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStartedActivity().getAction());

        // Vendor auto-start page that openAutoStartSetting targets on this manufacturer once the
        // activity can be resolved.
        ComponentName miui = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // With the manufacturer set but the activity not yet registered, the call falls back to
        // app details.
        ShadowBuild.setManufacturer("Xiaomi");
        uni.call(LOC, "openAutoStartSetting");
        assertOpensAppDetails();
        shadowOf(uni.activity.getPackageManager()).addActivityIfNotPresent(miui);
        uni.call(LOC, "openAutoStartSetting");
        assertEquals(miui, nextStartedActivity().getComponent());
        // An unrecognised manufacturer also falls back to app details.
        ShadowBuild.setManufacturer("Unknown");
        uni.call(LOC, "openAutoStartSetting");
        assertOpensAppDetails();
    }
}
