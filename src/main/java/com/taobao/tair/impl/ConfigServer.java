package com.taobao.tair.impl;

import static com.taobao.tair.etc.TairUtil.hostToLong;

import com.taobao.tair.async.TairFuture;
import com.taobao.tair.async.TairFutureImp;
import com.taobao.tair.comm.TairClient;
import com.taobao.tair.comm.TairTranscoder;
import com.taobao.tair.packet.BasePacket;
import com.taobao.tair.packet.RequestGetGroupPacket;
import com.taobao.tair.packet.ResponseGetGroupPacket;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The routing table of the group, fetched from the config servers: a key's bucket is a hash of its
 * bytes (of the primary key part for a MixedKey), and each bucket names a data server. A reply
 * with another config version makes it fetch the table again. In direct mode every bucket is the
 * one data server.
 */
public class ConfigServer {
    private static final Logger log = LoggerFactory.getLogger(ConfigServer.class);

    private final DefaultTairManager tm;
    private final List<String> configServerList;
    private final String groupName;
    private final AtomicBoolean retrieving = new AtomicBoolean();
    private volatile long[] serverTable;
    private volatile int configVersion;

    ConfigServer(DefaultTairManager tm, List<String> configServerList, String groupName) {
        this.tm = tm;
        this.configServerList = configServerList;
        this.groupName = groupName;
    }

    ConfigServer(DefaultTairManager tm, long serverId) {
        this(tm, null, null);
        this.serverTable = new long[] { serverId };
    }

    /**
     * Asks the config servers in turn and waits for the first table; false when none gave one.
     */
    boolean retrieveConfigure() {
        for (String address : configServerList) {
            try {
                BasePacket reply = ((TairFutureImp<BasePacket>) request(address)).getWithException();
                if (update(reply)) {
                    return true;
                }
            } catch (Exception e) {
                log.warn("get group " + groupName + " from " + address + " failed: " + e);
            }
        }
        return false;
    }

    private TairFuture<BasePacket> request(String address) {
        RequestGetGroupPacket packet = new RequestGetGroupPacket(tm.getTranscoder(), groupName);
        packet.encode();
        return tm.sendAsyncRequest(0, tm.getClient(hostToLong(address)), packet,
                TairClient.SERVER_TYPE.CONFIG_SERVER);
    }

    private boolean update(BasePacket reply) {
        if (!(reply instanceof ResponseGetGroupPacket)) {
            return false;
        }
        ResponseGetGroupPacket group = (ResponseGetGroupPacket) reply;
        serverTable = group.getServerTable();
        configVersion = group.getConfigVersion();
        tm.getInvalidServerManager().setServers(group.getInvalidServers());
        log.info("group " + groupName + " config version " + configVersion + ", "
                + getAliveNodes().size() + " data servers");
        return true;
    }

    /**
     * Fetches the table again, in the background, when a reply names another config version.
     */
    public void checkConfigVersion(int version) {
        if (configServerList == null || version == configVersion || !retrieving.compareAndSet(false, true)) {
            return;
        }
        request(configServerList.get(0)).addListener(future -> {
            try {
                update(((TairFutureImp<? extends BasePacket>) future).getWithException());
            } catch (Exception e) {
                log.warn("refresh group " + groupName + " failed: " + e);
            } finally {
                retrieving.set(false);
            }
        });
    }

    public int getConfigVersion() {
        return configVersion;
    }

    public int getBucket(byte[] key) {
        byte[] pkey = TairTranscoder.primaryKeyPart(key);
        if (pkey != null) {
            key = pkey;
        }
        return (Arrays.hashCode(key) & 0x7fffffff) % serverTable.length;
    }

    public long getServerByBucket(int bucket) {
        long[] table = serverTable;
        return bucket >= 0 && bucket < table.length ? table[bucket] : 0;
    }

    /**
     * The data server of a key, 0 when there is none.
     */
    public long getServer(byte[] key, boolean isRead) {
        return getServerByBucket(getBucket(key));
    }

    public Set<Long> getAliveNodes() {
        Set<Long> nodes = new LinkedHashSet<Long>();
        for (long id : serverTable) {
            if (id != 0) {
                nodes.add(id);
            }
        }
        return nodes;
    }
}
