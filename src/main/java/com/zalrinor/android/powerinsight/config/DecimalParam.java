/*
 * Converts one 16-bit register to and from a scaled decimal. Reading widens the raw short as
 * signed or unsigned, multiplies it by the factor and formats it with the configured number of
 * decimals. Writing parses the text, checks it against the validation rule when one is set,
 * divides by the factor and rounds to a raw count. The no-argument getters decode the inherited
 * mOriginData at offset 0, while the overloads take any buffer and offset, so a block of registers
 * can be decoded in place.
 */
package com.zalrinor.android.powerinsight.config;

/**
 * 十进制参数的配置类。
 *
 */
public class DecimalParam extends Param {
    /**
     * One register per parameter; getAddrLength and the constructor's address check both use it.
     */
    private static int ADDRESS_LENGTH = 1;
    private boolean mIsUnsigned;
    private double mMufactor;
    private int mDigits;
    private String mFormatStr;

    /**
     * 实例化一个“(unsigned)short + 倍率系数 + 小数位数”类型的参数的配置对象。
     * @param id 参数id
     * @param startAddress modbus地址
     * @param nameResName 参数名资源名称
     * @param isUnsigned 是否是无符号整数
     * @param unitResName 参数单位资源名称，允许为null
     * @param mufactor 乘法系数
     * @param digits 小数位数
     * @param descriptionResName 参数描述资源名称
     */
    public DecimalParam(String id, int startAddress, String nameResName, boolean isUnsigned, String unitResName, double mufactor, int digits, String descriptionResName){
        super(id, startAddress, nameResName, descriptionResName);
        // The factor must be above zero because writing divides by it, and a negative digit count
        // would yield a pattern such as "%.-1f".
        if (mufactor<=0 || digits<0)
            throw new IllegalArgumentException("mufactor or digits is null");
        // The register must end at or below 0xffff: a start of 0xfffe passes, and 0xffff is
        // rejected.
        if (startAddress+ADDRESS_LENGTH>0xffff)
            throw new IllegalArgumentException("startAddress is invalid");
        setUnitResName(unitResName);
        mIsUnsigned = isUnsigned;
        mMufactor = mufactor;
        mDigits = digits;
        mFormatStr = "%."+String.valueOf(mDigits)+"f";
    }

    @Override
    public int getAddrLength() {
        return ADDRESS_LENGTH;
    }

    /**
     * 获取用于显示的参数的值。参数值的格式可能是：原始值 * 乘法系数，包含指定的小数位数的字符串。
     * 例如，有一个参数（系数为0.01、小数位数为1），其原始值为0x32，
     * 那么它的显示字符串应为“0.5”（0x32 * 0.01 = 0.5）。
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
        if (displayStr!=null && !displayStr.isEmpty()) {
            Double value = null;
            try {
                value = Double.parseDouble(displayStr);
            } catch (Throwable e) {

            }
            if (value!=null
                    && (getValidationRule()==null
                    || getValidationRule().isValid(value))) {
                // Example: factor 0.01 and input "0.5" give 0.5 * 100 = 50, written as raw 0x32.
                double writeValue = value * (1 / mMufactor);
                data = new short[1];
                // Rounded to the nearest whole raw count before it is written.
                data[0] = (short) Math.round(writeValue);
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
     * @param data 原始数据源
     * @param offSet 偏移量
     * @return 用于显示的数据。
     */
    public String getDisplayStr(short[] data, int offSet) {
        String displayStr = null;
        // Returns null when the buffer is missing or too short; for example, offset 3 needs at
        // least 4 elements.
        if (data==null || getAddrLength()+offSet>data.length) {
        } else {
            double value;
            if (mIsUnsigned) {
                // Masking keeps raw 0xFFFF as 65535 instead of -1.
                value = 0x0000ffff & data[offSet];
            } else {
                value = data[offSet];
            }
            value = value * mMufactor;
            // Zero, including -0.0, shows as "0" instead of a padded "0.0".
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
     * 例如，有一个参数（系数为0.01、小数位数为1），其原始值为0x32，
     * 那么它的显示值应为0.5（0x32 * 0.01 = 0.5）。
     * @param data 原始数据源
     * @param offSet 偏移量
     * @return 用于显示的参数的数值。
     */
    public Double getDisplayValue(short[] data, int offSet) {
        Double displayValue = null;
        if (data==null || getAddrLength()+offSet>data.length) {
        } else {
            double value;
            if (mIsUnsigned) {
                value = 0x0000ffff & data[offSet];
            } else {
                value = data[offSet];
            }
            // Unlike the string form, the product is not rounded to the digit count.
            displayValue = value * mMufactor;
        }
        return displayValue;
    }
}
