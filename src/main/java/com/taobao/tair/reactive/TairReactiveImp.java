/*
 * Exposes each asynchronous cache operation as a reactive-streams Publisher by wrapping a call on
 * the held TairAsync in a TairPublisher. Every method captures its arguments in an anonymous
 * Function whose call() runs the async method of the same name with the same arguments in the same
 * order, so building a publisher sends nothing. The operation starts only when a subscriber first
 * requests, and each subscription starts its own call. The future's single result is emitted as
 * one item followed by completion, and an exception thrown while starting the call is signalled
 * through onError.
 */
package com.taobao.tair.reactive;

import com.taobao.tair.CallMode;
import com.taobao.tair.DataEntry;
import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.async.TairAsync;
import com.taobao.tair.async.TairFuture;
import com.taobao.tair.etc.CounterPack;
import com.taobao.tair.etc.KeyCountPack;
import com.taobao.tair.etc.KeyValuePack;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.reactivestreams.Publisher;

/**
 * reactive stream based adaptor for tair impl
 */
public class TairReactiveImp implements TairReactive {
    /**
     * Read inside each call() at request time rather than when a publisher is built, and shared by
     * every publisher this instance returns.
     */
    TairAsync tairAsync;

    /**
     * There is no null check here; with a null tairAsync, call() throws NullPointerException
     * inside the publisher's try block, so the subscriber receives it through onError on its first
     * request.
     */
    public TairReactiveImp(TairAsync tairAsync) {
        this.tairAsync = tairAsync;
    }

    /**
     * Nothing is written when put returns. If two subscribers subscribe to the same publisher, two
     * writes go out with the same version and expireTime.
     */
    @Override
    public Publisher<ResultCode> put(final int namespace, final Serializable key, final Serializable value, final int version, final int expireTime) {
        return new TairPublisher<>(new Function<TairFuture<ResultCode>>() {
            @Override
            public TairFuture<ResultCode> call() {
                return tairAsync.put(namespace, key, value, version, expireTime);
            }
        });
    }

    /**
     * The whole Result wrapper is emitted as one item; reading the DataEntry and checking its code
     * is left to the subscriber.
     */
    @Override
    public Publisher<Result<DataEntry>> get(final int namespace, final Serializable key) {
        return new TairPublisher<>(new Function<TairFuture<Result<DataEntry>>>() {
            @Override
            public TairFuture<Result<DataEntry>> call() {
                return tairAsync.get(namespace, key);
            }
        });
    }

    /**
     * A delete outcome arrives as a single ResultCode followed by onComplete; if starting the call
     * throws, the error is signalled once and there is no retry.
     */
    @Override
    public Publisher<ResultCode> delete(final int namespace, final Serializable key) {
        return new TairPublisher<>(new Function<TairFuture<ResultCode>>() {
            @Override
            public TairFuture<ResultCode> call() {
                return tairAsync.delete(namespace, key);
            }
        });
    }

    /**
     * count, version and expireTime are copied into the closure when the publisher is built, but
     * key is held by reference, so changing that object before the first request changes what is
     * sent.
     */
    @Override
    public Publisher<ResultCode> setCount(final int namespace, final Serializable key, final int count, final int version, final int expireTime) {
        return new TairPublisher<>(new Function<TairFuture<ResultCode>>() {
            @Override
            public TairFuture<ResultCode> call() {
                return tairAsync.setCount(namespace, key, count, version, expireTime);
            }
        });
    }

    /**
     * All seven arguments reach tairAsync.incr unchanged and in order; defaultValue and the
     * lowBound/upperBound pair are not checked here.
     */
    @Override
    public Publisher<Result<Integer>> incr(final int namespace, final Serializable key, final int value, final int defaultValue, final int expireTime, final int lowBound, final int upperBound) {
        return new TairPublisher<>(new Function<TairFuture<Result<Integer>>>() {
            @Override
            public TairFuture<Result<Integer>> call() {
                return tairAsync.incr(namespace, key, value, defaultValue, expireTime, lowBound, upperBound);
            }
        });
    }

    /**
     * Has the same argument layout as incr and emits whatever Result<Integer> the async decr
     * future produces.
     */
    @Override
    public Publisher<Result<Integer>> decr(final int namespace, final Serializable key, final int value, final int defaultValue, final int expireTime, final int lowBound, final int upperBound) {
        return new TairPublisher<>(new Function<TairFuture<Result<Integer>>>() {
            @Override
            public TairFuture<Result<Integer>> call() {
                return tairAsync.decr(namespace, key, value, defaultValue, expireTime, lowBound, upperBound);
            }
        });
    }

