/*
 * A shared single-thread executor that runs UdpSenderTask instances one at a time, in the order
 * they are submitted; newInstance returns the same object on each call.
 */
package com.zalrinor.android.powerinsight.wifi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UdpSenderManager {
	
	private static UdpSenderManager manager = new UdpSenderManager(); 
	
	private final ExecutorService executorService;
	
	private UdpSenderManager() {
		this.executorService = Executors.newSingleThreadExecutor();
	}
	
	public static UdpSenderManager newInstance() {
		return manager;
	}
	
	public void executeUdp(UdpSenderTask task) {
		this.executorService.execute(task);
	}

}
