/*
 * Names each new thread after the prefix plus a running number starting at 1 per factory, and
 * applies the daemon flag given at construction.
 */
package com.taobao.tair.comm;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads named prefix-N, daemon or not.
 */
public class NamedThreadFactory implements ThreadFactory {
    /**
     * Atomic so names stay distinct when several threads create threads at once.
     */
    private final AtomicInteger count = new AtomicInteger();
    private final String prefix;
    private final boolean daemon;

    public NamedThreadFactory(String prefix, boolean daemon) {
        this.prefix = prefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        // With prefix "io" the threads are named "io-1", "io-2" and so on.
        Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
        t.setDaemon(daemon);
        return t;
    }
}
