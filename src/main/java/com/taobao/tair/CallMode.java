package com.taobao.tair;

/**
 * How an invalid server applies a request: before answering (SYNC) or after it (ASYNC).
 */
public enum CallMode {
    /**
     * invalid, prefixInvalids and prefixHidesByProxy take this on each call.
     */
    SYNC, ASYNC
}
