package com.taobao.tair.etc;

/**
 * One counter of a batch set-count: key, count, version (0 = no check) and expire time.
 */
public class KeyCountPack {
    private Object key;
    private int count;
    /**
     * A short here, while the single-key setCount takes an int version.
     */
    private short version;
    private int expire;

    /**
     * No setters: every field stays as constructed.
     */
    public KeyCountPack(Object key, int count, short version, int expire) {
        this.key = key;
        this.count = count;
        this.version = version;
        this.expire = expire;
    }

    public Object getKey() {
        return key;
    }

    public int getCount() {
        return count;
    }

    public short getVersion() {
        return version;
    }

    public int getExpire() {
        return expire;
    }
}
