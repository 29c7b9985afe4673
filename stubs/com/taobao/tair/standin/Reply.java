// Part of the stand-in server used for running and testing the client (not the real server).
package com.taobao.tair.standin;

import java.io.ByteArrayOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/** A reply body being built (big-endian), its pcode, and work to run once it has been sent. */
final class Reply extends ByteArrayOutputStream {
    final int pcode;
    Runnable after;

    Reply(int pcode) {
        this.pcode = pcode;
    }

    Reply b(int v) {
        write(v);
        return this;
    }

    Reply s(int v) {
        return b(v >>> 8).b(v);
    }

    Reply i(int v) {
        return s(v >>> 16).s(v);
    }

    Reply l(long v) {
        return i((int) (v >>> 32)).i((int) v);
    }

    /** int length + bytes. */
    Reply data(byte[] d) {
        i(d.length);
        write(d, 0, d.length);
        return this;
    }

    Reply str(String s) {
        return data(s.getBytes(UTF_8));
    }

    Reply append(ByteArrayOutputStream other) {
        write(other.toByteArray(), 0, other.size());
        return this;
    }
}
