package com.taobao.tair;

import com.taobao.tair.async.TairAsyncProxy;
import com.taobao.tair.impl.DefaultTairManager;
import com.taobao.tair.standin.StandInServer;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the stand-in server in-process on free ports (a config server for "group_1", two data
 * servers, an invalid server and a hot zone with hot threshold 3) and a manager joined to it.
 */
public abstract class StandInTestBase {
    protected static final String GROUP = "group_1";
    /**
     * Static, so key suffixes stay unique across every test class in the same JVM.
     */
    private static final AtomicInteger keys = new AtomicInteger();
    protected static StandInServer server;
    protected DefaultTairManager tm;
    protected TairAsyncProxy tair;

    @BeforeClass
    public static void startServer() throws Exception {
        // Zeros ask for free ports. One server runs per test class and is stopped in stopServer.
        server = StandInServer.start(GROUP, 0, new int[] { 0, 0 }, 0, 0, 3);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startClient() {
        // configure() runs before init(), so a subclass's settings are in place when the manager
        // starts.
        tm = manager();
        configure(tm);
        tm.init();
        tair = new TairAsyncProxy(tm);
    }

    @After
    public void closeClient() {
        // Every test gets a fresh manager, so client settings never carry over between tests.
        tm.close();
    }

    /** Settings a test class adds before init(). */
    protected void configure(DefaultTairManager tm) {
    }

    protected static DefaultTairManager manager() {
        DefaultTairManager tm = new DefaultTairManager();
        tm.setConfigServerList(Collections.singletonList("127.0.0.1:" + server.configPort()));
        tm.setGroupName(GROUP);
        return tm;
    }

    /** A key no other test uses. */
    protected static String key(String name) {
        // For example, key("p") gives "p-1", and the next call gives "p-2".
        return name + "-" + keys.incrementAndGet();
    }
}
