package com.taobao.tair.reactive;

/**
 * A deferred call that a publisher makes when its subscriber requests.
 */
public interface Function<T> {
    /**
     * This is not invoked until a subscriber requests, so its work stays deferred.
     */
    T call();
}
