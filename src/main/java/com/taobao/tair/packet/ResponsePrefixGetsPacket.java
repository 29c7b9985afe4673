package com.taobao.tair.packet;

import com.taobao.tair.DataEntry;
import com.taobao.tair.Result;
import com.taobao.tair.comm.Transcoder;

import java.util.HashMap;
import java.util.Map;

/**
 * The reply of prefix gets and prefix get hiddens: a code, a result per secondary key and the hot
 * mark.
 */
public class ResponsePrefixGetsPacket extends BasePacket {
    private Map<Object, Result<DataEntry>> entryMap = new HashMap<Object, Result<DataEntry>>();

    public ResponsePrefixGetsPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 130;
    }

    @Override
    public boolean decode() {
        configVersion = byteBuffer.getInt();
        resultCode = byteBuffer.getInt();
        for (Result<DataEntry> r : readResults()) {
            // Results are keyed by the entry's own key, so a repeated key replaces the earlier
            // result.
            entryMap.put(r.getValue().getKey(), r);
        }
        // The hot mark comes after all results.
        hotKeyType = byteBuffer.get();
        return true;
    }

    public Map<Object, Result<DataEntry>> getEntryMap() {
        return entryMap;
    }
}
