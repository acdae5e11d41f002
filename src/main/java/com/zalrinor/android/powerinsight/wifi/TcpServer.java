/*
 * Runs an accept loop on its own thread and hands each accepted socket to a subclass through
 * onSocketAccepted. start sets the run flag and launches the thread. stop clears the flag and
 * closes the listening socket, so a blocked accept fails and the loop ends. onServerStop is called
 * once run finishes, even if the socket could not be created.
 */
package com.zalrinor.android.powerinsight.wifi;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class TcpServer implements Runnable {

	private final static String TAG = TcpServer.class.getName();
	
	private volatile boolean runFlag;
	private int port;
	private Thread tcpServerThread;
	private ServerSocket mServerSocket;
	
	public TcpServer(int port) {
		this.port = port;
	}
	
	public void start() {
		runFlag = true;
		tcpServerThread = new Thread(this);
		tcpServerThread.start();
	}
	
	public void stop() throws IOException {
		runFlag = false;
		if(mServerSocket != null && !mServerSocket.isClosed()) {
			mServerSocket.close();
		}
		// stop must follow start, because the thread is only assigned there.
		tcpServerThread.interrupt();
	}
	
	@Override
	public void run() {
		try {
			mServerSocket = new ServerSocket(port);
			while(runFlag) {
				try {
					Socket socket = mServerSocket.accept();
					onSocketAccepted(socket);
				} catch (IOException e) {
					// The close done by stop also lands here once, before the loop sees the
					// cleared flag.
					onConnectFailed();
				}
			}
			try {
				mServerSocket.close();
			} catch (Exception e) {
				Log.e(TAG, "server socket close error...", e);
			}
		} catch (IOException e) {
			Log.e(TAG, "server socket created error...", e);
		}
		onServerStop();
	}
	
	public abstract void onSocketAccepted(Socket socket);
	public abstract void onServerStop();
	public abstract void onConnectFailed();

}
