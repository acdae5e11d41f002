/*
 * Accepts a value only when it is non-null and every child rule accepts it. An empty child list
 * accepts any non-null value, and a null list rejects everything.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.List;

public class AndValidationRule extends ValidationRule {

	@Override
	public boolean isValid(Object value) {
		List<IValidationRule> childRules = getChildRules();
		if(childRules == null || value == null){
			return false;
		}
		if(childRules.size() > 0){
			for(IValidationRule childRule : childRules){
				if(!childRule.isValid(value)){
					return false;
				}
			}
		}
		return true;
	}

}
