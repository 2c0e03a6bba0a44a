package com.amap.api.track.query.model;

/**
 * Stand-in for the AMap track SDK's request for a terminal's points
 * between startTime and endTime (milliseconds), sorted by sortType (TrackService.SORT_DESC: newest
 * first) and paged (pageNum from 1). terminal, correction, recoup and trackId are taken and not
 * applied. QueryTrackRequest shares its window, sorting and paging.
 */
public class HistoryTrackRequest {
    final long sid;
    final long tid;
    final long startTime;
    final long endTime;
    final int pageSize;
    final int pageNum;
    final int sortType;

    public HistoryTrackRequest(long sid, long tid, long startTime, long endTime, int terminal,
                               int pageSize, int pageNum, int correctionType, int recoupType,
                               int sortType, String trackId) {
        this.sid = sid;
        this.tid = tid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.pageSize = pageSize;
        this.pageNum = pageNum;
        this.sortType = sortType;
    }
}
