/*
 * Checks counter operations and multi-key calls against the test server's two data servers. The
 * counter tests trace setCount, incr and decr through default values, bounds and a value that is
 * not a counter. The mget and mdelete tests use keysOnBothServers, which keeps making keys until
 * the list spans both data servers, so every call covers keys on both. Further tests check that
 * batchPut accepts only keys from one bucket, and that more than 1024 keys are refused with
 * TOO_MANY_KEYS.
 */
package com.taobao.tair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.taobao.tair.comm.Transcoder;
import com.taobao.tair.etc.KeyValuePack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class CountersAndMultiKeyTest extends StandInTestBase {
    /**
     * Used as the lower and upper counter bounds when a test does not mean to limit the range.
     */
    private static final int MIN = Integer.MIN_VALUE, MAX = Integer.MAX_VALUE;

    /**
     * Encodes k the way the client does and asks the config server's routing which data server
     * holds it; the result is only compared for equality here.
     */
    private long serverOf(String k) {
        return tm.getConfigServer().getServer(tm.getTranscoder().encode(k, false, Transcoder.ObjectType.key), true);
    }

    /** Keys until there is one on each data server. */
    private List<String> keysOnBothServers() {
        List<String> keys = new ArrayList<String>();
        Set<Long> servers = new HashSet<Long>();
        // Stops as soon as two distinct servers are seen; the last key in the list is always the
        // first one routed to the second server.
        while (servers.size() < 2) {
            String k = key("m");
            servers.add(serverOf(k));
            keys.add(k);
        }
        return keys;
    }

    @Test
    public void setCountThenGet() {
        String k = key("count");
        assertEquals(ResultCode.SUCCESS, tair.setCount(1, k, 42, 0, 0).get());
        // A value stored by setCount reads back as the number 42, and incr builds on it: 42 + 3 =
        // 45.
        assertEquals(42, tair.get(1, k).get().getValue().getValue());
        assertEquals(Integer.valueOf(45), tair.incr(1, k, 3, 0, 0, MIN, MAX).get().getValue());
    }

    @Test
    public void incrDecrWithDefaultAndBounds() {
        String k = key("incr");
        // The key is new, so incr starts from the default 10: 10 + 5 = 15. The decr after it gives
        // 15 − 2 = 13.
        assertEquals(Integer.valueOf(15), tair.incr(1, k, 5, 10, 0, MIN, MAX).get().getValue());
        assertEquals(Integer.valueOf(13), tair.decr(1, k, 2, 0, 0, MIN, MAX).get().getValue());
        // 13 + 10 = 23 is above the upper bound 20, so the call fails with COUNTER_OUT_OF_RANGE,
        // gives no value, and leaves 13 stored.
        Result<Integer> past = tair.incr(1, k, 10, 0, 0, 0, 20).get();
        assertEquals(ResultCode.COUNTER_OUT_OF_RANGE, past.getRc());
        assertNull(past.getValue());
        // 13 − 13 = 0 equals the lower bound, so a result on the bound is accepted.
        assertEquals(Integer.valueOf(0), tair.decr(1, k, 13, 0, 0, 0, 20).get().getValue());
        tair.put(1, k, "text", 0, 0).get();
        // Once the key holds a string, incr reports TYPENOTMATCH.
        assertEquals(ResultCode.TYPENOTMATCH, tair.incr(1, k, 1, 0, 0, MIN, MAX).get().getRc());
    }

    @Test
    public void counterArgumentRules() {
        // A negative step gives ITEMSIZEERROR for both incr and decr, while a lower bound above
        // the upper bound (5 > 4) gives INVALIDARG.
        assertEquals(ResultCode.ITEMSIZEERROR, tair.incr(1, "c", -1, 0, 0, MIN, MAX).get().getRc());
        assertEquals(ResultCode.ITEMSIZEERROR, tair.decr(1, "c", -1, 0, 0, MIN, MAX).get().getRc());
        assertEquals(ResultCode.INVALIDARG, tair.incr(1, "c", 1, 0, 0, 5, 4).get().getRc());
    }

    @Test
    public void mgetOverBothServers() {
        List<String> keys = keysOnBothServers();
        for (String k : keys) {
            tair.put(1, k, "v" + k, 0, 0).get();
        }
        Result<List<DataEntry>> all = tair.mget(1, keys).get();
        assertEquals(ResultCode.SUCCESS, all.getRc());
        assertEquals(keys.size(), all.getValue().size());
        for (DataEntry e : all.getValue()) {
            // Every value was stored as "v" plus its own key, so each returned entry can be
            // checked against its key.
            assertEquals("v" + e.getKey(), e.getValue());
        }
        List<String> withAbsent = new ArrayList<String>(keys);
        withAbsent.add(key("absent"));
        // With one absent key added, the result is PARTSUCC, and only the entries that were found
        // are returned. With every key absent (the last line), the code is DATANOTEXSITS.
        Result<List<DataEntry>> part = tair.mget(1, withAbsent).get();
        assertEquals(ResultCode.PARTSUCC, part.getRc());
        assertEquals(keys.size(), part.getValue().size());
        assertEquals(ResultCode.DATANOTEXSITS, tair.mget(1, Arrays.asList(key("a"), key("b"))).get().getRc());
    }

    @Test
    public void mdeleteOverBothServers() {
        List<String> keys = keysOnBothServers();
        for (String k : keys) {
            tair.put(1, k, "v", 0, 0).get();
        }
        keys.add(key("absent"));
        // An absent key in the list does not stop mdelete from returning SUCCESS.
        assertEquals(ResultCode.SUCCESS, tair.mdelete(1, keys).get());
        assertEquals(ResultCode.DATANOTEXSITS, tair.mget(1, keys).get().getRc());
    }

    @Test
    public void batchPutNeedsOneBucket() {
        String first = key("batch");
        List<KeyValuePack> same = new ArrayList<KeyValuePack>();
        List<KeyValuePack> mixed = new ArrayList<KeyValuePack>();
        same.add(new KeyValuePack(first, "v", (short) 0, 0));
        mixed.add(new KeyValuePack(first, "v", (short) 0, 0));
        // first goes into both lists. The loop adds keys that share first's bucket to same until
        // it holds 3, and one key from another bucket to mixed; every further key from another
        // bucket is dropped.
        while (same.size() < 3 || mixed.size() < 2) {
            String k = key("batch");
            if (tm.getBucketOfKey(k) == tm.getBucketOfKey(first)) {
                same.add(new KeyValuePack(k, "v" + k, (short) 0, 0));
            } else if (mixed.size() < 2) {
                mixed.add(new KeyValuePack(k, "v", (short) 0, 0));
            }
        }
        // mixed spans two buckets and is rejected with BUCKET_ERROR, while same, all in one
        // bucket, succeeds.
        assertEquals(ResultCode.BUCKET_ERROR, tair.batchPut(1, mixed).get());
        assertEquals(ResultCode.SUCCESS, tair.batchPut(1, same).get());
        assertEquals("v" + same.get(2).getKey(), tair.get(1, (String) same.get(2).getKey()).get().getValue().getValue());
    }

    @Test
    public void tooManyKeys() {
        List<String> keys = new ArrayList<String>();
        // 1025 keys is one over the limit; the sublist of 1024 shows that exactly 1024 keys are
        // still accepted.
        for (int i = 0; i < 1025; i++) {
            keys.add("k" + i);
        }
        assertEquals(ResultCode.TOO_MANY_KEYS, tair.mget(1, keys).get().getRc());
        assertEquals(ResultCode.TOO_MANY_KEYS, tair.mdelete(1, keys).get());
        assertNotEquals(ResultCode.TOO_MANY_KEYS, tair.mget(1, keys.subList(0, 1024)).get().getRc());
    }
}
