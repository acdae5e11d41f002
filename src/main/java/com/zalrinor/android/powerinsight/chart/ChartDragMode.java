/*
 * Four constants naming the directions in which a chart may be dragged.
 */
package com.zalrinor.android.powerinsight.chart;

public enum ChartDragMode {
    HORIZONTAL_VERTICAL,
    HORIZONTAL,
    VERTICAL,
    NONE
}
