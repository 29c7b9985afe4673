package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * Asks a config server for the routing table and invalid servers of a group.
 */
public class RequestGetGroupPacket extends BasePacket {
    private String groupName;

    public RequestGetGroupPacket(Transcoder transcoder, String groupName) {
        super(transcoder);
        this.groupName = groupName;
        this.pcode = 1002;
    }

    @Override
    public int encode() {
        // The body holds only the group name; no namespace or key is sent.
        return encodeBody(out -> writeString(out, groupName));
    }
}
