package com.taobao.tair.etc;

/**
 * One record of a batch put: key, value, version (0 = no check) and expire time in seconds.
 */
public class KeyValuePack {
    private Object key;
    private Object value;
    /**
     * A short here, while the single-key put takes an int version.
     */
    private short version;
    private int expire;

    public KeyValuePack(Object key, Object value, short version, int expire) {
        this.key = key;
        this.value = value;
        this.version = version;
        this.expire = expire;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public short getVersion() {
        return version;
    }

    public int getExpire() {
        return expire;
    }

    /**
     * expire is the only field that can change after construction.
     */
    public void setExpire(int expire) {
        this.expire = expire;
    }
}
