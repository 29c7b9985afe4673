/*
 * Builds and initializes one manager, wraps it in the async proxy and blocks on each future in
 * turn, so the put, get and delete run strictly one after another. The reactive read completes on
 * other threads; a latch holds main until the subscriber sees completion or an error, and the
 * manager is closed only after that.
 */
package com.taobao.tair.example;

import com.taobao.tair.DataEntry;
import com.taobao.tair.Result;
import com.taobao.tair.async.TairAsyncProxy;
import com.taobao.tair.impl.DefaultTairManager;
import com.taobao.tair.reactive.TairReactiveImp;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Puts, reads and deletes one key through the async API, then reads it through the reactive API.
 * Arguments: config server address ("ip:port") and group name.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        DefaultTairManager tm = new DefaultTairManager();
        tm.setConfigServerList(Collections.singletonList(args[0]));
        tm.setGroupName(args[1]);
        // init has to run after the server list and group are set and before the proxy sends
        // anything.
        tm.init();
        TairAsyncProxy tair = new TairAsyncProxy(tm);

        System.out.println("put: " + tair.put(1, "hello", "world", 0, 0).get());
        // The first getValue takes the DataEntry out of the Result, the second takes the stored
        // value out of the entry.
        System.out.println("get: " + tair.get(1, "hello").get().getValue().getValue());
        System.out.println("delete: " + tair.delete(1, "hello").get());

        tair.put(1, "reactive", "value", 0, 0).get();
        final CountDownLatch done = new CountDownLatch(1);
        new TairReactiveImp(tair).get(1, "reactive").subscribe(new Subscriber<Result<DataEntry>>() {
            public void onSubscribe(Subscription s) {
                // Asks for exactly one element, the single Result of the get.
                s.request(1);
            }

            public void onNext(Result<DataEntry> result) {
                // onNext does not release the latch; main goes on only once onComplete or onError
                // has run.
                System.out.println("reactive get: " + result.getRc() + ", " + result.getValue().getValue());
            }

            public void onError(Throwable t) {
                System.out.println("reactive get failed: " + t);
                done.countDown();
            }

            public void onComplete() {
                done.countDown();
            }
        });
        // Without this wait main would close the manager while the reactive get may still be in
        // flight.
        done.await();
        tm.close();
    }
}
