package com.taobao.tair.comm.spi;

import io.netty.channel.nio.NioEventLoopGroup;

/**
 * Makes the event loop group of the network client; of the factories registered as services, the
 * one with the highest priority is used.
 */
public interface EventLoopGroupFactory {
    /**
     * Called only on the chosen factory, and only once per JVM.
     */
    NioEventLoopGroup newWorker();

    int priority();
}
