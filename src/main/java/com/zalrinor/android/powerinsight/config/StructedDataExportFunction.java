/*
 * A Function that collects StructedDataConfig entries in insertion order. Only code in this
 * package can add entries, while getStructDataConfigList returns the live backing list.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.ArrayList;
import java.util.List;

public class StructedDataExportFunction extends Function
{
    private ArrayList<StructedDataConfig> mStructDataConfigList = new ArrayList<>();

    public StructedDataExportFunction(String id, String nameResName)
    {
        super(id, nameResName);
    }

    public List<StructedDataConfig> getStructDataConfigList()
    {
        return mStructDataConfigList;
    }

    void addStructedDataConfig(StructedDataConfig config)
    {
        mStructDataConfigList.add(config);
    }
}
