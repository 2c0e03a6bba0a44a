/*
 * Robolectric tests of the path smoothing module, called by name through UniRuntime with JSON
 * arrays of latitude and longitude objects. They cover spike removal, thinning of points near the
 * line, Kalman filtering, the combined pathOptimize, and line distance. Setter calls change how
 * later calls on the same runtime behave within a test. Short, null or malformed input is expected
 * to come back unchanged or empty.
 */
package com.velrotor.amaptrack.smooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.amaptrack.example.UniRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AMapSmoothModuleTest {
    private static final String SMOOTH = "Velrotor-AMapSmooth";
    /**
     * Northward 2 m a step along longitude 116.4, with a spike some 430 m east at index 2.
     */
    private static final double[] NOISY = {39.9, 116.4, 39.90002, 116.4, 39.90004, 116.405, 39.90006, 116.4, 39.90008, 116.4};
    private UniRuntime uni;

    @Before
    public void setUp() throws Exception {
        uni = new UniRuntime(null);
    }

    /**
     * Reads the values in latitude, longitude pairs; an odd count throws
     * ArrayIndexOutOfBoundsException on latLng[i + 1].
     */
    private static JSONArray points(double... latLng) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < latLng.length; i += 2) {
            array.add(new JSONObject().fluentPut("latitude", latLng[i]).fluentPut("longitude", latLng[i + 1]));
        }
        return array;
    }

    private JSONArray call(String method, JSONArray path) throws Exception {
        return (JSONArray) uni.call(SMOOTH, method, path);
    }

    @Test
    public void noiseRemovalDropsASpikeBeyondTheThreshold() throws Exception {
        // At the default threshold the spike at index 2 is dropped. At 1000 it is kept, since it
        // lies about 430 m off its neighbours.
        assertEquals(points(39.9, 116.4, 39.90002, 116.4, 39.90006, 116.4, 39.90008, 116.4), call("removeNoisePoint", points(NOISY)));
        uni.call(SMOOTH, "setNoiseThreshhold", 1000f);
        assertEquals(points(NOISY), call("removeNoisePoint", points(NOISY)));
    }

    @Test
    public void thinningDropsPointsCloseToTheLine() throws Exception {
        // The second point sits 0.000002 degrees east, about 0.17 m at this latitude, and the
        // third lies on the line. By default both inner points go; at 0.1 the 0.17 m offset
        // exceeds the threshold and survives.
        JSONArray straight = points(39.9, 116.4, 39.9001, 116.400002, 39.9002, 116.4, 39.9003, 116.4);
        assertEquals(points(39.9, 116.4, 39.9003, 116.4), call("reducerVerticalThreshold", straight));
        uni.call(SMOOTH, "setThreshhold", 0.1f);
        assertEquals(points(39.9, 116.4, 39.9001, 116.400002, 39.9003, 116.4), call("reducerVerticalThreshold", straight));
    }

    @Test
    public void kalmanFilterFollowsFixesAsTheIntensitySets() throws Exception {
        // The filtered second fix must land strictly between the two raw latitudes.
        JSONArray filtered = call("kalmanFilterPath", points(39.9, 116.4, 39.901, 116.4));
        double latitude = filtered.getJSONObject(1).getDoubleValue("latitude");
        assertTrue(latitude > 39.9 && latitude < 39.901);
        // Giving the new fix first and the previous fix second must reproduce the path's second
        // point.
        JSONObject point = (JSONObject) uni.call(SMOOTH, "kalmanFilterPoint", points(39.901, 116.4).get(0), points(39.9, 116.4).get(0));
        assertEquals(latitude, point.getDoubleValue("latitude"), 1e-12);
        // A null current point yields an empty object.
        assertEquals(new JSONObject(), uni.call(SMOOTH, "kalmanFilterPoint", null, points(39.9, 116.4).get(0)));

        // Higher intensity pulls the second fix further back toward the first. Intensity 0 leaves
        // the path exactly as given.
        uni.call(SMOOTH, "setIntensity", 10);
        assertTrue(call("kalmanFilterPath", points(39.9, 116.4, 39.901, 116.4)).getJSONObject(1).getDoubleValue("latitude") < latitude);
        uni.call(SMOOTH, "setIntensity", 0);
        assertEquals(points(39.9, 116.4, 39.901, 116.4), call("kalmanFilterPath", points(39.9, 116.4, 39.901, 116.4)));
    }

    @Test
    public void pathOptimizeRemovesTheSpikeAndThinsTheRun() throws Exception {
        // The spike is removed and the straight northward run is thinned to its two ends; only the
        // end point's longitude is checked.
        JSONArray optimized = call("pathOptimize", points(NOISY));
        assertEquals(2, optimized.size());
        assertEquals(points(39.9, 116.4).get(0), optimized.get(0));
        assertEquals(116.4, optimized.getJSONObject(1).getDoubleValue("longitude"), 1e-9);
    }

    @Test
    public void shortAndInvalidInput() throws Exception {
        JSONArray path = points(39.9, 116.4, 39.901, 116.4);
        // The last point lacks longitude, and both calls must return the path without it.
        path.add(new JSONObject().fluentPut("latitude", 39.902));
        assertEquals(points(39.9, 116.4, 39.901, 116.4), call("removeNoisePoint", path));
        assertEquals(points(39.9, 116.4, 39.901, 116.4), call("reducerVerticalThreshold", path));
        assertEquals(points(39.9, 116.4), call("kalmanFilterPath", points(39.9, 116.4)));
        // A null path gives an empty array, not null.
        assertEquals(new JSONArray(), call("pathOptimize", null));
    }

    @Test
    public void lineDistanceSumsTheSegmentsOfValidPoints() throws Exception {
        JSONArray path = points(39.9, 116.4, 39.901, 116.4, 39.902, 116.4);
        // The point holding only a longitude is skipped. The rest span 0.002 degrees of latitude,
        // about 222.4 m, checked to within 1 m.
        path.add(1, new JSONObject().fluentPut("longitude", 100.0));
        assertEquals(222.4, (Float) uni.call(SMOOTH, "calculateLineDistance", path), 1);
        // A single point has no segment, so its distance is 0.
        assertEquals(0f, (Float) uni.call(SMOOTH, "calculateLineDistance", points(39.9, 116.4)), 0);
    }
}
