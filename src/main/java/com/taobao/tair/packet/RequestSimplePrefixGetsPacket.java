/*
 * Groups secondary keys under their primary keys so that each primary key is encoded once. addKey
 * appends to the list for its primary key, creating the list on first use. encode then walks the
 * map writing each primary key, its secondary-key count and the secondary keys.
 */
package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads secondary keys of primary keys, each primary key sent once with its secondary keys; the
 * server composes the MixedKeys.
 */
public class RequestSimplePrefixGetsPacket extends BasePacket {
    /**
     * LinkedHashMap keeps primary keys in first-added order, so the body order follows the addKey
     * calls.
     */
    private Map<Object, List<Object>> keys = new LinkedHashMap<Object, List<Object>>();

    public RequestSimplePrefixGetsPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 36;
    }

    /**
     * Example: addKey(p, [a]) then addKey(p, [b]) leaves one entry, p with list [a, b]; duplicate
     * secondary keys are kept, not merged.
     */
    public void addKey(Object pkey, List<? extends Object> skeys) {
        List<Object> list = keys.get(pkey);
        if (list == null) {
            list = new ArrayList<Object>();
            keys.put(pkey, list);
        }
        list.addAll(skeys);
    }

    @Override
    public int encode() {
        return encodeBody(out -> {
            out.writeInt(keys.size());
            for (Map.Entry<Object, List<Object>> e : keys.entrySet()) {
                // The primary key passes false to encodeObject and each secondary key passes true;
                // both go through writeBytes with the same MAX_KEY_SIZE limit.
                writeBytes(out, encodeObject(e.getKey(), false, Transcoder.ObjectType.key), MAX_KEY_SIZE, 1);
                out.writeInt(e.getValue().size());
                for (Object skey : e.getValue()) {
                    writeBytes(out, encodeObject(skey, true, Transcoder.ObjectType.key), MAX_KEY_SIZE, 1);
                }
            }
        });
    }
}
