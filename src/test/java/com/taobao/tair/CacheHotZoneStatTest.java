/*
 * Checks the client-side read caches against the test server: a local cache for namespaces 2 and
 * 3, and a hot zone for namespace 1 that a key reaches after repeated reads. The manager under
 * test is set up in configure. A second manager, wrapped in plain, writes values that never reach
 * tm's caches, so a stale answer from tair proves the read came from a cache. The helpers poll
 * both the hot zone's stored keys and tm's hot-key list, because each is filled only after the
 * reply has been handed back. The last tests check hit counts: the counts written to the
 * local-cache log, and tm's per-namespace server hit rate.
 */
package com.taobao.tair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taobao.tair.async.TairAsyncProxy;
import com.taobao.tair.comm.Transcoder;
import com.taobao.tair.etc.MixedKey;
import com.taobao.tair.impl.DefaultTairManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

public class CacheHotZoneStatTest extends StandInTestBase {
    /**
     * Second manager, built and initialised in configure and closed after each test; writes
     * through it reach the data servers but leave tm's local cache and the hot zone copy
     * untouched.
     */
    private DefaultTairManager other;
    private TairAsyncProxy plain;

    /**
     * Besides setting up tm, this also creates other, so every test has both managers ready.
     */
    @Override
    protected void configure(DefaultTairManager tm) {
        // Namespaces 2 and 3 get a local cache; namespace 1 gets none, which is why getHotKey(1)
        // is null in the first test.
        tm.setLocalCache(2, 100, 60000);
        tm.setLocalCache(3, 100, 60000);
        tm.setHotZoneServer("127.0.0.1:" + server.hotZonePort());
        // Only namespace 1 gets a hot-zone expiry of 60, and later tests read that 60 back as the
        // expire time of the hot zone's copy.
        tm.setHotZoneExpiredTimes(Collections.singletonMap(1, 60));
        other = manager();
        other.init();
        plain = new TairAsyncProxy(other);
    }

    @After
    public void closeOther() {
        other.close();
    }

    /**
     * Matches by substring rather than by equality, so k is found inside the stored encoded key
     * bytes, and a prefix p is found inside the mixed keys built from it.
     */
    private boolean inHotZone(String k) {
        for (byte[] b : server.hotZone().keys(1)) {
            if (new String(b, StandardCharsets.UTF_8).contains(k)) {
                return true;
            }
        }
        return false;
    }

    /** The cache is filled just after the reply is handed over. */
    private void awaitCached(int ns, String k) throws Exception {
        for (int i = 0; i < 50 && !new TairState(tm).getHotKey(ns).contains(k); i++) {
            Thread.sleep(10);
        }
    }

    /**
     * The first four reads make k hot for namespace 1, so the fifth read is sent to the hot zone;
     * the method then polls up to 50 × 20 ms for the write-back to show up.
     */
    private void readPastThreshold(String k) throws Exception {
        for (int i = 0; i < 4; i++) {
            tair.get(1, k).get();
        }
        assertTrue(tm.shouldRequestToHotZone(1, k));
        tair.get(1, k).get(); // hot zone misses, the data server answers and is written back
        for (int i = 0; i < 50 && !inHotZone(k); i++) {
            Thread.sleep(20);
        }
        assertTrue(inHotZone(k));
    }

    @Test
    public void localCacheAnswersRepeatReads() throws Exception {
        String k = key("lc");
        tair.put(2, k, "v1", 0, 0).get();
        // This first read comes from the data server and is what fills the local cache for
        // namespace 2.
        assertEquals("v1", tair.get(2, k).get().getValue().getValue());
        awaitCached(2, k);
        // plain changes the data server only, so the cached v1 must still answer the next read.
        plain.put(2, k, "v2", 0, 0).get();
        assertEquals("v1", tair.get(2, k).get().getValue().getValue());
        assertTrue(new TairState(tm).getHotKey(2).contains(k));
        // A put through tair itself replaces the cached entry, so the read after it sees v3 rather
        // than v1.
        tair.put(2, k, "v3", 0, 0).get();
        assertEquals("v3", tair.get(2, k).get().getValue().getValue());
        assertNull(new TairState(tm).getHotKey(1));
    }

