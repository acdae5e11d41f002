/*
 * Converts a 32-bit value held in two 16-bit registers, high register first, to and from a scaled
 * decimal. Reads combine the pair, treat it as signed or unsigned, and multiply by the factor.
 * Writes parse text, run the optional validation rule, divide by the factor and split the result
 * back into two registers. The no-argument display methods read the registers last stored by
 * setData in the base class, so they return null until that call succeeds.
 */
package com.zalrinor.android.powerinsight.config;

public class LongDecimalParam extends Param
{
	private boolean mIsUnsigned;
	private double mMufactor;
	private int mDigits;
	private String mFormatStr;
	
	private static int ADDRESS_LENGTH = 2;
	
	/**
	 * The factor must be positive and digits non-negative, and the pair must fit so that
	 * startAddress + 2 stays within 65535. digits fixes the format string, e.g. 2 gives "%.2f".
	 */
	public LongDecimalParam(String id, int startAddress, String nameResName, boolean isUnsigned, String unitResName, double mufactor, int digits, String descriptionResName)
	{
		super(id, startAddress, nameResName, descriptionResName);
		
		if(mufactor <=0 || digits < 0)
			throw new IllegalArgumentException("mufactor or digits is null");
		
		if((ADDRESS_LENGTH + startAddress) > 65535)
			throw new IllegalArgumentException("startAddress is invalid");
		
		this.setUnitResName(unitResName);
		mIsUnsigned = isUnsigned;
		mMufactor = mufactor;
		mDigits = digits;
		mFormatStr = "%." + String.valueOf(mDigits) + "f";
	}

	@Override
	public int getAddrLength() 
	{
		return ADDRESS_LENGTH;
	}

	@Override
	public String getDisplayStr() 
	{
		return getDisplayStr(mOriginData, 0);
	}

	@Override
	public Double getDisplayValue() 
	{
		return getDisplayValue(mOriginData, 0);
	}

	@Override
	public short[] getWriteData(String str) 
	{
		if(str == null || str.isEmpty())
			return null;
		
		Double value = null;
		
		try 
		{
			value = Double.parseDouble(str);
		}
		catch(Throwable e)
		{
			return null;
		}
		
		if(value == null)
			return null;
		
		// The rule sees the value as typed, before scaling, so its limits are in display units.
		if(this.getValidationRule() != null && this.getValidationRule().isValid(value) == false)
			return null;
		
		// This is the inverse of the read scaling. With mufactor 0.1, the input "12.5" becomes
		// 125. The result is rounded to the nearest integer; its low 32 bits are written.
		value *= (1/mMufactor);
		
		long data = Math.round(value);
		
		short[] returnData = new short[2];
		
		returnData[0] = (short)((data >> 16) & 0xffff);
		returnData[1] = (short)(data & 0xffff);
		
		return returnData;
	}

	@Override
	public String getDisplayStr(short[] data, int offSet) 
	{
		String msg = null;

		// Two registers must be available from offSet onward; otherwise the result stays null.
		if(data != null && (offSet + this.getAddrLength()) <= data.length)
		{
			int tempData = (data[offSet] & 0xffff) << 16 | (data[offSet + 1] & 0xffff);
			
			double temp = 0;
			
			// Unsigned masks the sign-extended int back to 0..4294967295: the pair 0xFFFF,0xFFFF
			// reads as 4294967295 × factor when unsigned but -1 × factor when signed.
			if(mIsUnsigned)
			{
				long tempL = tempData & 0xffffffffL;
				temp = tempL;
			}
			else
				temp = tempData;
			
			temp *= mMufactor;

			// A zero result prints as "0" instead of a padded form such as "0.00".
			if(temp == 0)
				msg = "0";
			else
				msg = String.format(mFormatStr, temp);
		}
		
		return msg;
	}

	@Override
	public Double getDisplayValue(short[] data, int offSet) 
	{
		// Uses the same decoding as getDisplayStr without formatting, and returns null when fewer
		// than two registers remain after offSet.
		if(data != null && (offSet + this.getAddrLength()) <= data.length)
		{
			int tempData = (data[offSet] & 0xffff) << 16 | (data[offSet + 1] & 0xffff);
			
			double temp = 0;
			
			if(mIsUnsigned)
			{
				long tempL = tempData & 0xffffffffL;
				temp = tempL;
			}
			else
				temp = tempData;
			
			return temp * mMufactor;
		}
		else
			return null;
	}
	
	@Override
	public String getParamType()
	{
		return this.getClass().getSimpleName();
	}
	
	@Override
	public int getParamValueInputType()
	{
		return INPUT_TYPE_DECIMAL;
	}
}
