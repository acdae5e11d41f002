/*
 * Reads one ModbusBlock with FC03 and is run repeatedly. A block longer than 96 registers is split
 * into child FC03ModbusFrames of at most 96 registers, each given the parent's data array and its
 * offset into it. Send, receive and error calls go to the child at mExecFrameIndex. The private
 * listener steps to the next child on ERROR_SUCCESS and finishes the parent after the last child
 * or on any error. setSuccess and setFailure stamp mLastReadTimeMills, which isNeedExec and
 * getExecWaitTimeoutMills compare with getPeriodMills to decide when the next read is due.
 */
package com.zalrinor.android.powerinsight.device.comm;

import com.zalrinor.android.powerinsight.config.ModbusBlock;

import java.util.ArrayList;

/** 
 * 读取连续地址方式获得Modbus接收缓冲区定长数据 
 * 注：该数据包按周期重复读取，超过96个寄存器时分包读取
 * FC Code：FC03 
 * 
 */
public class PeriodExecFC03ModbusFrame extends FC03ModbusFrame {
	// 单次读取的最大寄存器数量，实际96*2 = 192
	private final static int ONCE_READ_ADDR_MAX_COUNT = 96;
	// 前台读取
	public final static int READ_MODE_FOREGROUND = 1;
	// 后台读取
	public final static int READ_MODE_BACKGROUND = 0;
	
	private ModbusBlock mModbusBlock;	// 读取的地址块
	private int mReadMode;				// 读取模式
	private int mExecFrameIndex;		// 执行的请求数据包索引
	/**
	 * 0 means never read, which isNeedExec treats as due at once.
	 */
	private long mLastReadTimeMills = 0;// 上一次取值的时间 
	private ArrayList<FC03ModbusFrame> mWaitExecFrameList;	// 分包请求的合集（数据包由该类管理）
	
	/**
	 * This is a separate field from the listener passed to super, and only this one is registered
	 * on the children.
	 */
	private OnCompleteListener mOnCompleteListener = new OnCompleteListener() 
	{
		public void OnComplete(ModbusFrame modbusFrame, boolean isSuccess, int errorCode, int failureReason) 
		{
			if(isSuccess)
			{
				if(errorCode == ModbusFrame.ERROR_SUCCESS)
				{
					mExecFrameIndex ++;
					if(mExecFrameIndex >= mWaitExecFrameList.size())
						setSuccess(ERROR_SUCCESS);
				}
				else
					setSuccess(errorCode);
			}
			else 
				setFailure(failureReason);
		}
	};
	
	public PeriodExecFC03ModbusFrame(ModbusBlock modbusBlock, OnCompleteListener onCompleteListener, 
			int sendTimeoutMills, int recvTimeoutMills) 
	{
		super(modbusBlock.getStartAddress(), modbusBlock.getAddressLength(), onCompleteListener, 
				null, sendTimeoutMills, recvTimeoutMills);
		mModbusBlock = modbusBlock;
		mReadMode = READ_MODE_BACKGROUND;
		mExecFrameIndex = 0;
		
		int totalAddrCount = modbusBlock.getAddressLength();
		// Ceiling division: 200 registers give 2 full frames plus a remainder of 8, so there are 3
		// frames at offsets 0, 96 and 192; a length of 0 gives no frames.
		int waitFrameCount = totalAddrCount / ONCE_READ_ADDR_MAX_COUNT;
		if(totalAddrCount % ONCE_READ_ADDR_MAX_COUNT != 0)
			waitFrameCount ++;
		mWaitExecFrameList = new ArrayList<FC03ModbusFrame>(waitFrameCount);
		
		/*
		 * 注意：这里数据统一分配空间，分配给每个FC03ModbusFrame数据包对应的位置
		 */
		short[] data = getData();		
		FC03ModbusFrame frame = null;

		int hasAddAddrCont = 0;
		int curReadAddrCount = 0;
		while(hasAddAddrCont < totalAddrCount) 
		{
			if((totalAddrCount - hasAddAddrCont) >= ONCE_READ_ADDR_MAX_COUNT)
				curReadAddrCount = ONCE_READ_ADDR_MAX_COUNT;
			else
				curReadAddrCount = totalAddrCount - hasAddAddrCont;
			
			frame = new FC03ModbusFrame(modbusBlock.getStartAddress() + hasAddAddrCont, curReadAddrCount, mOnCompleteListener, 
					null, 0, 0, data, hasAddAddrCont);
			mWaitExecFrameList.add(frame);
			hasAddAddrCont += curReadAddrCount;
		}
	}
	
	
	public int getSendData(byte[] sendBuf) 
	{
		if(!isDone() && mExecFrameIndex < mWaitExecFrameList.size())
			return mWaitExecFrameList.get(mExecFrameIndex).getSendData(sendBuf);
		
		return 0;
	}

