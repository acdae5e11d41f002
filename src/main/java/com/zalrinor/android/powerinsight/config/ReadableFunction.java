/*
 * Extends Function with the ids of the register blocks it depends on, kept in insertion order
 * without duplicates.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.ArrayList;
import java.util.List;

public class ReadableFunction extends Function
{

	private ArrayList<String> mRelatedBlockList = new ArrayList<String>();

	public ReadableFunction(String id, String nameResName)
	{
		super(id, nameResName);
	}

	/**
	 * Returns the live list, so changes made by callers reach this object.
	 */
	public List<String> getRelatedBlockList()
	{
		return mRelatedBlockList;
	}

	void addRelatedBlock(String relatedBlockId)
	{
		if(relatedBlockId == null || relatedBlockId.isEmpty())
			throw new IllegalArgumentException("relatedBlockId is null or empty");

		// A repeated id throws an exception instead of being skipped.
		if(mRelatedBlockList.contains(relatedBlockId))
			throw new IllegalArgumentException("relatedBlockId already in mRelatedBlockList");

		mRelatedBlockList.add(relatedBlockId);
	}
}
