/*
 * Tracks the reading of stored energy history. setBasicInfo takes the save date and how many
 * months and years are kept, then creates one empty EnergyData slot per month counting back from
 * the save month and per year counting back from the save year. Each slot starts pending (null).
 * The succeed methods set a slot to true with its data, the failed methods set a pending slot to
 * false, and the reRead methods return a pending or failed slot to pending. Calls for dates
 * without a slot are ignored, so setBasicInfo must come first; calling it again drops every slot
 * and its state.
 */
package com.zalrinor.android.powerinsight.config;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.zalrinor.android.powerinsight.Utils;

import java.util.Calendar;

/**
 * 电量数据导出功能子类。
 * 含有6种基本信息，如下:
 * 　1.当前保存的年(保存PV的累计发电数据用)
 * 　2.当前保存的月(保存PV的累计发电数据用)
 * 　3.当前保存的日(保存PV的累计发电数据用)
 * 　4.需要存储的月份个数
 * 　5.需要存储的年份个数
 * 　6.版本号
 * 并按月、按年保存电量数据及其读取状态。
 */
public class EnergyDataExportFunction extends Function {

    /**
     * Raw daily counts are multiplied by this, so raw 125 becomes 12.5; yearly data is kept
     * unscaled.
     */
    private static final double MUFACTOR_DAY_ENERGY = 0.1;

    private Integer mCurSaveYear;
    private Integer mCurSaveMonth;
    private Integer mCurSaveDay;
    private Integer mMonthCount;
    private Integer mYearCount;
    private Integer mVersion;

    /**
     * Month slots are keyed by getMonthEnergySaveKey and year slots by getYearEnergySaveKey; both
     * maps hold only the dates that setBasicInfo created.
     */
    private SparseArray<EnergyData> mMonthEnergyDatas;
    private SparseArray<EnergyData> mYearEnergyDatas;

    /**
     * Only setBasicInfoReadResult changes this; setBasicInfo leaves it as is.
     */
    private Boolean mBasicInfoReadResult;

    /**
     * Holds one slot's state. data and readResult are both null while pending. After a success,
     * readResult is true, and data may still be null if the input was short.
     */
    public static class EnergyData {
        /**
         * 读取数据。null代表没有读取，不为null代表是读取到的内容。
         */
        public float[] data;
        /**
         * 读取状态。null代表没有读取，true代表成功，false代表失败。
         */
        public Boolean readResult;

        public EnergyData() {
            data = null;
            readResult = null;
        }
    }

    /**
     * 初始化指定id和参数名称的功能配置对象。
     *
     * @param id            功能id
     * @param nameResName   功能名称
     */
    @SuppressLint("UseSparseArrays")
    public EnergyDataExportFunction(final String id, final String nameResName) {
        super(id, nameResName);

        mCurSaveYear = null;
        mCurSaveMonth = null;
        mCurSaveDay = null;
        mMonthCount = null;
        mYearCount = null;
        mVersion = null;
        mMonthEnergyDatas = new SparseArray<>();
        mYearEnergyDatas = new SparseArray<>();
        mBasicInfoReadResult = null;
    }

    public boolean isBasicInfoValid(Integer curSaveYear,
                                    Integer curSaveMonth,
                                    Integer curSaveDay,
                                    Integer monthCount,
                                    Integer yearCount,
                                    Integer version) {
        // All six values must be present, the date must pass Utils.isDateValid, and both counts
        // must be zero or more; the version's value is not checked.
        return (
                (curSaveYear != null && curSaveMonth != null && curSaveDay != null && monthCount != null && yearCount != null && version != null)
                        && Utils.isDateValid(curSaveYear, curSaveMonth, curSaveDay)
                        && (monthCount >= 0 && yearCount >= 0)
        );

    }

