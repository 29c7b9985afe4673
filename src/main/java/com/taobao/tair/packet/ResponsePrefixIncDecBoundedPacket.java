/*
 * Decodes a prefix inc/dec reply into a map from secondary key to that key's code and new value.
 * Each entry on the wire is a secondary key, an int code and an int value.
 */
package com.taobao.tair.packet;

import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.comm.Transcoder;

import java.util.HashMap;
import java.util.Map;

/**
 * The reply of prefix inc/dec: a code, and the code and new value of each secondary key.
 */
public class ResponsePrefixIncDecBoundedPacket extends BasePacket {
    /**
     * Keyed by the decoded secondary key, so two entries with equal keys keep only the later one.
     */
    private Map<Object, Result<Integer>> resultMap = new HashMap<Object, Result<Integer>>();

    public ResponsePrefixIncDecBoundedPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 127;
    }

    @Override
    public boolean decode() {
        configVersion = byteBuffer.getInt();
        resultCode = byteBuffer.getInt();
        int n = byteBuffer.getInt();
        for (int i = 0; i < n; i++) {
            Object skey = readSecondaryKey();
            // The code must be read before the value. With a code of c then a value of 7, the
            // Result pairs ResultCode.valueOf(c) with 7.
            ResultCode rc = ResultCode.valueOf(byteBuffer.getInt());
            resultMap.put(skey, new Result<Integer>(rc, byteBuffer.getInt()));
        }
        return true;
    }

    public Map<Object, Result<Integer>> getResultMap() {
        return resultMap;
    }
}
