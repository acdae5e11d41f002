/*
 * Shows and edits an unsigned 32-bit value stored in two 16-bit registers, high register first, as
 * hexadecimal text. Decoding always masks to unsigned. Encoding accepts only 0 through 0xFFFFFFFF
 * before the optional validation rule checks the numeric value. The no-argument display methods
 * decode the registers stored by setData in the base class.
 */
package com.zalrinor.android.powerinsight.config;

public class LongHexParam extends Param
{
	private static int ADDRESS_LENGTH = 2;
	public LongHexParam(String id, int startAddress, String nameResName, String descriptionResName)
	{
		super(id, startAddress, nameResName, descriptionResName);
	}
	
	@Override
	public int getAddrLength() 
	{
		return ADDRESS_LENGTH;
	}
	
	@Override
	public String getDisplayStr(short[] data, int offSet) 
	{
		String msg = null;

		if(data != null && (offSet + this.getAddrLength()) <= data.length)
		{
			int tempData = (data[offSet] & 0xffff) << 16 | (data[offSet + 1] & 0xffff);
			
			long tempL = tempData & 0xffffffffL;
			
			msg = Long.toHexString(tempL);
			
			// Pads to eight digits: registers 0x00AB,0x0001 give "ab0001", which becomes
			// "00ab0001"; Long.toHexString yields lowercase letters.
			if(msg.length() < 8)
			{
				String padding = "00000000";
				padding = padding.substring(0, 8 - msg.length());
				
				msg = padding + msg;
			}
		}
		
		return msg;
	}
	
	@Override
	public String getDisplayStr()
	{
		return getDisplayStr(mOriginData, 0);
	}
	
	@Override
	public Double getDisplayValue(short[] data, int offSet) 
	{
		if(data != null && (offSet + this.getAddrLength()) <= data.length)
		{
			int tempData = (data[offSet] & 0xffff) << 16 | (data[offSet + 1] & 0xffff);
			
			long tempL = tempData & 0xffffffffL;
			
			// The number returned is the unsigned value, so it is never negative.
			return (double) tempL;
		}
		else
			return null;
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
		
		Long value = null;
		
		try 
		{
			// Parsed as a long so that values above 0x7FFFFFFF are accepted. Values outside
			// 0..0xFFFFFFFF are refused below, so the masks keep all of it.
			value = Long.parseLong(str, 16);
		}
		catch(Throwable e)
		{
			return null;
		}
		
		// A leading minus sign still parses, so "-1" gives -1 and is refused here.
		if(value == null || value < 0 || value > 0xFFFFFFFFL)
			return null;
		
		Double doubleValue = (double)value;
		
		// The rule receives the unsigned value as a Double, e.g. "FFFFFFFF" is checked as
		// 4294967295.0.
		if(this.getValidationRule() != null && this.getValidationRule().isValid(doubleValue) == false)
			return null;
		
		short[] returnData = new short[2];
		
		returnData[0] = (short)((value >> 16) & 0xffff);
		returnData[1] = (short)(value & 0xffff);
		
		return returnData;
	}

	@Override
	public String getParamType()
	{
		return this.getClass().getSimpleName();
	}

	@Override
	public int getParamValueInputType()
	{
		return INPUT_TYPE_HEX;
	}
}
