package com.taobao.tair.etc;

/**
 * One counter of a batch increment: key, delta, value to start from when absent, expire time.
 */
public class CounterPack {
    private Object key;
    private int count;
    private int initValue;
    private int expire;

    public CounterPack(Object key, int count, int initValue, int expire) {
        this.key = key;
        this.count = count;
        this.initValue = initValue;
        this.expire = expire;
    }

    public Object getKey() {
        return key;
    }

    public int getCount() {
        return count;
    }

    public int getInitValue() {
        return initValue;
    }

    public int getExpire() {
        return expire;
    }

    /**
     * Only expire can change after construction; key, count and initValue stay as built.
     */
    public void setExpire(int expire) {
        this.expire = expire;
    }
}
