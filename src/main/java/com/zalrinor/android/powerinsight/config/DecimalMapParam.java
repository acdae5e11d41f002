/*
 * Maps the whole unsigned value of one 16-bit register to a label from an ordered table. Reads
 * look the register value up in the table. Writes look a label up without regard to case and send
 * its key. getDisplayValue returns the raw unsigned number whether or not a label exists for it.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class DecimalMapParam extends Param {
	
	private static int ADDRESS_LENGTH = 1;
	private LinkedHashMap<Integer,String> mMap;
	
	public DecimalMapParam(String id,int startAddress,String nameResName,String descriptionResName){
		super(id,startAddress,nameResName,descriptionResName);
		// With a single register, the address may be at most 65534.
		if(startAddress + ADDRESS_LENGTH > 65535){
			throw new IllegalArgumentException("startAddress is invalid");
		}
		mMap = new LinkedHashMap<Integer,String>();
	}
	public void addMapItem(int key,String value){
		if(value == null || value.isEmpty()){
			throw new IllegalArgumentException("value is null or empty");
		}
		// Keys cover the full unsigned 16-bit range, 0 to 65535.
		if(key < 0 || key > 0xFFFF ){
			throw new IllegalArgumentException("key outof range");
		}
		mMap.put(key, value);
	}
	public Map<Integer,String> getMap(){
		return mMap;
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
		for(Integer iKey : mMap.keySet()){
			// If several labels match, the key added last wins.
			if(mMap.get(iKey).equalsIgnoreCase(value)){
				findKey = iKey;
			}
		}
		if(findKey == null){
			return null;
		}
		// Keys above 32767 wrap to negative shorts with the same bit pattern; for example, 65535
		// becomes -1.
		return new short[]{(short)(int)findKey};
	}

	@Override
	public String getDisplayStr(short[] data, int offSet) {
		if(data == null || getAddrLength() + offSet > data.length){
			return null;
		}
		// Masking turns a negative short back into its unsigned key, so -1 looks up 65535.
		Integer key = data[offSet] & 0x0000FFFF;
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
		int key = data[offSet] & 0x0000FFFF;
	    return (double)key;
	}

	@Override
	public String getParamType() {
		return getClass().getSimpleName();
	}



}
