package com.taobao.tair.etc;

import com.taobao.tair.comm.Transcoder;

import java.io.Serializable;

/**
 * A primary key and a secondary key stored as one item. Items of one primary key are routed
 * together; equality is the two keys only.
 */
public class MixedKey implements Serializable {
    private static final long serialVersionUID = 6379434391470398407L;

    private transient Transcoder transcoder;
    private Object pkey;
    private Object skey;

    public MixedKey(Transcoder transcoder, Object pkey, Object skey) {
        this.transcoder = transcoder;
        this.pkey = pkey;
        this.skey = skey;
    }

    public MixedKey(Object pkey, Object skey) {
        this(null, pkey, skey);
    }

    public Object getPKey() {
        return pkey;
    }

    public Object getSKey() {
        return skey;
    }

    public Transcoder getTranscoder() {
        return transcoder;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MixedKey)) {
            return false;
        }
        MixedKey other = (MixedKey) o;
        return (pkey == null ? other.pkey == null : pkey.equals(other.pkey))
                && (skey == null ? other.skey == null : skey.equals(other.skey));
    }

    @Override
    public int hashCode() {
        return (pkey == null ? 0 : pkey.hashCode()) * 31 + (skey == null ? 0 : skey.hashCode());
    }

    @Override
    public String toString() {
        return pkey + ":" + skey;
    }
}
