package com.taobao.tair.impl;

import static com.taobao.tair.etc.TairUtil.hostToLong;

import com.taobao.eagleeye.EagleEye;
import com.taobao.tair.DataEntry;
import com.taobao.tair.LocalCacheHitCount;
import com.taobao.tair.PressiveTestController;
import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.async.EagleEyeFuture;
import com.taobao.tair.async.TairErrorCodeException;
import com.taobao.tair.async.TairFuture;
import com.taobao.tair.async.TairFutureImp;
import com.taobao.tair.comm.DataEntryLocalCache;
import com.taobao.tair.comm.HotKeyCache;
import com.taobao.tair.comm.HotZoneDataNotExist;
import com.taobao.tair.comm.TairClient;
import com.taobao.tair.comm.TairTranscoder;
import com.taobao.tair.comm.Transcoder;
import com.taobao.tair.etc.KeyValuePack;
import com.taobao.tair.etc.MixedKey;
import com.taobao.tair.etc.TairClientException;
import com.taobao.tair.etc.TranscoderCustom;
import com.taobao.tair.packet.BasePacket;
import com.taobao.tair.packet.RequestHidePacket;
import com.taobao.tair.packet.RequestPrefixHidesPacket;
import com.taobao.tair.packet.RequestPrefixPutsPacket;
import com.taobao.tair.packet.RequestPutPacket;
import com.taobao.tair.packet.RequestStatisticsPacket;
import com.taobao.tair.packet.ResponseStatisticsPacket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins the async API to the servers: routing through the config server's table (or to one data
 * server in direct mode), the network clients, the local caches, the hot keys and the hot zone,
 * the invalid servers and the settings that the operations read.
 */
public class DefaultTairManager {
    private static final Logger log = LoggerFactory.getLogger(DefaultTairManager.class);

    private static String appName;
    private static boolean fastPrefixGet;

    private List<String> configServerList;
    private String groupName;
    private String dataServer;
    private int timeout = 2000;
    private int namespaceOffset;
    private Map<Integer, Integer> namespaceMapping = Collections.emptyMap();
    private Map<Integer, String> customName = new HashMap<Integer, String>();
    private String customGroupName;
    private boolean header;
    private int testflowExpireTime = 3600;
    private Map<Integer, Set<Object>> forbiddenKeys = Collections.emptyMap();
    private final Map<Integer, DataEntryLocalCache> localCaches = new ConcurrentHashMap<Integer, DataEntryLocalCache>();
    private final HotZoneConfig hotZoneConfig = new HotZoneConfig();
    private final TairTranscoder transcoder = new TairTranscoder();

    private volatile boolean inited;
    private boolean direct;
    private long serverId;
    private ConfigServer configServer;
    private TairClient hotZoneClient;
    private final HotKeyCache hotKeyCache = new HotKeyCache();
    private final InvalidServerManager invalidServerManager = new InvalidServerManager();
    private final ConcurrentHashMap<Long, TairClient> clients = new ConcurrentHashMap<Long, TairClient>();

    /**
     * Connects: to the one data server in direct mode, else fetches the group's table from the
     * config servers; fails when no config server gives it.
     */
    public synchronized void init() {
        if (inited) {
            return;
        }
        if (dataServer != null) {
            direct = true;
            serverId = hostToLong(dataServer);
            configServer = new ConfigServer(this, serverId);
        } else {
            configServer = new ConfigServer(this, configServerList, groupName);
            if (!configServer.retrieveConfigure()) {
                throw new TairClientException("can not get group " + groupName + " from " + configServerList);
            }
        }
        if (hotZoneConfig.getServer() != null) {
            hotZoneClient = getClient(hostToLong(hotZoneConfig.getServer()));
        }
        inited = true;
    }

    public synchronized void close() {
        inited = false;
        for (TairClient client : clients.values()) {
            client.close();
        }
        clients.clear();
        LocalCacheHitCount.clearAll();
    }

    public TairClient getClient(long address) {
        TairClient client = clients.get(address);
        if (client == null) {
            client = new TairClient(address, transcoder, timeout);
            TairClient last = clients.putIfAbsent(address, client);
            if (last != null) {
                client = last;
            }
        }
        return client;
    }

    /**
     * The client of the data server that holds a bucket.
     */
    public TairClient getClient(int bucket, boolean isRead) {
        long address = configServer.getServerByBucket(bucket);
        return address == 0 ? null : getClient(address);
    }

    public int getBucketOfKey(Serializable key) {
        return configServer.getBucket(transcoder.encode(key, false, Transcoder.ObjectType.key));
    }

