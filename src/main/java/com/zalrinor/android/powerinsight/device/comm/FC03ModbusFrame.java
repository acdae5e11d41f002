/*
 * Reads mNr consecutive 16-bit registers, starting at address mId, from slave 0xFE with Modbus
 * function 0x03 and stores them in a short array. getSendData builds the 8-byte request.
 * identifyRecvData checks an exception or data reply and copies the values into mDataBuffer
 * starting at mDataBufferOffset. The package-private constructor and setPayload let code in this
 * package aim the frame at a slice of a larger array, while the public forms allocate a buffer of
 * exactly nr entries at offset 0.
 */
package com.zalrinor.android.powerinsight.device.comm;

import android.util.Log;

public class FC03ModbusFrame extends ModbusFrame {
    private int mId;
    private int mNr;
    /**
     * Destination array for decoded registers, returned as is by getData; values land from
     * mDataBufferOffset onward.
     */
    private short[] mDataBuffer;
    private int mDataBufferOffset;
    private int mSendTimeoutMills;
    private int mRecvTimeoutMills;

    public FC03ModbusFrame(int id, int nr,
                           OnCompleteListener onCompleteListener, String requestTag,
                           int sendTimeoutMills, int recvTimeoutMills) {
        this(id, nr, onCompleteListener, requestTag, sendTimeoutMills, recvTimeoutMills,
                new short[nr], 0);
    }

    FC03ModbusFrame(int id, int nr,
                           OnCompleteListener onCompleteListener, String requestTag,
                           int sendTimeoutMills, int recvTimeoutMills,
                           short[] dataBuffer, int dataBufferOffset) {
        super(onCompleteListener, requestTag);
        mId = id;
        mNr = nr;
        mDataBuffer = dataBuffer;
        mDataBufferOffset = dataBufferOffset;
        mSendTimeoutMills = sendTimeoutMills;
        mRecvTimeoutMills = recvTimeoutMills;
    }

    @Override
    public int getSendData(byte[] sendBuf) {
        if (null == sendBuf || sendBuf.length < 8) {
            return 0;
        }
        sendBuf[0] = (byte)0xFE;
        sendBuf[1] = (byte)0x3;
        sendBuf[2] = (byte)(mId >> 8);
        sendBuf[3] = (byte)(mId);
        sendBuf[4] = (byte)(mNr >> 8);
        sendBuf[5] = (byte)(mNr);
        short crc16 = getCrc16(sendBuf, 0, 6);
        sendBuf[6] = (byte)(crc16 >> 8);
        sendBuf[7] = (byte)(crc16);
        return 8;
    }

