/*
 * Counts local-cache reads and hits per namespace and group, and logs the change every 10 seconds
 * on a daemon timer. readAdd and hitCacheAdd fetch the counter for their key, creating it if
 * absent, and bump its atomic totals. On each run, the timer task subtracts the totals it saw last
 * time, stores the window's hit rate for getHitRate, and writes one pipe-separated line per
 * counter. clearAll queues the removal of every counter on the same timer thread.
 */
package com.taobao.tair;

import com.taobao.middleware.logger.Level;
import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;
import com.taobao.tair.impl.DefaultTairManager;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public  class LocalCacheHitCount {
    
    /**
     * Equality and hash use only ns and group name, so two managers with the same group share one
     * counter. tm is carried only so the timer can look up the custom name.
     */
    static class HitCountIndex{
        HitCountIndex(int ns, DefaultTairManager tm){
            this.ns = ns;
            this.group_name = tm.getGroupName();
            this.tm = tm;
        }
    	int ns;
    	String group_name;
    	DefaultTairManager tm; 
    	public int hashCode() {
    		int hash = ns;
    		hash = hash*31 + (group_name == null ? 0 : group_name.hashCode());
    		return hash;
    	}
    	
    	public boolean equals(Object obj) {
    		if (obj == null || !(obj instanceof HitCountIndex)) {
    			return false;
    		} else {
    			HitCountIndex other = (HitCountIndex) obj;
    			// A null group name matches only another null group name.
    			if (this.group_name == null) {
                    return this.ns == other.ns && this.group_name == other.group_name;
                } else {
                    return this.ns == other.ns && this.group_name.equals(other.group_name);
                }
    		}
    	}
    }

    private final static ConcurrentHashMap<HitCountIndex, LocalCacheHitCount> localCacheHitCountMap = 
        new ConcurrentHashMap<HitCountIndex, LocalCacheHitCount>();
    /**
     * The daemon flag keeps this timer from holding the JVM open. Its single thread runs both the
     * logging task and clearAll tasks, so they never overlap.
     */
    static Timer timer = new Timer("LocalCacheHitCountTimer", true);

    private static Logger localcachelog = LoggerFactory.getLogger("com.taobao.tair.custom-cachelog");
    static{
        
        // Configured once at class load: INFO level, its own log file, no forwarding to parent
        // loggers, and asynchronous writes.
        localcachelog.setLevel(Level.INFO);
        localcachelog.activateAppender("tair-client", "tair-client-localcache.log",
                                       "UTF-8");

        localcachelog.setAdditivity(false);
        localcachelog.activateAsync(500, 100);
        
        // 每10秒输出一次各namespace的本地缓存命中情况
        timer.schedule(new TimerTask(){
            
            @Override
            public void run() {
               // Exceptions are swallowed so they do not escape run and cancel the recurring task.
               // A failure skips the remaining entries until the next run.
               try{
                   for(Map.Entry<HitCountIndex, LocalCacheHitCount> entry : localCacheHitCountMap.entrySet()){

                       LocalCacheHitCount lc = entry.getValue();
                       long hitCount = entry.getValue().hitCount.get();
                       // Example: hits go from 100 to 150 and reads from 80 to 200, so the window
                       // has 50 hits out of 120 reads and a rate of 0.42.
                       long subHitCount = hitCount - lc.lastHitCount;
                       lc.lastHitCount = hitCount;
                       
                       long readCount = lc.readCount.get();
                       long subReadCount = readCount - lc.lastReadCount;
                       lc.lastReadCount = readCount;
                       
                       HitCountIndex index = entry.getKey();
                       String customName = index.tm.getCustomName().get(index.ns);
                       // A window with no reads yields 0 instead of dividing by zero.
                       lc.hitRate  = subReadCount > 0 ? (double)subHitCount/subReadCount : 0;
                       
                       localcachelog.info("|" + index.ns+ "|" + subHitCount + "|" + subReadCount 
                                          + "|" + String.format("%.2f", lc.hitRate) + "|" + index.group_name
                                          + "|" + DefaultTairManager.getAppName() + "|" + customName);
                   }
                   
               }catch(Exception e){
                   
               }
            }
        }
        ,0, 10000);
    }
    
    
    /**
     * putIfAbsent settles a race between threads creating the same counter; the loser adopts the
     * winner's instance, so no counts go to a discarded object.
     */
    public static LocalCacheHitCount getInstance(HitCountIndex index) {
        LocalCacheHitCount t = localCacheHitCountMap.get(index);
        if (t == null) {
            t = new LocalCacheHitCount();
            LocalCacheHitCount last = localCacheHitCountMap.putIfAbsent(index, t);
            if (last != null) {
                t = last;
            }
        }
        return t;
    }
    
    /**
     * Unlike getInstance, this never creates a counter and returns null for a key that was never
     * counted.
     */
    public static LocalCacheHitCount tryGetInstance(HitCountIndex index) {
        return localCacheHitCountMap.get(index);
    }

    /**
     * Removal runs 5 seconds later; counts recorded after it create fresh entries.
     */
    public static void clearAll() {
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                localCacheHitCountMap.clear();
            }

        }, 5000);
    }
    
    /**
     * These last-seen totals and hitRate are written only by the timer task.
     */
    long lastReadCount;
    long lastHitCount;
    
    public  double getHitRate() {
        return hitRate;
    }
    
    private AtomicLong readCount = new AtomicLong();
    private AtomicLong hitCount = new AtomicLong();
    double hitRate;

    public static void readAdd(int namespace, DefaultTairManager tm) {
        // Each call builds a new key object; the lookup still finds the shared counter through
        // equals and hashCode.
        LocalCacheHitCount lc = getInstance(new HitCountIndex(namespace, tm));
        lc.readCount.incrementAndGet();
    }
    

    public static void readAdd(int namespace, DefaultTairManager tm, int count) {
        LocalCacheHitCount lc = getInstance(new HitCountIndex(namespace, tm));
        lc.readCount.addAndGet( count );
    }

    public static void hitCacheAdd(int namespace, DefaultTairManager tm) {
        LocalCacheHitCount lc = getInstance(new HitCountIndex(namespace, tm));
        lc.hitCount.incrementAndGet();
    }
}
