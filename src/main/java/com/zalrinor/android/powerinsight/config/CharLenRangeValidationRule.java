/*
 * Accepts only strings whose length lies between the two bounds, both inclusive. Null and
 * non-strings fail, and the constructor rejects negative or reversed bounds.
 */
package com.zalrinor.android.powerinsight.config;

public class CharLenRangeValidationRule extends ValidationRule {

	private int mFrom,mTo;
	public CharLenRangeValidationRule(int from,int to){
		if(from < 0 || to < 0 || to < from){
			throw new IllegalArgumentException("from or to is invalid");
		}
		mFrom = from;
		mTo = to;
	}
	
	@Override
	public boolean isValid(Object value) {
		if(value == null || !(value instanceof String)){
			return false;
		}
		String target = (String)value;
		if(target.length() < mFrom || target.length() > mTo){
			return false;
		}
		return true;
	}

}
