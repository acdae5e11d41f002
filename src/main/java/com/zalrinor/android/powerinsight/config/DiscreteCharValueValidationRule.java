/*
 * Accepts a String only when every one of its characters appears in a fixed set of allowed
 * characters.
 */
package com.zalrinor.android.powerinsight.config;

/**
 * 离散型的String参数值校验规则类。
 * 当指定字符串的所有字符都在允许字符集合字符串中存在时，校验通过。
 * 例如，设置允许字符集合为"abcdef"，则以下字符串全部是合法的：
 *        "a"，"bb"，"cae"，"ffeddbc"。而以下字符串全部是非法的：
 *        "z"，"aez"，"01"。
 */
public class DiscreteCharValueValidationRule extends ValidationRule {
    private String mValidValues;

    /**
     * 初始化对象。
     * @param validValues 允许字符集合字符串，使用此字符串中的每个字符进行校验。
     */
    public DiscreteCharValueValidationRule(String validValues) {
        // An empty set is refused, since it would reject every non-empty string.
        if (validValues==null || validValues.isEmpty())
            throw new IllegalArgumentException("validValues is null or empty");

        mValidValues = validValues;
    }

    @Override
    public boolean isValid(Object obj) {
        boolean result = false;
        // Null and non-String values fail, while the empty string passes because the loop never
        // runs; repeated characters are checked each time.
        if (obj!=null && obj instanceof String) {
            String validateValue = (String) obj;
            for (int i=0; i<validateValue.length(); ++i) {
                char c = validateValue.charAt(i);
                if (mValidValues.indexOf(c)<0)
                    return result;
            }
            result = true;
        }
        return result;
    }
}
