/*
 * Lays out a category axis whose named data areas sit one after another along the axis, each of
 * fixed length with gaps between them. measure() sizes the tick text from the names and works out
 * the minimum content length the areas need. draw() then spreads any spare content length over the
 * gaps, once after each measure or scale, and draws the names and ticks. Areas run upward from the
 * content bottom on left and right axes, and rightward from the content left on a bottom axis;
 * other positions draw no names or ticks here.
 */
package com.zalrinor.android.powerinsight.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalrinor.android.powerinsight.Utils;

import java.util.List;

public class DiscreteChartAxis extends ChartAxis {

    //
    // Used to measure and draw.
    //

    static class DataAreaName {
        /**
         * A null or empty name gets empty bounds and no label, but its area still takes up space
         * and can still get a tick. drawTickAndTickText reads nameDrawBounds for every non-empty
         * name, so measure() must run after the list is set and before drawing.
         */
        public String name;

        // Text bounds of the name, filled in by measure().
        public Rect nameDrawBounds;

        public DataAreaName(String name) {
            this.name = name;
        }
    }

    //
    // Draw info.
    //

    private boolean mIsElementDrawInfoInited = false;

    /**
     * Gap actually used when drawing, set by calcAxisLineDrawInfo: either mDataAreaInterval, or a
     * value spread from the spare content length.
     */
    private float mDrawInfo_DataAreaIntervalPixelCount = 0;

    //
    // Tick.
    //

    public enum TickType {
        /**
         * No tick lines; names are still drawn.
         */
        NONE,
        /**
         * One tick at the middle of each data area.
         */
        CENTER_OF_DATAAREA,
        /**
         * One tick in the middle of each gap between neighbouring areas; there is none after the
         * last area.
         */
        SEPARATOR_BETWEEN_DATAAREA,
    }

    private TickType mTickType = TickType.NONE;

    //
    // Element draw info.
    //

    private float mDataAreaInterval = 40;
    /**
     * mDataAreaInterval above is the smallest gap between areas and mDataAreaLength is the length
     * of each area, both in pixels. calcAxisLineDrawInfo only adjusts the gap, never the area
     * length.
     */
    private float mDataAreaLength = 80;

    /**
     * Held by reference, and measure() writes bounds into its elements. Null or empty means no
     * names or ticks are drawn and the minimum content length is 0.
     */
    private List<DataAreaName> mDataAreaNames = null;

    //
    // Common info.
    //

    private float mMinChartContentLength = 0;

    DiscreteChartAxis(Context context, ChartAxisPosition position, boolean isExtendAxis) {
        super(context, position, isExtendAxis);
    }

    public TickType getTickType() {
        return mTickType;
    }

    public void setTickType(TickType tickType) {
        mTickType = tickType;
    }

    public float getDataAreaInterval() {
        return mDataAreaInterval;
    }

    public void setDataAreaInterval(float dataAreaInterval) {
        mDataAreaInterval = dataAreaInterval;
    }

    float getDataAreaLength() {
        return mDataAreaLength;
    }

    void setDataAreaLength(float dataAreaLength) {
        mDataAreaLength = dataAreaLength;
    }

    List<DataAreaName> getDataAreaNames() {
        return mDataAreaNames;
    }

    void setDataAreaNames(List<DataAreaName> dataAreaNames) {
        mDataAreaNames = dataAreaNames;
    }

    /**
     * Valid only after measure(); it is 0 when there are no names.
     */
    float getMinChartContentLength() {
        return mMinChartContentLength;
    }

