/*
 * Maps two registers, high word first, that hold the bits of an IEEE 754 single-precision float to
 * formatted text and to a Double, and turns entered text back into those two words. Display text
 * uses the digit count fixed in the constructor. Writing parses the text, checks the validation
 * rule when one is set, narrows the value to float and splits its bits. The no-argument getters
 * decode the inherited mOriginData at offset 0.
 */
package com.zalrinor.android.powerinsight.config;

public class FloatParam extends Param {
    private static int ADDRESS_LENGTH = 2;
    private int mDigits;
    private String mFormatStr;

    /**
     * 实例化一个“float”类型的参数的配置对象。
     *
     * @param id                 参数id
     * @param startAddress       modbus地址
     * @param nameResName        参数名资源名称
     * @param unitResName        参数单位资源名称，允许为null
     * @param digits             小数位数
     * @param descriptionResName 参数描述资源名称
     */
    public FloatParam(String id, int startAddress, String nameResName, String unitResName, int digits, String descriptionResName) {
        super(id, startAddress, nameResName, descriptionResName);
        if (digits < 0)
            throw new IllegalArgumentException("digits is null");
        // Both registers must fit at or below 0xffff: a start of 0xfffd passes, and 0xfffe is
        // rejected.
        if (startAddress + ADDRESS_LENGTH > 0xffff)
            throw new IllegalArgumentException("startAddress is invalid");
        setUnitResName(unitResName);
        mDigits = digits;
        mFormatStr = "%." + String.valueOf(mDigits) + "f";
    }

    @Override
    public int getAddrLength() {
        return ADDRESS_LENGTH;
    }

    /**
     * 获取用于显示的参数的值。参数值为包含指定的小数位数的字符串。
     *
     * @return 用于显示的参数的值。
     */
    @Override
    public String getDisplayStr() {
        return getDisplayStr(mOriginData, 0);
    }

    @Override
    public Double getDisplayValue() {
        return getDisplayValue(mOriginData, 0);
    }

    @Override
    public int getParamValueInputType() {
        return INPUT_TYPE_DECIMAL;
    }

    @Override
    public short[] getWriteData(String displayStr) {
        short[] data = null;
        if (displayStr != null && !displayStr.isEmpty()) {
            Double value = null;
            try {
                value = Double.parseDouble(displayStr);
            } catch (Throwable e) {

            }
            if (value != null
                    && (getValidationRule() == null
                    || getValidationRule().isValid(value))) {
                // Narrowing to float rounds the value: 0.1 becomes bits 0x3DCCCCCD, written as
                // 0x3DCC and then 0xCCCD.
                int tmp = Float.floatToIntBits((float)value.doubleValue());
                data = new short[2];
                // The mask drops the sign bits that the arithmetic shift copies in for negative
                // values.
                data[0] = (short)((tmp >> 16) & 0x0000ffff);
                data[1] = (short)(tmp & 0x0000ffff);
            }
        }
        return data;
    }

    @Override
    public String getParamType() {
        return this.getClass().getSimpleName();
    }

    /**
     * 获取用于显示的数据，该数据的格式与{@link #getDisplayStr() getDisplayStr}的格式一致。
     *
     * @param data   原始数据源
     * @param offSet 偏移量
     * @return 用于显示的数据。
     */
    public String getDisplayStr(short[] data, int offSet) {
        String displayStr = null;
        if (data == null || getAddrLength() + offSet > data.length) {
        } else {
            int tmp = (0x0000ffff & data[offSet]) << 16;
            // Without the mask, a low word of 0x8000 or more would sign-extend and overwrite the
            // high half.
            tmp = tmp | 0x0000ffff & data[offSet + 1];

            double value = Float.intBitsToFloat(tmp);
            // Both 0 and -0 display as "0" rather than as a padded zero.
            if (value==0) {
                displayStr = String.valueOf(0);
            } else {
                displayStr = String.format(mFormatStr, value);
            }
        }
        return displayStr;
    }

    /**
     * 获取用于显示的参数的数值。
     *
     * @param data   原始数据源
     * @param offSet 偏移量
     * @return 用于显示的参数的数值。
     */
    public Double getDisplayValue(short[] data, int offSet) {
        Double displayValue = null;
        if (data == null || getAddrLength() + offSet > data.length) {
        } else {
            int tmp = (0x0000ffff & data[offSet]) << 16;
            tmp = tmp | 0x0000ffff & data[offSet + 1];

            // Widening keeps the float's exact value, so bits 0x3DCCCCCD give 0.10000000149011612,
            // not 0.1.
            displayValue = (double)Float.intBitsToFloat(tmp);
        }
        return displayValue;
    }
}
