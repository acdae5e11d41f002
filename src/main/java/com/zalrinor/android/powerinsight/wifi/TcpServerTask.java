/*
 * Listens on a port and, for each accepted connection, performs one step of a send-then-receive
 * exchange chosen by mCurrentState. From STATE_INIT or STATE_RECEIVED it writes data to the client
 * and moves to STATE_SENDED. From STATE_SENDED it waits for a reply, reads it and moves to
 * STATE_RECEIVED. The listener hears of each step on the task's own thread. The loop ends only
 * through an exception, such as accept failing after closeServerSocket, and the listening socket
 * is then closed.
 */
package com.zalrinor.android.powerinsight.wifi;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpServerTask implements Runnable {
	
	public final static int STATE_INIT = 0;
	public final static int STATE_SENDED = 1;
	public final static int STATE_RECEIVED = 2;
	public final static int STATE_PAUSED = 4;
	
	private final static String TAG = TcpServerTask.class.getName();

	/**
	 * The time, in milliseconds, to wait for reply bytes before giving up on a connection.
	 */
	private final static int RESPONSE_TIMEOUT = 20000;
	
	private int port;
	private byte[] data;
	/**
	 * Changed by the send and receive steps and by setState. STATE_PAUSED holds the loop until
	 * another value is set.
	 */
	private int mCurrentState;
	private volatile ServerSocket serverSocket;
	
	private OnTcpStatusListener mOnTcpStatusListener;
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public void setOnTcpStatusListener(
			OnTcpStatusListener onTcpStatusListener) {
		this.mOnTcpStatusListener = onTcpStatusListener;
	}
	
	public TcpServerTask(int port) {
		mCurrentState = STATE_INIT;
		this.port = port;
	}
	
	public TcpServerTask(int port, byte[] data) {
		this(port);
		this.data = data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	public void processReceiveData(Socket socket) throws IOException {
		InputStream originResponseStream = socket.getInputStream();
		ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
		
		int available = 0;
		long startTime = SystemClock.elapsedRealtime();
		long currentTime = 0;
		// Polls available() until bytes arrive or more than 20000 ms of elapsed realtime pass.
		while(available == 0) {
			currentTime = SystemClock.elapsedRealtime() - startTime;
			if(currentTime > RESPONSE_TIMEOUT) {
				// After a timeout the state stays STATE_SENDED, so the next connection waits for a
				// reply again instead of resending.
				mCurrentState = STATE_SENDED;
				
				if(mOnTcpStatusListener != null) {
					mOnTcpStatusListener.onTcpResponseTimeout(this, data);
				}
				
				socket.close();
				return;
			}
			available = originResponseStream.available();
		}
			
		byte[] buffer = new byte[available];
		originResponseStream.read(buffer);
		responseStream.write(buffer);
			
		byte[] responseBytes = responseStream.toByteArray();
			
		mCurrentState = STATE_RECEIVED;
		
		if(mOnTcpStatusListener != null) {
			mOnTcpStatusListener.onTcpResponseCompleted(this, responseBytes);
		}
		
		// Closing the socket's stream also closes the socket.
		originResponseStream.close();
		responseStream.close();
	}
	
	public void processSendData(Socket socket) throws IOException {
		// data must be set before a send step. A null data fails here, and that exception ends the
		// task.
		ByteArrayInputStream originRequseStream = new ByteArrayInputStream(data);
		OutputStream requestStream = socket.getOutputStream();
			
		// Copies data in chunks of up to 1024 bytes and flushes after each chunk.
		byte[] buffer = new byte[1024];
		int len = 0;
		while((len = originRequseStream.read(buffer)) != -1) {
			requestStream.write(buffer, 0, len);
			requestStream.flush();
		}
			
		mCurrentState = STATE_SENDED;
		
		if(mOnTcpStatusListener != null) {
			mOnTcpStatusListener.onTcpRequestCompleted(this, data);
		}
		
		Log.e(TAG, "server socket send finished...");
		
		originRequseStream.close();
		// Closing the output stream also closes the socket, so each connection carries one step.
		requestStream.close();
	}
	
	public void setState(int state) {
		mCurrentState = state;
	}
	
	/**
	 * Closes the listening socket. accept() does not answer an interrupt, but throws once its
	 * socket is closed, which ends the task.
	 */
	public void closeServerSocket() {
		try {
			if(serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			Log.e(TAG, "tcp server socket close error", e);
		}
	}
	
	@Override
	public void run() {
		try {
			serverSocket = new ServerSocket(port);
			Log.e(TAG, "server socket start waiting..." + Thread.currentThread());
			while(true) {
				if(mOnTcpStatusListener != null) {
					mOnTcpStatusListener.onTcpAcceptStarted(this);
				}
				
				Socket socket = serverSocket.accept();
				Log.e(TAG, "server socket accept..." + socket + "..." + socket.getInetAddress().getHostAddress());
				
				if(mOnTcpStatusListener != null) {
					mOnTcpStatusListener.onTcpAccepted(this, socket);
				}
				
				// Checks again every three minutes. The pause ends only when setState is called
				// from another thread. An interrupt here throws InterruptedException, which the
				// catch below takes, and the task ends.
				while(mCurrentState == STATE_PAUSED) {
					Thread.sleep(3 * 60 * 1000);
				}
				
				if(mCurrentState == STATE_RECEIVED || mCurrentState == STATE_INIT)
					processSendData(socket);
				else if(mCurrentState == STATE_SENDED)
					processReceiveData(socket);
			}
		} catch (IOException e) {
			Log.e(TAG, "tcp socket get stream io error", e);
		} catch (Exception e) {
			Log.e(TAG, "tcp server other error ", e);
		} finally {
			closeServerSocket();
		}
	}
	
	public interface OnTcpStatusListener {
		public void onTcpResponseCompleted(TcpServerTask tcpServerTask, byte[] responseData);
		public void onTcpRequestCompleted(TcpServerTask tcpServerTask, byte[] requestData);
		public void onTcpResponseTimeout(TcpServerTask tcpServerTask, byte[] requestData);
		public void onTcpAcceptStarted(TcpServerTask tcpServerTask);
		public void onTcpAccepted(TcpServerTask tcpServerTask, Socket socket);
	}

}
