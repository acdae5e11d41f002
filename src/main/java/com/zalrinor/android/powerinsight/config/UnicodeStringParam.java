/*
 * Stores a string as one UTF-16 code unit per register, over a register count fixed at
 * construction. getWriteData turns text into a zero-padded register array once the optional
 * validation rule accepts it. getDisplayStr reads units back until the first zero. For example,
 * "AB" over four registers becomes {0x41, 0x42, 0, 0} and reads back as "AB". No numeric value is
 * offered.
 */
package com.zalrinor.android.powerinsight.config;

public class UnicodeStringParam extends Param
{
    private int mAddressLen;

    public UnicodeStringParam(String id, int start, String name,
                       int addr_len, String desc)
    {
        super(id, start, name, desc);

        // At least one register is required, and start plus length must not exceed 65535.
        if( (addr_len < 1) ||
                ((addr_len + start) > 65535) )
        {
            throw new IllegalArgumentException("addressLen or startAddress is invalid");
        }

        mAddressLen = addr_len;
    }

    @Override
    public int getAddrLength()
    {
        return mAddressLen;
    }

    @Override
    public String getDisplayStr()
    {
        return getDisplayStr(mOriginData, 0);
    }

    @Override
    public Double getDisplayValue()
    {
        return getDisplayValue(mOriginData, 0);
    }

    @Override
    public short[] getWriteData(String value)
    {
        short[] shortArray = null;

        // A null value, or one the configured rule rejects, yields null instead of an array. With
        // no rule, any string is taken.
        if (value != null &&
                (getValidationRule() == null || getValidationRule().isValid(value)))
        {
            shortArray = new short[mAddressLen];
            for(int i=0; i<mAddressLen; i++)
            {
                shortArray[i] = 0;
            }

            // Text longer than the register count is cut off silently. Shorter text leaves the
            // zeroed tail as a terminator.
            for(int i=0; i<value.length() && i<mAddressLen; i++)
            {
                shortArray[i] = (short) value.charAt(i);
            }
        }

        return shortArray;
    }

    @Override
    public String getDisplayStr(short[] data, int offset)
    {
        String displayStr = null;

        if (data != null &&
                (getAddrLength() + offset <= data.length))
        {
            StringBuilder strBuffer = new StringBuilder();

            for(int i=0; i<mAddressLen; i++)
            {
                // Masking keeps units above 0x7FFF positive. A zero unit ends the string, so
                // stored text cannot contain embedded zeros.
                int c = 0xFFFF & data[offset + i];
                if (c == 0)
                {
                    break;
                }

                strBuffer.appendCodePoint(c);
            }

            displayStr = strBuffer.toString();
        }

        return displayStr;
    }

    @Override
    public Double getDisplayValue(short[] data, int offset)
    {
        return null;
    }

    @Override
    public String getParamType()
    {
        return getClass().getSimpleName();
    }

    @Override
    public int getParamValueInputType()
    {
        return INPUT_TYPE_UNICODESTRING;
    }
}
