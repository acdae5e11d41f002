/*
 * A date-and-time parameter held in six consecutive registers: year, month, day, hour, minute and
 * second. Reads produce yyyy-MM-dd HH:mm:ss text and no numeric value. A write ignores its
 * argument, sends the current local time from Calendar, and is written immediately.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.Calendar;
import java.util.Locale;

public class DateTimeParam extends Param {
	
    private static int ADDRESS_LENGTH = 6;
	
	public DateTimeParam(String id, int startAddress, String nameResName,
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
		// Each register is printed as a signed short, zero-padded, with no range check on the
		// values.
		return String.format(Locale.getDefault(), "%04d-%02d-%02d %02d:%02d:%02d", data[offSet], data[offSet + 1],data[offSet + 2],data[offSet+3],data[offSet+4],data[offSet+5]);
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
		// HOUR_OF_DAY gives the 24-hour clock, and the month gets +1 because Calendar counts
		// months from 0.
		return new short[]{(short)cal.get(Calendar.YEAR),(short)(cal.get(Calendar.MONTH) + 1),(short)cal.get(Calendar.DATE),
				(short)cal.get(Calendar.HOUR_OF_DAY),(short)cal.get(Calendar.MINUTE),(short)cal.get(Calendar.SECOND)};
	}

	@Override
	public boolean isImmediate() {
		//日期时间类参数的写入方式是立即写
		return true;
	}

	@Override
	public String getParamType() {
		return getClass().getSimpleName();
	}
	
}
