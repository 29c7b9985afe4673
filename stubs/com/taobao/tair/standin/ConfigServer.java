// Part of the stand-in server used for running and testing the client (not the real server).
package com.taobao.tair.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/** The config server: for its group, the bucket table and the invalid servers (get group, 1002). */
class ConfigServer extends RoleServer {
    ConfigServer(StandInServer owner) {
        super(owner);
    }

    @Override
    Reply handle(int pcode, DataInputStream in) throws IOException {
        if (pcode != 1002) {
            return unknown(pcode);
        }
        // The body is the group name, after the usual area byte and namespace short; a body that
        // is only the string is accepted too.
        in.mark(8);
        if (in.available() < 4 || in.readInt() != in.available()) {
            in.reset();
            in.readByte();
            in.readShort();
        } else {
            in.reset();
        }
        String group = Wire.str(in);
        if (!group.equals(owner.group)) {
            return ret(Wire.UNKNOW, "unknown group " + group);
        }
        synchronized (owner) {
            long[] table = owner.bucketTable();
            Reply r = reply(1003).i(table.length);
            for (long id : table) {
                r.l(id);
            }
            List<String> invalid = owner.invalidServers();
            r.i(invalid.size());
            for (String s : invalid) {
                r.str(s);
            }
            return r;
        }
    }
}
