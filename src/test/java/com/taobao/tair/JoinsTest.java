/*
 * Checks features that connect the client to other libraries and settings. It covers the
 * reactive-streams wrapper, the Kryo and Hessian transcoders and the class loader used to
 * deserialize, and pressure-test key rewriting driven by EagleEye user data. It also covers
 * forbidden keys, namespace mapping and offset, the tracing context passed to listeners run on an
 * executor, and the routing refresh after a data server is added. Most tests use the shared
 * manager; those that need their own server or manager close it in finally, and global switches
 * are reset in finally as well.
 */
package com.taobao.tair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taobao.eagleeye.EagleEye;
import com.taobao.tair.async.TairAsyncProxy;
import com.taobao.tair.async.TairFutureImp;
import com.taobao.tair.etc.IncData;
import com.taobao.tair.etc.MixedKey;
import com.taobao.tair.etc.TranscoderCustom;
import com.taobao.tair.impl.DefaultTairManager;
import com.taobao.tair.reactive.TairReactiveImp;
import com.taobao.tair.standin.StandInServer;
import com.taobao.tair.transcoder.HessianTranscoder;
import com.taobao.tair.transcoder.KryoTranscoder;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public class JoinsTest extends StandInTestBase {

    /**
     * Serializable value with field-wise equality, so an object sent through a transcoder can be
     * compared with a new Point after the round trip.
     */
    static class Point implements Serializable {
        int x, y;

        Point(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
        }

        @Override
        public int hashCode() {
            return x * 31 + y;
        }
    }

    /**
     * Asks for a single element and keeps the last value delivered. onError never counts down the
     * latch, so a failed publisher shows up as the 5 s await returning false.
     */
    private static <T> T first(Publisher<T> publisher) throws Exception {
        final AtomicReference<T> value = new AtomicReference<T>();
        final CountDownLatch complete = new CountDownLatch(1);
        publisher.subscribe(new Subscriber<T>() {
            public void onSubscribe(Subscription s) {
                s.request(1);
            }

            public void onNext(T t) {
                value.set(t);
            }

            public void onError(Throwable t) {
            }

            public void onComplete() {
                complete.countDown();
            }
        });
        assertTrue(complete.await(5, TimeUnit.SECONDS));
        return value.get();
    }

    /**
     * Decoding as ISO-8859-1 turns each byte into exactly one character, so any stored key
     * converts to a string, and ASCII text such as a prefix can be found with contains.
     */
    private boolean stored(StandInServer s, int ns, String text) {
        for (int i = 0; i < 2; i++) {
            for (byte[] b : s.dataServer(i).keys(ns)) {
                if (new String(b, StandardCharsets.ISO_8859_1).contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void reactivePutAndGet() throws Exception {
        TairReactiveImp reactive = new TairReactiveImp(tair);
        String k = key("reactive");
        assertEquals(ResultCode.SUCCESS, first(reactive.put(1, k, "v", 0, 0)));
        assertEquals("v", first(reactive.get(1, k)).getValue().getValue());
    }

    @Test
    public void customSerializers() {
        // Each transcoder stays set on tm for the rest of this test; the put and get of a Point
        // must round-trip under both.
        for (TranscoderCustom custom : Arrays.asList(KryoTranscoder.getInstance(), HessianTranscoder.getInstance())) {
            tm.setTranscoderCustom(custom);
            String k = key("custom");
            assertEquals(ResultCode.SUCCESS, tair.put(1, k, new Point(3, 4), 0, 0).get());
            assertEquals(new Point(3, 4), tair.get(1, k).get().getValue().getValue());
        }
        // The last transcoder set is Hessian, which rejects this object with SERIALIZEERROR.
        Object[] notSerializable = { new ByteArrayOutputStream() };
        assertEquals(ResultCode.SERIALIZEERROR, tair.put(1, key("custom"), notSerializable, 0, 0).get());

        byte[] bytes = KryoTranscoder.getInstance().serialize(new IncData(3));
        // This loader breaks parent-first loading for IncData only: it defines the class again
        // from the same class file, so the result is a separate Class object. findLoadedClass
        // stops a second define of the same name in this loader.
        ClassLoader own = new ClassLoader(getClass().getClassLoader()) { // defines its own IncData
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(IncData.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                Class<?> c = findLoadedClass(name);
                if (c != null) {
                    return c;
                }
                try {
                    byte[] b = Files.readAllBytes(Paths.get(IncData.class.getResource("IncData.class").toURI()));
                    return defineClass(name, b, 0, b.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        // The deserialized object's class must come from the loader that was passed in, not from
        // the one that loaded KryoTranscoder.
        assertEquals(own, KryoTranscoder.getInstance().deserialize(bytes, own).getClass().getClassLoader());
    }

    @Test
    public void pressureTestTrafficIsPrefixedAndCapped() {
        // Test-flow entries get an expire time of 100, which the read below reports.
        tm.setTestflowExpireTime(100);
        String k = key("pressure");
        EagleEye.putUserData("t", "1");
        PressiveTestController.setSwitchPressive(true);
        try {
            // With the switch on and t = 1 in the EagleEye context, the key is stored under a
            // "__test_" prefix, yet reads give back the plain key k.
            assertEquals(ResultCode.SUCCESS, tair.put(1, k, "v", 0, 0).get());
            Result<DataEntry> r = tair.get(1, k).get();
            assertEquals(k, r.getValue().getKey());
            assertEquals(100, r.getValue().getExpire());
            assertTrue(stored(server, 1, "__test_"));
        } finally {
            PressiveTestController.setSwitchPressive(false);
            EagleEye.putUserData("t", null);
        }
        // With the switch off, k is read without the prefix, so the entry written during pressure
        // testing is not found.
        assertEquals(ResultCode.DATANOTEXSITS, tair.get(1, k).get().getRc());

        String u = key("switched");
        // A uid of 9123 is matched by the "9" entry and its keys are stored with "__u9_"; a uid of
        // 1234 is not matched, so the same key reads as missing.
        PressiveTestController.setSwitchKey(Collections.singletonMap("uid", Collections.singletonMap("9", "__u9_")));
        try {
            EagleEye.putUserData("uid", "9123");
            assertEquals(ResultCode.SUCCESS, tair.put(1, u, "switched", 0, 0).get());
            assertEquals("switched", tair.get(1, u).get().getValue().getValue());
            assertEquals(u, tair.mget(1, Arrays.asList(u)).get().getValue().get(0).getKey());
            assertTrue(stored(server, 1, "__u9_"));
            EagleEye.putUserData("uid", "1234");
            assertEquals(ResultCode.DATANOTEXSITS, tair.get(1, u).get().getRc());
        } finally {
            // Clears the switch map so later tests are not rewritten.
            PressiveTestController.setSwitchKey(new HashMap<String, Map<String, String>>());
            EagleEye.putUserData("uid", null);
        }
    }

    @Test
    public void forbiddenKeys() {
        // For namespace 1, "bad" is forbidden as a key and "badp" as a prefix, so single and
        // prefix reads are refused. An mget of forbidden keys alone is refused too, while the
        // mixed list only reports the other key as absent.
        tm.setForbiddenKeys(Collections.singletonMap(1, new HashSet<Object>(Arrays.asList("bad", "badp"))));
        assertEquals(ResultCode.KEY_IS_FORBIDDEN, tair.get(1, "bad").get().getRc());
        assertEquals(ResultCode.KEY_IS_FORBIDDEN, tair.prefixGet(1, "badp", "s").get().getRc());
        assertEquals(ResultCode.KEY_IS_FORBIDDEN, tair.prefixGets(1, "badp", Arrays.asList("s")).get().getRc());
        assertEquals(ResultCode.KEY_IS_FORBIDDEN, tair.mget(1, Arrays.asList("bad")).get().getRc());
        assertEquals(ResultCode.DATANOTEXSITS, tair.mget(1, Arrays.asList("bad", key("ok"))).get().getRc());
    }

    @Test
    public void mappedAndOffsetNamespaces() {
        Map<Integer, Integer> mapping = new HashMap<Integer, Integer>();
        mapping.put(5, 10);
        tm.setNamespaceMapping(mapping);
        // Namespace 5 is first mapped to 10 and then offset by 100, so the key is stored in
        // namespace 110.
        tm.setNamespaceOffset(100);
        String k = key("ns"), p = key("nsp");
        assertEquals(ResultCode.SUCCESS, tair.put(5, k, "v", 0, 0).get());
        assertTrue(stored(server, 110, k));
        tair.prefixPut(5, p, "s", "v", 0, 0).get();
        assertEquals(ResultCode.SUCCESS, tair.prefixGetHidden(5, p, "s").get().getRc());
        // Namespace 100 has no mapping, so with offset 65500 it becomes 65600, and the call fails
        // with NSERROR.
        tm.setNamespaceOffset(65500);
        assertEquals(ResultCode.NSERROR, tair.get(100, k).get().getRc());

        DefaultTairManager direct = new DefaultTairManager(); // no invalid server: hideByProxy hides directly
        // Points straight at one data server instead of going through a config server.
        direct.setDataServer("127.0.0.1:" + server.dataPort(0));
        direct.setNamespaceOffset(100);
        direct.init();
        try {
            TairAsyncProxy t = new TairAsyncProxy(direct);
            t.put(3, k, "v", 0, 0).get();
            assertEquals(ResultCode.SUCCESS, t.hideByProxy(3, k).get());
            assertEquals(ResultCode.ITEM_HIDDEN, t.get(3, k).get().getRc());
        } finally {
            direct.close();
        }
    }

    @Test
    public void listenerOnExecutorGetsTracingContext() throws Exception {
        final TairFutureImp<String> future = new TairFutureImp<String>(1000);
        final AtomicReference<String> seen = new AtomicReference<String>();
        final CountDownLatch done = new CountDownLatch(1);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The listener runs on the executor's thread, whose name starts with "pool", and it sees
        // the "x" that the completing thread put into the EagleEye context.
        future.addListener(f -> {
            seen.set(EagleEye.getUserData("u") + "@" + Thread.currentThread().getName());
            done.countDown();
        }, executor);
        Thread completer = new Thread(() -> {
            EagleEye.putUserData("u", "x");
            future.setResult("r");
        }, "completer");
        completer.start();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(seen.get(), seen.get().startsWith("x@pool"));
        // A later task on the same executor thread sees no user data, so the context set for the
        // listener does not stay on that thread.
        assertNull(executor.submit(() -> EagleEye.getUserData("u")).get());
        executor.shutdown();
    }

    @Test
    public void routingRefreshAfterTableChange() throws Exception {
        // A fresh group_3 server starting with a single data server, so the routing change below
        // comes from addDataServer alone.
        StandInServer s = StandInServer.start("group_3", 0, new int[] { 0 }, -1, -1, 0);
        DefaultTairManager m = new DefaultTairManager();
        m.setConfigServerList(Collections.singletonList("127.0.0.1:" + s.configPort()));
        m.setGroupName("group_3");
        m.init();
        try {
            TairAsyncProxy t = new TairAsyncProxy(m);
            assertEquals(1, m.getConfigServer().getAliveNodes().size());
            s.addDataServer(0);
            t.put(1, "any", "v", 0, 0).get(); // the reply names config version 2
            // The refresh happens after the reply, so the test polls up to 50 × 20 ms until config
            // version 2 is in use.
            for (int i = 0; i < 50 && m.getConfigServer().getConfigVersion() != 2; i++) {
                Thread.sleep(20);
            }
            assertEquals(2, m.getConfigServer().getAliveNodes().size());
            for (int i = 0; i < 20; i++) {
                t.put(1, "k" + i, "v", 0, 0).get();
            }
            // With two nodes, at least one of the 20 keys must be routed to the added server, and
            // keys can still be read back.
            assertTrue(s.dataServer(1).keys(1).size() > 0);
            assertEquals("v", t.get(1, "k19").get().getValue().getValue());
        } finally {
            m.close();
            s.stop();
        }
    }
}
