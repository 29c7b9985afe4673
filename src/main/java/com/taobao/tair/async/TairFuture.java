package com.taobao.tair.async;

/**
 * The result of an asynchronous call, read with get() or handed to a listener when it completes.
 */
public interface TairFuture<T> {
    T get();

    /**
     * Accepts listeners of any supertype of T, so one listener can serve futures of several result
     * types.
     */
    TairFuture<T> addListener(TairFutureListener<? super T> listener);
}
