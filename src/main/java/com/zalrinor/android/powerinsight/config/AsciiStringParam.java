/*
 * Maps a text parameter onto a run of 16-bit registers, two 8-bit characters per register with the
 * first in the high byte. getWriteData packs a string into exactly the configured number of
 * registers. getDisplayStr unpacks them until it meets a zero byte or the end of the run.
 */
package com.zalrinor.android.powerinsight.config;

public class AsciiStringParam extends Param {
	
	private int mAddressLen;
    
    public AsciiStringParam(String id,int startAddress,String nameResName,int addressLen,String descriptionResName){
    	super(id,startAddress,nameResName,descriptionResName);
    	// The run must hold at least one register and must end no higher than address 65535.
    	if(addressLen < 1 || (addressLen + startAddress > 65535)){
    		throw  new IllegalArgumentException("addressLen or startAddress is invalid");
    	}
    	mAddressLen = addressLen; 
    }
    
	@Override
	public int getAddrLength() {
		return mAddressLen;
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
		if(value == null){
			return null;
		}else if(getValidationRule() !=null && !getValidationRule().isValid(value)){
			return null;
		}
		// Characters above 255 return null. This includes those above 32767, whose short cast
		// turns negative.
		for(int i = 0; i < value.length();i++){
			short c = (short)value.charAt(i);
			if(c < 0 || c > 255){
				return null;
			}
		}
		short[] result = new short[mAddressLen];
		for(int i = 0;i < mAddressLen; i++){
			result[i] = 0;
		}
		// Characters past twice the register count are dropped, and unused registers stay zero.
		// For example, "ABC" in 2 registers gives 0x4142, 0x4300.
		int i = 0,j = 0;
		while(i < value.length() && j < mAddressLen){
			if(i +1 < value.length()){
				result[j] = (byte)value.charAt(i);
				result[j] <<= 8;
				result[j] |= ((byte)value.charAt(i + 1) & 0x00FF);
				i += 2;
				j += 1;
			}else{
				result[j] = (byte)value.charAt(i);
				result[j] <<= 8;
				i += 1;
				j += 1;
			}
		}
		return result;
	}

	@Override
	public String getDisplayStr(short[] data, int offSet) {
		if(data == null || getAddrLength() + offSet > data.length){
			return null;
		}
		StringBuilder strBuffer = new StringBuilder();
		for(int i = 0;i < mAddressLen;i++){
			short sht = data[offSet + i];
			short hbyte =(short)((sht >> 8) & 0x00FF);
			if(hbyte == 0){
				break;
			}else{
				strBuffer.append((char)hbyte);
			}
		    short lbyte = (short)(sht & 0x00FF);
		    if(lbyte == 0 ){
			    break;
		    }else{
			   strBuffer.append((char)lbyte);
		    }
		}
		return strBuffer.toString();
	}

	@Override
	public Double getDisplayValue(short[] data, int offSet) {
		return null;
	}

	@Override
	public String getParamType() {
		return getClass().getSimpleName();
	}

	@Override
	public int getParamValueInputType() {
		return INPUT_TYPE_ASCIISTRING;
	}
	

}
