package com.taobao.tair.packet;

import com.taobao.tair.ResultCode;
import com.taobao.tair.comm.Transcoder;

import java.util.HashMap;
import java.util.Map;

/**
 * The reply of the prefix writes: a code, and the code of each key that failed, keyed by the
 * secondary key.
 */
public class MReturnPacket extends ReturnPacket {
    private Map<Object, ResultCode> keyCodeMap = new HashMap<Object, ResultCode>();

    public MReturnPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 103;
    }

    @Override
    public boolean decode() {
        // The base decode reads config version, code and message first, so the failed-key count
        // must be read after it.
        super.decode();
        int n = byteBuffer.getInt();
        for (int i = 0; i < n; i++) {
            Object skey = readSecondaryKey();
            // A secondary key listed twice keeps only the last code.
            keyCodeMap.put(skey, ResultCode.valueOf(byteBuffer.getInt()));
        }
        return true;
    }

    public Map<Object, ResultCode> getKeyCodeMap() {
        return keyCodeMap;
    }
}
