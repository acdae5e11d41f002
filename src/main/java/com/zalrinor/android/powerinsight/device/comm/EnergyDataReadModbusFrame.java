/*
 * Asks the device for per-day energy of one month or per-month energy of one year, and decodes the
 * reply into an int array. getSendData builds a Modbus function 0x10 request that writes three
 * registers to mCmdAddr: query code, year and month. identifyRecvData accepts either a 5-byte
 * exception reply or a function 0x03 data reply, and the reply's byte count decides whether values
 * are 16 or 32 bits wide. Outcomes go through the base class's setSuccess and setFailure, and
 * outputErrMsg logs the request and reply bytes whenever a reply is rejected or an exception reply
 * arrives.
 */
package com.zalrinor.android.powerinsight.device.comm;

import android.util.Log;

public class EnergyDataReadModbusFrame extends ModbusFrame {
    /**
     * Query codes written into the first data register of the request; getSendData picks one by
     * mEnergyType, and any type other than ENERGY_TYPE_MONTH gets the year code.
     */
    private static final int MONTH_READ_CMD_VALUE = 0x707;
    private static final int YEAR_READ_CMD_VALUE = 0x808;

    public enum EnergyType {
        ENERGY_TYPE_MONTH,
        ENERGY_TYPE_YEAR
    }

    private int mCmdAddr;
    private EnergyType mEnergyType;
    private int mYear;
    private int mMonth;
    /**
     * One slot per day (31 slots). A year reply fills only slots 0..11 and leaves the rest as they
     * were. The same array is reused across replies and is returned as is by getData.
     */
    private int[] mData = new int[31];
    private int mSendTimeoutMills;
    private int mRecvTimeoutMills;

    public EnergyDataReadModbusFrame(int cmdAddr, EnergyType energyType, int year, int month,
                                     OnCompleteListener onCompleteListener, String requestTag,
                                     int sendTimeoutMills, int recvTimeoutMills) {
        super(onCompleteListener, requestTag);
        mCmdAddr = cmdAddr;
        mEnergyType = energyType;
        mYear = year;
        mMonth = month;
        mSendTimeoutMills = sendTimeoutMills;
        mRecvTimeoutMills = recvTimeoutMills;
    }

    public int[] getData() {
        return mData;
    }

