/*
 * Writes the values in mData to consecutive registers starting at mId on slave 0xFE with Modbus
 * function 0x10, then checks the device's echo reply or exception reply. getSendData sizes the
 * request from mData at each call, so setId and setData change what the next request sends. This
 * class logs nothing, and getCoolingMills returns a fixed value.
 */
package com.zalrinor.android.powerinsight.device.comm;

public class FC16ModbusFrame extends ModbusFrame {
    private int mId;
    private short[] mData;
    private int mSendTimeoutMills;
    private int mRecvTimeoutMills;

    public FC16ModbusFrame(int id, short[] data,
                           OnCompleteListener onCompleteListener, String requestTag,
                           int sendTimeoutMills, int recvTimeoutMills) {
        super(onCompleteListener, requestTag);
        mId = id;
        mData = data;
        mSendTimeoutMills = sendTimeoutMills;
        mRecvTimeoutMills = recvTimeoutMills;
    }

    @Override
    public int getSendData(byte[] sendBuf) {
        if (null == sendBuf || sendBuf.length < mData.length * 2 + 9) {
            return 0;
        }
        sendBuf[0] = (byte)0xFE;
        sendBuf[1] = (byte)0x10;
        sendBuf[2] = (byte)(mId >> 8);
        sendBuf[3] = (byte)(mId);
        sendBuf[4] = (byte)(mData.length >> 8);
        sendBuf[5] = (byte)(mData.length);
        sendBuf[6] = (byte)(mData.length * 2);

        int index = 7;
        for (int i = 0; i < mData.length; i++) {
            sendBuf[index++] = (byte)(mData[i] >> 8);
            sendBuf[index++] = (byte)(mData[i]);
        }

        short crc16 = getCrc16(sendBuf, 0, index);
        sendBuf[index++] = (byte)(crc16 >> 8);
        sendBuf[index++] = (byte)(crc16);
        return index;
    }

    @Override
    public int identifyRecvData(byte[] recvBuf, int length) {
        // Five bytes with a valid CRC form an exception reply (function 0x90), and its code goes
        // to setSuccess. A CRC mismatch there returns NOP.
        if (length == 5) {
            short crc16Rec = (short)((short)recvBuf[3] << 8 | (short)recvBuf[4] & 0xFF);
            short crc16 = getCrc16(recvBuf, 0, 3);
            if (crc16 == crc16Rec) {
                boolean errFlag = false;
                if ((byte)0xFE != recvBuf[0]) {
                    setFailure(FAILURE_MODBUS_SLAVE_ID_MISMATCH);
                    errFlag = true;
                } else if ((byte)0x90 != recvBuf[1]) {
                    setFailure(FAILURE_FUN_MISMATCH);
                    errFlag = true;
                } else {
                    setSuccess(recvBuf[2] & 0xFF);
                }
                return errFlag ? IDENTIFY_RECVDATA_OK_FAILED : IDENTIFY_RECVDATA_OK_SUCCESS;
            }
        } else if (length >= 8) {
            boolean errFlag = false;
            short crc16Rec = (short)((short)recvBuf[6] << 8 | (short)recvBuf[7] & 0xFF);
            short crc16 = getCrc16(recvBuf, 0, 6);
            if (crc16 != crc16Rec) {
                setFailure(FAILURE_CRC_MISMATCH);
                errFlag = true;
            } else if (recvBuf[0] != (byte)0xFE) {
                setFailure(FAILURE_MODBUS_SLAVE_ID_MISMATCH);
                errFlag = true;
            } else if (recvBuf[1] != (byte)0x10) {
                setFailure(FAILURE_FUN_MISMATCH);
                errFlag = true;
            } else if (((recvBuf[2] & 0xFF) << 8 | recvBuf[3] & 0xFF) != (mId & 0xFFFF)) {
                setFailure(FAILURE_MODBUS_DATA_ID_MISMATCH);
                errFlag = true;
            } else if ((short)((short)recvBuf[4] << 8 | (short)recvBuf[5] & 0xFF) != mData.length) {
                setFailure(FAILURE_DATALEN_MISMATCH);
                errFlag = true;
            } else {
                setSuccess(ERROR_SUCCESS);
            }
            return errFlag ? IDENTIFY_RECVDATA_OK_FAILED : IDENTIFY_RECVDATA_OK_SUCCESS;
        }
        return IDENTIFY_RECVDATA_NOP;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public short[] getData() {
        return mData;
    }

    public void setData(short[] data) {
        mData = data;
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
    public long getCoolingMills() {
        return 200;
    }

    @Override
    public void setCommError(int commError) {
        if (commError == COMMERROR_SEND) {
            setFailure(FAILURE_SEND_FAILED);
        } else {
            setFailure(FAILURE_RECV_FAILED);
        }
    }
}
