package com.taobao.tair.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The invalid servers that the config server lists for the group, chosen in turn.
 */
public class InvalidServerManager {
    private volatile List<InvalidServer> servers = Collections.emptyList();
    private final AtomicInteger next = new AtomicInteger();

    void setServers(List<String> addresses) {
        List<InvalidServer> list = new ArrayList<InvalidServer>();
        for (String address : addresses) {
            list.add(new InvalidServer(address));
        }
        servers = list;
    }

    /**
     * A usable invalid server, or null when there is none.
     */
    public InvalidServer chooseInvalidServer() {
        List<InvalidServer> list = servers;
        for (int i = 0; i < list.size(); i++) {
            InvalidServer s = list.get((next.getAndIncrement() & 0x7fffffff) % list.size());
            if (s.isUsable()) {
                return s;
            }
        }
        return null;
    }
}