    @Override
    void measure() {
        super.measure();

        // Clearing this forces draw() to redo calcAxisLineDrawInfo, because
        // mMinChartContentLength, which that method compares against, is recomputed below.
        mIsElementDrawInfoInited = false;

        int maxTickTextWidth = 0;
        int maxTickTextHeight = 0;
        if (mDataAreaNames != null) {
            if (mDataAreaNames.size() > 0) {
                for (DataAreaName dataAreaName : mDataAreaNames) {
                    // Bounds objects are created once and reused across later measures.
                    if (dataAreaName.nameDrawBounds == null)
                        dataAreaName.nameDrawBounds = new Rect();
                    // Empty names get empty bounds and do not count toward the largest width or
                    // height.
                    if (Utils.isNullOrEmptyString(dataAreaName.name))
                        dataAreaName.nameDrawBounds.setEmpty();
                    else {
                        mTickTextPaint.getTextBounds(dataAreaName.name, 0, dataAreaName.name.length(), dataAreaName.nameDrawBounds);

                        if (dataAreaName.nameDrawBounds.width() > maxTickTextWidth)
                            maxTickTextWidth = dataAreaName.nameDrawBounds.width();
                        if (dataAreaName.nameDrawBounds.height() > maxTickTextHeight)
                            maxTickTextHeight = dataAreaName.nameDrawBounds.height();
                    }
                }
            }
        }

        // When no name has a visible size, for example when all names are empty, the size is taken
        // from a sample string instead of being 0. Both dimensions are replaced even if only one
        // was 0.
        if (maxTickTextWidth == 0 || maxTickTextHeight == 0) {
            mTickTextPaint.getTextBounds("NONE", 0, "NONE".length(), mCommonRect);
            maxTickTextWidth = mCommonRect.width();
            maxTickTextHeight = mCommonRect.height();
        }

        // Width and height are maximised separately, so they may come from different names.
        mTickTextWidth = maxTickTextWidth;
        mTickTextHeight = maxTickTextHeight;

        // Drawable region limit.

        // The interval after the last data area is included as well.
        mMinChartContentLength = 0;
        // Every area plus the gap before it, plus one trailing gap: with length 80, gap 40 and 3
        // names this gives (80 + 40) * 3 + 40 = 400.
        if (mDataAreaNames != null && mDataAreaNames.size() > 0)
            mMinChartContentLength = (mDataAreaLength + mDataAreaInterval) * mDataAreaNames.size() + mDataAreaInterval;
    }

    /**
     * Moving keeps the content size, so the spread gap stays valid and the flag is left set.
     */
    @Override
    void onChartContentAreaMoved() {
        super.onChartContentAreaMoved();
    }

    /**
     * Scaling changes the content length, so the gap must be recomputed on the next draw().
     */
    @Override
    void onChartContentAreaScaled() {
        super.onChartContentAreaScaled();

        mIsElementDrawInfoInited = false;
    }

    /**
     * Draws the base axis parts first, then the names and ticks. The gap is recomputed beforehand
     * only when measure() or a scale has cleared the flag.
     */
    @Override
    void draw(Canvas canvas, RectF drawArea, RectF chartViewArea, RectF chartContentArea) {
        super.draw(canvas, drawArea, chartViewArea, chartContentArea);

        // Calculate DataArea draw info.

        if (!mIsElementDrawInfoInited) {
            mIsElementDrawInfoInited = true;

            calcAxisLineDrawInfo(chartContentArea);
        }

        drawTickAndTickText(canvas, chartViewArea, chartContentArea);
    }

