/*
 * Each encoding is one type byte followed by a body: encode picks the branch by the object's class
 * and decode picks it by that byte, so both sides must keep the same constants. Keys pass through
 * PressiveTestController on the way out unless raw, and on the way back in decode; values never
 * do. A MixedKey nests two complete encodings behind a length prefix, which primaryKeyPart can cut
 * out again without decoding.
 */
package com.taobao.tair.comm;

import com.taobao.tair.PressiveTestController;
import com.taobao.tair.etc.IncData;
import com.taobao.tair.etc.MixedKey;
import com.taobao.tair.etc.TairClientException;
import com.taobao.tair.etc.TranscoderCustom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The transcoder of the manager. The first byte names the type: strings, integers, longs and byte
 * arrays as they are, counters as a 4-byte int, a MixedKey as its two encoded parts, and any other
 * object through the custom serializer when one is set, else through Java serialization. The
 * pressure-test switch applies to a key, or to the primary part of a MixedKey.
 */
public class TairTranscoder implements Transcoder {
    public static final byte TYPE_STRING = 1;
    public static final byte TYPE_INT = 2;
    public static final byte TYPE_LONG = 3;
    public static final byte TYPE_BYTES = 4;
    public static final byte TYPE_COUNTER = 5;
    public static final byte TYPE_MIXEDKEY = 6;
    public static final byte TYPE_SERIALIZED = 7;
    public static final byte TYPE_CUSTOM = 8;

    /**
     * volatile so that a serializer set later is seen by encode and decode on other threads.
     */
    private volatile TranscoderCustom custom;

    public void setCustom(TranscoderCustom custom) {
        this.custom = custom;
    }

    @Override
    public byte[] encode(Object object) {
        // Values are encoded raw and never switched.
        return encode(object, true, ObjectType.value);
    }

    @Override
    public byte[] encode(Object object, boolean raw, ObjectType type) {
        if (object == null) {
            throw new TairClientException("can not encode null");
        }
        byte[] data;
        if (object instanceof MixedKey) {
            MixedKey mk = (MixedKey) object;
            // The primary part follows the caller's raw flag, the secondary part is always raw.
            // Layout: type byte, 2-byte length of the primary part, primary bytes, secondary
            // bytes; pkey "ab" gives a 3-byte primary part and a length field of 3.
            byte[] p = encode(mk.getPKey(), raw, type);
            byte[] s = mk.getSKey() == null ? new byte[0] : encode(mk.getSKey(), true, type);
            // Returns at once, so the whole MixedKey is not switched again below.
            return ByteBuffer.allocate(3 + p.length + s.length).put(TYPE_MIXEDKEY)
                    .putShort((short) p.length).put(p).put(s).array();
        } else if (object instanceof String) {
            data = typed(TYPE_STRING, ((String) object).getBytes(StandardCharsets.UTF_8));
        } else if (object instanceof Integer) {
            // Big-endian by ByteBuffer default: 1 encodes as 2, 0, 0, 0, 1.
            data = ByteBuffer.allocate(5).put(TYPE_INT).putInt((Integer) object).array();
        } else if (object instanceof Long) {
            data = ByteBuffer.allocate(9).put(TYPE_LONG).putLong((Long) object).array();
        } else if (object instanceof byte[]) {
            data = typed(TYPE_BYTES, (byte[]) object);
        } else if (object instanceof IncData) {
            // Same layout as an Integer with its own type byte; decode turns both back into an
            // Integer.
            data = ByteBuffer.allocate(5).put(TYPE_COUNTER).putInt(((IncData) object).getCount()).array();
        } else if (custom != null) {
            data = typed(TYPE_CUSTOM, custom.serialize(object));
        } else {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(object);
                oos.close();
                data = typed(TYPE_SERIALIZED, bos.toByteArray());
            } catch (Exception e) {
                throw new TairClientException("serialize error: " + object.getClass(), e);
            }
        }
        // Only non-raw keys are switched.
        if (type == ObjectType.key && !raw) {
            data = PressiveTestController.switchKey(data);
        }
        return data;
    }

    private static byte[] typed(byte type, byte[] body) {
        byte[] data = new byte[body.length + 1];
        data[0] = type;
        System.arraycopy(body, 0, data, 1, body.length);
        return data;
    }

    /**
     * The encoded primary key of an encoded MixedKey, or null when the bytes are not a MixedKey.
     */
    public static byte[] primaryKeyPart(byte[] key) {
        // Anything shorter than type byte plus length field, or of another type, is not treated as
        // a MixedKey.
        if (key.length < 3 || key[0] != TYPE_MIXEDKEY) {
            return null;
        }
        // The length is read unsigned, so primary parts up to 65535 bytes round-trip although
        // encode writes it as a signed short.
        return Arrays.copyOfRange(key, 3, 3 + (((key[1] & 0xff) << 8) | (key[2] & 0xff)));
    }

    @Override
    public Object decode(byte[] data, ObjectType type) {
        // Keys decoded through this entry point are always passed through switchResKey.
        return decode(data, type, false);
    }

    private Object decode(byte[] data, ObjectType type, boolean raw) {
        if (type == ObjectType.key && !raw) {
            data = PressiveTestController.switchResKey(data, false);
        }
        try {
            // Both views start after the type byte: buf for fixed-size numbers, body for
            // variable-length content.
            ByteBuffer buf = ByteBuffer.wrap(data, 1, data.length - 1);
            byte[] body = Arrays.copyOfRange(data, 1, data.length);
            switch (data[0]) {
            case TYPE_MIXEDKEY:
                byte[] p = primaryKeyPart(data);
                byte[] s = Arrays.copyOfRange(data, 3 + p.length, data.length);
                // An empty secondary part decodes to a null secondary key, matching the empty
                // array encode writes for null.
                return new MixedKey(this, decode(p, type, raw), s.length == 0 ? null : decode(s, type, true));
            case TYPE_STRING:
                return new String(body, StandardCharsets.UTF_8);
            case TYPE_INT:
            case TYPE_COUNTER:
                return buf.getInt();
            case TYPE_LONG:
                return buf.getLong();
            case TYPE_BYTES:
                return body;
            case TYPE_CUSTOM:
                if (custom == null) {
                    throw new TairClientException("no custom transcoder for this data");
                }
                // The custom serializer gets the calling thread's context class loader.
                return custom.deserialize(body, Thread.currentThread().getContextClassLoader());
            case TYPE_SERIALIZED:
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(body));
                return ois.readObject();
            default:
                throw new TairClientException("unknown data type " + data[0]);
            }
        } catch (TairClientException e) {
            throw e;
        } catch (Exception e) {
            throw new TairClientException("decode error", e);
        }
    }
}
