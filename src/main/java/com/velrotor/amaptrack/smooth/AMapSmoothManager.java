package com.velrotor.amaptrack.smooth;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoublePredicate;

/**
 * 轨迹平滑: removes noise points, smooths with a Kalman filter and thins the path. Distances are in
 * metres; lists too short to work on come back as they are.
 */
public class AMapSmoothManager {
    /**
     * How strongly the Kalman filter smooths: a fix is taken to be this many times noisier than
     * the path's own movement between fixes. 0 leaves the points unchanged.
     */
    private int mIntensity = 3;
    /**
     * Thinning drops points closer than this to the line joining their kept neighbours.
     */
    private float mThreshhold = 0.3f;
    /**
     * Noise removal drops points farther than this from the line through their neighbours.
     */
    private float mNoiseThreshhold = 10f;

    public void setIntensity(int intensity) {
        this.mIntensity = intensity;
    }

    public void setThreshhold(float threshhold) {
        this.mThreshhold = threshhold;
    }

    public void setNoiseThreshhold(float noiseThreshhold) {
        this.mNoiseThreshhold = noiseThreshhold;
    }

    /**
     * 轨迹优化: noise removal, then the Kalman filter, then thinning.
     */
    public List<DPoint> pathOptimize(List<DPoint> originPoints) {
        // Noise goes first so an outlier cannot pull the filtered points toward it. Thinning goes
        // last so it works on the smoothed path.
        return reducerVerticalThreshold(kalmanFilterPath(removeNoisePoint(originPoints)));
    }

    /**
     * 轨迹去噪: a point is dropped when it lies farther than the noise threshold from the line
     * through the last kept point and the next point.
     */
    public List<DPoint> removeNoisePoint(List<DPoint> originPoints) {
        return keepByDistanceToLine(originPoints, distance -> distance <= mNoiseThreshhold);
    }

    /**
     * 轨迹卡尔曼滤波: each point after the first is filtered against the previous optimal point.
     */
    public List<DPoint> kalmanFilterPath(List<DPoint> originPoints) {
        if (originPoints == null || originPoints.size() < 2) {
            return originPoints;
        }
        List<DPoint> points = new ArrayList<>();
        points.add(originPoints.get(0));
        for (int i = 1; i < originPoints.size(); i++) {
            // points holds i entries here, so points.get(i - 1) is the previous filtered point,
            // not the raw one.
            points.add(kalmanFilterPoint(originPoints.get(i), points.get(i - 1)));
        }
        return points;
    }

    /**
     * 单点卡尔曼滤波: one step of a Kalman filter that models the position as a random walk, in its
     * steady state. With the walk's variance per step 1 and a fix's variance the intensity, the
     * predicted variance P solves P * P = P + intensity, and the gain is P / (P + intensity).
     * A missing raw point gives null; with no previous point the raw point is the estimate.
     */
    public DPoint kalmanFilterPoint(DPoint rawPoint, DPoint preOptimalPoint) {
        if (rawPoint == null) {
            return null;
        }
        if (preOptimalPoint == null || mIntensity <= 0) {
            return rawPoint;
        }
        // With intensity 3, P = (1 + √13) / 2 ≈ 2.303 and gain ≈ 2.303 / 5.303 ≈ 0.434, so each
        // point moves 43% of the way from the previous estimate toward the raw point. A larger
        // intensity gives a smaller gain and stronger smoothing.
        double predicted = (1 + Math.sqrt(1 + 4.0 * mIntensity)) / 2;
        double gain = predicted / (predicted + mIntensity);
        return new DPoint(
                preOptimalPoint.getLatitude() + gain * (rawPoint.getLatitude() - preOptimalPoint.getLatitude()),
                preOptimalPoint.getLongitude() + gain * (rawPoint.getLongitude() - preOptimalPoint.getLongitude()));
    }

    /**
     * 轨迹抽稀: a point is dropped when it lies closer than the threshold to the line through the
     * last kept point and the next point.
     */
    public List<DPoint> reducerVerticalThreshold(List<DPoint> originPoints) {
        return keepByDistanceToLine(originPoints, distance -> distance >= mThreshhold);
    }

    /**
     * Keeps the ends, and each point between whose distance from the line through the last kept
     * point and the next point passes keep.
     */
    private static List<DPoint> keepByDistanceToLine(List<DPoint> originPoints, DoublePredicate keep) {
        // With fewer than three points, the list itself comes back, not a copy.
        if (originPoints == null || originPoints.size() < 3) {
            return originPoints;
        }
        List<DPoint> points = new ArrayList<>();
        points.add(originPoints.get(0));
        for (int i = 1; i < originPoints.size() - 1; i++) {
            DPoint point = originPoints.get(i);
            // The line starts at the last kept point, so dropping a point moves the line used to
            // test the next one.
            if (keep.test(distanceToLine(point, points.get(points.size() - 1), originPoints.get(i + 1)))) {
                points.add(point);
            }
        }
        points.add(originPoints.get(originPoints.size() - 1));
        return points;
    }

    /**
     * Metres from point to the line through start and end: the height of the triangle they form,
     * from Heron's formula. When start and end coincide, the distance to that point.
     */
    private static double distanceToLine(DPoint point, DPoint start, DPoint end) {
        double a = CoordinateConverter.calculateLineDistance(start, point);
        double b = CoordinateConverter.calculateLineDistance(point, end);
        double c = CoordinateConverter.calculateLineDistance(start, end);
        if (c == 0) {
            return a;
        }
        double s = (a + b + c) / 2;
        // Rounding can make this product slightly negative for nearly collinear points. Its square
        // root would be NaN, which fails both keep tests and would drop the point.
        double area = Math.sqrt(Math.max(0, s * (s - a) * (s - b) * (s - c)));
        // For sides 3, 4 and 5: s = 6, area = √(6·3·2·1) = 6, and the height is 2·6/5 = 2.4.
        return 2 * area / c;
    }
}
