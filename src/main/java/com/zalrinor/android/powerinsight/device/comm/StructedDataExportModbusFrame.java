/*
 * Exports structured data from a device over Modbus as a single composite frame, in three phases.
 * First it reads each referenced parameter as a display string. Then, for every structure config,
 * it reads the start address, address count, current count, write index and an optional software
 * version. Finally it reads each structure's registers in chunks of at most 64. getSendData builds
 * the request for the current phase and indices; the shared mOnCompleteListener decodes each
 * reply, advances the indices and phase, and ends the export through setSuccess or setFailure.
 * Both inner frames report to that one listener, so the step, indices, mTempParam and retry
 * counter form state shared between sending and receiving.
 */
package com.zalrinor.android.powerinsight.device.comm;

import com.zalrinor.android.powerinsight.config.Config;
import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.config.StructedDataConfig;
import com.zalrinor.android.powerinsight.config.StructedDataExportFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as one frame to its caller while the wire work is delegated to mFC03Frame for phases one
 * and two and to mCommonDataReadFrame for phase three, chosen by mExportStep in every overridden
 * method.
 */
public class StructedDataExportModbusFrame extends ModbusFrame
{
    /**
     * mRetryTimes is incremented on every send and checked only when a reply fails, so one request
     * gets up to three attempts before the failure reason is reported.
     */
    private final static int MAX_RETRY_TIMES = 3;
    /**
     * Sent as the storage type when a config's storage type equals "e2" ignoring case; any other
     * storage type sends 1.
     */
    private final static int STORAGE_TYPE_E2 = 0;
        
    // 结构体数据导出步骤
    private enum ExportStep
    {
        ADDITIONAL_INFORMATION, // 读取额外信息
        /**
         * Entered after the last reference parameter is read, or directly from getSendData when
         * the reference list is empty.
         */
        STRUECTED_DATA_PARSE_SUPPORT_DATA, // 解析对应的结构体数据支持数据
        STRUECTED_DATA  // 读取结构体数据
    };
    
    /**
     * One record per structure config, kept in the same order, so mStructedDataList index i always
     * belongs to config list index i; phase two fills the header fields and phase three fills
     * Data.
     */
    public class StructedData
    {
        /**
         * Read from two registers; phase three adds mHasReadAddrCount to it to address each chunk.
         */
        public long StartAddr;  // 起始地址
        /**
         * Clamped to at least 0 when read; it sizes Data, sets the chunk count for progress, and a
         * value of 0 makes skipEmptyStructedData pass the structure over.
         */
        public int AddrCount; // 总的参数个数
        /**
         * Stored as read from the device; nothing in this class uses it afterwards.
         */
        public int CurCount;  //当前数据个数
        public int CurWrIndex;  // 写指针
        /**
         * Stays null when the config has no software version id, because sub-step 4 is then never
         * sent.
         */
        public String SoftWareVersion; // 软件版本
        /**
         * Allocated with AddrCount entries only once the header is complete, one short per device
         * address.
         */
        public short[] Data;  // 实际结构体数据
        
        /**
         * Overwritten from the common read frame after every data reply of this structure.
         */
        public int ByteCountPerAddr;    // 每个地址字节数
    }
    
    
    // 结构体数据导出参数
    private StructedDataExportFunction mStructedDataExportFun;
    // 当前连接设备对应的配置信息
    private Config mConfig;
    
    // 附加信息，根据mStructedDataExportFun中返回的引用参数列表，依次逐个加入列表
    private ArrayList<String> mAdditionalInformation = null;
    // 结构体数据列表， 根据mStructedDataExportFun中返回的结构体数据配置列表，依次加入列表
    private ArrayList<StructedData> mStructedDataList = null;
    
    // 当前阶段， 初始为ADDITIONAL_INFORMATION，表示当前正在读取引用参数
    private ExportStep mExportStep = null;
    
    // 读取额外信息，mStructedDataExportFun对象中返回了引用参数列表，此时用于表示当前读取的是引用参数列表中的第几个参数
    private int mAdditionalInformationReadIndex;
    
    // 读取结构体信息，mStructedDataExportFun对象中返回了结构体初始配置的列表，此时用于表示当前读取的是哪个结构体数据
    private int mStructedDataReadIndex;
    
