/*
 * Builds one request that changes several counters under the same primary key. The setters supply
 * pkey, the pack list and the bounds. encode then joins pkey with each pack's secondary key to
 * form a MixedKey.
 */
package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;
import com.taobao.tair.etc.CounterPack;
import com.taobao.tair.etc.MixedKey;

import java.util.List;

/**
 * Bounded add on several counters of one primary key: the bounds, then count, init value, expire
 * and MixedKey of each.
 */
public class RequestPrefixIncDecBoundedPacket extends BasePacket {
    private Object pkey;
    private List<CounterPack> packList;
    private int lowBound;
    private int upperBound;

    public RequestPrefixIncDecBoundedPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 26;
    }

    public void setPKey(Object pkey) {
        this.pkey = pkey;
    }

    public void setPackList(List<CounterPack> packList) {
        this.packList = packList;
    }

    public void setLowBound(int lowBound) {
        this.lowBound = lowBound;
    }

    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }

    @Override
    public int encode() {
        return encodeBody(out -> {
            // The bounds are written once, ahead of the count, so one pair applies to every
            // counter in packList; counters needing different bounds need separate requests.
            out.writeInt(lowBound);
            out.writeInt(upperBound);
            out.writeInt(packList.size());
            for (CounterPack cp : packList) {
                out.writeInt(cp.getCount());
                out.writeInt(cp.getInitValue());
                out.writeInt(cp.getExpire());
                // Each MixedKey is built from the shared pkey and this pack's key, so pkey must be
                // set before encode or every key gets a null primary part.
                writeKey(out, new MixedKey(transcoder, pkey, cp.getKey()));
            }
        });
    }
}
