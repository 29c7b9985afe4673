/*
 * Gives each thread its own Kryo instance, built and configured on the thread's first call and
 * kept in a WeakHashMap keyed by thread. Because the keys are weak, the entry for a thread can be
 * dropped once that thread is garbage-collected. Kryo instances are not thread-safe, which is why
 * they are not shared.
 */
package com.taobao.tair.comm;

import com.taobao.tair.shade.com.esotericsoftware.kryo.Kryo;
import com.taobao.tair.shade.de.javakaffee.kryoserializers.ArraysAsListSerializer;
import com.taobao.tair.shade.de.javakaffee.kryoserializers.GregorianCalendarSerializer;
import com.taobao.tair.shade.de.javakaffee.kryoserializers.SynchronizedCollectionsSerializer;
import com.taobao.tair.shade.de.javakaffee.kryoserializers.UnmodifiableCollectionsSerializer;
import com.taobao.tair.shade.org.objenesis.strategy.StdInstantiatorStrategy;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.WeakHashMap;

/**
 * 每个线程一个kryo实例
 * 
 */
public class KryoThreadLocal {

    /**
     * replace @ThreadLocal<Kryo>
     * */
    private static WeakHashMap<Thread,Kryo> localKryo = new WeakHashMap<Thread, Kryo>();
    
    /**
     * firstGet by thread
     * */
    public static Kryo get(){
        Kryo kryo = null;
        // WeakHashMap is not thread-safe, so every access holds its lock; the instance is built
        // outside the lock because only the current thread ever creates its own entry.
        synchronized (localKryo) {
            kryo = localKryo.get(Thread.currentThread());
        }
        if (kryo == null) {
            kryo=new Kryo();
            // Tries a no-arg constructor first and falls back to Objenesis, so classes without one
            // can still be deserialized.
            kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
            // Arrays.asList returns a private class, so that class is registered through the
            // getClass() of an instance.
            kryo.register(Arrays.asList("").getClass(), new ArraysAsListSerializer());
            kryo.register(GregorianCalendar.class, new GregorianCalendarSerializer());
            
            //register for UnmodifiableMap、UnmodifiableList、UnmodifiableSet
            UnmodifiableCollectionsSerializer.registerSerializers(kryo);


            //register for SynchronizedMap、SynchronizedList、SynchronizedSet
            SynchronizedCollectionsSerializer.registerSerializers(kryo);

            synchronized (localKryo) {
                // Calling size() also purges the entries of threads that have been collected.
                localKryo.size();
                localKryo.put(Thread.currentThread(), kryo);
            }
        }
        return kryo;
    }
}