    // 用于读取结构体数据支持字段
    private int mStructedDataParseSupportDataReadIndex;
    
    /**
     * Entries of Data already filled for the current structure; also the offset added to StartAddr
     * for the next chunk.
     */
    private int mHasReadAddrCount;
    /**
     * Counts sends of the current request; cleared after each good reply so the next request
     * starts with full attempts.
     */
    private int mRetryTimes;
    
    // 当前这参与收发的参数的临时对象
    private Param mTempParam;
    
    // FC03读取帧， 用于读取附加的额外信息和结构体的支持数据
    private FC03ModbusFrame mFC03Frame;
    // 公共数据读取帧， 用于读取结构体的实际数据
    private CommonDataReadModbusFrame mCommonDataReadFrame;
    
    /**
     * Starts at 100 as a placeholder; calulateTotalProgressValue replaces it with the total chunk
     * count when phase three begins.
     */
    private int mTotalProgressValue;
    
    /**
     * Incremented once per successful data chunk, so it only moves in phase three.
     */
    private int mCurrentProgressValue;
    
    /**
     * Set by cancel and consumed by the next completion callback, not at the time cancel is
     * called.
     */
    private boolean mIsRequestCancel;
    
    private Object mTag;
    /**
     * Distinguishes a tag explicitly set to null from no tag at all.
     */
    private boolean mHasTag;

