/*
 * Marker value cached in the hot zone to record that a key has no data, carrying the not-exist
 * result code.
 */
package com.taobao.tair.comm;

import com.taobao.tair.ResultCode;

import java.io.Serializable;

/**
 * hotzone中用来存储返回的data，但是实际上这时候数据是不存在的
 * 
 *
 */
public class HotZoneDataNotExist implements Serializable {
    private final int magicNum = ResultCode.DATANOTEXSITS.getCode();

    @Override
    public String toString() {
        return "This object means the key does not exist (just used for hotzone)";
    }
}
