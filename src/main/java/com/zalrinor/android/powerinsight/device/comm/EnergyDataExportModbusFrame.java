/*
 * Runs a two-stage Modbus export as one composite frame. It first reads a block of registers
 * holding the device's save date, month count, year count and version. It then reads one month or
 * year energy record per send until the export function has nothing left unread. getSendData
 * builds each request from one of two reused sub-frames, and identifyRecvData and setCommError
 * forward to the same sub-frame. The shared listener then inspects each sub-frame result to store
 * data, count retries, switch stage or finish this frame. Other callers can queue a single re-read
 * of a chosen month or year, which getSendData serves ahead of the automatic scan.
 */
package com.zalrinor.android.powerinsight.device.comm;

import com.zalrinor.android.powerinsight.config.Config;
import com.zalrinor.android.powerinsight.config.DecimalParam;
import com.zalrinor.android.powerinsight.config.EnergyDataExportFunction;
import com.zalrinor.android.powerinsight.config.LongDecimalParam;
import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.config.WordDateParam;

import java.util.Calendar;
import java.util.List;

public class EnergyDataExportModbusFrame extends ModbusFrame {
    /**
     * Number of failed sends of the current item tolerated before the listener gives up on it; the
     * listener compares mRetryTimes with this after each failure.
     */
    private static final int MAX_RETRY_TIMES = 3;
    /**
     * Selects the sub-frame in use: BASIC_DATA reads the header registers, ENERGY_DATA reads one
     * energy record per send.
     */
    private enum ExportStep {
        BASIC_DATA, ENERGY_DATA
    };

    /**
     * Guards only mWaitReadEnergy, which readMonthEnergy and readYearEnergy write while
     * getSendData and setSuspend take and clear it.
     */
    private Object mLockObj = new Object();
    private EnergyDataExportFunction mFunction;
    private Config mConfig;
    private ExportStep mExportStep = null;
    /**
     * Attempts since the last success: getSendData adds one per send, and the listener resets it
     * on success or after MAX_RETRY_TIMES failures.
     */
    private int mRetryTimes;
    /**
     * The sub-frame most recently sent; setSuspend fails it, and the listener clears it.
     */
    private ModbusFrame mExecutingFrame;
    private FC03ModbusFrame mBasicInfoReadFrame;
    private EnergyDataReadModbusFrame mEnergyDataReadFrame;
    /**
     * Set by cancel and consumed by the listener, which then ends this frame with
     * FAILURE_CANCELED.
     */
    private boolean mIsRequestCancel;
    private Object mTag;
    /**
     * At most one queued re-read, packed by packYearMonth; a newer request overwrites an older one
     * that has not been sent yet.
     */
    private Integer mWaitReadEnergy;

