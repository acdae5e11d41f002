/*
 * Builds a fixed 19-byte Modbus write-multiple-registers request (slave 0xFE, function 0x10)
 * carrying a command value, storage type, 32-bit read address and address count, and parses the
 * reply into up to 64 values. getSendData encodes the current fields. identifyRecvData is given
 * the bytes received so far and reports whether the frame is incomplete, succeeded or failed,
 * storing the outcome through setSuccess or setFailure. setPayload changes the read target and
 * calls reset so the same object can be sent again. Failures are logged with the request and the
 * raw reply.
 */
package com.zalrinor.android.powerinsight.device.comm;

import android.util.Log;

public class CommonDataReadModbusFrame extends ModbusFrame {

	private int mSendTimeoutMills;
	private int mRecvTimeoutMills;

	private int mCmdAddr;
	private int mCmdValue;
	private int mStorageType;
	private long mReadAddr;
	private int mReadAddrCount;

	/**
	 * A 64-byte reply fills one byte per entry and a 128-byte reply two bytes per entry; entries
	 * are overwritten, not cleared, between replies.
	 */
	private short[] mData = new short[64];  // max item amount
	/**
	 * Stays 0 until a data reply is parsed, then becomes 1 or 2 depending on the reply size.
	 */
	private int mByteCountPerAddr = 0;

	public CommonDataReadModbusFrame(int cmdAddr, int cmdValue, int storageType, long readAddr, int readAddrCount, 
									OnCompleteListener onCompleteListener, String requestTag, int sendTimeoutMills, int recvTimeoutMills) {
		super(onCompleteListener, requestTag);
		this.mCmdAddr = cmdAddr;
		this.mCmdValue = cmdValue;
		this.mStorageType = storageType;
		this.mReadAddr = readAddr;
		this.mReadAddrCount = readAddrCount;
		this.mSendTimeoutMills = sendTimeoutMills;
		this.mRecvTimeoutMills = recvTimeoutMills;
	}

	public short[] getData() {
		return mData;
	}

	public int getByteCountPerAddr() {
		return mByteCountPerAddr;
	}

	public void setPayload(int storageType, long readAddr, int readAddrCount) {
		this.mStorageType = storageType;
		this.mReadAddr = readAddr;
		this.mReadAddrCount = readAddrCount;

		// reset parameter
		reset();
	}

	@Override
	public int getSendData(byte[] sendBuf) {
		// Returns 0 without writing anything when the buffer cannot hold the whole frame.
		if(sendBuf == null || sendBuf.length < 19) {
			return 0;
		}

		sendBuf[0] = (byte) 0xFE;
		sendBuf[1] = (byte) 0x10;
		sendBuf[2] = (byte) (mCmdAddr >> 8);
		sendBuf[3] = (byte) mCmdAddr;
		// The register count is 5 and byte 6 is the matching byte count of 10: command value,
		// storage type, the two halves of the address and the count, each sent as a big-endian
		// 16-bit word.
		sendBuf[4] = (byte) 0x00;
		sendBuf[5] = (byte) 0x05;
		sendBuf[6] = (byte) 0x0a;
		sendBuf[7] = (byte) (mCmdValue >> 8);
		sendBuf[8] = (byte) mCmdValue;
		sendBuf[9] = (byte) (mStorageType >> 8);
		sendBuf[10] = (byte) mStorageType;
		// Only the low 32 bits of the long address are sent.
		sendBuf[11] = (byte) (mReadAddr >> 24);
		sendBuf[12] = (byte) (mReadAddr >> 16);
		sendBuf[13] = (byte) (mReadAddr >> 8);
		sendBuf[14] = (byte) mReadAddr;
		sendBuf[15] = (byte) (mReadAddrCount >> 8);
		sendBuf[16] = (byte) mReadAddrCount;
		// The CRC covers bytes 0 to 16 and is appended high byte first.
		short crc16 = getCrc16(sendBuf, 0, 17);
		sendBuf[17] = (byte) (crc16 >> 8);
		sendBuf[18] = (byte) crc16;

		return 19;
	}

