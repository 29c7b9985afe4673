package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

/**
 * Asks an invalid server to hide keys on the data servers of a group.
 */
public class RequestHideByProxyPacket extends RequestInvalidPacket {
    public RequestHideByProxyPacket(Transcoder transcoder, String groupName) {
        super(transcoder, groupName);
        // Body as in RequestInvalidPacket; only the pcode differs.
        this.pcode = 21;
    }
}
