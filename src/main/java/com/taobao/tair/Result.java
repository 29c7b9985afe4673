/*
 * Pairs a ResultCode with an optional value. The one-argument constructor leaves the value null;
 * the code can be replaced later, the value cannot.
 */
package com.taobao.tair;

/**
 * A result code with the value it came with, if any.
 */
public class Result<T> {
    private ResultCode rc;
    private T value;

    public Result(ResultCode rc) {
        this.rc = rc;
    }

    public Result(ResultCode rc, T value) {
        this.rc = rc;
        this.value = value;
    }

    public ResultCode getRc() {
        return rc;
    }

    public void setRc(ResultCode rc) {
        this.rc = rc;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null value prints as nothing after the code line.
        return "Result: [" + rc + "]\n" + (value == null ? "" : value.toString());
    }
}
