/*
 * Each constant carries a numeric code and a text message; SUCCESS and PARTSUCC are the only
 * non-negative codes. valueOf turns a received number back into a constant, and logSelf writes a
 * warning for failures before handing the same constant back, so a caller can log and return in
 * one expression.
 */
package com.taobao.tair;

import com.taobao.tair.impl.DefaultTairManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Codes that the servers send and the client reports. valueOf maps a code from the wire back to
 * its constant; an unknown code gives UNKNOW.
 */
public enum ResultCode {
    SUCCESS(0, "success"),
    PARTSUCC(1, "partly success"),
    /**
     * The fallback of valueOf for any number no constant carries.
     */
    UNKNOW(-1, "unknow error"),
    CONNERROR(-2, "connection error or timeout"),
    TIMEOUT(-3, "timeout"),
    DATANOTEXSITS(-4, "data not exists"),
    DATAEXPIRED(-5, "data expired"),
    ITEM_HIDDEN(-6, "item is hidden"),
    VERERROR(-7, "version error"),
    KEYTOLARGE(-8, "key too large"),
    VALUETOLARGE(-9, "value too large"),
    SERIALIZEERROR(-10, "serialize error"),
    KEYORVALUEISNULL(-11, "key or value is null"),
    INVALIDARG(-12, "invalid argument"),
    NSERROR(-13, "namespace out of range"),
    TOO_MANY_KEYS(-14, "too many keys"),
    ITEMSIZEERROR(-15, "item size error"),
    COUNTER_OUT_OF_RANGE(-16, "counter out of range"),
    TYPENOTMATCH(-17, "the item is not a counter"),
    BUCKET_ERROR(-18, "keys are in different buckets"),
    CLIENT_NOT_INITED(-19, "client not inited"),
    KEY_IS_FORBIDDEN(-20, "key is forbidden"),
    QUEUE_OVERFLOWED(-21, "queue of invalid server overflowed"),
    HOTZONE_DATANOTEXSITS(-22, "data not exists in hot zone"),
    CALLBACK_THREADPOOL_FULL(-23, "callback thread pool full"),
    CONNECT_DOWN_SERVER(-24, "connect to down server"),
    ERROR_BEFORE_SEND(-25, "error before send"),
    TAIR_RPC_OVERFLOW(-26, "rpc overflow"),
    TAIR_SPH_CONTROL(-27, "flow control");

    /**
     * One logger shared by all constants, used only by logSelf.
     */
    private static final Logger log = LoggerFactory.getLogger(ResultCode.class);

    private final int code;
    private final String message;

    ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear scan over all constants in declaration order; for example -4 gives DATANOTEXSITS and
     * 99 gives UNKNOW.
     */
    public static ResultCode valueOf(int code) {
        for (ResultCode rc : values()) {
            if (rc.code == code) {
                return rc;
            }
        }
        return UNKNOW;
    }

    /**
     * Logs a failed call with the manager's group, the namespace and the request's pcode, and
     * returns this code.
     */
    public ResultCode logSelf(DefaultTairManager tm, int namespace, String pcode) {
        // The two success codes return without logging; every other code writes one warning line,
        // which for TIMEOUT ends with "code: -3, timeout".
        if (this != SUCCESS && this != PARTSUCC) {
            log.warn("group: " + tm.getGroupName() + ", namespace: " + namespace + ", pcode: " + pcode
                    + ", code: " + code + ", " + message);
        }
        // Returning this lets a caller write return rc.logSelf(tm, namespace, pcode) at the end of
        // an operation.
        return this;
    }
}
