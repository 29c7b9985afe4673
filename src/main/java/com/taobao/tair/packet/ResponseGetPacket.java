/*
 * Decodes a get reply. After the config version and result code comes a count, then each entry's
 * key, value, short version, int expire and flag byte. Each entry becomes a DataEntry appended in
 * wire order.
 */
package com.taobao.tair.packet;

import com.taobao.tair.DataEntry;
import com.taobao.tair.comm.Transcoder;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply of get and get hidden: a code, the entries found and the hot mark.
 */
public class ResponseGetPacket extends BasePacket {
    private List<DataEntry> entryList = new ArrayList<DataEntry>();

    public ResponseGetPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 102;
    }

    @Override
    public boolean decode() {
        configVersion = byteBuffer.getInt();
        resultCode = byteBuffer.getInt();
        int n = byteBuffer.getInt();
        for (int i = 0; i < n; i++) {
            Object k = readObject(Transcoder.ObjectType.key);
            Object v = readObject(Transcoder.ObjectType.value);
            short version = byteBuffer.getShort();
            int expire = byteBuffer.getInt();
            // Only the FLAG_HIDDEN bit of the flag byte survives into the DataEntry; other bits
            // are dropped.
            boolean hidden = (byteBuffer.get() & FLAG_HIDDEN) != 0;
            entryList.add(new DataEntry(k, v, version, expire, hidden));
        }
        // The hot mark byte follows all entries, so it must be read last; reading it earlier would
        // misalign every later field.
        hotKeyType = byteBuffer.get();
        return true;
    }

    public List<DataEntry> getEntryList() {
        return entryList;
    }
}
