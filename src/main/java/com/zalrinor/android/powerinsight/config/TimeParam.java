/*
 * Maps a three-register time of day (hour, minute, second) to and from the text HH:MM:SS. Reading
 * formats the registers at the given offset, or mOriginData at 0 for the no-argument form. Writing
 * ignores its input and builds the value from the device clock. No numeric value is offered.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.Calendar;
import java.util.Locale;

public class TimeParam extends Param
{
    /**
     * The three registers hold hour, minute and second, in that order.
     */
    private static int ADDRESS_LENGTH = 3;

    public TimeParam(String id, int start, String name, String descriptionResName)
    {
        super(id, start, name, descriptionResName);
    }

    @Override
    public int getAddrLength()
    {
        return ADDRESS_LENGTH;
    }

    @Override
    public String getDisplayStr(short[] data, int offset)
    {
        String displayStr = null;

        if(data != null && getAddrLength() + offset<= data.length)
        {
            // Values are printed as stored, without checks, so registers {9, 5, 7} give "09:05:07"
            // and a negative register prints with its minus sign.
            displayStr = String.format(Locale.getDefault(),
                    "%02d:%02d:%02d",
                    data[offset],
                    data[offset + 1],
                    data[offset + 2]);
        }

        return displayStr;
    }

    @Override
    public String getDisplayStr()
    {
        return getDisplayStr(mOriginData, 0);
    }

    @Override
    public Double getDisplayValue(short[] data, int offset)
    {
        return null;
    }

    /**
     * 写入的时候不用传内容，直接返回系统时间
     *
     * @param value 写入的内容，这里不使用
     * */
    @Override
    public short[] getWriteData(String value)
    {
        Calendar cal = Calendar.getInstance();

        return new short[]{(short)cal.get(Calendar.HOUR_OF_DAY),
                (short)cal.get(Calendar.MINUTE),
                (short)cal.get(Calendar.SECOND)};
    }

    @Override
    public Double getDisplayValue()
    {
        return getDisplayValue(mOriginData, 0);
    }

    @Override
    public boolean isImmediate()
    {
        return true;
    }

    @Override
    public String getParamType()
    {
        return getClass().getSimpleName();
    }
}
