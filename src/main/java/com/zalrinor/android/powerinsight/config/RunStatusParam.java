/*
 * Turns a block of status registers into one run-state code by testing each register against its
 * own on, warning and fault bit masks. The constructor requires all three masks to match the
 * register count. getDisplayValue combines hits across the whole block, then picks a state by
 * priority: fault over warning over on. The no-argument forms read the inherited mOriginData from
 * offset 0. This parameter has no text form and no write form, and returns null for both.
 */
package com.zalrinor.android.powerinsight.config;

public class RunStatusParam extends Param
{
    private int mAddressLen;

    /**
     * There is one mask entry per register, index-aligned with the data. The arrays are kept by
     * reference, not copied.
     */
    private short[] mOnMask;
    private short[] mWarnMask;
    private short[] mFaultMask;

    public static final int RUN_STATUS_NOT_RUN = 0x1;
    public static final int RUN_STATUS_NORMAL_RUNNING = 0x2;
    public static final int RUN_STATUS_WARN = 0x3;
    public static final int RUN_STATUS_FAULT = 0x4;

    public RunStatusParam(String id, int start, String name,
                          int addresslen, String desc,
                          short[] onMask, short[] warnMask, short[] faultMask)
    {
        super(id, start, name, desc);

        // The block must hold at least one register and end at or below 65535. For example, start
        // 65530 with length 5 is accepted, but length 6 is rejected.
        if( (addresslen < 1) ||
                ((addresslen + start) > 65535) )
        {
            throw new IllegalArgumentException("addressLen or startAddress is invalid");
        }

        if( (onMask == null) || (onMask.length != addresslen) ||
                (warnMask == null) || (warnMask.length != addresslen) ||
                (faultMask == null) || (faultMask.length != addresslen) )
        {
            throw new IllegalArgumentException("mask is invalid");
        }

        mAddressLen = addresslen;
        mOnMask = onMask;
        mWarnMask = warnMask;
        mFaultMask = faultMask;
    }

    @Override
    public int getAddrLength()
    {
        return mAddressLen;
    }

    @Override
    public String getDisplayStr(short[] data, int offset)
    {
        return null;
    }

    @Override
    public String getDisplayStr()
    {
        return getDisplayStr(mOriginData, 0);
    }

    @Override
    public Double getDisplayValue(short[] data, int offset)
    {
        // Returns null instead of indexing past the end when the block doesn't fit after offset.
        if(data == null || getAddrLength() + offset > data.length)
        {
            return null;
        }

        boolean isInvOn = false;
        boolean hasFault = false;
        boolean hasWarn = false;

        // A flag is set if any bit of any register matches its mask, so one hit anywhere in the
        // block is enough.
        for(int i=0; i<mAddressLen; i++)
        {
            if((data[offset + i] & mOnMask[i]) != 0)
            {
                isInvOn = true;
            }

            if((data[offset + i] & mWarnMask[i]) != 0)
            {
                hasWarn = true;
            }

            if ((data[offset + i] & mFaultMask[i]) != 0)
            {
                hasFault = true;
            }
        }

        // Example with two registers: data {0x0001, 0x0004}, on mask {0x0001, 0}, warn mask {0,
        // 0x0004}, fault mask {0x0002, 0}. Both on and warn hit, so the result is RUN_STATUS_WARN
        // (3.0). With no hits at all it stays RUN_STATUS_NOT_RUN.
        int result = RUN_STATUS_NOT_RUN;

        if(hasFault)
        {
            result = RUN_STATUS_FAULT;
        }
        else if(hasWarn)
        {
            result = RUN_STATUS_WARN;
        }
        else if(isInvOn)
        {
            result = RUN_STATUS_NORMAL_RUNNING;
        }

        return (double) result;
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
    public String getParamType()
    {
        return getClass().getSimpleName();
    }
}
