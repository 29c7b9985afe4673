/*
 * Carries one bounded counter change. The setters fill the fields, and encode writes them as five
 * ints followed by the inherited key. Every setter should run before encode, since an unset field
 * is written as the int default of zero.
 */
package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * Adds count to a counter, starting from initValue when the counter is absent; the server refuses
 * a result outside [lowBound, upperBound].
 */
public class RequestIncDecBoundedPacket extends BasePacket {
    /**
     * A negative count lowers the counter; the server checks the result against lowBound and
     * upperBound.
     */
    private int count;
    private int initValue;
    private int expireTime;
    private int lowBound;
    private int upperBound;

    public RequestIncDecBoundedPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 1704;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setInitValue(int initValue) {
        this.initValue = initValue;
    }

    public void setExpireTime(int expireTime) {
        this.expireTime = expireTime;
    }

    public void setLowBound(int lowBound) {
        this.lowBound = lowBound;
    }

    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }

    @Override
    public int encode() {
        // This field order is the wire order: swapping two writeInt calls would make the server
        // read one value as another, for example the bound as the count.
        return encodeBody(out -> {
            out.writeInt(count);
            out.writeInt(initValue);
            out.writeInt(expireTime);
            out.writeInt(lowBound);
            out.writeInt(upperBound);
            writeKey(out, key);
        });
    }
}