    /**
     * pkey and skey travel as separate arguments; this adaptor does not combine them.
     */
    @Override
    public Publisher<ResultCode> prefixPut(final int namespace, final Serializable pkey, final Serializable skey, final Serializable value, final int version, final int expireTime) {
        return new TairPublisher<>(new Function<TairFuture<ResultCode>>() {
            @Override
            public TairFuture<ResultCode> call() {
                return tairAsync.prefixPut(namespace, pkey, skey, value, version, expireTime);
            }
        });
    }

    /**
     * Only the list reference is captured, so KeyValuePack entries added before the first request
     * are part of the batch that is sent.
     */
    @Override
    public Publisher<Result<Map<Object, ResultCode>>> prefixPuts(final int namespace, final Serializable pkey, final List<KeyValuePack> keyValuePacks) {
        return new TairPublisher<>(new Function<TairFuture<Result<Map<Object, ResultCode>>>>() {
            @Override
            public TairFuture<Result<Map<Object, ResultCode>>> call() {
                return tairAsync.prefixPuts(namespace, pkey, keyValuePacks);
            }
        });
    }

    /**
     * Emits one Result<DataEntry> for the single pkey/skey pair and then completes.
     */
    @Override
    public Publisher<Result<DataEntry>> prefixGet(final int namespace, final Serializable pkey, final Serializable skey) {
        return new TairPublisher<>(new Function<TairFuture<Result<DataEntry>>>() {
            @Override
            public TairFuture<Result<DataEntry>> call() {
                return tairAsync.prefixGet(namespace, pkey, skey);
            }
        });
    }

    /**
     * The per-skey map arrives as a single onNext for the whole batch, not one item per key, so
     * the subscriber sees every entry at once.
     */
    @Override
    public Publisher<Result<Map<Object, Result<DataEntry>>>> prefixGets(final int namespace, final Serializable pkey, final List<? extends Serializable> skeys) {
        return new TairPublisher<>(new Function<TairFuture<Result<Map<Object, Result<DataEntry>>>>>() {
            @Override
            public TairFuture<Result<Map<Object, Result<DataEntry>>>> call() {
                return tairAsync.prefixGets(namespace, pkey, skeys);
            }
        });
    }

    /**
     * Its shape is identical to prefixGets, but it forwards to the async simplePrefixGets instead.
     */
    @Override
    public Publisher<Result<Map<Object, Result<DataEntry>>>> simplePrefixGets(final int namespace, final Serializable pkey, final List<? extends Serializable> skeys) {
        return new TairPublisher<>(new Function<TairFuture<Result<Map<Object, Result<DataEntry>>>>>() {
            @Override
            public TairFuture<Result<Map<Object, Result<DataEntry>>>> call() {
                return tairAsync.simplePrefixGets(namespace, pkey, skeys);
            }
        });
    }

    /**
     * Emits one ResultCode for the single skey under pkey.
     */
    @Override
    public Publisher<ResultCode> prefixDelete(final int namespace, final Serializable pkey, final Serializable skey) {
        return new TairPublisher<>(new Function<TairFuture<ResultCode>>() {
            @Override
            public TairFuture<ResultCode> call() {
                return tairAsync.prefixDelete(namespace, pkey, skey);
            }
        });
    }

    /**
     * An empty skeys list is passed through as it is; this layer does not short-circuit it.
     */
    @Override
    public Publisher<Result<Map<Object, ResultCode>>> prefixDeletes(final int namespace, final Serializable pkey, final List<? extends Serializable> skeys) {
        return new TairPublisher<>(new Function<TairFuture<Result<Map<Object, ResultCode>>>>() {
            @Override
            public TairFuture<Result<Map<Object, ResultCode>>> call() {
                return tairAsync.prefixDeletes(namespace, pkey, skeys);
            }
        });
    }

    /**
     * count, version and expireTime are in the same positions as in prefixPut, after both keys.
     */
    @Override
    public Publisher<ResultCode> prefixSetCount(final int namespace, final Serializable pkey, final Serializable skey, final int count, final int version, final int expireTime) {
        return new TairPublisher<>(new Function<TairFuture<ResultCode>>() {
            @Override
            public TairFuture<ResultCode> call() {
                return tairAsync.prefixSetCount(namespace, pkey, skey, count, version, expireTime);
            }
        });
    }

