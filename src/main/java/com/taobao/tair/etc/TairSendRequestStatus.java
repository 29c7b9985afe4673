/*
 * Records how sending a request ended, starting from normal, and converts that into a ResultCode.
 */
package com.taobao.tair.etc;

import com.taobao.tair.ResultCode;

public class TairSendRequestStatus {

    public static enum Status {
        normal, flowControl, sphControl, connectError, timeout
    };

    private Status status = Status.normal;

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Maps each failure status to its code and passes the caller's code through unchanged for
     * normal, so it can be applied over a result that has already been chosen.
     */
    public ResultCode toResultCode(ResultCode resultcode) {
        switch(status) {
        case flowControl:
            resultcode = ResultCode.TAIR_RPC_OVERFLOW;
            break;
        case sphControl:
            resultcode = ResultCode.TAIR_SPH_CONTROL;
            break;
        case timeout:
            resultcode = ResultCode.TIMEOUT;
            break;
        case connectError:
            resultcode = ResultCode.CONNECT_DOWN_SERVER;
            break;
        case normal:
        default:
            break;
        }
        return resultcode;
    }
}
