package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * Asks a data server for its per-namespace read counters.
 */
public class RequestStatisticsPacket extends BasePacket {
    public RequestStatisticsPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 1004;
    }

    @Override
    public int encode() {
        // The body is empty; the pcode alone names the request.
        return encodeBody(out -> { });
    }
}
