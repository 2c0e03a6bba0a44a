package com.amap.api.track.query.model;

/**
 * Stand-in for the AMap track SDK's (no registry serves it) request for a terminal's tracks with
 * points between startTime and endTime (milliseconds), each track's points sorted by sortType, the
 * tracks paged (pageNum from 1). terminal, correction, recoup, trackId, filter, supplement and head
 * are taken and not applied.
 */
public class QueryTrackRequest {
    final long sid;
    final long tid;
    final long startTime;
    final long endTime;
    final int pageSize;
    final int pageNum;
    final int sortType;

    public QueryTrackRequest(long sid, long tid, long startTime, long endTime, long terminal,
                             int correctionType, int pageSize, int pageNum, int recoupType,
                             int sortType, int trackId, int filter, int supplementMode, int head) {
        this.sid = sid;
        this.tid = tid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.pageSize = pageSize;
        this.pageNum = pageNum;
        this.sortType = sortType;
    }
}
