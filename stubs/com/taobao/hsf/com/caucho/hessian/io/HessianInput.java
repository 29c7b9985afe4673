/*
 * Stand-in for outside code that no package registry serves under this name: Hessian's
 * HessianInput (com.caucho:hessian) under the relocated name that the code imports.
 */
package com.taobao.hsf.com.caucho.hessian.io;

import java.io.InputStream;

/**
 * Hessian's HessianInput, unchanged.
 */
public class HessianInput extends com.caucho.hessian.io.HessianInput {

    public HessianInput(InputStream is) {
        super(is);
    }
}