    /**
     * 设置导出数据功能的基本信息。
     *
     * @param curSaveYear 当前保存的年(保存PV的累计发电数据用)
     * @param curSaveMonth 当前保存的月(保存PV的累计发电数据用)
     * @param curSaveDay 当前保存的日(保存PV的累计发电数据用)
     * @param monthCount 需要存储的月份个数
     * @param yearCount 需要存储的年份个数
     * @param version 版本号
     */
    public void setBasicInfo(Integer curSaveYear,
                             Integer curSaveMonth,
                             Integer curSaveDay,
                             Integer monthCount,
                             Integer yearCount,
                             Integer version) {
        // Slots are cleared first, so invalid input also leaves no slots and makes hasBasicInfo
        // false.
        mMonthEnergyDatas.clear();
        mYearEnergyDatas.clear();
        if (!isBasicInfoValid(curSaveYear, curSaveMonth, curSaveDay, monthCount, yearCount, version)) {
            mMonthCount = null;
            mYearCount = null;
            mCurSaveYear = null;
            mCurSaveMonth = null;
            mCurSaveDay = null;
            mVersion = null;
        } else {
            mMonthCount = monthCount;
            mYearCount = yearCount;

            mCurSaveYear = curSaveYear;
            mCurSaveMonth = curSaveMonth;
            mCurSaveDay = curSaveDay;
            mVersion = version;

            Calendar cal = Calendar.getInstance();
            // Calendar months count from 0, hence the -1.
            cal.set(mCurSaveYear, mCurSaveMonth - 1, mCurSaveDay);
            // Starting one month ahead makes the first -1 step inside the loop land on the save
            // month. Example: save date 2024-02-10 with monthCount 3 gives slots for 2024-02,
            // 2024-01 and 2023-12, with keys 290, 289 and 288. Calendar.add clamps the day (31
            // March steps to 30 April), so the month sequence stays right.
            cal.add(Calendar.MONTH, 1);
            for (int i = 0; i < monthCount; ++i) {
                cal.add(Calendar.MONTH, -1);
                int curMonth = cal.get(Calendar.MONTH) + 1;
                int curYear = cal.get(Calendar.YEAR);
                mMonthEnergyDatas.put(getMonthEnergySaveKey(curYear, curMonth), new EnergyData());
            }

            // Resets to the save date because the month loop moved the calendar; yearCount 2 in
            // 2024 then gives keys 24 and 23.
            cal.set(mCurSaveYear, mCurSaveMonth - 1, mCurSaveDay);
            cal.add(Calendar.YEAR, 1);
            for (int i = 0; i < yearCount; ++i) {
                cal.add(Calendar.YEAR, -1);
                int curYear = cal.get(Calendar.YEAR);
                mYearEnergyDatas.put(getYearEnergySaveKey(curYear), new EnergyData());
            }
        }
    }

    /**
     * 获取读取基本信息的结果。
     * @return 读取基本信息的结果。
     */
    public Boolean getBasicInfoReadResult() {
        return mBasicInfoReadResult;
    }

    /**
     * 设置读取基本信息的结果。
     * @param readResult 读取基本信息的结果
     */
    public void setBasicInfoReadResult(Boolean readResult) {
        mBasicInfoReadResult = readResult;
    }

    /**
     * 判断是否含有基本信息。此基本信息指：“当前保存的年(保存PV的累计发电数据用)、当前保存的月(保存PV的累计发电数据用)、当前保存的日(保存PV的累计发电数据用)、需要存储的月份个数、需要存储的年份个数、版本号”。
     * @return 判断是否含有基本信息。
     */
    public boolean hasBasicInfo() {
        // setBasicInfo sets these six fields together or nulls them together, so this is true only
        // after a valid call.
        return mCurSaveYear!=null
                && mCurSaveMonth!=null
                && mCurSaveDay!=null
                && mMonthCount!=null
                && mYearCount!=null
                && mVersion!=null;
    }

    private int getMonthEnergySaveKey(int year, int month) {
        // Months 1 to 12 make keys that run on across years: 2023-12 is 288 and 2024-01 is 289.
        return ((year-2000) * 12) + month;
    }

    private int getYearEnergySaveKey(int year) {
        return year - 2000;
    }

    /**
     * 获取当前保存的年(保存PV的累计发电数据用)。
     * @return 当前保存的年(保存PV的累计发电数据用)。
     */
    public Integer getCurSaveYear() {
        return mCurSaveYear;
    }

    /**
     * 获取当前保存的月(保存PV的累计发电数据用)。
     * @return 当前保存的月(保存PV的累计发电数据用)。
     */
    public Integer getCurSaveMonth() {
        return mCurSaveMonth;
    }

    /**
     * 获取当前保存的日(保存PV的累计发电数据用)。
     * @return 当前保存的日(保存PV的累计发电数据用)。
     */
    public Integer getCurSaveDay() {
        return mCurSaveDay;
    }

    /**
     * 获取需要存储的月份个数。
     * @return 需要存储的月份个数。
     */
    public Integer getMonthCount() {
        return mMonthCount;
    }

    /**
     * 获取需要存储的年份个数。
     * @return 需要存储的年份个数。
     */
    public Integer getYearCount() {
        return mYearCount;
    }

    /**
     * 获取版本号。
     * @return 版本号。
     */
    public Integer getVersion() {
        return mVersion;
    }

