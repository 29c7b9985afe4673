/*
 * Converts objects to and from Kryo bytes behind the TranscoderCustom interface, through one
 * shared instance from getInstance. Both directions use the calling thread's Kryo from
 * KryoThreadLocal. writeClassAndObject stores the class with the value, so readClassAndObject can
 * rebuild it with no type given. Reads set that Kryo's class loader on every call.
 */
package com.taobao.tair.transcoder;

import com.taobao.tair.comm.KryoThreadLocal;
import com.taobao.tair.etc.TranscoderCustom;
import com.taobao.tair.shade.com.esotericsoftware.kryo.Kryo;
import com.taobao.tair.shade.com.esotericsoftware.kryo.io.Input;
import com.taobao.tair.shade.com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class KryoTranscoder implements TranscoderCustom {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static KryoTranscoder kryoTranscoder = new KryoTranscoder();

    private KryoTranscoder() {
    }

    public static KryoTranscoder getInstance() {
        return kryoTranscoder;
    }

    @Override
    public byte[] serialize(Object o) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Output output = new Output(baos);

        KryoThreadLocal.get().writeClassAndObject(output, o);

        // Closing the Output flushes its buffered bytes into baos; without it, toByteArray could
        // miss the tail.
        output.close();
        try {
            baos.close();
        } catch (Exception e) {
            // ignore
        }

        return baos.toByteArray();
    }

    @Override
    public Object deserialize(byte[] in, ClassLoader classLoader) {

        Input input = null;
        ByteArrayInputStream bais = null;

        try {
            bais = new ByteArrayInputStream(in);
            input = new Input(bais);

            Kryo kryo = KryoThreadLocal.get();
            // The thread's Kryo outlives this call, so a null loader sets the default back
            // instead of keeping the loader of an earlier call.
            kryo.setClassLoader(classLoader != null ? classLoader : KryoTranscoder.class.getClassLoader());
            return kryo.readClassAndObject(input);
        } finally {
            try {
                bais.close();
            } catch (Exception e) {
                // ignore
            }

            // input is still null if creating it failed, so the check avoids a second exception.
            if(input != null) {
                input.close();
            }
        }
    }

    @Override
    public int hashCode() {
        // Built from the class name, so every instance hashes alike, matching equals.
        return this.getClass().getName().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Any two KryoTranscoder instances count as equal, since they hold no state of their own.
        if (obj instanceof KryoTranscoder) {
            return true;
        }
        return false;
    }
}
