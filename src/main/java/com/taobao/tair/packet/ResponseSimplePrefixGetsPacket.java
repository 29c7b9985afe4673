package com.taobao.tair.packet;

import com.taobao.tair.DataEntry;
import com.taobao.tair.Result;
import com.taobao.tair.comm.Transcoder;

import java.util.List;

/**
 * The reply of simple prefix gets: a code, the list of results per secondary key and the hot
 * mark.
 */
public class ResponseSimplePrefixGetsPacket extends BasePacket {
    private List<Result<DataEntry>> resultEntryList;

    public ResponseSimplePrefixGetsPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 137;
    }

    @Override
    public boolean decode() {
        configVersion = byteBuffer.getInt();
        resultCode = byteBuffer.getInt();
        // Unlike ResponsePrefixGetsPacket, the results stay in a list, so results with equal keys
        // are all kept.
        resultEntryList = readResults();
        hotKeyType = byteBuffer.get();
        return true;
    }

    public List<Result<DataEntry>> getResultEntryList() {
        return resultEntryList;
    }
}
