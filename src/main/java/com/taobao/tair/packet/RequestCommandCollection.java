/*
 * Stores one packet per server address so a multi-key call can build and then send one request per
 * server.
 */
package com.taobao.tair.packet;

import java.util.HashMap;
import java.util.Map;

/**
 * The requests of one multi-key call, one per server address.
 */
public class RequestCommandCollection {
    /**
     * Keyed by address: addRequest replaces any packet already stored for that address, and
     * findRequest returns null for an unknown one.
     */
    private Map<Long, BasePacket> requestCommandMap = new HashMap<Long, BasePacket>();

    public BasePacket findRequest(long address) {
        return requestCommandMap.get(address);
    }

    public void addRequest(long address, BasePacket packet) {
        requestCommandMap.put(address, packet);
    }

    public Map<Long, BasePacket> getRequestCommandMap() {
        return requestCommandMap;
    }
}