    /**
     * A reply with successed false is a transport failure; below the retry limit no state changes,
     * so the next getSendData rebuilds the same request. A successful frame carrying a non-success
     * errorCode ends the export through setSuccess with that code, keeping whatever was collected.
     */
    private OnCompleteListener mOnCompleteListener = new OnCompleteListener()
    {
        @Override
        public void OnComplete(ModbusFrame frame, boolean successed, int errorCode, int failureReason)
        {
            // Ignores callbacks arriving after the export has already finished.
            if (isDone())
            {
                return;
            }
            
            // The flag is cleared before failing with FAILURE_CANCELED so a later reset starts
            // from a clear state.
            if (mIsRequestCancel)
            {
                mIsRequestCancel = false;
                setFailure(FAILURE_CANCELED);
                return;
            }
            
            if (mExportStep == ExportStep.ADDITIONAL_INFORMATION)
            {
                // 正在读取额外信息
                if (successed)
                {
                    if (errorCode == ERROR_SUCCESS)
                    {
                        // 读取成功
                        mAdditionalInformation.add(mTempParam.getDisplayStr(mFC03Frame.getData(), 0));
                        // One reference parameter is consumed per good reply, in list order, so
                        // mAdditionalInformation lines up with getRefParamList.
                        ++mAdditionalInformationReadIndex;
                        
                        // Appending the first record here keeps the list index aligned with
                        // mStructedDataReadIndex when phase two starts.
                        if (mAdditionalInformationReadIndex >= mStructedDataExportFun.getRefParamList().size())
                        {
                            // 已经读取完参数，进入下一阶段， 读取结构体信息。
                            mExportStep = ExportStep.STRUECTED_DATA_PARSE_SUPPORT_DATA;
                            // 重置结构体数据索引
                            mStructedDataReadIndex = 0;
                            // 重置结构体数据读取索引
                            mStructedDataParseSupportDataReadIndex = 0;
                            mStructedDataList.add(new StructedData());
                        }
                        
                        mRetryTimes = 0;
                    }
                    else
                    {
                        // 读取异常, 结束
                        setSuccess(errorCode);
                    }
                }
                else
                {
                    // mRetryTimes was already incremented when the request was sent; for example,
                    // after the third failed send it equals 3 and the failure reason is reported.
                    if (mRetryTimes >= MAX_RETRY_TIMES) 
                    {
                        setFailure(failureReason);
                    }
                }
            }
            else if (mExportStep == ExportStep.STRUECTED_DATA_PARSE_SUPPORT_DATA)
            {
                if (successed)
                {
                    if (errorCode == ERROR_SUCCESS)
                    {   
                        // 读取成功
                        // 当前需要读取数据解析支持的结构体的配置
                        StructedDataConfig structedDataConfig = 
                            mStructedDataExportFun.getStructDataConfigList().get(mStructedDataReadIndex);
                        // 当前需要读取数据解析支持的结构体
                        StructedData structedData = mStructedDataList.get(mStructedDataReadIndex);
                        // 第几步数据解析支持数据
                        if (mStructedDataParseSupportDataReadIndex == 0)
                        {
                        	// 读取起始地址
                            structedData.StartAddr = mTempParam.getDisplayValue(mFC03Frame.getData(), 0).longValue();
                            // Sub-steps run 0 start address, 1 address count, 2 current count, 3
                            // write index, 4 optional software version, matching getSendData;
                            // mTempParam chosen there decodes each reply here.
                            ++mStructedDataParseSupportDataReadIndex;
                        }
                        else if (mStructedDataParseSupportDataReadIndex == 1)
                        {
                        	// 读取总的地址个数
                            structedData.AddrCount = Math.max(0, mTempParam.getDisplayValue(mFC03Frame.getData(), 0).intValue());
                            ++mStructedDataParseSupportDataReadIndex;
                        }
                        else if (mStructedDataParseSupportDataReadIndex == 2)
                        {
                        	// 读取当前的地址个数
                            structedData.CurCount = mTempParam.getDisplayValue(mFC03Frame.getData(), 0).intValue();
                            ++mStructedDataParseSupportDataReadIndex;
                        }
                        else if (mStructedDataParseSupportDataReadIndex == 3)
                        {
                        	// 读取写指针的位置
                            structedData.CurWrIndex = mTempParam.getDisplayValue(mFC03Frame.getData(), 0).intValue();
                            
                            // Without a software version id the structure's header ends at
                            // sub-step 3; otherwise sub-step 4 follows before moving on.
                            if(structedDataConfig.getSoftVersionModbusId() == null)
                            {
                            	// 设置实际数据的大小
                                structedData.Data = new short[structedData.AddrCount];
                                
                            	// 继续下一个数据的读取
                                ++mStructedDataReadIndex;
                                // After the last config's header, phase three begins at the first
                                // structure with progress recalculated.
                                if (mStructedDataReadIndex >= mStructedDataExportFun.getStructDataConfigList().size())
                                {
                                    // 已经读取完参数，进入下一阶段， 读取结构体数据。
                                    mStructedDataReadIndex = 0;
                                    // Must be zero before the first chunk, since it is both the
                                    // fill index into Data and the address offset.
                                    mHasReadAddrCount = 0;
                                    mExportStep = ExportStep.STRUECTED_DATA;
                                    // 计算总进度
                                    calulateTotalProgressValue();
                                    // May end the export at once when every AddrCount is 0, or
                                    // move the index past leading empty structures.
                                    skipEmptyStructedData();
                                }
                                else
                                {
                                    // 重置结构体数据读取索引
                                    mStructedDataParseSupportDataReadIndex = 0;
                                    // A new record is appended for the next config, keeping list
                                    // size equal to the count of configs reached.
                                    mStructedDataList.add(new StructedData());
                                }
                            }
                            else
                            {
                                ++mStructedDataParseSupportDataReadIndex;
                            }
                        }
                        else if (mStructedDataParseSupportDataReadIndex == 4)
                        {
                        	// 读取软件版本
                            structedData.SoftWareVersion = mTempParam.getDisplayStr(mFC03Frame.getData(), 0);
                            // 设置实际数据的大小
                            structedData.Data = new short[structedData.AddrCount];

                            // 继续下一个数据的读取
                            ++mStructedDataReadIndex;
                            // Same transition as the path without a software version, taken after
                            // the version string is stored.
                            if (mStructedDataReadIndex >= mStructedDataExportFun.getStructDataConfigList().size())
                            {
                                // 已经读取完参数，进入下一阶段， 读取结构体数据。
                                mStructedDataReadIndex = 0;
                                mHasReadAddrCount = 0;
                                mExportStep = ExportStep.STRUECTED_DATA;
                                // 计算总进度
                                calulateTotalProgressValue();
                                skipEmptyStructedData();
                            }
                            else
                            {
                                // 重置结构体数据读取索引
                                mStructedDataParseSupportDataReadIndex = 0;
                                mStructedDataList.add(new StructedData());
                            }
                        }
                        
                        
                        // Any good reply in this phase resets the attempt count, including
                        // sub-steps that only store a value.
                        mRetryTimes = 0;
                    }
                    else
                    {
                        // 读取异常, 结束
                        setSuccess(errorCode);
                    }
                }
                else
                {
                    if (mRetryTimes >= MAX_RETRY_TIMES) {
                        setFailure(failureReason);
                    }
                }
                
            }
            else if (mExportStep == ExportStep.STRUECTED_DATA)
            {
                if (successed)
                {
                    if (errorCode == ERROR_SUCCESS)
                    {
                        // 读取成功
                        ++mCurrentProgressValue;
                        // 当前需要读取的结构体数据
                        StructedData structedData = mStructedDataList.get(mStructedDataReadIndex);
                        
                        // Values are copied one per address until AddrCount is reached and any
                        // surplus is dropped. Example: AddrCount 100 with 64 already read, the
                        // reply of 36 fills Data[64..99].
                        short[] readedData = mCommonDataReadFrame.getData();
                        // i advances only in the copy branch, and the else branch breaks, so the
                        // loop always terminates.
                        for (int i = 0; i < readedData.length;)
                        {
                            if (mHasReadAddrCount < structedData.AddrCount)
                            {
                                structedData.Data[mHasReadAddrCount++] = readedData[i++];
                            }
                            else
                            {
                                // 结束退出
                                break;
                            }
                        }
                        
                        structedData.ByteCountPerAddr = mCommonDataReadFrame.getByteCountPerAddr();
                        
                        // A structure is complete only when every address is filled; otherwise the
                        // index stays and the next send requests the following chunk.
                        if (mHasReadAddrCount >= structedData.AddrCount)
                        {
                            // 当前结构体数据已经读取完成
                            ++mStructedDataReadIndex;
                            
                            // All configs have been read, including skipped empty ones, so the
                            // whole export succeeded.
                            if (mStructedDataReadIndex >= mStructedDataExportFun.getStructDataConfigList().size())
                            {
                                // 已经读取完全部结构体数据，结束
                                setSuccess(ERROR_SUCCESS);
                            }
                            else
                            {
                                mHasReadAddrCount = 0;
                                // The list is full at this point, so skipping uses the same bounds
                                // as the config list.
                                skipEmptyStructedData();
                            }
                        }
                        
                        // Cleared so the next chunk starts with full attempts.
                        mRetryTimes = 0;
                    }
                    else
                    {
                        // 读取异常, 结束
                        setSuccess(errorCode);
                    }
                }
                else
                {
                    if (mRetryTimes >= MAX_RETRY_TIMES) {
                        setFailure(failureReason);
                    }
                }
            }
        }
    };
    
