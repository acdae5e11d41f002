/*
 * Holds one validated description of a structured data block: an id, a name resource name, a
 * storage type, a byte order, and the register ids where its start address, address count, data
 * count, write index and optional software version are found. The constructor rejects bad input
 * with IllegalArgumentException, and the fields are only read through getters afterwards. Every
 * instance therefore satisfies the constructor's rules. Three static Param instances are also
 * exposed as constants.
 */
package com.zalrinor.android.powerinsight.config;

public class StructedDataConfig
{
    /**
     * These are the accepted spellings of storage type and byte order. The constructor compares
     * them case-insensitively, so "RAM" passes as well.
     */
    public static final String STORAGE_TYPE_E2 = "e2";
    public static final String STORAGE_TYPE_RAM = "ram";
    public static final String BYTE_ORDER_LITTLEENDIAN = "littleendian";
    public static final String BYTE_ORDER_BIGENDIAN = "bigendian";
    private String mId;
    private String mNameResName;
    private String mStorageType;
    private String mByteorder;
    private int mStartAddrModbusId;
    private int mAddrCountModbusId;
    private int mDataCountModbusId;
    private int mWriteIndexModbusId;
    private Integer mSoftVersionModbusId;
    /**
     * These are single static instances reused by every caller, so any state they hold is shared
     * across all configs.
     */
    public static final LongDecimalParam PARAM_START_ADDR =
            new LongDecimalParam("a", 0, null, true, null, 1.0,
                    0, null);

    public static final DecimalParam PARAM_OHTERS =
            new DecimalParam("a", 0, null, true, null, 1.0,
                    0, null);

    public static final AsciiStringParam PARAM_SOFT_VERSION = new AsciiStringParam("a", 0, null, 5, null);
    public StructedDataConfig(String id, String nameResName, String storageType, String byteorder,
                              int stAddrModbusId,
                              int addrCountModbusId,
                              int dataCountModbusId,
                              int writeIndexModbusId,
                              Integer softVersionModbusId)
    {
        // checking parameters
        if( (id == null || id.isEmpty()) ||
                (nameResName == null || nameResName.isEmpty()) ||
                (storageType == null || storageType.isEmpty()) ||
                ((STORAGE_TYPE_E2.equalsIgnoreCase(storageType) == false) &&
                (STORAGE_TYPE_RAM.equalsIgnoreCase(storageType) == false) ) ||
                (byteorder == null || byteorder.isEmpty()) ||
                ((BYTE_ORDER_LITTLEENDIAN.equalsIgnoreCase(byteorder) == false) &&
                        (BYTE_ORDER_BIGENDIAN.equalsIgnoreCase(byteorder) == false) ) ||
                stAddrModbusId < 0 || stAddrModbusId > 65535 ||
                addrCountModbusId < 0 || addrCountModbusId > 65535 ||
                dataCountModbusId < 0 || dataCountModbusId > 65535 ||
                writeIndexModbusId < 0 || writeIndexModbusId > 65535 ||
                (softVersionModbusId != null &&
                        (softVersionModbusId < 0 || softVersionModbusId > 65535) ) )
        {
            // Any one failing check rejects the whole call: a null or empty string, a storage type
            // other than e2 or ram, a byte order other than littleendian or bigendian, a register
            // id outside 0 to 65535, or a non-null software version id outside that range.
            throw new IllegalArgumentException("StructedDataConfig()'s param is invalid");
        }

        mId = id;
        mNameResName = nameResName;
        // Stored exactly as passed and not normalised, so getStorageType may return "E2" or "e2".
        // Compare with equalsIgnoreCase.
        mStorageType = storageType;
        mByteorder = byteorder;

        mStartAddrModbusId = stAddrModbusId;
        mAddrCountModbusId = addrCountModbusId;
        mDataCountModbusId = dataCountModbusId;
        mWriteIndexModbusId = writeIndexModbusId;
        // May be null, meaning no software version register was given. Callers of
        // getSoftVersionModbusId must handle null.
        mSoftVersionModbusId = softVersionModbusId;
    }

    public String getId()
    {
        return mId;
    }

    public String getNameResName()
    {
        return mNameResName;
    }

    public String getStorageType()
    {
        return mStorageType;
    }

    public String getByteorder()
    {
        return mByteorder;
    }

    public int getStartAddrModbusId()
    {
        return mStartAddrModbusId;
    }

    public int getAddrCountModbusId()
    {
        return mAddrCountModbusId;
    }

    public int getDataCountModbusId()
    {
        return mDataCountModbusId;
    }

    public int getWriteIndexModbusId()
    {
        return mWriteIndexModbusId;
    }

    public Integer getSoftVersionModbusId()
    {
        return mSoftVersionModbusId;
    }
}
