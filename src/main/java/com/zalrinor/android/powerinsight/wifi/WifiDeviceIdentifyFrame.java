/*
 * Runs a two-stage Modbus identify sequence and exposes what it read. The first stage is one FC03
 * read that spans the whole vendor block from ID_DEVICE_CODE for LEN_TOTAL registers; its listener
 * slices that block into nine ASCII string params. The second stage is an FC03 read of the
 * 8-register run status block into a RunStatusParam. mStep selects which inner frame getSendData,
 * identifyRecvData and setCommError forward to. The inner listeners move mStep forward, and
 * setSuccess or setFailure set it to DONE; reset() returns it to the vendor stage.
 */
package com.zalrinor.android.powerinsight.wifi;

import com.zalrinor.android.powerinsight.config.AsciiStringParam;
import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.config.RunStatusParam;
import com.zalrinor.android.powerinsight.device.comm.FC03ModbusFrame;
import com.zalrinor.android.powerinsight.device.comm.ModbusFrame;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class WifiDeviceIdentifyFrame extends ModbusFrame {
    public final static int ID_RUNSTAUS = 0x7EE;
    public final static int ID_DEVICE_CODE = 0x1F40;
    public final static int ID_SOFTWARE1_VERSION = 0x1F46;
    public final static int ID_SOFTWARE2_VERSION = 0x1F4B;
    public final static int ID_MONITOR_CODE = 0x1F50;
    public final static int ID_DEVICE_SERIAL_NUMBER = 0x1F55;

    public final static int ID_U1_FPGA_VERSION = 0x1F5F;
    public final static int ID_U1_HARDWARE_VERSION = 0x1F64;
    public final static int ID_MODULE_HARDWARE_VERSION = 0x1F66;
    public final static int ID_DRIVER_HARDWARE_VERSION = 0x1F68;

    /**
     * Matches the nine entries placed in mIdLenMap and the getter indices 0 to 8.
     */
    public final static int ID_TOTAL = 9;

    public final static int LEN_ID_DEVICE_CODE = 6;
    public final static int LEN_ID_SOFTWARE1_VERSION = 5;
    public final static int LEN_ID_SOFTWARE2_VERSION = 5;
    public final static int LEN_ID_MONITOR_CODE = 5;
    public final static int LEN_ID_DEVICE_SERIAL_NUMBER = 10;

    public final static int LEN_ID_U1_FPGA_VERSION = 5;
    public final static int LEN_ID_U1_HARDWARE_VERISION = 2;
    public final static int LEN_ID_MODULE_HARDWARE_VERSION = 2;
    public final static int LEN_ID_DRIVER_HARDWARE_VERSION = 2;

    public final static int LEN_ID_RUNSTATUS = 8;

    /**
     * Sums to 6+5+5+5+10+5+2+2+2 = 42 registers. The nine fields are contiguous (0x1F40 + 42 =
     * 0x1F6A, where the driver version at 0x1F68 with length 2 ends), so one read covers every
     * field.
     */
    public final static int LEN_TOTAL = LEN_ID_DEVICE_CODE +
            LEN_ID_SOFTWARE1_VERSION +
            LEN_ID_SOFTWARE2_VERSION +
            LEN_ID_MONITOR_CODE +
            LEN_ID_DEVICE_SERIAL_NUMBER +
            LEN_ID_U1_FPGA_VERSION +
            LEN_ID_U1_HARDWARE_VERISION +
            LEN_ID_MODULE_HARDWARE_VERSION +
            LEN_ID_DRIVER_HARDWARE_VERSION;

    /**
     * Stages for mStep. DONE matches neither forwarding branch, so sends produce 0 bytes and
     * receives return NOP.
     */
    private static final int WIFI_IDENTIFY_STEP_VENDOR_INFO = 0;
    private static final int WIFI_IDENTIFY_STEP_RUNSTATUS_INFO = 1;
    private static final int WIFI_IDENTIFY_STEP_DONE = 2;

    /**
     * Built per instance, so getParams and the getters read the list belonging to this frame.
     */
    private ArrayList<Param> mDeviceInfoParams;
    /**
     * Created on the first successful vendor reply and cleared by reset(), so it is null before
     * the run status stage.
     */
    private RunStatusParam mRunStatusParam;

    /**
     * Created lazily in initRunStatusParams and, unlike mRunStatusParam, kept across reset().
     */
    private FC03ModbusFrame mGetRunStatusInfoFrame;

    private OnCompleteListener onGetVenderInfoListener = new OnCompleteListener() {
        @Override
        public void OnComplete(ModbusFrame request, boolean isSuccess, int errorCode, int failureReason) {
            // The reply is used only when the read succeeded and errorCode is ERROR_SUCCESS. Anything else ends
            // the whole identify sequence.
            if (isSuccess && errorCode == ERROR_SUCCESS) {
                FC03ModbusFrame frame = (FC03ModbusFrame) request;
                int startAddress = frame.getId();
                int param_nr = frame.getNr();
                short[] device_data = frame.getData();
                for (Param param : mDeviceInfoParams) {
                    // Fills only params that lie wholly inside the block that was read; others
                    // keep their old data. For example, the serial number at 0x1F55 in a block
                    // starting at 0x1F40 gets start_index 21 and covers entries 21 to 30.
                    if (param.getStartAddress() >= startAddress && param.getStartAddress() + param.getAddrLength() <= startAddress + param_nr) {
                        int paramStartAddress = param.getStartAddress();
                        // offset of this param inside the block that was read
                        int start_index = paramStartAddress - startAddress;
                        param.setData(device_data, start_index);
                    }
                }

                // The run status objects must exist before mStep changes, because the next
                // getSendData immediately uses mGetRunStatusInfoFrame.
                initRunStatusParams();
                if (mGetRunStatusInfoFrame != null && mRunStatusParam != null) {
                    mStep = WIFI_IDENTIFY_STEP_RUNSTATUS_INFO;
                } else {
                    setFailure(FAILURE_ILLSTATUS);
                }

            } else {
                setFailure(failureReason);
            }
        }

    };

    /**
     * Declared after onGetVenderInfoListener because field initializers run in textual order;
     * declared earlier, it would receive a null listener.
     */
    private FC03ModbusFrame mGETVendorInfoFrame = new FC03ModbusFrame(ID_DEVICE_CODE, LEN_TOTAL, onGetVenderInfoListener, null, 0, 0);

    private OnCompleteListener mOnGetRunStatusInfoListener = new OnCompleteListener() {
        @Override
        public void OnComplete(ModbusFrame request, boolean isSuccess, int errorCode, int failureReason) {
            if (isSuccess && errorCode == ERROR_SUCCESS) {
                FC03ModbusFrame frame = (FC03ModbusFrame) request;
                // Offset 0 because this read starts exactly at ID_RUNSTAUS and has the param's own
                // length.
                mRunStatusParam.setData(frame.getData(), 0);
                setSuccess(ERROR_SUCCESS);
            } else {
                setFailure(failureReason);
            }
        }
    };


    /**
     * The TreeMap iterates keys in ascending address order. This fixes mDeviceInfoParams positions
     * (0 device code through 8 driver version), which the getters rely on by index.
     */
    Map<Integer, Integer> mIdLenMap = new TreeMap<>();
    private int mStep;
    public WifiDeviceIdentifyFrame(OnCompleteListener onCompleteListener, String requestTag) {
        super(onCompleteListener, requestTag);
        initDeviceInfosParams();
        mStep = WIFI_IDENTIFY_STEP_VENDOR_INFO;
    }

    public List<Param> getParams() {
        return mDeviceInfoParams;
    }
    private void initDeviceInfosParams() {
        mIdLenMap.put(ID_DEVICE_CODE,LEN_ID_DEVICE_CODE);
        mIdLenMap.put(ID_SOFTWARE1_VERSION,LEN_ID_SOFTWARE1_VERSION);
        mIdLenMap.put(ID_SOFTWARE2_VERSION,LEN_ID_SOFTWARE2_VERSION);
        mIdLenMap.put(ID_MONITOR_CODE,LEN_ID_MONITOR_CODE);
        mIdLenMap.put(ID_DEVICE_SERIAL_NUMBER,LEN_ID_DEVICE_SERIAL_NUMBER);

        mIdLenMap.put(ID_U1_FPGA_VERSION,LEN_ID_U1_FPGA_VERSION);
        mIdLenMap.put(ID_U1_HARDWARE_VERSION,LEN_ID_U1_HARDWARE_VERISION);
        mIdLenMap.put(ID_MODULE_HARDWARE_VERSION, LEN_ID_MODULE_HARDWARE_VERSION);
        mIdLenMap.put(ID_DRIVER_HARDWARE_VERSION, LEN_ID_DRIVER_HARDWARE_VERSION);


        mDeviceInfoParams = new ArrayList<>();
        Set<Map.Entry<Integer, Integer>> entries = mIdLenMap.entrySet();
        Iterator<Map.Entry<Integer, Integer>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Integer> next = iterator.next();
            Integer startAddr = next.getKey();
            Integer len = next.getValue();
            // The name is "id:" plus the decimal start address, for example "id:8000" for
            // ID_DEVICE_CODE.
            mDeviceInfoParams.add(new AsciiStringParam("id:" + startAddr, startAddr, null, len, null));
        }
    }

    private void initRunStatusParams() {
        if (mRunStatusParam == null) {
            // Eight words to match LEN_ID_RUNSTATUS. In every word, each bit is set in exactly one
            // of readBitMask and writeBitMask, since the two masks are bitwise complements (for
            // example 0xFFFD and 0x0002).
            short[] initValue = new short[8];
            short[] readBitMask = new short[]{(short)0xFFFD, (short)0xFEFF, 0x01FF, (short)0xFFFF, (short)0xFFFF, (short)0xFFFF, (short)0xFFFF, (short)0xFFFF};
            short[] writeBitMask = new short[8];
            writeBitMask[0] = 0x0002;
            writeBitMask[1] = 0x0100;
            writeBitMask[2] = (short)0xfe00;
            mRunStatusParam = new RunStatusParam("runStatusCoreParam", ID_RUNSTAUS, null, LEN_ID_RUNSTATUS, null, initValue, readBitMask, writeBitMask);
        }

        if(mGetRunStatusInfoFrame == null) {
            mGetRunStatusInfoFrame = new FC03ModbusFrame(ID_RUNSTAUS, LEN_ID_RUNSTATUS, mOnGetRunStatusInfoListener, null, 0, 0);
        }
    }

    public String getDeviceCode() {
        return getDisplayStr(0);
    }

    public String getSoft1Version() {
        return getDisplayStr(1);
    }

    public String getSoft2Version() {
        return getDisplayStr(2);
    }

    public String getMonitorVersion() {
        return getDisplayStr(3);
    }

    public String getDeviceSerialNumber() {
        return getDisplayStr(4);
    }

    public String getU1FPGAVersion() {
        return getDisplayStr(5);
    }

    public String getU1HardwareVersion() {
        return getDisplayStr(6);
    }

    public String getModuleVersion() {
        return getDisplayStr(7);
    }

    public String getDriverVersion() {
        return getDisplayStr(8);
    }

    /**
     * Reads by list position, so reordering the addresses in mIdLenMap would change which field
     * each getter returns.
     */
    private String getDisplayStr(int idx) {
        return mDeviceInfoParams.get(idx).getDisplayStr();
    }
    @Override
    public int getSendData(byte[] data) {
        int len = 0;
        if (mStep == WIFI_IDENTIFY_STEP_VENDOR_INFO) {
            // The vendor frame is reset before each build, so the same instance can be sent again
            // after a previous attempt.
            mGETVendorInfoFrame.reset();
            len = mGETVendorInfoFrame.getSendData(data);
        } else if (mStep == WIFI_IDENTIFY_STEP_RUNSTATUS_INFO) {
            len = mGetRunStatusInfoFrame.getSendData(data);
        }
        return len;
    }

    @Override
    public void reset() {
        super.reset();
        mStep = WIFI_IDENTIFY_STEP_VENDOR_INFO;
        // mDeviceInfoParams is not cleared and keeps its last values; only the run status becomes
        // null until a new sequence reaches its second stage.
        mRunStatusParam = null;
    }

    @Override
    public int identifyRecvData(byte[] data, int len) {
        // Stays NOP once mStep is DONE, so late data is not matched.
        int ret = IDENTIFY_RECVDATA_NOP;
        if (mStep == WIFI_IDENTIFY_STEP_VENDOR_INFO) {
            ret = mGETVendorInfoFrame.identifyRecvData(data, len);
        } else if (mStep == WIFI_IDENTIFY_STEP_RUNSTATUS_INFO) {
            ret = mGetRunStatusInfoFrame.identifyRecvData(data, len);
        }

        return ret;
    }

    @Override
    public void setSuccess(int errorCode) {
        super.setSuccess(errorCode);
        // Both outcomes end the sequence. This holds whether the call comes from an inner listener
        // or from outside.
        mStep = WIFI_IDENTIFY_STEP_DONE;

    }

    @Override
    public void setFailure(int reason) {
        super.setFailure(reason);
        mStep = WIFI_IDENTIFY_STEP_DONE;
    }

    @Override
    public int getSendTimeoutMills() {
        // Fixed timeouts in milliseconds: 2000 for sending and 3000 for receiving, whatever the
        // stage.
        return 2000;
    }

    @Override
    public int getRecvTimeoutMills() {
        return 3000;
    }

    @Override
    public void setCommError(int commError) {
        // Routes the error to the active inner frame, whose listener then ends or advances the
        // sequence; once DONE, the error is dropped.
        if (mStep == WIFI_IDENTIFY_STEP_VENDOR_INFO) {
            mGETVendorInfoFrame.setCommError(commError);
        } else if (mStep == WIFI_IDENTIFY_STEP_RUNSTATUS_INFO) {
            mGetRunStatusInfoFrame.setCommError(commError);
        }
    }

    @Override
    public boolean isExecForeverUntilDone() {
        // Returns true for every call, whatever mStep holds.
        return true;
    }

    /**
     * Returns the run status display value truncated to an int, or null when it has not been read
     * since the last reset or has no display value.
     */
    public Integer getRunStatus() {
        Integer ret = null;
        if (mRunStatusParam != null) {
            Double x = mRunStatusParam.getDisplayValue();
            if (x != null) {
                ret = x.intValue();
            }
        }
        return ret;
    }

}
