/*
 * Sends RequestGetPacket's count-then-keys body unchanged; only pcode 20 differs.
 */
package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * Marks keys hidden.
 */
public class RequestHidePacket extends RequestGetPacket {
    public RequestHidePacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 20;
    }
}
