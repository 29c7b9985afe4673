package com.taobao.tair.async;

/**
 * Called once when a future completes.
 */
public interface TairFutureListener<T> {
    /**
     * Receives the completed future, not its value; call get() on it for the result.
     */
    void operationComplete(TairFuture<? extends T> future);
}
