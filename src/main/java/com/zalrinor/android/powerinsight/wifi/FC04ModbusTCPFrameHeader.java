/*
 * A frame header with a shorter constructor for frames that need only a frame id and a data
 * length.
 */
package com.zalrinor.android.powerinsight.wifi;

public class FC04ModbusTCPFrameHeader extends ModbusTCPFrameHeader {
	
	public FC04ModbusTCPFrameHeader(short tcpFrameId, short deviceId,
			short dataLength, byte deviceAddress) {
		super(tcpFrameId, deviceId, dataLength, deviceAddress);
	}
	
	public FC04ModbusTCPFrameHeader(short tcpFrameId, short dataLength) {
		// The device ID is filled with DEVICE_ID_UNKOWN and the address with
		// DEVICE_ADDRESS_BROADCAST.
		this(tcpFrameId, DEVICE_ID_UNKOWN, dataLength, DEVICE_ADDRESS_BROADCAST);
	}

}
