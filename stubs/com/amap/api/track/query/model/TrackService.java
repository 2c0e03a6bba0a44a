package com.amap.api.track.query.model;

import com.amap.api.track.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AMap track service, which can't be reached here: terminals and the points
 * gathered for them, kept in memory per service id (sid) for the life of the process. Ids of
 * terminals and tracks come from one counter. Every answer is given at once to the listener.
 */
public class TrackService {
    public static final int SORT_DESC = 1;

    private static final TrackService sInstance = new TrackService();

    private final Map<Long, Map<Long, Terminal>> mTerminals = new HashMap<>();
    private long mNextId = 1;

    private static class Terminal {
        final String name;
        final List<Point> points = new ArrayList<>();

        Terminal(String name) {
            this.name = name;
        }
    }

    public static TrackService getInstance() {
        return sInstance;
    }

    public boolean hasTerminal(long sid, long tid) {
        return terminal(sid, tid) != null;
    }

    /**
     * Stores points gathered for terminal tid under track trid; unknown terminals keep nothing.
     */
    public void upload(long sid, long tid, long trid, List<Point> points) {
        Terminal terminal = terminal(sid, tid);
        if (terminal != null) {
            for (Point point : points) {
                point.trid = trid;
                terminal.points.add(point);
            }
        }
    }

    public void addTerminal(AddTerminalRequest request, OnTrackListener listener) {
        if (request.name == null || request.name.isEmpty()) {
            listener.onParamErrorCallback(new ParamErrorResponse("name"));
        } else if (findTerminal(request.sid, request.name) != 0) {
            listener.onCreateTerminalCallback(new AddTerminalResponse(Status.TERMINAL_EXISTS, 0));
        } else {
            long tid = mNextId++;
            mTerminals.computeIfAbsent(request.sid, sid -> new HashMap<>()).put(tid, new Terminal(request.name));
            listener.onCreateTerminalCallback(new AddTerminalResponse(Status.SUCCESS, tid));
        }
    }

    public void queryTerminal(QueryTerminalRequest request, OnTrackListener listener) {
        if (request.name == null || request.name.isEmpty()) {
            listener.onParamErrorCallback(new ParamErrorResponse("name"));
            return;
        }
        long tid = findTerminal(request.sid, request.name);
        listener.onQueryTerminalCallback(new QueryTerminalResponse(tid == 0 ? Status.NO_SUCH_TERMINAL : Status.SUCCESS, tid));
    }

    public void addTrack(AddTrackRequest request, OnTrackListener listener) {
        boolean known = hasTerminal(request.sid, request.tid);
        listener.onAddTrackCallback(new AddTrackResponse(known ? Status.SUCCESS : Status.NO_SUCH_TERMINAL, known ? mNextId++ : 0));
    }

    public void queryLatestPoint(LatestPointRequest request, OnTrackListener listener) {
        Terminal terminal = terminal(request.sid, request.tid);
        if (terminal == null) {
            listener.onLatestPointCallback(new LatestPointResponse(Status.NO_SUCH_TERMINAL, null));
        } else if (terminal.points.isEmpty()) {
            listener.onLatestPointCallback(new LatestPointResponse(Status.NO_POINT, null));
        } else {
            Point latest = Collections.max(terminal.points, Comparator.comparingLong(Point::getTime));
            listener.onLatestPointCallback(new LatestPointResponse(Status.SUCCESS, latest));
        }
    }

    public void queryDistance(DistanceRequest request, OnTrackListener listener) {
        String badParam = badParam(request.startTime, request.endTime, 1, 1);
        Terminal terminal = terminal(request.sid, request.tid);
        if (badParam != null) {
            listener.onParamErrorCallback(new ParamErrorResponse(badParam));
        } else if (terminal == null) {
            listener.onDistanceCallback(new DistanceResponse(Status.NO_SUCH_TERMINAL, 0));
        } else {
            List<Point> points = new ArrayList<>();
            for (Point point : inWindow(terminal, request.startTime, request.endTime, 0)) {
                if (point.trid == request.trid) {
                    points.add(point);
                }
            }
            listener.onDistanceCallback(new DistanceResponse(Status.SUCCESS, distance(points)));
        }
    }

