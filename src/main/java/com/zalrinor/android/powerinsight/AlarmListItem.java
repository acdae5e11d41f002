/*
 * Holds one alarm row. The constructor takes every field at once, and the getters return them
 * unchanged. The time is kept as separate calendar fields rather than one timestamp.
 */
package com.zalrinor.android.powerinsight;

/** One row of the alarm list. reason may be null; level is RecordConfig.LEVEL_WARN or LEVEL_FAULT; month is 1-based. */
public class AlarmListItem
{
	private String mName;
	private String mReason;
	private int mLevel;
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	private int mSecond;

	/**
	 * The values are stored as given, with no range checks, so an impossible date or an unknown
	 * level reaches the list unchanged.
	 */
	public AlarmListItem(String name, String reason, int level, int year, int month, int day, int hour, int minute, int second)
	{
		mName = name;
		mReason = reason;
		mLevel = level;
		mYear = year;
		mMonth = month;
		mDay = day;
		mHour = hour;
		mMinute = minute;
		mSecond = second;
	}

	public String getName()
	{
		return mName;
	}

	public String getReason()
	{
		return mReason;
	}

	public int getLevel()
	{
		return mLevel;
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
