/*
 * Formats each numeric tick label of a fixed-tick continuous chart axis through one DecimalFormat,
 * which callers may replace.
 */
package com.zalrinor.android.powerinsight.chart;

import android.content.Context;

import java.text.DecimalFormat;

public class FixedTickNumberChartAxis extends FixedTickContinuousDataChartAxis {

	private DecimalFormat mTickValueFormat = (DecimalFormat)DecimalFormat.getInstance();
    
    FixedTickNumberChartAxis(Context context,ChartAxisPosition axisPosition,boolean isExtendAxis){
    	super(context,axisPosition,isExtendAxis);
    	// The pattern keeps at most two fraction digits and drops trailing zeros. For example,
    	// 3.456 shows as 3.46 and 2.0 shows as 2.
    	mTickValueFormat.applyPattern("###.##");
    }
    
    public DecimalFormat getTickValueFormat() {
		return mTickValueFormat;
	}

	public void setTickValueFormat(DecimalFormat tickValueFormat) {
		mTickValueFormat = tickValueFormat;
	}



	@Override
	protected String getTickText(float tickValue, int tickIndex) {
		return mTickValueFormat.format(tickValue);
	} 
}