    /**
     * Walks the names in list order and places area i at (i + 1) steps of area length plus drawn
     * gap from the axis start. Each name is centered on its area, and its tick goes at the area
     * center or in the middle of the gap beyond it. A name is drawn only if its center lies inside
     * chartViewArea and it would not overlap the last drawn name; ticks are checked against the
     * view on their own.
     */
    private void drawTickAndTickText(Canvas canvas, RectF chartViewArea, RectF chartContentArea) {
        if (mDataAreaNames != null && mDataAreaNames.size() > 0) {
            if (mPosition == ChartAxisPosition.LEFT) {
                float tickStartX = chartViewArea.left;
                // The tick runs leftward from the view's left edge and spans mTickLineLength
                // pixels.
                float tickEndX = chartViewArea.left - mTickLineLength + 1;

                // Names are right-aligned to this x, which leaves room for the longer of the two
                // tick lengths plus the spacing.
                float tickTextEndX = chartViewArea.left - Math.max(mTickLineLength, mChildTickLineLength) - mSpanFromTickTextAreaToTickArea;

                // Areas stack upward starting just above the content bottom.
                float axisLineEndY = chartContentArea.bottom - 2;

                float dataAreaIntervalPixelCount = mDrawInfo_DataAreaIntervalPixelCount;
                float halfDataAreaIntervalPixelCount = mDrawInfo_DataAreaIntervalPixelCount * 0.5f;
                float halfDataAreaLength = mDataAreaLength * 0.5f;
                float tickCenterY;
                float tickSeparationY;

                // Names that would overlap the previously drawn one are skipped.
                float nextTickTextMaxBottomY = Float.MAX_VALUE;
                float tickTextHalfHeight;

                for (int i = 0; i < mDataAreaNames.size(); i++) {
                    DataAreaName dataAreaName = mDataAreaNames.get(i);

                    // This is the top edge of area i on screen, since y grows downward. With
                    // axisLineEndY 498, length 80 and gap 65, area 0 spans 353 to 433. Its center
                    // tick is at 393, and its separator is at 320.5, midway through the gap above
                    // it.
                    float dataAreaBottomY = axisLineEndY - (i + 1) * (mDataAreaLength + dataAreaIntervalPixelCount);

                    tickCenterY = dataAreaBottomY + halfDataAreaLength;
                    tickSeparationY = dataAreaBottomY - halfDataAreaIntervalPixelCount;

                    // Draw name.
                    if (!Utils.isNullOrEmptyString(dataAreaName.name)) {
                        tickTextHalfHeight = dataAreaName.nameDrawBounds.height() * 0.5f;

                        if (tickCenterY >= chartViewArea.top && tickCenterY < chartViewArea.bottom) {
                            // Names go upward, so a name is drawn only if its bottom stays at or
                            // above one pixel over the last drawn name's top. The first visible
                            // name always passes the Float.MAX_VALUE start.
                            if (tickCenterY + tickTextHalfHeight <= nextTickTextMaxBottomY) {
                                // Starts the text its width before tickTextEndX so it ends there,
                                // and centers it vertically on the tick.
                                Utils.getHorizontalTextDrawOrigin(dataAreaName.nameDrawBounds, tickTextEndX - dataAreaName.nameDrawBounds.width() + 1, tickCenterY - tickTextHalfHeight, mCommonPointF);
                                canvas.drawText(dataAreaName.name, mCommonPointF.x, mCommonPointF.y, mTickTextPaint);

                                nextTickTextMaxBottomY = tickCenterY - tickTextHalfHeight - 1;
                            }
                        }
                    }

                    // Draw tick.
                    if (mTickType == TickType.CENTER_OF_DATAAREA) {
                        if (tickCenterY >= chartViewArea.top && tickCenterY < chartViewArea.bottom)
                            canvas.drawLine(tickStartX, tickCenterY, tickEndX, tickCenterY, mTickLinePaint);
                    } else if (mTickType == TickType.SEPARATOR_BETWEEN_DATAAREA) {
                        // The gap after the last area is the trailing margin, so it gets no
                        // separator.
                        if (tickSeparationY >= chartViewArea.top && tickSeparationY < chartViewArea.bottom)
                            if (i < mDataAreaNames.size() - 1)
                                canvas.drawLine(tickStartX, tickSeparationY, tickEndX, tickSeparationY, mTickLinePaint);
                    }
                }
            } else if (mPosition == ChartAxisPosition.RIGHT) {
                // Mirrors the left axis: ticks run rightward from the view's right edge, and names
                // are left-aligned at tickTextStartX.
                float tickStartX = chartViewArea.right - 1;
                float tickEndX = tickStartX + mTickLineLength - 1;

                float tickTextStartX = tickStartX + Math.max(mTickLineLength, mChildTickLineLength) + mSpanFromTickTextAreaToTickArea;

                float axisLineEndY = chartContentArea.bottom - 2;

                float dataAreaIntervalPixelCount = mDrawInfo_DataAreaIntervalPixelCount;
                float halfDataAreaIntervalPixelCount = mDrawInfo_DataAreaIntervalPixelCount * 0.5f;
                float halfDataAreaLength = mDataAreaLength * 0.5f;
                float tickCenterY;
                float tickSeparationY;

                // Names that would overlap the previously drawn one are skipped.
                float nextTickTextMaxBottomY = Float.MAX_VALUE;
                float tickTextHalfHeight;

                for (int i = 0; i < mDataAreaNames.size(); i++) {
                    DataAreaName dataAreaName = mDataAreaNames.get(i);

                    float dataAreaBottomY = axisLineEndY - (i + 1) * (mDataAreaLength + dataAreaIntervalPixelCount);

                    tickCenterY = dataAreaBottomY + halfDataAreaLength;
                    tickSeparationY = dataAreaBottomY - halfDataAreaIntervalPixelCount;

                    // Draw name.
                    if (!Utils.isNullOrEmptyString(dataAreaName.name)) {
                        tickTextHalfHeight = dataAreaName.nameDrawBounds.height() * 0.5f;

                        if (tickCenterY >= chartViewArea.top && tickCenterY < chartViewArea.bottom) {
                            if (tickCenterY + tickTextHalfHeight <= nextTickTextMaxBottomY) {
                                Utils.getHorizontalTextDrawOrigin(dataAreaName.nameDrawBounds, tickTextStartX, tickCenterY - tickTextHalfHeight, mCommonPointF);
                                canvas.drawText(dataAreaName.name, mCommonPointF.x, mCommonPointF.y, mTickTextPaint);

                                nextTickTextMaxBottomY = tickCenterY - tickTextHalfHeight - 1;
                            }
                        }
                    }

                    // Draw tick.
                    if (mTickType == TickType.CENTER_OF_DATAAREA) {
                        if (tickCenterY >= chartViewArea.top && tickCenterY < chartViewArea.bottom)
                            canvas.drawLine(tickStartX, tickCenterY, tickEndX, tickCenterY, mTickLinePaint);
                    } else if (mTickType == TickType.SEPARATOR_BETWEEN_DATAAREA) {
                        if (tickSeparationY >= chartViewArea.top && tickSeparationY < chartViewArea.bottom)
                            if (i < mDataAreaNames.size() - 1)
                                canvas.drawLine(tickStartX, tickSeparationY, tickEndX, tickSeparationY, mTickLinePaint);
                    }
                }
            } else if (mPosition == ChartAxisPosition.BOTTOM) {
                // Ticks point down from the view's bottom edge, and names sit below them, centered
                // on each area.
                float tickStartY = chartViewArea.bottom - 1;
                float tickEndY = tickStartY + mTickLineLength - 1;

                float tickTextStartY = tickStartY + Math.max(mTickLineLength, mChildTickLineLength) + mSpanFromTickTextAreaToTickArea;

                // Areas run rightward, starting one pixel inside the content's left edge.
                float axisLineStartX = chartContentArea.left + 1;

                float dataAreaIntervalPixelCount = mDrawInfo_DataAreaIntervalPixelCount;
                float halfDataAreaIntervalPixelCount = mDrawInfo_DataAreaIntervalPixelCount * 0.5f;
                float halfDataAreaLength = mDataAreaLength * 0.5f;
                float tickCenterX;
                float tickSeparationX;

                // Names that would overlap the previously drawn one are skipped.
                float nextTickTextMinLeftX = -Float.MAX_VALUE;
                float tickTextHalfWidth;

                for (int i = 0; i < mDataAreaNames.size(); i++) {
                    DataAreaName dataAreaName = mDataAreaNames.get(i);

                    // This is the right edge of area i. With a start of 1, length 80 and gap 65,
                    // area 0 spans 66 to 146. Its center tick is at 106, and its separator is at
                    // 178.5, midway through the following gap.
                    float dataAreaRightX = axisLineStartX + (i + 1) * (mDataAreaLength + dataAreaIntervalPixelCount);

                    tickCenterX = dataAreaRightX - halfDataAreaLength;
                    tickSeparationX = dataAreaRightX + halfDataAreaIntervalPixelCount;

                    // Draw name.
                    if (!Utils.isNullOrEmptyString(dataAreaName.name)) {
                        tickTextHalfWidth = dataAreaName.nameDrawBounds.width() * 0.5f;

                        if (tickCenterX >= chartViewArea.left && tickCenterX < chartViewArea.right) {
                            // Names go rightward, so a name is drawn only if its left edge is at
                            // least one pixel past the last drawn name's right edge.
                            if (tickCenterX - tickTextHalfWidth >= nextTickTextMinLeftX) {
                                Utils.getHorizontalTextDrawOrigin(dataAreaName.nameDrawBounds, tickCenterX - tickTextHalfWidth, tickTextStartY, mCommonPointF);
                                canvas.drawText(dataAreaName.name, mCommonPointF.x, mCommonPointF.y, mTickTextPaint);

                                nextTickTextMinLeftX = tickCenterX + tickTextHalfWidth + 1;
                            }
                        }
                    }

                    // Draw tick.
                    if (mTickType == TickType.CENTER_OF_DATAAREA) {
                        if (tickCenterX >= chartViewArea.left && tickCenterX < chartViewArea.right)
                            canvas.drawLine(tickCenterX, tickStartY, tickCenterX, tickEndY, mTickLinePaint);
                    } else if (mTickType == TickType.SEPARATOR_BETWEEN_DATAAREA) {
                        if (tickSeparationX >= chartViewArea.left && tickSeparationX < chartViewArea.right)
                            if (i < mDataAreaNames.size() - 1)
                                canvas.drawLine(tickSeparationX, tickStartY, tickSeparationX, tickEndY, mTickLinePaint);
                    }
                }
            }
        }
    }

