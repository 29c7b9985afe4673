/*
 * Holds one item as a read returns it. Key and value can be replaced after construction, while
 * version, expire and the hidden mark are fixed by the constructor and only have getters.
 */
package com.taobao.tair;

import java.io.Serializable;

/**
 * One stored item as read back: key, value, version, expire time and the hidden mark.
 */
public class DataEntry implements Serializable {
    /**
     * Pins the serialization identity instead of letting the JVM derive one from the class shape.
     */
    private static final long serialVersionUID = -3492001385938512871L;

    private Object key;
    private Object value;
    private int version;
    private int expire;
    private boolean hidden;

    public DataEntry(Object key, Object value, int version, int expire, boolean hidden) {
        this.key = key;
        this.value = value;
        this.version = version;
        this.expire = expire;
        this.hidden = hidden;
    }

    public Object getKey() {
        return key;
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getVersion() {
        return version;
    }

    public int getExpire() {
        return expire;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public String toString() {
        // The hidden mark is printed only when set, so a visible entry ends with its expire time.
        return "key: " + key + ", value: " + value + ", version: " + version + ", expire: " + expire
                + (hidden ? ", hidden" : "");
    }
}
