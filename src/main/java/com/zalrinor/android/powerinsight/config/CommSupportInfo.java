/*
 * Holds a device's fixed communication limits and register addresses. These are the largest number
 * of registers a single write may cover and the addresses used for the password check and for the
 * common and energy data read commands. The constructor range-checks all four values before
 * storing them, and no setters exist, so they cannot change afterwards.
 */
package com.zalrinor.android.powerinsight.config;

public class CommSupportInfo {
	private int mMaxOnceWriteAddrCount;
	private int mPassworkCheckAddr;
	private int mCommonDataReadCmdAddr;
	private int mEnergyDataReadCmdAddr;
	
	public int getMaxOnceWriteAddrCount() {
		return mMaxOnceWriteAddrCount;
	}
	public int getPassworkCheckAddr() {
		return mPassworkCheckAddr;
	}

	public int getCommonDataReadCmdAddr() {
		return mCommonDataReadCmdAddr;
	}
	
	public int getEnergyDataReadCmdAddr() {
		return mEnergyDataReadCmdAddr;
	}
	
	public CommSupportInfo(int maxOnceWriteAddrCount, int passworkCheckAddr,
			int commonDataReadCmdAddr, int energyDataReadCmdAddr) {
		super();
		//maxOnceWriteAddrCount 最大为0x7b (123)
		if(maxOnceWriteAddrCount < 1 || maxOnceWriteAddrCount > 123|| passworkCheckAddr < 0 || passworkCheckAddr > 65533 ||
			commonDataReadCmdAddr < 0 || commonDataReadCmdAddr > 65531 || 
			energyDataReadCmdAddr < 0 || energyDataReadCmdAddr > 65533	){
			throw new IllegalArgumentException("maxOnceWriteCount or maxOnceWriteCount or commonDataReadAddr or energyDataReadCmdAddr invalid");
		};
		mMaxOnceWriteAddrCount = maxOnceWriteAddrCount;
		mPassworkCheckAddr = passworkCheckAddr;
		mCommonDataReadCmdAddr = commonDataReadCmdAddr;
		mEnergyDataReadCmdAddr = energyDataReadCmdAddr;
	}

	
}
