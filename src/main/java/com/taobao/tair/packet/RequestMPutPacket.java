/*
 * Batches several items of one bucket into a single request. setBucket and setRecords must both be
 * called before encode, which reads records.size() and would fail on a null list.
 */
package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;
import com.taobao.tair.etc.KeyValuePack;

import java.util.List;

/**
 * Stores several items of one bucket: the bucket, then version, expire, key and value of each.
 */
public class RequestMPutPacket extends BasePacket {
    private List<KeyValuePack> records;
    private int bucket;

    public RequestMPutPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 27;
    }

    public void setRecords(List<KeyValuePack> records) {
        this.records = records;
    }

    public void setBucket(int bucket) {
        this.bucket = bucket;
    }

    @Override
    public int encode() {
        return encodeBody(out -> {
            out.writeInt(bucket);
            // The count goes before the records so the server knows how many to read; an empty
            // list sends zero and no records.
            out.writeInt(records.size());
            for (KeyValuePack kv : records) {
                // writeShort keeps only the low 16 bits of the version it is given.
                out.writeShort(kv.getVersion());
                out.writeInt(kv.getExpire());
                writeKey(out, kv.getKey());
                writeValue(out, kv.getValue());
            }
        });
    }
}
