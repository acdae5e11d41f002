/*
 * Accepts only a Double with a whole value in int range: 3.0 passes, while 2.5 and 3e9 fail.
 */
package com.zalrinor.android.powerinsight.config;

public class IntergerValidationRule extends ValidationRule {
    @Override
    public boolean isValid(Object obj) {
        boolean result=false;
        if (obj != null && obj instanceof Double) {
            double d = (Double) obj;
            if (((int) d) - d == 0) {
                result = true;
            }
        }
        return result;
    }
}
