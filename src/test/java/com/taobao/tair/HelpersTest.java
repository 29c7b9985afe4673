/*
 * Checks helper classes one at a time: the passively expiring map, the hot-key cache and its
 * expiry, the upload byte counter, the codes returned by the set-membership request packet's
 * encode, and how the event-loop group factory is found through ServiceLoader. Only the traffic
 * test sends a request to the test server, through tair.
 */
package com.taobao.tair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taobao.tair.comm.DefaultEventLoopGroupFactory;
import com.taobao.tair.comm.HotKeyCache;
import com.taobao.tair.comm.PassiveExpiringMap;
import com.taobao.tair.comm.spi.EventLoopGroupFactory;
import com.taobao.tair.etc.MixedKey;
import com.taobao.tair.extend.packet.set.request.RequestSIsmemberPacket;
import com.taobao.tair.packet.RequestPutPacket;

import java.util.ServiceLoader;

import org.junit.Test;

public class HelpersTest extends StandInTestBase {

    @Test
    public void passiveExpiringMapDropsOldEntriesOnRead() throws Exception {
        PassiveExpiringMap<String, String> map = new PassiveExpiringMap<String, String>();
        // With a 50 ms lifetime and a 60 ms sleep, the entry has expired. Reading it returns null,
        // and the size then drops to 0, so expired entries are removed when they are read.
        map.setExpireTime(50);
        map.put("a", "1");
        assertEquals("1", map.get("a"));
        Thread.sleep(60);
        assertNull(map.get("a"));
        assertEquals(0, map.size());
    }

    @Test
    public void hotKeyCacheTypesAndExpiry() throws Exception {
        HotKeyCache cache = new HotKeyCache();
        // The prefix p entry, added with 1, matches any suffix; the q entry, added with 2, matches
        // only the suffix s, as the asserts below show.
        cache.putHotKey(new MixedKey("p", "s"), 1);
        cache.putHotKey(new MixedKey("q", "s"), 2);
        cache.putHotKey("plain", 3);
        assertTrue(cache.isHotKey(new MixedKey("p", "other")));
        assertTrue(cache.isHotKey(new MixedKey("q", "s")));
        assertFalse(cache.isHotKey(new MixedKey("q", "other")));
        assertTrue(cache.isHotKey("plain"));
        // Changing the lifetime after the put still ages the existing entry out.
        cache.setExpireTime(50);
        Thread.sleep(60);
        assertFalse(cache.isHotKey("plain"));
    }

    @Test
    public void netTrafficCountsWhatTheClientSent() {
        // An identical put packet is encoded locally just to measure its size: the upload counter
        // must grow by exactly that many bytes for the real put.
        RequestPutPacket packet = new RequestPutPacket(tm.getTranscoder());
        packet.setNamespace(1);
        packet.setKey("traffic");
        packet.setData("v");
        packet.encode();
        long before = NetTrafficStatistic.upload.get();
        tair.put(1, "traffic", "v", 0, 0).get();
        assertEquals(packet.getByteBuffer().remaining(), NetTrafficStatistic.upload.get() - before);
    }

    @Test
    public void sismemberEncodeCodes() {
        RequestSIsmemberPacket packet = new RequestSIsmemberPacket(tm.getTranscoder());
        // With no key or value set, encode returns 3; once both are set it returns 0 and the
        // buffer holds 31 bytes. A 1023-character key makes it return 1, and a 999999-byte value
        // makes it return 2.
        assertEquals(3, packet.encode());
        packet.setKey("k");
        packet.setValue("v");
        assertEquals(0, packet.encode());
        assertEquals(16 + 11 + 2 + 2, packet.getByteBuffer().remaining());
        packet.setKey(new String(new char[1023]));
        assertEquals(1, packet.encode());
        packet.setKey("k");
        packet.setValue(new byte[999999]);
        assertEquals(2, packet.encode());
    }

    @Test
    public void eventLoopGroupFactoryIsAService() {
        // The first provider found through the service registry must be the default factory.
        EventLoopGroupFactory f = ServiceLoader.load(EventLoopGroupFactory.class).iterator().next();
        assertTrue(f instanceof DefaultEventLoopGroupFactory);
    }
}