    /**
     * Sends to the data server of a key.
     */
    public TairFuture<BasePacket> sendAsyncRequest(int namespace, Serializable key, BasePacket packet,
            boolean isRead, TairClient.SERVER_TYPE type) {
        long address;
        try {
            address = isDirect() ? serverId
                    : configServer.getServer(transcoder.encode(key, false, Transcoder.ObjectType.key), isRead);
        } catch (RuntimeException e) {
            return failedFuture(ResultCode.SERIALIZEERROR);
        }
        return send(namespace, address == 0 ? null : getClient(address), packet, key);
    }

    /**
     * Sends to a server address.
     */
    public TairFuture<BasePacket> sendAsyncRequest(int namespace, Long address, BasePacket packet,
            boolean isRead, TairClient.SERVER_TYPE type) {
        return send(namespace, getClient(address), packet, null);
    }

    public TairFuture<BasePacket> sendAsyncRequest(int namespace, TairClient client, BasePacket packet,
            TairClient.SERVER_TYPE type) {
        return send(namespace, client, packet, null);
    }

    private TairFuture<BasePacket> failedFuture(ResultCode rc) {
        TairFutureImp<BasePacket> future = new TairFutureImp<BasePacket>(timeout);
        future.setException(new TairErrorCodeException(rc));
        return future;
    }

    /**
     * Traces the call, sends, and completes the future with the reply; a hot mark in the reply to
     * a keyed read goes to the hot-key cache.
     */
    private TairFuture<BasePacket> send(int namespace, TairClient client, BasePacket packet, final Object key) {
        if (client == null) {
            return failedFuture(ResultCode.CONNERROR);
        }
        EagleEye.startRpc(String.valueOf(packet.getPcode()), getCustomGroupName());
        EagleEye.rpcClientSend();
        final EagleEyeFuture<BasePacket> future = new EagleEyeFuture<BasePacket>(timeout, namespace);
        future.storeEagleEyeContext();
        client.send(packet, timeout, new TairClient.ResponseListener() {
            @Override
            public void responseReceived(BasePacket reply) {
                if (key != null && reply.getHotKeyType() != 0) {
                    hotKeyCache.putHotKey(key, reply.getHotKeyType());
                }
                future.setResult(reply);
            }

            @Override
            public void exceptionCaught(ResultCode resultCode) {
                future.setException(new TairErrorCodeException(resultCode));
            }
        });
        return future;
    }

    public void checkConfigVersion(int version) {
        configServer.checkConfigVersion(version);
    }

    /**
     * Server statistics added up over the data servers of the group.
     */
    public Result<StatisticsResult> retrieveStatFromAllDataserver() {
        Map<String, Map<String, Long>> areaStat = new HashMap<String, Map<String, Long>>();
        for (long address : configServer.getAliveNodes()) {
            RequestStatisticsPacket packet = new RequestStatisticsPacket(transcoder);
            packet.encode();
            BasePacket reply;
            try {
                reply = ((TairFutureImp<BasePacket>) sendAsyncRequest(0, address, packet, true,
                        TairClient.SERVER_TYPE.DATA_SERVER)).getWithException();
            } catch (Exception e) {
                return new Result<StatisticsResult>(((TairErrorCodeException) e).getResultCode());
            }
            if (!(reply instanceof ResponseStatisticsPacket)) {
                return new Result<StatisticsResult>(ResultCode.valueOf(reply.getResultCode()));
            }
            for (Map.Entry<String, Map<String, Long>> ns : ((ResponseStatisticsPacket) reply).getAreaStat().entrySet()) {
                Map<String, Long> sum = areaStat.get(ns.getKey());
                if (sum == null) {
                    sum = new HashMap<String, Long>();
                    areaStat.put(ns.getKey(), sum);
                }
                for (Map.Entry<String, Long> c : ns.getValue().entrySet()) {
                    Long old = sum.get(c.getKey());
                    sum.put(c.getKey(), (old == null ? 0 : old) + c.getValue());
                }
            }
        }
        return new Result<StatisticsResult>(ResultCode.SUCCESS, new StatisticsResult(areaStat));
    }

    // ---- local cache

    /**
     * Gives a namespace a local cache of capacity entries, each answering for expireTime ms.
     */
    public void setLocalCache(int namespace, int capacity, long expireTime) {
        localCaches.put(namespace, new DataEntryLocalCache(capacity, expireTime));
    }

    public DataEntryLocalCache getLocalCache(int namespace) {
        return localCaches.get(namespace);
    }

    public DataEntryLocalCache tryGetLocalCache(int namespace) {
        return getLocalCache(namespace);
    }

