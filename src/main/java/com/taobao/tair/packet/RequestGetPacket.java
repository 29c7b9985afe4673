package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one or more keys: the key count, then the keys. The other key-list requests differ only
 * in their pcode.
 */
public class RequestGetPacket extends BasePacket {
    protected List<Object> keyList = new ArrayList<Object>();

    public RequestGetPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 2;
    }

    public void addKey(Object key) {
        keyList.add(key);
    }

    public List<Object> getKeyList() {
        return keyList;
    }

    /**
     * Subclasses call this inside their own bodies, after any fields of their own.
     */
    protected void writeKeys(DataOutputStream out) throws IOException {
        // The count goes first so the server knows how many keys follow; an empty list sends 0 and
        // no keys.
        out.writeInt(keyList.size());
        for (Object k : keyList) {
            writeKey(out, k);
        }
    }

    @Override
    public int encode() {
        return encodeBody(this::writeKeys);
    }
}
