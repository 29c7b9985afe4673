// Part of the stand-in server used for running and testing the client (not the real server).
package com.taobao.tair.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static com.taobao.tair.standin.Wire.*;

/**
 * A data server: per namespace, key bytes to an item (value bytes, version, expiry, flags), plus
 * the read counters for statistics and the read counts behind the hot mark. One lock per store.
 */
public class DataServer extends RoleServer {
    static final int FLAG_COUNTER = 1, FLAG_HIDDEN = 2;
    private static final String[] STAT_NAMES = {"get_key", "hit", "pf_get_key", "pf_hit"};
    private static final Set<Integer> PCODES = new HashSet<>(Arrays.asList(1, 2, 3, 20, 22, 24, 25, 26,
            27, 29, 31, 34, 36, 1704));

    private static final class Item {
        byte[] value;
        short version;
        long expireAt; // millis, 0 = never
        byte flag;
    }

    /** Marks an item found expired (and removed) by find(). */
    private static final Item EXPIRED = new Item();

    private final Map<Integer, Map<ByteBuffer, Item>> spaces = new HashMap<>();
    private final Map<Integer, long[]> stats = new TreeMap<>();
    private final Map<List<Object>, Integer> reads = new HashMap<>();
    private final int hotThreshold;

    DataServer(StandInServer owner, int hotThreshold) {
        super(owner);
        this.hotThreshold = hotThreshold;
    }

    /** The bytes of the keys stored and not expired in a namespace (hidden ones included). */
    public synchronized List<byte[]> keys(int namespace) {
        List<byte[]> keys = new ArrayList<>();
        for (ByteBuffer k : new ArrayList<>(space(namespace).keySet())) {
            if (live(namespace, k.array()) != null) {
                keys.add(k.array().clone());
            }
        }
        return keys;
    }

    /** Whether a stored, not expired key is hidden. */
    public synchronized boolean isHidden(int namespace, byte[] key) {
        Item it = live(namespace, key);
        return it != null && (it.flag & FLAG_HIDDEN) != 0;
    }

    @Override
    synchronized Reply handle(int pcode, DataInputStream in) throws IOException {
        if (pcode == 1004) {
            return statistics();
        }
        if (!PCODES.contains(pcode)) {
            return unknown(pcode);
        }
        in.readByte(); // area
        int ns = in.readShort();
        switch (pcode) {
            case 1: {
                short version = in.readShort();
                int expire = in.readInt(), flag = in.readByte();
                return ret(put(ns, version, expire, flag, data(in), data(in)), "");
            }
            case 2:
            case 22:
                return get(pcode, ns, Wire.keys(in));
            case 3:
            case 20: {
                List<byte[]> keys = Wire.keys(in);
                int done = drop(ns, keys, pcode == 20).size();
                // a remove of several keys (mdelete) does not fail on the keys that were absent
                return ret(pcode == 3 && keys.size() > 1 ? SUCCESS : overall(done, keys.size()), "");
            }
            case 1704: {
                int count = in.readInt(), init = in.readInt(), expire = in.readInt();
                int low = in.readInt(), up = in.readInt();
                int[] r = incDec(ns, data(in), count, init, expire, low, up);
                return reply(105).i(r[0]).i(r[1]);
            }
            case 27: {
                in.readInt(); // bucket
                int code = SUCCESS;
                for (int i = 0, n = count(in, 14); i < n; i++) {
                    short version = in.readShort();
                    int c = put(ns, version, in.readInt(), 0, data(in), data(in));
                    code = code == SUCCESS ? c : code;
                }
                return ret(code, "");
            }
            case 24: {
                Map<byte[], Integer> failed = new LinkedHashMap<>();
                for (int i = 0, n = count(in, 14); i < n; i++) {
                    short version = in.readShort();
                    int expire = in.readInt();
                    byte[] key = data(in);
                    int c = put(ns, version, expire, 0, key, data(in));
                    if (c != SUCCESS) {
                        failed.put(key, c);
                    }
                }
                return mreturn(failed);
            }
            case 25:
            case 31: {
                List<byte[]> keys = Wire.keys(in);
                Set<byte[]> done = drop(ns, keys, pcode == 31);
                Map<byte[], Integer> failed = new LinkedHashMap<>();
                for (byte[] k : keys) {
                    if (!done.contains(k)) {
                        failed.put(k, DATANOTEXSITS);
                    }
                }
                return mreturn(failed);
            }
            case 26: {
                int low = in.readInt(), up = in.readInt(), ok = 0, n = count(in, 16);
                Reply body = new Reply(0);
                for (int i = 0; i < n; i++) {
                    int count = in.readInt(), init = in.readInt(), expire = in.readInt();
                    byte[] key = data(in);
                    int[] r = incDec(ns, key, count, init, expire, low, up);
                    ok += r[0] == SUCCESS ? 1 : 0;
                    body.data(key).i(r[0]).i(r[1]);
                }
                return reply(127).i(ok == n ? SUCCESS : PARTSUCC).i(n).append(body);
            }
            case 29:
            case 34:
                return prefixGets(pcode, ns, Wire.keys(in));
            case 36: {
                List<byte[]> keys = new ArrayList<>();
                for (int i = 0, n = count(in, 8); i < n; i++) {
                    byte[] pkey = data(in);
                    for (int j = 0, m = count(in, 4); j < m; j++) {
                        keys.add(mixed(pkey, data(in)));
                    }
                }
                return prefixGets(pcode, ns, keys);
            }
            default:
                return unknown(pcode);
        }
    }