    /**
     * The KeyCountPack list is forwarded by reference when the request fires, and the per-key
     * codes return in one map.
     */
    @Override
    public Publisher<Result<Map<Object, ResultCode>>> prefixSetCounts(final int namespace, final Serializable pkey, final List<KeyCountPack> keyCountPacks) {
        return new TairPublisher<>(new Function<TairFuture<Result<Map<Object, ResultCode>>>>() {
            @Override
            public TairFuture<Result<Map<Object, ResultCode>>> call() {
                return tairAsync.prefixSetCounts(namespace, pkey, keyCountPacks);
            }
        });
    }

    /**
     * Takes eight arguments, the seven of incr plus skey after pkey, all forwarded in order.
     */
    @Override
    public Publisher<Result<Integer>> prefixIncr(final int namespace, final Serializable pkey, final Serializable skey, final int value, final int defaultValue, final int expireTime, final int lowBound, final int upperBound) {
        return new TairPublisher<>(new Function<TairFuture<Result<Integer>>>() {
            @Override
            public TairFuture<Result<Integer>> call() {
                return tairAsync.prefixIncr(namespace, pkey, skey, value, defaultValue, expireTime, lowBound, upperBound);
            }
        });
    }

    /**
     * A single lowBound and upperBound pair is forwarded together with the whole CounterPack list.
     */
    @Override
    public Publisher<Result<Map<Object, Result<Integer>>>> prefixIncrs(final int namespace, final Serializable pkey, final List<CounterPack> packList, final int lowBound, final int upperBound) {
        return new TairPublisher<>(new Function<TairFuture<Result<Map<Object, Result<Integer>>>>>() {
            @Override
            public TairFuture<Result<Map<Object, Result<Integer>>>> call() {
                return tairAsync.prefixIncrs(namespace, pkey, packList, lowBound, upperBound);
            }
        });
    }

    /**
     * Mirrors prefixIncr argument for argument and forwards to the async prefixDecr.
     */
    @Override
    public Publisher<Result<Integer>> prefixDecr(final int namespace, final Serializable pkey, final Serializable skey, final int value, final int defaultValue, final int expireTime, final int lowBound, final int upperBound) {
        return new TairPublisher<>(new Function<TairFuture<Result<Integer>>>() {
            @Override
            public TairFuture<Result<Integer>> call() {
                return tairAsync.prefixDecr(namespace, pkey, skey, value, defaultValue, expireTime, lowBound, upperBound);
            }
        });
    }

    /**
     * Mirrors prefixIncrs and forwards to the async prefixDecrs with the same single bound pair.
     */
    @Override
    public Publisher<Result<Map<Object, Result<Integer>>>> prefixDecrs(final int namespace, final Serializable pkey, final List<CounterPack> packList, final int lowBound, final int upperBound) {
        return new TairPublisher<>(new Function<TairFuture<Result<Map<Object, Result<Integer>>>>>() {
            @Override
            public TairFuture<Result<Map<Object, Result<Integer>>>> call() {
                return tairAsync.prefixDecrs(namespace, pkey, packList, lowBound, upperBound);
            }
        });
    }

    /**
     * Unlike the prefix batch methods, keys is bounded only by Object, not Serializable. The
     * resulting list is emitted as one item.
     */
    @Override
    public Publisher<Result<List<DataEntry>>> mget(final int namespace, final List<? extends Object> keys) {
        return new TairPublisher<>(new Function<TairFuture<Result<List<DataEntry>>>>() {
            @Override
            public TairFuture<Result<List<DataEntry>>> call() {
                return tairAsync.mget(namespace, keys);
            }
        });
    }

    /**
     * The declared result is one ResultCode for the whole batch, not a per-key map.
     */
    @Override
    public Publisher<ResultCode> mdelete(final int namespace, final List<? extends Object> keys) {
        return new TairPublisher<>(new Function<TairFuture<ResultCode>>() {
            @Override
            public TairFuture<ResultCode> call() {
                return tairAsync.mdelete(namespace, keys);
            }
        });
    }

    /**
     * callMode is forwarded unchanged. Whatever it selects, the publisher signals only when the
     * listener on the returned future fires.
     */
    @Override
    public Publisher<ResultCode> invalid(final int namespace, final Serializable key, final CallMode callMode) {
        return new TairPublisher<>(new Function<TairFuture<ResultCode>>() {
            @Override
            public TairFuture<ResultCode> call() {
                return tairAsync.invalid(namespace, key, callMode);
            }
        });
    }

    /**
     * Unlike invalid and prefixInvalids, it takes no CallMode argument.
     */
    @Override
    public Publisher<ResultCode> minvalid(final int namespace, final List<? extends Object> keys) {
        return new TairPublisher<>(new Function<TairFuture<ResultCode>>() {
            @Override
            public TairFuture<ResultCode> call() {
                return tairAsync.minvalid(namespace, keys);
            }
        });
    }

