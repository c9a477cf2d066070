/*
 * Reports the device's upload and download rates to a JavaScript callback. getnetSpeed starts one
 * Timer whose task uses a Handler to sample the total TrafficStats byte counters on the calling
 * thread, then sends the byte change per second each period. The timer field is shared state, and
 * destroy and onClean cancel and clear it so that a later getnetSpeed can start again.
 */
package com.dorrobex.netspeed;

import android.net.TrafficStats;
import android.os.Handler;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Netspeed extends UZModule {
	
	/**
	 * Previous counter readings. Zero means no sample has been taken yet, so the first report
	 * gives both speeds as 0.
	 */
	private long 	lastTotalRxBytes 		= 0;
	private long 	lastTotalTxBytes  		= 0;
	private Timer 	totaltimer;

	public Netspeed(UZWebView webView) {
		super(webView);
	}
	
   
      
	public void jsmethod_getnetSpeed(final UZModuleContext moduleContext) {
		// While a timer is running, repeated calls do nothing, and the first caller's context and
		// interval stay in use.
		if (totaltimer == null) {
			totaltimer  =  new Timer();
			// This captured copy lets queued runnables tell whether their timer is still the
			// current one after a cancel or a restart.
			final Timer timer = totaltimer;
			lastTotalRxBytes = lastTotalTxBytes = 0;
			// Interval in seconds, 2 by default. It must be positive, because Timer.schedule
			// rejects a period of zero or less.
			final long fresh = moduleContext.optLong("fresh",2);
	        // The Handler binds to the calling thread's Looper, so sampling and callbacks run
	        // there and not on the Timer thread.
	        final Handler handler = new Handler();  
	          
	        totaltimer.schedule(new TimerTask() {  
	            // kept across runs of this task
	            private int errcode;

	            //处理函数  
	            @Override  
	            public void run() {  
	                //handler发送消息  
	                handler.post(new Runnable() {  
	  
	                    @Override  
	                    public void run() {  
	                    	if (totaltimer != timer) return; // stopped since this was posted
	                    	long 	speedup 	     	 = 0;
	                    	long   speeddown          = 0;
	                    	long   nowTotalRxBytes    = getTotalRxBytes();
	                	   	long   nowTotalTxBytes    = getTotalTxBytes(); 
	                    	
	                    	if (lastTotalRxBytes != 0) {  
	                        	// Byte change divided by the interval: with fresh 2, Rx going from
	                        	// 10000 to 14000 gives 2000 bytes per second.
	                        	speeddown            = (nowTotalRxBytes-lastTotalRxBytes)/ fresh;
	                        	speedup              = (nowTotalTxBytes-lastTotalTxBytes)/ fresh;
	                    	}  
	                	   	lastTotalTxBytes      = nowTotalTxBytes;
	                	   	lastTotalRxBytes      = nowTotalRxBytes;
	                    	
		                    JSONObject ret = new JSONObject();
		                    JSONObject err = new JSONObject();
		                    
		                    // Unsupported statistics stop the timer. The errcode field starts at 0
		                    // and keeps -1 once it is set.
		                    if (nowTotalRxBytes == -1) {
		                    	errcode           = -1;
		                    	totaltimer.cancel();
		                    	totaltimer = null;
	                    	}
		                    
		                    try {
		                    	ret.put("speedup", speedup);
								ret.put("speeddown", speeddown);
								err.put("code", errcode);
								
							    moduleContext.error(ret,err,false);
							} catch (JSONException e) {
								e.printStackTrace();
							}
	                    }  
	  
	                });  
	            }  
	          
	        }, 1000, fresh*1000); 
		}
    }
    
    @Override
    protected void onClean() {
    	super.onClean();
    	 if (totaltimer != null) {
    		 totaltimer.cancel();
    		 totaltimer = null;
    	 }
    }

    /**
     * Stops reporting and does nothing if no timer is running.
     */
    public void jsmethod_destroy(UZModuleContext moduleContext) {
    	
    	if (totaltimer != null) {
    		totaltimer.cancel();
    		totaltimer = null;
    	}
    	
    }
    
    //获取手机总流量包括WiFi接收的数据（方法从第一次开机开始统计）
	private long getTotalRxBytes() {
    	//系统不支持流量统计时返回-1
	    return TrafficStats.getTotalRxBytes()==TrafficStats.UNSUPPORTED?
	            -1:TrafficStats.getTotalRxBytes();  
	}
    
    //同理获取发送的
  private long getTotalTxBytes() {
  	//系统不支持流量统计时返回-1
    return TrafficStats.getTotalTxBytes()==TrafficStats.UNSUPPORTED?
            -1:TrafficStats.getTotalTxBytes();  
  	}

}
