// Part of the stand-in server used for running and testing the client (not the real server).
package com.taobao.tair.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * The invalid server: invalid (23) and prefix invalids (32) remove keys, hide by proxy (21) and
 * prefix hides by proxy (33) hide them, on every data server of its group, before replying
 * (sync 0) or after (sync 1).
 */
class InvalidServer extends RoleServer {
    InvalidServer(StandInServer owner) {
        super(owner);
    }

    @Override
    Reply handle(int pcode, DataInputStream in) throws IOException {
        if (pcode != 21 && pcode != 23 && pcode != 32 && pcode != 33) {
            return unknown(pcode);
        }
        in.readByte(); // area
        int ns = in.readShort();
        String group = Wire.str(in);
        boolean async = in.readInt() != 0;
        List<byte[]> keys = Wire.keys(in);
        if (!group.equals(owner.group)) {
            return ret(Wire.UNKNOW, "unknown group " + group);
        }
        boolean hide = pcode == 21 || pcode == 33;
        Runnable apply = () -> {
            for (DataServer d : owner.dataServers()) {
                d.drop(ns, keys, hide);
            }
        };
        Reply r = ret(Wire.SUCCESS, "");
        if (async) {
            r.after = apply;
        } else {
            apply.run();
        }
        return r;
    }
}
