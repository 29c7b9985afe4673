/*
 * Checks the prefix operations of the async proxy against the in-process server set up by the base
 * class, with every test using area 1 and a fresh prefix key from key(). Each test writes through
 * the proxy and then reads back or inspects per-suffix result maps, asserting both the overall
 * code and the per-entry codes. The overall code is SUCCESS when every suffix succeeds and
 * PARTSUCC when some do not. Global state is touched only through the static fast-prefix-get flag,
 * which one test resets in a finally block.
 */
package com.taobao.tair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taobao.tair.etc.CounterPack;
import com.taobao.tair.etc.KeyCountPack;
import com.taobao.tair.etc.KeyValuePack;
import com.taobao.tair.impl.DefaultTairManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PrefixTest extends StandInTestBase {
    /**
     * Passing the full int range as bounds keeps counter calls from ever failing on range.
     */
    private static final int MIN = Integer.MIN_VALUE, MAX = Integer.MAX_VALUE;

    /**
     * Stores s1=v1 and s2=v2 under pkey with version 0 and no expiry, asserts the batch succeeded
     * and returns pkey so a test can write putTwo(key("p")).
     */
    private String putTwo(String pkey) {
        List<KeyValuePack> packs = Arrays.asList(new KeyValuePack("s1", "v1", (short) 0, 0),
                new KeyValuePack("s2", "v2", (short) 0, 0));
        Result<Map<Object, ResultCode>> r = tair.prefixPuts(1, pkey, packs).get();
        assertEquals(ResultCode.SUCCESS, r.getRc());
        return pkey;
    }

    @Test
    public void prefixPutGetDelete() {
        String p = key("p");
        assertEquals(ResultCode.SUCCESS, tair.prefixPut(1, p, "s", "v", 0, 0).get());
        Result<DataEntry> r = tair.prefixGet(1, p, "s").get();
        assertEquals(ResultCode.SUCCESS, r.getRc());
        assertEquals("s", r.getValue().getKey());
        assertEquals("v", r.getValue().getValue());
        assertEquals(ResultCode.SUCCESS, tair.prefixDelete(1, p, "s").get());
        // After the delete the same suffix reads as DATANOTEXSITS, not as an empty value.
        assertEquals(ResultCode.DATANOTEXSITS, tair.prefixGet(1, p, "s").get().getRc());
    }

    @Test
    public void prefixPutsThenGetsWithOneAbsent() {
        String p = putTwo(key("p"));
        Result<Map<Object, Result<DataEntry>>> r = tair.prefixGets(1, p, Arrays.asList("s1", "s2", "s3")).get();
        // One absent suffix out of three gives PARTSUCC overall, while s3 carries its own
        // DATANOTEXSITS in the map.
        assertEquals(ResultCode.PARTSUCC, r.getRc());
        assertEquals("v2", r.getValue().get("s2").getValue().getValue());
        assertEquals(ResultCode.DATANOTEXSITS, r.getValue().get("s3").getRc());
        assertEquals(ResultCode.SUCCESS, tair.prefixGets(1, p, Arrays.asList("s1", "s2")).get().getRc());
        // Version 9 does not match the stored entry, so the put fails per key with VERERROR, read
        // from the map under "s1".
        assertEquals(ResultCode.VERERROR,
                tair.prefixPuts(1, p, Arrays.asList(new KeyValuePack("s1", "x", (short) 9, 0))).get().getValue().get("s1"));
    }

    @Test
    public void simplePrefixGets() {
        String p = putTwo(key("p"));
        Result<Map<Object, Result<DataEntry>>> r = tair.simplePrefixGets(1, p, Arrays.asList("s1", "s3")).get();
        assertEquals(ResultCode.PARTSUCC, r.getRc());
        assertEquals("v1", r.getValue().get("s1").getValue().getValue());
        assertEquals(ResultCode.DATANOTEXSITS, r.getValue().get("s3").getRc());
    }

    @Test
    public void prefixGetsTakesSimplePathWithFastFlagAndHeader() {
        String p = putTwo(key("p"));
        // The flag is static and shared by every manager, so it is reset in finally; the header
        // setting lives on tm, which the base closes after each test.
        DefaultTairManager.setFastPrefixGet(true);
        tm.setHeader(true);
        try {
            Result<Map<Object, Result<DataEntry>>> r = tair.prefixGets(1, p, Collections.<String>emptyList()).get();
            // With both settings on, an empty suffix list gives INVALIDARG; with the flag off
            // (below) the same call gives TOO_MANY_KEYS.
            assertEquals(ResultCode.INVALIDARG, r.getRc());
            assertEquals("v2", tair.prefixGets(1, p, Arrays.asList("s2")).get().getValue().get("s2").getValue().getValue());
        } finally {
            DefaultTairManager.setFastPrefixGet(false);
        }
        assertEquals(ResultCode.TOO_MANY_KEYS, tair.prefixGets(1, p, Collections.<String>emptyList()).get().getRc());
    }

    @Test
    public void prefixDeletes() {
        String p = putTwo(key("p"));
        Result<Map<Object, ResultCode>> r = tair.prefixDeletes(1, p, Arrays.asList("s1", "s3")).get();
        assertEquals(ResultCode.PARTSUCC, r.getRc());
        assertEquals(ResultCode.DATANOTEXSITS, r.getValue().get("s3"));
        // With s1 deleted, a get of only that suffix reports DATANOTEXSITS overall rather than
        // PARTSUCC.
        assertEquals(ResultCode.DATANOTEXSITS, tair.prefixGets(1, p, Arrays.asList("s1")).get().getRc());
        assertEquals(ResultCode.SUCCESS, tair.prefixGet(1, p, "s2").get().getRc());
    }

    @Test
    public void prefixCounters() {
        String p = key("p");
        Result<Map<Object, ResultCode>> set = tair.prefixSetCounts(1, p, Arrays.asList(
                new KeyCountPack("a", 10, (short) 0, 0), new KeyCountPack("b", 20, (short) 0, 0))).get();
        assertEquals(ResultCode.SUCCESS, set.getRc());
        // When every set succeeds, the result map is null rather than an empty map.
        assertNull(set.getValue());
        Result<Map<Object, Result<Integer>>> inc = tair.prefixIncrs(1, p, Arrays.asList(
                new CounterPack("a", 5, 0, 0), new CounterPack("c", 1, 100, 0)), MIN, MAX).get();
        assertEquals(ResultCode.SUCCESS, inc.getRc());
        assertEquals(Integer.valueOf(15), inc.getValue().get("a").getValue());
        assertEquals(Integer.valueOf(101), inc.getValue().get("c").getValue());
        Result<Map<Object, Result<Integer>>> dec = tair.prefixDecrs(1, p, Arrays.asList(
                new CounterPack("a", 5, 0, 0), new CounterPack("b", 25, 0, 0)), 0, 100).get();
        assertEquals(ResultCode.PARTSUCC, dec.getRc());
        assertEquals(Integer.valueOf(10), dec.getValue().get("a").getValue());
        assertEquals(ResultCode.COUNTER_OUT_OF_RANGE, dec.getValue().get("b").getRc());
        // b still holds 20 after the failed decrement, so +1 gives 21 and -1 brings it back to 20.
        assertEquals(Integer.valueOf(21), tair.prefixIncr(1, p, "b", 1, 0, 0, MIN, MAX).get().getValue());
        assertEquals(Integer.valueOf(20), tair.prefixDecr(1, p, "b", 1, 0, 0, MIN, MAX).get().getValue());
    }

    @Test
    public void prefixArgumentRules() {
        List<String> many = new ArrayList<String>();
        // Builds 1025 suffixes, which prefixGets rejects as a whole with TOO_MANY_KEYS.
        for (int i = 0; i < 1025; i++) {
            many.add("s" + i);
        }
        assertEquals(ResultCode.TOO_MANY_KEYS, tair.prefixGets(1, "p", many).get().getRc());
        // A negative count is refused with ITEMSIZEERROR for both increments and decrements.
        assertEquals(ResultCode.ITEMSIZEERROR, tair.prefixIncrs(1, "p",
                Arrays.asList(new CounterPack("a", -1, 0, 0)), MIN, MAX).get().getRc());
        assertEquals(ResultCode.ITEMSIZEERROR, tair.prefixDecrs(1, "p",
                Arrays.asList(new CounterPack("a", -1, 0, 0)), MIN, MAX).get().getRc());
    }
}
