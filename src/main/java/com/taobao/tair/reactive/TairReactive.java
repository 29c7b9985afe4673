/*
 * Declares the asynchronous key-value operations: reads, writes, counters, hides and
 * invalidations, each with prefix forms that address a secondary key under a primary key. Every
 * method takes the namespace first. Single-key calls emit a ResultCode or a Result. The batch
 * prefix calls emit one Result wrapping a map that holds a code or result per key.
 */
package com.taobao.tair.reactive;

import com.taobao.tair.CallMode;
import com.taobao.tair.DataEntry;
import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.etc.CounterPack;
import com.taobao.tair.etc.KeyCountPack;
import com.taobao.tair.etc.KeyValuePack;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.reactivestreams.Publisher;

/**
 * The Reactive Streams API: each call returns a publisher that makes the call when requested and
 * emits its result once.
 */
public interface TairReactive {
    /**
     * A write emits only a ResultCode. Nothing is sent until the subscriber requests.
     */
    Publisher<ResultCode> put(int namespace, Serializable key, Serializable value, int version, int expireTime);

    Publisher<Result<DataEntry>> get(int namespace, Serializable key);

    Publisher<ResultCode> delete(int namespace, Serializable key);

    /**
     * Like put, but count is an int counter value rather than a Serializable value.
     */
    Publisher<ResultCode> setCount(int namespace, Serializable key, int count, int version, int expireTime);

    /**
     * incr and decr take the same parameters, including one lowBound and upperBound pair; the
     * emitted Result carries an Integer.
     */
    Publisher<Result<Integer>> incr(int namespace, Serializable key, int value, int defaultValue, int expireTime, int lowBound, int upperBound);

    Publisher<Result<Integer>> decr(int namespace, Serializable key, int value, int defaultValue, int expireTime, int lowBound, int upperBound);

    /**
     * The single prefix calls take one skey and emit one code or Result; their plural forms take a
     * list and emit a map.
     */
    Publisher<ResultCode> prefixPut(int namespace, Serializable pkey, Serializable skey, Serializable value, int version, int expireTime);

    /**
     * The outer Result covers the whole batch, while the map holds a separate ResultCode for each
     * entry.
     */
    Publisher<Result<Map<Object, ResultCode>>> prefixPuts(int namespace, Serializable pkey, List<KeyValuePack> keyValuePacks);

    Publisher<Result<DataEntry>> prefixGet(int namespace, Serializable pkey, Serializable skey);

    /**
     * Same signature and result type as simplePrefixGets, so a caller can switch between the two
     * without other changes.
     */
    Publisher<Result<Map<Object, Result<DataEntry>>>> prefixGets(int namespace, Serializable pkey, List<? extends Serializable> skeys);

    Publisher<Result<Map<Object, Result<DataEntry>>>> simplePrefixGets(int namespace, Serializable pkey, List<? extends Serializable> skeys);

    Publisher<ResultCode> prefixDelete(int namespace, Serializable pkey, Serializable skey);

    Publisher<Result<Map<Object, ResultCode>>> prefixDeletes(int namespace, Serializable pkey, List<? extends Serializable> skeys);

    Publisher<ResultCode> prefixSetCount(int namespace, Serializable pkey, Serializable skey, int count, int version, int expireTime);

    Publisher<Result<Map<Object, ResultCode>>> prefixSetCounts(int namespace, Serializable pkey, List<KeyCountPack> keyCountPacks);

    Publisher<Result<Integer>> prefixIncr(int namespace, Serializable pkey, Serializable skey, int value, int defaultValue, int expireTime, int lowBound, int upperBound);

    /**
     * A single lowBound and upperBound pair covers every CounterPack in packList. prefixIncr
     * instead takes its bounds alongside one value.
     */
    Publisher<Result<Map<Object, Result<Integer>>>> prefixIncrs(int namespace, Serializable pkey, List<CounterPack> packList, int lowBound, int upperBound);

    Publisher<Result<Integer>> prefixDecr(int namespace, Serializable pkey, Serializable skey, int value, int defaultValue, int expireTime, int lowBound, int upperBound);

    Publisher<Result<Map<Object, Result<Integer>>>> prefixDecrs(int namespace, Serializable pkey, List<CounterPack> packList, int lowBound, int upperBound);

    /**
     * mget, mdelete and minvalid take List<? extends Object>, so their keys need not be
     * Serializable at compile time.
     */
    Publisher<Result<List<DataEntry>>> mget(int namespace, List<? extends Object> keys);

    Publisher<ResultCode> mdelete(int namespace, List<? extends Object> keys);

    /**
     * invalid, prefixInvalids and prefixHidesByProxy take a CallMode; minvalid and hideByProxy
     * take none.
     */
    Publisher<ResultCode> invalid(int namespace, Serializable key, CallMode callMode);

    Publisher<ResultCode> minvalid(int namespace, List<? extends Object> keys);

    Publisher<Result<Map<Object, ResultCode>>> prefixInvalids(int namespace, Serializable pkey, List<? extends Serializable> skeys, CallMode callMode);

    /**
     * Each hide-family call here has a prefix counterpart below that takes pkey and skey.
     */
    Publisher<ResultCode> hide(int namespace, Serializable key);

    Publisher<Result<DataEntry>> getHidden(int namespace, Serializable key);

    Publisher<ResultCode> prefixHide(int namespace, Serializable pkey, Serializable skey);

    Publisher<Result<DataEntry>> prefixGetHidden(int namespace, Serializable pkey, Serializable skey);

    Publisher<Result<Map<Object, ResultCode>>> prefixHides(int namespace, Serializable pkey, List<? extends Serializable> skeys);

    Publisher<Result<Map<Object, Result<DataEntry>>>> prefixGetHiddens(int namespace, Serializable pkey, List<? extends Serializable> skeys);

    /**
     * hideByProxy takes a single key and emits one code; prefixHidesByProxy takes a list and emits
     * a map.
     */
    Publisher<ResultCode> hideByProxy(int namespace, Serializable key);

    Publisher<Result<Map<Object, ResultCode>>> prefixHidesByProxy(int namespace, Serializable pkey, List<? extends Serializable> skeys, CallMode callMode);

}
