/*
 * Draws a value axis whose ticks are given as a list of values, mapped linearly from the range
 * mMinValue to mMaxValue onto the content area. measure() asks the subclass for each tick's text
 * through getTickText, stores the text and its bounds on the tick, and keeps the largest bounds as
 * the axis text size. draw() then places each tick that falls inside the view and draws its line,
 * plus its text when that does not overlap the previous label. Each placed position is recorded
 * before the grid lines are drawn.
 */
package com.zalrinor.android.powerinsight.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalrinor.android.powerinsight.Utils;

import java.util.List;

/**
 * Subclasses decide only how a tick value turns into text; placement, overlap skipping and grid
 * positions are handled here.
 */
public abstract class FixedTickContinuousDataChartAxis extends ChartAxis {
    /**
     * tickValue uses the same units as the min and max values. tickText and tickTextDrawBounds are
     * filled by measure() and read when drawing, so measure() must run after the list is set.
     */
    public static class FixedTick {
        public float tickValue;
        String tickText;
        Rect tickTextDrawBounds;

        public FixedTick(float tickValue) {
            this.tickValue = tickValue;
        }
    }

    /**
     * A tick at mMinValue lands at the bottom or left end of the content area, and one at
     * mMaxValue at the top or right end. Equal min and max make every tick position infinite or
     * NaN, so no tick passes the in-view check.
     */
    private float mMinValue = 0;
    private float mMaxValue = 100;

    /**
     * Held by reference; measure() writes text and bounds into its ticks.
     */
    private List<FixedTick> mFixedTicks = null;

    FixedTickContinuousDataChartAxis(Context context, ChartAxisPosition position, boolean isExtendAxis) {
        super(context, position, isExtendAxis);
    }

    public float getMinValue() {
        return mMinValue;
    }

    public void setMinValue(float minValue) {
        mMinValue = minValue;
    }

