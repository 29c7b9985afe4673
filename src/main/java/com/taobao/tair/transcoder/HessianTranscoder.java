/*
 * Converts objects to and from Hessian bytes behind the TranscoderCustom interface, through one
 * shared instance from getInstance. serialize writes the object into an in-memory buffer and
 * returns its bytes. deserialize reads one object back while the thread's context class loader is
 * swapped to the given loader, so classes named in the stream resolve through it.
 */
package com.taobao.tair.transcoder;

import com.taobao.hsf.com.caucho.hessian.io.HessianInput;
import com.taobao.hsf.com.caucho.hessian.io.HessianOutput;
import com.taobao.tair.etc.TairClientException;
import com.taobao.tair.etc.TranscoderCustom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HessianTranscoder implements TranscoderCustom {

    private static final Logger log = LoggerFactory.getLogger(HessianTranscoder.class);

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static HessianTranscoder hessianTranscoder = new HessianTranscoder();

    private HessianTranscoder() {
    }

    public static HessianTranscoder getInstance() {
        return hessianTranscoder;
    }

    @Override
    public byte[] serialize(Object o) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        HessianOutput ho = new HessianOutput(os);
        try {
            ho.writeObject(o);
        } catch (Exception e) {
            // The failure is logged, then rethrown wrapped, with the message naming the object's
            // class.
            log.error("com.taobao.tair.transcoder.HessianTranscoder.serialize " + e.toString());
            throw new TairClientException("serialize error: " + o.getClass(), e);
        }
        return os.toByteArray();
    }

    @Override
    public Object deserialize(byte[] in, ClassLoader classLoader) {

        ClassLoader currentThreadClassLoader = Thread.currentThread().getContextClassLoader();

        // A null loader falls back to the loader that loaded this class.
        if(classLoader==null){
            classLoader=HessianTranscoder.class.getClassLoader();
        }

        // Resolve classes through the given loader while reading, then restore the caller's loader
        Thread.currentThread().setContextClassLoader(classLoader);


        try {
            ByteArrayInputStream is = new ByteArrayInputStream(in);
            HessianInput hi = new HessianInput(is);
            Object o = null;
            try {
                // A read failure is logged and swallowed, so the caller gets null; a null result
                // may mean a stored null or a failed read.
                o = hi.readObject();
            } catch (Exception e) {
                log.error("com.taobao.tair.transcoder.HessianTranscoder.deserialize " + e.toString());
            }
            return o;
        } finally {

            // Runs on both return and exception, so the thread leaves with the context loader it
            // entered with.
            Thread.currentThread().setContextClassLoader(currentThreadClassLoader);
        }
    }
}