    /**
     * The axis length is the content extent minus one pixel. If the areas with their minimum gaps
     * fit with room to spare, the n areas keep their length and the rest is split into n + 1 equal
     * gaps: for 500 pixels and 3 areas of 80 that is (500 - 240) / 4 = 65. Otherwise the gap stays
     * at mDataAreaInterval. Other positions leave the field unchanged.
     */
    private void calcAxisLineDrawInfo(RectF chartContentArea) {
        // When the content area is longer than needed, the spare length is spread over the intervals.
        if (mPosition == ChartAxisPosition.LEFT || mPosition == ChartAxisPosition.RIGHT) {
            float realAxisPixelCount = (chartContentArea.bottom - chartContentArea.top - 1);
            mDrawInfo_DataAreaIntervalPixelCount = mDataAreaInterval;

            // A null list keeps the default gap. An empty list makes mMinChartContentLength 0, so
            // the whole length becomes one gap, although nothing is drawn in that case.
            if (mDataAreaNames != null && mMinChartContentLength < realAxisPixelCount) {
                mDrawInfo_DataAreaIntervalPixelCount = (realAxisPixelCount - mDataAreaNames.size() * mDataAreaLength) / (mDataAreaNames.size() + 1);
            }
        } else if (mPosition == ChartAxisPosition.BOTTOM) {
            float realAxisPixelCount = (chartContentArea.right - chartContentArea.left - 1);
            mDrawInfo_DataAreaIntervalPixelCount = mDataAreaInterval;

            if (mDataAreaNames != null && mMinChartContentLength < realAxisPixelCount) {
                mDrawInfo_DataAreaIntervalPixelCount = (realAxisPixelCount - mDataAreaNames.size() * mDataAreaLength) / (mDataAreaNames.size() + 1);
            }
        }
    }
}
