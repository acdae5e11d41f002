/*
 * A parameter whose value is a fixed 16-bit word given at construction. Reads ignore the register
 * data, and every write sends that same word, immediately.
 */
package com.zalrinor.android.powerinsight.config;

public class ConstParam  extends Param{

	private static int ADDRESS_LENGTH = 1;
	private short mConstValue;
	
	public ConstParam(String id, int startAddress, String nameResName,short constValue,String descriptionResName) {
		super(id, startAddress, nameResName,descriptionResName);
		mConstValue = constValue;
	}

	@Override
	public int getAddrLength() {
		return ADDRESS_LENGTH;
	}

	@Override
	public String getDisplayStr(short[] data, int offSet) {
		// Shown as four lowercase hex digits padded with leading zeros; for example, 0x2A becomes
		// 002a.
		int i = mConstValue & 0x0000FFFF;
		String s = Integer.toHexString(i);
		if (s.length() < 4) {
			s = "0000".substring(0, 4-s.length()) + s;
		}
		return s;
	}

	@Override
	public String getDisplayStr() {
		return getDisplayStr(mOriginData, 0);
	}

	@Override
	public Double getDisplayValue(short[] data, int offSet) {
		// Masking reads the word as unsigned, so (short)0xFFFF yields 65535.0.
		int i = mConstValue & 0x0000FFFF;
		return (double)i;
	}

	@Override
	public Double getDisplayValue() {
		return getDisplayValue(mOriginData, 0);
	}

	@Override
	public short[] getWriteData(String newValue) {
		return new short[]{mConstValue};
	}

	@Override
	public boolean isImmediate() {
		return true;
	}

	@Override
	public String getParamType() {
		return getClass().getSimpleName();
	}

	

}
