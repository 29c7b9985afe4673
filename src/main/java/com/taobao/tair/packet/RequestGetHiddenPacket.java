/*
 * Sends the same count-then-keys body as RequestGetPacket; only pcode 22 differs.
 */
package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * Reads keys, hidden ones included.
 */
public class RequestGetHiddenPacket extends RequestGetPacket {
    public RequestGetHiddenPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 22;
    }
}