    public EnergyType getEnergyType() {
        return mEnergyType;
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    /**
     * Replaces the query and calls the base reset(); the command address, timeouts and contents of
     * mData are kept.
     */
    public void setPayload(EnergyType energyType, int year, int month) {
        mEnergyType = energyType;
        mYear = year;
        mMonth = month;
        reset();
    }

    @Override
    public int getSendData(byte[] sendBuf) {
        if (null == sendBuf || sendBuf.length < 5 * 3) {
            return 0;
        }

        int cmdValue;
        if (mEnergyType == EnergyType.ENERGY_TYPE_MONTH) {
            cmdValue = MONTH_READ_CMD_VALUE;
        } else {
            cmdValue = YEAR_READ_CMD_VALUE;
        }

        sendBuf[0] = (byte)0xFE;
        sendBuf[1] = (byte)0x10;
        sendBuf[2] = (byte)(mCmdAddr >> 8);
        sendBuf[3] = (byte)(mCmdAddr);
        sendBuf[4] = (byte)0x0;
        sendBuf[5] = (byte)0x3;
        sendBuf[6] = (byte)0x6;
        sendBuf[7] = (byte)(cmdValue >> 8);
        sendBuf[8] = (byte)(cmdValue);
        sendBuf[9] = (byte)(mYear >> 8);
        sendBuf[10] = (byte)(mYear);
        sendBuf[11] = (byte)(mMonth >> 8);
        sendBuf[12] = (byte)(mMonth);
        short crc16 = getCrc16(sendBuf, 0, 13);
        sendBuf[13] = (byte)(crc16 >> 8);
        sendBuf[14] = (byte)(crc16);

        return 15;
    }

    @Override
    public int identifyRecvData(byte[] recvBuf, int length) {
        // Five bytes with a valid CRC are read as an exception reply: slave id, function 0x90
        // (0x10 with the high bit set), exception code, CRC.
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
                    // The device's exception code becomes the code passed to setSuccess, so the
                    // result carries that code rather than ERROR_SUCCESS.
                    setSuccess(recvBuf[2] & 0xFF);
                }
                // Logs the exchange for every valid 5-byte reply, including the setSuccess path.
                outputErrMsg(recvBuf, length);
                return errFlag ? IDENTIFY_RECVDATA_OK_FAILED : IDENTIFY_RECVDATA_OK_SUCCESS;
            }
        } else if (length > 5) {
            // A data reply is laid out as slave id, function 0x03, byte count len, len data bytes,
            // then a two-byte CRC, so a complete reply needs len + 5 bytes.
            if (mEnergyType == EnergyType.ENERGY_TYPE_MONTH) {
                int len = recvBuf[2] & 0xFF;
                // A month reply carries 31 values, either as 2-byte words (62 bytes) or as 4-byte
                // words (124 bytes). Any other count fails at once, without waiting for more data.
                if (len != 124 && len != 62) {
                    setFailure(FAILURE_DATALEN_MISMATCH);
                    outputErrMsg(recvBuf, length);
                    return IDENTIFY_RECVDATA_OK_FAILED;
                }

                // Example: len 62 needs at least 67 bytes. The CRC is read from bytes 65..66 and
                // computed over bytes 0..64.
                if (length >= len + 5) {
                    boolean errFlag = false;
                    short crc16Rec = (short)((short)recvBuf[len + 3] << 8 | (short)recvBuf[len + 4] & 0xFF);
                    short crc16 = getCrc16(recvBuf, 0, len + 3);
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
                    } else if (len != (recvBuf[2] & 0xFF)) {
                        setFailure(FAILURE_DATALEN_MISMATCH);
                        outputErrMsg(recvBuf, length);
                        errFlag = true;
                    } else {
                        // Each 16-bit pair is sign-extended through the short cast, so bytes 0xFF
                        // 0xFE store -2 in mData.
                        if (len == 62) {
                            for (int i = 0; i < 31 && i < mData.length; i++) {
                                mData[i] = (short)(recvBuf[i * 2 + 3] << 8 | (short)recvBuf[i * 2 + 4] & 0xFF);
                            }
                        } else {
                            // Four bytes per value, big-endian, stored as a signed 32-bit int.
                            // Value i starts at byte 3 + 4*i.
                            for (int i = 0; i < 31 && i < mData.length; i++) {
                                mData[i] = (recvBuf[i * 4 + 3] << 24 | (recvBuf[i * 4 + 4] & 0xFF) << 16
                                        | (recvBuf[i * 4 + 5] & 0xFF) << 8 | (int)recvBuf[i * 4 + 6] & 0xFF);
                            }
                        }
                        setSuccess(ERROR_SUCCESS);
                    }

                    return errFlag ? IDENTIFY_RECVDATA_OK_FAILED : IDENTIFY_RECVDATA_OK_SUCCESS;
                }
            } else {
                int len = recvBuf[2] & 0xFF;
                // A year reply carries 12 monthly values, either as 24 bytes of 16-bit words or as
                // 48 bytes of 32-bit words.
                if (len != 48 && len != 24) {
                    setFailure(FAILURE_DATALEN_MISMATCH);
                    outputErrMsg(recvBuf, length);
                    return IDENTIFY_RECVDATA_OK_FAILED;
                }

                // Example: len 24 needs at least 29 bytes, with the CRC at bytes 27..28 computed
                // over bytes 0..26.
                if (length >= len + 5) {
                    boolean errFlag = false;
                    short crc16Rec = (short)((short)recvBuf[len + 3] << 8 | (short)recvBuf[len + 4] & 0xFF);
                    short crc16 = getCrc16(recvBuf, 0, len + 3);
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
                    } else if (len != (recvBuf[2] & 0xFF)) {
                        setFailure(FAILURE_DATALEN_MISMATCH);
                        outputErrMsg(recvBuf, length);
                        errFlag = true;
                    } else {
                        if (len == 24) {
                            for (int i = 0; i < 12 && i < mData.length; i++) {
                                mData[i] = (short)(recvBuf[i * 2 + 3] << 8 | (short)recvBuf[i * 2 + 4] & 0xFF);
                            }
                        } else {
                            for (int i = 0; i < 12 && i < mData.length; i++) {
                                mData[i] = (recvBuf[i * 4 + 3] << 24 | (recvBuf[i * 4 + 4] & 0xFF) << 16
                                        | (recvBuf[i * 4 + 5] & 0xFF) << 8 | (int)recvBuf[i * 4 + 6] & 0xFF);
                            }
                        }
                        setSuccess(ERROR_SUCCESS);
                    }

                    return errFlag ? IDENTIFY_RECVDATA_OK_FAILED : IDENTIFY_RECVDATA_OK_SUCCESS;
                }
            }
        }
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
    public void setCommError(int commError) {
        if (commError == COMMERROR_SEND) {
            setFailure(FAILURE_SEND_FAILED);
            outputErrMsg(null, 0);
        } else {
            setFailure(FAILURE_RECV_FAILED);
            outputErrMsg(null, 0);
        }
    }

    /**
     * Rebuilds the request into a fresh 15-byte buffer so the log shows what the current payload
     * sends, then appends the reply bytes if any. Bytes print as unpadded lowercase hex separated
     * by spaces, e.g. 0x0E as "e". It reads the base fields mErrorCode and mFailureReason, so it
     * has to run after setFailure or setSuccess to log the current outcome, and it logs at error
     * level under the ModbusFrame class name.
     */
    private void outputErrMsg(byte[] recvBuf, int length) {
        byte[] sendBuf = new byte[5 * 3];
        getSendData(sendBuf);

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("ErrorCode = %d, FailureReason = %d, send msg: ",
                mErrorCode, mFailureReason));
        for (int i = 0; i < sendBuf.length; i++) {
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
