package com.taobao.tair.etc;

/**
 * A user-chosen serializer for values and keys that are objects (not strings, numbers or bytes).
 */
public interface TranscoderCustom {
    byte[] serialize(Object o);

    Object deserialize(byte[] in, ClassLoader classLoader);
}
