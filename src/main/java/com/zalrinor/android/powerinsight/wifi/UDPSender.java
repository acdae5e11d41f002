/*
 * Sends one UDP datagram synchronously and reports a failure to the caller by throwing.
 */
package com.zalrinor.android.powerinsight.wifi;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UDPSender {
	private static final String TAG = "com.zalrinor.android.powerinsight.wifi.UdpSender";
	private String mIpAddress;
	private int mPort;
	private int mLength;
	private byte[] mSendData;
	
	public UDPSender(String ip, int port, byte[] data, int length) {
		mIpAddress = ip;
		mPort = port;
		mSendData = data;
		mLength = length;
	}
	public UDPSender(String ip, int port, byte[] data) {
		this(ip, port, data, data.length);
	}
	
	public void send() throws Exception {
		Log.e(TAG, "udp socket init start...");
		
		// Created unbound so that address reuse and broadcast can be set before bind; reuse only
		// takes effect if it is set before binding.
		DatagramSocket socket = new DatagramSocket(null);
		try {
		// Binds to the wildcard address on the same port the datagram is sent to, so the source
		// and destination ports match.
		InetSocketAddress socketAddress = new InetSocketAddress(mPort);
		socket.setReuseAddress(true);
		socket.setBroadcast(true);
		
		Log.e(TAG, "udp socket bind start...");
		socket.bind(socketAddress);
		InetAddress serverIpAddress = InetAddress.getByName(mIpAddress);
		// Only the first mLength bytes of mSendData are sent.
		DatagramPacket datagramPacket = new DatagramPacket(mSendData, mLength, serverIpAddress, mPort);
		
		Log.e(TAG, "udp socket init complete...");
		socket.send(datagramPacket);
		
		Log.e(TAG, "udp datagram packet sended...");
		} finally {
			socket.close();
		}
		
		Log.e(TAG, "udp datagram packet closed...");
	}
}
