/*
 * A date parameter held in three consecutive registers as year, month and day. Reads produce
 * yyyy-MM-dd text and no numeric value. A write ignores its argument, sends the device's current
 * local date, and is written immediately.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.Calendar;
import java.util.Locale;

public class DateParam  extends Param{

	private static int ADDRESS_LENGTH = 3;
	
	public DateParam(String id, int startAddress, String nameResName,
			String descriptionResName) {
		super(id, startAddress, nameResName,descriptionResName);
	}

	@Override
	public int getAddrLength() {
		return ADDRESS_LENGTH;
	}

	@Override
	public String getDisplayStr(short[] data, int offSet) {
		if (data == null || getAddrLength() + offSet > data.length) {
			return null;
		}
		// Each register is printed as a signed short, zero-padded, without any range check.
		return String.format(Locale.getDefault(), "%04d-%02d-%02d", data[offSet], data[offSet + 1],data[offSet + 2]);
	}

	@Override
	public String getDisplayStr() {
		return getDisplayStr(mOriginData,  0);
	}

	@Override
	public Double getDisplayValue(short[] data, int offSet) {
		return null;
	}

	@Override
	public Double getDisplayValue() {
		return getDisplayValue(mOriginData,  0);
	}

	@Override
	public short[] getWriteData(String newValue) {
		Calendar cal = Calendar.getInstance();
		// Calendar counts months from 0, so +1 stores January as 1.
		return new short[]{(short)cal.get(Calendar.YEAR),(short)(cal.get(Calendar.MONTH) + 1),(short)cal.get(Calendar.DATE)};
	}

	@Override
	public boolean isImmediate() {
		//日期类参数的写入方式是立即写
		return true;
	}

	@Override
	public String getParamType() {
		return getClass().getSimpleName();
	}
	
}
