package com.zalrinor.android.powerinsight.config;

/**
 * 十六进制参数的配置类。
 *
 */
public class HexParam extends Param {
    private static int ADDRESS_LENGTH = 1;

    /**
     * 实例化一个“Hex”类型的参数的配置对象。
     *
     * @param id                 参数id
     * @param startAddress       modbus地址
     * @param nameResName        参数名资源名称
     * @param descriptionResName 参数描述资源名称
     */
    public HexParam(String id, int startAddress, String nameResName, String descriptionResName) {
        super(id, startAddress, nameResName, descriptionResName);
    }

    @Override
    public int getAddrLength() {
        return ADDRESS_LENGTH;
    }

    /**
     * 获取用于显示的参数的值。参数值为16进制格式的字符串。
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
        return INPUT_TYPE_HEX;
    }

    @Override
    public short[] getWriteData(String displayStr) {
        short[] data = null;
        if (displayStr!=null && !displayStr.isEmpty()) {
            Integer value = null;
            try {
                // Radix 16 also accepts a leading sign, so "-1" parses to -1.
                value = Integer.parseInt(displayStr, 16);
            } catch (Throwable e) {

            }
            if (value!=null && value>=0 && value<=0xFFFF) {
                // Rules are given a Double because numeric rules such as
                // DiscreteValueValidationRule accept only Double.
                Double valueD = value.doubleValue();
                if (getValidationRule() == null
                        || getValidationRule().isValid(valueD)) {
                    data = new short[1];
                    // The value is within 0..0xFFFF here, so the cast keeps all of it. The rule
                    // saw the full value before this cast.
                    data[0] = (short) (int) value;
                }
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
        if (data==null || getAddrLength()+offSet>data.length) {
        } else {
            int value = (0x0000ffff & data[offSet]);
            // Lowercase hex of the unsigned word, padded to four digits: 0x00A shows as "000a".
            displayStr = Integer.toHexString(value);
            if (displayStr.length()<4) {
                displayStr = "0000".substring(0, 4-displayStr.length()) + displayStr;
            }
        }
        return displayStr;
    }

    /**
     * 获取用于显示的参数的数值。参数的数值为原始数值，不是16进制字符串。
     * @param data 原始数据源
     * @param offSet 偏移量
     * @return 用于显示的参数的数值。
     */
    public Double getDisplayValue(short[] data, int offSet) {
        // Masked as unsigned, so 0xFFFF gives 65535.0 and the value is never negative.
        return (data==null || getAddrLength()+offSet>data.length) ? null : (double)(0x0000ffff & data[offSet]);
    }
}
