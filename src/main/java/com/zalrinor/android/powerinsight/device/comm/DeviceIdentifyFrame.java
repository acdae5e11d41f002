/*
 * Identifies a device over Modbus through one composite frame that runs a chain of FC03 register
 * reads. The first read fetches 6 registers from address 8000 into the model param. Its completion
 * listener builds the follow-up reads and their params, then switches the step. getSendData,
 * identifyRecvData and setCommError pass the exchange to whichever sub-frame the current step and
 * index select. Each follow-up completion copies register slices into the params they cover and
 * advances the index. The whole frame succeeds after the last read, and the getters then read
 * those params.
 */
package com.zalrinor.android.powerinsight.device.comm;

import com.zalrinor.android.powerinsight.config.AsciiStringParam;
import com.zalrinor.android.powerinsight.config.DecimalParam;
import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.config.RunStatusParam;
import com.zalrinor.android.powerinsight.config.UnicodeStringParam;

import java.util.ArrayList;

public class DeviceIdentifyFrame extends ModbusFrame {
    private static final int IDENTIFY_STEP_GET_MODEL = 0;
    private static final int IDENTIFY_STEP_GET_OTHER_INFO = 1;
    private static final int IDENTIFY_STEP_DONE = 2;

    /**
     * Spans exactly the 6 registers of the first read, so its data is taken from offset 0 of that
     * reply.
     */
    private AsciiStringParam mDeviceModelParam = new AsciiStringParam(
            "mDeviceModelParam", 8000, null,
            6, null);
    /**
     * On a failed or erroring reply nothing changes: mStep stays GET_MODEL, so the next
     * getSendData resets and sends this same read again.
     */
    private FC03ModbusFrame mGetDeviceModelFrame = new FC03ModbusFrame(8000,
            6,
            new OnCompleteListener() {
                        @Override
                        public void OnComplete(ModbusFrame f, boolean success, int errCode, int failureReason) {
                            if (success && errCode == ERROR_SUCCESS) {
                                mDeviceModelParam.setData(((FC03ModbusFrame)f).getData(), 0);
                                prepareDeviceOtherInfoFrameAndParam(mDeviceModelParam.getDisplayStr());
                                // If either list is missing, the frame fails with
                                // FAILURE_ILLSTATUS instead of indexing a null list in a later
                                // step.
                                if (mGetDeviceOtherInfoFrame == null || mDeviceOtherInfoParam == null) {
                                    setFailure(FAILURE_ILLSTATUS);
                                    return;
                                }

                                // The index is set before the step changes, so the first follow-up
                                // send uses element 0.
                                mCurExecOhterInfoFrameIndex = 0;
                                mStep = IDENTIFY_STEP_GET_OTHER_INFO;
                            }
                        }
                    }, null, 0, 0);

    /**
     * Shared by all four follow-up reads; a failed reply leaves the index unchanged, so that read
     * is sent again.
     */
    private OnCompleteListener mOtherInfoFrameCompleteListener = new OnCompleteListener() {
        @Override
        public void OnComplete(ModbusFrame f, boolean success, int errCode, int failureReason) {
            if (!success || errCode != ERROR_SUCCESS)
                return;
            FC03ModbusFrame fc03 = (FC03ModbusFrame)f;
            int id = fc03.getId();
            int nr = fc03.getNr();
            for (Param p : mDeviceOtherInfoParam) {
                // A param is filled only when its whole range lies inside this read. For example,
                // serial 8016 with length 10 inside read 8000 with nr 26: 8016>=8000 and
                // 8026<=8026, so it is copied from offset 16.
                if (p.getStartAddress() >= id && p.getStartAddress() + p.getAddrLength() <= id + nr)
                    p.setData(fc03.getData(), p.getStartAddress() - id);
            }

            // After the fourth read the index becomes 4, which equals the list size, so the frame
            // reports success.
            mCurExecOhterInfoFrameIndex++;
            if (mCurExecOhterInfoFrameIndex >= mGetDeviceOtherInfoFrame.size()) {
                setSuccess(ERROR_SUCCESS);
            }
        }
    };

