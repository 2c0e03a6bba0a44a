/*
 * Robolectric tests of the track module, called by name through UniRuntime, with results read back
 * from the events callback. setUp grants fine location, records privacy consent, initialises with
 * a per-test sid and sets intervals of 1 s and 30 s. Each event carries a type and data, and
 * last() fetches the newest data of a given type. gather() builds the usual chain (terminal,
 * track, started track, started gathering, fed fixes, stopped gathering) before the queries run,
 * and tearDown uninitialises the module.
 */
package com.velrotor.amaptrack.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.amaptrack.example.UniRuntime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GaodeTrackModuleTest {
    private static final String TRACK = "Velrotor-GaodeTrack";
    /**
     * Base epoch time in milliseconds; fixes and query windows are offsets from it.
     */
    private static final long T0 = 1_700_000_000_000L;
    /**
     * JUnit makes a new instance per test, so this static counter gives each test its own sid.
     * Terminal names such as "courier" are then fresh per sid, which terminalsAndTracks needs,
     * because a second add of one name fails.
     */
    private static long sNextSid = 1;
    private final long sid = sNextSid++;
    private UniRuntime uni;
    private UniRuntime.Callback events;

    @Before
    public void setUp() throws Exception {
        uni = new UniRuntime(null);
        events = uni.new Callback("track");
        // Without this grant, requestLocationUpdates in AMapTrackClient.startGather throws
        // SecurityException and gathering reports NO_LOCATION_PERMISSION.
        shadowOf(uni.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both privacy flags must be set before initTrack, since the AMapTrackClient constructor
        // throws until they are.
        uni.call(TRACK, "updatePrivacyShow", true, true);
        uni.call(TRACK, "updatePrivacyAgree", true);
        uni.call(TRACK, "initTrack", sid);
        uni.call(TRACK, "setOnTrackListener", events);
        uni.call(TRACK, "setInterval", 1, 30);
    }

    @After
    public void tearDown() throws Exception {
        uni.call(TRACK, "unInitTrack");
    }

    /**
     * The data of the last event of that type.
     */
    private JSONObject last(String type) {
        // Walks from the newest event backward, so a repeated type yields its latest data. With no
        // such event it returns null, and callers then fail on the dereference.
        for (int i = events.values.size() - 1; i >= 0; i--) {
            JSONObject event = (JSONObject) events.values.get(i);
            if (type.equals(event.getString("type"))) {
                return event.getJSONObject("data");
            }
        }
        return null;
    }

    private long addTerminal(String name) throws Exception {
        uni.call(TRACK, "addTerminal", sid, name);
        // Reads the tid even if the event reports failure, so callers must use a name that is not
        // yet taken.
        return last("onCreateTerminalCallback").getLongValue("tid");
    }

    /**
     * Starts a track of a new terminal and gathers fixes at T0 + the given seconds.
     */
    private long[] gather(int... seconds) throws Exception {
        // The name depends only on sid, so gather may run once per test; a second call would add a
        // duplicate terminal.
        long tid = addTerminal("t" + sid);
        uni.call(TRACK, "addTrack", sid, tid);
        long trid = last("onAddTrackCallback").getLongValue("trid");
        uni.call(TRACK, "startTrack", sid, tid, trid);
        uni.call(TRACK, "startGather");
        for (int second : seconds) {
            // Each second moves the fix 0.001 degrees north, about 111 m, timed T0 plus that
            // second in milliseconds.
            uni.feedFix(39.91 + second * 0.001, 116.4, T0 + second * 1000L);
        }
        // stopGather packs whatever is cached, so every fed fix is uploaded before the caller
        // queries.
        uni.call(TRACK, "stopGather");
        return new long[]{tid, trid};
    }

    @Test
    public void privacyConsentGatesTheClientAndUnInitDropsIt() throws Exception {
        // The client from setUp is dropped first, so init runs against the refused consent and
        // leaves no client.
        uni.call(TRACK, "unInitTrack");
        uni.call(TRACK, "updatePrivacyAgree", false);
        uni.call(TRACK, "init", sid);
        assertNull(GaodeTrackManager.getInstance().getMapTrackClient());
        uni.call(TRACK, "updatePrivacyAgree", true);
        uni.call(TRACK, "init", sid);
        assertNotNull(GaodeTrackManager.getInstance().getMapTrackClient());
        assertFalse(((String) uni.call(TRACK, "getVersion")).isEmpty());
    }

    @Test
    public void terminalsAndTracks() throws Exception {
        long tid = addTerminal("courier");
        assertTrue(tid > 0);
        // The same name under the same sid must fail the second time.
        addTerminal("courier");
        assertFalse(last("onCreateTerminalCallback").getBooleanValue("success"));
        uni.call(TRACK, "queryTerminal", sid, "courier");
        assertEquals(tid, last("onQueryTerminalCallback").getLongValue("tid"));
        uni.call(TRACK, "queryTerminal", sid, "nobody");
        assertFalse(last("onQueryTerminalCallback").getBooleanValue("success"));
        // An empty name is rejected as a parameter error whose message ends in "name".
        uni.call(TRACK, "addTerminal", sid, "");
        assertTrue(last("onParamErrorCallback").getString("errorMsg").endsWith("name"));

        uni.call(TRACK, "addTrack", sid, tid);
        long trid = last("onAddTrackCallback").getLongValue("trid");
        assertTrue(trid > 0);
        // No terminal has this tid, so adding a track to it fails.
        uni.call(TRACK, "addTrack", sid, tid + 1000);
        assertFalse(last("onAddTrackCallback").getBooleanValue("success"));
        uni.call(TRACK, "setTrackId", trid);
        assertEquals(trid, uni.call(TRACK, "getTrackId"));
    }

    @Test
    public void aTrackGathersPointsWithAttributesWhileItsNotificationShows() throws Exception {
        NotificationManager notificationManager = (NotificationManager) uni.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each gathered point carries this attribute, read back as props.order on the latest
        // point.
        uni.call(TRACK, "setCustomAttribute", JSON.parseObject("{\"order\": \"A-17\"}"));
        uni.call(TRACK, "setProtocolType", 1);
        // Fixes at 0, 1 and 2 s give latitudes 39.910, 39.911 and 39.912.
        long[] ids = gather(0, 1, 2);
        // Status 0 means success for binding, starting the track, and starting and stopping
        // gathering.
        assertEquals(0, last("onBindServiceCallback").getIntValue("status"));
        assertEquals(0, last("onStartTrackCallback").getIntValue("status"));
        assertEquals(0, last("onStartGatherCallback").getIntValue("status"));
        assertEquals(0, last("onStopGatherCallback").getIntValue("status"));
        // The notification posted when the track starts is checked for its text and for an
        // immutable content intent.
        assertEquals("猎鹰sdk运行中", shadowOf(notificationManager).getAllNotifications().get(0).extras.getString("android.text"));
        assertTrue(shadowOf(notificationManager).getAllNotifications().get(0).contentIntent.isImmutable());

        uni.call(TRACK, "queryLatestPoint", sid, ids[0], 0, 0, "");
        JSONObject latest = last("onLatestPointCallback").getJSONObject("latestPoint");
        assertEquals(39.912, latest.getDoubleValue("lat"), 1e-9);
        assertEquals("A-17", latest.getJSONObject("props").getString("order"));
        // The window covers all three fixes: 39.910 to 39.912 is 0.002 degrees, about 222.4 m.
        uni.call(TRACK, "queryDistance", sid, ids[0], T0, T0 + 2000, ids[1], 0, 10, 1);
        assertEquals(222.4, last("onDistanceCallback").getDoubleValue("distance"), 1);
        uni.call(TRACK, "queryTerminalTrack", sid, ids[0], T0, T0 + 2000, 0, 0, 10, 1, 0, 0, 0, 0, 0, 0);
        JSONObject track = last("onQueryTrackCallback").getJSONArray("tracks").getJSONObject(0);
        assertEquals(ids[1], track.getLongValue("trid"));
        assertEquals(3, track.getJSONArray("points").size());

        // Stopping the track cancels its notification.
        uni.call(TRACK, "stopTrack", sid, ids[0], ids[1]);
        assertEquals(0, last("onStopTrackCallback").getIntValue("status"));
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void historyIsWindowedSortedAndPaged() throws Exception {
        // Fixes at 0 to 3 s. The window T0+1000 to T0+3000 holds three of them, and the page
        // number (the argument the pageNum error below names) is 1 with two per page. The last
        // flag set to 1 puts the newest, T0+3000, first.
        long tid = gather(0, 1, 2, 3)[0];
        uni.call(TRACK, "queryHistoryTrack", sid, tid, T0 + 1000, T0 + 3000, 0, 2, 1, 0, 0, 1, "");
        JSONObject history = last("onHistoryTrackCallback");
        assertEquals(3, history.getIntValue("count"));
        assertEquals(T0 + 3000, history.getJSONArray("points").getJSONObject(0).getLongValue("time"));
        assertEquals(2, history.getJSONArray("points").size());
        // The whole window holds four points; three per page in rising order leaves only T0+3000
        // on page 2.
        uni.call(TRACK, "queryHistoryTrack", sid, tid, T0, T0 + 3000, 0, 3, 2, 0, 0, 0, "");
        assertEquals(T0 + 3000, last("onHistoryTrackCallback").getJSONArray("points").getJSONObject(0).getLongValue("time"));

        // An end before the start is rejected, naming endTime.
        uni.call(TRACK, "queryHistoryTrack", sid, tid, T0 + 3000, T0, 0, 2, 1, 0, 0, 0, "");
        assertTrue(last("onParamErrorCallback").getString("errorMsg").endsWith("endTime"));
        // Page 0 is rejected, naming pageNum.
        uni.call(TRACK, "queryHistoryTrack", sid, tid, T0, T0 + 3000, 0, 2, 0, 0, 0, 0, "");
        assertTrue(last("onParamErrorCallback").getString("errorMsg").endsWith("pageNum"));
        uni.call(TRACK, "queryHistoryTrack", sid, tid + 1000, T0, T0 + 3000, 0, 2, 1, 0, 0, 0, "");
        assertFalse(last("onHistoryTrackCallback").getBooleanValue("success"));
    }

    @Test
    public void callsOutOfOrderFail() throws Exception {
        // startGather and stopGather before any track has started must fail with non-zero status,
        // as must stopTrack.
        uni.call(TRACK, "startGather");
        assertNotEquals(0, last("onStartGatherCallback").getIntValue("status"));
        uni.call(TRACK, "stopGather");
        assertNotEquals(0, last("onStopGatherCallback").getIntValue("status"));
        uni.call(TRACK, "stopTrack", sid, 1, 0);
        assertNotEquals(0, last("onStopTrackCallback").getIntValue("status"));
        // Starting a track for an unknown terminal fails.
        uni.call(TRACK, "startTrack", sid, 999_999, 0);
        assertNotEquals(0, last("onStartTrackCallback").getIntValue("status"));
        // gather() with no fixes leaves the track started, so starting it again fails.
        long[] ids = gather();
        uni.call(TRACK, "startTrack", sid, ids[0], ids[1]);
        assertNotEquals(0, last("onStartTrackCallback").getIntValue("status"));
    }

    @Test
    public void intervalsCacheSizeAndLocationModeGovernGathering() throws Exception {
        // Gather every 2 s, pack every 8 s, and upload once two points are cached.
        uni.call(TRACK, "setInterval", 2, 8);
        uni.call(TRACK, "setCacheSize", 2);
        long tid = gather()[0];
        uni.call(TRACK, "startTrack", sid, tid, 0);
        uni.call(TRACK, "startGather");
        // Four fixes 1 s apart at a 2 s gather interval must yield two stored points, as the count
        // of 2 shows.
        for (int second = 0; second < 4; second++) {
            uni.feedFix(39.91, 116.4, T0 + second * 1000L);
        }
        uni.call(TRACK, "queryHistoryTrack", sid, tid, T0, T0 + 9000, 0, 10, 1, 0, 0, 0, "");
        assertEquals(2, last("onHistoryTrackCallback").getIntValue("count"));

        // With room for 50, the fix at T0+5000 stays cached, and the count is still 2.
        uni.call(TRACK, "setCacheSize", 50);
        uni.feedFix(39.91, 116.4, T0 + 5000);
        uni.call(TRACK, "queryHistoryTrack", sid, tid, T0, T0 + 9000, 0, 10, 1, 0, 0, 0, "");
        assertEquals(2, last("onHistoryTrackCallback").getIntValue("count"));
        // Advancing the main looper 5 s lets the pending pack task run, so the cached fix is
        // uploaded and the count becomes 3.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        uni.call(TRACK, "queryHistoryTrack", sid, tid, T0, T0 + 9000, 0, 10, 1, 0, 0, 0, "");
        assertEquals(3, last("onHistoryTrackCallback").getIntValue("count"));
        uni.call(TRACK, "stopTrack", sid, tid, 0);

        // Mode 0 gathers from the network provider, which must first be enabled on the shadow.
        LocationManager locationManager = (LocationManager) uni.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        uni.call(TRACK, "setLocationMode", 0);
        uni.call(TRACK, "startTrack", sid, tid, 0);
        uni.call(TRACK, "startGather");
        // The count reaching only 4 below shows that this fed fix is not gathered in mode 0, while
        // the network location at T0+9000 is.
        uni.feedFix(39.91, 116.4, T0 + 7000);
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setTime(T0 + 9000);
        shadowOf(locationManager).simulateLocation(network);
        // Updates are delivered on the main looper, so it must be idled before the simulated
        // location reaches the listener.
        ShadowLooper.idleMainLooper();
        // Stopping gathering packs the cache, so the network point is stored before the queries.
        uni.call(TRACK, "stopGather");
        uni.call(TRACK, "queryLatestPoint", sid, tid, 0, 0, "");
        assertEquals(T0 + 9000, last("onLatestPointCallback").getJSONObject("latestPoint").getLongValue("time"));
        uni.call(TRACK, "queryHistoryTrack", sid, tid, T0, T0 + 9000, 0, 10, 1, 0, 0, 0, "");
        assertEquals(4, last("onHistoryTrackCallback").getIntValue("count"));
    }
}
