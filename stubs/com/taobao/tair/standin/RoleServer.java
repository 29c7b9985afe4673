// Part of the stand-in server used for running and testing the client (not the real server).
package com.taobao.tair.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One server role on 127.0.0.1: accepts connections, one thread each, reads frames, lets the role
 * answer each request and writes the replies one at a time, with the request's channel id.
 */
abstract class RoleServer {
    private static final int MAX_BODY = 64 << 20;

    final StandInServer owner;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket server;

    RoleServer(StandInServer owner) {
        this.owner = owner;
    }

    /** Answers one request; the body stream holds exactly the request body. */
    abstract Reply handle(int pcode, DataInputStream in) throws IOException;

    final void open(int port, String name) throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        thread(name + " " + port(), this::acceptLoop);
    }

    public int port() {
        return server.getLocalPort();
    }

    String address() {
        return "127.0.0.1:" + port();
    }

    void close() {
        closeQuietly(server);
        for (Socket s : sockets) {
            closeQuietly(s);
        }
    }

    /** A reply that starts with the config version. */
    Reply reply(int pcode) {
        return new Reply(pcode).i(owner.configVersion());
    }

    /** A 101 reply: code and message. */
    Reply ret(int code, String msg) {
        return reply(101).i(code).str(msg);
    }

    Reply unknown(int pcode) {
        return ret(Wire.UNKNOW, "unknown pcode " + pcode);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                sockets.add(s);
                if (server.isClosed()) {
                    closeQuietly(s);
                    break;
                }
                thread(Thread.currentThread().getName() + " conn", () -> serve(s));
            } catch (IOException e) {
                // closed by close(), or a failed accept: the loop condition decides
            }
        }
    }

    private void serve(Socket s) {
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                int flag = in.readInt(), chid = in.readInt(), pcode = in.readInt(), len = in.readInt();
                if (flag != Wire.FLAG || len < 0 || len > MAX_BODY) {
                    break;
                }
                byte[] body = new byte[len];
                in.readFully(body);
                Reply r;
                try {
                    r = handle(pcode, new DataInputStream(new ByteArrayInputStream(body)));
                } catch (IOException | RuntimeException e) {
                    r = ret(Wire.INVALIDARG, "bad request: " + e);
                }
                synchronized (out) {
                    out.writeInt(Wire.FLAG);
                    out.writeInt(chid);
                    out.writeInt(r.pcode);
                    out.writeInt(r.size());
                    r.writeTo(out);
                    out.flush();
                }
                if (r.after != null) {
                    r.after.run();
                }
            }
        } catch (IOException e) {
            // peer closed the connection, or close() did
        } finally {
            sockets.remove(s);
            closeQuietly(s);
        }
    }

    private static void thread(String name, Runnable run) {
        Thread t = new Thread(run, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(AutoCloseable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            // nothing to do
        }
    }
}
