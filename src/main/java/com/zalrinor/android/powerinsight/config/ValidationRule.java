/*
 * Base for validation rules that keeps an optional list of child rules. The list is created on the
 * first addChildRule call, so getChildRules returns null until then.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.ArrayList;
import java.util.List;

public abstract class ValidationRule implements IValidationRule
{
    private ArrayList<IValidationRule> mChildRules;

    @Override
    public void addChildRule(IValidationRule childRule)
    {
        if(mChildRules == null)
        {
            mChildRules = new ArrayList<IValidationRule>(2);
        }

        mChildRules.add(childRule);
    }

    @Override
    public List<IValidationRule> getChildRules()
    {
        return mChildRules;
    }
}
