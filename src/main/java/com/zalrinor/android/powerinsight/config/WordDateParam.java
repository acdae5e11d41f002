/*
 * Decodes a date packed into one 16-bit register, with the year offset from 2000 and the month and
 * day in separate bit fields. getDisplayStr formats all three as yyyy-MM-dd, while getYear,
 * getMonth and getDay each return a single field. getDisplayValue returns the raw unsigned
 * register. Each method returns null when the data is null or the register lies past its end, and
 * each no-argument form reads mOriginData at offset 0. No write form is provided.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.Locale;

public class WordDateParam extends Param
{
    private static int ADDRESS_LENGTH = 1;

    public WordDateParam(String id, int start, String name, String descriptionResName)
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

        if(data != null && getAddrLength() + offset <= data.length)
        {
            // 日存储在16位数据的最高5位，月在第7~10位，年（相对2000年）在最低7位
            int tempDateTime = 0xFFFF & data[offset];

            // The mask keeps a date with day 16 or above from turning negative, since such a day
            // sets the short's sign bit. Example: 2024-06-15 is 24 + (6 << 7) + (15 << 11) =
            // 31512, which splits back into year 2024, month 6, day 15.
            int year = (tempDateTime & 0x7F) + 2000;
            // Fields are not range-checked, so a month of 0 or 13 to 15, or a day of 0, is printed
            // as is.
            int month = (tempDateTime & 0x780) >>> 7;
            int day = (tempDateTime & 0xF800) >>> 11;

            displayStr = String.format(Locale.getDefault(),
                    "%04d-%02d-%02d",
                    year,
                    month,
                    day);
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
        Double result = null;

        if(data != null && getAddrLength() + offset <= data.length)
        {
            // The value is the whole unsigned register, not a count of days; for example,
            // 2024-06-15 gives 31512.0.
            long tempDateTime = 0xFFFF & data[offset];
            result = (double) tempDateTime;
        }
        return result;
    }

    @Override
    public Double getDisplayValue()
    {
        return getDisplayValue(mOriginData, 0);
    }

    @Override
    public short[] getWriteData(String value)
    {
        return null;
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

    public Integer getYear(short[] data, int offset)
    {
        Integer result = null;

        if(data != null && getAddrLength() + offset <= data.length)
        {
            // 日存储在16位数据的最高5位，月在第7~10位，年（相对2000年）在最低7位
            int tempDateTime = 0xFFFF & data[offset];
            // The year spans 2000 to 2127 because the field has seven bits.
            result = (tempDateTime & 0x7F) + 2000;
        }

        return result;
    }

    public Integer getYear()
    {
        return getYear(mOriginData, 0);
    }

    public Integer getMonth(short[] data, int offset)
    {
        Integer result = null;

        if(data != null && getAddrLength() + offset <= data.length)
        {
            // 日存储在16位数据的最高5位，月在第7~10位，年（相对2000年）在最低7位
            int tempDateTime = 0xFFFF & data[offset];
            result = (tempDateTime & 0x780) >>> 7;
        }

        return result;
    }

    public Integer getMonth()
    {
        return getMonth(mOriginData, 0);
    }

    public Integer getDay(short[] data, int offset)
    {
        Integer result = null;

        if(data != null && getAddrLength() + offset <= data.length)
        {
            // 日存储在16位数据的最高5位，月在第7~10位，年（相对2000年）在最低7位
            int tempDateTime = 0xFFFF & data[offset];
            // Five bits give a day of 0 to 31, with no check against the month.
            result = (tempDateTime & 0xF800) >>> 11;
        }

        return result;
    }

    public Integer getDay()
    {
        return getDay(mOriginData, 0);
    }
}
