/*
 * A shared entry point that runs a TcpServerTask on one background thread and can cancel it later.
 */
package com.zalrinor.android.powerinsight.wifi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TcpServerManager {
	
	private static TcpServerManager instance = new TcpServerManager(); 
	
	private final ExecutorService executorService;
	private Future<?> future;
	private TcpServerTask task;
	
	private TcpServerManager() {
		this.executorService = Executors.newSingleThreadExecutor();
	}
	
	public static TcpServerManager newInstance() {
		return instance;
	}
	
	public void executeTcpServer(TcpServerTask task) {
		this.task = task;
		// Only the latest task and future are kept, so cancelTcpServer affects only that one. With
		// a single thread, a new task waits until an earlier one ends.
		this.future = executorService.submit(task);
	}
	
	public void cancelTcpServer() {
		if(future != null) {
			future.cancel(true);
			task.closeServerSocket();
		}
	}

}
