package com.amap.api.track.query.model;

import com.amap.api.track.Status;

/**
 * Stand-in for the AMap track SDK's answer to a request with an invalid
 * parameter, named in the message.
 */
public class ParamErrorResponse extends BaseResponse {
    ParamErrorResponse(String param) {
        super(Status.PARAM_ERROR.code, Status.PARAM_ERROR.msg + ": " + param);
    }
}
