/*
 * Passes a value when any child rule accepts it, stopping at the first child that does.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.List;

public class OrValidationRule extends ValidationRule
{
	@Override
	public boolean isValid(Object value) 
	{
		boolean returnValue = true;

		List<IValidationRule> childRuleList = this.getChildRules();

		// With no child rules, or with a null value, the rule passes instead of failing.
		if(childRuleList != null && value != null && childRuleList.size() > 0)
		{
			returnValue = false;

			for(IValidationRule rule : childRuleList)
			{
				if(rule.isValid(value))
				{
					returnValue = true;
					break;
				}
			}
		}
		
		return returnValue;
	}
	
}