    /**
     * Both inner frames are built with mOnCompleteListener as their listener and with placeholder
     * payloads that setPayload replaces before every send; their 2000 and 3000 timeouts match
     * getSendTimeoutMills and getRecvTimeoutMills. config must supply comm support info for the
     * common read command address.
     */
    public StructedDataExportModbusFrame(StructedDataExportFunction structedDataExportFun, Config config, OnCompleteListener onCompleteListener, String requestTag)
    {
        super(onCompleteListener, requestTag);
        
        mStructedDataExportFun = structedDataExportFun;
        mConfig = config;
        // 初始化变量时，同时构造FC03读数据帧， 用于读取默认信息和结构体支持数据
        mExportStep = ExportStep.ADDITIONAL_INFORMATION;
        mAdditionalInformationReadIndex = 0;
        mStructedDataReadIndex = 0;
        mStructedDataParseSupportDataReadIndex = 0;
        mHasReadAddrCount = 0;
        mRetryTimes = 0;
        
        // 初始化变量
        mAdditionalInformation = new ArrayList<String>(structedDataExportFun.getRefParamList().size());
        // Capacities follow the config lists; records are only appended as phase two reaches each
        // config.
        mStructedDataList = new ArrayList<StructedData>(mStructedDataExportFun.getStructDataConfigList().size());
        
        // 用于读取结构体信息和读取额外参数
        mFC03Frame = new FC03ModbusFrame(0, 1, mOnCompleteListener, null, 
            2000, 3000);
        // 用于读取结构体实际数据
        mCommonDataReadFrame = new CommonDataReadModbusFrame(
            mConfig.getCommSupportInfo().getCommonDataReadCmdAddr(), 0xABCD, 
            STORAGE_TYPE_E2, 0L, 1, mOnCompleteListener, null, 
            2000, 3000);
        
        // 初始化进度记录
        mTotalProgressValue = 100;
        mCurrentProgressValue = 0;
        // 初始化请求取消变量
        mIsRequestCancel = false;
        // 初始化标签变量
        mTag = null;
        mHasTag = false;
    }
    
