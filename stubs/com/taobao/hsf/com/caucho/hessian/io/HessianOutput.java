/*
 * Stand-in for outside code that no package registry serves under this name: Hessian's
 * HessianOutput (com.caucho:hessian) under the relocated name that the code imports.
 */
package com.taobao.hsf.com.caucho.hessian.io;

import java.io.OutputStream;

/**
 * Hessian's HessianOutput, unchanged.
 */
public class HessianOutput extends com.caucho.hessian.io.HessianOutput {

    public HessianOutput(OutputStream os) {
        super(os);
    }
}