    /**
     * Step machine: GET_MODEL, then GET_OTHER_INFO, then DONE; every send, receive and error path
     * dispatches on it.
     */
    private int mStep = IDENTIFY_STEP_GET_MODEL;
    private ArrayList<FC03ModbusFrame> mGetDeviceOtherInfoFrame = null;
    private ArrayList<Param> mDeviceOtherInfoParam = null;
    private int mCurExecOhterInfoFrameIndex = 0;

    public DeviceIdentifyFrame(OnCompleteListener listener, String requestTag) {
        super(listener, requestTag);
    }
    
    /**
     * The selected sub-frame is reset before its request is built; in DONE nothing is written and
     * 0 is returned.
     */
    @Override
    public int getSendData(byte[] sendBuf) {
        int len = 0;
        if (mStep == IDENTIFY_STEP_GET_MODEL) {
            mGetDeviceModelFrame.reset();
            len = mGetDeviceModelFrame.getSendData(sendBuf);
        }
        else if (mStep == IDENTIFY_STEP_GET_OTHER_INFO) {
            mGetDeviceOtherInfoFrame.get(mCurExecOhterInfoFrameIndex).reset();
            len = mGetDeviceOtherInfoFrame.get(mCurExecOhterInfoFrameIndex).getSendData(sendBuf);
        }
        return len;
    }
    
    /**
     * Received bytes are judged by the sub-frame now in flight, so its completion listener drives
     * the step changes; DONE yields NOP.
     */
    @Override
    public int identifyRecvData(byte[] recvBuf, int len) {
        if (mStep == IDENTIFY_STEP_GET_MODEL)
            return mGetDeviceModelFrame.identifyRecvData(recvBuf, len);
        if (mStep == IDENTIFY_STEP_GET_OTHER_INFO)
            return mGetDeviceOtherInfoFrame.get(mCurExecOhterInfoFrameIndex).identifyRecvData(recvBuf, len);
        else
            return IDENTIFY_RECVDATA_NOP;
    }

    @Override
    public void setSuspend() {
    }
    
    /**
     * Returns to the model read and drops both lists, so the next successful model reply rebuilds
     * them with fresh params.
     */
    @Override
    public void reset() {
        super.reset();
        mStep = IDENTIFY_STEP_GET_MODEL;
        mGetDeviceOtherInfoFrame = null;
        mDeviceOtherInfoParam = null;
        mCurExecOhterInfoFrameIndex = 0;
    }

    /**
     * Moving to DONE makes later getSendData calls return 0 and identifyRecvData return NOP.
     */
    @Override
    public void setSuccess(int status) {
        super.setSuccess(status);
        mStep = IDENTIFY_STEP_DONE;
    }

    @Override
    public void setFailure(int reason) {
        super.setFailure(reason);
        mStep = IDENTIFY_STEP_DONE;
    }

    @Override
    public boolean isExecForeverUntilDone() {
        return true;
    }

    @Override
    public int getSendTimeoutMills() {
        return 2000;
    }

    @Override
    public int getRecvTimeoutMills() {
        return 3000;
    }

    /**
     * Routed to the sub-frame currently in flight; in DONE the error is ignored.
     */
    @Override
    public void setCommError(int reason) {
        if (mStep == IDENTIFY_STEP_GET_MODEL) {
            mGetDeviceModelFrame.setCommError(reason);
        } else if (mStep == IDENTIFY_STEP_GET_OTHER_INFO) {
            mGetDeviceOtherInfoFrame.get(mCurExecOhterInfoFrameIndex).setCommError(reason);
        }
    }

