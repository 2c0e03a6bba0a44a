/*
 * Drives the three modules end to end through UniRuntime and prints each call, result and
 * callback. Location runs over three simulated fixes. A track gets a terminal and a track, whose
 * ids come back through the track callback, then gathers fixes and is queried. Last, a five-point
 * path is smoothed.
 */
package com.velrotor.amaptrack.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a uni-app page using the plugin's three modules as JS would, under Robolectric.
 * Run with: mvn -q test -Dtest=RuntimeExample
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeExample {
    private static final String LOC = "Velrotor-GaodeLoc";
    private static final String TRACK = "Velrotor-GaodeTrack";
    private static final String SMOOTH = "Velrotor-AMapSmooth";

    @Test
    public void run() throws Exception {
        UniRuntime uni = new UniRuntime(System.out);
        long now = System.currentTimeMillis();

        uni.print("-- location");
        // Consent comes first; without updatePrivacyAgree(true) startLocation starts nothing, as
        // the module test checks.
        uni.call(LOC, "updatePrivacyShow", true, true);
        uni.call(LOC, "updatePrivacyAgree", true);
        uni.call(LOC, "checkLocationPermission", uni.new Callback("checkLocationPermission"));
        // Answers the request checkLocationPermission just made, and marks the permissions granted
        // in the shadow application for the calls that follow.
        uni.answerPermissionRequest(true);
        uni.call(LOC, "setLocationOption", JSON.parseObject("{\"locationMode\": 1, \"interval\": 1000}"));
        uni.call(LOC, "setLocationListener", uni.new Callback("location"));
        uni.call(LOC, "startLocation");
        for (int i = 0; i < 3; i++) {
            // Fixes 0.0001 degrees of latitude (about 11 m) and one second apart, matching the
            // 1000 ms interval.
            uni.feedFix(39.9 + i * 0.0001, 116.4, now + i * 1000);
        }
        uni.call(LOC, "stopLocation");

        uni.print("-- track");
        long sid = 1001;
        UniRuntime.Callback track = uni.new Callback("track");
        uni.call(TRACK, "updatePrivacyShow", true, true);
        uni.call(TRACK, "updatePrivacyAgree", true);
        uni.call(TRACK, "initTrack", sid);
        uni.call(TRACK, "setOnTrackListener", track);
        uni.call(TRACK, "addTerminal", sid, "courier-7");
        // The tid is read from the callback's latest value right after addTerminal returns, so the
        // answer must arrive during that call; the trid below is read the same way.
        long tid = ((JSONObject) track.last()).getJSONObject("data").getLongValue("tid");
        uni.call(TRACK, "addTrack", sid, tid);
        long trid = ((JSONObject) track.last()).getJSONObject("data").getLongValue("trid");
        uni.call(TRACK, "setCustomAttribute", JSON.parseObject("{\"order\": \"A-17\"}"));
        uni.call(TRACK, "setInterval", 1, 30);
        uni.call(TRACK, "startTrack", sid, tid, trid);
        uni.call(TRACK, "startGather");
        for (int i = 0; i < 3; i++) {
            uni.feedFix(39.91 + i * 0.001, 116.4, now + 10000 + i * 1000);
        }
        uni.call(TRACK, "stopGather");
        uni.call(TRACK, "queryLatestPoint", sid, tid, 0, 0, "");
        // Query windows span one minute from now, covering the gathered fixes stamped 10 to 12
        // seconds after it.
        uni.call(TRACK, "queryDistance", sid, tid, now, now + 60000, trid, 0, 20, 1);
        uni.call(TRACK, "queryHistoryTrack", sid, tid, now, now + 60000, 0, 2, 1, 0, 0, 0, "");
        uni.call(TRACK, "queryTerminalTrack", sid, tid, now, now + 60000, 0, 0, 20, 1, 0, 0, 0, 0, 0, 0);
        uni.call(TRACK, "stopTrack", sid, tid, trid);

        uni.print("-- smoothing");
        // Points about 2.2 m apart heading north, except the third, which sits some 430 m east of
        // that line.
        uni.call(SMOOTH, "pathOptimize", JSON.parseArray("[{latitude: 39.9, longitude: 116.4}, {latitude: 39.90002, longitude: 116.4},"
                + " {latitude: 39.90004, longitude: 116.405}, {latitude: 39.90006, longitude: 116.4}, {latitude: 39.90008, longitude: 116.4}]"));
    }
}
