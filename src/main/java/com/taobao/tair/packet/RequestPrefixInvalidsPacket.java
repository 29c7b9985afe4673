package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * Asks an invalid server to remove secondary keys (MixedKeys) on the data servers of a group.
 */
public class RequestPrefixInvalidsPacket extends RequestInvalidPacket {
    public RequestPrefixInvalidsPacket(Transcoder transcoder, String groupName) {
        super(transcoder, groupName);
        // Body as in RequestInvalidPacket; the keys added are MixedKeys.
        this.pcode = 32;
    }
}
