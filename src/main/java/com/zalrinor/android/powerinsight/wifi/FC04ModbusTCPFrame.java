/*
 * A frame whose function code is fixed to FUNCTION_CODE_SERIALNET; only the first len data bytes
 * are kept.
 */
package com.zalrinor.android.powerinsight.wifi;

public class FC04ModbusTCPFrame extends ModbusTCPFrame {
	
	public final static byte FUNCTION_CODE_SERIALNET = 0x04;

	public FC04ModbusTCPFrame(ModbusTCPFrameHeader frameHeader, byte[] data,
			int len) {
		super(frameHeader, FUNCTION_CODE_SERIALNET, data, len);
	}

}
