package com.taobao.tair.impl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An invalid server of the group; it stops being chosen after MAX_FAILED failures in a row.
 */
public class InvalidServer {
    static final int MAX_FAILED = 3;

    private final String address;
    private final AtomicInteger failedCount = new AtomicInteger();

    public InvalidServer(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void failed() {
        failedCount.incrementAndGet();
    }

    public void successed() {
        failedCount.set(0);
    }

    public boolean isUsable() {
        return failedCount.get() < MAX_FAILED;
    }
}