    // 用于监听子命令完成或失败的监听器
    private OnCompleteListener mOnCompleteListener = new OnCompleteListener() {
        @Override
        public void OnComplete(ModbusFrame frame, boolean isSuccess, int errorCode,
                               int failureReason) {
            // Cleared before any early return, so setSuspend never fails a sub-frame that has
            // already completed.
            mExecutingFrame = null;

            // 已有最终结果了,不再处理
            if (isDone()) {
                return;
            }

            // 用户请求取消导出数据,结束该请求
            if (mIsRequestCancel) {
                mIsRequestCancel = false;
                setFailure(FAILURE_CANCELED);
                return;
            }

            // 下发指令读取基本信息
            if (mExportStep == ExportStep.BASIC_DATA) {
                if (isSuccess) {
                    // 成功读取基本信息，开始读电量
                    mRetryTimes = 0;
                    if (errorCode == ERROR_SUCCESS) {
                        Integer curSaveYear = null;
                        Integer curSaveMonth = null;
                        Integer curSaveDay = null;
                        Integer monthCount = null;
                        Integer yearCount = null;
                        Integer version = null;

                        // All values come from one block read, and each parameter's offset in it
                        // is its start address minus the frame id.
                        FC03ModbusFrame fc03Frame = (FC03ModbusFrame)frame;
                        List<String> paramIds = mFunction.getRefParamList();
                        // Position in the reference list decides the meaning: 0 is the save date,
                        // 1 the month count, 2 the year count, 3 the version; other parameter
                        // types at these positions make the casts throw ClassCastException, and
                        // entries after index 3 are ignored.
                        for (int i=0;i<paramIds.size();i++) {
                            String paramId = paramIds.get(i);
                            Param param = mConfig.getParamConfig().get(paramId);
                            if (i==0) {
                                WordDateParam wdp = (WordDateParam) param;
                                curSaveYear = wdp.getYear(fc03Frame.getData(), param.getStartAddress()-fc03Frame.getId());
                                curSaveMonth = wdp.getMonth(fc03Frame.getData(), param.getStartAddress()-fc03Frame.getId());
                                curSaveDay = wdp.getDay(fc03Frame.getData(), param.getStartAddress()-fc03Frame.getId());
                            } else if (i == 1) {
                                DecimalParam dp = (DecimalParam) param;
                                Double d = dp.getDisplayValue(fc03Frame.getData(), param.getStartAddress()-fc03Frame.getId());
                                // A null display value leaves the count null, and the null is
                                // passed to isBasicInfoValid.
                                if (d!=null) {
                                    monthCount = d.intValue();
                                }
                            } else if (i == 2) {
                                DecimalParam dp = (DecimalParam) param;
                                Double d = dp.getDisplayValue(fc03Frame.getData(), param.getStartAddress()-fc03Frame.getId());
                                if (d!=null) {
                                    yearCount = d.intValue();
                                }
                            } else if (i == 3) {
                                LongDecimalParam dp = (LongDecimalParam) param;
                                Double d = dp.getDisplayValue(fc03Frame.getData(), param.getStartAddress()-fc03Frame.getId());
                                if (d!=null) {
                                    version = d.intValue();
                                }
                            }
                        }

                        if (mFunction.isBasicInfoValid(curSaveYear, curSaveMonth, curSaveDay, monthCount, yearCount, version)) {
                            // Stored info with the same version is kept as is; a different version
                            // overwrites it with the values just read before the energy scan
                            // starts.
                            if (mFunction.hasBasicInfo()) {
                                // 保存了基本信息
                                if (version == mFunction.getVersion()) {
                                    if (findUnReadEnergy(mFunction) == null) {
                                        // 基本信息未过期且无可抄读的电量数据
                                        setSuccess(ERROR_SUCCESS);
                                    } else {
                                        // 基本信息未过期且有可抄读的电量数据
                                        mExportStep = ExportStep.ENERGY_DATA;
                                    }
                                } else {
                                    // 基本信息过期了
                                    mFunction.setBasicInfo(curSaveYear, curSaveMonth, curSaveDay, monthCount, yearCount, version);
                                    mExportStep = ExportStep.ENERGY_DATA;
                                }
                                mFunction.setBasicInfoReadResult(true);
                            } else {
                                // 未保存基本信息
                                mFunction.setBasicInfo(curSaveYear, curSaveMonth, curSaveDay, monthCount, yearCount, version);
                                mFunction.setBasicInfoReadResult(true);
                                mExportStep = ExportStep.ENERGY_DATA;
                            }
                        } else {
                            // 读取到的基本信息无效
                            mFunction.setBasicInfo(null, null, null, null, null, null);
                            mFunction.setBasicInfoReadResult(true);
                            // Invalid header values end the export as a success with no energy
                            // read at all.
                            setSuccess(ERROR_SUCCESS);
                        }
                    }else {
                        // 设备返回了错误码
                        mFunction.setBasicInfo(null, null, null, null, null, null);
                        mFunction.setBasicInfoReadResult(true);
                        // The device's error code is reported as the result code of a successful
                        // completion, and no energy is read.
                        setSuccess(errorCode);
                    }
                } else {
                    // 读取基本信息失败
                    if (mRetryTimes >= MAX_RETRY_TIMES) {
                        mRetryTimes = 0;
                        mExportStep = ExportStep.BASIC_DATA;
                    }
                }
            } else if (mExportStep == ExportStep.ENERGY_DATA) {
                // 下发指令读取电量数据
                if (isSuccess) {
                    // 成功读取电量数据
                    mRetryTimes = 0;
                    if (errorCode == ERROR_SUCCESS) {
                        // Type, year and month are those set by the last setPayload in
                        // getSendData, so they identify the record just answered.
                        if (mEnergyDataReadFrame.getEnergyType() == EnergyDataReadModbusFrame.EnergyType.ENERGY_TYPE_YEAR) {
                            mFunction.succeedReadYearEnergy(mEnergyDataReadFrame.getYear(), mEnergyDataReadFrame.getData());
                        } else {
                            mFunction.succeedReadMonthEnergy(mEnergyDataReadFrame.getYear(), mEnergyDataReadFrame.getMonth(), mEnergyDataReadFrame.getData());
                        }

                        if (findUnReadEnergy(mFunction) == null) {
                            // 无可抄读的数据了
                            setSuccess(ERROR_SUCCESS);
                        }
                    } else {
                        // A device error code still marks the record as read, with null data.
                        if (mEnergyDataReadFrame.getEnergyType() == EnergyDataReadModbusFrame.EnergyType.ENERGY_TYPE_YEAR) {
                            mFunction.succeedReadYearEnergy(mEnergyDataReadFrame.getYear(), null);
                        }else {
                            mFunction.succeedReadMonthEnergy(mEnergyDataReadFrame.getYear(), mEnergyDataReadFrame.getMonth(), null);
                        }
                        if (findUnReadEnergy(mFunction) == null) {
                            // 无可抄读的数据了
                            setSuccess(ERROR_SUCCESS);
                        }
                    }
                } else {
                    // 读取电量数据失败
                    if (mRetryTimes >= MAX_RETRY_TIMES) {
                        mRetryTimes = 0;
                        if (mEnergyDataReadFrame.getEnergyType() == EnergyDataReadModbusFrame.EnergyType.ENERGY_TYPE_YEAR) {
                            mFunction.failedReadYearEnergy(mEnergyDataReadFrame.getYear());
                        } else {
                            mFunction.failedReadMonthEnergy(mEnergyDataReadFrame.getYear(), mEnergyDataReadFrame.getMonth());
                        }

                        if (findUnReadEnergy(mFunction) == null) {
                            // 无可抄读的数据了
                            setSuccess(ERROR_SUCCESS);
                        }
                    }
                }
            }
        }
    };