    /** Removes (or hides) the keys that are stored; returns those it found. Also used by the invalid server. */
    synchronized Set<byte[]> drop(int ns, List<byte[]> keys, boolean hide) {
        Set<byte[]> done = new LinkedHashSet<>();
        for (byte[] k : keys) {
            Item it = live(ns, k);
            if (it != null) {
                if (hide) {
                    it.flag |= FLAG_HIDDEN;
                } else {
                    space(ns).remove(ByteBuffer.wrap(k));
                }
                done.add(k);
            }
        }
        return done;
    }

    private int put(int ns, short version, int expire, int flag, byte[] key, byte[] value) {
        Item it = live(ns, key);
        if (version != 0 && it != null && it.version != version) {
            return VERERROR;
        }
        if (it == null) {
            it = new Item();
            space(ns).put(ByteBuffer.wrap(key), it);
        }
        it.value = value;
        it.flag = (byte) (flag & ~FLAG_HIDDEN);
        it.version++;
        it.expireAt = expireAt(expire);
        return SUCCESS;
    }

    /** Returns {code, value}; the value is 0 on errors. */
    private int[] incDec(int ns, byte[] key, int count, int init, int expire, int low, int up) {
        Item it = live(ns, key);
        if (it != null && (it.value.length != 5 || it.value[0] != 5)) {
            return new int[] {TYPENOTMATCH, 0};
        }
        long result = (long) (it == null ? init : ByteBuffer.wrap(it.value, 1, 4).getInt()) + count;
        if (result < low || result > up) {
            return new int[] {COUNTER_OUT_OF_RANGE, 0};
        }
        if (it == null) {
            it = new Item();
            space(ns).put(ByteBuffer.wrap(key), it);
        }
        it.value = ByteBuffer.allocate(5).put((byte) 5).putInt((int) result).array();
        it.flag = FLAG_COUNTER;
        it.version++;
        if (expire > 0) {
            it.expireAt = expireAt(expire);
        }
        return new int[] {SUCCESS, (int) result};
    }

    /** get (2) and get hidden (22). */
    private Reply get(int pcode, int ns, List<byte[]> keys) {
        Reply entries = new Reply(0);
        int found = 0, last = DATANOTEXSITS;
        for (byte[] k : keys) {
            Item it = find(ns, k);
            last = code(it, pcode == 22);
            if (last == SUCCESS) {
                found++;
                entries.data(k).data(it.value).s(it.version).i(expireSeconds(it)).b(it.flag);
            }
        }
        long[] st = stats(ns);
        st[0] += keys.size();
        st[1] += found;
        int code = keys.size() == 1 ? last : overall(found, keys.size());
        int hot = 0;
        if (keys.size() == 1) {
            byte[] k = keys.get(0);
            hot = isMixed(k) ? (countRead(ns, true, pkey(k)) ? 1 : 0) : (countRead(ns, false, k) ? 3 : 0);
        }
        return reply(102).i(code).i(found).append(entries).b(hot);
    }

