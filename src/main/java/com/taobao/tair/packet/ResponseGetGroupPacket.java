/*
 * Decodes a config server reply. decode reads the config version, then a length-prefixed array of
 * longs, then a count and that many strings.
 */
package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

import java.util.ArrayList;
import java.util.List;

/**
 * A config server's answer: the bucket-to-data-server table and the invalid servers of a group.
 */
public class ResponseGetGroupPacket extends BasePacket {
    /**
     * Stays null until decode runs, so getServerTable returns null on an undecoded packet.
     */
    private long[] serverTable;
    private List<String> invalidServers = new ArrayList<String>();

    public ResponseGetGroupPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 1003;
    }

    @Override
    public boolean decode() {
        configVersion = byteBuffer.getInt();
        // The array length comes from the stream: a length of 0 yields an empty array, and a
        // length of 3 reads three longs.
        serverTable = new long[byteBuffer.getInt()];
        for (int i = 0; i < serverTable.length; i++) {
            serverTable[i] = byteBuffer.getLong();
        }
        int n = byteBuffer.getInt();
        for (int i = 0; i < n; i++) {
            // Each name is read with readString, in wire order.
            invalidServers.add(readString());
        }
        return true;
    }

    public long[] getServerTable() {
        return serverTable;
    }

    public List<String> getInvalidServers() {
        return invalidServers;
    }
}
