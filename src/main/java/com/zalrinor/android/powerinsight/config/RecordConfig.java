/*
 * Holds the fixed description of one kind of record: a numeric id, the name and reason resource
 * names, and a severity of either warning or fault.
 */
package com.zalrinor.android.powerinsight.config;

public class RecordConfig
{
	public final static int LEVEL_WARN = 0;
	public final static int LEVEL_FAULT = 1;

	private int mId;
	private String mNameResName;
	private String mReasonResName;
	private int mLevel;

	public int getId()
	{
		return mId;
	}

	public String getNameResName()
	{
		return mNameResName;
	}

	public String getReasonResName()
	{
		return mReasonResName;
	}

	public int getLevel()
	{
		return mLevel;
	}

	/**
	 * id must be non-negative, the name non-empty, and level one of the two constants;
	 * reasonResName may be null.
	 */
	public RecordConfig(int id, String nameResName, String reasonResName, int level)
	{
		if(id < 0 || nameResName == null || nameResName.isEmpty() || (level != LEVEL_FAULT && level != LEVEL_WARN))
			throw new IllegalArgumentException();

		mId = id;
		mNameResName = nameResName;
		mReasonResName = reasonResName;
		mLevel = level;
	}
}
