/*
 * A ReadableFunction under another type, adding no behaviour of its own.
 */
package com.zalrinor.android.powerinsight.config;

public class ReadonlyFunction extends ReadableFunction
{
	public ReadonlyFunction(String id, String nameResName)
	{
		super(id, nameResName);
	}
}
