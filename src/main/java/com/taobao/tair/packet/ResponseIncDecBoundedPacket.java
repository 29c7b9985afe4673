package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * The reply of a bounded inc/dec: a code and the counter's new value.
 */
public class ResponseIncDecBoundedPacket extends BasePacket {
    private int value;

    public ResponseIncDecBoundedPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 105;
    }

    @Override
    public boolean decode() {
        configVersion = byteBuffer.getInt();
        resultCode = byteBuffer.getInt();
        // The value is read even when the code reports a failure, so check the code before using
        // it.
        value = byteBuffer.getInt();
        return true;
    }

    public int getValue() {
        return value;
    }
}