    /**
     * List order matters: the getters read positions 0 to 3 by index, and getOtherInfo takes
     * everything from position 4 on. The deviceModel argument is not used in the body.
     */
    private void prepareDeviceOtherInfoFrameAndParam(String deviceModel) {
        if (mDeviceOtherInfoParam == null) {
            mDeviceOtherInfoParam = new ArrayList<Param>();
            mDeviceOtherInfoParam.add(new AsciiStringParam(
                    "serialNumberParam", 8016,
                    null, 10, null));
            mDeviceOtherInfoParam.add(new AsciiStringParam(
                    "softVersionParam", 8011,
                    null, 5, null));
            mDeviceOtherInfoParam.add(new UnicodeStringParam(
                    "locationParam", 2350,
                    null, 32, null));
            mDeviceOtherInfoParam.add(new RunStatusParam("runStatusParam",
                    2030, null, 3, null,
                    new short[]{1, 0, 0}, new short[]{(short)0xFFE8, (short)0xFFFF, (short)0xFFFF}, new short[]{16, 0, 0}));
            mDeviceOtherInfoParam.add(new DecimalParam("pvSetParam",
                    1410, null, true, null, 1.0,
                    0, null));
            mDeviceOtherInfoParam.add(new DecimalParam("capcityParam",
                    1401, null, true, null, 1.0,
                    0, null));
        }

        // Four reads; the 26 registers from 8000 cover both the serial number (8016) and the
        // software version (8011).
        if (mGetDeviceOtherInfoFrame == null) {
            mGetDeviceOtherInfoFrame = new ArrayList<FC03ModbusFrame>();
            mGetDeviceOtherInfoFrame.add(new FC03ModbusFrame(
                    8000,
                    26,
                    mOtherInfoFrameCompleteListener, null, 0, 0));
            mGetDeviceOtherInfoFrame.add(new FC03ModbusFrame(
                    2350,
                    32,
                    mOtherInfoFrameCompleteListener, null, 0, 0));
            mGetDeviceOtherInfoFrame.add(new FC03ModbusFrame(
                    2030,
                    3,
                    mOtherInfoFrameCompleteListener, null, 0, 0));
            mGetDeviceOtherInfoFrame.add(new FC03ModbusFrame(
                    1401,
                    10,
                    mOtherInfoFrameCompleteListener, null, 0, 0));
        }
    }

    public String getModel() {
        return this.mDeviceModelParam.getDisplayStr();
    }

    /**
     * Returns null until the model read has succeeded and the list exists.
     */
    public String getSerialNumber() {
        if (mDeviceOtherInfoParam != null && mDeviceOtherInfoParam.size() >= 1)
            return mDeviceOtherInfoParam.get(0).getDisplayStr();

        return null;
    }

    public String getSoftVersion() {
        if (mDeviceOtherInfoParam != null && mDeviceOtherInfoParam.size() >= 2)
            return mDeviceOtherInfoParam.get(1).getDisplayStr();

        return null;
    }

    public String getLocation() {
        if (mDeviceOtherInfoParam != null && mDeviceOtherInfoParam.size() >= 3)
            return mDeviceOtherInfoParam.get(2).getDisplayStr();

        return null;
    }

    /**
     * The decoded value of the run status param is truncated to an int; it stays null when the
     * list is missing or the param has no value.
     */
    public Integer getRunStatus() {
        Integer status = null;
        if (mDeviceOtherInfoParam != null && mDeviceOtherInfoParam.size() >= 4) {
            Double d = mDeviceOtherInfoParam.get(3).getDisplayValue();
            status = d == null ? null : d.intValue();
        }

        return status;
    }

    /**
     * Joins the raw registers of every param from position 4 on (pvSet, then capacity) into one
     * int array. Its length is the sum of their address lengths. Returns an empty array before the
     * list exists.
     */
    public int[] getOtherInfo() {
        int[] ret;
        if (mDeviceOtherInfoParam != null) {
            int len = 0;
            for (int i = 4; i < mDeviceOtherInfoParam.size(); i++) {
                len += mDeviceOtherInfoParam.get(i).getAddrLength();
            }

            ret = new int[len];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = 0;
            }

            int off = 0;
            for (int i = 4; i < mDeviceOtherInfoParam.size(); i++) {
                short[] data = mDeviceOtherInfoParam.get(i).getOriginData();
                // A param with no data still takes up its address length, leaving those slots at
                // zero so later params keep fixed offsets.
                if (data == null)
                    off += mDeviceOtherInfoParam.get(i).getAddrLength();
                else {
                    for (int j = 0; j < data.length; j++, off++) {
                        ret[off] = data[j];
                    }
                }
            }

            return ret;
        } else {
            ret = new int[0];
        }

        return ret;
    }
}
