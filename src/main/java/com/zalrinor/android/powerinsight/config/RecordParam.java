/*
 * Decodes a span of registers into a list of timestamped records, four registers each, in one of
 * two packed layouts chosen by blV2. setData keeps a copy of the raw registers and rebuilds the
 * list only when they change. Each rebuild bumps mVersion so callers can detect new records. The
 * display methods report the record count, and writing is not supported.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.ArrayList;
import java.util.List;

public class RecordParam extends Param
{
	private int mAddressLen;
	private int mVersion;
	private ArrayList<Record> mRecordList;
	private boolean mblV2;

	/**
	 * addressLen must be at least 1 and the span must fit within address 65535.
	 */
	public RecordParam(String id, int startAddress, String nameResName, int addressLen, String descriptionResName, boolean blV2)
	{
		super(id, startAddress, nameResName, descriptionResName);
		
		if(addressLen < 1 || (addressLen + startAddress) > 65535)
			throw new IllegalArgumentException("addressLen or startAddress is invalid");
		
		mAddressLen = addressLen;
		mVersion = 0;
		mRecordList = null;
		mblV2 = blV2;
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
		// null until the first successful setData.
		return mRecordList == null ? null : String.valueOf(mRecordList.size());
	}

	@Override
	public Double getDisplayValue(short[] data, int offSet) 
	{
		return null;
	}

	@Override
	public Double getDisplayValue() 
	{
		return mRecordList == null ? null : (double)mRecordList.size();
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
		int addrLength = this.getAddrLength();
		
		if(data == null || (offSet + addrLength) > data.length)
			return false;
		else
		{
			// The first call always builds the list; later calls compare against the previous copy
			// first.
			if(mOriginData == null)
			{
				mOriginData = new short[addrLength];
				for(int i = 0; i < addrLength; i++)
					mOriginData[i] = data[offSet + i];
			}
			else
			{
				boolean isEqual = true;
				for(int i = 0; i < addrLength; i++)
				{
					// The loop keeps copying after a difference so that the stored copy matches
					// data in full.
					if(mOriginData[i] != data[offSet + i])
						isEqual = false;
					
					mOriginData[i] = data[offSet + i];
				}
				
				// Unchanged data keeps the existing list and version but still reports success.
				if(isEqual)
					return true;
			}

			// Trailing registers that don't fill a whole record are skipped: with addrLength 10,
			// records start at 0 and 4, and registers 8 and 9 are ignored.
			ArrayList<Record> recordList = new ArrayList<Record>();
			
			// Each record occupies four registers
			for(int i = 0; (i + 4) <= addrLength; i += 4)
			{
				// Masked to unsigned so the shifts below pull in no sign bits.
				int reg0 = data[offSet + i] & 0xffff;
				int reg1 = data[offSet + i + 1] & 0xffff;
				int reg2 = data[offSet + i + 2] & 0xffff;
				int reg3 = data[offSet + i + 3] & 0xffff;
				
				int recordId;
				boolean isUpOrDown;
				int year;
				int month;
				int day;
				int hour;
				int min;
				int second;
				
				// The second layout uses the whole first register as the id, the low byte of the
				// second register as the year offset, and bit 6 of the fourth register as the
				// flag.
				if (mblV2) {
					recordId = reg0;
					isUpOrDown = (reg3 & 0x40) == 0;
					year = reg1 & 0xff;
					year += 2000;
					// >> binds tighter than &, so this is (reg1 >> 8) & 0xf.
					month = reg1 >> 8 & 0xf;
					day = reg2 & 0x1f;
					hour = (reg2 >> 5) & 0x1f;
					min = (reg2 >> 10) & 0x3f;
					second = reg3 & 0x3f;
				} else {
					// The first layout packs the id in the low 8 bits, the flag in bit 8 and the
					// year offset in bits 9 to 15 of the first register; e.g. reg0 0x0105 gives id
					// 5, the flag false and a year offset of 0.
					recordId = reg0 & 0xff;
					isUpOrDown = (reg0 & 0x100) == 0;

					year = reg0 >> 9 & 0x7f;
					year += 2000;

					// In this layout the month is the top four bits of the second register.
					month = reg1 >> 12 & 0xf;
					day = reg2 & 0x1f;
					hour = (reg2 >> 5) & 0x1f;
					min = (reg2 >> 10) & 0x3f;
					second = reg3 & 0x3f;
				}
				
				// An id of zero ends the list, and later slots are not read.
				if(recordId == 0)
					break;
				
				recordList.add(new Record(recordId, isUpOrDown, year, month, day, hour, min, second));
			}
			
			mRecordList = recordList;
			
			mVersion++;
			
			return true;
		}
	}

	public int getVersion()
	{
		return mVersion;
	}
	
	public List<Record> getRecords()
	{
		// Returns the list itself, which setData replaces with a new list on each rebuild instead
		// of changing it.
		return mRecordList;
	}
}
