/*
 * Decodes the config version, result code and message in that order. MReturnPacket calls
 * super.decode first, then reads its own fields after these.
 */
package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * The reply that carries only a code and a message.
 */
public class ReturnPacket extends BasePacket {
    protected String msg;

    public ReturnPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 101;
    }

    @Override
    public boolean decode() {
        configVersion = byteBuffer.getInt();
        resultCode = byteBuffer.getInt();
        msg = readString();
        return true;
    }

    /**
     * Returns the raw int code rather than a ResultCode.
     */
    public int getCode() {
        return resultCode;
    }

    public String getMsg() {
        return msg;
    }
}
