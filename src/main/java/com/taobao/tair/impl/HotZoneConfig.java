package com.taobao.tair.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * The hot-zone server and, per namespace that uses it, how long (seconds) a key written back to
 * it lives there.
 */
public class HotZoneConfig {
    private String server;
    private Map<Integer, Integer> expiredTimes = new HashMap<Integer, Integer>();

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setExpiredTimes(Map<Integer, Integer> expiredTimes) {
        this.expiredTimes = expiredTimes;
    }

    public boolean hasNamespace(int namespace) {
        return expiredTimes.containsKey(namespace);
    }

    public int getHotZoneExpiredTime(int namespace) {
        Integer t = expiredTimes.get(namespace);
        return t == null ? 0 : t;
    }
}