    public float getMaxValue() {
        return mMaxValue;
    }

    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
    }

    public List<FixedTick> getFixedTicks() {
        return mFixedTicks;
    }

    public void setFixedTicks(List<FixedTick> fixedTicks) {
        mFixedTicks = fixedTicks;
    }

    /**
     * Tick texts are rebuilt on every measure(), so anything that changes getTickText output shows
     * only after the next measure(). If every text measures empty, the size falls back to a sample
     * string.
     */
    @Override
    void measure() {
        super.measure();

        int maxTickTextWidth = 0;
        int maxTickTextHeight = 0;
        if (mFixedTicks != null && mFixedTicks.size() > 0) {
            for (int i = 0; i < mFixedTicks.size(); i++) {
                FixedTick fixedTick = mFixedTicks.get(i);

                if (fixedTick.tickTextDrawBounds == null)
                    fixedTick.tickTextDrawBounds = new Rect();

                // The index is passed so a subclass can format the first tick differently.
                fixedTick.tickText = getTickText(fixedTick.tickValue, i);

                mTickTextPaint.getTextBounds(fixedTick.tickText, 0, fixedTick.tickText.length(), fixedTick.tickTextDrawBounds);

                if (fixedTick.tickTextDrawBounds.width() > maxTickTextWidth)
                    maxTickTextWidth = fixedTick.tickTextDrawBounds.width();
                if (fixedTick.tickTextDrawBounds.height() > maxTickTextHeight)
                    maxTickTextHeight = fixedTick.tickTextDrawBounds.height();
            }
        }

        if (maxTickTextWidth == 0 || maxTickTextHeight == 0) {
            mTickTextPaint.getTextBounds("NONE", 0, "NONE".length(), mCommonRect);
            maxTickTextWidth = mCommonRect.width();
            maxTickTextHeight = mCommonRect.height();
        }

        mTickTextWidth = maxTickTextWidth;
        mTickTextHeight = maxTickTextHeight;
    }

    @Override
    void onChartContentAreaMoved() {
        super.onChartContentAreaMoved();
    }

    /**
     * Positions are recomputed on every draw, so moving or scaling has no cached state to clear.
     */
    @Override
    void onChartContentAreaScaled() {
        super.onChartContentAreaScaled();
    }

    /**
     * Maps each tick value to a pixel position and drops ticks outside chartViewArea. For each
     * kept tick it records the position for the grid, draws the line, and draws the label unless
     * it would overlap the last drawn one. The overlap test compares only with the last drawn
     * label, which keeps labels apart when ticks are listed in ascending value.
     */
    private void drawTickAndTickText(Canvas canvas, RectF chartViewArea, RectF chartContentArea) {
        if (mFixedTicks != null && mFixedTicks.size() > 0) {
            float valueDiff = mMaxValue - mMinValue;

            if (mPosition == ChartAxisPosition.LEFT) {
                float tickStartX = chartViewArea.left;
                float tickEndX = chartViewArea.left - mTickLineLength + 1;

                float tickTextEndX = chartViewArea.left - Math.max(mTickLineLength, mChildTickLineLength) - mSpanFromTickTextAreaToTickArea;

                float axisLineStartY = chartContentArea.bottom - 1;
                float axisLineContentLength = axisLineStartY - chartContentArea.top;

                float tickCenterY;
                float curTickTextMaxBottomY;

                // Tick texts that would overlap the previously drawn one are skipped.
                float nextTickTextMaxBottomY = Float.MAX_VALUE;
                float tickTextHalfHeight;

                // Grid positions are rebuilt on each draw and count only ticks inside the view.
                mGridLineCount = 0;
                for (int i = 0; i < mFixedTicks.size(); i++) {
                    FixedTick fixedTick = mFixedTicks.get(i);

                    // Content top 0 and bottom 201 give a start of 200 and a length of 200. With a
                    // range of 0 to 100, a tick at 25 lands at 200 - 200 * 0.25 = 150.
                    tickCenterY = axisLineStartY - axisLineContentLength * ((fixedTick.tickValue - mMinValue) / valueDiff);
                    tickTextHalfHeight = fixedTick.tickTextDrawBounds.height() * 0.5f;
                    curTickTextMaxBottomY = tickCenterY + tickTextHalfHeight;

                    if (tickCenterY >= chartViewArea.top && tickCenterY < chartViewArea.bottom) {
                        // A tick whose label is skipped still gets its line and its grid position.
                        mGridLineLocation[mGridLineCount++] = tickCenterY;

                        // Draw tick line.
                        canvas.drawLine(tickStartX, tickCenterY, tickEndX, tickCenterY, mTickLinePaint);

                        // Draw tick text.
                        if (curTickTextMaxBottomY <= nextTickTextMaxBottomY) {
                            // Right-aligns the label to tickTextEndX and centers it vertically on
                            // the tick.
                            Utils.getHorizontalTextDrawOrigin(fixedTick.tickTextDrawBounds, tickTextEndX - fixedTick.tickTextDrawBounds.width() + 1, tickCenterY - tickTextHalfHeight, mCommonPointF);
                            canvas.drawText(fixedTick.tickText, mCommonPointF.x, mCommonPointF.y, mTickTextPaint);

                            // The next label, higher up for an ascending value, must end at least
                            // one pixel above this label's top.
                            nextTickTextMaxBottomY = tickCenterY - tickTextHalfHeight - 1;
                        }
                    }
                }
            } else if (mPosition == ChartAxisPosition.RIGHT) {
                // Uses the same mapping as the left axis; ticks run rightward from the view's
                // right edge, and labels are left-aligned at tickTextStartX.
                float tickStartX = chartViewArea.right - 1;
                float tickEndX = tickStartX + mTickLineLength - 1;

                float tickTextStartX = tickStartX + Math.max(mTickLineLength, mChildTickLineLength) + mSpanFromTickTextAreaToTickArea;

                float axisLineStartY = chartContentArea.bottom - 1;
                float axisLineContentLength = axisLineStartY - chartContentArea.top;

                float tickCenterY;
                float curTickTextMaxBottomY;

                // Tick texts that would overlap the previously drawn one are skipped.
                float nextTickTextMaxBottomY = Float.MAX_VALUE;
                float tickTextHalfHeight;

                mGridLineCount = 0;
                for (int i = 0; i < mFixedTicks.size(); i++) {
                    FixedTick fixedTick = mFixedTicks.get(i);

                    tickCenterY = axisLineStartY - axisLineContentLength * ((fixedTick.tickValue - mMinValue) / valueDiff);
                    tickTextHalfHeight = fixedTick.tickTextDrawBounds.height() * 0.5f;
                    curTickTextMaxBottomY = tickCenterY + tickTextHalfHeight;

                    if (tickCenterY >= chartViewArea.top && tickCenterY < chartViewArea.bottom) {
                        mGridLineLocation[mGridLineCount++] = tickCenterY;

                        // Draw tick line.
                        canvas.drawLine(tickStartX, tickCenterY, tickEndX, tickCenterY, mTickLinePaint);

                        // Draw tick text.
                        if (curTickTextMaxBottomY <= nextTickTextMaxBottomY) {
                            Utils.getHorizontalTextDrawOrigin(fixedTick.tickTextDrawBounds, tickTextStartX, tickCenterY - tickTextHalfHeight, mCommonPointF);
                            canvas.drawText(fixedTick.tickText, mCommonPointF.x, mCommonPointF.y, mTickTextPaint);

                            nextTickTextMaxBottomY = tickCenterY - tickTextHalfHeight - 1;
                        }
                    }
                }
            } else if (mPosition == ChartAxisPosition.BOTTOM) {
                // Ticks point down from the view's bottom edge, and labels are centered below
                // them.
                float tickStartY = chartViewArea.bottom - 1;
                float tickEndY = tickStartY + mTickLineLength - 1;

                float tickTextStartY = tickStartY + Math.max(mTickLineLength, mChildTickLineLength) + mSpanFromTickTextAreaToTickArea;

                float axisLineStartX = chartContentArea.left;
                float axisLineRight = chartContentArea.right - 1;
                float axisLineContentLength = axisLineRight - axisLineStartX;

                float tickCenterX;
                float curTickTextMinLeftX;

                // Tick texts that would overlap the previously drawn one are skipped.
                float nextTickTextMinLeftX = -Float.MAX_VALUE;
                float tickTextHalfWidth;

                mGridLineCount = 0;
                for (int i = 0; i < mFixedTicks.size(); i++) {
                    FixedTick fixedTick = mFixedTicks.get(i);

                    // Values map left to right across right - 1 - left pixels. With content left 0
                    // and right 401 and a range of 0 to 100, a tick at 50 lands at x = 200.
                    tickCenterX = axisLineStartX + axisLineContentLength * ((fixedTick.tickValue - mMinValue) / valueDiff);
                    tickTextHalfWidth = fixedTick.tickTextDrawBounds.width() * 0.5f;
                    curTickTextMinLeftX = tickCenterX - tickTextHalfWidth;

                    if (tickCenterX >= chartViewArea.left && tickCenterX < chartViewArea.right) {
                        mGridLineLocation[mGridLineCount++] = tickCenterX;

                        // Draw tick line.
                        canvas.drawLine(tickCenterX, tickStartY, tickCenterX, tickEndY, mTickLinePaint);

                        // Draw tick text.
                        if (curTickTextMinLeftX >= nextTickTextMinLeftX) {
                            Utils.getHorizontalTextDrawOrigin(fixedTick.tickTextDrawBounds, tickCenterX - tickTextHalfWidth, tickTextStartY, mCommonPointF);
                            canvas.drawText(fixedTick.tickText, mCommonPointF.x, mCommonPointF.y, mTickTextPaint);

                            // The next label must start at least one pixel right of this label's
                            // right edge.
                            nextTickTextMinLeftX = tickCenterX + tickTextHalfWidth + 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ticks and grid lines are drawn only when the axis is enabled. drawTickAndTickText runs first
     * and refills mGridLineLocation and mGridLineCount for this frame before drawGridLine.
     */
    @Override
    void draw(Canvas canvas, RectF drawArea, RectF chartViewArea, RectF chartContentArea) {
        super.draw(canvas, drawArea, chartViewArea, chartContentArea);

        if (mIsEnable) {
            drawTickAndTickText(canvas, chartViewArea, chartContentArea);
            drawGridLine(canvas, drawArea, chartViewArea, chartContentArea);
        }
    }

    /**
     * Returns the label for a tick, where index 0 is the first tick in the list. It must not
     * return null, since measure() takes the length of the result.
     */
    protected abstract String getTickText(float tickValue, int tickIndex);
}