    public EnergyDataExportFunction getFunction(){
        return mFunction;
    }

    public Config getConfig() {
        return mConfig;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        this.mTag = tag;
    }

    /**
     * Both sub-frames report to the internal listener rather than to the caller's listener and are
     * reused for every send; their initial addresses and counts are replaced by setPayload before
     * each send. The energy read frame targets the command address from the config's comm support
     * info.
     */
    public EnergyDataExportModbusFrame(EnergyDataExportFunction function, Config config,
                                       OnCompleteListener onCompleteListener, String requestTag){
        super(onCompleteListener, requestTag);
        mFunction = function;
        mConfig = config;
        mExportStep = ExportStep.BASIC_DATA;
        mRetryTimes = 0;
        mExecutingFrame = null;
        mBasicInfoReadFrame = new FC03ModbusFrame(0, 1, mOnCompleteListener, null, 2000, 3000);
        mEnergyDataReadFrame = new EnergyDataReadModbusFrame(mConfig.getCommSupportInfo().getEnergyDataReadCmdAddr(), EnergyDataReadModbusFrame.EnergyType.ENERGY_TYPE_MONTH, 0, 0, mOnCompleteListener, null, 2000, 3000);
        mIsRequestCancel = false;
        mTag = null;
        mWaitReadEnergy = null;
    }


    // 年份放高16位,月份放低16位(月份为0表示年电量)
    private int packYearMonth(int year, int month) {
        // Example: year 2024 and month 3 give 2024 << 16 | 3 = 132,644,867, from which unPackYear
        // returns 2024 and unPackMonth returns 3.
        return ((year) << 16 | (month&0xFFFF));
    }

    private int unPackYear(int yearMonth) {
        // Masking after the shift keeps 16 bits, so years from 0 to 65535 round-trip through
        // packYearMonth.
        return (yearMonth>>16)&0xFFFF;
    }

    private int unPackMonth(int yearMonth) {
        return (yearMonth)&0xFFFF;
    }

