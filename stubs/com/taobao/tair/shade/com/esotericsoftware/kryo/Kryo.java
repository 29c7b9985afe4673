/*
 * Stand-in for outside code that no package registry serves under this name: Kryo 4
 * (com.esotericsoftware:kryo) under the relocated name that the code imports.
 */
package com.taobao.tair.shade.com.esotericsoftware.kryo;

import org.objenesis.strategy.InstantiatorStrategy;

/**
 * Kryo, unchanged.
 */
public class Kryo extends com.esotericsoftware.kryo.Kryo {

    public Kryo() {
        super();
    }

    /**
     * Kryo's DefaultInstantiatorStrategy under this name: no-arg constructors first, then the
     * fallback strategy.
     */
    public static class DefaultInstantiatorStrategy extends com.esotericsoftware.kryo.Kryo.DefaultInstantiatorStrategy {

        public DefaultInstantiatorStrategy() {
            super();
        }

        public DefaultInstantiatorStrategy(InstantiatorStrategy fallbackStrategy) {
            super(fallbackStrategy);
        }
    }
}