    public void queryHistoryTrack(HistoryTrackRequest request, OnTrackListener listener) {
        List<Point> points = window(request, listener, () -> listener.onHistoryTrackCallback(
                new HistoryTrackResponse(Status.NO_SUCH_TERMINAL, 0, 0, new ArrayList<>())));
        if (points != null) {
            listener.onHistoryTrackCallback(new HistoryTrackResponse(Status.SUCCESS, points.size(), distance(points),
                    page(points, request.pageSize, request.pageNum)));
        }
    }

    public void queryTerminalTrack(QueryTrackRequest request, OnTrackListener listener) {
        List<Point> points = window(request, listener, () -> listener.onQueryTrackCallback(
                new QueryTrackResponse(Status.NO_SUCH_TERMINAL, 0, new ArrayList<>())));
        if (points != null) {
            Map<Long, List<Point>> byTrack = new LinkedHashMap<>();
            for (Point point : points) {
                byTrack.computeIfAbsent(point.trid, trid -> new ArrayList<>()).add(point);
            }
            List<Track> tracks = new ArrayList<>();
            for (Map.Entry<Long, List<Point>> entry : byTrack.entrySet()) {
                tracks.add(new Track(entry.getKey(), distance(entry.getValue()), entry.getValue()));
            }
            listener.onQueryTrackCallback(new QueryTrackResponse(Status.SUCCESS, tracks.size(),
                    page(tracks, request.pageSize, request.pageNum)));
        }
    }

    /**
     * The terminal's points in the request's window, sorted; null after reporting a parameter error
     * or, through noSuchTerminal, an unknown terminal.
     */
    private List<Point> window(HistoryTrackRequest request, OnTrackListener listener, Runnable noSuchTerminal) {
        String badParam = badParam(request.startTime, request.endTime, request.pageSize, request.pageNum);
        Terminal terminal = terminal(request.sid, request.tid);
        if (badParam != null) {
            listener.onParamErrorCallback(new ParamErrorResponse(badParam));
        } else if (terminal == null) {
            noSuchTerminal.run();
        } else {
            return inWindow(terminal, request.startTime, request.endTime, request.sortType);
        }
        return null;
    }

    private Terminal terminal(long sid, long tid) {
        Map<Long, Terminal> terminals = mTerminals.get(sid);
        return terminals == null ? null : terminals.get(tid);
    }

    private long findTerminal(long sid, String name) {
        for (Map.Entry<Long, Terminal> entry : mTerminals.getOrDefault(sid, Collections.emptyMap()).entrySet()) {
            if (entry.getValue().name.equals(name)) {
                return entry.getKey();
            }
        }
        return 0;
    }

    /**
     * Names the first invalid parameter of a time window and page, or gives null.
     */
    private static String badParam(long startTime, long endTime, int pageSize, int pageNum) {
        if (endTime < startTime) {
            return "endTime";
        }
        if (pageSize <= 0) {
            return "pageSize";
        }
        return pageNum <= 0 ? "pageNum" : null;
    }

    /**
     * The terminal's points taken from startTime to endTime inclusive, oldest first, or newest
     * first for SORT_DESC.
     */
    private static List<Point> inWindow(Terminal terminal, long startTime, long endTime, int sortType) {
        List<Point> points = new ArrayList<>();
        for (Point point : terminal.points) {
            if (point.getTime() >= startTime && point.getTime() <= endTime) {
                points.add(point);
            }
        }
        Comparator<Point> byTime = Comparator.comparingLong(Point::getTime);
        points.sort(sortType == SORT_DESC ? byTime.reversed() : byTime);
        return points;
    }

    /**
     * Metres along consecutive points; the same in either order.
     */
    private static double distance(List<Point> points) {
        double distance = 0;
        for (int i = 1; i < points.size(); i++) {
            distance += points.get(i - 1).distanceTo(points.get(i));
        }
        return distance;
    }

    private static <T> List<T> page(List<T> items, int pageSize, int pageNum) {
        int from = (int) Math.min((long) (pageNum - 1) * pageSize, items.size());
        return new ArrayList<>(items.subList(from, (int) Math.min((long) from + pageSize, items.size())));
    }
}
