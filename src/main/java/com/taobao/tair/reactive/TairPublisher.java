/*
 * Adapts a deferred asynchronous call into a reactive-streams Publisher that emits at most one
 * value per subscription. Subscribing creates a fresh subscription and hands it to the subscriber.
 * The first request runs the stored function and attaches a listener that forwards the future's
 * value and then completion. An exception thrown while starting the call is sent to onError.
 */
package com.taobao.tair.reactive;

import com.taobao.tair.async.TairFuture;
import com.taobao.tair.async.TairFutureListener;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public class TairPublisher<T> implements Publisher<T> {
    /**
     * Invoked once per subscription, so two subscribers trigger two separate calls.
     */
    Function<TairFuture<T>> function;

    public TairPublisher(Function<TairFuture<T>> function) {
        this.function = function;
    }

    @Override
    public void subscribe(Subscriber<? super T> subscriber) {
        new SubscriptionImpl(subscriber).init();
    }

    final class SubscriptionImpl implements Subscription {
        final Subscriber<? super T> subscriber;
        /**
         * Checked before each signal to the subscriber.
         */
        boolean cancelled = false;
        boolean completed = false;

        SubscriptionImpl(Subscriber<? super T> subscriber) {
            this.subscriber = subscriber;
        }

        void init() {
            doSubscribe();
        }

        void doSubscribe() {
            subscriber.onSubscribe(this);
        }


        public void request(long n) {
            if (!completed && !cancelled) {
                // Set before the call so a repeated request, even from inside onSubscribe, starts
                // nothing; the value of n is never read.
                completed = true;
                try {
                    function.call().addListener(new TairFutureListener<T>() {
                        @Override
                        public void operationComplete(TairFuture<? extends T> future) {
                            if (!cancelled) {
                                subscriber.onNext(future.get());
                            }
                            if (!cancelled) {
                                subscriber.onComplete();
                            }
                        }
                    });
                } catch (Throwable e) {
                    if (!cancelled) {
                        subscriber.onError(e);
                    }
                }
            }
        }

        public void cancel() {
            if (!cancelled) {
                cancelled = true;
            }
        }
    }
}
