/*
 * Stand-in for outside code that no package registry serves under this name:
 * kryo-serializers' GregorianCalendarSerializer (de.javakaffee:kryo-serializers) under the
 * relocated name that the code imports.
 */
package com.taobao.tair.shade.de.javakaffee.kryoserializers;

/**
 * kryo-serializers' GregorianCalendarSerializer, unchanged.
 */
public class GregorianCalendarSerializer extends de.javakaffee.kryoserializers.GregorianCalendarSerializer {

    public GregorianCalendarSerializer() {
        super();
    }
}
