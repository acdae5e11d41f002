/*
 * Labels fixed ticks on a time axis by reading each tick value as a whole number of minutes after
 * a start date and time, then formatting the result with a date pattern. The tick at index 0 uses
 * its own pattern and all others share a second one; both start as hours and minutes.
 */
package com.zalrinor.android.powerinsight.chart;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FixedTickHourMinuteChartAxis extends FixedTickContinuousDataChartAxis {
    /**
     * Scratch calendar reused by both getTickText methods, so each call overwrites it.
     */
    private Calendar mTempDateTime = Calendar.getInstance();
    /**
     * Holds the time of construction until setStartDateTime is called.
     */
    private Calendar mStartDateTime = Calendar.getInstance();
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private String mFirstTickFormatStr = "HH:mm";
    private String mTickFormatStr = "HH:mm";

    /**
     * Patterns take effect at the next measure(), when the tick texts are rebuilt.
     */
    public void setFirstTickFormatStr(String str) {
        mFirstTickFormatStr = str;
    }

    public void setTickFormatStr(String str) {
        mTickFormatStr = str;
    }

    FixedTickHourMinuteChartAxis(Context context, ChartAxisPosition position, boolean isExtendAxis) {
        super(context, position, isExtendAxis);
    }

    /**
     * Month is zero-based as in Calendar, and seconds and milliseconds keep their earlier values.
     */
    public void setStartDateTime(int year, int month, int day, int hour, int minute) {
        mStartDateTime.set(year, month, day, hour, minute);
    }

    public void setStartDateTime(Date date) {
        mStartDateTime.setTime(date);
    }

    @Override
    protected String getTickText(float tickValue, int tickIndex) {
        String resultStr;
        mTempDateTime.setTime(mStartDateTime.getTime());
        // The cast drops any fraction of a minute: 90.7 gives 1 h 30 min after the start.
        mTempDateTime.add(Calendar.MINUTE, (int)tickValue);

        if (tickIndex == 0) {
            mDateFormat.applyPattern(mFirstTickFormatStr);
            resultStr = mDateFormat.format(mTempDateTime.getTime());
        } else {
            mDateFormat.applyPattern(mTickFormatStr);
            resultStr = mDateFormat.format(mTempDateTime.getTime());
        }

        return resultStr;
    }

    /**
     * Formats with the caller's formatter and ignores both stored patterns.
     */
    String getTickText(float tickValue, SimpleDateFormat dateFormat) {
        mTempDateTime.setTime(mStartDateTime.getTime());
        mTempDateTime.add(Calendar.MINUTE, (int)tickValue);

        return dateFormat.format(mTempDateTime.getTime());
    }
}
