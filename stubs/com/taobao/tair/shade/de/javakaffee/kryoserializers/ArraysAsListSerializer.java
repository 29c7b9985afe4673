/*
 * Stand-in for outside code that no package registry serves under this name:
 * kryo-serializers' ArraysAsListSerializer (de.javakaffee:kryo-serializers) under the
 * relocated name that the code imports.
 */
package com.taobao.tair.shade.de.javakaffee.kryoserializers;

/**
 * kryo-serializers' ArraysAsListSerializer, unchanged.
 */
public class ArraysAsListSerializer extends de.javakaffee.kryoserializers.ArraysAsListSerializer {

    public ArraysAsListSerializer() {
        super();
    }
}
