/*
 * Says whether a legend sits above or below the chart view area.
 */
package com.zalrinor.android.powerinsight.chart;

public enum LegendAreaPostion {
	TOP_OF_CHART_VIEW_AREA,
	BOTTOM_OF_CHART_VIEW_AREA
}
