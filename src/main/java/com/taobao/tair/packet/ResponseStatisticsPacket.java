/*
 * Decodes per-namespace statistics into a map from namespace to a map of counter name to long
 * value.
 */
package com.taobao.tair.packet;

import com.taobao.tair.comm.Transcoder;

import java.util.HashMap;
import java.util.Map;

/**
 * A data server's read counters per namespace, such as get_key and hit.
 */
public class ResponseStatisticsPacket extends BasePacket {
    /**
     * The outer key is the namespace number as a decimal string, not an Integer.
     */
    private Map<String, Map<String, Long>> areaStat = new HashMap<String, Map<String, Long>>();

    public ResponseStatisticsPacket(Transcoder transcoder) {
        super(transcoder);
        this.pcode = 1005;
    }

    @Override
    public boolean decode() {
        configVersion = byteBuffer.getInt();
        int n = byteBuffer.getInt();
        for (int i = 0; i < n; i++) {
            Map<String, Long> stat = new HashMap<String, Long>();
            // The inner map is stored before it is filled, and later puts land in that same
            // object. Example: namespace 5 with hit=10 ends as {"5": {"hit": 10}}.
            areaStat.put(String.valueOf(byteBuffer.getInt()), stat);
            int k = byteBuffer.getInt();
            for (int j = 0; j < k; j++) {
                String name = readString();
                stat.put(name, byteBuffer.getLong());
            }
        }
        return true;
    }

    public Map<String, Map<String, Long>> getAreaStat() {
        return areaStat;
    }
}
