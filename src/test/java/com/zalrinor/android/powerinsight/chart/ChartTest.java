/*
 * Draws charts off screen at a fixed size and checks where the plot area, grid lines, data points
 * and tick labels end up, reading the fields and axes the chart holds. Each test sets both axes'
 * ranges and fixed ticks and hands the data to the chart, and it reads positions only after
 * drawAt. Expected pixels are computed from the plot rectangle, whose right and bottom edges are
 * exclusive. A value at an axis maximum therefore lands on right - 1 or on the top edge, and a
 * minimum lands on left or bottom - 1.
 */
package com.zalrinor.android.powerinsight.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {
    /**
     * Exact measure specs fix the chart's size, and layout at the origin makes its coordinates
     * match the bitmap it is drawn into.
     */
    private static void drawAt(Chart chart, int width, int height) {
        chart.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, width, height);
        chart.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Builds the fixed-tick list in the order the values are given.
     */
    private static List<FixedTickContinuousDataChartAxis.FixedTick> ticks(float... values) {
        List<FixedTickContinuousDataChartAxis.FixedTick> ticks = new ArrayList<>();
        for (float v : values) {
            ticks.add(new FixedTickContinuousDataChartAxis.FixedTick(v));
        }
        return ticks;
    }

    @Test
    public void energyPointsAndYTicksScaleIntoThePlotAreaBelowTitleAndLegend() {
        EnergyChart chart = new EnergyChart(RuntimeEnvironment.getApplication());
        FixedTickNumberChartAxis y = (FixedTickNumberChartAxis) chart.getChartAxisY1();
        y.setMinValue(0);
        y.setMaxValue(10);
        y.setFixedTicks(ticks(2.5f, 5f, 7.5f, 10f));
        FixedTickNumberChartAxis x = (FixedTickNumberChartAxis) chart.getChartAxisX();
        x.setMinValue(1);
        x.setMaxValue(31);
        x.setFixedTicks(ticks(1, 8, 15, 22, 29));
        List<EnergyChart.EnergyData> data = Arrays.asList(new EnergyChart.EnergyData(1, 5),
                new EnergyChart.EnergyData(16, 10), new EnergyChart.EnergyData(31, 0));
        chart.setEnergyDatas(data, false);
        drawAt(chart, 400, 300);

        android.graphics.RectF area = chart.mChartContentAreaRect;
        // The plot lies under the title band and the legend rule, and above the X axis band.
        assertTrue(area.top > chart.mLegendAreaRect.bottom && chart.mLegendAreaRect.top > chart.mTitleAreaRect.bottom);
        assertTrue(area.bottom < 300 - x.getAxisAreaWidthOrHeight() + 1);
        assertTrue(area.left >= y.getAxisAreaWidthOrHeight());
        // bottom and height describe the usable vertical span: value 10, the maximum, maps to
        // area.top and value 0 maps to area.bottom - 1.
        float bottom = area.bottom - 1, height = area.bottom - 1 - area.top;

        // X runs from 1 to 31, so day 1 sits at the left edge, day 16 is (16 - 1) / 30 = half way,
        // and day 31 lands on right - 1. Energies 5, 10 and 0 on a 0 to 10 axis give half height,
        // the top and the bottom.
        assertEquals(area.left, data.get(0).getX(), 0.01f);
        assertEquals(area.left + (area.right - 1 - area.left) / 2, data.get(1).getX(), 0.01f);
        assertEquals(area.right - 1, data.get(2).getX(), 0.01f);
        assertEquals(bottom - height / 2, data.get(0).getY(), 0.01f);
        assertEquals(area.top, data.get(1).getY(), 0.01f);
        assertEquals(bottom, data.get(2).getY(), 0.01f);

        // Each Y tick (and its grid line) sits at its value's height, labelled with the format.
        assertEquals(4, y.mGridLineCount);
        for (int i = 0; i < 4; i++) {
            // Tick i has value 2.5 * (i + 1), so it sits (i + 1) / 4 of the way up; for i = 2 the
            // value is 7.5, which is also its label.
            assertEquals(bottom - height * (i + 1) / 4, y.mGridLineLocation[i], 0.01f);
        }
        assertEquals("7.5", y.getFixedTicks().get(2).tickText);
    }

    @Test
    public void powerCurveTimeTicksAndPointsFollowTheMinuteAxis() {
        PowerCurveChart chart = new PowerCurveChart(RuntimeEnvironment.getApplication());
        FixedTickHourMinuteChartAxis x = (FixedTickHourMinuteChartAxis) chart.getChartAxisX();
        // The X axis counts minutes from the start time set below, so 0 to 240 spans four hours.
        x.setMinValue(0);
        x.setMaxValue(240);
        x.setFixedTicks(ticks(60, 150, 180));
        // The month argument is zero based as in Calendar, so 5 shows as 06 in the labels checked
        // below.
        x.setStartDateTime(2016, 5, 1, 7, 0);
        // Only the first tick carries the date part; the later ticks show the time alone.
        x.setFirstTickFormatStr("MM-dd HH:mm");
        x.setTickFormatStr("HH:mm");
        FixedTickNumberChartAxis y = (FixedTickNumberChartAxis) chart.getChartAxisY1();
        y.setMinValue(0);
        y.setMaxValue(12);
        y.setFixedTicks(ticks(4, 8));
        y.setTickValueFormat(new DecimalFormat("0.#"));
        List<PowerCurveChart.PowerCurvePoint> points = Arrays.asList(
                new PowerCurveChart.PowerCurvePoint(60, 3), new PowerCurveChart.PowerCurvePoint(120, 12));
        chart.setCurvePoints(points, false);
        drawAt(chart, 480, 320);

        List<FixedTickContinuousDataChartAxis.FixedTick> xt = x.getFixedTicks();
        // Minute 60 after 07:00 gives 08:00 on the first tick, and minutes 150 and 180 give 09:30
        // and 10:00.
        assertEquals("06-01 08:00", xt.get(0).tickText);
        assertEquals("09:30", xt.get(1).tickText);
        assertEquals("10:00", xt.get(2).tickText);
        // With the 0.# pattern the value 8 prints with no decimal part.
        assertEquals("8", y.getFixedTicks().get(1).tickText);

        android.graphics.RectF area = chart.mChartContentAreaRect;
        float width = area.right - 1 - area.left;
        assertEquals(3, x.mGridLineCount);
        // The second grid line, at minute 150, lies 150/240 of the plot width from the left.
        assertEquals(area.left + width * 150 / 240, x.mGridLineLocation[1], 0.01f);
        // Minute 60 is a quarter and minute 120 half of the 0 to 240 span. Power 3 out of 12 sits
        // a quarter up from the bottom, and 12 reaches the top.
        assertEquals(area.left + width / 4, points.get(0).getX(), 0.01f);
        assertEquals(area.left + width / 2, points.get(1).getX(), 0.01f);
        assertEquals(area.bottom - 1 - (area.bottom - 1 - area.top) / 4, points.get(0).getY(), 0.01f);
        assertEquals(area.top, points.get(1).getY(), 0.01f);
    }
}
