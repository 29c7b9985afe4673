/*
 * Reports per-namespace statistics for one manager. It returns the local cache's hot keys and the
 * local-cache hit rate recorded by LocalCacheHitCount. It also computes a server-side hit rate
 * from statistics fetched from all data servers, which are cached for getHitRatePeriod
 * milliseconds.
 */
package com.taobao.tair;

import com.taobao.tair.comm.DataEntryLocalCache;
import com.taobao.tair.impl.DefaultTairManager;
import com.taobao.tair.impl.StatisticsResult;

import java.util.Map;
import java.util.Set;

public class TairState {
    DefaultTairManager tm;
    private long getHitRatePeriod = 10000;
    
    Map<String, Map<String, Long> > areaStat = null;
    long lastGetStatTime;
    
    public TairState(DefaultTairManager mc) {
        this.tm = mc;
    }
    
    public Set<Object> getHotKey(int ns) {
        // Returns null when the namespace has no local cache.
        DataEntryLocalCache lc = tm.getLocalCache(ns);
        if (lc != null) {
            return lc.getMap().keySet();
        }
        return null;
    }

    public Double getLocalCacheHitRate(int ns) {
        LocalCacheHitCount lc = LocalCacheHitCount.tryGetInstance(new LocalCacheHitCount.HitCountIndex(ns,tm));
        if (lc != null) {
            return lc.getHitRate();
        }
        return null;
    }
    
    public Double getHitRate(int ns) {
    	long timeNow = System.currentTimeMillis();
    	// lastGetStatTime starts at 0, so the first call fetches. A failed fetch clears the cached
    	// statistics but still resets the timer, so nothing is retried until the period passes.
    	if (timeNow - lastGetStatTime > getHitRatePeriod) {
    		Result<StatisticsResult> ret = this.tm.retrieveStatFromAllDataserver();
    		if(ret.getRc() == ResultCode.SUCCESS){
    			areaStat = ret.getValue().getAreaStat();
    		} else {
    			areaStat = null;
    		}
    		lastGetStatTime = timeNow;
    	}
    	
    	if (areaStat != null) {
    		Map<String, Long> nsStat = areaStat.get(String.valueOf(ns));
    		if(nsStat != null) {
    			long hit = nsStat.get("hit");
    			long get_key = nsStat.get("get_key");
    			long pf_hit = nsStat.get("pf_hit");
    			long pf_get_key = nsStat.get("pf_get_key");
    			
    			// Example: hit 80, pf_hit 20, get_key 150 and pf_get_key 50 give 100/200 = 0.5.
    			return (hit + pf_hit) / (double)(get_key + pf_get_key);
    		}
    	} 
    			
    	return null;
    }

	public long getGetHitRatePeriod() {
		return getHitRatePeriod;
	}

	public void setGetHitRatePeriod(long getHitRatePeriod) {
		this.getHitRatePeriod = getHitRatePeriod;
	}
}
