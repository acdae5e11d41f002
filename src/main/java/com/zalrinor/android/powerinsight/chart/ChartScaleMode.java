/*
 * Four constants naming the directions in which a chart may be scaled.
 */
package com.zalrinor.android.powerinsight.chart;

public enum ChartScaleMode {
    HORIZONTAL_VERTICAL,
    HORIZONTAL,
    VERTICAL,
    NONE
}
