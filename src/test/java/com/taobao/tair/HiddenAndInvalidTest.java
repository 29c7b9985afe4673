/*
 * Checks hiding, reading hidden values, and removing keys through the invalid server, plus the
 * fallbacks used when no invalid server is available. Each test writes its keys first, using
 * putAll or prefixPutTwo, then changes them and reads the result codes back. One test starts its
 * own server and manager for group_2, which has no invalid server, and shows that each by-proxy
 * call still takes effect. The last test checks the 1024-key limit and shows that enough failure
 * reports take the invalid server out of use.
 */
package com.taobao.tair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taobao.tair.async.TairAsyncProxy;
import com.taobao.tair.impl.DefaultTairManager;
import com.taobao.tair.impl.InvalidServer;
import com.taobao.tair.standin.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class HiddenAndInvalidTest extends StandInTestBase {

    /**
     * Fails the test at once if any put does not succeed.
     */
    private void putAll(String... keys) {
        for (String k : keys) {
            assertEquals(ResultCode.SUCCESS, tair.put(1, k, "v", 0, 0).get());
        }
    }

    /**
     * Writes s1 = v1 and s2 = v2 under a fresh prefix and returns that prefix.
     */
    private String prefixPutTwo() {
        String p = key("p");
        tair.prefixPut(1, p, "s1", "v1", 0, 0).get();
        tair.prefixPut(1, p, "s2", "v2", 0, 0).get();
        return p;
    }

    @Test
    public void hideThenGetAndGetHidden() {
        String k = key("hide");
        putAll(k);
        assertEquals(ResultCode.SUCCESS, tair.hide(1, k).get());
        assertEquals(ResultCode.ITEM_HIDDEN, tair.get(1, k).get().getRc());
        // For a single key, getHidden reports SUCCESS and marks the entry as hidden, while a plain
        // get reports ITEM_HIDDEN.
        Result<DataEntry> hidden = tair.getHidden(1, k).get();
        assertEquals(ResultCode.SUCCESS, hidden.getRc());
        assertTrue(hidden.getValue().isHidden());
        assertEquals("v", hidden.getValue().getValue());
        // Writing the key again makes it visible to get.
        putAll(k);
        assertEquals(ResultCode.SUCCESS, tair.get(1, k).get().getRc());
        assertEquals(ResultCode.DATANOTEXSITS, tair.hide(1, key("absent")).get());
    }

    @Test
    public void prefixHidesThenGetHiddens() {
        String p = prefixPutTwo();
        assertEquals(ResultCode.SUCCESS, tair.prefixHides(1, p, Arrays.asList("s1")).get().getRc());
        Result<Map<Object, Result<DataEntry>>> r = tair.prefixGetHiddens(1, p, Arrays.asList("s1", "s2")).get();
        // prefixGetHiddens gives each subkey its own code: the hidden s1 reports ITEM_HIDDEN but
        // still carries its value, and s2 reports SUCCESS.
        assertEquals(ResultCode.ITEM_HIDDEN, r.getValue().get("s1").getRc());
        assertEquals("v1", r.getValue().get("s1").getValue().getValue());
        assertEquals(ResultCode.SUCCESS, r.getValue().get("s2").getRc());
        assertEquals(ResultCode.ITEM_HIDDEN, tair.prefixGet(1, p, "s1").get().getRc());
    }

    @Test
    public void prefixHideAndGetHidden() {
        String p = prefixPutTwo();
        assertEquals(ResultCode.SUCCESS, tair.prefixHide(1, p, "s2").get());
        Result<DataEntry> r = tair.prefixGetHidden(1, p, "s2").get();
        // Unlike getHidden on a single key, prefixGetHidden signals a hidden subkey with
        // ITEM_HIDDEN, while still returning the value.
        assertEquals(ResultCode.ITEM_HIDDEN, r.getRc());
        assertEquals("v2", r.getValue().getValue());
        assertEquals(ResultCode.SUCCESS, tair.prefixGetHidden(1, p, "s1").get().getRc());
    }

    @Test
    public void invalidAndMinvalidRemoveThroughInvalidServer() {
        String a = key("inv"), b = key("inv"), c = key("inv");
        putAll(a, b, c);
        assertEquals(ResultCode.SUCCESS, tair.invalid(1, a, CallMode.SYNC).get());
        assertEquals(ResultCode.DATANOTEXSITS, tair.get(1, a).get().getRc());
        assertEquals(ResultCode.SUCCESS, tair.minvalid(1, Arrays.asList(b, c)).get());
        assertEquals(ResultCode.DATANOTEXSITS, tair.mget(1, Arrays.asList(b, c)).get().getRc());
    }

    @Test
    public void prefixInvalidsAndHidesByProxy() throws Exception {
        String p = prefixPutTwo();
        assertEquals(ResultCode.SUCCESS, tair.prefixInvalids(1, p, Arrays.asList("s1"), CallMode.SYNC).get().getRc());
        assertEquals(ResultCode.DATANOTEXSITS, tair.prefixGet(1, p, "s1").get().getRc());
        assertEquals(ResultCode.SUCCESS, tair.prefixHidesByProxy(1, p, Arrays.asList("s2"), CallMode.ASYNC).get().getRc());
        // The proxy hide was sent in ASYNC mode, so the test polls up to 50 × 20 ms until it takes
        // effect.
        for (int i = 0; i < 50 && tair.prefixGet(1, p, "s2").get().getRc() != ResultCode.ITEM_HIDDEN; i++) {
            Thread.sleep(20);
        }
        assertEquals(ResultCode.ITEM_HIDDEN, tair.prefixGet(1, p, "s2").get().getRc());
        String k = key("proxy");
        putAll(k);
        assertEquals(ResultCode.SUCCESS, tair.hideByProxy(1, k).get());
        assertEquals(ResultCode.ITEM_HIDDEN, tair.get(1, k).get().getRc());
    }

    @Test
    public void fallbacksWithoutInvalidServer() throws Exception {
        // A separate server for group_2, on which the manager finds no invalid server, as the
        // first assertion checks.
        StandInServer plain = StandInServer.start("group_2", 0, new int[] { 0 }, -1, -1, 0);
        DefaultTairManager m = new DefaultTairManager();
        m.setConfigServerList(Collections.singletonList("127.0.0.1:" + plain.configPort()));
        m.setGroupName("group_2");
        m.init();
        try {
            TairAsyncProxy t = new TairAsyncProxy(m);
            assertNull(m.getInvalidServerManager().chooseInvalidServer());
            t.put(1, "a", "v", 0, 0).get();
            t.put(1, "b", "v", 0, 0).get();
            t.put(1, "c", "v", 0, 0).get();
            t.prefixPut(1, "p", "s1", "v", 0, 0).get();
            t.prefixPut(1, "p", "s2", "v", 0, 0).get();
            assertEquals(ResultCode.SUCCESS, t.invalid(1, "a", CallMode.SYNC).get());
            assertEquals(ResultCode.SUCCESS, t.minvalid(1, Arrays.asList("b")).get());
            assertEquals(ResultCode.SUCCESS, t.hideByProxy(1, "c").get());
            assertEquals(ResultCode.SUCCESS, t.prefixInvalids(1, "p", Arrays.asList("s1"), CallMode.SYNC).get().getRc());
            assertEquals(ResultCode.SUCCESS, t.prefixHidesByProxy(1, "p", Arrays.asList("s2"), CallMode.SYNC).get().getRc());
            // The reads confirm what each call did: a and b are gone, c is hidden, s1 is removed
            // and s2 is hidden.
            assertEquals(ResultCode.DATANOTEXSITS, t.mget(1, Arrays.asList("a", "b")).get().getRc());
            assertEquals(ResultCode.ITEM_HIDDEN, t.get(1, "c").get().getRc());
            assertEquals(ResultCode.DATANOTEXSITS, t.prefixGet(1, "p", "s1").get().getRc());
            assertEquals(ResultCode.ITEM_HIDDEN, t.prefixGet(1, "p", "s2").get().getRc());
        } finally {
            m.close();
            plain.stop();
        }
    }

    @Test
    public void invalidServerRulesAndLimits() {
        List<String> many = new ArrayList<String>();
        for (int i = 0; i < 1025; i++) {
            many.add("k" + i);
        }
        // 1025 keys is over the limit, for minvalid and for prefixInvalids alike.
        assertEquals(ResultCode.TOO_MANY_KEYS, tair.minvalid(1, many).get());
        assertEquals(ResultCode.TOO_MANY_KEYS, tair.prefixInvalids(1, "p", many, CallMode.SYNC).get().getRc());
        InvalidServer s = tm.getInvalidServerManager().chooseInvalidServer();
        // After two failures the same invalid server is still chosen; after the third none is
        // chosen at all.
        s.failed();
        s.failed();
        assertTrue(s == tm.getInvalidServerManager().chooseInvalidServer());
        s.failed();
        assertNull(tm.getInvalidServerManager().chooseInvalidServer());
        String k = key("fallback");
        putAll(k);
        // Without an invalid server, invalid still succeeds and the key is really removed.
        assertEquals(ResultCode.SUCCESS, tair.invalid(1, k, CallMode.SYNC).get());
        assertEquals(ResultCode.DATANOTEXSITS, tair.get(1, k).get().getRc());
    }
}