    public StructedDataExportFunction getStructedDataExportFunction()
    {
        return mStructedDataExportFun;
    }
    
    public Config getConfig()
    {
        return mConfig;
    }
    
    /**
     * Returns the live list rather than a copy; reset assigns a new list, so a reference taken
     * before reset keeps the old contents.
     */
    public List<String> getAdditionalInformation()
    {
        return mAdditionalInformation;
    }
    
    /**
     * Live list; read Data only after success, since it fills chunk by chunk during phase three.
     */
    public List<StructedData> getStructedDataList()
    {
        return mStructedDataList;
    }
    
    public Object getTag()
    {
        return mTag;
    }
    
    /**
     * Marks mHasTag even when tag is null.
     */
    public void setTag(Object tag)
    {
        mTag = tag;
        mHasTag = true;
    }
    
    public boolean getHasTag()
    {
        return mHasTag;
    }
    
    /**
     * Before phase three this is 0 over the placeholder 100, so 0. Example: 3 chunks in total with
     * 2 done gives 200.0 / 3 = 66.67, truncated to 66. A total of 0 gives NaN, whose intValue is
     * 0.
     */
    public int getProgressPercent()
    {
        Double d =  mCurrentProgressValue * 100.0 / mTotalProgressValue;
        return d.intValue();
    }
    
    /**
     * A structure whose address count is 0 has nothing to read and is passed over; when none is
     * left the export has succeeded.
     */
    private void skipEmptyStructedData()
    {
        // Bounded by the list size, so an empty list or an all-empty tail ends the loop.
        while (mStructedDataReadIndex < mStructedDataList.size()
            && mStructedDataList.get(mStructedDataReadIndex).AddrCount == 0)
        {
            ++mStructedDataReadIndex;
        }
        // Reaching the end means nothing is left to read, so the export finishes here without
        // another send.
        if (mStructedDataReadIndex >= mStructedDataList.size())
        {
            setSuccess(ERROR_SUCCESS);
        }
    }
    
    /**
     * Sums ceil(AddrCount / 64) over all structures, the number of phase three replies expected.
     * Example: counts 100, 128 and 0 give 2 + 2 + 0 = 4. The chunk size must match the 64 cap in
     * getSendData.
     */
    private void calulateTotalProgressValue()
    {
        int maxProgressValue = 0;
        // 每次最多读取64个地址
        for(StructedData sd : mStructedDataList)
        {
            maxProgressValue += (sd.AddrCount / 64);
            if((sd.AddrCount % 64) != 0)
            {
                ++maxProgressValue;
            }
        }
        
        mTotalProgressValue = maxProgressValue;
        mCurrentProgressValue = 0;
    }
    
