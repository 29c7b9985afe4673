package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * Asks an invalid server to hide secondary keys (MixedKeys) on the data servers of a group.
 */
public class RequestPrefixHidesByProxyPacket extends RequestInvalidPacket {
    public RequestPrefixHidesByProxyPacket(Transcoder transcoder, String groupName) {
        super(transcoder, groupName);
        // Body as in RequestInvalidPacket: group name, sync flag, then the keys.
        this.pcode = 33;
    }
}