    public void invalidLocalCache(int namespace, Object key) {
        DataEntryLocalCache cache = localCaches.get(namespace);
        if (cache != null) {
            cache.remove(key);
        }
    }

    public void invalidLocalCache(int namespace, List<? extends Object> keys) {
        for (Object key : keys) {
            invalidLocalCache(namespace, key);
        }
    }

    // ---- hot keys and hot zone

    public boolean shouldRequestToHotZone(int namespace, Object key) {
        return hotZoneClient != null && hotZoneConfig.hasNamespace(namespace) && hotKeyCache.isHotKey(key);
    }

    public TairClient getHotZoneClient() {
        return hotZoneClient;
    }

    public HotZoneConfig getHotZoneConfig() {
        return hotZoneConfig;
    }

    /**
     * True when a hot-zone entry only records that the key is absent; its value is then cleared.
     */
    public boolean checkAndSetDataEntryCacheFlag(DataEntry entry) {
        if (entry != null && entry.getValue() instanceof HotZoneDataNotExist) {
            entry.setValue(null);
            return true;
        }
        return false;
    }

    /**
     * Marks the hot-zone results: a key it holds is answered (and leaves queryKeys), a recorded
     * absence becomes DATANOTEXSITS and is counted as a miss, any other key becomes
     * HOTZONE_DATANOTEXSITS and stays to be asked of the data server. Returns the miss count.
     */
    public int checkResponseValueSet(Collection<Result<DataEntry>> results, List<Serializable> queryKeys) {
        int missCount = 0;
        for (Result<DataEntry> r : results) {
            if (r.getRc() == ResultCode.SUCCESS || r.getRc() == ResultCode.ITEM_HIDDEN) {
                if (checkAndSetDataEntryCacheFlag(r.getValue())) {
                    r.setRc(ResultCode.DATANOTEXSITS);
                    missCount++;
                }
                queryKeys.remove(r.getValue().getKey());
            } else {
                r.setRc(ResultCode.HOTZONE_DATANOTEXSITS);
            }
        }
        return missCount;
    }

    private void sendToHotZone(int namespace, BasePacket packet, TairClient client) {
        if (packet.encode() == 0) {
            sendAsyncRequest(namespace, client, packet, TairClient.SERVER_TYPE.DATA_SERVER);
        }
    }

    /**
     * Writes a data-server answer to the hot zone; a null entry records the key as absent.
     */
    public void hotZonePutAsync(int namespace, Serializable key, DataEntry entry, TairClient client) {
        RequestPutPacket packet = new RequestPutPacket(transcoder);
        packet.setNamespace(namespace);
        packet.setKey(key);
        packet.setData(entry == null || entry.getValue() == null ? new HotZoneDataNotExist() : entry.getValue());
        packet.setExpired(hotZoneConfig.getHotZoneExpiredTime(namespace));
        sendToHotZone(namespace, packet, client);
    }

    public void hotZoneHideAsync(int namespace, Serializable key, TairClient client) {
        RequestHidePacket packet = new RequestHidePacket(transcoder);
        packet.setNamespace(namespace);
        packet.addKey(key);
        sendToHotZone(namespace, packet, client);
    }

    public void hotZonePrefixPutsAsync(int namespace, Object pkey, List<KeyValuePack> keyValuePacks, TairClient client) {
        RequestPrefixPutsPacket packet = new RequestPrefixPutsPacket(transcoder);
        packet.setNamespace(namespace);
        packet.setPKey(pkey);
        packet.setKeyValuePackList(keyValuePacks);
        sendToHotZone(namespace, packet, client);
    }

    public void hotZonePrefixHidesAsync(int namespace, Object pkey, List<Serializable> skeys, TairClient client) {
        RequestPrefixHidesPacket packet = new RequestPrefixHidesPacket(transcoder);
        packet.setNamespace(namespace);
        for (Serializable skey : skeys) {
            packet.addKey(new MixedKey(transcoder, pkey, skey));
        }
        sendToHotZone(namespace, packet, client);
    }

    /**
     * Writes the per-secondary-key answers of a prefix read (key is the MixedKey of the primary
     * key) to the hot zone: values, hidden values then hidden, and absences when withNotExist.
     */
    public void hotZonePrefixPutsAsync(int namespace, Serializable key, Map<Object, Result<DataEntry>> entryMap,
            TairClient client, boolean withNotExist) {
        hotZoneSimplePrefixPutsAsync(namespace, key, entryMap.values(), client, withNotExist);
    }