    @Test
    public void localCacheHitRateIsLogged() throws Exception {
        // counts are cleared 5 s after any manager closes: wait for those of the earlier tests
        final CountDownLatch earlierClears = new CountDownLatch(1);
        // The shared timer runs its tasks in time order, so a task due 5 s from now runs only
        // after any clear that earlier tests scheduled; the latch blocks until that moment.
        LocalCacheHitCount.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                earlierClears.countDown();
            }
        }, 5000);
        earlierClears.await();
        // The log directory is taken from the JM.LOG.PATH property, falling back to logs under the
        // user's home.
        File log = new File(System.getProperty("JM.LOG.PATH", System.getProperty("user.home") + "/logs"),
                "tair-client/tair-client-localcache.log");
        // Only bytes appended after this offset are parsed, so counts logged by earlier tests are
        // ignored.
        long start = log.length();
        String k = key("rate");
        tair.put(3, k, "v", 0, 0).get();
        tair.get(3, k).get(); // from the server
        // After one server read and three cached reads, the expected totals are 4 reads and 3
        // hits.
        awaitCached(3, k);
        for (int i = 0; i < 3; i++) {
            tair.get(3, k).get();
        }
        long hits = 0, reads = 0;
        // Reads the whole tail every 100 ms for up to about 12 s, until 4 reads are logged. Both
        // sums are reset on every pass, so lines already seen are not counted twice.
        for (int i = 0; i < 120 && reads < 4; i++) {
            Thread.sleep(100);
            hits = reads = 0;
            byte[] all = log.exists() ? Files.readAllBytes(log.toPath()) : new byte[0];
            for (String line : new String(all, (int) start, all.length - (int) start, StandardCharsets.UTF_8).split("\n")) {
                // The fields are split on '|'. Only lines for namespace 3 (field 1) and this group
                // (field 5) count; field 2 is added to hits and field 3 to reads.
                String[] f = line.split("\\|");
                if (f.length > 5 && f[1].equals("3") && f[5].equals(GROUP)) {
                    hits += Long.parseLong(f[2]);
                    reads += Long.parseLong(f[3]);
                }
            }
        }
        assertEquals(4, reads);
        assertEquals(3, hits);
        assertTrue(new TairState(tm).getLocalCacheHitRate(3) != null);
    }

    @Test
    public void hotKeyIsReadFromHotZone() throws Exception {
        String k = key("hot");
        tair.put(1, k, "v1", 0, 0).get();
        readPastThreshold(k);
        // This write changes only the data server, so the v1 returned by the next read must be the
        // hot zone's copy.
        plain.put(1, k, "v2", 0, 0).get();
        assertEquals("v1", tair.get(1, k).get().getValue().getValue());
    }

    @Test
    public void hotZoneFallbacksOfSingleKeyReads() throws Exception {
        // The get falls back to the data server even though the hot zone answers with the wrong
        // packet type, as the read of k below shows.
        DefaultTairManager wrong = manager(); // its hot zone answers a get with a return packet
        wrong.setHotZoneServer("127.0.0.1:" + server.invalidPort());
        wrong.setHotZoneExpiredTimes(Collections.singletonMap(1, 60));
        DefaultTairManager offset = manager();
        offset.setNamespaceOffset(100);
        offset.setHotZoneServer("127.0.0.1:" + server.hotZonePort());
        // The expiry map is keyed after the namespace offset is applied: 1 + 100 = 101. The hidden
        // write-back is therefore looked up under namespace 101 too.
        offset.setHotZoneExpiredTimes(Collections.singletonMap(101, 60));
        wrong.init();
        offset.init();
        try {
            String k = key("hotother"), h = key("hotoffset");
            TairAsyncProxy t = new TairAsyncProxy(wrong), o = new TairAsyncProxy(offset);
            t.put(1, k, "v", 0, 0).get();
            o.put(1, h, "v", 0, 0).get();
            o.hide(1, h).get();
            // Four reads make both keys hot, so the fifth read of each goes through its manager's
            // hot zone.
            for (int i = 0; i < 4; i++) {
                t.get(1, k).get();
                o.get(1, h).get();
            }
            assertEquals("v", t.get(1, k).get().getValue().getValue());
            assertEquals(ResultCode.ITEM_HIDDEN, o.get(1, h).get().getRc()); // written back hidden
            // Encodes h exactly as the client does, so the bytes match the key the hot zone
            // stored.
            byte[] hb = offset.getTranscoder().encode(h, false, Transcoder.ObjectType.key);
            for (int i = 0; i < 50 && !server.hotZone().isHidden(101, hb); i++) {
                Thread.sleep(20);
            }
            assertTrue(server.hotZone().isHidden(101, hb));
        } finally {
            wrong.close();
            offset.close();
        }
    }

    /**
     * The key is never written, so the data server's "absent" answer is what gets copied into the
     * hot zone; the later write through plain does not change that copy, and tair still reports
     * the key as missing.
     */
    @Test
    public void hotZoneKeepsAbsence() throws Exception {
        String k = key("hotabsent");
        readPastThreshold(k);
        plain.put(1, k, "v", 0, 0).get();
        Result<DataEntry> r = tair.get(1, k).get();
        assertEquals(ResultCode.DATANOTEXSITS, r.getRc());
    }

    @Test
    public void prefixGetsThroughHotZone() throws Exception {
        String p = key("hotp");
        tair.prefixPut(1, p, "s1", "v1", 0, 0).get();
        // Five reads: the first four make p hot, and the fifth goes through the hot zone, whose
        // copy is then written back from the data server.
        for (int i = 0; i < 5; i++) {
            tair.prefixGets(1, p, Arrays.asList("s1", "s2")).get();
        }
        for (int i = 0; i < 50 && !inHotZone(p); i++) {
            Thread.sleep(20);
        }
        assertTrue(inHotZone(p));
        plain.prefixPut(1, p, "s1", "v2", 0, 0).get();
        plain.prefixPut(1, p, "s2", "v2", 0, 0).get();
        // Both subkeys now hold v2 on the data server, yet tair sees the hot zone's earlier copy:
        // s1 as v1 and s2 as missing. One found and one missing gives PARTSUCC.
        Result<Map<Object, Result<DataEntry>>> r = tair.prefixGets(1, p, Arrays.asList("s1", "s2")).get();
        assertEquals(ResultCode.PARTSUCC, r.getRc());
        assertEquals("v1", r.getValue().get("s1").getValue().getValue());
        assertEquals(ResultCode.DATANOTEXSITS, r.getValue().get("s2").getRc());
    }

    @Test
    public void serverHitRate() {
        // Namespace 7 has neither local cache nor hot zone. The two reads of k hit, the read of
        // key("miss") misses, and the prefix read finds s but not x: 3 hits out of 5 lookups, so
        // the rate is 0.6.
        String k = key("stat"), p = key("statp");
        tair.put(7, k, "v", 0, 0).get();
        tair.prefixPut(7, p, "s", "v", 0, 0).get();
        tair.get(7, k).get();
        tair.get(7, k).get();
        tair.get(7, key("miss")).get();
        tair.prefixGets(7, p, Arrays.asList("s", "x")).get();
        assertEquals(3 / 5.0, new TairState(tm).getHitRate(7), 0.0001);
        // Namespace 8 was never read, so it has no rate at all (null, not zero).
        assertNull(new TairState(tm).getHitRate(8));
    }

    @Test
    public void simpleAndHiddenPrefixReadsThroughHotZone() throws Exception {
        String p = key("hots");
        tair.prefixPut(1, p, "s1", "v1", 0, 0).get();
        tair.prefixPut(1, p, "s2", "v2", 0, 0).get();
        tair.prefixHide(1, p, "s2").get();
        // s2 is hidden, so these reads ask only for s1 and for s3, which was never written.
        for (int i = 0; i < 5; i++) {
            tair.simplePrefixGets(1, p, Arrays.asList("s1", "s3")).get();
        }
        for (int i = 0; i < 50 && !inHotZone(p); i++) {
            Thread.sleep(20);
        }
        // This write changes only the data server, so the next read returns the hot zone's v1 for
        // s1.
        plain.prefixPut(1, p, "s1", "new", 0, 0).get();
        Result<Map<Object, Result<DataEntry>>> r = tair.simplePrefixGets(1, p, Arrays.asList("s1", "s3")).get();
        assertEquals(ResultCode.PARTSUCC, r.getRc());
        assertEquals("v1", r.getValue().get("s1").getValue().getValue());
        assertEquals(ResultCode.DATANOTEXSITS, r.getValue().get("s3").getRc());
        tair.prefixGetHiddens(1, p, Arrays.asList("s1", "s2")).get(); // from the data server, written back
        // Encodes the mixed key (p, s2) the same way the client does, to check the hidden flag in
        // the hot zone.
        byte[] s2 = tm.getTranscoder().encode(new MixedKey(p, "s2"), false, Transcoder.ObjectType.key);
        for (int i = 0; i < 50 && !server.hotZone().isHidden(1, s2); i++) {
            Thread.sleep(20);
        }
        // This put unhides s2 on the data server only; the hot zone copy stays hidden with value
        // v2, as the next three assertions show.
        plain.prefixPut(1, p, "s2", "new", 0, 0).get();
        Map<Object, Result<DataEntry>> h = tair.prefixGetHiddens(1, p, Arrays.asList("s1", "s2")).get().getValue();
        assertEquals("v1", h.get("s1").getValue().getValue());
        assertEquals(ResultCode.ITEM_HIDDEN, h.get("s2").getRc());
        assertEquals("v2", h.get("s2").getValue().getValue());
        String k = key("hoth");
        tair.put(1, k, "hv", 0, 0).get();
        tair.hide(1, k).get();
        // k is hidden before it becomes hot, so what is written back into the hot zone is a hidden
        // entry.
        readPastThreshold(k);
        assertEquals(ResultCode.ITEM_HIDDEN, tair.get(1, k).get().getRc());
        Result<DataEntry> hidden = tair.getHidden(1, k).get();
        assertTrue(hidden.getValue().isHidden());
        assertEquals(60, hidden.getValue().getExpire()); // the hot zone's copy
    }
}