    /**
     * Only queues the request; the next getSendData in the ENERGY_DATA stage sends it, and only if
     * the function's reReadMonthEnergy returns true.
     */
    public void readMonthEnergy(int year, int month) {
        synchronized (mLockObj) {
            mWaitReadEnergy = packYearMonth(year, month);
        }
    }

    /**
     * Month 0 marks a year request, and this replaces any request still pending.
     */
    public void readYearEnergy(int year) {
        synchronized (mLockObj) {
            mWaitReadEnergy = packYearMonth(year, 0);
        }
    }

    /**
     * Needs the function to hold basic info. Months are scanned newest first from the save month,
     * then years newest first from the save year. The first entry whose read result is null or
     * false is returned packed, and entries with no record in the function are skipped. Returns
     * null once none remain.
     */
    private Integer findUnReadEnergy(EnergyDataExportFunction function){
        Calendar cal = Calendar.getInstance();
        cal.set(function.getCurSaveYear(), function.getCurSaveMonth()-1, function.getCurSaveDay());
        // Moving one month ahead lets the loop step back before each check, so the save month is
        // checked first. Example: save date 2024-02-10 with month count 3 checks 2024-02, 2024-01,
        // then 2023-12.
        cal.add(Calendar.MONTH, 1); // 往后移一个月
        int monthCount = function.getMonthCount();
        int i = 0;
        for (; i<monthCount; i++) {
            cal.add(Calendar.MONTH, -1);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            EnergyDataExportFunction.EnergyData energyData = function.getMonthEnergy(year, month);
            if (energyData != null){
                if (energyData.readResult == null || !energyData.readResult) {
                    return packYearMonth(year, month);
                }
            }
        }

        cal.set(function.getCurSaveYear(), function.getCurSaveMonth()-1, function.getCurSaveDay());
        // Years follow the same step-back pattern: save year 2024 with year count 2 checks 2024,
        // then 2023.
        cal.add(Calendar.YEAR, 1); // 往后移一年
        int yearCount = function.getYearCount();
        for (i=0; i<yearCount; i++) {
            cal.add(Calendar.YEAR, -1);
            int year = cal.get(Calendar.YEAR);
            EnergyDataExportFunction.EnergyData energyData = function.getYearEnergy(year);
            if (energyData != null){
                if (energyData.readResult == null || !energyData.readResult) {
                    return packYearMonth(year, 0);
                }
            }
        }

        return null;
    }

    @Override
    public int getSendData(byte[] sendBuf) {
        // 已有最终结果了,此处不用再向串口写入数据
        if (isDone()) {
            return 0;
        }

        // 下发指令读取基本信息
        if (mExportStep == ExportStep.BASIC_DATA) {
            // One read covers every reference parameter, from the lowest start address to the
            // highest last address. Example: parameters at 100 (length 2) and 104 (length 2) give
            // start 100, last 105, count 6.
            int minModbusId = Integer.MAX_VALUE;
            int maxModbusId = Integer.MIN_VALUE;

            List<String> paramIds = mFunction.getRefParamList();
            for (String paramId : paramIds) {
                Param param = mConfig.getParamConfig().get(paramId);
                if (param.getStartAddress() < minModbusId) {
                    minModbusId = param.getStartAddress();
                }

                if ((param.getStartAddress()+param.getAddrLength()-1) > maxModbusId) {
                    maxModbusId = param.getStartAddress()+param.getAddrLength()-1;
                }
            }

            int modbusReadCount = maxModbusId - minModbusId + 1;
            mBasicInfoReadFrame.setPayload(minModbusId, modbusReadCount);
            // Each send counts as an attempt, including resends after a failure.
            mRetryTimes += 1;
            mExecutingFrame = mBasicInfoReadFrame;
            return mBasicInfoReadFrame.getSendData(sendBuf);
        } else if (mExportStep == ExportStep.ENERGY_DATA) {
            // 下发指令读取电量数据
            Integer readParam = null;
            // The queued request is taken and cleared under the lock, so a request made after this
            // point waits for the next send.
            synchronized (mLockObj) {
                if (mWaitReadEnergy != null) {
                    readParam = mWaitReadEnergy;
                    mWaitReadEnergy = null;
                }
            }

            if (readParam != null) {
                int year = unPackYear(readParam);
                int month = unPackMonth(readParam);
                boolean needRead;
                // A month of 0 marks a year request; if the function refuses the re-read, the
                // automatic scan chooses the record instead.
                if (month <= 0) {
                    needRead = mFunction.reReadYearEnergy(year);
                } else {
                    needRead = mFunction.reReadMonthEnergy(year, month);
                }
                if (!needRead) {
                    readParam = null;
                }
            }

            if (readParam == null) {
                readParam = findUnReadEnergy(mFunction);
            }

            if (readParam != null) {
                int year = unPackYear(readParam);
                int month = unPackMonth(readParam);
                if (month <= 0) {
                    // Year reads pass month 1 to the sub-frame.
                    mEnergyDataReadFrame.setPayload(EnergyDataReadModbusFrame.EnergyType.ENERGY_TYPE_YEAR, year, 1);
                } else {
                    mEnergyDataReadFrame.setPayload(EnergyDataReadModbusFrame.EnergyType.ENERGY_TYPE_MONTH, year, month);
                }

                mRetryTimes += 1;
                mExecutingFrame = mEnergyDataReadFrame;

                return mEnergyDataReadFrame.getSendData(sendBuf);
            }
        }

        // 没有需要读取的电量数据
        return 0;
    }

