package com.taobao.tair.impl;

import java.util.Map;

/**
 * Read counters of the data servers of a group, added up per namespace: namespace to counter name
 * (get_key, hit, pf_get_key, pf_hit) to count.
 */
public class StatisticsResult {
    private final Map<String, Map<String, Long>> areaStat;

    public StatisticsResult(Map<String, Map<String, Long>> areaStat) {
        this.areaStat = areaStat;
    }

    public Map<String, Map<String, Long>> getAreaStat() {
        return areaStat;
    }
}
