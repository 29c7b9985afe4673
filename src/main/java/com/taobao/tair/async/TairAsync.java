/*
 * Declares the non-blocking client calls; each returns a TairFuture that the caller either blocks
 * on with get() or watches through addListener. The calls come in groups: single-key operations,
 * prefix operations that address an entry by a primary key pkey and a secondary key skey, and
 * batch forms that take a list and answer with one Result holding an entry per key. Calls that
 * only change data give a ResultCode, reads give a Result carrying a DataEntry, and counter calls
 * a Result carrying an Integer.
 */
package com.taobao.tair.async;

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

/**
 * The asynchronous API: each call returns at once with a future of its result.
 */
public interface TairAsync {
    /**
     * The future yields only a code, so the outcome of a put is read from the ResultCode.
     */
    TairFuture<ResultCode> put(int namespace, Serializable key, Serializable value, int version, int expireTime);

    /**
     * The stored object is reached as result.getValue().getValue(): the Result holds the
     * DataEntry, the entry holds the value.
     */
    TairFuture<Result<DataEntry>> get(int namespace, Serializable key);

    TairFuture<ResultCode> delete(int namespace, Serializable key);

    TairFuture<ResultCode> setCount(int namespace, Serializable key, int count, int version, int expireTime);

    TairFuture<Result<Integer>> incr(int namespace, Serializable key, int value, int defaultValue, int expireTime, int lowBound, int upperBound);

    TairFuture<Result<Integer>> decr(int namespace, Serializable key, int value, int defaultValue, int expireTime, int lowBound, int upperBound);

    TairFuture<ResultCode> prefixPut(int namespace, Serializable pkey, Serializable skey, Serializable value, int version, int expireTime);

    /**
     * Per-key outcomes come back in a map keyed by Object, wrapped in a Result that carries its
     * own code as well.
     */
    TairFuture<Result<Map<Object, ResultCode>>> prefixPuts(int namespace, Serializable pkey, List<KeyValuePack> keyValuePacks);

    TairFuture<Result<DataEntry>> prefixGet(int namespace, Serializable pkey, Serializable skey);

    /**
     * Each map value is a full Result, so every entry has its own code next to its DataEntry.
     */
    TairFuture<Result<Map<Object, Result<DataEntry>>>> prefixGets(int namespace, Serializable pkey, List<? extends Serializable> skeys);

    TairFuture<Result<Map<Object, Result<DataEntry>>>> simplePrefixGets(int namespace, Serializable pkey, List<? extends Serializable> skeys);

    TairFuture<ResultCode> prefixDelete(int namespace, Serializable pkey, Serializable skey);

    TairFuture<Result<Map<Object, ResultCode>>> prefixDeletes(int namespace, Serializable pkey, List<? extends Serializable> skeys);

    TairFuture<ResultCode> prefixSetCount(int namespace, Serializable pkey, Serializable skey, int count, int version, int expireTime);

    TairFuture<Result<Map<Object, ResultCode>>> prefixSetCounts(int namespace, Serializable pkey, List<KeyCountPack> keyCountPacks);

    TairFuture<Result<Integer>> prefixIncr(int namespace, Serializable pkey, Serializable skey, int value, int defaultValue, int expireTime, int lowBound, int upperBound);

    /**
     * Each CounterPack brings its own delta, start value and expire time, while lowBound and
     * upperBound are shared by the whole batch.
     */
    TairFuture<Result<Map<Object, Result<Integer>>>> prefixIncrs(int namespace, Serializable pkey, List<CounterPack> packList, int lowBound, int upperBound);

    TairFuture<Result<Integer>> prefixDecr(int namespace, Serializable pkey, Serializable skey, int value, int defaultValue, int expireTime, int lowBound, int upperBound);

    TairFuture<Result<Map<Object, Result<Integer>>>> prefixDecrs(int namespace, Serializable pkey, List<CounterPack> packList, int lowBound, int upperBound);

    /**
     * mget answers with a list of entries inside one Result, not with a map keyed by Object.
     */
    TairFuture<Result<List<DataEntry>>> mget(int namespace, List<? extends Object> keys);

    TairFuture<ResultCode> mdelete(int namespace, List<? extends Object> keys);

    /**
     * Of the invalid and hide calls, only invalid, prefixInvalids and prefixHidesByProxy take a
     * CallMode; minvalid and hideByProxy do not.
     */
    TairFuture<ResultCode> invalid(int namespace, Serializable key, CallMode callMode);

    TairFuture<ResultCode> minvalid(int namespace, List<? extends Object> keys);

    TairFuture<Result<Map<Object, ResultCode>>> prefixInvalids(int namespace, Serializable pkey, List<? extends Serializable> skeys, CallMode callMode);

    TairFuture<ResultCode> hide(int namespace, Serializable key);

    TairFuture<Result<DataEntry>> getHidden(int namespace, Serializable key);

    TairFuture<ResultCode> prefixHide(int namespace, Serializable pkey, Serializable skey);

    TairFuture<Result<DataEntry>> prefixGetHidden(int namespace, Serializable pkey, Serializable skey);

    TairFuture<Result<Map<Object, ResultCode>>> prefixHides(int namespace, Serializable pkey, List<? extends Serializable> skeys);

    TairFuture<Result<Map<Object, Result<DataEntry>>>> prefixGetHiddens(int namespace, Serializable pkey, List<? extends Serializable> skeys);

    TairFuture<ResultCode> hideByProxy(int namespace, Serializable key);

    TairFuture<Result<Map<Object, ResultCode>>> prefixHidesByProxy(int namespace, Serializable pkey, List<? extends Serializable> skeys, CallMode callMode);

    /**
     * batchPut answers with one code for all records; version and expire are set per record in
     * each KeyValuePack.
     */
    TairFuture<ResultCode> batchPut(int namespace, List<KeyValuePack> kvRecords);
}
