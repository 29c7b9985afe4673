/*
 * Supplies the client's Netty NIO event loop groups: each newWorker call builds a new group whose
 * threads all come from one shared factory named TAIRCLIENT, with the thread count taken from the
 * com.taobao.tair.ioThreadNum system property.
 */
package com.taobao.tair.comm;

import com.taobao.tair.comm.spi.EventLoopGroupFactory;

import io.netty.channel.nio.NioEventLoopGroup;

import java.util.concurrent.ThreadFactory;

/**
 * 用来创建NioEventLoopGroup的默认工厂类
 * 
 */
public class DefaultEventLoopGroupFactory implements EventLoopGroupFactory {

    private static final String  CONNECTOR_THREADNAME = "TAIRCLIENT";
    private static final ThreadFactory CONNECTOR_TFACTORY   = new NamedThreadFactory(CONNECTOR_THREADNAME, true);
    
    /**
     * Read once when the class loads; without the property a machine with 4 processors gets 4 + 1
     * = 5 I/O threads.
     */
    private static final int processorCount = Integer.getInteger("com.taobao.tair.ioThreadNum",
            Runtime.getRuntime().availableProcessors() + 1);
    
    @Override
    public NioEventLoopGroup newWorker() {
        return new NioEventLoopGroup(processorCount, CONNECTOR_TFACTORY);
    }

    @Override
    public int priority() {
        return 100;
    }
}
