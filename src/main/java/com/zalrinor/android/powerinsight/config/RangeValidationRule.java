/*
 * Accepts Double values within an inclusive range.
 */
package com.zalrinor.android.powerinsight.config;

public class RangeValidationRule extends ValidationRule
{
	private double mFrom;
	private double mTo;
	
	/**
	 * from may equal to, which allows exactly one value.
	 */
	public RangeValidationRule(double from, double to)
	{
		if(to < from)
			throw new IllegalArgumentException("from and to is invalid");
		
		mFrom = from;
		mTo = to;
	}
	
	@Override
	public boolean isValid(Object value) 
	{
		// Only a Double passes the type check; an Integer of the same value is refused.
		if(value == null || !(value instanceof Double))
			return false;
		
		double doubleValue = (Double) value;
		
		if(doubleValue < mFrom || doubleValue > mTo)
			return false;
		else
			return true;
	}

}
