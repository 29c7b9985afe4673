package com.taobao.tair.comm;

import com.taobao.tair.DataEntry;

/**
 * A local cache entry: what a read answered for a key, and when.
 */
public class CacheEntry {
    public enum Status {
        EXIST, NOTEXIST, ITEM_HIDDEN, DELETED
    }

    public DataEntry data;
    public Status status;
    /**
     * Set once at construction; the cache measures age from it, so reading an entry never extends
     * its life.
     */
    final long createTime = System.currentTimeMillis();

    public CacheEntry(DataEntry data, Status status) {
        this.data = data;
        this.status = status;
    }
}
