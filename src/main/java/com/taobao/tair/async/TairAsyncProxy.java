/*
 * Asynchronous client facade. Each operation builds the matching operation object as an inner
 * instance of one TairAsyncImp, calls process() and hands back its future. Most single-key prefix
 * calls combine pkey and skey into a MixedKey with the manager's transcoder and reuse the
 * plain-key method, while batch prefix calls go to dedicated operation classes. Decrements are
 * sent as increments of the negated amount, with a trailing flag of 1 instead of 0 on the counter
 * operations.
 */
package com.taobao.tair.async;

import com.taobao.tair.CallMode;
import com.taobao.tair.DataEntry;
import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.etc.CounterPack;
import com.taobao.tair.etc.KeyCountPack;
import com.taobao.tair.etc.KeyValuePack;
import com.taobao.tair.etc.MixedKey;
import com.taobao.tair.impl.DefaultTairManager;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TairAsyncProxy implements TairAsync {
	/**
	 * Holds the manager passed to the constructor; its tm field supplies the transcoder and header
	 * check used below.
	 */
	final TairAsyncImp tairAsyncImp;

	public TairAsyncProxy(DefaultTairManager tm) {
		this.tairAsyncImp = new TairAsyncImp(tm);
	}

	@Override
	public TairFuture<ResultCode> put(int namespace, Serializable key,
			Serializable value, int version, int expireTime) {
		// The future's value is a bare ResultCode rather than a Result wrapper, so callers inspect
		// the code directly.
		return tairAsyncImp.new PutOps(namespace, key, value, version,
				expireTime).process();
	}

	@Override
	public TairFuture<Result<DataEntry>> get(int namespace, Serializable key) {
		// Unlike put, the future carries a Result wrapping the DataEntry, so both the code and the
		// value come back together.
		return tairAsyncImp.new GetOps(namespace, key).process();
	}

	@Override
	public TairFuture<ResultCode> delete(int namespace, Serializable key) {
		return tairAsyncImp.new DeleteOps(namespace, key).process();
	}

	@Override
	public TairFuture<ResultCode> setCount(int namespace, Serializable key,
			int count, int version, int expireTime) {
		return tairAsyncImp.new SetCountOps(namespace, key, count, version,
				expireTime).process();
	}

	@Override
	public TairFuture<Result<Integer>> incr(int namespace, Serializable key,
			int value, int defaultValue, int expireTime, int lowBound,
			int upperBound) {
		// The trailing 0 goes with the unchanged value; decr below sends the negated value with 1
		// instead.
		return tairAsyncImp.new AddCountOps(namespace, key, value, defaultValue,
				expireTime, lowBound, upperBound, 0).process();
	}

	@Override
	public TairFuture<Result<Integer>> decr(int namespace, Serializable key,
			int value, int defaultValue, int expireTime, int lowBound,
			int upperBound) {
		// The value is negated before sending, so decr by 5 becomes an AddCountOps delta of -5
		// with flag 1; in Java int arithmetic -Integer.MIN_VALUE is still Integer.MIN_VALUE.
		return tairAsyncImp.new AddCountOps(namespace, key, -value, defaultValue,
				expireTime, lowBound, upperBound, 1).process();
	}

	@Override
	public TairFuture<ResultCode> prefixPut(int namespace, Serializable pkey,
			Serializable skey, Serializable value, int version, int expireTime) {
		// MixedKey ties pkey and skey together using the manager's transcoder, so the plain put
		// path sends the combined key unchanged.
		MixedKey key = new MixedKey(this.tairAsyncImp.tm.getTranscoder(), pkey,
				skey);
		return this.put(namespace, key, value, version, expireTime);
	}

	@Override
	public TairFuture<Result<Map<Object, ResultCode>>> prefixPuts(
			int namespace, Serializable pkey, List<KeyValuePack> keyValuePacks) {
		// Batch variant: all pairs under one pkey go into a single operation, and the future maps
		// each key to its own ResultCode.
		return tairAsyncImp.new PrefixPutsOps(namespace, pkey, keyValuePacks)
				.process();
	}

	@Override
	public TairFuture<Result<DataEntry>> prefixGet(int namespace,
			Serializable pkey, Serializable skey) {
		MixedKey key = new MixedKey(this.tairAsyncImp.tm.getTranscoder(), pkey,
				skey);
		return this.get(namespace, key);
	}

	@Override
	public TairFuture<Result<Map<Object, Result<DataEntry>>>> prefixGets(
			int namespace, Serializable pkey, List<? extends Serializable> skeys) {
		// The simple operation needs both the global static switch and tm.isHeader(); if either is
		// false the normal operation is used. Both return a map from key to Result<DataEntry>, so
		// callers see the same shape either way.
		if (DefaultTairManager.getFastPrefixGet()
				&& this.tairAsyncImp.tm.isHeader()) {
			return tairAsyncImp.new SimplePrefixGetsOps(namespace, pkey, skeys)
					.process();
		}

		return tairAsyncImp.new PrefixGetsNormalOps(namespace, pkey, skeys)
				.process();
	}

	@Override
	public TairFuture<Result<Map<Object, Result<DataEntry>>>> simplePrefixGets(
			int namespace, Serializable pkey, List<? extends Serializable> skeys) {
		// Always takes the simple operation, without the switch and header checks that prefixGets
		// applies.
		return tairAsyncImp.new SimplePrefixGetsOps(namespace, pkey, skeys)
				.process();
	};

	@Override
	public TairFuture<ResultCode> prefixDelete(int namespace, Serializable pkey,
			Serializable skey) {
		MixedKey key = new MixedKey(this.tairAsyncImp.tm.getTranscoder(), pkey,
				skey);
		// Same MixedKey route as prefixPut, reusing the plain delete.
		return this.delete(namespace, key);
	}

	@Override
	public TairFuture<Result<Map<Object, ResultCode>>> prefixDeletes(
			int namespace, Serializable pkey, List<? extends Serializable> skeys) {
		// Each skey gets its own ResultCode in the returned map, so partial failures stay visible
		// per key.
		return tairAsyncImp.new PrefixDeletesOps(namespace, pkey, skeys)
				.process();
	}

	@Override
	public TairFuture<ResultCode> prefixSetCount(int namespace,
			Serializable pkey, Serializable skey, int count, int version,
			int expireTime) {
		MixedKey key = new MixedKey(this.tairAsyncImp.tm.getTranscoder(), pkey,
				skey);
		// Same MixedKey route as prefixPut, reusing setCount with its version and expiry.
		return this.setCount(namespace, key, count, version, expireTime);
	}

	@Override
	public TairFuture<Result<Map<Object, ResultCode>>> prefixSetCounts(
			int namespace, Serializable pkey, List<KeyCountPack> keyCountPacks) {
		return tairAsyncImp.new PrefixSetCountsOps(namespace, pkey,
				keyCountPacks).process();
	}

	@Override
	public TairFuture<Result<Integer>> prefixIncr(int namespace,
			Serializable pkey, Serializable skey, int value, int defaultValue,
			int expireTime, int lowBound, int upperBound) {
		MixedKey key = new MixedKey(this.tairAsyncImp.tm.getTranscoder(), pkey,
				skey);
		// Delegates to incr, so the delta and the flag 0 are the same as for a plain key.
		return this.incr(namespace, key, value, defaultValue, expireTime,
				lowBound, upperBound);
	}

	@Override
	public TairFuture<Result<Map<Object, Result<Integer>>>> prefixIncrs(
			int namespace, Serializable pkey, List<CounterPack> packList,
			int lowBound, int upperBound) {
		// lowBound and upperBound apply to the whole batch, while each CounterPack carries its own
		// count, initial value and expiry.
		return tairAsyncImp.new PrefixAddCountOps(namespace, pkey, packList,
				lowBound, upperBound, 0).process();
	}

	@Override
	public TairFuture<Result<Integer>> prefixDecr(int namespace,
			Serializable pkey, Serializable skey, int value,
			int defaultValue, int expireTime, int lowBound, int upperBound) {
		MixedKey key = new MixedKey(this.tairAsyncImp.tm.getTranscoder(), pkey,
				skey);
		// Delegates to decr, which does the negation, so the value passed here stays positive.
		return this.decr(namespace, key, value, defaultValue, expireTime,
				lowBound, upperBound);
	}

	@Override
	public TairFuture<Result<Map<Object, Result<Integer>>>> prefixDecrs(int namespace,
			Serializable pkey, List<CounterPack> packList, int lowBound,
			int upperBound) {
		// A fresh list is built so the caller's packs keep their original counts. Each copy
		// negates only the count: a pack with count 4 goes out as -4, with its key, initial value
		// and expiry unchanged.
		List<CounterPack> list = new LinkedList<CounterPack>();
		for(CounterPack cp : packList) {
			list.add(new CounterPack(cp.getKey(), -cp.getCount(), cp.getInitValue(), cp.getExpire()));
		};
		return tairAsyncImp.new PrefixAddCountOps(namespace, pkey, list,
				lowBound, upperBound, 1).process();
	}

	@Override
	public TairFuture<Result<List<DataEntry>>> mget(int namespace,
			List<? extends Object> keys) {
		// Keys go through as given; the future holds a list of DataEntry rather than a per-key
		// map.
		return tairAsyncImp.new MgetOps(namespace, keys).process();

	}

	@Override
	public TairFuture<ResultCode> mdelete(int namespace,
			List<? extends Object> keys) {
		return tairAsyncImp.new MdeleteOps(namespace, keys).process();
	}

	@Override
	public TairFuture<ResultCode> invalid(int namespace, Serializable key,
			CallMode callMode) {
		// callMode is passed straight through to the operation.
		return tairAsyncImp.new InvalidOps(namespace, key, callMode).process();
	}

	@Override
	public TairFuture<ResultCode> minvalid(int namespace,
			List<? extends Object> keys) {
		return tairAsyncImp.new MinvalidOps(namespace, keys).process();
	}

	@Override
	public TairFuture<Result<Map<Object, ResultCode>>> prefixInvalids(
			int namespace, Serializable pkey, List<? extends Serializable> skeys,
			CallMode callMode) {
		return tairAsyncImp.new PrefixInvalidsOps(namespace, pkey, skeys,
				callMode).process();
	};

	@Override
	public TairFuture<ResultCode> hide(int namespace, Serializable key) {
		return tairAsyncImp.new HideOps(namespace, key).process();
	}

	@Override
	public TairFuture<Result<DataEntry>> getHidden(int namespace,
			Serializable key) {
		return tairAsyncImp.new GetHiddenOps(namespace, key).process();
	}

	@Override
	public TairFuture<ResultCode> prefixHide(int namespace, Serializable pkey,
			Serializable skey) {
		MixedKey key = new MixedKey(this.tairAsyncImp.tm.getTranscoder(), pkey,
				skey);
		return this.hide(namespace, key);
	}

	@Override
	public TairFuture<Result<DataEntry>> prefixGetHidden(int namespace,
			Serializable pkey, Serializable skey) {
		// Unlike prefixHide, this passes pkey and skey to a dedicated operation rather than
		// building a MixedKey here.
		return tairAsyncImp.new PrefixGetHiddenOps(namespace, pkey, skey)
				.process();
	}

	@Override
	public TairFuture<Result<Map<Object, ResultCode>>> prefixHides(
			int namespace, Serializable pkey, List<? extends Serializable> skeys) {
		return tairAsyncImp.new PrefixHidesOps(namespace, pkey, skeys).process();
	}

	@Override
	public TairFuture<Result<Map<Object, Result<DataEntry>>>> prefixGetHiddens(
			int namespace, Serializable pkey, List<? extends Serializable> skeys) {
		return tairAsyncImp.new PrefixGetHiddensOps(namespace, pkey, skeys)
				.process();
	}

	@Override
	public TairFuture<ResultCode> hideByProxy(int namespace, Serializable key) {
		return tairAsyncImp.new HideByProxyOps(namespace, key).process();
	}
	
	@Override
	public TairFuture<Result<Map<Object, ResultCode>>> prefixHidesByProxy(
			int namespace, Serializable pkey, List<? extends Serializable> skeys,
			CallMode callMode) {
		// callMode is forwarded with the skeys, and each skey gets its own ResultCode in the map.
		return tairAsyncImp.new PrefixHidesByProxyOps(namespace , pkey , skeys , callMode).process();
	}
	
	@Override
	public TairFuture<ResultCode> batchPut(int namespace,
			List<KeyValuePack> kvRecords) {
		// All records go in one operation and the future holds a single ResultCode for the whole
		// batch.
		return tairAsyncImp.new BatchPutOps(namespace, kvRecords).process();
	}
}
