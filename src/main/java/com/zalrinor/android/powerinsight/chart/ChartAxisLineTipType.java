/*
 * Four constants naming axis line tip styles, from none to hollow arrow.
 */
package com.zalrinor.android.powerinsight.chart;

public enum ChartAxisLineTipType {
    NONE,
    ARROW,
    ARROW_SOLID,
    ARROW_HOLLOW
}
