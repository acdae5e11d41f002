/*
 * Holds one frame as a header, a function code and a data payload, and converts between that form
 * and raw bytes. getSendData writes the header bytes, then the function code, then the data.
 * identifyReceiveData reads the same layout back from a received buffer and replaces all three
 * fields.
 */
package com.zalrinor.android.powerinsight.wifi;

import java.util.Arrays;

import misc.Net;

public class ModbusTCPFrame {
	
	public final static int MAX_DATA_BYTE_LENGTH = 248;
	/**
	 * 7 header bytes plus 1 function code byte plus up to 248 data bytes gives 256.
	 */
	public final static int MAX_FRAME_BYTE_LENGTH = MAX_DATA_BYTE_LENGTH + 7 + 1;
	
	public final static int FUNCTION_CODE_LENGTH = 1;
	
	private ModbusTCPFrameHeader frameHeader;
	private byte functionCode;
	private byte[] data;
	
	public ModbusTCPFrame(ModbusTCPFrameHeader frameHeader, byte functionCode,
			byte[] data) {
		this.frameHeader = frameHeader;
		this.functionCode = functionCode;
		this.data = data;
	}
	
	public ModbusTCPFrame(ModbusTCPFrameHeader frameHeader, byte functionCode,
			byte[] data, int len) {
		this.frameHeader = frameHeader;
		this.functionCode = functionCode;
		// Arrays.copyOf cuts the copy to len bytes, or pads it with zero bytes past data.length; a
		// negative len throws.
		this.data = Arrays.copyOf(data, len);
	}
	
	public byte[] getSendData() {
		// The header's dataLength is sent as stored and is not recomputed here. Example: 3 data
		// bytes give a 4-byte PDU and an 11-byte frame.
		byte[] pduData = new byte[1 + data.length];
		pduData[0] = functionCode;
		System.arraycopy(data, 0, pduData, 1, pduData.length - 1);
		return Net.concat(frameHeader.getSendData(), pduData);
	}
	
	public void identifyReceiveData(byte[] receiveData, int length) {
		if (receiveData == null
				|| length < ModbusTCPFrameHeader.FRAME_HEADER_LENGTH_TOTAL + FUNCTION_CODE_LENGTH
				|| length > receiveData.length) {
			throw new IllegalArgumentException("invalid modbus tcp frame length: " + length);
		}
		ModbusTCPFrameHeader frameHeader = new ModbusTCPFrameHeader();
		frameHeader.identifyReceiveData(receiveData);
		this.frameHeader = frameHeader;
		
		functionCode = receiveData[7];
		
		// Example: length 12 gives 12 - 7 - 1 = 4 data bytes, copied from index 8. Bytes past
		// length are ignored.
		byte[] data = new byte[length - ModbusTCPFrameHeader.FRAME_HEADER_LENGTH_TOTAL - FUNCTION_CODE_LENGTH];
		System.arraycopy(receiveData, ModbusTCPFrameHeader.FRAME_HEADER_LENGTH_TOTAL + FUNCTION_CODE_LENGTH, data, 0, data.length);
		this.data = data;
	}

	public ModbusTCPFrameHeader getFrameHeader() {
		return frameHeader;
	}

	public void setFrameHeader(ModbusTCPFrameHeader frameHeader) {
		this.frameHeader = frameHeader;
	}

	public byte getFunctionCode() {
		return functionCode;
	}

	public void setFunctionCode(byte functionId) {
		this.functionCode = functionId;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

}
