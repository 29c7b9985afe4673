package com.taobao.tair.comm;

/**
 * Turns keys and values into the bytes sent to the servers and back.
 */
public interface Transcoder {
    enum ObjectType {
        key, value
    }

    /**
     * Encodes a value.
     */
    byte[] encode(Object object);

    /**
     * Encodes an object of the given type; raw keys are sent as they are, other keys may get the
     * pressure-test prefix.
     */
    byte[] encode(Object object, boolean raw, ObjectType type);

    /**
     * Keys decoded here are not raw, so TairTranscoder reverses the pressure-test switch; values
     * decode as stored.
     */
    Object decode(byte[] data, ObjectType type);
}