    /**
     * 标记指定日期的电量数据读取成功。
     * @param year 指定数据对应的年
     * @param month 指定数据对应的月
     * @param data 指定数据。数据必须在{@link #setBasicInfo setBasicInfo} 之后传入。
     */
    public void succeedReadMonthEnergy(int year, int month, int[] data) {
        EnergyData energyData = mMonthEnergyDatas.get(getMonthEnergySaveKey(year, month));
        if (energyData != null) {
            // Only the first 31 values are used, and a null or shorter array still marks the slot
            // successful, with null data. A success also overwrites an earlier failure.
            if (data == null || data.length < 31) {
                energyData.data = null;
            } else {
                float[] fdata = new float[31];
                for (int i = 0; i < 31; ++i) {
                    fdata[i] = (float)(data[i] * MUFACTOR_DAY_ENERGY);
                }
                energyData.data = fdata;
            }
            energyData.readResult = true;
        }
    }

    /**
     * 标记指定日期的电量数据最终读取失败。
     * @param year 指定数据对应的年
     * @param month 指定数据对应的月
     */
    public void failedReadMonthEnergy(int year, int month) {
        EnergyData energyData = mMonthEnergyDatas.get(getMonthEnergySaveKey(year, month));
        // Only a pending slot becomes failed; a successful or already failed slot keeps its state.
        if (energyData != null && energyData.readResult == null) {
            energyData.data = null;
            energyData.readResult = false;
        }
    }

    /**
     * 标记指定日期的电量数据读取失败，重新读取。
     * @param year 指定数据对应的年
     * @param month 指定数据对应的月
     * @return 读取失败状态是否能够被更改为待读取状态(true)。此参数可用于实现对记录的读取失败次数进行限制，例如限定最多重新读取3次等。
     */
    public boolean reReadMonthEnergy(int year, int month) {
        boolean result = false;
        EnergyData energyData = mMonthEnergyDatas.get(getMonthEnergySaveKey(year, month));
        // The second test runs only when readResult is non-null. A pending or failed slot returns
        // to pending and yields true; a successful or missing slot yields false.
        if (energyData != null && (energyData.readResult == null || energyData.readResult == false)) {
            energyData.data = null;
            energyData.readResult = null;
            result = true;
        }
        return result;
    }

    /**
     * 获取指定日期的电量数据。
     * @param year 指定数据对应的年
     * @param month 指定数据对应的月
     * @return 制定日期的电量数据。
     */
    public EnergyData getMonthEnergy(int year, int month) {
        // Returns the slot object itself, or null for a date that setBasicInfo did not create.
        return mMonthEnergyDatas.get(getMonthEnergySaveKey(year, month));
    }

    /**
     * 标记指定日期的电量数据读取成功。
     * @param year 指定数据对应的年
     * @param data 指定数据。数据必须在{@link #setBasicInfo setBasicInfo} 之后传入。
     */
    public void succeedReadYearEnergy(int year, int[] data) {
        EnergyData energyData = mYearEnergyDatas.get(getYearEnergySaveKey(year));
        if (energyData != null) {
            // Follows the same rules as the month version, but with 12 values and no scaling.
            if (data == null || data.length < 12) {
                energyData.data = null;
            } else {
                float[] fdata = new float[12];
                for (int i = 0; i < 12; ++i) {
                    fdata[i] = (float)(data[i]);
                }
                energyData.data = fdata;
            }
            energyData.readResult = true;
        }
    }

    /**
     * 标记指定日期的电量数据最终读取失败。
     * @param year 指定数据对应的年
     */
    public void failedReadYearEnergy(int year) {
        EnergyData energyData = mYearEnergyDatas.get(getYearEnergySaveKey(year));
        // As with months, only a pending slot becomes failed.
        if (energyData != null && energyData.readResult == null) {
            energyData.data = null;
            energyData.readResult = false;
        }
    }

    /**
     * 标记指定日期的电量数据读取失败，重新读取。
     * @param year 指定数据对应的年
     * @return 读取失败状态是否能够被更改为待读取状态(true)。此参数可用于实现对记录的读取失败次数进行限制，例如限定最多重新读取3次等。
     */
    public boolean reReadYearEnergy(int year) {
        boolean result = false;
        EnergyData energyData = mYearEnergyDatas.get(getYearEnergySaveKey(year));
        // A pending or failed slot returns to pending and yields true; otherwise the result is
        // false.
        if (energyData != null && (energyData.readResult == null || energyData.readResult == false)) {
            energyData.data = null;
            energyData.readResult = null;
            result = true;
        }
        return result;
    }

    /**
     * 获取指定日期的电量数据。
     * @param year 指定数据对应的年
     * @return 制定日期的电量数据。
     */
    public EnergyData getYearEnergy(int year) {
        return mYearEnergyDatas.get(getYearEnergySaveKey(year));
    }
}
