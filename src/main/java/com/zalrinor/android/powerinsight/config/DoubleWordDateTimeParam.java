/*
 * Decodes two registers, high word first, into a packed 32-bit date and time. The result is shown
 * as zero-padded year-month-day hour:minute:second text or as the unsigned raw number.
 * getWriteData returns null for every input, and isImmediate returns true.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.Locale;

/**
 * “Double Word日期时间”类型的参数配置类。
 * 保存为一个32位二进制数值（两个寄存器，高位字在前），按位分为6个字段：
 *   bit31-26：年(2000+)
 *   bit25-22：月
 *   bit21-17：日
 *   bit16-12：时
 *   bit11-6 ：分
 *   bit5-0  ：秒
 */

public class DoubleWordDateTimeParam extends Param {
    private static int ADDRESS_LENGTH = 2;

    /**
     * 实例化一个“Double Word日期时间”类型的参数配置对象。
     * @param id 参数id
     * @param startAddress modbus地址
     * @param nameResName 参数名资源名称
     * @param descriptionResName 参数描述资源名称
     */
    public DoubleWordDateTimeParam(String id, int startAddress, String nameResName, String descriptionResName) {
        super(id, startAddress, nameResName, descriptionResName);
    }

    @Override
    public int getAddrLength() {
        return ADDRESS_LENGTH;
    }

    /**
     * 获取用于显示的参数的值。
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
    public boolean isImmediate() {
        return true;
    }

    @Override
    public String getParamType() {
        return this.getClass().getSimpleName();
    }

    public short[] getWriteData(String displayStr) {
        return null;
    }

    /**
     * 获取用于显示的数据，该数据的格式与{@link #getDisplayStr() getDisplayStr} 保持一致。
     * @param data 原始数据源
     * @param offSet 偏移量
     * @return 用于显示的数据。
     */
    public String getDisplayStr(short[] data, int offSet) {
        String displayStr = null;
        if (data==null || getAddrLength()+offSet>data.length) {
        } else {
            // Each word is masked before combining, so a low word of 0x8000 or more cannot
            // sign-extend over the high half: 0x6162 and 0x87AD give 0x616287AD.
            int tempDateTime = ((0x0000ffff & data[offSet + 0]) << 16) | (0x0000ffff & data[offSet + 1]);
            // Unsigned shifts keep the top field from sign-extending, so years run from 2000 to
            // 2063. 0x616287AD decodes to 24, 5, 17, 8, 30 and 45, giving "2024-05-17 08:30:45".
            // Fields are not range-checked, so a month of 0 prints as 00.
            int year = 2000 + ((tempDateTime & 0b11111100000000000000000000000000) >>> 26);
            int month = (tempDateTime & 0b00000011110000000000000000000000) >>> 22;
            int day = (tempDateTime & 0b00000000001111100000000000000000) >>> 17;
            int hour = (tempDateTime & 0b00000000000000011111000000000000) >>> 12;
            int minute = (tempDateTime & 0b00000000000000000000111111000000) >>> 6;
            int second = (tempDateTime & 0b00000000000000000000000000111111);
            displayStr = String.format(Locale.getDefault(), "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
        }
        return displayStr;
    }

    /**
     * 获取用于显示的参数的数值。
     * @param data 原始数据源
     * @param offSet 偏移量
     * @return 用于显示的参数的数值。
     */
    public Double getDisplayValue(short[] data, int offSet) {
        Double displayValue = null;
        if (data==null || getAddrLength()+offSet>data.length) {
        } else {
            // The int expression is negative once bit 31 is set (years from 2032 on), so the mask
            // after widening restores the unsigned value; 0x616287AD gives 1633847213.
            long tempDateTime = ((0x0000ffff & data[offSet + 0]) << 16) | (0x0000ffff & data[offSet + 1]);
            tempDateTime &= 0xffffffffL;
            displayValue = (double)tempDateTime;
        }
        return displayValue;
    }
}
