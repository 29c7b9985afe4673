package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * Removes keys.
 */
public class RequestRemovePacket extends RequestGetPacket {
    public RequestRemovePacket(Transcoder transcoder) {
        super(transcoder);
        // Body as in RequestGetPacket: key count, then the keys.
        this.pcode = 3;
    }
}
