/*
 * Three axis positions; LEFT and RIGHT lay out vertically, BOTTOM horizontally.
 */
package com.zalrinor.android.powerinsight.chart;

public enum ChartAxisPosition {
    LEFT,
    RIGHT,
    BOTTOM
}
