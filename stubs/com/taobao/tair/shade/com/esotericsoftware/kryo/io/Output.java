/*
 * Stand-in for outside code that no package registry serves under this name: Kryo 4's Output
 * (com.esotericsoftware:kryo) under the relocated name that the code imports.
 */
package com.taobao.tair.shade.com.esotericsoftware.kryo.io;

import java.io.OutputStream;

/**
 * Kryo's Output, unchanged.
 */
public class Output extends com.esotericsoftware.kryo.io.Output {

    public Output(OutputStream outputStream) {
        super(outputStream);
    }
}
