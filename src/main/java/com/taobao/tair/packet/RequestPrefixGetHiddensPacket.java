package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * Reads secondary keys (MixedKeys) of one primary key, hidden ones included.
 */
public class RequestPrefixGetHiddensPacket extends RequestGetPacket {
    public RequestPrefixGetHiddensPacket(Transcoder transcoder) {
        super(transcoder);
        // Body as in RequestGetPacket; only the pcode differs.
        this.pcode = 34;
    }
}