    @Override
    public int identifyRecvData(byte[] recvBuf, int length) {
        // A 5-byte buffer with a valid CRC is an exception reply (function 0x83), and its
        // exception code is passed to setSuccess. If the CRC doesn't match, the method falls
        // through to NOP.
        if (length == 5) {
            short crc16Rec = (short)((short)recvBuf[3] << 8 | (short)recvBuf[4] & 0xFF);
            short crc16 = getCrc16(recvBuf, 0, 3);
            if (crc16 == crc16Rec) {
                boolean errFlag = false;
                if ((byte)0xFE != recvBuf[0]) {
                    setFailure(FAILURE_MODBUS_SLAVE_ID_MISMATCH);
                    errFlag = true;
                } else if ((byte)0x83 != recvBuf[1]) {
                    setFailure(FAILURE_FUN_MISMATCH);
                    errFlag = true;
                } else {
                    setSuccess(recvBuf[2] & 0xFF);
                }
                outputErrMsg(recvBuf, length);
                return errFlag ? IDENTIFY_RECVDATA_OK_FAILED : IDENTIFY_RECVDATA_OK_SUCCESS;
            }
        } else {
            // A full reply is 3 header bytes, 2*mNr data bytes and a 2-byte CRC. For example, mNr
            // 10 needs 25 bytes, with the CRC at bytes 23..24 computed over bytes 0..22. Shorter
            // buffers return NOP with no result set.
            if (length >= mNr * 2 + 5) {
                boolean errFlag = false;
                short crc16Rec = (short)((short)recvBuf[mNr * 2 + 3] << 8 | (short)recvBuf[mNr * 2 + 4] & 0xFF);
                short crc16 = getCrc16(recvBuf, 0, mNr * 2 + 3);
                if (crc16 != crc16Rec) {
                    setFailure(FAILURE_CRC_MISMATCH);
                    outputErrMsg(recvBuf, length);
                    errFlag = true;
                } else if ((byte)0xFE != recvBuf[0]) {
                    setFailure(FAILURE_MODBUS_SLAVE_ID_MISMATCH);
                    outputErrMsg(recvBuf, length);
                    errFlag = true;
                } else if (3 != recvBuf[1]) {
                    setFailure(FAILURE_FUN_MISMATCH);
                    outputErrMsg(recvBuf, length);
                    errFlag = true;
                } else if (mNr * 2 != (recvBuf[2] & 0xFF)) {
                    setFailure(FAILURE_DATALEN_MISMATCH);
                    outputErrMsg(recvBuf, length);
                    errFlag = true;
                } else {
                    // Copying stops at the end of mDataBuffer, so if the buffer is too short for
                    // offset + mNr, only the values that fit are kept and nothing is thrown. Each
                    // value is a big-endian signed 16-bit word.
                    for (int i = 0; i < mNr && mDataBufferOffset + i < mDataBuffer.length; i++) {
                        mDataBuffer[mDataBufferOffset + i] = (short)(recvBuf[i * 2 + 3] << 8 |
                                (short)recvBuf[i * 2 + 4] & 0xFF);
                    }
                    setSuccess(ERROR_SUCCESS);
                }

                return errFlag ? IDENTIFY_RECVDATA_OK_FAILED : IDENTIFY_RECVDATA_OK_SUCCESS;
            }
        }
        return IDENTIFY_RECVDATA_NOP;
    }

    public int getId() {
        return mId;
    }

    public int getNr() {
        return mNr;
    }

    public void setPayload(int id, int nr) {
        // The existing buffer is kept only when its length equals nr; otherwise a new array is
        // made. In both cases the offset becomes 0.
        short[] dataBuffer;
        if ((null != mDataBuffer) && (nr == mDataBuffer.length)) {
            dataBuffer = mDataBuffer;
        } else {
            dataBuffer = new short[nr];
        }
        setPayload(id, nr, dataBuffer, 0);
    }

    void setPayload(int id, int nr, short[] dataBuffer, int dataBufferOffset) {
        mId = id;
        mNr = nr;
        mDataBuffer = dataBuffer;
        mDataBufferOffset = dataBufferOffset;
        reset();
    }

    public short[] getData() {
        return mDataBuffer;
    }

    public int getDataOffset() {
        return mDataBufferOffset;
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
    public void setCommError(int commError) {
        if (commError == COMMERROR_SEND) {
            setFailure(FAILURE_SEND_FAILED);
            outputErrMsg(null, 0);
        } else {
            setFailure(FAILURE_RECV_FAILED);
            outputErrMsg(null, 0);
        }
    }

    private void outputErrMsg(byte[] recvBuf, int length) {
        // Rebuilds the 8-byte request from the current id and count so the log shows this
        // payload's request, followed by the reply bytes in unpadded hex when a reply is given.
        byte[] sendBuf = new byte[8];
        getSendData(sendBuf);

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("ErrorCode = %d, FailureReason = %d, send msg: ",
                mErrorCode, mFailureReason));
        for (int i = 0; i < 8; i++) {
            if (0 == i) {
                sb.append(Integer.toHexString((int)sendBuf[i] & 0xFF));
            } else {
                sb.append(" " + Integer.toHexString((int)sendBuf[i] & 0xFF));
            }
        }

        if (null != recvBuf) {
            sb.append("\n");
            sb.append("recv msg: ");
            for (int i = 0; i < length; i++) {
                if (0 == i) {
                    sb.append(Integer.toHexString((int)recvBuf[i] & 0xFF));
                } else {
                    sb.append(" " + Integer.toHexString((int)recvBuf[i] & 0xFF));
                }
            }
        }

        Log.e(ModbusFrame.class.getName(), sb.toString());
    }
}
