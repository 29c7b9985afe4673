package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * Asks an invalid server to remove keys on the data servers of a group: the group name, the sync
 * flag (0 before answering, 1 after), then the keys. The proxy requests differ in their pcode.
 */
public class RequestInvalidPacket extends RequestGetPacket {
    protected String groupName;
    /**
     * Stays 0 when setSync is never called.
     */
    protected int sync;

    public RequestInvalidPacket(Transcoder transcoder, String groupName) {
        super(transcoder);
        this.groupName = groupName;
        this.pcode = 23;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }

    @Override
    public int encode() {
        // Group name and sync come before the key list, unlike the plain key-list requests.
        return encodeBody(out -> {
            writeString(out, groupName);
            out.writeInt(sync);
            writeKeys(out);
        });
    }
}
