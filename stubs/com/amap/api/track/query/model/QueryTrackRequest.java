package com.amap.api.track.query.model;

/**
 * Stand-in for the AMap track SDK's request for a terminal's tracks with
 * points in the window, each track's points sorted as for history, the tracks paged. terminal,
 * correction, recoup, trackId, filter, supplement and head are taken and not applied.
 */
public class QueryTrackRequest extends HistoryTrackRequest {
    public QueryTrackRequest(long sid, long tid, long startTime, long endTime, long terminal,
                             int correctionType, int pageSize, int pageNum, int recoupType,
                             int sortType, int trackId, int filter, int supplementMode, int head) {
        super(sid, tid, startTime, endTime, 0, pageSize, pageNum, correctionType, recoupType, sortType, null);
    }
}