    /**
     * Returns per-skey codes in one map and passes callMode through, as invalid does.
     */
    @Override
    public Publisher<Result<Map<Object, ResultCode>>> prefixInvalids(final int namespace, final Serializable pkey, final List<? extends Serializable> skeys, final CallMode callMode) {
        return new TairPublisher<>(new Function<TairFuture<Result<Map<Object, ResultCode>>>>() {
            @Override
            public TairFuture<Result<Map<Object, ResultCode>>> call() {
                return tairAsync.prefixInvalids(namespace, pkey, skeys, callMode);
            }
        });
    }

    /**
     * Emits a single ResultCode for the hide of one key.
     */
    @Override
    public Publisher<ResultCode> hide(final int namespace, final Serializable key) {
        return new TairPublisher<>(new Function<TairFuture<ResultCode>>() {
            @Override
            public TairFuture<ResultCode> call() {
                return tairAsync.hide(namespace, key);
            }
        });
    }

    /**
     * Has the same result shape as get, a single Result<DataEntry>, but is routed to the async
     * getHidden.
     */
    @Override
    public Publisher<Result<DataEntry>> getHidden(final int namespace, final Serializable key) {
        return new TairPublisher<>(new Function<TairFuture<Result<DataEntry>>>() {
            @Override
            public TairFuture<Result<DataEntry>> call() {
                return tairAsync.getHidden(namespace, key);
            }
        });
    }

    /**
     * Takes the prefix form of hide, with separate pkey and skey.
     */
    @Override
    public Publisher<ResultCode> prefixHide(final int namespace, final Serializable pkey, final Serializable skey) {
        return new TairPublisher<>(new Function<TairFuture<ResultCode>>() {
            @Override
            public TairFuture<ResultCode> call() {
                return tairAsync.prefixHide(namespace, pkey, skey);
            }
        });
    }

    /**
     * Has the same result shape as prefixGet but is routed to the async prefixGetHidden.
     */
    @Override
    public Publisher<Result<DataEntry>> prefixGetHidden(final int namespace, final Serializable pkey, final Serializable skey) {
        return new TairPublisher<>(new Function<TairFuture<Result<DataEntry>>>() {
            @Override
            public TairFuture<Result<DataEntry>> call() {
                return tairAsync.prefixGetHidden(namespace, pkey, skey);
            }
        });
    }

    /**
     * Batch hide under one pkey; the codes for all skeys arrive together in one map.
     */
    @Override
    public Publisher<Result<Map<Object, ResultCode>>> prefixHides(final int namespace, final Serializable pkey, final List<? extends Serializable> skeys) {
        return new TairPublisher<>(new Function<TairFuture<Result<Map<Object, ResultCode>>>>() {
            @Override
            public TairFuture<Result<Map<Object, ResultCode>>> call() {
                return tairAsync.prefixHides(namespace, pkey, skeys);
            }
        });
    }

    /**
     * Like prefixGets, the whole batch is delivered as one map in a single onNext.
     */
    @Override
    public Publisher<Result<Map<Object, Result<DataEntry>>>> prefixGetHiddens(final int namespace, final Serializable pkey, final List<? extends Serializable> skeys) {
        return new TairPublisher<>(new Function<TairFuture<Result<Map<Object, Result<DataEntry>>>>>() {
            @Override
            public TairFuture<Result<Map<Object, Result<DataEntry>>>> call() {
                return tairAsync.prefixGetHiddens(namespace, pkey, skeys);
            }
        });
    }

    /**
     * Has the same signature and result shape as hide but forwards to the async hideByProxy.
     */
    @Override
    public Publisher<ResultCode> hideByProxy(final int namespace, final Serializable key) {
        return new TairPublisher<>(new Function<TairFuture<ResultCode>>() {
            @Override
            public TairFuture<ResultCode> call() {
                return tairAsync.hideByProxy(namespace, key);
            }
        });
    }

    /**
     * Unlike prefixHides, it also takes a CallMode, which it forwards as the last argument.
     */
    @Override
    public Publisher<Result<Map<Object, ResultCode>>> prefixHidesByProxy(final int namespace, final Serializable pkey, final List<? extends Serializable> skeys, final CallMode callMode) {
        return new TairPublisher<>(new Function<TairFuture<Result<Map<Object, ResultCode>>>>() {
            @Override
            public TairFuture<Result<Map<Object, ResultCode>>> call() {
                return tairAsync.prefixHidesByProxy(namespace, pkey, skeys, callMode);
            }
        });
    }
}
