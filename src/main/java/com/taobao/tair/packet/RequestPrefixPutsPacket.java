/*
 * Stores several values under one primary key in a single request. setPKey and setKeyValuePackList
 * supply the data, and encode writes the pack count followed by each pack, with pkey joined to the
 * pack's key.
 */
package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;
import com.taobao.tair.etc.KeyValuePack;
import com.taobao.tair.etc.MixedKey;

import java.util.List;

/**
 * Stores several secondary keys of one primary key: version, expire, MixedKey and value of each.
 */
public class RequestPrefixPutsPacket extends BasePacket {
    private Object pkey;
    private List<KeyValuePack> keyValuePackList;

    public RequestPrefixPutsPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 24;
    }

    public void setPKey(Object pkey) {
        this.pkey = pkey;
    }

    public void setKeyValuePackList(List<KeyValuePack> keyValuePackList) {
        this.keyValuePackList = keyValuePackList;
    }

    @Override
    public int encode() {
        return encodeBody(out -> {
            // Unlike RequestMPutPacket, no bucket is written, so the count leads the body; an
            // empty list sends only zero.
            out.writeInt(keyValuePackList.size());
            for (KeyValuePack kv : keyValuePackList) {
                // writeShort sends just the low 16 bits of the version.
                out.writeShort(kv.getVersion());
                out.writeInt(kv.getExpire());
                writeKey(out, new MixedKey(transcoder, pkey, kv.getKey()));
                writeValue(out, kv.getValue());
            }
        });
    }
}
