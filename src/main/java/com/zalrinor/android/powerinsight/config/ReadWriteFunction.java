/*
 * A ReadableFunction under another type, adding no behaviour of its own.
 */
package com.zalrinor.android.powerinsight.config;

public class ReadWriteFunction extends ReadableFunction
{
	public ReadWriteFunction(String id, String nameResName)
	{
		super(id, nameResName);
	}
}
