/*
 * Stand-in for outside code that no package registry serves under this name:
 * kryo-serializers' SynchronizedCollectionsSerializer (de.javakaffee:kryo-serializers) under the
 * relocated name that the code imports.
 */
package com.taobao.tair.shade.de.javakaffee.kryoserializers;

import com.taobao.tair.shade.com.esotericsoftware.kryo.Kryo;

/**
 * kryo-serializers' SynchronizedCollectionsSerializer, unchanged.
 */
public class SynchronizedCollectionsSerializer extends de.javakaffee.kryoserializers.SynchronizedCollectionsSerializer {

    public SynchronizedCollectionsSerializer() {
        super();
    }

    /** Registers the library's serializers for these collection wrappers on kryo. */
    public static void registerSerializers(Kryo kryo) {
        de.javakaffee.kryoserializers.SynchronizedCollectionsSerializer.registerSerializers(kryo);
    }
}