    public void hotZoneSimplePrefixPutsAsync(int namespace, Serializable key, Collection<Result<DataEntry>> results,
            TairClient client, boolean withNotExist) {
        int expire = hotZoneConfig.getHotZoneExpiredTime(namespace);
        List<KeyValuePack> packs = new ArrayList<KeyValuePack>();
        List<Serializable> hidden = new ArrayList<Serializable>();
        for (Result<DataEntry> r : results) {
            DataEntry entry = r.getValue();
            if ((r.getRc() == ResultCode.SUCCESS || r.getRc() == ResultCode.ITEM_HIDDEN) && entry.getValue() != null) {
                packs.add(new KeyValuePack(entry.getKey(), entry.getValue(), (short) 0, expire));
                if (r.getRc() == ResultCode.ITEM_HIDDEN) {
                    hidden.add((Serializable) entry.getKey());
                }
            } else if (r.getRc() == ResultCode.DATANOTEXSITS && withNotExist) {
                packs.add(new KeyValuePack(entry.getKey(), new HotZoneDataNotExist(), (short) 0, expire));
            }
        }
        Object pkey = ((MixedKey) key).getPKey();
        if (!packs.isEmpty()) {
            hotZonePrefixPutsAsync(namespace, pkey, packs, client);
        }
        if (!hidden.isEmpty()) {
            hotZonePrefixHidesAsync(namespace, pkey, hidden, client);
        }
    }

    // ---- guards and namespaces

    public boolean shouldForbiddenThisKey(int namespace, Object key) {
        Set<Object> keys = forbiddenKeys.get(namespace);
        if (keys == null) {
            return false;
        }
        return keys.contains(key instanceof MixedKey ? ((MixedKey) key).getPKey() : key);
    }

    public int preMappingNs(int namespace) {
        Integer mapped = namespaceMapping.get(namespace);
        return mapped == null ? namespace : mapped;
    }

    public static boolean isTestFlow() {
        return PressiveTestController.isTestFlow();
    }

    // ---- state and settings

    public boolean isInited() {
        return inited;
    }

    public boolean isDirect() {
        return direct;
    }

    public long getServerId() {
        return serverId;
    }

    public ConfigServer getConfigServer() {
        return configServer;
    }

    public InvalidServerManager getInvalidServerManager() {
        return invalidServerManager;
    }

    public Transcoder getTranscoder() {
        return transcoder;
    }

    /** Objects that are not strings, numbers or bytes are serialized by custom, e.g. KryoTranscoder. */
    public void setTranscoderCustom(TranscoderCustom custom) {
        transcoder.setCustom(custom);
    }

    public void setConfigServerList(List<String> configServerList) {
        this.configServerList = configServerList;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /** Direct mode: every request goes to this data server ("ip:port"). */
    public void setDataServer(String dataServer) {
        this.dataServer = dataServer;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getNamespaceOffset() {
        return namespaceOffset;
    }

    public void setNamespaceOffset(int namespaceOffset) {
        this.namespaceOffset = namespaceOffset;
    }

    public void setNamespaceMapping(Map<Integer, Integer> namespaceMapping) {
        this.namespaceMapping = namespaceMapping;
    }

    public Map<Integer, String> getCustomName() {
        return customName;
    }

    public void setCustomName(Map<Integer, String> customName) {
        this.customName = customName;
    }

    public String getCustomGroupName() {
        return customGroupName != null ? customGroupName : groupName;
    }

    public void setCustomGroupName(String customGroupName) {
        this.customGroupName = customGroupName;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public int getTestflowExpireTime() {
        return testflowExpireTime;
    }

    public void setTestflowExpireTime(int testflowExpireTime) {
        this.testflowExpireTime = testflowExpireTime;
    }

    public void setForbiddenKeys(Map<Integer, Set<Object>> forbiddenKeys) {
        this.forbiddenKeys = forbiddenKeys;
    }

    /** The hot-zone data server ("ip:port"). */
    public void setHotZoneServer(String server) {
        hotZoneConfig.setServer(server);
    }

    /** Namespace to the seconds a key written back to the hot zone lives there. */
    public void setHotZoneExpiredTimes(Map<Integer, Integer> expiredTimes) {
        hotZoneConfig.setExpiredTimes(expiredTimes);
    }

    public static String getAppName() {
        return appName;
    }

    public static void setAppName(String appName) {
        DefaultTairManager.appName = appName;
    }

    public static boolean getFastPrefixGet() {
        return fastPrefixGet;
    }

    public static void setFastPrefixGet(boolean fastPrefixGet) {
        DefaultTairManager.fastPrefixGet = fastPrefixGet;
    }
}