	@Override
	public int identifyRecvData(byte[] recvBuf, int length) {
		boolean success = true;

		// error response
		if(length == 5) {
			// A 5-byte reply is read as an exception frame made of slave id, function 0x90, an
			// error code and the CRC. A CRC mismatch returns NOP so more bytes can be awaited. A
			// valid frame records the device's error code through setSuccess rather than as a
			// failure.
			short crc16 =(short) (((short) recvBuf[3] << 8) | ((short) recvBuf[4] & 0xff));
			if(getCrc16(recvBuf, 0, 3) == crc16) {
				if((byte) 0xFE != recvBuf[0]) { // address error
					success = false;
					setFailure(FAILURE_MODBUS_SLAVE_ID_MISMATCH);
				} else if((byte) 0x90 != recvBuf[1]) {
					success = false;
					setFailure(FAILURE_FUN_MISMATCH);
				} else { // error code of response
					setSuccess(recvBuf[2] & 0xff);
				}
			} else {
				return IDENTIFY_RECVDATA_NOP;
			}
			
			outputErrMsg(recvBuf, length);
			
			return success ? IDENTIFY_RECVDATA_OK_SUCCESS : IDENTIFY_RECVDATA_OK_FAILED;
		} else if(length > 5) {
			// frame length illegel
			int len = recvBuf[2] & 0xff;
			// Byte 2 is the data byte count and must be 64 or 128; any other value fails at once
			// without waiting for more bytes.
			if(len != 128 && len != 64) {
				setFailure(FAILURE_DATALEN_MISMATCH);
				
				outputErrMsg(recvBuf, length);
				return IDENTIFY_RECVDATA_OK_FAILED;
			}
			// A full frame is 3 header bytes, then len data bytes, then 2 CRC bytes; for len 128
			// that is 133 bytes, and a shorter buffer returns NOP.
			if(length < len + 5) {
				return IDENTIFY_RECVDATA_NOP;
			}
			// error code return with data
			short crc16 =(short) (((short) recvBuf[len + 3] << 8) | ((short) recvBuf[len + 4] & 0xff));
			if(getCrc16(recvBuf, 0, len + 3) != crc16) {
				success = false;
				setFailure(FAILURE_CRC_MISMATCH);
				
				outputErrMsg(recvBuf, length);
			} else if((byte) 0xFE != recvBuf[0]) { // address error
				success = false;
				setFailure(FAILURE_MODBUS_SLAVE_ID_MISMATCH);
				
				outputErrMsg(recvBuf, length);
			} else if((byte) 0x03 != recvBuf[1]) {
				success = false;
				setFailure(FAILURE_FUN_MISMATCH);
				
				outputErrMsg(recvBuf, length);
			} else if(len != (recvBuf[2] & 0xff)) {
				success = false;
				setFailure(FAILURE_DATALEN_MISMATCH);
				
				outputErrMsg(recvBuf, length);
			} else {
				// data
				if(len == 64) {
					for(int i = 0; i < 64 && i < mData.length; i++) {
						// Each byte is sign-extended into the short, so 0xFF becomes -1.
						mData[i] = recvBuf[i + 3];
					}
					mByteCountPerAddr = 1;
				} else {
					for(int i = 0; i < 64 && i < mData.length; i++) {
						// Entry i is the big-endian pair at bytes 3+2i and 4+2i; for example, 0x01
						// 0x2C gives 300.
						mData[i] = (short) (((short) recvBuf[i * 2 + 3] << 8) | ((short) recvBuf[i * 2 + 4] & 0xff));
					}
					mByteCountPerAddr = 2;
				}

				// success
				setSuccess(ERROR_SUCCESS);
			}
	
			return success ? IDENTIFY_RECVDATA_OK_SUCCESS : IDENTIFY_RECVDATA_OK_FAILED;
		}

		// Replies shorter than 5 bytes are treated as incomplete.
		return IDENTIFY_RECVDATA_NOP;
	}

	@Override
	public int getSendTimeoutMills() {
		return mSendTimeoutMills;
	}

	@Override
	public int getRecvTimeoutMills() {
		return mRecvTimeoutMills;
	}

	@Override
	public void setCommError(int type) {
		// COMMERROR_SEND maps to FAILURE_SEND_FAILED and any other type to FAILURE_RECV_FAILED.
		if(type == COMMERROR_SEND) {
			setFailure(FAILURE_SEND_FAILED);
			
			outputErrMsg(null, 0);
		} else {
			setFailure(FAILURE_RECV_FAILED);
			
			outputErrMsg(null, 0);
		}
	}
	
	
	private void outputErrMsg(byte[] recvBuf, int length) {
		// Rebuilds the request from the current fields for the log; only its first 8 bytes are
		// printed.
		byte[] sendBuf = new byte[19];
		getSendData(sendBuf);
		
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("ErrorCode = %d, FailureReason = %d, send msg: ", mErrorCode, mFailureReason));
		
		for (int i = 0; i < 8; i++) {
			if (i == 0)
				sb.append(Integer.toHexString(sendBuf[i] & 0xFF));
			else
				sb.append(" " + Integer.toHexString(sendBuf[i] & 0xFF));
		}
		
		if (recvBuf != null) {
			sb.append("\n");
			sb.append("recv msg: ");
			
			for (int i = 0; i < length; i++) {
				if (i == 0)
					sb.append(Integer.toHexString(recvBuf[i] & 0xFF));
				else
					sb.append(" " + Integer.toHexString(recvBuf[i] & 0xFF));
			}
		}
		
		Log.e("com.zalrinor.android.powerinsight.device.comm.ModbusFrame", sb.toString());
	}
}
