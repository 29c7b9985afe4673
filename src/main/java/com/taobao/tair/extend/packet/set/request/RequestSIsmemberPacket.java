/*
 * Builds the request that asks whether a value is a member of the set stored under a key. The
 * caller sets namespace, key and value, then encode serializes both with the transcoder and writes
 * the area, the namespace and the length-prefixed key and value. The packet is send-only and its
 * decode throws.
 */
package com.taobao.tair.extend.packet.set.request;

import com.taobao.tair.comm.Transcoder;
import com.taobao.tair.packet.BasePacket;

public class RequestSIsmemberPacket extends BasePacket {

    private short namespace = 0;
    private Object key = null;
    private Object value = null;
    /**
     * Fixed bytes around the key and value: 1 area byte, 2 for the namespace and 4 for each
     * length, so 1 + 2 + 4 + 4 = 11.
     */
    private final static int HEADER_LEN = 11;
    
    public RequestSIsmemberPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 2168;

    }
    
    public RequestSIsmemberPacket() {
        this.pcode = 2168;

    }
    
    // returns 0 on success, 1 key too long, 2 value too long, 3 invalid argument
    @Override
    public int encode() {
        byte[] keybytes=null;
        byte[] valuebytes=null;
        if(key==null||value==null){
            return 3;
        } else {
            try {
                // Any exception from either transcoder call is reported as code 3 instead of being
                // thrown.
                keybytes = transcoder.encode(key, false, Transcoder.ObjectType.key);
                valuebytes = transcoder.encode(value);
            } catch (Throwable e) {
                return 3;
            }
            if (keybytes!=null&&valuebytes!=null) {
                // Both limits use >=, so a key of exactly MAX_KEY_SIZE bytes is already rejected
                // and nothing is written to the buffer.
                if(keybytes.length>=MAX_KEY_SIZE){
                    return 1;
                } else if (valuebytes.length>=MAX_VALUE_SIZE){
                    return 2;
                } else {
                    // Body length is header plus payload; for example, a 10-byte key and a 20-byte
                    // value give 11 + 10 + 20 = 41.
                    writePacketBegin(HEADER_LEN+keybytes.length+valuebytes.length);
                    // The area byte is always written as 0 here.
                    byteBuffer.put((byte) (0xff & 0));// areacode
                    byteBuffer.putShort(namespace);
                    byteBuffer.putInt(keybytes.length);
                    byteBuffer.put(keybytes);
                    byteBuffer.putInt(valuebytes.length);
                    byteBuffer.put(valuebytes);
                    writePacketEnd();
                }
            } else {
                return 3;
            }
        }
        return 0;
    }

    
    @Override
    public boolean decode() {
        
        throw new UnsupportedOperationException();
        
    }

    @Override
    public void setNamespace(short namespace) {
        this.namespace = namespace;
    }

    public short getNamespace() {
        return namespace;
    }

    @Override
    public void setKey(Object key) {
        this.key = key;
    }

    public Object getKey() {
        return key;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