    /** prefix gets (29), prefix get hiddens (34), simple prefix gets (36). */
    private Reply prefixGets(int pcode, int ns, List<byte[]> keys) {
        Reply results = new Reply(0);
        int found = 0, hidden = 0;
        Set<ByteBuffer> pkeys = new LinkedHashSet<>();
        for (byte[] k : keys) {
            Item it = find(ns, k);
            int code = code(it, false);
            boolean live = code == SUCCESS || code == ITEM_HIDDEN;
            boolean withValue = code == SUCCESS || (code == ITEM_HIDDEN && pcode == 34);
            found += code == SUCCESS ? 1 : 0;
            hidden += code == ITEM_HIDDEN ? 1 : 0;
            results.data(k).i(code).b(withValue ? 1 : 0);
            if (withValue) {
                results.data(it.value);
            }
            results.s(live ? it.version : 0).b(live ? it.flag : 0);
            pkeys.add(ByteBuffer.wrap(isMixed(k) ? pkey(k) : k));
        }
        long[] st = stats(ns);
        st[2] += keys.size();
        st[3] += found;
        boolean hot = false;
        for (ByteBuffer p : pkeys) {
            hot |= countRead(ns, true, p.array());
        }
        int code = found == keys.size() ? SUCCESS : found == 0 && hidden == 0 ? DATANOTEXSITS : PARTSUCC;
        return reply(pcode == 36 ? 137 : 130).i(code).i(keys.size()).append(results).b(hot ? 1 : 0);
    }

    private Reply mreturn(Map<byte[], Integer> failed) {
        Reply r = reply(103).i(failed.isEmpty() ? SUCCESS : PARTSUCC).str("").i(failed.size());
        for (Map.Entry<byte[], Integer> e : failed.entrySet()) {
            r.data(e.getKey()).i(e.getValue());
        }
        return r;
    }

    private Reply statistics() {
        Reply r = reply(1005).i(stats.size());
        for (Map.Entry<Integer, long[]> e : stats.entrySet()) {
            r.i(e.getKey()).i(STAT_NAMES.length);
            for (int i = 0; i < STAT_NAMES.length; i++) {
                r.str(STAT_NAMES[i]).l(e.getValue()[i]);
            }
        }
        return r;
    }

    /** Counts a read of a plain key or of a primary key; true once the count exceeds the threshold. */
    private boolean countRead(int ns, boolean prefix, byte[] part) {
        if (hotThreshold <= 0) {
            return false;
        }
        return reads.merge(Arrays.asList(ns, prefix, ByteBuffer.wrap(part)), 1, Integer::sum) > hotThreshold;
    }

    private static int code(Item it, boolean hiddenIsFound) {
        if (it == null) {
            return DATANOTEXSITS;
        }
        if (it == EXPIRED) {
            return DATAEXPIRED;
        }
        return (it.flag & FLAG_HIDDEN) != 0 && !hiddenIsFound ? ITEM_HIDDEN : SUCCESS;
    }

    /** SUCCESS when all succeeded, DATANOTEXSITS when none did, PARTSUCC otherwise. */
    private static int overall(int ok, int n) {
        return ok == n ? SUCCESS : ok == 0 ? DATANOTEXSITS : PARTSUCC;
    }

    /** The item, null when absent, or EXPIRED when it had expired (it is removed then). */
    private Item find(int ns, byte[] key) {
        ByteBuffer k = ByteBuffer.wrap(key);
        Item it = space(ns).get(k);
        if (it != null && it.expireAt != 0 && System.currentTimeMillis() >= it.expireAt) {
            space(ns).remove(k);
            return EXPIRED;
        }
        return it;
    }

    private Item live(int ns, byte[] key) {
        Item it = find(ns, key);
        return it == EXPIRED ? null : it;
    }

    private Map<ByteBuffer, Item> space(int ns) {
        return spaces.computeIfAbsent(ns, k -> new HashMap<>());
    }

    private long[] stats(int ns) {
        return stats.computeIfAbsent(ns, k -> new long[STAT_NAMES.length]);
    }

    private static long expireAt(int seconds) {
        return seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
    }

    /** Seconds left before expiry (at least 1), 0 = never. */
    private static int expireSeconds(Item it) {
        return it.expireAt == 0 ? 0 : (int) Math.max(1, (it.expireAt - System.currentTimeMillis() + 999) / 1000);
    }
}
