package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * Stores one item: version (0 = no check), expire time, item flag, key and value.
 */
public class RequestPutPacket extends BasePacket {
    private Object data;
    private short version;
    private int expired;
    private boolean rdbSetCount;

    public RequestPutPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 1;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public void setExpired(int expired) {
        this.expired = expired;
    }

    /** The count is sent as a plain integer that the server stores as a counter. */
    public void setRdbSetCount(boolean rdbSetCount) {
        this.rdbSetCount = rdbSetCount;
    }

    @Override
    public int encode() {
        // A plain put adds no extra flag and sets the counter flag only when rdbSetCount is set.
        return encode(0, 0);
    }

    /**
     * flag is OR-ed into the item flag; a non-zero counter marks the value as a counter.
     */
    public int encode(int flag, int counter) {
        // rdbSetCount forces the counter flag even when counter is 0. For example, flag 0 with
        // counter 5 gives FLAG_COUNTER. The byte cast keeps only the low eight bits.
        final byte itemFlag = (byte) (flag | (counter != 0 || rdbSetCount ? FLAG_COUNTER : 0));
        return encodeBody(out -> {
            out.writeShort(version);
            out.writeInt(expired);
            out.writeByte(itemFlag);
            writeKey(out, key);
            writeValue(out, data);
        });
    }
}
