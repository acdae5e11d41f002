package com.zalrinor.android.powerinsight;

/** One name/value row of the info and analog lists; the value is updated in place. */
public class StringKeyValueItem
{
	private String mKey;
	private String mValue;

	public StringKeyValueItem(String key, String value)
	{
		mKey = key;
		mValue = value;
	}

	public String getKey()
	{
		return mKey;
	}

	public String getValue()
	{
		return mValue;
	}

	public void setValue(String value)
	{
		mValue = value;
	}
}
