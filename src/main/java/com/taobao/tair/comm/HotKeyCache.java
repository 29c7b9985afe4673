/*
 * Keeps a bounded, time-limited set of hot keys and records for each whether it stands for a whole
 * MixedKey primary key or only for the exact key. putHotKey stores or refreshes an entry and
 * isHotKey checks one. Both go through innerGetHotKey, which deletes an entry on read once it is
 * older than expireTime. Entries live in a ConcurrentLinkedHashMap capped at 100 by default, so
 * when it is full the map evicts its least recently used key and only logs the eviction.
 */
package com.taobao.tair.comm;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.googlecode.concurrentlinkedhashmap.EvictionListener;
import com.taobao.tair.etc.MixedKey;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HotKeyCache {

    private static final Logger log = LoggerFactory.getLogger(HotKeyCache.class);

    private long                lastEnhanceTime = System.currentTimeMillis();
    public static final int HOTKEY_DEFAULT_CAPACITY  = 100;
    public static final long    HOTKEY_DEFAULT_EXPIRETIME = 30000;  // 30s默认过期时间
    /**
     * Age in milliseconds at which an entry counts as gone; age is checked on each read, so a new
     * value also applies to entries already stored.
     */
    private long                expireTime = HOTKEY_DEFAULT_EXPIRETIME;  //Hotspot 缓存失效时长 默认是30000ms

    /**
     * Per-key record: lastUpdateTime is the time of the last put, and isPkey says the map key is a
     * MixedKey's primary key standing for all its sub-keys.
     */
    class Element {

        public Element(boolean isPkey) {
            this.isPkey = isPkey;
            updateLastUpdateTime();
        }

        long lastUpdateTime;

        public long getLastUpdateTime() {
            return lastUpdateTime;
        }

        public void updateLastUpdateTime() {
            this.lastUpdateTime = System.currentTimeMillis();
        }

        public void setPkey(boolean pkey) {
            this.isPkey = pkey;
        }

        boolean isPkey = false;

    };

    private ConcurrentLinkedHashMap<Object, Element> hotkeyMap = null;

    public HotKeyCache() {

        // No weigher is set, so capacity counts entries, and setCapacity can change it later; the
        // listener only logs evictions at debug level.
        hotkeyMap = new ConcurrentLinkedHashMap.Builder<Object, Element>().maximumWeightedCapacity(HOTKEY_DEFAULT_CAPACITY).
                listener(new EvictionListener<Object, Element>() {
                    
                    @Override
                    public void onEviction(Object key, Element value) {
                        if (log.isDebugEnabled()) {
                            log.debug("HotKeyMap Evicted key=" + key + ", value=" + value);
                        }
                    }
                }).build();
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public long getCapacity() {
        return hotkeyMap.capacity();
    }

    public void setCapacity(long capacity) {
        hotkeyMap.setCapacity(capacity);
    }

    /**
     * A MixedKey is hot if its primary key was stored with isPkey true; otherwise any key,
     * MixedKey included, is hot only if it was stored itself with isPkey false. Expired entries
     * met during either lookup are removed.
     */
    public boolean isHotKey(Object key) {
        Element element = null;
        if (key instanceof MixedKey) {
            Object pkey = ((MixedKey) key).getPKey();
            element = innerGetHotKey(pkey);
            if (element != null && element.isPkey) {
                return true;
            }
        }

        element = innerGetHotKey(key);
        // A primary-key entry reached through a plain key does not count: after putHotKey(m, 1),
        // isHotKey(m) is true but isHotKey(m.getPKey()) is false when that primary key is not
        // itself a MixedKey.
        return element != null && (!element.isPkey);
    }

    /**
     * type 1 stores the primary key of a MixedKey marked isPkey; type 2 (the full MixedKey) and
     * any other type store the key itself with isPkey false. Type 1 throws ClassCastException for
     * a key that is not a MixedKey.
     */
    public void putHotKey(Object key, int type) {
        this.lastEnhanceTime = System.currentTimeMillis();
        Element ele = null;
        switch (type) {
            case 1: // pkey
                Object pkey = ((MixedKey) key).getPKey();
                key = pkey;

                // The lookup drops an expired entry first, so a stale key gets a fresh Element,
                // while a live one is reused and switched to isPkey true.
                ele = innerGetHotKey(key);
                if (ele == null) {
                    ele = new Element(true);
                    hotkeyMap.put(key, ele);
                }
                ele.setPkey(true);

                break;
            case 2: // mixed key
                ele = innerGetHotKey(key);
                if (ele == null) {
                    ele = new Element(false);
                    hotkeyMap.put(key, ele);
                }
                ele.setPkey(false);
                break;
            // Unlike the other cases this one does no lookup, so it always puts a fresh Element,
            // replacing any existing entry for the key, and then marks it isPkey false.
            default:
                if (ele == null) {
                    ele = new Element(true);
                    hotkeyMap.put(key, ele);
                }
                ele.setPkey(false);
        }
        // Refreshes the timestamp of reused entries too, so expiry always counts from the latest
        // put.
        ele.updateLastUpdateTime();
    }

    /**
     * Expiry is lazy and happens only here. With expireTime 30000, an entry put at t=1000 is still
     * returned at t=30999 and is removed at t=31000, since 30000 >= 30000.
     */
    private Element innerGetHotKey(Object key) {
        Element element = hotkeyMap.get(key);
        if (element == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        long pastTime = now - element.getLastUpdateTime();
        if (pastTime >= expireTime) {
            hotkeyMap.remove(key);
            return null;
        }
        return element;
    }

    public int size() {
        return hotkeyMap.size();
    }

    public void clear() {
        hotkeyMap.clear();
    }

    /**
     * The map's live key view, which can still hold expired keys that no read has removed yet.
     */
    public Set<Object> getAllHotKey() {
        return hotkeyMap.keySet();
    }
}
