package com.zalrinor.android.powerinsight.configurable.comm;

import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.device.comm.FC03ModbusFrame;
import com.zalrinor.android.powerinsight.device.comm.ModbusFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * Identifies a device from the base params of its UI config: the params tagged deviceModel,
 * serialNumber, softVersion, location and runStatus are read one FC03 sub-frame per send cycle, each
 * sub-frame sent again until it succeeds, and then handed out through the getters.
 */
public class ConfigurableDeviceIdentifyFrame extends ModbusFrame {
    private static final String TAG_DEVICE_MODEL = "deviceModel";
    private static final String TAG_SERIAL_NUMBER = "serialNumber";
    private static final String TAG_SOFT_VERSION = "softVersion";
    private static final String TAG_LOCATION = "location";
    private static final String TAG_RUN_STATUS = "runStatus";

    private ArrayList<Param> mParams = new ArrayList<Param>();
    private ArrayList<FC03ModbusFrame> mFrames = new ArrayList<FC03ModbusFrame>();
    private int mCurFrameIndex = 0;

    private OnCompleteListener mSubFrameCompleteListener = new OnCompleteListener() {
        @Override
        public void OnComplete(ModbusFrame f, boolean success, int errCode, int failureReason) {
            // On failure the index stays, so the same sub-frame is sent on the next cycle.
            if (!success || errCode != ERROR_SUCCESS)
                return;
            mParams.get(mCurFrameIndex).setData(((FC03ModbusFrame) f).getData(), 0);
            mCurFrameIndex++;
            if (mCurFrameIndex >= mFrames.size())
                setSuccess(ERROR_SUCCESS);
        }
    };

    public ConfigurableDeviceIdentifyFrame(List<Param> baseParams, OnCompleteListener listener, String requestTag) {
        super(listener, requestTag);
        for (Param p : baseParams) {
            String tag = p.getTag();
            if (TAG_DEVICE_MODEL.equals(tag) || TAG_SERIAL_NUMBER.equals(tag) || TAG_SOFT_VERSION.equals(tag)
                    || TAG_LOCATION.equals(tag) || TAG_RUN_STATUS.equals(tag)) {
                mParams.add(p);
                mFrames.add(new FC03ModbusFrame(p.getStartAddress(), p.getAddrLength(),
                        mSubFrameCompleteListener, null, 0, 0));
            }
        }
    }

    @Override
    public int getSendData(byte[] sendBuf) {
        if (mIsDone || mCurFrameIndex >= mFrames.size())
            return 0;
        FC03ModbusFrame frame = mFrames.get(mCurFrameIndex);
        frame.reset();
        return frame.getSendData(sendBuf);
    }

    @Override
    public int identifyRecvData(byte[] recvBuf, int len) {
        if (mIsDone || mCurFrameIndex >= mFrames.size())
            return 0;
        return mFrames.get(mCurFrameIndex).identifyRecvData(recvBuf, len);
    }

    @Override
    public void setCommError(int reason) {
        if (!mIsDone && mCurFrameIndex < mFrames.size())
            mFrames.get(mCurFrameIndex).setCommError(reason);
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

    public String getModel() {
        return getDisplayStr(TAG_DEVICE_MODEL);
    }

    public String getSerialNumber() {
        return getDisplayStr(TAG_SERIAL_NUMBER);
    }

    /** Decimal digits, as the UI config's devicemodel ranges compare it. */
    public String getSoftVersion() {
        return getDisplayStr(TAG_SOFT_VERSION);
    }

    /** May be null: not every UI config has a location. */
    public String getLocation() {
        return getDisplayStr(TAG_LOCATION);
    }

    /** The run status display value truncated to an integer, or null when it was not read. */
    public Integer getRunStatus() {
        Param p = getParam(TAG_RUN_STATUS);
        Double d = p == null ? null : p.getDisplayValue();
        return d == null ? null : d.intValue();
    }

    private String getDisplayStr(String tag) {
        Param p = getParam(tag);
        return p == null ? null : p.getDisplayStr();
    }

    private Param getParam(String tag) {
        for (Param p : mParams) {
            if (tag.equals(p.getTag()))
                return p;
        }
        return null;
    }
}
