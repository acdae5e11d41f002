/*
 * Holds the seven-byte frame header: three 16-bit fields and a one-byte device address.
 * identifyReceiveData parses them from the start of a received buffer. getSendData writes them
 * back in the same order: bytes 0-1, 2-3, 4-5, then byte 6.
 */
package com.zalrinor.android.powerinsight.wifi;

import misc.Net;

public class ModbusTCPFrameHeader {
	
	public final static int FRAME_HEADER_LENGTH_TOTAL = 7;
	
	protected final static short DEVICE_ID_UNKOWN = 0x01;
	protected final static byte DEVICE_ADDRESS_BROADCAST = (byte)0x00;
	
	public final static int FRAME_HEADER_LENGTH_DEVICE_ADDRESS = 1;
	
	private short tcpFrameId;
	private short deviceId;
	private short dataLength;
	private byte deviceAddress;
	
	public ModbusTCPFrameHeader(short tcpFrameId, short deviceId,
			short dataLength, byte deviceAddress) {
		super();
		this.tcpFrameId = tcpFrameId;
		this.deviceId = deviceId;
		this.dataLength = dataLength;
		this.deviceAddress = deviceAddress;
	}

	/**
	 * Leaves every field zero. ModbusTCPFrame.identifyReceiveData uses it and then fills the
	 * fields from received bytes.
	 */
	public ModbusTCPFrameHeader() {
		super();
	}

	public void identifyReceiveData(byte[] receiveData) {
		// Only the first seven bytes are read, so a longer buffer, such as a whole frame, is
		// accepted.
		if (receiveData == null || receiveData.length < FRAME_HEADER_LENGTH_TOTAL) {
			throw new IllegalArgumentException("invalid modbus tcp frame header length");
		}
		// One scratch buffer is reused for all three fields; each pair is copied to offset 0
		// before Net.byte2short converts it.
		byte[] buff = new byte[2];
		
		buff[0] = receiveData[0];
		buff[1] = receiveData[1];
		tcpFrameId = Net.byte2short(buff, 0);
		
		buff[0] = receiveData[2];
		buff[1] = receiveData[3];
		deviceId = Net.byte2short(buff, 0);
		
		buff[0] = receiveData[4];
		buff[1] = receiveData[5];
		dataLength = Net.byte2short(buff, 0);
		
		deviceAddress = receiveData[6];
	}
	
	public byte[] getSendData() {
		// Each short is split with Net.short2ByteHi before Net.short2ByteLo, giving the same pairs
		// that identifyReceiveData reads.
		return new byte[] {Net.short2ByteHi(tcpFrameId), Net.short2ByteLo(tcpFrameId),
				Net.short2ByteHi(deviceId), Net.short2ByteLo(deviceId),
				Net.short2ByteHi(dataLength), Net.short2ByteLo(dataLength),
				deviceAddress};
	}
	
	public short getTcpFrameId() {
		return tcpFrameId;
	}

	public void setTcpFrameId(short tcpFrameId) {
		this.tcpFrameId = tcpFrameId;
	}

	public short getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(short deviceId) {
		this.deviceId = deviceId;
	}

	public short getDataLength() {
		return dataLength;
	}

	public void setDataLength(short dataLength) {
		this.dataLength = dataLength;
	}

	public byte getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(byte deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

}