    /**
     * Writes the next request for the current phase into sendBuf and returns its byte count, 0
     * once done. Each send increments mRetryTimes, and mTempParam or the payload set here decides
     * how the listener decodes the reply.
     */
    @Override
    public int getSendData(byte[] sendBuf)
    {
        int dataCount = 0;
        
        // 如果当前读取已经完成， 则直接返回0
        if (isDone())
        {
            return dataCount;
        }
        
        // With no reference parameters, phase two starts at once and its first record is appended,
        // as after the last parameter is read.
        if (mExportStep == ExportStep.ADDITIONAL_INFORMATION
            && mStructedDataExportFun.getRefParamList().isEmpty())
        {
            // 没有引用参数，直接进入下一阶段， 读取结构体信息。
            mExportStep = ExportStep.STRUECTED_DATA_PARSE_SUPPORT_DATA;
            mStructedDataReadIndex = 0;
            mStructedDataParseSupportDataReadIndex = 0;
            mStructedDataList.add(new StructedData());
        }
        
        if (mExportStep == ExportStep.ADDITIONAL_INFORMATION)
        {
            // 正在读取额外信息,  mFC03Frame已经是FC03读数据帧
            // 当前需要读取的参数
            mTempParam = mConfig.getParamConfig().get(mStructedDataExportFun.getRefParamList().get(mAdditionalInformationReadIndex));
            // mFC03Frame 重新设置起始地址和寄存器个数
            mFC03Frame.setPayload(mTempParam.getStartAddress(), mTempParam.getAddrLength());
            // 采用mFC03Frame进行读取。
            ++mRetryTimes;
            // The byte count comes from the FC03 frame after the payload is set to the parameter's
            // address and length.
            dataCount = mFC03Frame.getSendData(sendBuf);
        } 
        else if (mExportStep == ExportStep.STRUECTED_DATA_PARSE_SUPPORT_DATA)
        {
            // 当前需要读取数据解析支持的结构体的配置
            StructedDataConfig structedDataConfig = mStructedDataExportFun.getStructDataConfigList().get(mStructedDataReadIndex);
            
            // 读取数据解析支持的数据， 由于是基于modbus的FC03功能码读取， 可通过mFC03Frame，分不同步骤读取
            if (mStructedDataParseSupportDataReadIndex == 0)
            {
                // 使用StructedDataConfig的静态成员变量StructedDataConfig.PARAM_START_ADDR
                mTempParam = StructedDataConfig.PARAM_START_ADDR;
                // The start address spans two registers; sub-steps 1 to 3 read one register each
                // and sub-step 4 reads five.
                mFC03Frame.setPayload(structedDataConfig.getStartAddrModbusId(), 2);
                ++mRetryTimes;
                dataCount = mFC03Frame.getSendData(sendBuf);
            }
            else if (mStructedDataParseSupportDataReadIndex == 1)
            {
                mTempParam = StructedDataConfig.PARAM_OHTERS;
                // PARAM_OHTERS decodes the single-register counts for sub-steps 1 to 3 in the
                // listener.
                mFC03Frame.setPayload(structedDataConfig.getAddrCountModbusId(), 1);
                ++mRetryTimes;
                dataCount = mFC03Frame.getSendData(sendBuf);
            }
            else if (mStructedDataParseSupportDataReadIndex == 2)
            {
                mTempParam = StructedDataConfig.PARAM_OHTERS;
                mFC03Frame.setPayload(structedDataConfig.getDataCountModbusId(), 1);
                ++mRetryTimes;
                dataCount = mFC03Frame.getSendData(sendBuf);
            }
            else if (mStructedDataParseSupportDataReadIndex == 3)
            {
                mTempParam = StructedDataConfig.PARAM_OHTERS;
                mFC03Frame.setPayload(structedDataConfig.getWriteIndexModbusId(), 1);
                ++mRetryTimes;
                dataCount = mFC03Frame.getSendData(sendBuf);
            }
            else if (mStructedDataParseSupportDataReadIndex == 4)
            {
                mTempParam = StructedDataConfig.PARAM_SOFT_VERSION;
                // Reached only when the config has a software version id, since sub-step 3 skips
                // here otherwise.
                mFC03Frame.setPayload(structedDataConfig.getSoftVersionModbusId(), 5);
                ++mRetryTimes;
                dataCount = mFC03Frame.getSendData(sendBuf);
            }
        }
        else if (mExportStep == ExportStep.STRUECTED_DATA)
        {
            // 当前需要读取数据解析支持的结构体的配置
            StructedDataConfig structedDataConfig = mStructedDataExportFun.getStructDataConfigList().get(mStructedDataReadIndex);
            // 当前需要读取的结构体数据
            StructedData structedData = mStructedDataList.get(mStructedDataReadIndex);
            
            // 本次读取的地址数，最多64个
            int thisTimeReadAddrCount = structedData.AddrCount - mHasReadAddrCount;
            // Caps each chunk at 64 addresses. Example: AddrCount 100 requests 64, then the
            // remaining 36.
            thisTimeReadAddrCount = (thisTimeReadAddrCount > 64) ? 
                    64 : thisTimeReadAddrCount;
            
            // The address is StartAddr plus what is already filled. Example: StartAddr 5000 after
            // 64 read requests 36 from 5064.
            mCommonDataReadFrame.setPayload(structedDataConfig.getStorageType().equalsIgnoreCase("e2")?STORAGE_TYPE_E2:1,
                    structedData.StartAddr + mHasReadAddrCount, thisTimeReadAddrCount);
            ++mRetryTimes;
            // The byte count comes from the common read frame, built from the storage type,
            // address and count just set.
            dataCount = mCommonDataReadFrame.getSendData(sendBuf);
        }
        
        return dataCount;
    }

