/*
 * Reads a bit field inside one 16-bit register as a key into an ordered table of labels. The field
 * is set by a start bit and a width, and BIT_MASK[width-1] has the low width bits set. Reads shift
 * the register right by the start bit and apply that mask. Writes look a label up and shift its
 * key left into place.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class BitMapParam extends Param{
	
	private static int ADDRESS_LENGTH = 1;
    private static short[] BIT_MASK = {0x0001,0x0003,0x0007,0x000F,0x001F,0x003F,0x007F,0x00FF,
	                          0x01FF,0x03FF,0x07FF,0x0FFF,0x1FFF,0x3FFF,0x7FFF,(short)0xFFFF};
	private int mStartBitIndex;
	private int mBitLen;
	private LinkedHashMap<Integer,String> mMap;
	
	public BitMapParam(String id,int startAddress,String nameResName,
			int startBitIndex,int bitLen,String descriptionResName){
		super(id,startAddress,nameResName,descriptionResName);
		if(startAddress + ADDRESS_LENGTH > 65535){
			throw new IllegalArgumentException("startAddress is invalid");
		}
		// The field must lie within bits 0 to 15, so start plus width may not exceed 16.
		if(startBitIndex < 0 || startBitIndex > 15 || bitLen < 1 || bitLen > 16 || startBitIndex+bitLen > 16){
			throw new IllegalArgumentException("startBitIndex or bitLen is invalid");
		}
		mStartBitIndex = startBitIndex;
		mBitLen = bitLen;
		mMap = new LinkedHashMap<Integer,String>();
		
	}
	public void addMapItem(int key,String value){
		if(value == null || value.isEmpty()){
			throw new IllegalArgumentException("value is null or empty");
		}
		// Keys must fit the field width; for example, a 3-bit field accepts 0 to 7.
		if(key < 0 || key > (BIT_MASK[mBitLen-1] & 0x0000FFFF)){
			throw new IllegalArgumentException("key outof range");
		}
		mMap.put(key, value);
	}
	public Map<Integer,String> getMap(){
		return mMap;
	}
	
	public int getStartBit(){
		return mStartBitIndex;
	}
	
	public int getBitLength(){
		return mBitLen;
	}
	
	public short getClearMask(){
		// Inverts the shifted field mask, so ANDing with it clears only the field. For example,
		// width 2 at start bit 4 gives a set mask of 0x0030 and a clear mask of 0xFFCF.
		return (short)((BIT_MASK[mBitLen-1]) << mStartBitIndex ^ 0xFFFF);
	}
	
	public short getSetMask(){
		return (short)((BIT_MASK[mBitLen-1]) << mStartBitIndex);
	}
	
	@Override
	public int getAddrLength() {
		return ADDRESS_LENGTH;
	}

	@Override
	public String getDisplayStr() {
		return getDisplayStr(mOriginData,0);
	}

	@Override
	public Double getDisplayValue() {
		return getDisplayValue(mOriginData,0);
	}

	@Override
	public short[] getWriteData(String value) {
		if(value == null || value.isEmpty()){
			return null;
		}
		Integer findKey = null;
		// Label matching ignores case. If several labels match, the one added last decides the
		// key.
		for(Integer iKey : mMap.keySet()){
			if(mMap.get(iKey).equalsIgnoreCase(value)){
				findKey = iKey;
			}
		}
		if(findKey == null){
			return null;
		}
		// The result holds only the shifted key with every other bit zero; getClearMask and
		// getSetMask describe the bits it covers.
		return new short[]{(short)(( findKey << mStartBitIndex))};
	}

	@Override
	public String getDisplayStr(short[] data, int offSet) {
		if(data == null || getAddrLength() + offSet > data.length){
			return null;
		}
		// The right shift copies the sign bit into the top bits, and the width mask then removes
		// those copies, leaving only the field value.
		Integer key = ((short)(data[offSet] >> mStartBitIndex)) & (BIT_MASK[mBitLen-1] & 0x0000FFFF);
		if(mMap.containsKey(key)){
			return mMap.get(key);
		}
	    return null;
	}

	@Override
	public Double getDisplayValue(short[] data, int offSet) {
		if(data == null || getAddrLength() + offSet > data.length){
			return null;
		}
		int key = ((short)(data[offSet] >> mStartBitIndex)) & (BIT_MASK[mBitLen-1] & 0x0000FFFF);
	    return (double)key;
	}

	@Override
	public String getParamType() {
		return getClass().getSimpleName();
	}
	

}
