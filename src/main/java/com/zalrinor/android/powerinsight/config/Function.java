/*
 * Abstract base that names a group of parameters by id and keeps an ordered, duplicate-free list
 * of the parameter ids it refers to.
 */
package com.zalrinor.android.powerinsight.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 逆变器某项功能的配置类。
 * 此功能并非指某些实际的功能，例如启停机控制、清除故障等，而是将一些相关的Param组合
 * 在一起显示的一个名字/描述。
 */
public abstract class Function {
    private String mId;
    private String mNameResName;
    private ArrayList<String> mRefParamList;

    /**
     * 初始化指定id和参数名称的功能配置对象。
     * @param id 功能id
     * @param nameResName 功能名称
     */
    public Function(final String id, final String nameResName)
    {
        // The id is required; the name resource may be null.
        if (id==null || id.isEmpty())
            throw new IllegalArgumentException("id is null or empty");

        mId = id;
        mNameResName = nameResName;
        mRefParamList = new ArrayList<String>();
    }

    /**
     * 获取id。
     * @return id。
     */
    public String getId() {
        return mId;
    }

    /**
     * 获取功能的名称资源名称。
     * @return 功能的名称资源名称。
     */
    public String getNameResName() {
        return mNameResName;
    }

    /**
     * 获取Function引用的参数列表。
     * @return Function引用的参数列表。
     */
    public List<String> getRefParamList() {
        // Returns the backing list itself, not a copy.
        return mRefParamList;
    }

    /**
     * 给Function的RefParamList添加参数id。
     * paramId为null、空或已存在于列表中时抛出异常。
     * @param paramId 要给逆变器功能添加的参数的id
     */
    void addRefParam(final String paramId) {
        if (paramId==null || paramId.isEmpty())
            throw new IllegalArgumentException("paramId is null or empty");
        // Insertion order is kept, and the duplicate check is a linear scan of the list.
        if (mRefParamList.contains(paramId))
            throw new IllegalArgumentException("paramId already in refParamList");

        mRefParamList.add(paramId);
    }
}
