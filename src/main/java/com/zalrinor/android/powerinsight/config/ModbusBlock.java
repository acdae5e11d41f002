/*
 * Describes an inclusive range of 16-bit register addresses read every given number of seconds,
 * together with the ids of parameters whose data lies in it. The public constructor validates the
 * range, and addRelatedParam fills the list without duplicates. Parcelable lets a block be passed
 * between Android components. writeToParcel and the private Parcel constructor must handle the
 * fields in the same order.
 */
package com.zalrinor.android.powerinsight.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ModbusBlock implements Parcelable
{
	public static final Parcelable.Creator<ModbusBlock> CREATOR = new Parcelable.Creator<ModbusBlock>() 
	{
		@Override
		public ModbusBlock createFromParcel(Parcel source) 
		{
			return new ModbusBlock(source);
		}
	
		@Override
		public ModbusBlock[] newArray(int size) 
		{
			return new ModbusBlock[size];
		}
	};
	
	private String mId;
	private int mStartAddress;
	private int mEndAddress;
	private int mReadPeriodSeconds;
	private ArrayList<String> mRelatedParamList;	

	public String getId() 
	{
		return mId;
	}
	
	public int getStartAddress() 
	{
		return mStartAddress;
	}

	public int getEndAddress() 
	{
		return mEndAddress;
	}
	
	/**
	 * Both ends count: start 100 and end 109 give 10.
	 */
	public int getAddressLength()
	{
		return mEndAddress - mStartAddress + 1;
	}
	
	public int getReadPeriodSeconds() 
	{
		return mReadPeriodSeconds;
	}

	/**
	 * Both addresses must lie in 0..65535, with the end not below the start; the read period is
	 * not checked.
	 */
	public ModbusBlock(String id, int startAddress, int endAddress, int readPeriodSeconds)
	{
		if(id == null || id.isEmpty() || startAddress < 0 || startAddress > 65535 || endAddress < 0 || endAddress > 65535 || endAddress < startAddress)
			throw new IllegalArgumentException("id or startAddress or endAddress is invalid");
		
		mId = id;
		mStartAddress = startAddress;
		mEndAddress = endAddress;
		mReadPeriodSeconds = readPeriodSeconds;
		mRelatedParamList = new ArrayList<String>();
	}
	
	/**
	 * Returns the list itself, so changes made by callers affect the block.
	 */
	public ArrayList<String> getRelatedParamList()
	{
		return mRelatedParamList;
	}
	
	void addRelatedParam(String paramId)
	{
		if(paramId == null || paramId.isEmpty())
			throw new IllegalArgumentException("paramId is null or empty");
		
		// A duplicate id throws an exception instead of being ignored.
		if(mRelatedParamList.contains(paramId))
			throw new IllegalArgumentException("paramId already in mRelatedParamList");
		
		mRelatedParamList.add(paramId);
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(mId);
		dest.writeInt(mStartAddress);
		dest.writeInt(mEndAddress);
		dest.writeInt(mReadPeriodSeconds);
		dest.writeStringList(mRelatedParamList);
	}
	
	/**
	 * Reads fields in the order writeToParcel wrote them; the constructor checks are not repeated
	 * here.
	 */
	private ModbusBlock(Parcel in)
	{
		mId = in.readString();
		mStartAddress = in.readInt();
		mEndAddress = in.readInt();
		mReadPeriodSeconds = in.readInt();
		mRelatedParamList = in.createStringArrayList();
	}
}
