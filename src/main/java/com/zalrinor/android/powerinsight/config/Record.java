package com.zalrinor.android.powerinsight.config;

/**
 * One alarm record as RecordParam decodes it. month is 1-based. Whether the alarm was raised or
 * cleared (isUpOrDown) is not kept: nothing reads it.
 */
public class Record
{
	private int mId;
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	private int mSecond;

	public Record(int recordId, boolean isUpOrDown, int year, int month, int day, int hour, int minute, int second)
	{
		mId = recordId;
		mYear = year;
		mMonth = month;
		mDay = day;
		mHour = hour;
		mMinute = minute;
		mSecond = second;
	}

	public int getId()
	{
		return mId;
	}

	public int getYear()
	{
		return mYear;
	}

	public int getMonth()
	{
		return mMonth;
	}

	public int getDay()
	{
		return mDay;
	}

	public int getHour()
	{
		return mHour;
	}

	public int getMinute()
	{
		return mMinute;
	}

	public int getSecond()
	{
		return mSecond;
	}
}
