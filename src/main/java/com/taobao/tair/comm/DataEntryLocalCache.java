package com.taobao.tair.comm;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.Map;

/**
 * The local cache of one namespace: at most capacity entries, least recently used evicted first,
 * each answering for expireTime milliseconds after it was put.
 */
public class DataEntryLocalCache {
    private final ConcurrentLinkedHashMap<Object, CacheEntry> map;
    private final long expireTime;

    public DataEntryLocalCache(int capacity, long expireTime) {
        // Each entry weighs one by default, so capacity is a count of entries.
        this.map = new ConcurrentLinkedHashMap.Builder<Object, CacheEntry>()
                .maximumWeightedCapacity(capacity).build();
        this.expireTime = expireTime;
    }

    public CacheEntry get(Object key) {
        CacheEntry entry = map.get(key);
        // Expiry is checked only on read. With an expireTime of zero or less every entry is
        // already expired, since the age is compared with >=.
        if (entry != null && System.currentTimeMillis() - entry.createTime >= expireTime) {
            // Removes only this entry, so a newer one put for the same key meanwhile is kept.
            map.remove(key, entry);
            return null;
        }
        return entry;
    }

    public void put(Object key, CacheEntry entry) {
        map.put(key, entry);
    }

    public void remove(Object key) {
        map.remove(key);
    }

    /**
     * The live map: reads through it skip the expiry check and writes change the cache.
     */
    public Map<Object, CacheEntry> getMap() {
        return map;
    }
}
