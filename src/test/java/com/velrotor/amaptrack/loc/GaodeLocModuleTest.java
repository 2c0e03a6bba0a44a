/*
 * Exercises the location module through UniRuntime with printing off. Each test starts with
 * foreground location granted and consent given, drives the module by its JS method names and
 * feeds simulated GPS fixes. Results are read from Callback values, the runtime's global events
 * and the intents Robolectric records for started services. tearDown uninitializes the client, so
 * no test inherits a running one.
 */
package com.velrotor.amaptrack.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.velrotor.amaptrack.example.UniRuntime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GaodeLocModuleTest {
    private static final String LOC = "Velrotor-GaodeLoc";
    private UniRuntime uni;

    @Before
    public void setUp() throws Exception {
        uni = new UniRuntime(null);
        // Granted before any call, so no test has to answer a permission request.
        shadowOf(uni.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        uni.call(LOC, "updatePrivacyShow", true, true);
        uni.call(LOC, "updatePrivacyAgree", true);
    }

    @After
    public void tearDown() throws Exception {
        // Also runs when a test has already uninitialized the client itself.
        uni.call(LOC, "unInitLocation");
    }

    /**
     * Feeds fixes a second apart until the callback holds count results (the SDK may hold the
     * first back, and reports a network failure after some 15 seconds), or count fixes when
     * callback is null.
     */
    private void feed(UniRuntime.Callback callback, int count) throws Exception {
        // With a callback the loop stops once it holds count values or after 30 fixes, room for
        // the 15 second failure since each fix moves the clock a second; with null it feeds
        // exactly count fixes, e.g. three for feed(null, 3).
        for (int i = 0; i < (callback == null ? count : 30) && (callback == null || callback.values.size() < count); i++) {
            // Each fix lies 0.0001 degrees, about 11 m, north of the one before.
            uni.feedFix(39.9 + i * 0.0001, 116.4, System.currentTimeMillis());
        }
    }

    private List<Object> extrasOfStartedServices() {
        List<Object> values = new ArrayList<>();
        // getNextStartedService takes each intent off the recorded queue, so a later call sees
        // only services started since.
        for (Intent intent; (intent = shadowOf(uni.activity.getApplication()).getNextStartedService()) != null; ) {
            for (String key : intent.getExtras().keySet()) {
                values.add(intent.getExtras().get(key));
            }
        }
        return values;
    }

    @Test
    public void privacyConsentGatesTheClient() throws Exception {
        // Drops any client from setUp, so the withdrawn consent holds from a fresh start.
        uni.call(LOC, "unInitLocation");
        uni.call(LOC, "updatePrivacyAgree", false);
        uni.call(LOC, "startLocation");
        assertFalse((Boolean) uni.call(LOC, "isStarted"));
        assertNull(uni.call(LOC, "getVersion"));
        uni.call(LOC, "updatePrivacyAgree", true);
        // Agreeing again is enough for the version to be reported; no start call is needed.
        assertEquals("6.5.1", uni.call(LOC, "getVersion"));
    }

    @Test
    public void fixesReachTheLastCallbackAndTheGlobalEventUntilStopped() throws Exception {
        UniRuntime.Callback first = uni.new Callback("first");
        UniRuntime.Callback last = uni.new Callback("last");
        uni.call(LOC, "setLocationOption", JSON.parseObject("{\"locationMode\": 1}"));
        uni.call(LOC, "setLocationListener", first);
        // The callback set last replaces the listener, so first stays empty while last gets every
        // result.
        uni.call(LOC, "setLocationCallback", last);
        uni.call(LOC, "startLocation");
        assertTrue((Boolean) uni.call(LOC, "isLocationRunning"));
        feed(last, 2);
        assertTrue((Boolean) uni.call(LOC, "isStarted"));
        Map<?, ?> result = (Map<?, ?>) last.last();
        assertEquals(0, result.get("code"));
        assertEquals(0, result.get("errorCode"));
        Map<?, ?> data = (Map<?, ?>) result.get("data");
        // A tolerance of 0.01 degrees, about 1.1 km, holds whichever fed fix the SDK reported
        // last.
        assertEquals(39.9, (Double) data.get("latitude"), 0.01);
        assertEquals(116.4, (Double) data.get("longitude"), 0.01);
        assertTrue(first.values.isEmpty());
        assertEquals("onLocationEvent", uni.globalEvents.get(uni.globalEvents.size() - 1).getKey());

        uni.call(LOC, "stopLocation");
        assertFalse((Boolean) uni.call(LOC, "isLocationRunning"));
        // count is taken after one more fix, so a result already under way when stopLocation ran
        // is not counted against it; the two fixes after must add none.
        feed(null, 1);
        int count = last.values.size();
        feed(null, 2);
        assertEquals(count, last.values.size());
    }

    @Test
    public void aFailedLocationCarriesMsgAndNoData() throws Exception {
        // Battery saving locates by network only, which fails here.
        UniRuntime.Callback callback = uni.new Callback("location");
        uni.call(LOC, "setLocationOption", JSON.parseObject("{\"locationMode\": 0}"));
        uni.call(LOC, "setLocationListener", callback);
        uni.call(LOC, "startLocation");
        feed(callback, 1);
        Map<?, ?> failure = (Map<?, ?>) callback.last();
        assertNotEquals(0, failure.get("code"));
        // A failure repeats its code as errorCode and its text as msg, and has no data key.
        assertEquals(failure.get("code"), failure.get("errorCode"));
        assertEquals(failure.get("errorInfo"), failure.get("msg"));
        assertFalse(failure.containsKey("data"));
    }

    @Test
    public void onceLocationStopsAfterOneFixAndAnEmptyOptionChangesNothing() throws Exception {
        UniRuntime.Callback callback = uni.new Callback("location");
        uni.call(LOC, "setLocationOption", JSON.parseObject("{\"locationMode\": 1, \"onceLocation\": true}"));
        // The empty option keeps onceLocation from the one before, which is why a single result
        // arrives.
        uni.call(LOC, "setLocationOption", JSON.parseObject("{}"));
        uni.call(LOC, "setLocationListener", callback);
        uni.call(LOC, "startLocation");
        feed(callback, 1);
        feed(null, 3);
        assertEquals(1, callback.values.size());
    }

    @Test
    public void theSdkGetsTheKeyAndTheBackgroundNotification() throws Exception {
        assertFalse(((String) uni.call(LOC, "getDeviceId")).isEmpty());
        uni.call(LOC, "setApiKey", "key-42");
        uni.call(LOC, "enableBackgroundLocation", JSON.parseObject("{\"contentTitle\": \"Courier\", \"contentText\": \"On duty\"}"));
        feed(null, 1);
        List<Object> extras = extrasOfStartedServices();
        // The key reaches the SDK as an extra of a started service intent.
        assertTrue(extras.contains("key-42"));
        Notification notification = (Notification) extras.stream().filter(v -> v instanceof Notification).findFirst().get();
        assertEquals("Courier", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("On duty", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's tap intent must be an immutable PendingIntent.
        assertTrue(notification.contentIntent.isImmutable());

        uni.call(LOC, "disableBackgroundLocation", true);
        feed(null, 1);
        // The queue was drained above, so this Boolean.TRUE comes from a service started after
        // disableBackgroundLocation.
        assertTrue(extrasOfStartedServices().contains(Boolean.TRUE));
    }

    @Test
    public void unInitLocationDropsTheClientAndItsCallback() throws Exception {
        UniRuntime.Callback old = uni.new Callback("old");
        uni.call(LOC, "setLocationOption", JSON.parseObject("{\"locationMode\": 1}"));
        uni.call(LOC, "setLocationListener", old);
        uni.call(LOC, "startLocation");
        uni.call(LOC, "unInitLocation");
        assertFalse((Boolean) uni.call(LOC, "isLocationRunning"));
        uni.call(LOC, "startLocation");
        // The old callback went with the first client, so these fixes must reach it no more.
        feed(null, 3);
        assertTrue((Boolean) uni.call(LOC, "isStarted"));
        assertTrue(old.values.isEmpty());
        // Exactly one service binding is left, so the dropped client's binding does not linger
        // beside the new one's.
        assertEquals(1, shadowOf(uni.activity.getApplication()).getBoundServiceConnections().size());
    }
}
