// Part of the stand-in server used for running and testing the client (not the real server).
package com.taobao.tair.standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Frame constants, result codes and readers for request bodies, as the wire spec defines them. */
final class Wire {
    static final int FLAG = 0x6D426454;
    static final int BUCKETS = 16;

    static final int SUCCESS = 0, PARTSUCC = 1, UNKNOW = -1, DATANOTEXSITS = -4, DATAEXPIRED = -5,
            ITEM_HIDDEN = -6, VERERROR = -7, INVALIDARG = -12, COUNTER_OUT_OF_RANGE = -16,
            TYPENOTMATCH = -17;

    private Wire() {
    }

    /** int length + bytes (a key, a value or a string). */
    static byte[] data(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > in.available()) {
            throw new EOFException("bad length " + n);
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    static String str(DataInputStream in) throws IOException {
        return new String(data(in), UTF_8);
    }

    /** int n + n keys. */
    static List<byte[]> keys(DataInputStream in) throws IOException {
        int n = count(in, 4);
        List<byte[]> keys = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            keys.add(data(in));
        }
        return keys;
    }

    /** Reads a record count and checks it against the bytes left (each record takes at least min). */
    static int count(DataInputStream in, int min) throws IOException {
        int n = in.readInt();
        if (n < 0 || (long) n * min > in.available()) {
            throw new EOFException("bad count " + n);
        }
        return n;
    }

    /** A mixed key is [6][short pLen][pkey][skey]. */
    static boolean isMixed(byte[] key) {
        return key.length >= 3 && key[0] == 6;
    }

    /** The primary-key part [3, 3 + pLen) of a mixed key. */
    static byte[] pkey(byte[] key) {
        int len = Math.min(((key[1] & 0xff) << 8) | (key[2] & 0xff), key.length - 3);
        byte[] p = new byte[len];
        System.arraycopy(key, 3, p, 0, len);
        return p;
    }

    static byte[] mixed(byte[] pkey, byte[] skey) {
        byte[] k = new byte[3 + pkey.length + skey.length];
        k[0] = 6;
        k[1] = (byte) (pkey.length >>> 8);
        k[2] = (byte) pkey.length;
        System.arraycopy(pkey, 0, k, 3, pkey.length);
        System.arraycopy(skey, 0, k, 3 + pkey.length, skey.length);
        return k;
    }

    /** ((long) port << 32) | ip, where ip = a | b << 8 | c << 16 | d << 24 for "a.b.c.d". */
    static long hostToLong(String ip, int port) {
        String[] p = ip.split("\\.");
        long addr = 0;
        for (int i = 3; i >= 0; i--) {
            addr = (addr << 8) | Integer.parseInt(p[i]);
        }
        return ((long) port << 32) | (addr & 0xffffffffL);
    }
}
