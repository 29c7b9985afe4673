/*
 * Checks single-key put, get and delete through the async proxy, both via the config server set up
 * by the base class and via a manager pointed at one data server. The tests also cover version
 * checks, expiry, and the errors returned by a manager that was never initialised or by a key that
 * is too long.
 */
package com.taobao.tair;

import static org.junit.Assert.assertEquals;

import com.taobao.tair.async.TairAsyncProxy;
import com.taobao.tair.impl.DefaultTairManager;

import org.junit.Test;

public class SingleKeyTest extends StandInTestBase {

    @Test
    public void putGetDeleteThroughConfigServer() {
        String k = key("single");
        assertEquals(ResultCode.SUCCESS, tair.put(1, k, "v", 0, 0).get());
        Result<DataEntry> r = tair.get(1, k).get();
        assertEquals(ResultCode.SUCCESS, r.getRc());
        assertEquals(k, r.getValue().getKey());
        assertEquals("v", r.getValue().getValue());
        assertEquals(ResultCode.SUCCESS, tair.delete(1, k).get());
        assertEquals(ResultCode.DATANOTEXSITS, tair.get(1, k).get().getRc());
        // Deleting a key that is already gone also returns DATANOTEXSITS.
        assertEquals(ResultCode.DATANOTEXSITS, tair.delete(1, k).get());
    }

    @Test
    public void directModeUsesOneDataServer() {
        DefaultTairManager direct = new DefaultTairManager();
        // Direct mode skips the config server list and sends every request to data server 1.
        direct.setDataServer("127.0.0.1:" + server.dataPort(1));
        direct.init();
        try {
            TairAsyncProxy t = new TairAsyncProxy(direct);
            String k = key("direct");
            assertEquals(ResultCode.SUCCESS, t.put(1, k, 7L, 0, 0).get());
            assertEquals(7L, t.get(1, k).get().getValue().getValue());
            // Finds exactly one stored key in area 1 of data server 1 containing k, which proves
            // the write went to that server.
            assertEquals(1, server.dataServer(1).keys(1).stream().filter(b -> new String(b).contains(k)).count());
        } finally {
            direct.close();
        }
    }

    @Test
    public void putChecksVersionAndExpiry() throws Exception {
        String k = key("version");
        tair.put(1, k, "v1", 0, 0).get();
        // Version 5 does not match the stored entry's version, so this put is refused.
        assertEquals(ResultCode.VERERROR, tair.put(1, k, "v2", 5, 0).get());
        // Version 1 matches after one put, so this succeeds, bumps the version to 2 and expires in
        // 1 second.
        assertEquals(ResultCode.SUCCESS, tair.put(1, k, "v2", 1, 1).get());
        Result<DataEntry> r = tair.get(1, k).get();
        assertEquals("v2", r.getValue().getValue());
        assertEquals(2, r.getValue().getVersion());
        // Sleeping 1100 ms passes the 1-second expiry, so the next get reports DATAEXPIRED.
        Thread.sleep(1100);
        assertEquals(ResultCode.DATAEXPIRED, tair.get(1, k).get().getRc());
    }

    @Test
    public void errorsBeforeSending() {
        TairAsyncProxy notInited = new TairAsyncProxy(new DefaultTairManager());
        assertEquals(ResultCode.CLIENT_NOT_INITED, notInited.put(1, "k", "v", 0, 0).get());
        assertEquals(ResultCode.CLIENT_NOT_INITED, notInited.get(1, "k").get().getRc());
        char[] big = new char[1023];
        java.util.Arrays.fill(big, 'k');
        // A 1023-character key gives KEYTOLARGE, while 1022 characters are accepted.
        assertEquals(ResultCode.KEYTOLARGE, tair.put(1, new String(big), "v", 0, 0).get());
        assertEquals(ResultCode.SUCCESS, tair.put(1, new String(big, 0, 1022), "v", 0, 0).get());
    }
}
