package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * Reads secondary keys (MixedKeys) of one primary key.
 */
public class RequestPrefixGetsPacket extends RequestGetPacket {
    public RequestPrefixGetsPacket(Transcoder transcoder) {
        super(transcoder);
        // The keys added here are MixedKeys; body as in RequestGetPacket.
        this.pcode = 29;
    }
}
