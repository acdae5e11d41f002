/*
 * Decodes a block of registers holding a sampled curve. A five-register header gives the sample
 * interval in minutes, the maximum and current point counts, and a packed time of the first
 * sample, followed by one register per point. setData parses the block into the fields read by the
 * getters, while the generic display and write methods all return null. mVersion grows on every
 * setData call, successful or not, so callers can compare it to see that new data arrived.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.Calendar;

public class PowerCurveParam extends Param
{
	private int mAddressLen;
	private float mMufactor;
	private boolean mIsUnsigned;
	
	private int mVersion;
	
	private int mSampleIntervalMinutes;
	private int mSamplePointMaxCount;
	
	private int mSamplePointCurCount;
	private Calendar mFirstSamplePointDateTime;
	
	private float[] mSampleDatas;

	public int getSampleIntervalMinutes() 
	{
		return mSampleIntervalMinutes;
	}

	public int getSamplePointMaxCount() 
	{
		return mSamplePointMaxCount;
	}

	public int getSamplePointCurCount() 
	{
		return mSamplePointCurCount;
	}

	public Calendar getFirstSamplePointDateTime() 
	{
		return mFirstSamplePointDateTime;
	}

	public float[] getSampleDatas() 
	{
		return mSampleDatas;
	}
	
	public int getVersion()
	{
		return mVersion;
	}
	
	/**
	 * addressLen must exceed 5 to leave room for the five header registers, and the factor must be
	 * positive.
	 */
	public PowerCurveParam(String id, int startAddress, String nameResName, String descriptionResName, int addressLen, boolean isUnsigned, float mufactor)
	{
		super(id, startAddress, nameResName, descriptionResName);
		
		if(addressLen < 1 || (addressLen + startAddress) > 65535)
			throw new IllegalArgumentException("addressLen or startAddress is invalid");
		
		if(mufactor <=0)
			throw new IllegalArgumentException("mufactor is null");
		
		if(addressLen <= 5)
			throw new IllegalArgumentException("addressLen less than 5");
		
		mAddressLen = addressLen;
		mMufactor = mufactor;
		mIsUnsigned = isUnsigned;
		mVersion = 0;
	}
	
	@Override
	public int getAddrLength() 
	{
		return mAddressLen;
	}

	@Override
	public String getDisplayStr(short[] data, int offSet) 
	{
		return null;
	}

	@Override
	public String getDisplayStr() 
	{
		return null;
	}

	@Override
	public Double getDisplayValue(short[] data, int offSet) 
	{
		return null;
	}

	@Override
	public Double getDisplayValue() 
	{
		return null;
	}

	@Override
	public short[] getWriteData(String str) 
	{
		return null;
	}

	@Override
	public String getParamType()
	{
		return this.getClass().getSimpleName();
	}
	
	@Override
	public boolean setData(short[] data, int offSet)
	{
		// Counted before any check, so even a failed call changes the version.
		mVersion++;
		
		int addrLength = this.getAddrLength();
		
		if(data == null || (offSet + addrLength) > data.length)
		{
			// A short buffer clears the current count but leaves the older samples and time in
			// place.
			mSamplePointCurCount = 0;
			
			return false;
		}
		else
		{
			// Header registers are read as unsigned 16-bit values.
			mSampleIntervalMinutes = data[offSet] & 0xffff;
			mSamplePointMaxCount = data[offSet + 1] & 0xffff;
			mSamplePointCurCount = data[offSet + 2] & 0xffff;
			
			// The span must hold the five header registers plus every possible point; e.g. a
			// maximum count of 20 needs at least 25 registers. The header fields stay updated even
			// when this check fails.
			if(addrLength < 5 + mSamplePointMaxCount)
				return false;
			
			// With no current points the call returns false without touching the time or samples.
			if(mSamplePointCurCount > 0)
			{
				// Packed date: year(6) month(4) day(5) hour(5) minute(6) second(6)
				int tempDateTime = (data[offSet + 3] & 0xffff) << 16 | (data[offSet + 4] & 0xffff);
				
				// The unsigned shift keeps the six-bit year field non-negative before 2000 is
				// added.
				int year = ((0xfc000000 & tempDateTime) >>> 26) + 2000;
				
				int month = (int) (((long)0x03c00000 & tempDateTime) >>> 22);
				
				int day = (int) (((long)0x003e0000 & tempDateTime) >>> 17);
				
				int hour = (int) (((long)0x0001f000 & tempDateTime) >>> 12);
				
				int minute = (int) (((long)0x00000fc0 & tempDateTime) >>> 6);
				
				int second = (int) ((long)0x0000003f & tempDateTime);
				
				Calendar calendar = Calendar.getInstance();
				
				try
				{
					// Calendar months are zero-based, hence month - 1.
					calendar.set(year, month - 1, day, hour, minute, second);
				}
				catch(Throwable e)
				{
					calendar.set(2000, 0, 1, 0, 0, 0);
				}
				
				mFirstSamplePointDateTime = calendar;
				
				// The array is reused when its size matches, so an array returned by
				// getSampleDatas changes in place on later calls.
				if(mSampleDatas == null || mSampleDatas.length != mSamplePointMaxCount)
					mSampleDatas = new float[mSamplePointMaxCount];
				
				for(int i = 0; i < mSamplePointMaxCount; i++)
				{
					// Points beyond the current count are zeroed; if the current count exceeds the
					// maximum, only the maximum number of points is read.
					if(i < mSamplePointCurCount)
					{
						// Unsigned reads 0xFFFF as 65535 × factor, while signed reads it as -1 ×
						// factor.
						if(mIsUnsigned)
							mSampleDatas[i] = (data[offSet + 5 + i] & 0xffff) * mMufactor;
						else
							mSampleDatas[i] = data[offSet + 5 + i] * mMufactor;
					}
					else
						mSampleDatas[i] = 0;
				}
				
				return true;
			}
			else
				return false;
		}
	}

}