	public int identifyRecvData(byte[] recvBuf, int recvDataLen) 
	{
		if(!isDone() && mExecFrameIndex < mWaitExecFrameList.size())
		{
			return mWaitExecFrameList.get(mExecFrameIndex).identifyRecvData(recvBuf, recvDataLen);
		}
		
		return IDENTIFY_RECVDATA_NOP;
	}
	
	public void reset() 
	{
		super.reset();
		mExecFrameIndex = 0;
		for(FC03ModbusFrame frame: mWaitExecFrameList)
			frame.reset();
	}
	
	public void setCommError(int commError) 
	{
		if(!isDone() && mExecFrameIndex < mWaitExecFrameList.size())
			mWaitExecFrameList.get(mExecFrameIndex).setCommError(commError);
	}

	public ModbusBlock getModbusBlock() {
		return mModbusBlock;
	}
	
	@Override
	public void setSuccess(int errorCode) {
		super.setSuccess(errorCode);
		// This also runs when the listener finishes the last child, because that call dispatches
		// to this override.
		mLastReadTimeMills = System.currentTimeMillis();
	}
    
	@Override
	public void setFailure(int failureReason) {
		super.setFailure(failureReason);
		// Back-dating by one period makes the block due again at once: with a 10 s period, a
		// failure at time t leaves an offset of exactly 10 s, which is not below the period.
		mLastReadTimeMills = System.currentTimeMillis() - getPeriodMills();
	}

	/**
	 * 获取读取周期（有固定周期时返回固定周期，否则前台读取返回2s，后台读取返回10s）
	 * @return 读取周期（单位ms）
	 */
	public long getPeriodMills() {
		// A positive fixed period wins over the mode, e.g. 5 s gives 5000 ms in both modes; any
		// mode value other than READ_MODE_FOREGROUND falls to the 10 s background default.
		if(mReadMode == READ_MODE_FOREGROUND)
			return (mModbusBlock.getReadPeriodSeconds() > 0 ? mModbusBlock.getReadPeriodSeconds() * 1000 : 2 * 1000);
		else
			return (mModbusBlock.getReadPeriodSeconds() > 0 ? mModbusBlock.getReadPeriodSeconds() * 1000 : 10 * 1000);
	}

	/**
	 * 是否拥有固定的读取周期
	 * @return 返回true：拥有固定的读取周期；false：为没有固定的读取周期（前台和后台）
	 */
	public boolean hasFixedReadPeriod() {
		return (mModbusBlock.getReadPeriodSeconds() > 0 ? true : false);
	}

	/**
	 * 获得读取模式
	 */
	public int getReadMode() {
		return mReadMode;
	}

	/**
	 * 设置读取模式
	 * @param readMode the readMode to set
	 */
	public void setReadMode(int readMode) {
		mReadMode = readMode;
	}
	
	/**
	 * 是否该执行读取事件
	 * @param nowtime 当前时间
	 * @return 是否需要执行
	 */
	public boolean isNeedExec(long nowtime)
	{
		boolean isNeedExec = true;
		if(mLastReadTimeMills != 0)
		{
			// If the clock has moved back, the stamp is pulled to now, so the wait is one period
			// instead of growing by the size of the jump.
			if(mLastReadTimeMills > nowtime) 
				mLastReadTimeMills = nowtime;
			
			long timeOffset =  nowtime - mLastReadTimeMills;
			if(timeOffset < getPeriodMills())
				isNeedExec = false;
		}

		return isNeedExec;
	}
	
	/**
	 * 获取基于当前时间的过期时间
	 * @param nowTime 当前时间
	 * @return 过期时间
	 */
	public long getExecWaitTimeoutMills(long nowTime) 
	{
		long execWaitMills = 0;
		if(mLastReadTimeMills != 0) 
			execWaitMills = nowTime - mLastReadTimeMills - getPeriodMills();
		else
			execWaitMills = nowTime;
		
		return execWaitMills;	
	}
}
