/*
 * Sends one UDP datagram from a background executor. It binds a local socket on the destination
 * port and sends the first mLength bytes to the given host. Any failure is logged instead of
 * thrown.
 */
package com.zalrinor.android.powerinsight.wifi;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpSenderTask implements Runnable{
	private static final String TAG = "com.zalrinor.android.powerinsight.wifi.UdpSender";
	private String mIpAddress;
	private int mPort;
	private int mLength;
	private byte[] mSendData;
	
	public UdpSenderTask(String ip, int port, byte[] data, int length) {
		mIpAddress = ip;
		mPort = port;
		mSendData = data;
		mLength = length;
	}
	public UdpSenderTask(String ip, int port, byte[] data) {
		// The length defaults to the whole array, so a null data throws here.
		this(ip, port, data, data.length);
	}
	
	@Override
	public void run() {
		DatagramSocket socket = null;
		try{
			Log.e(TAG, "udp socket init start...");
			
			// Created unbound so that the reuse and broadcast options take effect before bind.
			socket = new DatagramSocket(null);
			InetSocketAddress socketAddress = new InetSocketAddress(mPort);
			socket.setReuseAddress(true);
			socket.setBroadcast(true);
			
			Log.e(TAG, "udp socket bind start...");
			socket.bind(socketAddress);
			InetAddress serverIpAddress = InetAddress.getByName(mIpAddress);
			DatagramPacket datagramPacket = new DatagramPacket(mSendData, mLength, serverIpAddress, mPort);
			
			Log.e(TAG, "udp socket init complete...");
			socket.send(datagramPacket);
			
			Log.e(TAG, "udp datagram packet sended...");
			// The finally block closes the socket again; closing an already closed DatagramSocket
			// has no effect.
			socket.close();
			
			Log.e(TAG, "udp datagram packet closed...");
		}catch(UnknownHostException e){
			Log.e(TAG, "unkownhost send udp", e);
		}catch(SocketException e){
			Log.e(TAG, "udp socket exception", e);
		}catch(IOException e){
			Log.e(TAG, "udp send error", e);
		}finally{
			if (socket != null) {
				socket.close();
			}
		}
	}
}
