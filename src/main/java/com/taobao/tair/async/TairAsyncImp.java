/*
 * Runs key/value store operations asynchronously: each inner operation class checks its input on
 * the caller's thread, encodes a request packet, sends it through the DefaultTairManager in tm and
 * completes its own future from a listener when the reply arrives. process() calls request() and
 * turns a TairErrorCodeException thrown while the request is being built into a failed future.
 * Reads look in the namespace's local cache first and refresh it from replies. For hot keys they
 * ask the hot-zone client before the data server and copy data-server answers back to it. Most
 * writes drop local cache entries. The invalidate and proxy-hide operations fall back to plain
 * delete or hide when no invalid server is chosen or its queue overflows.
 */
package com.taobao.tair.async;

import static com.taobao.tair.etc.TairUtil.hostToLong;

import com.taobao.eagleeye.EagleEye;
import com.taobao.tair.CallMode;
import com.taobao.tair.DataEntry;
import com.taobao.tair.LocalCacheHitCount;
import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.comm.CacheEntry;
import com.taobao.tair.comm.CacheEntry.Status;
import com.taobao.tair.comm.DataEntryLocalCache;
import com.taobao.tair.comm.HotZoneDataNotExist;
import com.taobao.tair.comm.TairClient;
import com.taobao.tair.comm.Transcoder;
import com.taobao.tair.etc.CounterPack;
import com.taobao.tair.etc.IncData;
import com.taobao.tair.etc.KeyCountPack;
import com.taobao.tair.etc.KeyValuePack;
import com.taobao.tair.etc.MixedKey;
import com.taobao.tair.etc.TairSendRequestStatus;
import com.taobao.tair.etc.TairUtil;
import com.taobao.tair.impl.DefaultTairManager;
import com.taobao.tair.impl.InvalidServer;
import com.taobao.tair.packet.BasePacket;
import com.taobao.tair.packet.MReturnPacket;
import com.taobao.tair.packet.RequestCommandCollection;
import com.taobao.tair.packet.RequestGetHiddenPacket;
import com.taobao.tair.packet.RequestGetPacket;
import com.taobao.tair.packet.RequestHideByProxyPacket;
import com.taobao.tair.packet.RequestHidePacket;
import com.taobao.tair.packet.RequestIncDecBoundedPacket;
import com.taobao.tair.packet.RequestInvalidPacket;
import com.taobao.tair.packet.RequestMPutPacket;
import com.taobao.tair.packet.RequestPrefixGetHiddensPacket;
import com.taobao.tair.packet.RequestPrefixGetsPacket;
import com.taobao.tair.packet.RequestPrefixHidesByProxyPacket;
import com.taobao.tair.packet.RequestPrefixHidesPacket;
import com.taobao.tair.packet.RequestPrefixIncDecBoundedPacket;
import com.taobao.tair.packet.RequestPrefixInvalidsPacket;
import com.taobao.tair.packet.RequestPrefixPutsPacket;
import com.taobao.tair.packet.RequestPrefixRemovesPacket;
import com.taobao.tair.packet.RequestPutPacket;
import com.taobao.tair.packet.RequestRemovePacket;
import com.taobao.tair.packet.RequestSimplePrefixGetsPacket;
import com.taobao.tair.packet.ResponseGetPacket;
import com.taobao.tair.packet.ResponseIncDecBoundedPacket;
import com.taobao.tair.packet.ResponsePrefixGetsPacket;
import com.taobao.tair.packet.ResponsePrefixIncDecBoundedPacket;
import com.taobao.tair.packet.ResponseSimplePrefixGetsPacket;
import com.taobao.tair.packet.ReturnPacket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups the asynchronous operations as inner classes, so each operation object reaches the same
 * DefaultTairManager through tm without passing it around. The constructor is package-private, so
 * instances are created from inside the package.
 */
public class TairAsyncImp {

    private final static Logger log = LoggerFactory.getLogger(TairAsyncImp.class);

    /**
     * Set once by the constructor and read by every operation class below for the transcoder,
     * timeout, routing, local cache and send calls; nothing in this class reassigns it.
     */
    DefaultTairManager tm = null;

    TairAsyncImp(DefaultTairManager tm) {
        this.tm = tm;
    }
    
    /**
     * Base of every operation. A subclass constructor passes the unmapped namespace and a pcode
     * and must assign resultFuture. Its request() override must call super.request() first,
     * because the mapped namespace it relies on is only set there. Callers start an operation with
     * process() and read the outcome from the returned future.
     */
    class BaseOps<T> {
        /**
         * Namespace exactly as the caller gave it. Operations that start another operation
         * (fallbacks, the hot-key GetOps in MgetOps, the hidden fetch in
         * sendSingleKeyRequestAsync) pass rawNs rather than namespace, because the new operation's
         * request() maps and offsets the value again; passing the mapped value would apply the
         * offset twice.
         */
        int rawNs;
        /**
         * Mapped namespace, computed in request(). It is 0 until then, so an error thrown before
         * mapping, such as CLIENT_NOT_INITED, is recorded by process() with namespace 0.
         */
        int namespace;
        /**
         * The future handed back to the caller. Each subclass constructor assigns one of the two
         * future types below, and request() or its listeners complete it with a result or an
         * exception.
         */
        TairFutureImp<T> resultFuture;

        /**
         * Numeric request code used here only as a label: process() passes it to EagleEye and the
         * futures pass it to logSelf. Several operations share a value, for example 1 for PutOps
         * and SetCountOps and 2 for GetOps and MgetOps.
         */
        int pcode;
        BaseOps(int ns, int pcode) {
            this.rawNs = ns;
            this.pcode = pcode;
        }

        /**
         * Runs request() synchronously on the caller's thread and returns resultFuture at once.
         * The future may already be complete (a local cache hit, an empty key list, a synchronous
         * error) or be completed later by a reply listener. Only TairErrorCodeException is caught;
         * any other exception, such as the UnsupportedOperationException for an unknown call mode,
         * propagates to the caller.
         */
        TairFutureImp<T> process() {
            try {
                request();
            } catch (TairErrorCodeException e) {
                // A request that failed before leaving the client still gets an EagleEye record:
                // start, send and receive are logged back to back, with the error's numeric code
                // and the mapped namespace as strings.
                EagleEye.startRpc(String.valueOf(pcode),
                        tm.getCustomGroupName());
                EagleEye.rpcClientSend();
                EagleEye.rpcClientRecv(
                        String.valueOf(e.getResultCode().getCode()),
                        5, String.valueOf(namespace));
                // The exception is stored rather than thrown, so the get() of the subclass futures
                // can turn it into a result code.
                resultFuture.setException(e);
            }
            return resultFuture;
        }
        
        /**
         * Common checks that every override runs first. The manager must be initialised; then the
         * raw namespace is mapped by preMappingNs and shifted by the namespace offset. Example: if
         * preMappingNs returns 10 and the offset is 65530, the sum 65540 exceeds 0xffff and
         * NSERROR is thrown.
         */
        void request() {
            if (!tm.isInited()) {
                throw new TairErrorCodeException(ResultCode.CLIENT_NOT_INITED);
            }

            namespace = tm.preMappingNs(rawNs);
            namespace += tm.getNamespaceOffset();

            // The mapped namespace must fit in 16 bits, 0 to 65535 inclusive; a mapping or offset
            // that makes it negative fails here as well.
            if (namespace < 0 || namespace > 0xffff) {
                throw new TairErrorCodeException(ResultCode.NSERROR);
            }
        }

        /**
         * Future for operations whose value type is a Result. Its get() does not throw: an
         * exception stored on the future is cast to TairErrorCodeException and replaced by a
         * Result that holds only the code logSelf returns. Callers therefore read failures from
         * the result code.
         */
        class TairResultFuture<T> extends TairFutureImp<T> {

            public TairResultFuture(int timeout) {
                super(timeout);
            }

            @Override
            public T get() {
                try {
                    return super.getWithException();
                } catch (Exception e) {
                    TairErrorCodeException errorCodeException = (TairErrorCodeException) e;
                    // The cast to T is unchecked; because generic types are erased, the same
                    // Result object is accepted whatever Result type the enclosing operation
                    // declares.
                    return (T) new Result<DataEntry>(errorCodeException
                            .getResultCode().logSelf(tm, namespace, String.valueOf(pcode)));
                }
            }
        }
        
        /**
         * Counterpart for operations whose value type is ResultCode: get() returns the code from
         * logSelf itself in place of a stored TairErrorCodeException.
         */
        class TairResultCodeFuture<T> extends TairFutureImp<T> {

            public TairResultCodeFuture(int timeout) {
                super(timeout);
            }

            @Override
            public T get() {
                try {
                    return super.getWithException();
                } catch (Exception e) {
                    TairErrorCodeException errorCodeException = (TairErrorCodeException) e;
                    return (T) errorCodeException.getResultCode().logSelf(tm,
                            namespace, String.valueOf(pcode));
                }
            }
        }
    }

    /**
     * Adds a version and an expire time to BaseOps for operations that write a single value. Its
     * request() runs the base checks and then caps expireTime when DefaultTairManager reports test
     * flow.
     */
    class ExOps<T> extends BaseOps<T> {
        int version;
        int expireTime;

        ExOps(int ns, int pcode, int version, int expireTime) {
            super(ns, pcode);
            this.version = version;
            this.expireTime = expireTime;
        }

        void request()
        {
            super.request();
            // In test flow, an expire time above the configured limit, or 0, is replaced by the
            // limit. Example: with a limit of 60, a caller's 0 or 3600 becomes 60, while 30 is
            // kept.
            if (DefaultTairManager.isTestFlow() && (expireTime> tm.getTestflowExpireTime() || expireTime==0)) {
                expireTime = tm.getTestflowExpireTime();
            }
        }
    }

    /**
     * Writes one key/value pair with a version and an expire time; the reply is reduced to a
     * ResultCode.
     */
    class PutOps extends ExOps<ResultCode> {

        Serializable key;
        Serializable value;

        PutOps(int ns, Serializable key, Serializable value, int version, int expireTime) {
            super(ns, 1, version, expireTime);
            this.key = key;
            this.value = value;
            resultFuture = new TairResultCodeFuture<ResultCode>(tm.getTimeout());
        }

