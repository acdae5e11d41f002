/*
 * Base for a device parameter mapped to a run of 16-bit registers from a start address. Subclasses
 * fix how many registers they span and how raw data becomes display text, a number, or register
 * data to write. setData copies the parameter's registers out of a larger read buffer into
 * mOriginData, which the no-argument display methods of subclasses decode. An optional validation
 * rule screens values before they are written.
 */
package com.zalrinor.android.powerinsight.config;

public abstract class Param 
{
	private String mId;
	private int mStartAddress;
	private String mNameResName;
	private String mUnitResName;
	private String mDescriptionResName;
	private IValidationRule mValidationRule;
	
	/**
	 * Raw registers from the last successful setData; null before the first one.
	 */
	protected short[] mOriginData;
	
	private String mTag;
	
	public final static int INPUT_TYPE_NONE = 0;
	public final static int INPUT_TYPE_DECIMAL = 1;
	public final static int INPUT_TYPE_ASCIISTRING = 2;
	public final static int INPUT_TYPE_UNICODESTRING = 3;
	public final static int INPUT_TYPE_HEX = 4;
	public final static int INPUT_TYPE_PASSWORD = 5;
	
	public void setTag(String tag)
	{
		mTag = tag;
	}
	
	public String getTag()
	{
		return mTag;
	}
	
	public short[] getOriginData()
	{
		return mOriginData;
	}

	public String getId() 
	{
		return mId;
	}
	
	public String getNameResName() 
	{
		return mNameResName;
	}

	public int getStartAddress() 
	{
		return mStartAddress;
	}

	public String getUnitResName() 
	{
		return mUnitResName;
	}
	
	void setUnitResName(String unitResName)
	{
		mUnitResName = unitResName;
	}
	
	public String getDescriptionResName() 
	{
		return mDescriptionResName;
	}

	public IValidationRule getValidationRule()
	{
		return mValidationRule;
	}
	
	void setValidationRule(IValidationRule rule)
	{
		mValidationRule = rule;
	}
	
	public abstract int getAddrLength();
	public abstract String getDisplayStr();
	public abstract Double getDisplayValue();
	public abstract String getDisplayStr(short[] data, int offSet);
	public abstract Double getDisplayValue(short[] data, int offSet);
	/**
	 * Returns null when the text cannot be encoded.
	 */
	public abstract short[] getWriteData(String str);
	public abstract String getParamType();
	
	public boolean isImmediate()
	{
		return false;
	}

	public int getParamValueInputType()
	{
		return Param.INPUT_TYPE_NONE;
	}

	/**
	 * offSet is the index in data of this parameter's first register.
	 */
	public boolean setData(short[] data, int offSet)
	{
		int addrLength = this.getAddrLength();
		
		if(data == null || (offSet + addrLength) > data.length)
			return false;
		else
		{
			// The array is allocated once at the current length, which relies on getAddrLength
			// staying fixed for the object.
			if(mOriginData == null)
				mOriginData = new short[addrLength];
			
			for(int i = 0; i < addrLength; i++)
				mOriginData[i] = data[offSet + i];
			
			return true;
		}
	}

	/**
	 * id must be non-empty and startAddress within 0..65535; the unit and validation rule start
	 * unset.
	 */
	public Param(String id, int startAddress, String nameResName, String descriptionResName)
	{
		if(id == null || id.isEmpty() || startAddress < 0 || startAddress > 65535)
			throw new IllegalArgumentException("id or startAddress is invalid");
		
		mId = id;
		mStartAddress = startAddress;
		mNameResName = nameResName;
		mUnitResName = null;
		mDescriptionResName = descriptionResName;		
		mValidationRule = null;
		mOriginData = null;
		
		mTag = null;
	}
}
