package com.amap.api.track.query.model;

import com.amap.api.track.Status;

/**
 * Stand-in for the AMap track SDK's common part of the service's answers:
 * fastjson turns the getters into the JSON that JS receives.
 */
public class BaseResponse {
    private final int errorCode;
    private final String errorMsg;

    BaseResponse(Status status) {
        this(status.code, status.msg);
    }

    BaseResponse(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isSuccess() {
        return errorCode == Status.SUCCESS.code;
    }
}
