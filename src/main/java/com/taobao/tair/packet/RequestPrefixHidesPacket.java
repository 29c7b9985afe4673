package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * Marks secondary keys (MixedKeys) of one primary key hidden.
 */
public class RequestPrefixHidesPacket extends RequestGetPacket {
    public RequestPrefixHidesPacket(Transcoder transcoder) {
        super(transcoder);
        // Body as in RequestGetPacket; only the pcode marks it a hide.
        this.pcode = 31;
    }
}
