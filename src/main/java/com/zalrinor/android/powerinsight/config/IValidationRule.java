/*
 * Contract for a value check that can also hold nested child rules.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.List;

public interface IValidationRule {
    void addChildRule(IValidationRule childRule); //添加子规则
    List<IValidationRule> getChildRules(); //获取子规则集合
    boolean isValid(Object obj); //校验数据是否有效
}
