/*
 * Stand-in for outside code that no package registry serves under this name: Objenesis'
 * StdInstantiatorStrategy (org.objenesis:objenesis, via Kryo) under the relocated name that the
 * code imports.
 */
package com.taobao.tair.shade.org.objenesis.strategy;

/**
 * Objenesis' StdInstantiatorStrategy, unchanged.
 */
public class StdInstantiatorStrategy extends org.objenesis.strategy.StdInstantiatorStrategy {

    public StdInstantiatorStrategy() {
        super();
    }
}
