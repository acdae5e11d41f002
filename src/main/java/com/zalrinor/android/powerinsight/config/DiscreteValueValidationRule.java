/*
 * Accepts a Double only when it exactly equals one of the added values.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.ArrayList;

/**
 * 离散型的Double参数值校验规则类。
 * 当指定数字的值与添加的离散值中的任何一个相等时，校验通过。
 */
public class DiscreteValueValidationRule extends ValidationRule {
    private ArrayList<Double> mValidValues;

    /**
     * 初始化对象。
     */
    public DiscreteValueValidationRule() {
        mValidValues = new ArrayList<>();
    }

    /**
     * 添加一个离散值，只有待校验的指定数字的值与添加的离散值中的任何一个相等时，校验通过。
     * @param validValue 添加一个离散值。
     */
    public void AddValidValue(double validValue) {
        mValidValues.add(validValue);
    }

    @Override
    public boolean isValid(Object obj) {
        // Only a Double can pass, so an Integer 2 fails. The comparison is exact, NaN never
        // matches, and with no values added everything fails.
        if (obj!=null && obj instanceof Double) {
            for (Double dbl : mValidValues) {
                if (dbl.doubleValue() == ((Double)obj).doubleValue()) {
                    return true;
                }
            }
        }
        return false;
    }
}
