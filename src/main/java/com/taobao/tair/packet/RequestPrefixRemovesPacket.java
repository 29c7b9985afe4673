package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * Removes secondary keys (MixedKeys) of one primary key.
 */
public class RequestPrefixRemovesPacket extends RequestGetPacket {
    public RequestPrefixRemovesPacket(Transcoder transcoder) {
        super(transcoder);
        // Body as in RequestGetPacket; the keys added are MixedKeys.
        this.pcode = 25;
    }
}