    /**
     * Parsing is delegated to the inner frame of the current phase, the same frame that built the
     * last request.
     */
    @Override
    public int identifyRecvData(byte[] recvBuf, int length)
    {
        int identifyStatus = IDENTIFY_RECVDATA_NOP;
        
        // 如果当前读取已经完成， 则直接返回0
        if (isDone())
        {
            return identifyStatus;
        }
        
        if (mExportStep == ExportStep.ADDITIONAL_INFORMATION)
        {
            // 正在读取额外信息， 采用mFC03Frame进行读取。
            identifyStatus = mFC03Frame.identifyRecvData(recvBuf, length);
        }
        else if (mExportStep == ExportStep.STRUECTED_DATA_PARSE_SUPPORT_DATA)
        {
            identifyStatus = mFC03Frame.identifyRecvData(recvBuf, length);
        }
        else if (mExportStep == ExportStep.STRUECTED_DATA)
        {
            identifyStatus = mCommonDataReadFrame.identifyRecvData(recvBuf, length);
        }
        
        return identifyStatus;
    }
    
    @Override
    public int getSendTimeoutMills()
    {
        // Matches the send timeout given to both inner frames.
        return 2000;
    }
    
    @Override
    public int getRecvTimeoutMills()
    {
        // Matches the receive timeout given to both inner frames.
        return 3000;
    }
    
    /**
     * Communication errors go to the inner frame of the current phase; errors after completion are
     * ignored.
     */
    @Override
    public void setCommError(int errorCode)
    {
        // 如果当前读取已经完成， 则直接返回
        if (isDone())
        {
            return;
        }
        
        if (mExportStep == ExportStep.ADDITIONAL_INFORMATION)
        {
            // 重试， 采用mFC03Frame进行读取。
            mFC03Frame.setCommError(errorCode);

        }
        else if (mExportStep == ExportStep.STRUECTED_DATA_PARSE_SUPPORT_DATA)
        {
            mFC03Frame.setCommError(errorCode);
        }
        else if (mExportStep == ExportStep.STRUECTED_DATA)
        {
            mCommonDataReadFrame.setCommError(errorCode);
        }
    }
    
    /**
     * Restores the initial phase, indices, counters, progress, cancel flag and tag, and assigns
     * new result lists; the export function, config and inner frames are kept.
     */
    @Override
    public void reset()
    {
        super.reset();
        
        mExportStep = ExportStep.ADDITIONAL_INFORMATION;
        mAdditionalInformationReadIndex = 0;
        mStructedDataReadIndex = 0;
        mStructedDataParseSupportDataReadIndex = 0;
        mHasReadAddrCount = 0;
        mRetryTimes = 0;
        
        // 清空 mAdditionalInformation
        mAdditionalInformation = new ArrayList<String>(mStructedDataExportFun.getRefParamList().size());
        // 清空 mStructedDataList
        mStructedDataList = new ArrayList<StructedData>(mStructedDataExportFun.getStructDataConfigList().size());
        
        // 初始化进度记录
        mTotalProgressValue = 100;
        // Progress returns to 0 over the placeholder 100 until phase three recalculates it.
        mCurrentProgressValue = 0;
        
        // 初始化请求取消变量
        mIsRequestCancel = false;
        
        // 初始化标签变量
        mTag = null;
        mHasTag = false;
    }
    
    // 需要保持执行
    @Override
    public boolean isHoldExecute()
    {
        return true;
    }
    
    // 取消请求
    public void cancel()
    {
        // Only raises the flag and has no effect once done; the listener applies it at the next
        // completion callback.
        if (!isDone())
        {
            if (!mIsRequestCancel)
            {
                mIsRequestCancel = true;
            }
        }
    }
}
