/*
 * Accumulates uploaded and downloaded byte counts and, every 3 seconds on a daemon timer, turns
 * the growth since the previous run into a per-second rate. getUpPer and getDownPer return the
 * latest computed rates, which stay 0 until the first run.
 */
package com.taobao.tair;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

public class NetTrafficStatistic {
	private static long upPer = 0;
    private static long downPer = 0;
    
    static AtomicLong upload = new AtomicLong();
    static AtomicLong download = new AtomicLong();

    static long lastUpload = 0;
    static long lastDownload = 0;
    
    static int sec = 3; //每次统计时间段
    
    static long lastTime = 0; //上一次统计时间
    
    static Timer timer = new Timer("NetTrafficStatisticTimer", true);
    
    static{

    	timer.schedule(new TimerTask(){
            @Override
            public void run() {
               try{
            	   
            	   long time = System.currentTimeMillis();
            	   // The first run has no previous time, so it assumes a full 3000 ms period.
            	   long subTime = sec * 1000;
            	   if(lastTime != 0) 
            		   subTime = time - lastTime;
            	   lastTime = time;

            	   long uploadNow = NetTrafficStatistic.upload.get();
            	   // Example: 6000 more bytes over 3000 ms gives 6000*1000/3000 = 2000 bytes per
            	   // second.
            	   upPer = (uploadNow - lastUpload)*1000/subTime;
            	   lastUpload = uploadNow;
            	   
            	   long downloadNow = NetTrafficStatistic.download.get();
                   downPer = (downloadNow - lastDownload)*1000/subTime;
            	   lastDownload = downloadNow;
            	   
               }catch(Exception e){
                   
               }
            }
        }
        ,0, sec*1000);
    }
	
	public static void addUp(long b){
		upload.addAndGet(b);
	}
	
	public static void addDown(long b){
		download.addAndGet(b);
	}
	
	public static long getUpPer(){
		return upPer;
	}
	
	public static long getDownPer(){
		return downPer;
	}
}