        @Override
        void request() {
            // ExOps.request() runs first, so the mapped namespace and any test-flow cap on
            // expireTime are in place before the packet is filled.
            super.request();

            RequestPutPacket packet = new RequestPutPacket(tm.getTranscoder());
            packet.setNamespace(namespace);
            packet.setKey(this.key);
            packet.setData(value);
            // The version is narrowed to a short for the packet; a version above 32767 wraps, for
            // example 40000 becomes -25536.
            packet.setVersion((short) this.version);
            packet.setExpired(this.expireTime);

            // encode reports problems through its return value. 1, 2, 3 and 5 are mapped to the
            // result codes below and thrown synchronously; any other value lets the packet be
            // sent.
            int ec = packet.encode(0, 0);

            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 2) {
                throw new TairErrorCodeException(ResultCode.VALUETOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }
            else if (ec == 5) {
                throw new TairErrorCodeException(ResultCode.KEYORVALUEISNULL);
            }

            // Sent by key with the read flag false, as the other single-key writes in this class
            // are.
            final TairFuture<BasePacket> retCodeFuture = tm.sendAsyncRequest(
                    namespace, key, packet, false,
                    TairClient.SERVER_TYPE.DATA_SERVER);

            // The listener runs when the transport future completes, possibly on another thread;
            // once the packet is sent, it is the only place resultFuture is completed.
            retCodeFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    BasePacket packet = null;
                    try {
                        // Any exception stored on the transport future is passed to resultFuture
                        // unchanged, and nothing else is done for the failed put.
                        packet = localFuture.getWithException();
                    } catch (Exception e) {
                        // put error
                        resultFuture.setException(e);
                        return;
                    }
                    if (packet instanceof ReturnPacket) {
                        ReturnPacket returnPacket = (ReturnPacket) packet;
                        ResultCode resultCode = ResultCode.valueOf(returnPacket.getCode());
                        if (resultCode == ResultCode.SUCCESS) {
                            // The local cache entry is dropped only after the server reports
                            // SUCCESS; a failed put leaves the cached value in place.
                            tm.invalidLocalCache(namespace, key);
                        }
                        resultFuture.setResult(resultCode);
                        // The server's config version is passed to checkConfigVersion only after
                        // the caller's result has been set.
                        tm.checkConfigVersion(returnPacket.getConfigVersion());
                    } else {
                        // put error
                        log.error("can not cast " + packet.getClass() + " to ReturnPacket");
                        // A reply of another type becomes an exception carrying that packet's own
                        // result code, so the caller's get() still ends in a code.
                        resultFuture.setException(new TairErrorCodeException(
                            ResultCode.valueOf(packet.getResultCode())));
                    }
                }
            });
        }
    }

    /**
     * Sends a single-key packet and returns a future that completes with whichever reply packet
     * answers it. For a key the manager routes to the hot zone, the hot-zone client is asked
     * first. A SUCCESS or ITEM_HIDDEN there ends the request; anything else sends the same packet
     * on to the data server. For hot keys, data-server answers are then written back to the hot
     * zone asynchronously, after the caller's future is set. rawNs is used only to start a
     * GetHiddenOps.
     */
    protected TairFuture<BasePacket> sendSingleKeyRequestAsync(
            final int namespace, final Serializable key, final BasePacket packet,
            boolean isRead, TairSendRequestStatus status, final int rawNs) {
        // Own future that bridges the possible two hops. The transport futures are never returned
        // from this method, so the caller sees one completion whether one or two servers were
        // asked.
        final TairFutureImp<BasePacket> tairFutureImp = new TairFutureImp<BasePacket>(
                tm.getTimeout());
        // Decided once, before anything is sent. The data-server listener reads the same flag, so
        // write-back to the hot zone happens only for requests that went to the hot zone first.
        final boolean requestToHotZone = tm.shouldRequestToHotZone(namespace, key);
        TairClient hotZoneClient = null;
        if (requestToHotZone) {
            hotZoneClient = tm.getHotZoneClient();
        }
        final TairClient finalHotZoneClient = hotZoneClient;

        // The data-server send is wrapped in a Runnable so it can run at once for ordinary keys,
        // or later from the hot-zone listener when the hot zone cannot answer.
        final Runnable requestToDs = new Runnable() {
            public void run() {
                // isRead is passed on as given; GetOps and GetHiddenOps both pass true.
                TairFuture<BasePacket> retPacketFuture = tm.sendAsyncRequest(namespace, key, packet,  // ds
                        isRead,
                        TairClient.SERVER_TYPE.DATA_SERVER);   
                retPacketFuture.addListener(new TairFutureListener<BasePacket>() {

                    @Override
                    public void operationComplete(TairFuture<? extends BasePacket> future) {
                        TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                        BasePacket returnPacket = null;
                        try {
                            returnPacket = localFuture.getWithException();
                        } catch (Exception e) {
                            tairFutureImp.setException(e);
                            return;
                        }
                        // Hot-zone write-back applies only to ResponseGetPacket replies for hot
                        // keys. The caller's future is completed first, so the hot-zone writes
                        // that follow do not delay it.
                        if (requestToHotZone && returnPacket != null 
                                && returnPacket instanceof ResponseGetPacket) {
                            tairFutureImp.setResult(returnPacket);
                            ResponseGetPacket response = (ResponseGetPacket) returnPacket;
                            ResultCode resultCode = ResultCode.valueOf(response.getResultCode());
                            // SUCCESS and DATANOTEXSITS are both written back. dataEntry stays
                            // null when the reply's entry list is empty, and that null is what
                            // hotZonePutAsync receives.
                            if (resultCode == ResultCode.SUCCESS || resultCode == ResultCode.DATANOTEXSITS) {
                                DataEntry dataEntry = null;
                                if (response.getEntryList().size() > 0) {
                                    dataEntry = response.getEntryList().get(0);
                                }
                                tm.hotZonePutAsync(namespace, key, dataEntry, finalHotZoneClient);
                            // An entry that comes back hidden is stored in the hot zone and then
                            // hidden there as well.
                            if (dataEntry != null && dataEntry.isHidden()) {
                                    tm.hotZoneHideAsync(namespace, key, finalHotZoneClient);
                                }                               
                            } else if (resultCode == ResultCode.ITEM_HIDDEN) {
                                // A hidden key is fetched again with GetHiddenOps, whose own pass
                                // through this method can put the hidden entry into the hot zone.
                                // Its returned future is not read here; the caller has already
                                // been given the ITEM_HIDDEN reply.
                                new GetHiddenOps(rawNs, key).process();
                            }
                        } else {
                            // For ordinary keys, or a hot key whose reply is not a
                            // ResponseGetPacket, the reply is passed through as it is; a null
                            // reply is reported as CONNERROR.
                            if (returnPacket != null) {
                                tairFutureImp.setResult(returnPacket);
                            } else {
                                tairFutureImp.setException(new TairErrorCodeException(
                                    ResultCode.CONNERROR));
                            }
                        }
                    }
                });
            }
        };

        // Hot keys go to the hot-zone client first; the data server is asked only from its
        // listener.
        if (requestToHotZone) {  
            TairFuture<BasePacket> hzPacketFuture = tm.sendAsyncRequest(namespace,
                    hotZoneClient, packet,   // hotzone
                    TairClient.SERVER_TYPE.DATA_SERVER); 
            hzPacketFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    // An exception from the hot zone fails the whole request; the data server is
                    // not tried in that case.
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    BasePacket hotzoneReturnPacket = null;
                    try {
                        hotzoneReturnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        tairFutureImp.setException(e);
                        return;
                    }
                    if (hotzoneReturnPacket != null && hotzoneReturnPacket instanceof ResponseGetPacket) {
                        ResponseGetPacket response = (ResponseGetPacket) hotzoneReturnPacket;
                        ResultCode resultCode = ResultCode.valueOf(response.getResultCode());
                        if (resultCode == ResultCode.SUCCESS) {
                            DataEntry dataEntry = response.getEntryList().get(0);
                            // When checkAndSetDataEntryCacheFlag returns true for the hot-zone
                            // entry, the reply's code is rewritten to DATANOTEXSITS before it
                            // reaches the caller, and no data-server request follows.
                            if (tm.checkAndSetDataEntryCacheFlag(dataEntry)) {
                                response.setResultCode(ResultCode.DATANOTEXSITS.getCode());
                            }
                            tairFutureImp.setResult(hotzoneReturnPacket);
                        } else if (resultCode == ResultCode.ITEM_HIDDEN) {
                            // A hidden item in the hot zone is also answered from there, without
                            // asking the data server.
                            tairFutureImp.setResult(hotzoneReturnPacket);
                        } else {  // query to ds and hotzone_get to hotzone
                            // The packet object that already went to the hot zone is encoded again
                            // and reused for the data-server request.
                            packet.encode();
                            requestToDs.run();
                        }
                    } else {
                        // A reply of another type is no answer either: the data server is asked.
                        packet.encode();
                        requestToDs.run();
                    }
                }
            });
        } else {
            requestToDs.run();
        }

        // Returned before any reply arrives; the listeners above complete it.
        return tairFutureImp;
    }

    /**
     * Reads one key. A local cache hit completes the future synchronously. Otherwise the get goes
     * through sendSingleKeyRequestAsync, and the listener turns the reply into a Result and
     * refreshes the local cache from it.
     */
    class GetOps extends BaseOps<Result<DataEntry>> {
        Serializable key;

        GetOps(int namespace, Serializable key) {
            super(namespace, 2);
            this.key = key;
            resultFuture = new TairResultFuture<Result<DataEntry>>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            // Forbidden keys are rejected before the cache lookup, so a cached value is never
            // returned for them.
            if (tm.shouldForbiddenThisKey(namespace, key)) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }
            // lookup local cache
            ResultCode resultCode = ResultCode.SUCCESS;
            DataEntry resultObject = null;
            DataEntryLocalCache cache = tm.tryGetLocalCache(namespace);

            if (cache != null) {
                // readAdd counts every lookup and hitCacheAdd only the lookups that found an
                // entry, so hits divided by reads give the namespace's hit ratio; for example 10
                // reads and 7 hits is 70%.
                LocalCacheHitCount.readAdd(namespace, tm);
                CacheEntry entry = cache.get(key);
                if (entry != null) {
                    LocalCacheHitCount.hitCacheAdd(namespace, tm);
                    // Cached statuses map to result codes: NOTEXIST to DATANOTEXSITS, EXIST to
                    // SUCCESS with the cached data, ITEM_HIDDEN to ITEM_HIDDEN. An entry with any
                    // other status keeps the initial SUCCESS with a null value.
                    if (entry.status == Status.NOTEXIST) {
                        resultCode = ResultCode.DATANOTEXSITS;
                        resultObject = null;
                    } else if (entry.status == Status.EXIST) {
                        resultCode = ResultCode.SUCCESS;
                        resultObject = entry.data;
                    } else if (entry.status == Status.ITEM_HIDDEN) {
                        resultCode = ResultCode.ITEM_HIDDEN;
                        resultObject = null;
                    }

                    // A hit completes the future here and returns before any packet is built, so
                    // nothing is sent for it.
                    resultFuture.setResult(new Result(resultCode, resultObject));
                    return;
                }
            }

            RequestGetPacket packet = new RequestGetPacket(tm.getTranscoder());
            packet.setNamespace(namespace);
            packet.addKey(key);

            // For a get, only the encode results 1 and 3 stop the request; any other value lets it
            // proceed.
            int ec = packet.encode();
            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }

            TairSendRequestStatus status = new TairSendRequestStatus();
            // The read flag is true; sendSingleKeyRequestAsync may try the hot zone first and
            // hands back one packet either way.
            TairFuture<BasePacket> packetFuture = sendSingleKeyRequestAsync(namespace, key, packet,
                    true, status, rawNs);

            packetFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    BasePacket returnPacket = null;
                    try {
                        returnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        // Transport errors reach the caller's future as exceptions, and the local
                        // cache is left untouched.
                        resultFuture.setException(e);
                        return;
                    }
                    ResultCode resultCode = ResultCode.SUCCESS;
                    DataEntry resultObject = null;
                    // A reply of another type supplies only its result code, with no value, and is
                    // logged; the cache update below still runs on that code.
                    if (!(returnPacket instanceof ResponseGetPacket)) {
                        resultCode = ResultCode.valueOf(returnPacket.getResultCode());
                        log.error("failed cast " + returnPacket.getClass() + "  to "
                                + ResponseGetPacket.class);
                    } else {
                        ResponseGetPacket response = (ResponseGetPacket) returnPacket;
                        List<DataEntry> entryList = response.getEntryList();

                        resultCode = ResultCode.valueOf(response.getResultCode());
                        // Only the first entry is used. When its key is a MixedKey, the key is
                        // replaced by that MixedKey's sub key before the entry is returned.
                        if (resultCode == ResultCode.SUCCESS && entryList.size() > 0) {
                            resultObject = entryList.get(0);
                            Object resultKey = resultObject.getKey();
                            if (resultKey != null && resultKey instanceof MixedKey) {
                                MixedKey mixedKey = (MixedKey) resultKey;
                                resultObject.setKey(mixedKey.getSKey());
                            }
                        }
                        tm.checkConfigVersion(response.getConfigVersion());
                    }

                    // The caller's result is set before the cache is updated.
                    resultFuture.setResult(new Result(resultCode, resultObject));
                    
                    // The cache mirrors the server's answer. DATANOTEXSITS and DATAEXPIRED become
                    // NOTEXIST, SUCCESS stores the entry, and ITEM_HIDDEN is remembered as hidden.
                    // Any other code, such as a server error, leaves the cache as it was.
                    if (cache != null) {    
                        // update local cache
                        if (resultCode == ResultCode.DATANOTEXSITS
                                || resultCode == ResultCode.DATAEXPIRED) {
                            cache.put(key, new CacheEntry(null, Status.NOTEXIST));
                        } else if (resultCode == ResultCode.SUCCESS) {
                            cache.put(key, new CacheEntry(resultObject, Status.EXIST));
                        } else if (resultCode == ResultCode.ITEM_HIDDEN) {
                            cache.put(key, new CacheEntry(null, Status.ITEM_HIDDEN));
                        }
                    }
                }
            });
        }
    }

    /**
     * Removes one key. Once the forbidden and null checks pass, the local cache entry is dropped
     * before the packet is even built, so the cached entry is gone whether the delete then
     * succeeds or not.
     */
    class DeleteOps extends BaseOps<ResultCode> {
        Serializable key;

        DeleteOps(int namespace, Serializable key) {
            super(namespace, 3);
            this.key = key;
            resultFuture = new TairResultCodeFuture<ResultCode>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            if (tm.shouldForbiddenThisKey(namespace, key)) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }

            // A null key is reported as SERIALIZEERROR before the cache or the packet sees it.
            if (key == null) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }
                
            tm.invalidLocalCache(namespace, key);

            RequestRemovePacket packet = new RequestRemovePacket(tm.getTranscoder());
            packet.setNamespace(namespace);
            packet.addKey(key);

            int ec = packet.encode();

            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }

            TairFuture<BasePacket> packetFuture = tm.sendAsyncRequest(
                    namespace,
                    key,
                    packet,
                    false,
                    TairClient.SERVER_TYPE.DATA_SERVER);

            packetFuture
                    .addListener(new TairFutureListener<BasePacket>() {

                        @Override
                        public void operationComplete(TairFuture<? extends BasePacket> future) {
                            BasePacket returnPacket = null;
                            TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                            try {
                                returnPacket = localFuture.getWithException();
                            } catch (Exception e) {
                                resultFuture.setException(e);
                                return;
                            }
                            // A ReturnPacket's code is passed through as the result, whatever it
                            // is; any other reply becomes an exception with that packet's result
                            // code.
                            if (returnPacket != null && returnPacket instanceof ReturnPacket) {
                                resultFuture.setResult(ResultCode
                                        .valueOf(((ReturnPacket) returnPacket).getCode()));
                                tm.checkConfigVersion(returnPacket.getConfigVersion());
                            } else {
                                resultFuture.setException(new TairErrorCodeException(
                                    ResultCode.valueOf(returnPacket.getResultCode())));
                            }
                        }
                    });
        }
    }

    /**
     * Reads many keys at once. Keys are answered from the local cache where possible, hot keys
     * each through their own GetOps, and the rest are grouped into one RequestGetPacket per server
     * address. Replies arrive in any order and are collected in results until mergeResult
     * completes the future.
     */
    class MgetOps extends BaseOps<Result<List<DataEntry>>> {
        List<? extends Object> keys;
        /**
         * requestNum counts sends: one per server packet and one per hot-zone GetOps. responseNum
         * counts replies arriving on listener threads, which is why it is atomic.
         */
        int requestNum = 0;
        AtomicInteger responseNum = new AtomicInteger();
        /**
         * Overall code. It starts as SUCCESS and is set to PARTSUCC when a key is cached as
         * missing, is forbidden, or is not found by a hot-key GetOps, before mergeResult decides
         * the final value. Example: keys a, b, c with a cached as NOTEXIST and b, c found give 2
         * results for a reqKeySize of 2, so mergeResult leaves the earlier PARTSUCC.
         */
        ResultCode rc = ResultCode.SUCCESS;
        /**
         * Number of keys expected to yield an entry: cache EXIST hits, hot keys and keys placed in
         * server packets. Cache NOTEXIST hits, forbidden keys and keys with no server address are
         * not counted.
         */
        int reqKeySize;
        /**
         * Concurrent queue, because server and hot-key listeners add entries from their own
         * threads.
         */
        ConcurrentLinkedQueue<DataEntry> results = new ConcurrentLinkedQueue<DataEntry>();
        boolean processEnd = false;
        /**
         * Keys answered by the local cache, as EXIST or NOTEXIST; mergeResult skips them when it
         * writes NOTEXIST entries for missing keys.
         */
        Set<Object> keyFromLc = new HashSet<Object>();

        /**
         * Completes the future once every send has been answered and request() has finished
         * sending. Both conditions are needed, because replies can arrive while request() is still
         * looping and responseNum can briefly equal requestNum. Example: two server packets both
         * reply before processEnd is set, so the counts match but nothing happens; the final
         * mergeResult(0) in request() then completes the future.
         */
        void mergeResult(int num) {
            if (responseNum.addAndGet(num) == requestNum && processEnd) {
                // No entries at all gives DATANOTEXSITS, even if rc was PARTSUCC.
                if (results.size() == 0) {
                    rc = ResultCode.DATANOTEXSITS;
                }
                else if (results.size() != reqKeySize) { // 有key不在服务端
                    if (log.isDebugEnabled()) {
                        log.debug("mget partly success: request key size: "
                                + reqKeySize + ", get " + results.size());
                    }
                    rc = ResultCode.PARTSUCC;
                }

                // The queue's contents are copied into a new list, so the caller gets a list of
                // its own.
                List<DataEntry> listResult = new LinkedList<DataEntry>();
                listResult.addAll(results);
                resultFuture.setResult(new Result<List<DataEntry>>(rc, listResult));

                // put map data to local cache
                DataEntryLocalCache localCache = tm.tryGetLocalCache(namespace);
                if (localCache != null) {
                    Set<Object> set = new HashSet<Object>();
                    for (DataEntry entry : results) {
                        set.add(entry.getKey());
                    }
                    for (Object o : keys) {
                        if (!set.contains(o) && !keyFromLc.contains(o)) {
                            localCache.put(o, new CacheEntry(null, Status.NOTEXIST));
                        }
                    }
                }
            }
        }

        /**
         * pcode 2, the same as GetOps.
         */
        MgetOps(int namespace, List<? extends Object> keys) {
            super(namespace, 2);
            this.keys = keys;
            resultFuture = new TairResultFuture<Result<List<DataEntry>>>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            // A null or empty list completes at once with SUCCESS and no value; the size and
            // forbidden checks are not reached.
            if (keys == null || keys.isEmpty()) {
                resultFuture.setResult(new Result<List<DataEntry>>(ResultCode.SUCCESS));
                return;
            }

            // At most 1024 keys per call; 1025 throws TOO_MANY_KEYS, which process() turns into a
            // failed future.
            if (keys.size() > 1024) {
                throw new TairErrorCodeException(ResultCode.TOO_MANY_KEYS);
            }

            RequestCommandCollection rcc = new RequestCommandCollection();

            // Working copy, so removing cache hits does not change the caller's list.
            List<Object> tempKeys = new ArrayList<Object>(); //未命中缓存的key的列表

            tempKeys.addAll(keys);
            // 从local cache中获取
            DataEntryLocalCache localCache = tm.tryGetLocalCache(namespace);
            if (localCache != null) {
                // All keys are counted as reads in one call; each entry found adds one hit.
                LocalCacheHitCount.readAdd(namespace, tm, keys.size());
                Iterator<? extends Object> iter = tempKeys.iterator();
                while (iter.hasNext()) {
                    Object o = iter.next();
                    CacheEntry entry = localCache.get(o);
                    // A found entry with status ITEM_HIDDEN, or any status other than NOTEXIST and
                    // EXIST, stays in tempKeys and is fetched from the server like a miss,
                    // although it was counted as a hit.
                    if (entry != null) {
                        LocalCacheHitCount.hitCacheAdd(namespace, tm);
                        if (entry.status == Status.NOTEXIST) {
                            // A cached NOTEXIST takes the key out of the work list without adding
                            // it to reqKeySize.
                            iter.remove();
                            rc = ResultCode.PARTSUCC; // more than one key
                            keyFromLc.add(o);
                        }
                        else if (entry.status == Status.EXIST) {
                            // A cached value counts towards reqKeySize as well as towards results,
                            // so it balances out in the comparison mergeResult makes.
                            results.add(entry.data);
                            reqKeySize++;
                            iter.remove();
                            keyFromLc.add(o);
                        }
                        // ITEM_HIDDEN: not allow to get from local cache when mget
                    }
                }
            }

            int forbiddenPkeyCount = 0;

            // Each remaining key is skipped as forbidden, sent on its own as a hot key, skipped
            // for lack of an address, or added to its server's packet.
            for (Object key : tempKeys) {
                if (tm.shouldForbiddenThisKey(namespace, key)) {
                    forbiddenPkeyCount++;
                    rc = ResultCode.PARTSUCC; // more than one key
                    continue;
                }

                // 热点key单独通过GetOps获取
                if (tm.shouldRequestToHotZone(namespace, key)) {
                    // Each hot key gets a full GetOps built with rawNs, so that operation maps the
                    // namespace, checks its local cache and takes the hot-zone path itself.
                    // requestNum and reqKeySize are raised for it before the listener is added.
                    TairFutureImp<Result<DataEntry>> result = new GetOps(rawNs, (Serializable) key).process();
                    requestNum++;
                    reqKeySize++;
                    result.addListener(new TairFutureListener<Result<DataEntry>>() {

                        @Override
                        public void operationComplete(TairFuture<? extends Result<DataEntry>> localFuture) {
                            // The GetOps future's get() turns failures into a Result with a code,
                            // so an error for a hot key shows up here as a missing value and
                            // PARTSUCC rather than failing the mget.
                            Result<DataEntry> localRet = localFuture.get();
                            if (localRet.getValue() != null) {
                                results.add(localRet.getValue());
                            } else {
                                rc = ResultCode.PARTSUCC;
                            }
                            // Each hot-key reply counts as one response, whether or not it found a
                            // value.
                            mergeResult(1);
                        }
                    });
                    continue;
                }

                // In direct mode every key goes to the one configured server; otherwise the config
                // server picks one from the key as encoded by the transcoder. MdeleteOps passes
                // false as the last argument where this passes true.
                long address = tm.getServerId();
                if (!tm.isDirect()) {
                    address = tm.getConfigServer().getServer(tm.getTranscoder().encode(key, false, Transcoder.ObjectType.key), true);
                }

                // A key with address 0 is skipped without error and is not counted in reqKeySize,
                // so on its own it does not make the result partial.
                if (address == 0) {
                    continue;
                }

                // RequestCommandCollection keeps one packet per server address: the first key for
                // an address creates and registers the packet, and later keys are appended to it.
                RequestGetPacket packet = (RequestGetPacket) rcc
                        .findRequest(address);

                if (packet == null) {
                    packet = new RequestGetPacket(tm.getTranscoder());
                    packet.setNamespace(namespace);
                    packet.addKey(key);
                    rcc.addRequest(address, packet);
                } else {
                    packet.addKey(key);
                }
            }

            // Every grouped key is added to reqKeySize, and every packet is encoded before any is
            // sent. An encode failure throws here, after any hot-key GetOps have already been
            // started.
            for (BasePacket p : rcc.getRequestCommandMap().values()) {
                RequestGetPacket rp = (RequestGetPacket) p;
                reqKeySize += rp.getKeyList().size();
                int ec = rp.encode();
                if (ec == 1) {
                    log.error("key too largest: ");
                    throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
                } else if (ec == 3) {
                    log.error("serialize error: ");
                    throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
                }
            }

            // Forbidden keys are compared with the full key count, cache hits included. With 3
            // keys of which 1 came from the cache and 2 are forbidden, 2 is not 3 and nothing is
            // thrown.
            if (forbiddenPkeyCount == keys.size()) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }

            // When nothing is left to fetch, mergeResult completes the future at once. Example: 2
            // keys both cached as EXIST give 2 results for a reqKeySize of 2. 2 keys both cached
            // as NOTEXIST give 0 and 0, and mergeResult reports DATANOTEXSITS.
            if (this.results.size() == reqKeySize) { // all get from local cache
                processEnd = true;
                mergeResult(0);
                return;
            }

            for (Entry<Long, BasePacket> entry : rcc.getRequestCommandMap()
                    .entrySet()) {

                // One request per server address, sent with the read flag true; requestNum is
                // raised as each one is sent.
                TairFuture<BasePacket> retPacket = tm.sendAsyncRequest(namespace, entry.getKey(), entry.getValue(), true,
                        TairClient.SERVER_TYPE.DATA_SERVER);
                requestNum++;
                retPacket.addListener(new TairFutureListener<BasePacket>() {

                    @Override
                    public void operationComplete(TairFuture<? extends BasePacket> future) {
                        TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                        BasePacket returnPacket = null;
                        try {
                            returnPacket = localFuture.getWithException();
                        } catch (Exception e) {
                            // A failed server reply fails the whole mget; mergeResult is not
                            // called for it.
                            resultFuture.setException(e);
                            return;
                        }
                        if (returnPacket instanceof ResponseGetPacket) {
                            ResponseGetPacket resp = (ResponseGetPacket) returnPacket;
                            List<DataEntry> entryList = resp.getEntryList();
                            results.addAll(entryList);

                            // put data to local cache
                            if (localCache != null) {
                                for (DataEntry entry : entryList) {
                                    localCache.put(entry.getKey(), new CacheEntry(entry, Status.EXIST)); 
                                }
                            }
                            // This reply's config version goes straight to the config server's
                            // checkConfigVersion, not through the manager's checkConfigVersion
                            // that the other operations call.
                            tm.getConfigServer().checkConfigVersion(resp.getConfigVersion());
                        } else {
                            // A reply of another type is logged and still counted, so the mget can
                            // complete.
                            log.warn("receive wrong packet type: " + returnPacket);
                        }
                        mergeResult(1);
                    }
                });
            }

            // Marks sending as finished; the mergeResult(0) that follows completes the future if
            // every reply has already arrived.
            processEnd = true;
            mergeResult(0);
        }

    }

    /**
     * Removes many keys. Each key is dropped from the local cache and grouped by server address
     * into remove packets, and mergeResult combines the replies into one ResultCode.
     */
    class MdeleteOps extends BaseOps<ResultCode> {
        List<? extends Object> keys;
        /**
         * Codes of the typed replies, in arrival order; listeners add to it from their own
         * threads.
         */
        ConcurrentLinkedQueue<ResultCode> results = new ConcurrentLinkedQueue<ResultCode>();
        int requestNum = 0;
        AtomicInteger responseNum = new AtomicInteger();
        boolean processEnd = false;

        MdeleteOps(int namespace, List<? extends Object> keys) {
            super(namespace, 3);
            this.keys = keys;
            resultFuture = new TairResultCodeFuture<ResultCode>(tm.getTimeout());
        }

        void mergeResult(int num) {
            // Runs once all sent packets have answered and request() has finished sending. The
            // first code in the queue that is neither SUCCESS nor DATANOTEXSITS becomes the
            // result, otherwise SUCCESS. Example: SUCCESS and DATANOTEXSITS give SUCCESS; SUCCESS
            // and PARTSUCC give PARTSUCC.
            if (responseNum.addAndGet(num) == requestNum && processEnd) {
                ResultCode ret = ResultCode.SUCCESS;
                for (ResultCode resultCode : results) {
                    if (resultCode != ResultCode.SUCCESS && resultCode != ResultCode.DATANOTEXSITS) {
                        ret = resultCode;
                        break;
                    }
                }

                resultFuture.setResult(ret);
                // The local cache is cleared for all keys again when the result is SUCCESS or
                // PARTSUCC; request() has already removed them one by one.
                if (ret == ResultCode.SUCCESS || ret == ResultCode.PARTSUCC) {
                    tm.invalidLocalCache(namespace, keys);
                }
            }
        }

        @Override
        void request() {
            super.request();
            // At most 1024 keys per call.
            if (keys.size() > 1024) {
                throw new TairErrorCodeException(ResultCode.TOO_MANY_KEYS);
            }
                
            RequestCommandCollection rcc = new RequestCommandCollection();

            int forbiddenPkeyCount = 0;

            DataEntryLocalCache cache = tm.tryGetLocalCache(namespace);  

            for (Object key : keys) {
                // Every key, forbidden or not, is removed from the local cache before routing.
                if (cache != null) {
                    cache.remove(key);
                }

                if (tm.shouldForbiddenThisKey(namespace, key)) {
                    forbiddenPkeyCount++;
                    continue;
                }

                long address = tm.getServerId();
                if (!tm.isDirect()) {
                    address = tm.getConfigServer().getServer(tm.getTranscoder().encode(key, false, Transcoder.ObjectType.key), false);
                }

                // Keys without a server address are skipped silently and count neither as
                // forbidden nor as sent.
                if (address == 0) { 
                    continue;
                }

                RequestRemovePacket packet = (RequestRemovePacket) rcc
                        .findRequest(address);

                if (packet == null) {
                    packet = new RequestRemovePacket(tm.getTranscoder());
                    packet.setNamespace(namespace);
                    packet.addKey(key);
                    rcc.addRequest(address, packet);
                } else {
                    packet.addKey(key);
                }
            }

            // The whole call fails only when every key is forbidden; otherwise forbidden keys are
            // just left out.
            if (forbiddenPkeyCount == keys.size()) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }

            // All packets are encoded before any is sent, so an encode failure throws before any
            // server is contacted.
            for (BasePacket p : rcc.getRequestCommandMap().values()) {
                RequestGetPacket rp = (RequestGetPacket) p;

                int ec = rp.encode();
                if (ec == 1) {
                    log.error("key too largest: ");
                    throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
                } else if (ec == 3) {
                    log.error("serialize error: ");
                    throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
                }
            }

            // One remove request per server address, sent with the read flag false.
            for (Entry<Long, BasePacket> v : rcc.getRequestCommandMap().entrySet()) {

                TairFuture<BasePacket> packetFuture = tm.sendAsyncRequest(
                        namespace, v.getKey(), v.getValue(), false,
                        TairClient.SERVER_TYPE.DATA_SERVER);
                requestNum++;
                packetFuture.addListener(new TairFutureListener<BasePacket>() {

                    @Override
                    public void operationComplete(TairFuture<? extends BasePacket> future) {
                        BasePacket basePacket = null;
                        TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                        try {
                            basePacket = localFuture.getWithException();
                        } catch (Exception e) {
                            // A transport failure fails the whole call without calling
                            // mergeResult.
                            resultFuture.setException(e);
                            return;
                        }
                        // Only ReturnPacket replies add a code, but every reply that arrives still
                        // counts towards responseNum.
                        if (basePacket instanceof ReturnPacket) {
                            ReturnPacket returnPacket = (ReturnPacket) basePacket;
                            tm.checkConfigVersion(returnPacket.getConfigVersion());
                            results.add(ResultCode.valueOf(returnPacket.getCode()));
                        }
                        mergeResult(1);
                    }
                });
            }
            
            // If no packet was built, for example because no key had a server address, requestNum
            // is 0 and this call completes the future with SUCCESS.
            processEnd = true;
            mergeResult(0);
        }
    }

    /**
     * Invalidates many keys through an invalid server chosen by the manager, or through MdeleteOps
     * when none is available.
     */
    class MinvalidOps extends BaseOps<ResultCode> {
        List<? extends Object> keys;

        MinvalidOps(int namespace, List<? extends Object> keys) {
            super(namespace, 23);
            this.keys = keys;
            resultFuture = new TairResultCodeFuture<ResultCode>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            // The 1024-key limit is checked before a server is chosen, so it also applies before
            // the fallback.
            if (keys.size() > 1024) {
                throw new TairErrorCodeException(ResultCode.TOO_MANY_KEYS);
            }

            InvalidServer invalidServer = tm.getInvalidServerManager()
                    .chooseInvalidServer();
            if (invalidServer == null) {
                if (log.isDebugEnabled()) {
                    log.debug("no invalid server available, use mdelete instead");
                }

                // The fallback's future is a TairResultCodeFuture, whose get() returns a code for
                // a failure, so its outcome reaches this future as a result rather than as an
                // exception.
                new MdeleteOps(rawNs, keys).process().addListener(new TairFutureListener<ResultCode>() {

                    @Override
                    public void operationComplete(TairFuture<? extends ResultCode> future) {
                        resultFuture.setResult(future.get());
                    }
                });

                return;
            }

            if (log.isDebugEnabled()) {
                log.debug("send minvalid request to " + invalidServer.getAddress());
            }

            // The packet carries the group name and every key; no forbidden-key check is made on
            // this path.
            RequestInvalidPacket packet = new RequestInvalidPacket(tm.getTranscoder(), tm.getGroupName());
            packet.setNamespace(namespace);
            
            for (Object key: keys) {
                packet.addKey(key);
            }

            int ec = packet.encode();
            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }

            // The local cache is cleared once encoding has succeeded and before the packet is
            // sent, so a failed send still leaves the keys uncached.
            tm.invalidLocalCache(namespace, keys);

            // Addressed to the chosen invalid server: hostToLong turns its address into the long
            // id that sendAsyncRequest takes, so the keys play no part in routing.
            TairFuture<BasePacket> packetFuture = tm.sendAsyncRequest(
                    namespace, hostToLong(invalidServer.getAddress()),
                    packet, false,
                    TairClient.SERVER_TYPE.DATA_SERVER);

            packetFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    BasePacket returnPacket = null;
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    try {
                        returnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        resultFuture.setException(e);
                        // A transport failure is charged to the invalid server through failed();
                        // any reply that arrives counts as successed(), whatever its code.
                        invalidServer.failed();
                        return;
                    }
                    invalidServer.successed();
                    if (returnPacket instanceof ReturnPacket) {
                        resultFuture.setResult(ResultCode.valueOf(((ReturnPacket) returnPacket)
                                .getCode()));
                    } else {
                        // A reply that is not a ReturnPacket is reported as UNKNOW.
                        resultFuture.setResult(ResultCode.UNKNOW);
                    }
                }
            });
        }
    }

    /**
     * Adds to a counter within optional bounds and returns the value carried by the reply.
     * operateType only takes part in the sign check in request().
     */
    class AddCountOps extends BaseOps<Result<Integer>> {
        Serializable key;
        int value;
        int expireTime;
        int lowBound;
        int upperBound;
        int defaultValue;
        int operateType;

        AddCountOps(int namespace, Serializable key, int value,
                int defaultValue, int expireTime, int lowBound, int upperBound, int operateType) {
            super(namespace, 1704);
            this.key = key;
            this.value = value;
            this.defaultValue = defaultValue;
            this.expireTime = expireTime;
            this.lowBound = lowBound;
            this.upperBound = upperBound;
            this.operateType = operateType;
            resultFuture = new TairResultFuture<Result<Integer>>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            // if both lowbound and upperbound are not set, use traditional integer bound check

            if (lowBound == Integer.MIN_VALUE && upperBound == Integer.MAX_VALUE) {
                // With both bounds left at the int extremes, the sign of value must match
                // operateType: type 0 rejects a negative value and type 1 a positive one, both
                // with ITEMSIZEERROR. Example: value -5 with type 0 fails here, but passes once
                // lowBound is set to -100.
                if ((operateType == 0 && value < 0) || (operateType == 1 && value > 0)) {
                    throw new TairErrorCodeException(ResultCode.ITEMSIZEERROR);
                }
            }

            // The sign check runs before the forbidden check, so a forbidden key with a wrong sign
            // reports ITEMSIZEERROR.
            if (tm.shouldForbiddenThisKey(namespace, key)) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }

            // The bounds must be ordered: lowBound 10 with upperBound 5 throws INVALIDARG. Equal
            // bounds are accepted.
            if (lowBound > upperBound) {
                throw new TairErrorCodeException(ResultCode.INVALIDARG);
            }

            // The cached value is dropped before sending, so the next read goes to the server
            // whatever this call returns.
            tm.invalidLocalCache(namespace, key);

            RequestIncDecBoundedPacket packet = new RequestIncDecBoundedPacket(tm.getTranscoder());
            packet.setNamespace(namespace);
            packet.setKey(this.key);
            packet.setCount(value);
            packet.setInitValue(defaultValue);
            packet.setExpireTime(expireTime);
            packet.setLowBound(lowBound);
            packet.setUpperBound(upperBound);

            int ec = packet.encode();
            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            }
            else if (ec == 2) {
                throw new TairErrorCodeException(ResultCode.VALUETOLARGE);
            }
            else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }

            final TairFuture<BasePacket> retCodeFuture = tm.sendAsyncRequest(
                namespace, key, packet, false,
                TairClient.SERVER_TYPE.DATA_SERVER);

            retCodeFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    BasePacket returnPacket = null;
                    try {
                        returnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        resultFuture.setException(e);
                        return;
                    }
            
                    ResultCode resultCode = ResultCode.SUCCESS;
                    Integer resultObject = null;
            
                    if ((returnPacket instanceof ResponseIncDecBoundedPacket)) {
                        ResponseIncDecBoundedPacket response = (ResponseIncDecBoundedPacket) returnPacket;
                        resultCode = ResultCode.valueOf(response.getResultCode());
                        // The counter value is read only on SUCCESS; any other code gives a Result
                        // with a null value.
                        if (resultCode == ResultCode.SUCCESS) {
                            resultObject = response.getValue();
                        }
                        tm.checkConfigVersion(response.getConfigVersion());
                    } else {
                        // A reply of another type keeps its own result code and is logged.
                        resultCode = ResultCode.valueOf(returnPacket.getResultCode());
                        log.error("failed cast " + returnPacket.getClass() + "  to "
                                + ResponseIncDecBoundedPacket.class);
                    }
            
                    resultFuture.setResult(new Result<Integer>(resultCode, resultObject));
                }
            });
        }
    }

    /**
     * Writes a counter value as a put with a version and an expire time (pcode 1, like PutOps),
     * dropping the local cache entry before sending.
     */
    class SetCountOps extends ExOps<ResultCode> {
        Serializable key;
        int count;

        SetCountOps(int namespace, Serializable key, int count, int version, int expireTime) {
            super(namespace, 1, version, expireTime);
            this.key = key;
            this.count = count;
            resultFuture = new TairResultCodeFuture<ResultCode>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();

            boolean rdbSetCount = false;

            // The forbidden check follows the base checks and the test-flow cap from
            // ExOps.request().
            if (tm.shouldForbiddenThisKey(namespace, key)) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }

            tm.invalidLocalCache(namespace, key);
            
            RequestPutPacket packet = new RequestPutPacket(tm.getTranscoder());
            packet.setNamespace(namespace);
            packet.setKey(this.key);

            if (rdbSetCount) {
                packet.setData(count);
            } else {
                IncData value = new IncData(count);
                packet.setData(value);
            }

            packet.setRdbSetCount(rdbSetCount);

            packet.setVersion((short) this.version);
            packet.setExpired(this.expireTime);

            // Unlike PutOps, the second encode argument is 1 rather than 0; the returned values
            // are mapped to the same codes.
            int ec = packet.encode(0, 1);

            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 2) {
                throw new TairErrorCodeException(ResultCode.VALUETOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }
            else if (ec == 5) {
                throw new TairErrorCodeException(ResultCode.KEYORVALUEISNULL);
            }

            final TairFuture<BasePacket> returnPacketFuture = tm.sendAsyncRequest(
                    namespace, key, packet, false,
                    TairClient.SERVER_TYPE.DATA_SERVER);

            returnPacketFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    BasePacket returnPacket = null;
                    try {
                        returnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        resultFuture.setException(e);
                        return;
                    }
                    // CONNERROR stands for any reply that is not a ReturnPacket, null included.
                    ResultCode rc = ResultCode.CONNERROR;
                    if (returnPacket != null && returnPacket instanceof ReturnPacket) {
                        ReturnPacket r = (ReturnPacket) returnPacket;
                        if (log.isDebugEnabled()) {
                            log.debug("get return packet: " + returnPacket + ", code="
                                    + r.getCode() + ", msg=" + r.getMsg());
                        }

                        rc = ResultCode.valueOf(r.getCode());
                        tm.checkConfigVersion(r.getConfigVersion());
                    }

                    resultFuture.setResult(rc);
                }
            });
        }
    }

    /**
     * Sets several counters under one prefix key. Each KeyCountPack becomes a KeyValuePack with an
     * IncData value, all of them go in one prefix put packet, and the local cache entries of the
     * sub keys are dropped after the reply.
     */
    class PrefixSetCountsOps extends BaseOps<Result<Map<Object, ResultCode>>> {
        Serializable pkey;
        List<KeyCountPack> keyCountPacks;

        PrefixSetCountsOps(int namespace, Serializable pkey, List<KeyCountPack> keyCountPacks) {
            super(namespace, 24);
            this.pkey = pkey;
            this.keyCountPacks = keyCountPacks;
            resultFuture = new TairResultFuture<Result<Map<Object, ResultCode>>>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            // The forbidden check is made once for the prefix, with a MixedKey whose sub key is
            // null, not for each sub key.
            if (tm.shouldForbiddenThisKey(namespace, new MixedKey(pkey, null))) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }

            List<KeyValuePack> keyValuePackList = new ArrayList<KeyValuePack>();
                
            // Each pack's expire time goes through TairUtil.getDuration before it is stored in the
            // new KeyValuePack.
            for (KeyCountPack kc : keyCountPacks) {
                KeyValuePack kv = new KeyValuePack(kc.getKey(), new IncData(kc.getCount()),
                        kc.getVersion(), TairUtil.getDuration(kc.getExpire()));
                keyValuePackList.add(kv);
            }
                
            // The 1024 limit is checked after conversion; the converted list has the same length
            // as the caller's.
            if (keyValuePackList.size() > 1024) {
                throw new TairErrorCodeException(ResultCode.TOO_MANY_KEYS);
            }
            // Test flow caps the expire times of the new packs, as ExOps does for single writes;
            // the caller's KeyCountPack objects are not changed.
            if (DefaultTairManager.isTestFlow()) {
                for (KeyValuePack keyValuePack : keyValuePackList) {
                    if (keyValuePack.getExpire() > tm.getTestflowExpireTime() || keyValuePack.getExpire() == 0) {
                        keyValuePack.setExpire(tm.getTestflowExpireTime());
                    }
                }
            }
                
            RequestPrefixPutsPacket packet = new RequestPrefixPutsPacket(tm.getTranscoder());
            packet.setNamespace(namespace);
            packet.setPKey(pkey);
            packet.setKeyValuePackList(keyValuePackList);
                
            // The request is routed by the mixed key of the first sub key, and all sub keys travel
            // in the one packet to that server. An empty list fails here in get(0), and that
            // exception is not a TairErrorCodeException, so it leaves process().
            Object sKey = keyCountPacks.get(0).getKey();
            MixedKey key = new MixedKey(tm.getTranscoder(), pkey, sKey);
                
            int ec = packet.encode();
            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 2) {
                throw new TairErrorCodeException(ResultCode.VALUETOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }

            final TairFuture<BasePacket> returnPacketFuture = tm.sendAsyncRequest(
                    namespace, key, packet, false,
                    TairClient.SERVER_TYPE.DATA_SERVER);

            returnPacketFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {    
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    BasePacket returnPacket = null;
                    try {
                        returnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        resultFuture.setException(e);
                        return;
                    }
                    ResultCode rc = ResultCode.CONNERROR;
                    Map<Object, ResultCode> keyCodeMap = null;

                    if (returnPacket != null && returnPacket instanceof MReturnPacket) {
                        MReturnPacket r = (MReturnPacket) returnPacket;
                        rc = ResultCode.valueOf(r.getCode());
                        // The reply's key-to-code map is kept only when the overall code is not
                        // SUCCESS.
                        if (!rc.equals(ResultCode.SUCCESS)) {
                            keyCodeMap = r.getKeyCodeMap();
                        }
                        tm.checkConfigVersion(r.getConfigVersion());
                    }

                    // Local cache entries are dropped after the reply, except for sub keys listed
                    // in the reply's map. Example: packs a, b, c with b in the map drop a and c. A
                    // SUCCESS reply, or a reply of another type, leaves the map null, and all
                    // three are dropped.
                    for (KeyCountPack pack : keyCountPacks) {
                        if (keyCodeMap != null && keyCodeMap.containsKey(pack.getKey()))
                            continue;
                        tm.invalidLocalCache(namespace, new MixedKey(pkey, pack.getKey()));
                    }

                    resultFuture.setResult(new Result<Map<Object, ResultCode>>(rc, keyCodeMap));
                }
            });
        }
    }
    /**
     * Adds to several counters under one prefix key in one packet with shared bounds, and returns
     * the per-key results the reply carries.
     */
    class PrefixAddCountOps extends BaseOps<Result<Map<Object, Result<Integer>>>> {
        Serializable pkey;
        List<CounterPack> packList;
        int lowBound;
        int upperBound;
        int operateType;

        PrefixAddCountOps(int namespace, Serializable pkey, List<CounterPack> packList, int lowBound, int upperBound,
                int type) {
            super(namespace, 26);
            this.pkey = pkey;
            this.packList = packList;
            this.lowBound = lowBound;
            this.upperBound = upperBound;
            this.operateType = type;
            resultFuture = new TairResultFuture<Result<Map<Object, Result<Integer>>>>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            // With both bounds at the int extremes, each pack's count is checked against
            // operateType as in AddCountOps; a single offending pack rejects the whole call.
            if (lowBound == Integer.MIN_VALUE && upperBound == Integer.MAX_VALUE) {
                if (operateType == 0) { // inc_dec
                    for (int i = 0; i < packList.size(); i++) {
                        if (packList.get(i).getCount() < 0) {
                            throw new TairErrorCodeException(ResultCode.ITEMSIZEERROR);
                        }
                    }
                } else if (operateType == 1) {
                    for (int i = 0; i < packList.size(); i++) {
                        if (packList.get(i).getCount() > 0) {
                            throw new TairErrorCodeException(ResultCode.ITEMSIZEERROR);
                        }
                    }
                }
            }

            if (tm.shouldForbiddenThisKey(namespace, new MixedKey(pkey, null))) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }

            if (lowBound > upperBound) {
                throw new TairErrorCodeException(ResultCode.INVALIDARG);
            }
            
            if (packList.size() > 1024) {
                throw new TairErrorCodeException(ResultCode.TOO_MANY_KEYS);
            }
            
            // Test flow caps expire times on the caller's own CounterPack objects, so the caller
            // sees the changed values afterwards.
            if (DefaultTairManager.isTestFlow()) {
                for (CounterPack counterPack : packList) {
                    if (counterPack.getExpire() > tm.getTestflowExpireTime() || counterPack.getExpire() == 0) {
                        counterPack.setExpire(tm.getTestflowExpireTime());
                    }
                }
            }

            RequestPrefixIncDecBoundedPacket packet = new RequestPrefixIncDecBoundedPacket(
                    tm.getTranscoder());
            packet.setNamespace(namespace);
            packet.setPKey(pkey);
            packet.setPackList(packList);
            packet.setLowBound(lowBound);
            packet.setUpperBound(upperBound);

            // Routed by the first pack's mixed key; as in the other prefix writes, an empty list
            // fails in get(0).
            MixedKey key = new MixedKey(tm.getTranscoder(), pkey, packList.get(0).getKey());

            int ec = packet.encode();
            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 2) {
                throw new TairErrorCodeException(ResultCode.VALUETOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }
            
            final TairFuture<BasePacket> retCodeFuture = tm.sendAsyncRequest(namespace, key, packet,
                    false, TairClient.SERVER_TYPE.DATA_SERVER);

            retCodeFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    BasePacket returnPacket = null;
                    
                    try {
                        returnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        resultFuture.setException(e);
                        return;
                    }
                    ResultCode resultCode = ResultCode.SUCCESS;
                    Map<Object, Result<Integer>> resultMap = null;

                    // The per-key map is taken from the reply whatever its overall code; a reply
                    // of another type gives a null map and its own result code.
                    if ((returnPacket instanceof ResponsePrefixIncDecBoundedPacket)) {
                        ResponsePrefixIncDecBoundedPacket response = (ResponsePrefixIncDecBoundedPacket) returnPacket;
                        resultCode = ResultCode.valueOf(response.getResultCode());

                        resultMap = response.getResultMap();
                        tm.checkConfigVersion(response.getConfigVersion());
                    } else {
                        resultCode = ResultCode.valueOf(returnPacket.getResultCode());
                        log.error("failed cast " + returnPacket.getClass() + "  to "
                                + ResponsePrefixIncDecBoundedPacket.class);
                    }

                    resultFuture.setResult(new Result<Map<Object, Result<Integer>>>(resultCode, resultMap));
                }
            });
        }
    }

    /**
     * Removes several sub keys of one prefix key in one packet, routed by the first sub key's
     * mixed key. The reply code and, when it is not SUCCESS, the reply's key-to-code map form the
     * result.
     */
    class PrefixDeletesOps extends BaseOps<Result<Map<Object, ResultCode>>> {
        Serializable pkey;
        List<? extends Serializable> skeys;

        PrefixDeletesOps(int namespace, Serializable pkey, List<? extends Serializable> skeys) {
            super(namespace, 25);
            this.pkey = pkey;
            this.skeys = skeys;
            resultFuture = new TairResultFuture<Result<Map<Object, ResultCode>>>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            if (tm.shouldForbiddenThisKey(namespace, new MixedKey(pkey, null))) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }

            RequestPrefixRemovesPacket packet = new RequestPrefixRemovesPacket(tm.getTranscoder());
            packet.setNamespace(namespace);

            // Each sub key's local cache entry is dropped while the packet is built, before
            // encoding, so the entries are gone even when encoding or sending fails. No 1024 limit
            // is checked here.
            for (Serializable key : skeys) {
                MixedKey mkey = new MixedKey(tm.getTranscoder(), pkey, key);
                tm.invalidLocalCache(namespace, mkey);

                packet.addKey(mkey);
            }

            MixedKey key = new MixedKey(tm.getTranscoder(), pkey, skeys.get(0));

            int ec = packet.encode();
            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 2) {
                throw new TairErrorCodeException(ResultCode.VALUETOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }

            final TairFuture<BasePacket> returnPacketFuture = tm.sendAsyncRequest(
                    namespace, key, packet, false,
                    TairClient.SERVER_TYPE.DATA_SERVER);

            returnPacketFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    BasePacket returnPacket = null;
                    try {
                        returnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        resultFuture.setException(e);
                        return;
                    }
                    Map<Object, ResultCode> keyCodeMap = null;
                    // CONNERROR stands for a reply that is not an MReturnPacket.
                    ResultCode rc = ResultCode.CONNERROR;
                    if (returnPacket != null && returnPacket instanceof MReturnPacket) {
                        MReturnPacket r = (MReturnPacket) returnPacket;
                        rc = ResultCode.valueOf(r.getCode());
                        if (!rc.equals(ResultCode.SUCCESS)) {
                            keyCodeMap = r.getKeyCodeMap();
                        }
                        tm.checkConfigVersion(returnPacket.getConfigVersion());
                    }

                    resultFuture.setResult(new Result<Map<Object, ResultCode>>(rc, keyCodeMap));
                }
            });
        }
    }

    /**
     * Invalidates sub keys of one prefix key through an invalid server. It falls back to
     * PrefixDeletesOps when no server is chosen or when the server reports QUEUE_OVERFLOWED.
     */
    class PrefixInvalidsOps extends BaseOps<Result<Map<Object, ResultCode>>> {
        Serializable pkey;
        List<? extends Serializable> skeys;
        CallMode callMode;

        PrefixInvalidsOps(int namespace, Serializable pkey, List<? extends Serializable> skeys,
                CallMode callMode) {
            super(namespace, 32);
            this.pkey = pkey;
            this.skeys = skeys;
            this.callMode = callMode;
            resultFuture = new TairResultFuture<Result<Map<Object, ResultCode>>>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            // The server is chosen before the forbidden and size checks, so on the fallback path
            // those checks are left to PrefixDeletesOps, which checks the prefix but not the 1024
            // limit.
            final InvalidServer invalidServer = tm.getInvalidServerManager().chooseInvalidServer();
            if (invalidServer == null) {
                if (log.isDebugEnabled()) {
                    log.debug("no invalid server available, use prefixDeletes instead");
                }
                new PrefixDeletesOps(rawNs, pkey, skeys).process().addListener(
                    new TairFutureListener<Result<Map<Object, ResultCode>>>() {

                        @Override
                        public void operationComplete(TairFuture<? extends Result<Map<Object, ResultCode>>> future) {
                            // The fallback's result, including its key-to-code map, is handed over
                            // as it is.
                            resultFuture.setResult(future.get());
                        }
                    });
                return;
            }
            if (tm.shouldForbiddenThisKey(namespace, new MixedKey(pkey, null))) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }
                
            if (skeys.size() > 1024) {
                throw new TairErrorCodeException(ResultCode.TOO_MANY_KEYS);
            }

            RequestPrefixInvalidsPacket packet = new RequestPrefixInvalidsPacket(tm.getTranscoder(),
                    tm.getGroupName());
            packet.setNamespace(namespace);

            // The call mode is sent as a number: SYNC as 0, ASYNC as 1. Any other value, null
            // included, throws UnsupportedOperationException, which process() does not catch, so
            // it reaches the caller.
            if (callMode == CallMode.SYNC) {
                packet.setSync(0);
            } else if (callMode == CallMode.ASYNC) {
                packet.setSync(1);
            } else {
                throw new UnsupportedOperationException("unknown call mode");
            }

            // Local cache entries are dropped as keys are added, before encoding.
            for (Serializable skey : skeys) {
                MixedKey key = new MixedKey(tm.getTranscoder(), pkey, skey);
                tm.invalidLocalCache(namespace, key);

                packet.addKey(key);
            }

            int ec = packet.encode();
            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }

            final TairFuture<BasePacket> returnPacketFuture = tm.sendAsyncRequest(
                namespace, hostToLong(invalidServer.getAddress()), packet, false,
                TairClient.SERVER_TYPE.DATA_SERVER);

            returnPacketFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    BasePacket returnPacket = null;
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    try {
                        returnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        // A transport failure is charged to the invalid server and fails the call
                        // without a fallback.
                        resultFuture.setException(e);
                        invalidServer.failed();
                        return;
                    }
                    ResultCode rc = ResultCode.CONNERROR;

                    if (returnPacket instanceof ReturnPacket) {
                        rc = ResultCode.valueOf(((ReturnPacket) returnPacket).getCode());

                        // An overflowed queue on the invalid server sends the same keys through
                        // PrefixDeletesOps, whose result becomes this call's result; the server's
                        // counters are left unchanged in this case.
                        if (rc.equals(ResultCode.QUEUE_OVERFLOWED)) {
                            log.warn("async queue of invalid server overflowed, using prefixDeletes");
                            new PrefixDeletesOps(rawNs, pkey, skeys).process().addListener(
                                new TairFutureListener<Result<Map<Object, ResultCode>>>() {
                                    @Override
                                    public void operationComplete(TairFuture<? extends Result<Map<Object, ResultCode>>> future) {
                                        resultFuture.setResult(future.get());
                                    }
                                });
                            return;
                        }

                        // Any other code is charged to the server: SUCCESS through successed(),
                        // anything else through failed().
                        if (rc.equals(ResultCode.SUCCESS)) {
                            invalidServer.successed();
                        } else {
                            invalidServer.failed();
                        }
                    }
                    // The result carries only the code; no key-to-code map is returned on this
                    // path.
                    resultFuture.setResult(new Result(rc));
                }
            });
        }
    }

    /**
     * Invalidates one key: with an invalid server available it runs MinvalidOps on a one-element
     * list, otherwise DeleteOps.
     */
    class InvalidOps extends BaseOps<ResultCode> {
        Serializable key;
        CallMode callMode;

        InvalidOps(int namespace, Serializable key, CallMode callMode) {
            super(namespace, 23);
            this.key = key;
            this.callMode = callMode;
            resultFuture = new TairResultCodeFuture<ResultCode>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            // The server chosen here only decides the branch. MinvalidOps chooses again, and if
            // that choice finds none it falls back to MdeleteOps itself.
            InvalidServer invalidServer = tm.getInvalidServerManager()
                    .chooseInvalidServer();

            if (invalidServer == null) {
                if (log.isDebugEnabled()) {
                    log.debug("no invalid server available, use delete instead");
                }

                // use traditional delete operation instead
                new DeleteOps(rawNs, key).process().addListener(new TairFutureListener<ResultCode>() {

                    @Override
                    public void operationComplete(TairFuture<? extends ResultCode> future) {
                        // Both delegates use TairResultCodeFuture, so their get() yields a code
                        // and this future is completed with it.
                        resultFuture.setResult(future.get());
                    }
                });
            } else {
                // cast to batch invalid operation
                new MinvalidOps(rawNs, Arrays.asList(key)).process().addListener(new TairFutureListener<ResultCode>() {

                    @Override
                    public void operationComplete(TairFuture<? extends ResultCode> future) {
                        resultFuture.setResult(future.get());
                    }
                });
            }
        }
    }

    /**
     * Puts several values under one prefix key in one packet, routed by the first sub key's mixed
     * key, and drops the local cache entries of the sub keys once the reply arrives.
     */
    class PrefixPutsOps extends BaseOps<Result<Map<Object, ResultCode>>> {
        Serializable pkey;
        List<KeyValuePack> keyValuePacks;

        PrefixPutsOps(int namespace, Serializable pkey, List<KeyValuePack> keyValuePacks) {
            super(namespace, 24);
            this.pkey = pkey;
            this.keyValuePacks = keyValuePacks;
            resultFuture = new TairResultFuture<Result<Map<Object, ResultCode>>>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            if (tm.shouldForbiddenThisKey(namespace, new MixedKey(pkey, null))) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }
                
            // The 1024 limit is checked here; an empty list passes it and then fails in get(0)
            // below.
            if (keyValuePacks.size() > 1024) {
                throw new TairErrorCodeException(ResultCode.TOO_MANY_KEYS);
            }

            RequestPrefixPutsPacket packet = new RequestPrefixPutsPacket(tm.getTranscoder());
            packet.setNamespace(namespace);
            packet.setPKey(pkey);
            packet.setKeyValuePackList(keyValuePacks);

            MixedKey key = new MixedKey(tm.getTranscoder(), pkey, keyValuePacks.get(0).getKey());

            int ec = packet.encode();
            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 2) {
                throw new TairErrorCodeException(ResultCode.VALUETOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }

            final TairFuture<BasePacket> retCodeFuture = tm.sendAsyncRequest(namespace, key, packet,
                    false, TairClient.SERVER_TYPE.DATA_SERVER);

            retCodeFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    BasePacket returnPacket = null;
                    
                    try {
                        returnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        resultFuture.setException(e);
                        return;
                    }
                    ResultCode resultCode = ResultCode.SUCCESS;
                    Map<Object, ResultCode> keyCodeMap = null;
    
                    // The reply's key-to-code map is kept only when its code is not SUCCESS; a
                    // reply of another type keeps its own result code and is logged.
                    if ((returnPacket instanceof MReturnPacket)) {
                        MReturnPacket response = (MReturnPacket) returnPacket;
                        resultCode = ResultCode.valueOf(response.getResultCode());
                        if (!resultCode.equals(ResultCode.SUCCESS)) {
                            keyCodeMap = response.getKeyCodeMap();
                        }
                        tm.checkConfigVersion(response.getConfigVersion());
                    } else {
                        resultCode = ResultCode.valueOf(returnPacket.getResultCode());
                        log.error("failed cast " + returnPacket.getClass() + "  to "
                                + MReturnPacket.class);
                    }
    
                    // Sub keys listed in the map keep their cache entries and all others are
                    // dropped; with a null map, every sub key's entry is dropped.
                    for (KeyValuePack pack : keyValuePacks) {
                        if (keyCodeMap != null && keyCodeMap.containsKey(pack.getKey()))
                            continue;
                        tm.invalidLocalCache(namespace, new MixedKey(pkey, pack.getKey()));
                    }
    
                    resultFuture.setResult(new Result<Map<Object, ResultCode>>(resultCode, keyCodeMap));
                }
            });
        }
    }

    /**
     * Reads several sub keys of one prefix key. Sub keys found in the local cache are answered
     * from it. The rest are fetched with one prefix get, through the hot zone when the prefix is
     * hot, and the server's answers are merged with the cached ones and written back to the cache.
     */
    class PrefixGetsNormalOps extends BaseOps<Result<Map<Object, Result<DataEntry>>>> {
        Serializable pkey;
        List<? extends Serializable> skeys;

        PrefixGetsNormalOps(int namespace, Serializable pkey, List<? extends Serializable> skeys) {
            super(namespace, 29);
            this.pkey = pkey;
            this.skeys = skeys;
            resultFuture = new TairResultFuture<Result<Map<Object, Result<DataEntry>>>>(tm.getTimeout());
        }

        /**
         * Sends a prefix get for the sub keys in keys. An ordinary prefix goes straight to the
         * data server. For a hot prefix the hot zone is asked first. If its answer leaves nothing
         * to fetch, that answer is returned. Otherwise a fresh request for what is left in keys
         * goes to the data server, whose answer is written back to the hot zone and merged with
         * the hot-zone entries.
         */
        TairFuture<BasePacket> sendMultiKeyNormalRequest(final int namespace, final Serializable pkey,
                final List<Serializable> keys, final BasePacket packet, final boolean isRead) {
            final TairFutureImp<BasePacket> tairFutureImp = new TairFutureImp<BasePacket>(tm.getTimeout());
            // The hot-zone decision and data-server routing use the prefix with a null sub key, so
            // all sub keys go to the same place.
            final Serializable key = new MixedKey(tm.getTranscoder(), pkey, null);
            boolean requestToHotZone = tm.shouldRequestToHotZone(namespace, key);
            if (!requestToHotZone) {   // hotzone do not use hook
                // Without a hot zone the transport future is returned directly, not the
                // tairFutureImp created above.
                return tm.sendAsyncRequest(namespace, key, packet,   // ds
                        isRead,
                        TairClient.SERVER_TYPE.DATA_SERVER);
            }

            final TairClient hotZoneClient = tm.getHotZoneClient();

            TairFuture<BasePacket> hzPacketFuture = tm.sendAsyncRequest(namespace,
                    hotZoneClient, packet,   // hotzone
                    TairClient.SERVER_TYPE.DATA_SERVER);

            hzPacketFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>) future;
                    BasePacket hotzoneReturnPacket = null;
                    ResponsePrefixGetsPacket hzResponse = null;
                    try {
                        hotzoneReturnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        // An exception from the hot zone fails the request; the data server is not
                        // tried.
                        tairFutureImp.setException(e);
                        return;
                    }
                    if (hotzoneReturnPacket instanceof ResponsePrefixGetsPacket) {
                        hzResponse = (ResponsePrefixGetsPacket) hotzoneReturnPacket;
                        ResultCode resultCode = ResultCode.valueOf(hzResponse.getResultCode());
                        // For SUCCESS, ITEM_HIDDEN and PARTSUCC, checkResponseValueSet counts
                        // misses among the hot-zone results against keys. keys is tested for
                        // emptiness straight after the call and later used to build the
                        // data-server request, so what the call leaves in keys decides whether the
                        // hot zone answers alone.
                        if (resultCode == ResultCode.SUCCESS || resultCode == ResultCode.ITEM_HIDDEN
                                || resultCode == ResultCode.PARTSUCC) {
                            int missCount = tm.checkResponseValueSet(hzResponse.getEntryMap().values(), keys);
                            // When the hot zone answers alone, its code is adjusted from
                            // missCount: all entries missing gives DATANOTEXSITS, some missing
                            // gives PARTSUCC, and none keeps the code. Example: 3 entries with
                            // missCount 3, 1 or 0 respectively.
                            if (keys.isEmpty()) {
                                if (missCount == hzResponse.getEntryMap().values().size()) {
                                    hzResponse.setResultCode(ResultCode.DATANOTEXSITS.getCode());
                                } else if (missCount > 0) {
                                    hzResponse.setResultCode(ResultCode.PARTSUCC.getCode());
                                }
                                tairFutureImp.setResult(hotzoneReturnPacket);
                                return;
                            }
                        }
                    }
                    // hzResponse stays null when the hot-zone reply was of another type, and then
                    // the data-server answer is returned without merging.
                    final ResponsePrefixGetsPacket hzResponseCopy = hzResponse;

                    // A fresh packet is built for the data server from the sub keys left in keys,
                    // each combined with the prefix.
                    RequestPrefixGetsPacket requestPrefixGetsPacket = new RequestPrefixGetsPacket(
                            tm.getTranscoder());
                    requestPrefixGetsPacket.setNamespace(namespace);
                    MixedKey mixedKey;
                    for (Serializable obj : keys) {
                        mixedKey = new MixedKey(tm.getTranscoder(), pkey, obj);
                        requestPrefixGetsPacket.addKey(mixedKey);
                    }
                    requestPrefixGetsPacket.encode();
                    TairFuture<BasePacket> dsPacketFuture = tm.sendAsyncRequest(namespace,
                            key, requestPrefixGetsPacket,   // ds
                            isRead,
                            TairClient.SERVER_TYPE.DATA_SERVER);

                    dsPacketFuture.addListener(new TairFutureListener<BasePacket>() {

                        @Override
                        public void operationComplete(TairFuture<? extends BasePacket> future) {
                            TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                            BasePacket dsReturnPacket = null;
                            try {
                                dsReturnPacket = localFuture.getWithException();
                            } catch (Exception e) {
                                tairFutureImp.setException(e);
                                return;
                            }
                            if (dsReturnPacket instanceof ResponsePrefixGetsPacket) {
                                ResponsePrefixGetsPacket dsResponse = (ResponsePrefixGetsPacket) dsReturnPacket;
                                ResultCode resultCode = ResultCode.valueOf(dsResponse.getResultCode());
                                if (resultCode == ResultCode.SUCCESS
                                        || resultCode == ResultCode.DATANOTEXSITS
                                        || resultCode == ResultCode.PARTSUCC
                                        || resultCode == ResultCode.ITEM_HIDDEN) {
                                    // Data-server answers with these four codes are written back
                                    // to the hot zone asynchronously.
                                    tm.hotZonePrefixPutsAsync(namespace, key, dsResponse.getEntryMap(),
                                            hotZoneClient, true);
                                }
                                if (hzResponseCopy != null) { // 查询hotzone成功，用ds结果，hotzone没有的用hotzone的
                                    ResultCode hzRc = ResultCode.valueOf(hzResponseCopy.getResultCode());
                                    if (hzRc == ResultCode.SUCCESS || hzRc == ResultCode.ITEM_HIDDEN
                                            || hzRc == ResultCode.PARTSUCC) { // 查询hotzone成功
                                        // Hot-zone entries other than HOTZONE_DATANOTEXSITS are
                                        // copied into the data-server map, replacing any entry
                                        // under the same key; DATANOTEXSITS and ITEM_HIDDEN among
                                        // them count as not existing.
                                        int notExistCount = 0, hzRealResultCount = 0;
                                        boolean allHotZoneHit = true;
                                        for (Entry<Object, Result<DataEntry>> e : hzResponseCopy.getEntryMap().entrySet()) { // hotzone结果
                                            if (e.getValue().getRc() != ResultCode.HOTZONE_DATANOTEXSITS) {
                                                if (e.getValue().getRc() == ResultCode.DATANOTEXSITS 
                                                        || e.getValue().getRc() == ResultCode.ITEM_HIDDEN) {
                                                    notExistCount++;
                                                }
                                                hzRealResultCount++;
                                                dsResponse.getEntryMap().put(e.getKey(), e.getValue());
                                            } else { //ds结果为全集，hotzone未命中
                                                allHotZoneHit = false;
                                            }
                                        }
                                        // If any hot-zone entry was a miss, the data-server code
                                        // is corrected for the merged map. Example: hot zone has a
                                        // as SUCCESS and b as HOTZONE_DATANOTEXSITS, and the data
                                        // server says DATANOTEXSITS for b; 0 not existing out of 1
                                        // real entry gives PARTSUCC. A data-server SUCCESS
                                        // alongside a hot-zone DATANOTEXSITS also becomes
                                        // PARTSUCC.
                                        if (!allHotZoneHit) {
                                            ResultCode dsRc = ResultCode.valueOf(dsResponse.getResultCode());
                                            if (notExistCount < hzRealResultCount
                                                    && dsRc == ResultCode.DATANOTEXSITS) {
                                                dsResponse.setResultCode(ResultCode.PARTSUCC.getCode());
                                            } else if (notExistCount > 0 && dsRc == ResultCode.SUCCESS) {
                                                dsResponse.setResultCode(ResultCode.PARTSUCC.getCode());
                                            }
                                        }
                                    }
                                }
                            }
                            // The data-server packet, merged or not, completes the request.
                            tairFutureImp.setResult(dsReturnPacket);
                        }
                    });
                }
            });
            return tairFutureImp;
        }

        @Override
        void request() {
            super.request();
            if (tm.shouldForbiddenThisKey(namespace, new MixedKey(pkey, null))) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }

            // Zero sub keys are rejected with TOO_MANY_KEYS, just like more than 1024.
            if (skeys.size() > 1024 || skeys.size() == 0) {
                throw new TairErrorCodeException(ResultCode.TOO_MANY_KEYS);
            }

            RequestPrefixGetsPacket packet = new RequestPrefixGetsPacket(tm.getTranscoder());
            packet.setNamespace(namespace);
            MixedKey key = null;
            // missedKeys starts with every mixed key and keeps those the cache cannot answer;
            // queryKeys collects their plain sub keys for the hot-zone path.
            List<MixedKey> missedKeys = new ArrayList<MixedKey>();
            for (Serializable obj : skeys) {
                key = new MixedKey(tm.getTranscoder(), pkey, obj);
                missedKeys.add(key);
            }

            Map<Object, Result<DataEntry>> entryMap = new HashMap<Object, Result<DataEntry>>();
            DataEntryLocalCache cache = tm.tryGetLocalCache(namespace);
            // allHit ends false if any key missed the cache or was cached as NOTEXIST; allNotHit
            // ends false if any was cached as EXIST. ITEM_HIDDEN entries change neither flag.
            boolean allHit = true;
            boolean allNotHit = true;
            List<Serializable> queryKeys = new LinkedList<Serializable>(); // temp keys
            if (cache != null) {
                // All sub keys are counted as reads at once; each entry found adds a hit.
                LocalCacheHitCount.readAdd(namespace, tm, skeys.size());
                Iterator<MixedKey> iter = missedKeys.iterator();
                while (iter.hasNext()) {
                    MixedKey k = iter.next();
                    CacheEntry entry = cache.get(k);
                    if (entry != null) {
                        LocalCacheHitCount.hitCacheAdd(namespace, tm);
                        if (entry.status == Status.NOTEXIST) {
                            allHit = false;
                            // Entries answered from the cache are keyed by sub key, the same form
                            // the reply's entry map is read in below.
                            entryMap.put(k.getSKey(), new Result<DataEntry>(ResultCode.DATANOTEXSITS));
                        } else if (entry.status == Status.EXIST) {
                            allNotHit = false;
                            entryMap.put(k.getSKey(), new Result<DataEntry>(ResultCode.SUCCESS, entry.data));
                        } else if (entry.status == Status.ITEM_HIDDEN) {
                            // allow to get from local cache but return item hidden
                            entryMap.put(k.getSKey(), new Result<DataEntry>(ResultCode.ITEM_HIDDEN)); 
                        }
                        iter.remove();
                    }
                    else {
                        // A miss goes into the packet as a mixed key and into queryKeys as a plain
                        // sub key.
                        allHit = false;
                        packet.addKey(k);
                        queryKeys.add((Serializable)k.getSKey());
                    }
                }
            } else {
                // Without a cache, every key is fetched.
                for (MixedKey mkey : missedKeys) {
                    packet.addKey(mkey);
                }
                queryKeys.addAll(skeys);
            }
            // missedKeys can only be empty here when the cache answered every key. Example: EXIST,
            // NOTEXIST and ITEM_HIDDEN give PARTSUCC; two ITEM_HIDDEN entries leave allHit true
            // and give SUCCESS; only NOTEXIST entries give DATANOTEXSITS.
            if (missedKeys.isEmpty()) { // get all keys from local cache
                if (allHit) {
                    resultFuture.setResult(new Result<Map<Object, Result<DataEntry>>>(ResultCode.SUCCESS, entryMap));
                } else if (allNotHit) {
                    resultFuture.setResult(new Result<Map<Object, Result<DataEntry>>>(ResultCode.DATANOTEXSITS, entryMap));
                } else {
                    resultFuture.setResult(new Result<Map<Object, Result<DataEntry>>>(ResultCode.PARTSUCC, entryMap));
                }
                return;
            }
            // The packet holds only the keys the cache could not answer.
            int ec = packet.encode();
            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }

            TairFuture<BasePacket> packetFuture = sendMultiKeyNormalRequest(namespace, pkey,
                    queryKeys, packet, true);

            packetFuture.addListener(new TairFutureListener<BasePacket>() {
                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    BasePacket returnPacket = null;
                    try {
                        returnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        resultFuture.setException(e);
                        return;
                    }
                    ResultCode rc = ResultCode.SUCCESS;
                    if (returnPacket instanceof ResponsePrefixGetsPacket) {
                        ResponsePrefixGetsPacket r = (ResponsePrefixGetsPacket) returnPacket;

                        Map<Object, Result<DataEntry>> resultMap = r.getEntryMap();
                        // Server entries are added to the cached ones; the two key sets do not
                        // overlap, because cached keys were not sent.
                        entryMap.putAll(resultMap);

                        // Each server entry refreshes the cache under its mixed key: SUCCESS as
                        // EXIST, DATANOTEXSITS and DATAEXPIRED as NOTEXIST, ITEM_HIDDEN as
                        // ITEM_HIDDEN with its value. Other codes leave the cache as it was.
                        if (cache != null) {
                            MixedKey mixedKey = null;
                            for (Entry<Object, Result<DataEntry>> entry : resultMap.entrySet()) {
                                mixedKey = new MixedKey(pkey, entry.getKey());
                                if (entry.getValue().getRc() == ResultCode.SUCCESS) {
                                    cache.put(mixedKey, new CacheEntry(entry.getValue().getValue(), Status.EXIST));
                                }
                                else if (entry.getValue().getRc() == ResultCode.DATANOTEXSITS
                                        || entry.getValue().getRc() == ResultCode.DATAEXPIRED) {
                                    cache.put(mixedKey, new CacheEntry(null, Status.NOTEXIST));
                                }
                                else if (entry.getValue().getRc() == ResultCode.ITEM_HIDDEN) {
                                    cache.put(mixedKey, new CacheEntry(entry.getValue().getValue(), Status.ITEM_HIDDEN));
                                }
                            }
                        }
                        // The overall code is the server's code for the keys it was asked about;
                        // cached entries already in entryMap do not change it.
                        rc = ResultCode.valueOf(r.getResultCode());
                        tm.checkConfigVersion(r.getConfigVersion());
                    }
                    resultFuture.setResult(new Result<Map<Object, Result<DataEntry>>>(rc, entryMap));
                }
            });
        }
    }
    
    /**
     * Reads several sub keys of one prefix key with the simple prefix-get packet, whose answer is
     * a list of results rather than a map. Cache and hot-zone handling follow PrefixGetsNormalOps,
     * but the overall code is recomputed from counts at the end.
     */
    class SimplePrefixGetsOps extends BaseOps<Result<Map<Object, Result<DataEntry>>>> {

        Serializable pkey;
        List<? extends Serializable> skeys;

        SimplePrefixGetsOps(int namespace, Serializable pkey, List<? extends Serializable> skeys) {
            super(namespace, 36);
            this.pkey = pkey;
            this.skeys = skeys;
            resultFuture = new TairResultFuture<Result<Map<Object, Result<DataEntry>>>>(tm.getTimeout());
        }


        /**
         * Hot-zone wrapper for the simple packet, with the same flow as sendMultiKeyNormalRequest
         * but with results kept in lists. A fresh data-server request is built from pkey and the
         * sub keys left in queryKeys.
         */
        TairFuture<BasePacket> sendMultiKeyRequest(final int namespace, final Serializable pkey,
                final List<Serializable> queryKeys, final BasePacket packet, boolean isRead) {
            final TairFutureImp<BasePacket> tairFutureImp = new TairFutureImp<BasePacket>(tm.getTimeout());
            final Serializable key = new MixedKey(tm.getTranscoder(), pkey, null);
            boolean requestToHotZone = tm.shouldRequestToHotZone(namespace, key);
            if (!requestToHotZone) {   // hotzone do not use hook
                return tm.sendAsyncRequest(namespace, key, packet,   // ds
                        isRead,
                        TairClient.SERVER_TYPE.DATA_SERVER);
            }

            final TairClient hotZoneClient = tm.getHotZoneClient();

            TairFuture<BasePacket> hzPacketFuture = tm.sendAsyncRequest(namespace,
                    hotZoneClient, packet,   // hotzone
                    TairClient.SERVER_TYPE.DATA_SERVER);

            hzPacketFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>) future;
                    BasePacket hotzoneReturnPacket = null;
                    ResponseSimplePrefixGetsPacket hzResponse = null;
                    try {
                        hotzoneReturnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        tairFutureImp.setException(e);
                        return;
                    }
                    if (hotzoneReturnPacket instanceof ResponseSimplePrefixGetsPacket) {
                        hzResponse = (ResponseSimplePrefixGetsPacket) hotzoneReturnPacket;
                        ResultCode resultCode = ResultCode.valueOf(hzResponse.getResultCode());
                        if (resultCode == ResultCode.SUCCESS || resultCode == ResultCode.ITEM_HIDDEN 
                                || resultCode == ResultCode.PARTSUCC) {
                            List<Result<DataEntry>> resultEntryList = hzResponse.getResultEntryList();
                            // As in the normal prefix get, what checkResponseValueSet leaves in
                            // queryKeys decides whether the hot zone answers alone. missCount then
                            // gives DATANOTEXSITS when every entry missed and PARTSUCC when some
                            // did.
                            int missCount = tm.checkResponseValueSet(resultEntryList, queryKeys);
                            if (queryKeys.isEmpty()) {
                                if (missCount == resultEntryList.size()) {
                                    hzResponse.setResultCode(ResultCode.DATANOTEXSITS.getCode());
                                } else if (missCount > 0) {
                                    hzResponse.setResultCode(ResultCode.PARTSUCC.getCode());
                                }
                                tairFutureImp.setResult(hotzoneReturnPacket);
                                return;
                            }
                        }
                    }
                    final ResponseSimplePrefixGetsPacket hzResponseCopy = hzResponse;

                    RequestSimplePrefixGetsPacket simplePrefixGetsPacket = new RequestSimplePrefixGetsPacket(tm.getTranscoder());
                    simplePrefixGetsPacket.setNamespace(namespace);
                    simplePrefixGetsPacket.addKey(pkey, queryKeys);  // simple data structure

                    simplePrefixGetsPacket.encode();
                    TairFuture<BasePacket> dsPacketFuture = tm.sendAsyncRequest(namespace,
                            key, simplePrefixGetsPacket,   // ds
                            isRead,
                            TairClient.SERVER_TYPE.DATA_SERVER);

                    dsPacketFuture.addListener(new TairFutureListener<BasePacket>() {

                        @Override
                        public void operationComplete(TairFuture<? extends BasePacket> future) {
                            TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                            BasePacket dsReturnPacket = null;
                            try {
                                dsReturnPacket = localFuture.getWithException();
                            } catch (Exception e) {
                                tairFutureImp.setException(e);
                                return;
                            }
                            if (dsReturnPacket instanceof ResponseSimplePrefixGetsPacket) {
                                ResponseSimplePrefixGetsPacket dsResponse = (ResponseSimplePrefixGetsPacket) dsReturnPacket;
                                ResultCode resultCode = ResultCode.valueOf(dsResponse.getResultCode());
                                if (resultCode == ResultCode.SUCCESS
                                        || resultCode == ResultCode.DATANOTEXSITS
                                        || resultCode == ResultCode.PARTSUCC
                                        || resultCode == ResultCode.ITEM_HIDDEN) {
                                    // The data-server results are copied into a new list before
                                    // the asynchronous hot-zone write-back, because hot-zone
                                    // entries are appended to the reply's own list further down.
                                    List<Result<DataEntry>> entryList = new ArrayList<Result<DataEntry>>(dsResponse.getResultEntryList().size());
                                    entryList.addAll(dsResponse.getResultEntryList());
                                    tm.hotZoneSimplePrefixPutsAsync(namespace, key, entryList,
                                            hotZoneClient, true);
                                }
                                if (hzResponseCopy != null) { // 查询hotzone成功，用ds结果，hotzone没有的用hotzone的
                                    ResultCode hzRc = ResultCode.valueOf(hzResponseCopy.getResultCode());
                                    if (hzRc == ResultCode.SUCCESS || hzRc == ResultCode.ITEM_HIDDEN 
                                            || hzRc == ResultCode.PARTSUCC) { //查询hotzone成功
                                        List<Result<DataEntry>> resultEntryList = hzResponseCopy.getResultEntryList();
                                        int notExistCount = 0, hzRealResultCount = 0;
                                        boolean allHotZoneHit = true;
                                        // Hot-zone results other than HOTZONE_DATANOTEXSITS are
                                        // appended to the data-server list, and DATANOTEXSITS and
                                        // ITEM_HIDDEN among them count as not existing. A single
                                        // HOTZONE_DATANOTEXSITS triggers the code correction
                                        // below, as in the map version.
                                        for (Result<DataEntry> entryResult : resultEntryList) {
                                            if (entryResult.getRc() != ResultCode.HOTZONE_DATANOTEXSITS) {
                                                if (entryResult.getRc() == ResultCode.DATANOTEXSITS
                                                        || entryResult.getRc() == ResultCode.ITEM_HIDDEN) {
                                                    notExistCount++;
                                                }
                                                hzRealResultCount++;
                                                dsResponse.getResultEntryList().add(entryResult);
                                            } else { //结果为全集, hotzone未命中
                                                allHotZoneHit = false;
                                            }
                                        }
                                        if (!allHotZoneHit) {
                                            ResultCode dsRc = ResultCode.valueOf(dsResponse.getResultCode());
                                            if (notExistCount < hzRealResultCount
                                                    && dsRc == ResultCode.DATANOTEXSITS) {
                                                dsResponse.setResultCode(ResultCode.PARTSUCC.getCode());
                                            } else if (notExistCount > 0 && dsRc == ResultCode.SUCCESS) {
                                                dsResponse.setResultCode(ResultCode.PARTSUCC.getCode());
                                            }
                                        }
                                    }
                                }
                            }
                            tairFutureImp.setResult(dsReturnPacket);
                        }
                    });
                }
            });
            return tairFutureImp;
        }

        @Override
        void request() {
            super.request();
            if (tm.shouldForbiddenThisKey(namespace, new MixedKey(pkey, null))) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }

            // An empty sub-key list is INVALIDARG here rather than TOO_MANY_KEYS as in
            // PrefixGetsNormalOps, and no 1024 limit is checked.
            if (skeys.size() == 0) {
                throw new TairErrorCodeException(ResultCode.INVALIDARG);
            }

            Map<Object, Result<DataEntry>> resultMap = new HashMap<Object, Result<DataEntry>>();
            RequestSimplePrefixGetsPacket request = new RequestSimplePrefixGetsPacket(tm.getTranscoder());

            request.setNamespace(namespace);
            // code starts as SUCCESS and becomes PARTSUCC as soon as any key misses the cache or
            // is cached as not existing or hidden.
            ResultCode code = ResultCode.SUCCESS;
            List<Serializable> queryKeys = new LinkedList<Serializable>(); // temp keys

            int successCount = 0;

            DataEntryLocalCache cache = tm.tryGetLocalCache(namespace); 
            int notExistNum = 0;
            // Without a cache, every sub key is requested.
            if (cache == null) {
                request.addKey(pkey, skeys);
                queryKeys.addAll(skeys);
            } else {
                LocalCacheHitCount.readAdd(namespace, tm, skeys.size());
                for (Serializable skey : skeys) {
                    // The cache is looked up with a MixedKey built with a null transcoder.
                    MixedKey mk = new MixedKey(null, pkey, skey);
                    CacheEntry ce = cache.get(mk);
                    // A miss is queued for the server; each cache hit below adds one hit count,
                    // while misses add none.
                    if (ce == null) {
                        queryKeys.add(skey);
                        code = ResultCode.PARTSUCC;
                    }
                    else if (ce != null && ce.status == Status.EXIST) {
                        LocalCacheHitCount.hitCacheAdd(namespace, tm);
                        resultMap
                                .put(mk.getSKey(), new Result<DataEntry>(ResultCode.SUCCESS,
                                        ce.data));
                        // successCount and notExistNum carry the cache's contribution into the
                        // final count check in the listener.
                        ++successCount;
                    }
                    else if (ce != null
                            && (ce.status == Status.NOTEXIST || ce.status == Status.DELETED)) {
                        // DELETED is treated the same as NOTEXIST here.
                        LocalCacheHitCount.hitCacheAdd(namespace, tm);
                        resultMap.put(mk.getSKey(), new Result<DataEntry>(ResultCode.DATANOTEXSITS));
                        ++notExistNum;
                        code = ResultCode.PARTSUCC;
                    }
                    else if (ce != null && ce.status == Status.ITEM_HIDDEN) {
                        // A hidden entry is reported as ITEM_HIDDEN and counts towards
                        // notExistNum.
                        LocalCacheHitCount.hitCacheAdd(namespace, tm);
                        resultMap.put(mk.getSKey(), new Result<DataEntry>(ResultCode.ITEM_HIDDEN));
                        ++notExistNum;
                        code = ResultCode.PARTSUCC;
                    }
                    else {
                        queryKeys.add(skey);
                        code = ResultCode.PARTSUCC;
                    }
                }
                // When the cache answered everything, entries that are all not existing or hidden
                // give DATANOTEXSITS; otherwise code stays SUCCESS if every entry was EXIST, or
                // PARTSUCC. Example: 2 EXIST and 1 NOTEXIST give PARTSUCC.
                if (queryKeys.size() == 0) { // get all keys from local cache
                    if (notExistNum == skeys.size()) {
                        code = ResultCode.DATANOTEXSITS;
                    }
                    resultFuture.setResult(new Result<Map<Object, Result<DataEntry>>>(code, resultMap));
                    return;
                }
                // Only the sub keys the cache could not answer go into the request.
                request.addKey(pkey, queryKeys);
            }

            int ec = request.encode();
            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }

            // The counts are copied into final locals so the listener can start from them; it
            // keeps its own copies and adds the server's results to them.
            final int successCountCopy = successCount;
            final int notExistNumCopy = notExistNum;
            TairFuture<BasePacket> packetFuture = sendMultiKeyRequest(namespace, pkey,
                    queryKeys, request, true);
            packetFuture.addListener(new TairFutureListener<BasePacket>() {
                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    BasePacket returnPacket = null;
                    int successCount = successCountCopy;
                    int notExistNum = notExistNumCopy;
                    try {
                        returnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        resultFuture.setException(e);
                        return;
                    }
                    ResultCode rc = ResultCode.SUCCESS;
                    if (returnPacket instanceof ResponseSimplePrefixGetsPacket) {
                        ResponseSimplePrefixGetsPacket response = (ResponseSimplePrefixGetsPacket) returnPacket;
                        tm.checkConfigVersion(response.getConfigVersion());
                        List<Result<DataEntry>> result = response.getResultEntryList();
                        MixedKey mk = null;
                        for (Result<DataEntry> subResult : result) {
                            // Results are keyed by the key of their DataEntry.
                            resultMap.put(subResult.getValue().getKey(), subResult);
                            // The cache is refreshed per result: SUCCESS as EXIST, DATANOTEXSITS
                            // and DATAEXPIRED as NOTEXIST, ITEM_HIDDEN as ITEM_HIDDEN; each entry
                            // keeps the result's DataEntry.
                            if (cache != null) { // put data to local cache
                                mk = new MixedKey(pkey, subResult.getValue().getKey());
                                if (subResult.getRc().equals(ResultCode.SUCCESS)) {
                                    cache.put(mk, new CacheEntry(subResult.getValue(), Status.EXIST)); 
                                } else if (subResult.getRc().equals(ResultCode.DATANOTEXSITS)
                                        || subResult.getRc().equals(ResultCode.DATAEXPIRED)) {
                                    cache.put(mk, new CacheEntry(subResult.getValue(), Status.NOTEXIST)); 
                                } else if (subResult.getRc().equals(ResultCode.ITEM_HIDDEN)) {
                                    cache.put(mk, new CacheEntry(subResult.getValue(), Status.ITEM_HIDDEN));
                                }
                            }
                            // Any non-SUCCESS result makes rc PARTSUCC; only DATANOTEXSITS raises
                            // notExistNum here.
                            if (!subResult.getRc().equals(ResultCode.SUCCESS)) {
                                rc = ResultCode.PARTSUCC;
                            } else {
                                ++successCount;
                            }
                            if (subResult.getRc().equals(ResultCode.DATANOTEXSITS)) {
                                ++notExistNum;
                            }
                        }
                        // A non-SUCCESS overall code from the server replaces rc.
                        ResultCode responseCode = ResultCode.valueOf(response.getResultCode());
                        if (!responseCode.equals(ResultCode.SUCCESS)) {
                            rc = responseCode;
                        }
                    } else {
                        // A reply of another type is reported as TIMEOUT.
                        rc = ResultCode.TIMEOUT;
                    }
                    
                    // The final counts override everything else: every sub key successful, from
                    // cache or server, gives SUCCESS, and every one not existing gives
                    // DATANOTEXSITS. Example: 4 keys, 1 cached EXIST and 3 server SUCCESS give 4
                    // of 4, so SUCCESS even if the server's own code was PARTSUCC.
                    if (successCount == skeys.size()) {
                        rc = ResultCode.SUCCESS;
                    } else if (notExistNum == skeys.size()) {
                        rc = ResultCode.DATANOTEXSITS;
                    }

                    resultFuture.setResult(new Result<Map<Object, Result<DataEntry>>>(rc, resultMap));
                }
            });
        }
    }


    /**
     * Hides one key on its data server; on SUCCESS the local cache entry is dropped.
     */
    class HideOps extends BaseOps<ResultCode> {
        Serializable key;

        HideOps(int namespace, Serializable key) {
            super(namespace, 20);
            this.key = key;
            resultFuture = new TairResultCodeFuture<ResultCode>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            if (tm.shouldForbiddenThisKey(namespace, key)) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }
            RequestHidePacket packet = new RequestHidePacket(tm.getTranscoder());
            packet.setNamespace(namespace);
            packet.addKey(key);

            int ec = packet.encode();
            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }

            final TairFuture<BasePacket> retCodeFuture = tm.sendAsyncRequest(namespace, key, packet, false,
                    TairClient.SERVER_TYPE.DATA_SERVER);

            retCodeFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    BasePacket returnPacket = null;
                           try {
                              returnPacket = localFuture.getWithException();
                              } catch (Exception e) {
                              resultFuture.setException(e);
                              return;
                           }
    
                    // CONNERROR is only an initial value; both branches below assign the code.
                    ResultCode resultCode = ResultCode.CONNERROR; 
                    if (returnPacket instanceof ReturnPacket){
                           resultCode = ResultCode.valueOf(((ReturnPacket)returnPacket).getCode());
                           if (resultCode == ResultCode.SUCCESS) {
                              // The cache entry is dropped only when the hide succeeded.
                              tm.invalidLocalCache(namespace, key);
                           }
                          tm.checkConfigVersion(returnPacket.getConfigVersion());
                        } else {
                            // A reply of another type keeps its own result code and is logged.
                            resultCode=ResultCode.valueOf(returnPacket.getResultCode());
                            log.error("failed cast " + returnPacket.getClass() + "  to "
                                    + ReturnPacket.class);
                        }    
    
                    resultFuture.setResult(resultCode);
                }
            });
        }
    }
    
    /**
     * Reads one key, hidden values included. The local cache is tried first, then the get-hidden
     * packet goes through sendSingleKeyRequestAsync, and the answer refreshes the cache with a
     * status that records whether the entry is hidden.
     */
    class GetHiddenOps extends BaseOps<Result<DataEntry>> {
        Serializable key;

        GetHiddenOps(int namespace, Serializable key) {
            super(namespace, 22);
            this.key = key;
            resultFuture = new TairResultFuture<Result<DataEntry>>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            if (tm.shouldForbiddenThisKey(namespace, key)) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }

            // lookup local cache
            ResultCode resultCode = ResultCode.CONNERROR;
            DataEntry resultObject = null;
            DataEntryLocalCache cache = tm.tryGetLocalCache(namespace);
            if (cache != null) {
                LocalCacheHitCount.readAdd(namespace, tm); 
                CacheEntry entry = cache.get(key);
                if (entry != null) {
                    LocalCacheHitCount.hitCacheAdd(namespace, tm); 
                    // From the cache, EXIST and ITEM_HIDDEN both return SUCCESS with the cached
                    // data, and NOTEXIST gives DATANOTEXSITS. An entry with another status leaves
                    // the initial CONNERROR with no value.
                    if (entry.status == Status.NOTEXIST) {
                        resultCode = ResultCode.DATANOTEXSITS;
                        resultObject = null;
                    } else if (entry.status == Status.EXIST ||
                            entry.status == Status.ITEM_HIDDEN) {
                        resultCode = ResultCode.SUCCESS;
                        resultObject = entry.data;
                    }
                    resultFuture.setResult(new Result(resultCode, resultObject)); 
                    return;
                }
            }
            RequestGetHiddenPacket packet = new RequestGetHiddenPacket(tm.getTranscoder());
            packet.setNamespace(namespace);
            packet.addKey(key);

            int ec = packet.encode();
            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }

            TairSendRequestStatus status = new TairSendRequestStatus();
            // use get logic to save hot zone 
            TairFuture<BasePacket> packetFuture = sendSingleKeyRequestAsync(namespace, key, 
                    packet, true, status, rawNs);

            // Maps the reply like GetOps does, except that the entry's key is not rewritten from a
            // MixedKey and the cache is refreshed only for ResponseGetPacket replies.
            packetFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    BasePacket returnPacket = null;
                    try {
                        returnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        resultFuture.setException(e);
                        return;
                    }
                    ResultCode resultCode = ResultCode.SUCCESS;
                    DataEntry resultObject = null;
                    // A reply of another type gives its own result code and is logged.
                    if (!(returnPacket instanceof ResponseGetPacket)) {
                        resultCode = ResultCode.valueOf(returnPacket.getResultCode());
                        log.error("failed cast " + returnPacket.getClass() + "  to "
                                + RequestGetHiddenPacket.class);
                    } else {
                        ResponseGetPacket response = (ResponseGetPacket) returnPacket;
                        List<DataEntry> entryList = response.getEntryList();

                        resultCode = ResultCode.valueOf(response.getResultCode());
                        if (resultCode == ResultCode.SUCCESS && entryList.size() > 0) {
                            resultObject = entryList.get(0);
                        }
                        tm.checkConfigVersion(response.getConfigVersion());
                        // update local cache
                        if (cache != null) {
                            // DATANOTEXSITS and DATAEXPIRED are cached as NOTEXIST. SUCCESS is
                            // cached as ITEM_HIDDEN or EXIST depending on isHidden(). Other codes
                            // leave the cache unchanged.
                            if (resultCode == ResultCode.DATANOTEXSITS
                                    || resultCode == ResultCode.DATAEXPIRED) {
                                cache.put(key, new CacheEntry(null, Status.NOTEXIST));
                            } else if (resultCode == ResultCode.SUCCESS) {
                                if (resultObject.isHidden()) {
                                    cache.put(key, new CacheEntry(resultObject, Status.ITEM_HIDDEN));
                                } else {
                                    cache.put(key, new CacheEntry(resultObject, Status.EXIST));
                                }
                            }
                        }
                    }
                    resultFuture.setResult(new Result(resultCode, resultObject));
                }
            });
        }
    }


    /**
     * Reads hidden and visible values for several sub keys of one prefix key. The flow follows
     * PrefixGetsNormalOps, but uses get-hidden packets, makes the hot-zone decision on the first
     * missed mixed key, and has a hot-zone write-back that also stores not-existing markers and
     * hides hidden keys.
     */
    class PrefixGetHiddensOps extends BaseOps<Result<Map<Object, Result<DataEntry>>>> {
        Serializable pkey;
        List<? extends Serializable> skeys;


        PrefixGetHiddensOps(int namespace, Serializable pkey, List<? extends Serializable> skeys) {
            super(namespace, 34);
            this.pkey = pkey;
            this.skeys = skeys;
            resultFuture = new TairResultFuture<Result<Map<Object, Result<DataEntry>>>>(tm.getTimeout());
        }

        /**
         * Sends a get-hidden request for the sub keys in queryKeys. key is the first missed mixed
         * key and must be a MixedKey, because the prefix is taken from it. The passed packet is
         * sent only to the hot zone; every data-server request is rebuilt from queryKeys.
         */
        TairFuture<BasePacket> sendMultiHiddenKeyRequest(final int namespace, final Serializable key,
                final List<Serializable> queryKeys, final BasePacket packet, boolean isRead) {
            final TairFutureImp<BasePacket> tairFutureImp = new TairFutureImp<BasePacket>(tm.getTimeout());

            boolean requestToHotZone = tm.shouldRequestToHotZone(namespace, key);
            if (!requestToHotZone) {   // hotzone do not use hook
                // For an ordinary key, a fresh packet is built from the prefix of key and
                // queryKeys and sent to the data server; its transport future is returned
                // directly.
                RequestPrefixGetHiddensPacket prefixGetHiddensPacket = new RequestPrefixGetHiddensPacket(tm.getTranscoder());
                prefixGetHiddensPacket.setNamespace(namespace);
                Object pKey = ((MixedKey) key).getPKey();
                for (Serializable queryKey : queryKeys) {
                    prefixGetHiddensPacket.addKey(new MixedKey(tm.getTranscoder(), pKey, queryKey));
                 } 
                prefixGetHiddensPacket.encode();
                return tm.sendAsyncRequest(namespace, key, prefixGetHiddensPacket, isRead,
                        TairClient.SERVER_TYPE.DATA_SERVER);
            }

            final TairClient hotZoneClient = tm.getHotZoneClient();

            TairFuture<BasePacket> hzPacketFuture = tm.sendAsyncRequest(namespace,
                    hotZoneClient, packet,   // hotzone
                    TairClient.SERVER_TYPE.DATA_SERVER);

            hzPacketFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>) future;
                    BasePacket hotzoneReturnPacket = null;
                    ResponsePrefixGetsPacket hzResponse = null;
                    try {
                        hotzoneReturnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        tairFutureImp.setException(e);
                        return;
                    }

                    if (hotzoneReturnPacket instanceof ResponsePrefixGetsPacket) {
                        hzResponse = (ResponsePrefixGetsPacket) hotzoneReturnPacket;
                        ResultCode resultCode = ResultCode.valueOf(hzResponse.getResultCode());
                        // Unlike the other prefix gets, a DATANOTEXSITS from the hot zone also
                        // lets the hot zone answer alone once nothing is left in queryKeys.
                        if (resultCode == ResultCode.SUCCESS || resultCode == ResultCode.ITEM_HIDDEN
                                || resultCode == ResultCode.PARTSUCC 
                                || resultCode == ResultCode.DATANOTEXSITS) {
                            Collection<Result<DataEntry>> results = hzResponse.getEntryMap().values();
                            // missCount against the hot-zone results gives DATANOTEXSITS when all
                            // missed and PARTSUCC when some did, as in the other prefix gets.
                            int missCount = tm.checkResponseValueSet(results, queryKeys);
                            if (queryKeys.isEmpty()) {
                                if (missCount == results.size()) {
                                    hzResponse.setResultCode(ResultCode.DATANOTEXSITS.getCode());
                                } else if (missCount > 0) {
                                    hzResponse.setResultCode(ResultCode.PARTSUCC.getCode());
                                }
                                tairFutureImp.setResult(hotzoneReturnPacket);
                                return;
                            }
                        }
                    }
                    final ResponsePrefixGetsPacket hzResponseCopy = hzResponse;

                    RequestPrefixGetHiddensPacket prefixGetHiddensPacket = new RequestPrefixGetHiddensPacket(
                            tm.getTranscoder());
                    prefixGetHiddensPacket.setNamespace(namespace);
                    Object pKey = ((MixedKey) (key)).getPKey();
                    for (Serializable queryKey : queryKeys) {
                        prefixGetHiddensPacket.addKey(new MixedKey(tm.getTranscoder(), pKey, queryKey));
                    }
                    prefixGetHiddensPacket.encode();
                    TairFuture<BasePacket> dsPacketFuture = tm.sendAsyncRequest(namespace,
                            key, prefixGetHiddensPacket,   // ds
                            isRead,
                            TairClient.SERVER_TYPE.DATA_SERVER);

                    dsPacketFuture.addListener(new TairFutureListener<BasePacket>() {

                        @Override
                        public void operationComplete(TairFuture<? extends BasePacket> future) {
                            TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                            BasePacket dsReturnPacket = null;
                            ResponsePrefixGetsPacket dsResponse = null;
                            try {
                                dsReturnPacket = localFuture.getWithException();
                            } catch (Exception e) {
                                tairFutureImp.setException(e);
                                return;
                            }
                            if (dsReturnPacket instanceof ResponsePrefixGetsPacket) {
                                dsResponse = (ResponsePrefixGetsPacket) dsReturnPacket;
                                ResultCode resultCode = ResultCode.valueOf(dsResponse.getResultCode());
                                if (resultCode == ResultCode.SUCCESS 
                                        || resultCode == ResultCode.ITEM_HIDDEN                      
                                        || resultCode == ResultCode.DATANOTEXSITS
                                        || resultCode == ResultCode.PARTSUCC) {
                                    Map<Object, Result<DataEntry>> resultMap = dsResponse.getEntryMap();
                                    // Write-back entries use the namespace's hot-zone expire time
                                    // from the hot-zone config, and version 0.
                                    int expiredTime = tm.getHotZoneConfig().getHotZoneExpiredTime(namespace);
                                    if (key instanceof MixedKey) {
                                        Object pkey = ((MixedKey) key).getPKey();
                                        List<KeyValuePack> keyValuePackList = new ArrayList<KeyValuePack>();
                                        List<Serializable> hiddenKeys = new ArrayList<Serializable>();
                                        for (Entry<Object, Result<DataEntry>> mapEntry : resultMap.entrySet()) {
                                            Result<DataEntry> entryResult = mapEntry.getValue();
                                            DataEntry entry = entryResult.getValue();
                                            // SUCCESS and ITEM_HIDDEN entries are stored with
                                            // their values, and hidden ones are also collected for
                                            // a prefix hide. DATANOTEXSITS is stored as a
                                            // HotZoneDataNotExist marker. Other codes are not
                                            // written back.
                                            if (entryResult.getRc() == ResultCode.SUCCESS) {
                                                keyValuePackList.add(new KeyValuePack(entry.getKey(), entry.getValue(),
                                                        (short)0, expiredTime));
                                            } else if (entryResult.getRc() == ResultCode.ITEM_HIDDEN) {
                                                keyValuePackList.add(new KeyValuePack(entry.getKey(), entry.getValue(),
                                                        (short)0, expiredTime));
                                                hiddenKeys.add((Serializable) entry.getKey());
                                            } else if (entryResult.getRc() == ResultCode.DATANOTEXSITS) {
                                                keyValuePackList.add(new KeyValuePack(entry.getKey(), 
                                                        new HotZoneDataNotExist(), (short) 0, expiredTime));
                                            }
                                        }
                                        // The puts and the hides are each sent only when there is
                                        // something to send.
                                        if (keyValuePackList.size() > 0) {
                                            tm.hotZonePrefixPutsAsync(namespace, pkey, keyValuePackList, 
                                                    hotZoneClient);
                                        }
                                        if (hiddenKeys.size() > 0) {
                                            tm.hotZonePrefixHidesAsync(namespace, pkey, hiddenKeys, 
                                                    hotZoneClient);
                                        }
                                    }
                                }
                                if (hzResponseCopy != null) { // 查询hotzone成功，用ds结果，hotzone没有的用hotzone的
                                    Collection<Result<DataEntry>> results = hzResponseCopy.getEntryMap().values();
                                    int notExistCount = 0, hzRealResultCount = 0;
                                    boolean allHotZoneHit = true;
                                    // Hot-zone entries other than HOTZONE_DATANOTEXSITS are put
                                    // into the data-server map under their entry's key; only
                                    // DATANOTEXSITS counts as not existing here, ITEM_HIDDEN does
                                    // not.
                                    for (Result<DataEntry> entryResult : results) {
                                        if (entryResult.getRc() != ResultCode.HOTZONE_DATANOTEXSITS) {
                                            if (entryResult.getRc() == ResultCode.DATANOTEXSITS) { 
                                                ++notExistCount;
                                            }
                                            hzRealResultCount++;
                                            dsResponse.getEntryMap().put(entryResult.getValue().getKey(), entryResult);
                                        } else { //ds结果为全集，hotzone未命中
                                            allHotZoneHit = false;
                                        }
                                    }
                                    // With at least one hot-zone miss, the data-server code
                                    // becomes PARTSUCC when it said DATANOTEXSITS but the hot zone
                                    // had existing entries, or when it said SUCCESS while the hot
                                    // zone had missing ones.
                                    if (!allHotZoneHit) {
                                        ResultCode dsRc = ResultCode.valueOf(dsResponse.getResultCode());
                                        if (notExistCount < hzRealResultCount
                                                && dsRc == ResultCode.DATANOTEXSITS) {
                                            dsResponse.setResultCode(ResultCode.PARTSUCC.getCode());
                                        } else if (notExistCount > 0
                                                && dsRc == ResultCode.SUCCESS) {
                                            dsResponse.setResultCode(ResultCode.PARTSUCC.getCode());
                                        }
                                    }
                                }
                            }
                            tairFutureImp.setResult(dsReturnPacket);
                        }
                    });
                }
            });
            return tairFutureImp;
        }

        @Override
        void request() {
            super.request();
            if (tm.shouldForbiddenThisKey(namespace, new MixedKey(pkey, null))) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }

            // Zero sub keys and more than 1024 both give TOO_MANY_KEYS.
            if (skeys.size() > 1024 || skeys.size() == 0) {
                throw new TairErrorCodeException(ResultCode.TOO_MANY_KEYS);
            }

            Map<Object, Result<DataEntry>> entryMap = new HashMap<Object, Result<DataEntry>>();

            DataEntryLocalCache cache = tm.tryGetLocalCache(namespace);
            List<MixedKey> missedKeys = new ArrayList<MixedKey>();
            List<Serializable> queryKeys = new LinkedList<Serializable>(); // temp keys
            boolean allHit = true;
            boolean allNotHit = true;
            for (Serializable obj : skeys) {
                MixedKey mk = new MixedKey(tm.getTranscoder(), pkey, obj);
                // Unlike the other prefix gets, readAdd is called once per key inside the loop.
                if (cache != null) {
                    LocalCacheHitCount.readAdd(namespace, tm); 
                    CacheEntry entry = cache.get(mk);
                    if (entry != null) {
                        LocalCacheHitCount.hitCacheAdd(namespace, tm); 
                        // As in PrefixGetsNormalOps, NOTEXIST clears allHit and EXIST clears
                        // allNotHit; here ITEM_HIDDEN also clears allNotHit and keeps its cached
                        // data.
                        if (entry.status == Status.NOTEXIST) {
                            allHit = false;
                            entryMap.put(mk.getSKey(), new Result<DataEntry>(ResultCode.DATANOTEXSITS));
                        } else if (entry.status == Status.EXIST) {
                            allNotHit = false;
                            entryMap.put(mk.getSKey(), new Result<DataEntry>(ResultCode.SUCCESS, entry.data));
                        } else if (entry.status == Status.ITEM_HIDDEN) {
                            allNotHit = false;
                            entryMap.put(mk.getSKey(), new Result<DataEntry>(ResultCode.ITEM_HIDDEN, entry.data)); 
                        }
                    } else {
                        allHit = false;
                        missedKeys.add(mk);
                        queryKeys.add(obj);
                    }
                } else {
                    allHit = false;
                    missedKeys.add(mk);
                    queryKeys.add(obj);
                }
            }
            // All keys were answered by the cache. Example: EXIST and ITEM_HIDDEN leave allHit
            // true and give SUCCESS; two NOTEXIST give DATANOTEXSITS; NOTEXIST with EXIST gives
            // PARTSUCC.
            if (missedKeys.isEmpty()) { // get all keys from local cache
                if (allHit) {
                    resultFuture.setResult(new Result<Map<Object, Result<DataEntry>>>(ResultCode.SUCCESS, entryMap));
                } else if (allNotHit) {
                    resultFuture.setResult(new Result<Map<Object, Result<DataEntry>>>(ResultCode.DATANOTEXSITS, entryMap));
                } else {
                    resultFuture.setResult(new Result<Map<Object, Result<DataEntry>>>(ResultCode.PARTSUCC, entryMap));
                }
                return;
            }

            RequestPrefixGetHiddensPacket packet = new RequestPrefixGetHiddensPacket(tm.getTranscoder());
            packet.setNamespace(namespace);

            for (MixedKey obj: missedKeys) {
                packet.addKey(obj);
            }

            int ec = packet.encode();
            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }

            // The first missed mixed key routes the request and decides the hot-zone path;
            // missedKeys is not empty here.
            TairFuture<BasePacket> packetFuture = sendMultiHiddenKeyRequest(namespace, missedKeys.get(0),
                    queryKeys, packet, true);
            packetFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    BasePacket returnPacket = null;
                    try {
                        returnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        resultFuture.setException(e);
                        return;
                    }
                    ResultCode rc = ResultCode.SUCCESS;
                    if (returnPacket instanceof ResponsePrefixGetsPacket) {
                        ResponsePrefixGetsPacket r = (ResponsePrefixGetsPacket) returnPacket;
                        Map<Object, Result<DataEntry>> resultMap = r.getEntryMap();
                        entryMap.putAll(resultMap);
                        // Each server entry refreshes the cache: SUCCESS as EXIST; otherwise an
                        // entry whose DataEntry is hidden as ITEM_HIDDEN; otherwise DATANOTEXSITS
                        // and DATAEXPIRED as NOTEXIST.
                        if (cache != null) {
                            for (Entry<Object, Result<DataEntry>> entry : resultMap.entrySet()) {
                                MixedKey key = new MixedKey(pkey, entry.getKey());
                                if (entry.getValue().getRc() == ResultCode.SUCCESS) {
                                    cache.put(key, new CacheEntry(entry.getValue().getValue(), Status.EXIST)); 
                                } else if (entry.getValue().getValue().isHidden()) {
                                    cache.put(key, new CacheEntry(entry.getValue().getValue(), Status.ITEM_HIDDEN));
                                } else if (entry.getValue().getRc() == ResultCode.DATANOTEXSITS
                                        || entry.getValue().getRc() == ResultCode.DATAEXPIRED) {
                                    cache.put(key, new CacheEntry(null, Status.NOTEXIST)); 
                                }
                            }
                        }
                        // The overall code comes from the server's reply; cached entries in
                        // entryMap do not change it.
                        rc = ResultCode.valueOf(r.getResultCode());
                        tm.checkConfigVersion(r.getConfigVersion());
                    }
                    resultFuture.setResult(new Result<Map<Object, Result<DataEntry>>>(rc, entryMap));
                }
            });
        }
    }
    
    /**
     * Reads one hidden sub key by running PrefixGetHiddensOps on a one-element list and taking the
     * single entry out of its map.
     */
    class PrefixGetHiddenOps extends BaseOps<Result<DataEntry>> {
        Serializable pkey;
        Serializable skey;


        PrefixGetHiddenOps(int namespace, Serializable pkey, Serializable skey) {
            super(namespace, 34);
            this.pkey = pkey;
            this.skey = skey;
            resultFuture = new TairResultFuture<Result<DataEntry>>(tm.getTimeout());
        }

        @Override
        void request() {
            // The base checks run here and again in the nested operation, which gets rawNs so that
            // its own mapping starts from the caller's value.
            super.request();
            List<Serializable> skeys = new ArrayList<Serializable>();
            skeys.add(skey);
            TairFuture<Result<Map<Object, Result<DataEntry>>>> resultTairFuture = 
                    new PrefixGetHiddensOps(rawNs, pkey, skeys).process();

            resultTairFuture.addListener(new TairFutureListener<Result<Map<Object, Result<DataEntry>>>>() {

                @Override
                public void operationComplete(TairFuture<? extends Result<Map<Object, Result<DataEntry>>>> future) {
                    // The nested future's get() does not throw; a failure arrives as a Result
                    // holding only a code.
                    Result<Map<Object, Result<DataEntry>>> result = future.get();
                         DataEntryLocalCache cache = tm.tryGetLocalCache(namespace);
                         if (cache != null) {
                             ResultCode rc = result.getRc();
                             MixedKey key = new MixedKey(tm.getTranscoder(), pkey, skey);
                             // An overall DATANOTEXSITS or DATAEXPIRED is also cached as NOTEXIST
                             // under this sub key's mixed key.
                             if (rc == ResultCode.DATANOTEXSITS
                                     || rc == ResultCode.DATAEXPIRED) {
                                 cache.put(key, new CacheEntry(null, Status.NOTEXIST));
                             }
                         }
                         // The first map entry, if any, is the result; with a null or empty map,
                         // the result holds only the overall code.
                         if (result.getValue() != null) {
                                Iterator iterator = result.getValue().entrySet().iterator();
                            if (iterator.hasNext()) {
                                    Map.Entry<Object, Result<DataEntry>> entry = (Map.Entry) iterator.next();
                                    PrefixGetHiddenOps.this.resultFuture.setResult(entry.getValue());
                                    return;
                                 }
                            }
                            PrefixGetHiddenOps.this.resultFuture.setResult(new Result<DataEntry>
                                (result.getRc()));
                }
            });
        }
    }

    /**
     * Hides several sub keys of one prefix key in one packet, routed by the first sub key's mixed
     * key; the local cache entries are dropped while the packet is built.
     */
    class PrefixHidesOps extends BaseOps<Result<Map<Object, ResultCode>>> {
        Serializable pkey;
        List<? extends Serializable> skeys;

        PrefixHidesOps(int namespace, Serializable pkey, List<? extends Serializable> skeys) {
            super(namespace, 31);
            this.pkey = pkey;
            this.skeys = skeys;
            resultFuture = new TairResultFuture<Result<Map<Object, ResultCode>>>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            if (tm.shouldForbiddenThisKey(namespace, new MixedKey(pkey, null))) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }

            // Zero sub keys and more than 1024 both give TOO_MANY_KEYS, which also keeps
            // skeys.get(0) below from failing.
            if (skeys.size() > 1024 || skeys.size() == 0) {
                throw new TairErrorCodeException(ResultCode.TOO_MANY_KEYS);
            }
            
            RequestPrefixHidesPacket packet = new RequestPrefixHidesPacket(tm.getTranscoder());
            packet.setNamespace(namespace);
            for (Serializable key : skeys) {
                MixedKey mk = new MixedKey(tm.getTranscoder(), pkey, key);
                packet.addKey(mk);
                tm.invalidLocalCache(namespace, mk);
            }
                
            MixedKey key = new MixedKey(tm.getTranscoder(), pkey, skeys.get(0));

            int ec = packet.encode();
            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            }
            else if (ec == 2){
                throw new TairErrorCodeException(ResultCode.VALUETOLARGE);
            }
            else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }

            final TairFuture<BasePacket> packetFuture = tm.sendAsyncRequest(namespace, key, packet, false,
                    TairClient.SERVER_TYPE.DATA_SERVER);
            packetFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    BasePacket returnPacket = null;
                    try {
                        returnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        resultFuture.setException(e);
                        return;
                    }
                    ResultCode rc = ResultCode.SUCCESS;
                    Map<Object, ResultCode> keyCodeMap = null;
    
                    if ((returnPacket instanceof MReturnPacket)) {
                        MReturnPacket r = (MReturnPacket) returnPacket;
                        rc = ResultCode.valueOf(r.getCode());
                        // The reply's key-to-code map is kept only when the code is not SUCCESS.
                        if (!rc.equals(ResultCode.SUCCESS)) {
                            keyCodeMap = r.getKeyCodeMap();
                        }
                        tm.checkConfigVersion(returnPacket.getConfigVersion());
                    }
    
                    resultFuture.setResult(new Result<Map<Object, ResultCode>>(rc, keyCodeMap));
                }
            });
        }
    }

    /**
     * Hides one key through an invalid server, or through HideOps when none is chosen or the
     * server's queue overflows.
     */
    class HideByProxyOps extends BaseOps<ResultCode> {
        Serializable key;

        HideByProxyOps(int namespace, Serializable key) {
            super(namespace, 21);
            this.key = key;
            resultFuture = new TairResultCodeFuture<ResultCode>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            final InvalidServer invalidServer = tm.getInvalidServerManager()
                    .chooseInvalidServer();

            if (invalidServer == null) {
                if (log.isDebugEnabled()) {
                    log.debug("no invalid server available, use hide instead");
                }

                // use traditional hide operation instead
                new HideOps(rawNs, key).process().addListener(new TairFutureListener<ResultCode>() {

                    @Override
                    public void operationComplete(TairFuture<? extends ResultCode> future) {
                        resultFuture.setResult(future.get());
                    }
                });
            } else {
                // The forbidden check is made only on the proxy path; the HideOps fallback makes
                // its own.
                if (tm.shouldForbiddenThisKey(namespace, key)) {
                    throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
                }
                RequestHideByProxyPacket packet = new RequestHideByProxyPacket(
                        tm.getTranscoder(), tm.getGroupName());
                // Sync field 0, the value the prefix variants send for CallMode.SYNC.
                packet.setSync(0); 
                packet.setNamespace(namespace);
                packet.addKey(key);
                int ec = packet.encode();
                if (ec == 1) {
                    throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
                } else if (ec == 3) {
                    throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
                }
                // Addressed to the invalid server rather than routed by key.
                TairFuture<BasePacket> returnPacketFuture = tm.sendAsyncRequest(namespace,
                        hostToLong(invalidServer.getAddress()), packet, false,
                        TairClient.SERVER_TYPE.DATA_SERVER);
                returnPacketFuture.addListener(new TairFutureListener<BasePacket>() {
    
                    @Override
                    public void operationComplete(TairFuture<? extends BasePacket> future) {
                        BasePacket returnPacket = null;
                        TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                        try {
                            returnPacket = localFuture.getWithException();
                        } catch (Exception e) {
                            resultFuture.setException(e);
                            // A transport failure is charged to the invalid server and fails the
                            // call.
                            invalidServer.failed();
                            return;
                        }
                        ResultCode rc = ResultCode.CONNERROR;
                        if (returnPacket instanceof ReturnPacket) {
                            rc = ResultCode.valueOf(((ReturnPacket) returnPacket).getCode());
                            // QUEUE_OVERFLOWED reruns the hide with HideOps and takes its result;
                            // the server's counters are not updated in that case.
                            if (rc.equals(ResultCode.QUEUE_OVERFLOWED)) {
                                log.warn("async queue of invalid server overflowed, using hide");
                                new HideOps(rawNs, key).process().addListener(new TairFutureListener<ResultCode>() {
                                    @Override
                                    public void operationComplete(TairFuture<? extends ResultCode> future) {
                                        resultFuture.setResult(future.get());
                                    }
                                });
                                return;
                            }
                            // Other codes are charged to the server: SUCCESS through successed(),
                            // anything else through failed(). A reply of another type leaves rc at
                            // CONNERROR and touches neither counter.
                            if (rc.equals(ResultCode.SUCCESS)) {
                                invalidServer.successed();
                            } else {
                                invalidServer.failed();
                            }
                        }
                        resultFuture.setResult(rc);
                    }
                });
            }
        }
    }

    /**
     * Hides several sub keys in one packet through an invalid server, falling back to
     * PrefixHidesOps when none is chosen or the server's queue overflows.
     */
    class PrefixHidesByProxyOps extends BaseOps<Result<Map<Object, ResultCode>>> {
        Serializable pkey;
        List<? extends Serializable> skeys; 
        CallMode callMode;

        PrefixHidesByProxyOps(int namespace, Serializable pkey, List<? extends Serializable> skeys,
                CallMode callMode) {
            super(namespace, 33);
            this.pkey = pkey;
            this.skeys = skeys;
            this.callMode = callMode;
            resultFuture = new TairResultFuture<Result<Map<Object, ResultCode>>>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            final InvalidServer invalidServer = tm.getInvalidServerManager()
                    .chooseInvalidServer();

            if (invalidServer == null) {
                if (log.isDebugEnabled()) {
                    log.debug("no invalid server available, use prefixHides instead");
                }

                new PrefixHidesOps(rawNs, pkey, skeys).process().addListener(
                    new TairFutureListener<Result<Map<Object, ResultCode>>>() {
    
                        @Override
                        public void operationComplete(TairFuture<? extends Result<Map<Object, ResultCode>>> future) {
                            resultFuture.setResult(future.get());
                        }
                    });
                return;
            }
            // The forbidden and size checks apply only on the proxy path. There is no empty-list
            // check here, while the PrefixHidesOps fallback rejects an empty list.
            if (tm.shouldForbiddenThisKey(namespace, new MixedKey(pkey, null))) {
                throw new TairErrorCodeException(ResultCode.KEY_IS_FORBIDDEN);
            }
                
            if (skeys.size() > 1024) {
                throw new TairErrorCodeException(ResultCode.TOO_MANY_KEYS);
            }

            RequestPrefixHidesByProxyPacket packet = new RequestPrefixHidesByProxyPacket(
                    tm.getTranscoder(), tm.getGroupName());
            packet.setNamespace(namespace);
                
            // SYNC is sent as 0 and ASYNC as 1; any other mode, null included, throws
            // UnsupportedOperationException past process().
            if (callMode == CallMode.SYNC) {
                packet.setSync(0);
            } else if (callMode == CallMode.ASYNC) {
                packet.setSync(1);
            } else {
                throw new UnsupportedOperationException("unknown call mode");
            }

            // Keys are added without touching the local cache.
            for (Serializable skey : skeys) {
                MixedKey key = new MixedKey(tm.getTranscoder(), pkey, skey);
                packet.addKey(key);
            }

            int ec = packet.encode();
            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }

            final TairFuture<BasePacket> returnPacketFuture = tm.sendAsyncRequest(
                namespace, hostToLong(invalidServer.getAddress()), packet, false,
                TairClient.SERVER_TYPE.DATA_SERVER);

            returnPacketFuture.addListener(new TairFutureListener<BasePacket>() {

                @Override
                public void operationComplete(TairFuture<? extends BasePacket> future) {
                    BasePacket returnPacket = null;
                    TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                    try {
                        returnPacket = localFuture.getWithException();
                    } catch (Exception e) {
                        resultFuture.setException(e);
                        invalidServer.failed();
                        return;
                    }
                    ResultCode rc = ResultCode.CONNERROR;

                    if (returnPacket instanceof ReturnPacket) {
                        rc = ResultCode.valueOf(((ReturnPacket) returnPacket).getCode());

                        // QUEUE_OVERFLOWED reruns the keys through PrefixHidesOps and takes its
                        // result, including its key-to-code map.
                        if (rc.equals(ResultCode.QUEUE_OVERFLOWED)) {
                            log.warn("async queue of invalid server overflowed, using prefixHides");
                            new PrefixHidesOps(rawNs, pkey, skeys).process().addListener(
                                new TairFutureListener<Result<Map<Object, ResultCode>>>() {
                                    @Override
                                    public void operationComplete(TairFuture<? extends Result<Map<Object, ResultCode>>> future) {
                                        resultFuture.setResult(future.get());
                                    }
                                });
                            return;
                        }

                        if (rc.equals(ResultCode.SUCCESS)) {
                            invalidServer.successed();
                        } else {
                            invalidServer.failed();
                        }
                    }
                    // Only the code is returned on the proxy path.
                    resultFuture.setResult(new Result(rc));
                }
            });
        }
    }

    /**
     * Puts several key/value pairs in one packet to the server of one bucket; every key must fall
     * into the same bucket.
     */
    class BatchPutOps extends BaseOps<ResultCode> {
        List<KeyValuePack> kvRecords;

        BatchPutOps(int namespace, List<KeyValuePack> kvRecords) {
            super(namespace, 33);
            this.kvRecords = kvRecords;
            resultFuture = new TairResultCodeFuture<ResultCode>(tm.getTimeout());
        }

        @Override
        void request() {
            super.request();
            // At most 1024 records per call.
            if (kvRecords.size() > 1024) {
                throw new TairErrorCodeException(
                        ResultCode.TOO_MANY_KEYS);
            }

            int bucket = 0;
            boolean bGetFirstBucket = false;
            int tmpbucket;
            // The first key's bucket becomes the target, and every later key must match it.
            // Example: buckets 5, 5 and 7 throw BUCKET_ERROR at the third key, before anything has
            // been sent.
            for (KeyValuePack kv : kvRecords) {
                tmpbucket = tm.getBucketOfKey((Serializable) kv.getKey());
                if (bGetFirstBucket == false) {
                    bGetFirstBucket = true;
                    bucket = tmpbucket;
                }
                else {
                    if (tmpbucket != bucket) {
                        throw new TairErrorCodeException(
                                ResultCode.BUCKET_ERROR);
                    }
                }
            }

            RequestMPutPacket packet = new RequestMPutPacket(
                    tm.getTranscoder());
            packet.setRecords(kvRecords);
            packet.setNamespace(namespace);
            packet.setBucket(bucket);

            int ec = packet.encode();
            if (ec == 1) {
                throw new TairErrorCodeException(ResultCode.KEYTOLARGE);
            } else if (ec == 2) {
                throw new TairErrorCodeException(ResultCode.VALUETOLARGE);
            } else if (ec == 3) {
                throw new TairErrorCodeException(ResultCode.SERIALIZEERROR);
            }

            // The client is looked up by bucket rather than by key, and the packet carries that
            // bucket.
            TairClient client = tm.getClient(bucket, false);
            final TairFuture<BasePacket> retCodeFuture = tm.sendAsyncRequest(
                namespace, client, packet,
                TairClient.SERVER_TYPE.DATA_SERVER);

            retCodeFuture.addListener(new TairFutureListener<BasePacket>() {
                    @Override
                    public void operationComplete(TairFuture<? extends BasePacket> future) {
                        TairFutureImp<BasePacket> localFuture = (TairFutureImp<BasePacket>)future;
                        BasePacket packet = null;
                        try {
                            packet = localFuture.getWithException();
                        } catch (Exception e) {
                            resultFuture.setException(e);
                            return;
                        }
                
                        // A ReturnPacket's code becomes the result after its config version is
                        // passed on; any other reply becomes an exception with that packet's
                        // result code.
                        if (packet instanceof ReturnPacket) {
                            ReturnPacket rp = (ReturnPacket) packet;
                            ResultCode rc = ResultCode.valueOf(rp.getCode());
                            tm.checkConfigVersion(rp.getConfigVersion());
                            resultFuture.setResult(rc);
                        } else {
                            log.error("batchput can not cast " + packet.getClass()
                                    + " to ReturnPacket");
                            resultFuture.setException(new TairErrorCodeException(ResultCode.valueOf(packet.getResultCode())));
                        }
                    }
                });
        }
    }
}
