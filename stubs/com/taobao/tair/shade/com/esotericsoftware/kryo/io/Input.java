/*
 * Stand-in for outside code that no package registry serves under this name: Kryo 4's Input
 * (com.esotericsoftware:kryo) under the relocated name that the code imports.
 */
package com.taobao.tair.shade.com.esotericsoftware.kryo.io;

import java.io.InputStream;

/**
 * Kryo's Input, unchanged.
 */
public class Input extends com.esotericsoftware.kryo.io.Input {

    public Input(InputStream inputStream) {
        super(inputStream);
    }
}
