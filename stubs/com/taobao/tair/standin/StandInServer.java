// Part of the stand-in server used for running and testing the client (not the real server).
package com.taobao.tair.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Plays the store's server side on 127.0.0.1 for one group: a config server, data servers (each
 * its own in-memory store), an invalid server and a hot-zone data server. Ports 0 pick free ports.
 */
public class StandInServer {
    final String group;
    private final int hotThreshold;
    private volatile int configVersion; // 0 without a config server, else starts at 1
    private final List<DataServer> data = new CopyOnWriteArrayList<>();
    private volatile long[] table = new long[Wire.BUCKETS];
    private ConfigServer config;
    private InvalidServer invalid;
    private DataServer hotZone;

    private StandInServer(String group, int hotThreshold) {
        this.group = group;
        this.hotThreshold = hotThreshold;
    }

    /**
     * Starts the roles. configPort < 0: no config server (direct mode); invalidPort or hotZonePort
     * < 0: that role is not started; hotThreshold > 0: reads above it get the hot mark.
     */
    public static StandInServer start(String group, int configPort, int[] dataPorts, int invalidPort,
            int hotZonePort, int hotThreshold) throws IOException {
        StandInServer s = new StandInServer(group, hotThreshold);
        try {
            s.configVersion = configPort >= 0 ? 1 : 0;
            for (int port : dataPorts) {
                s.startDataServer(port);
            }
            if (invalidPort >= 0) {
                s.invalid = new InvalidServer(s);
                s.invalid.open(invalidPort, "invalid server");
            }
            if (hotZonePort >= 0) {
                s.hotZone = new DataServer(s, 0);
                s.hotZone.open(hotZonePort, "hot zone");
            }
            if (configPort >= 0) {
                s.config = new ConfigServer(s);
                s.config.open(configPort, "config server");
            }
        } catch (IOException | RuntimeException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opt.put(args[i], args[i + 1]);
        }
        if (!opt.containsKey("--group") || !opt.containsKey("--data")) {
            System.err.println("usage: StandInServer --group NAME --config PORT --data PORT[,PORT...]"
                    + " [--invalid PORT] [--hotzone PORT] [--hot-threshold N]");
            System.exit(2);
        }
        int[] dataPorts = Arrays.stream(opt.get("--data").split(",")).mapToInt(p -> Integer.parseInt(p.trim())).toArray();
        StandInServer s = start(opt.get("--group"), num(opt, "--config"), dataPorts, num(opt, "--invalid"),
                num(opt, "--hotzone"), Integer.parseInt(opt.getOrDefault("--hot-threshold", "0")));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        if (s.config != null) {
            System.out.println("config server " + s.config.address() + " group " + s.group);
        }
        for (int i = 0; i < s.data.size(); i++) {
            System.out.println("data server " + i + " " + s.data.get(i).address());
        }
        if (s.invalid != null) {
            System.out.println("invalid server " + s.invalid.address());
        }
        if (s.hotZone != null) {
            System.out.println("hot zone " + s.hotZone.address());
        }
        try {
            new CountDownLatch(1).await(); // until killed
        } catch (InterruptedException e) {
            s.stop();
        }
    }

    private static int num(Map<String, String> opt, String name) {
        return Integer.parseInt(opt.getOrDefault(name, "-1"));
    }

    public int configPort() {
        return config == null ? -1 : config.port();
    }

    public int dataPort(int i) {
        return data.get(i).port();
    }

    public int invalidPort() {
        return invalid == null ? -1 : invalid.port();
    }

    public int hotZonePort() {
        return hotZone == null ? -1 : hotZone.port();
    }

    public DataServer dataServer(int i) {
        return data.get(i);
    }

    public DataServer hotZone() {
        return hotZone;
    }

    /** Starts one more data server, rebuilds the bucket table and bumps the config version. */
    public synchronized int addDataServer(int port) throws IOException {
        DataServer d = startDataServer(port);
        if (config != null) {
            configVersion++;
        }
        return d.port();
    }

    public synchronized void stop() {
        for (RoleServer r : roles()) {
            r.close();
        }
    }

    int configVersion() {
        return configVersion;
    }

    List<DataServer> dataServers() {
        return data;
    }

    /** Bucket i is served by data server i % count, named by its hostToLong id. */
    long[] bucketTable() {
        return table;
    }

    List<String> invalidServers() {
        return invalid == null ? Collections.<String>emptyList() : Collections.singletonList(invalid.address());
    }

    private synchronized DataServer startDataServer(int port) throws IOException {
        DataServer d = new DataServer(this, hotThreshold);
        d.open(port, "data server");
        data.add(d);
        long[] t = new long[Wire.BUCKETS];
        for (int i = 0; i < t.length; i++) {
            t[i] = Wire.hostToLong("127.0.0.1", data.get(i % data.size()).port());
        }
        table = t;
        return d;
    }

    private List<RoleServer> roles() {
        List<RoleServer> all = new ArrayList<RoleServer>(data);
        for (RoleServer r : new RoleServer[] {config, invalid, hotZone}) {
            if (r != null) {
                all.add(r);
            }
        }
        return all;
    }
}