    @Override
    public int identifyRecvData(byte[] recvBuf, int length) {
        // 已有最终结果了,此处不用再进行接收数据的处理
        int result = IDENTIFY_RECVDATA_NOP;
        if (isDone()) {
            return result;
        }

        // Parsing is done by the sub-frame for the current stage, and its result is returned
        // unchanged.
        if (mExportStep == ExportStep.BASIC_DATA) {
            result = mBasicInfoReadFrame.identifyRecvData(recvBuf, length);
        } else if (mExportStep == ExportStep.ENERGY_DATA) {
            result = mEnergyDataReadFrame.identifyRecvData(recvBuf, length);
        }

        return result;
    }

    @Override
    public int getSendTimeoutMills() {
        // Same send and receive timeouts as those given to both sub-frames in the constructor.
        return 2000;
    }

    @Override
    public int getRecvTimeoutMills() {
        return 3000;
    }

    @Override
    public void setCommError(int errorCode) {
        // 已有最终结果了,不再处理
        if (isDone()) {
            return;
        }

        // 转给当前步骤的子命令处理
        if (mExportStep == ExportStep.BASIC_DATA) {
            // The error goes to the sub-frame for the current stage, not to this frame.
            mBasicInfoReadFrame.setCommError(errorCode);
        } else if (mExportStep == ExportStep.ENERGY_DATA) {
            mEnergyDataReadFrame.setCommError(errorCode);
        }
    }

    /**
     * Only sets a flag. The export ends with FAILURE_CANCELED when the listener next runs, so the
     * cancel takes effect only once a sub-frame has completed.
     */
    public void cancel() {
        // 已有最终结果或已请求过取消,无需再次取消
        if (isDone() || mIsRequestCancel) {
            return;
        }
        mIsRequestCancel = true;
    }

    @Override
    public void setSuspend() {
        // 当前正在执行中的命令，发给它暂停标记
        if (mExecutingFrame != null) {
            // The running sub-frame fails as disconnected.
            mExecutingFrame.setFailure(FAILURE_DISCONNECTED);
        }

        // A queued re-read that was never sent is dropped and recorded as failed in the function.
        Integer readParam = null;
        synchronized (mLockObj) {
            if (mWaitReadEnergy != null) {
                readParam = mWaitReadEnergy;
                mWaitReadEnergy = null;
            }
        }

        if (readParam != null) {
            int year = unPackYear(readParam);
            int month = unPackMonth(readParam);
            if (month > 0) {
                mFunction.failedReadMonthEnergy(year, month);
            } else {
                mFunction.failedReadYearEnergy(year);
            }
        }
    }

    @Override
    public void reset() {
        // Returns to the header read stage; mWaitReadEnergy and the data held by the function are
        // not cleared.
        super.reset();
        mExportStep = ExportStep.BASIC_DATA;
        mRetryTimes = 0;
        mExecutingFrame = null;
        mIsRequestCancel = false;
        mTag = null;
    }

    @Override
    public boolean isExecForeverUntilDone() {
        return true;
    }
}
