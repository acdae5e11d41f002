/*
 * Draws an axis over a continuous value range and picks the tick spacing from the length it has.
 * measure() measures the sample label and clears the cached layout flag. The first draw() after
 * that, or after a scale, runs calcAxisLineDrawInfo, which sets a power-of-two cell count, the
 * pixel and value size of each cell, and how many cells apart the labels must be.
 * drawTickAndTickText then steps through the ticks from the content area's start edge, draws only
 * those inside the view area and records their positions in the shared grid fields before
 * drawGridLine runs. LEFT and RIGHT axes step upward in y; BOTTOM steps rightward in x.
 */
package com.zalrinor.android.powerinsight.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.zalrinor.android.powerinsight.Utils;

import java.text.DecimalFormat;

public class AutoTickContinuousDataChartAxis extends ChartAxis {
    // 下列CELL_COUNT表中的各项，可以表示坐标轴为一个非子刻度的刻度线时，由最小单元格长度设置项mMinCellLength，计算出可行的刻度线个数。
    //  例如mMinCellLength为30，刻度线所在坐标轴长度为66时，为了保证各刻度线所把坐标轴等分后，每小段长度不小于30，因此，66 / 30 = 2.xx，
    //          应把刻度线分为2段，结果就得3根刻度线。
    private static final int[]  CELL_COUNT = new int[20];
    static {
        int tempI = 1;
        for (int i = 0; i < 20; i++) {
            CELL_COUNT[i] = tempI;
            tempI *= 2;
        }
    }

    private boolean             mIsElementDrawInfoInited = false;// 辅助坐标参数是否已被初始化
    private int                 mDrawInfo_CellCount = 0;        // 坐标轴被划分的单元格数量（大单元格不包括子刻度单元，且该值等于非子刻度数量-1，该值即：绘制“坐标轴线”时在最内层配合for循环所迭代的次数）
    private float               mDrawInfo_CellPixelCount = 0;   // 每个大单元格的像素数量
    private int                 mDrawInfo_TickTextCellCount = 0;// 每次绘制一条有刻度文字的刻度线，都要间隔多少个大单元格
    private float               mDrawInfo_ValueOfCell = 0;      // 每个大单元格所代表的坐标轴实际值

    private float               mMinValue = 0, mMaxValue = 100; // 坐标轴的最小值和最大值，BOTTOM坐标轴分别是X最小值和最大值，LEFT/RIGHT坐标轴分别是Y最小值和最大值。
    private int                 mMinCellLength;                 // 刻度线最小间距（构成坐标轴的一段刻度线和它的相邻刻度线的间隔不能小于该值，因此坐标轴某段区域在放大后可能导致刻度线间隔过于密集）（单位：像素）

    private String              mMaxLengthSampleTickText;       // 构成刻度的文字样本（仅用该部分高度构成刻度文字区的高度，即便之后的刻度文字比它更高）
    /**
     * Formats each tick value as it is drawn.
     */
    private DecimalFormat       mTickValueFormat;

    AutoTickContinuousDataChartAxis(Context context, ChartAxisPosition chartAxisPosition, boolean isExtendAxis) {
        super(context, chartAxisPosition, isExtendAxis);

        // The dp result is truncated to whole pixels.
        mMinCellLength = (int) Utils.dpToPixel(30, context);          // 刻度线最小间距（dp）（构成坐标轴的一段刻度线和它的相邻刻度线的间隔不能小于该值，因此坐标轴某段区域在放大后可能导致刻度线间隔过于密集）
        // measure() measures this sample, not the real labels, to get the label width and height
        // used for label spacing.
        mMaxLengthSampleTickText = "99.99";
        mTickValueFormat = (DecimalFormat) DecimalFormat.getInstance();
        // "###.##" keeps at most two decimals and drops trailing zeros, so 12.50 prints as "12.5".
        // The decimal separator follows the default locale.
        mTickValueFormat.applyPattern("###.##");
    }

    public float getMinValue() { return mMinValue; }
    /**
     * The cached value per cell keeps the old range until the next measure() or scale clears
     * mIsElementDrawInfoInited; setMaxValue and setMinCellLength behave the same way.
     */
    public void setMinValue(float minValue) { mMinValue = minValue; }

    public float getMaxValue() { return mMaxValue; }
    public void setMaxValue(float maxValue) { mMaxValue = maxValue; }

    public int getMinCellLength() { return mMinCellLength; }
    public void setMinCellLength(int minCellLength) { mMinCellLength = minCellLength; }

    public String getMaxLengthSampleTickText() { return mMaxLengthSampleTickText; }
    /**
     * The new sample is only measured at the next measure() call.
     */
    public void setMaximumTickTextChars(String tick_text_max_length_sample) { mMaxLengthSampleTickText = tick_text_max_length_sample; }

    public DecimalFormat getTickValueFormat() { return mTickValueFormat; }
    public void setTickValueFormat(DecimalFormat tickValueFormat) { mTickValueFormat = tickValueFormat; }

    @Override
    void measure() {
        super.measure();

        mIsElementDrawInfoInited = false;// 测量阶段意味着可能在下次绘制前改变了坐标轴设置，因此绘制信息必须重新计算
        // The result goes into the shared mCommonRect, which drawTickAndTickText later overwrites
        // with each real label's bounds.
        mTickTextPaint.getTextBounds(mMaxLengthSampleTickText, 0, mMaxLengthSampleTickText.length(), mCommonRect);
        mTickTextWidth = mCommonRect.width();
        mTickTextHeight = mCommonRect.height();
    }

    @Override
    void onChartContentAreaMoved() {
        super.onChartContentAreaMoved();
    }

    @Override
    void onChartContentAreaScaled() {
        super.onChartContentAreaScaled();

        // The content length has changed, so the next draw must recount the cells for the new
        // length.
        mIsElementDrawInfoInited = false;
    }

    /**
     * Walks the mDrawInfo_CellCount + 1 tick positions of the whole content area. The content area
     * can reach beyond the view area, so only positions inside the half-open view range are drawn
     * and stored. A label goes on the first visible tick and then on every
     * mDrawInfo_TickTextCellCount-th visible tick.
     */
    private void drawTickAndTickText(Canvas canvas, RectF chartViewArea, RectF chartContentArea) {
        if (mPosition == ChartAxisPosition.LEFT) {
            // The tick line covers mTickLineLength pixels leftward, counting its start pixel; with
            // left 100 and length 10 it runs from x 100 to 91.
            float f_tick_line_x_end_left = chartViewArea.left - mTickLineLength + 1;
            float f_tick_line_x_start_left = chartViewArea.left;
            // Right edge of the label column, set left of the longer of the two tick line lengths
            // plus the gap.
            float f_tick_text_x_end_area_left = chartViewArea.left - Math.max(mTickLineLength, mChildTickLineLength) - mSpanFromTickTextAreaToTickArea;
            float f_half_tick_text_height_text_y = mTickTextHeight * 0.5f;


            // The bottom edge is exclusive, so the lowest tick, which is mMinValue, starts one
            // pixel above it.
            float f_y = chartContentArea.bottom - 1;
            int i_tick_text_cell_count = 0;
            boolean isDrawedFirstTickText = true;
            mGridLineCount = 0;// 每次循环开始，将网格线数量初始化为0
            for (int i = 0; i <= mDrawInfo_CellCount; i++) {
                if (f_y >= chartViewArea.top && f_y < chartViewArea.bottom) {//如果该刻度位置在坐标轴内
                    // mGridLineLocation needs room for up to mDrawInfo_CellCount + 1 entries.
                    mGridLineLocation[mGridLineCount++] = f_y;// 套路操作：记录网格线的y值，然后自增网格线计数器
                    canvas.drawLine(f_tick_line_x_start_left, f_y, f_tick_line_x_end_left, f_y, mTickLinePaint);// draw the short tick line.

                    i_tick_text_cell_count++;

                    // The counter resets on each label. With a stride of 3, the first visible tick
                    // is labelled, the next two count 1 and 2, and the third reaches 3 and is
                    // labelled.
                    if (isDrawedFirstTickText || i_tick_text_cell_count >= mDrawInfo_TickTextCellCount) {
                        isDrawedFirstTickText = false;
                        i_tick_text_cell_count = 0;
                        // The value comes from the absolute index i, so it stays correct when the
                        // first visible tick is not i = 0. With range 0–100 and 4 cells, i = 2
                        // gives 50.
                        float f_value_of_tick = mMinValue + mDrawInfo_ValueOfCell * i;
                        String s_text = mTickValueFormat.format(f_value_of_tick);

                        mTickTextPaint.getTextBounds(s_text, 0, s_text.length(), mCommonRect);

                        // Subtracting the label's own width right-aligns it to the column edge;
                        // the y passed is half the sample height above the tick.
                        Utils.getHorizontalTextDrawOrigin(mCommonRect, f_tick_text_x_end_area_left - mCommonRect.width() + 1, f_y - f_half_tick_text_height_text_y, mCommonPointF);
                        canvas.drawText(s_text, mCommonPointF.x, mCommonPointF.y, mTickTextPaint);
                    }
                }
                // Screen y grows downward, so larger values move up.
                f_y -= mDrawInfo_CellPixelCount;
            }

        } else if (mPosition == ChartAxisPosition.RIGHT) {
            // Ticks start one pixel inside the view's exclusive right edge and reach right for
            // mTickLineLength pixels.
            float f_tick_line_x_start_right = chartViewArea.right - 1;
            float f_tick_line_x_end_right = f_tick_line_x_start_right + mTickLineLength - 1;
            float f_tick_text_x_start_area_right = f_tick_line_x_start_right + Math.max(mTickLineLength, mChildTickLineLength) + mSpanFromTickTextAreaToTickArea;
            float f_half_tick_text_height_text_y = mTickTextHeight * 0.5f;

            float f_y = chartContentArea.bottom - 1;
            int i_tick_text_cell_count = 0;
            boolean isDrawedFirstTickText = true;
            mGridLineCount = 0;// 每次循环开始，将网格线数量初始化为0
            for (int i = 0; i <= mDrawInfo_CellCount; i++) {
                if (f_y >= chartViewArea.top && f_y < chartViewArea.bottom) {//如果该刻度位置在坐标轴内
                    mGridLineLocation[mGridLineCount++] = f_y;// 套路操作：记录网格线的y值，然后自增网格线计数器
                    canvas.drawLine(f_tick_line_x_start_right, f_y, f_tick_line_x_end_right, f_y, mTickLinePaint);// draw the short tick line.

                    i_tick_text_cell_count++;

                    if (isDrawedFirstTickText || i_tick_text_cell_count >= mDrawInfo_TickTextCellCount) {
                        isDrawedFirstTickText = false;
                        i_tick_text_cell_count = 0;

                        float f_value_of_tick = mMinValue + mDrawInfo_ValueOfCell * i;
                        String s_text = mTickValueFormat.format(f_value_of_tick);

                        mTickTextPaint.getTextBounds(s_text, 0, s_text.length(), mCommonRect);

                        // Labels are left-aligned at the start of the column to the right of the
                        // ticks.
                        Utils.getHorizontalTextDrawOrigin(mCommonRect, f_tick_text_x_start_area_right, f_y - f_half_tick_text_height_text_y, mCommonPointF);
                        canvas.drawText(s_text, mCommonPointF.x, mCommonPointF.y, mTickTextPaint);
                    }
                }
                f_y -= mDrawInfo_CellPixelCount;
            }

        } else if (mPosition == ChartAxisPosition.BOTTOM) {
            // Ticks hang downward from one pixel above the view's exclusive bottom edge.
            float f_tick_line_y_start_bottom = chartViewArea.bottom - 1;
            float f_tick_line_y_end_bottom = f_tick_line_y_start_bottom + mTickLineLength - 1;
            float f_tick_text_y_start_area_bottom = f_tick_line_y_start_bottom + Math.max(mTickLineLength, mChildTickLineLength) + mSpanFromTickTextAreaToTickArea;

            // The first tick, at mMinValue, sits at the content area's left edge.
            float f_x = chartContentArea.left;
            int i_tick_text_cell_count = 0;
            boolean isDrawedFirstTickText = true;
            mGridLineCount = 0;// 每次循环开始，将网格线数量初始化为0
            for (int i = 0; i <= mDrawInfo_CellCount; i++) {
                if (f_x >= chartViewArea.left && f_x < chartViewArea.right) {//如果该刻度位置在坐标轴内
                    mGridLineLocation[mGridLineCount++] = f_x;// 套路操作：记录网格线的x值，然后自增网格线计数器
                    canvas.drawLine(f_x, f_tick_line_y_start_bottom, f_x, f_tick_line_y_end_bottom, mTickLinePaint);// draw the short tick line.

                    i_tick_text_cell_count++;

                    if (isDrawedFirstTickText || i_tick_text_cell_count >= mDrawInfo_TickTextCellCount) {
                        isDrawedFirstTickText = false;
                        i_tick_text_cell_count = 0;
                        float f_value_of_tick = mMinValue + mDrawInfo_ValueOfCell * i;
                        String s_text = mTickValueFormat.format(f_value_of_tick);

                        mTickTextPaint.getTextBounds(s_text, 0, s_text.length(), mCommonRect);

                        // Centres the label on the tick using its measured width.
                        Utils.getHorizontalTextDrawOrigin(mCommonRect, f_x - mCommonRect.width() * 0.5f, f_tick_text_y_start_area_bottom, mCommonPointF);
                        canvas.drawText(s_text, mCommonPointF.x, mCommonPointF.y, mTickTextPaint);
                    }
                }
                f_x += mDrawInfo_CellPixelCount;
            }
        }
    }

    @Override
    void draw(Canvas canvas, RectF canvasCropArea, RectF chartViewArea, RectF chartContentArea) {
        super.draw(canvas, canvasCropArea, chartViewArea, chartContentArea);
        if (mIsEnable) {
            // Computed here, not in measure(), because it needs chartContentArea, which only draw
            // receives.
            if (!mIsElementDrawInfoInited) {
                mIsElementDrawInfoInited = true;
                calcAxisLineDrawInfo(chartContentArea);
            }

            // Ticks must be drawn before grid lines so mGridLineLocation and mGridLineCount hold
            // this frame's visible tick positions when drawGridLine runs.
            drawTickAndTickText(canvas, chartViewArea, chartContentArea);

            drawGridLine(canvas, canvasCropArea, chartViewArea, chartContentArea);
        }
    }

    /**
     * Picks the largest power of two not above length / mMinCellLength, clamped to 1 through 2^19.
     * Example: length 299 and min 30 give 9.97, so 8 cells; each cell is 37.375 px, and a range of
     * 0–100 gives 12.5 per cell.
     */
    private void calcAxisLineDrawInfo(RectF chartContentArea) {
        if (mPosition == ChartAxisPosition.LEFT || mPosition == ChartAxisPosition.RIGHT) {
            float fRealAxisLineLength = chartContentArea.bottom - 1 - chartContentArea.top;
            float fCellCount = fRealAxisLineLength / mMinCellLength;
            int iCellCount = 0;
            // Less room than one minimum cell still gives a single cell, shorter than
            // mMinCellLength. A zero length also lands here, with 0 px per cell.
            if (fCellCount < CELL_COUNT[0]) {
                iCellCount = CELL_COUNT[0];
            } else if (fCellCount >= CELL_COUNT[CELL_COUNT.length - 1]) {
                iCellCount = CELL_COUNT[CELL_COUNT.length - 1];
            } else {
                for (int i = 0; i < CELL_COUNT.length - 1; i++) {
                    // Exactly one adjacent pair brackets the count, since the table is strictly
                    // increasing.
                    if (CELL_COUNT[i] <= fCellCount && CELL_COUNT[i + 1] > fCellCount) {
                        iCellCount = CELL_COUNT[i];
                    }
                }
            }
            mDrawInfo_CellCount = iCellCount;
            mDrawInfo_CellPixelCount = fRealAxisLineLength / mDrawInfo_CellCount;
            // If mMaxValue is below mMinValue, this goes negative and the labels descend.
            mDrawInfo_ValueOfCell = (mMaxValue - mMinValue) / mDrawInfo_CellCount;

            // 根据刻度文字高度和每个大单元格的高度，计算每隔多少个大单元格绘制一次刻度文字，使刻度文字不互相重叠
            mDrawInfo_TickTextCellCount = 1;
            float f = mDrawInfo_CellPixelCount;
            // Finds the smallest multiple of the cell height that is at least the label height.
            // For a 37.375 px cell and 40 px text, the stride is 2. The > 0 check stops an endless
            // loop when cells are 0 px.
            while (mDrawInfo_CellPixelCount > 0 && f < mTickTextHeight) {
                ++mDrawInfo_TickTextCellCount;
                f += mDrawInfo_CellPixelCount;
            }
        } else if (mPosition == ChartAxisPosition.BOTTOM) {
            float fRealAxisLineLength = chartContentArea.right - 1 - chartContentArea.left;
            float fCellCount = fRealAxisLineLength / mMinCellLength;
            int iCellCount = 0;
            if (fCellCount < CELL_COUNT[0]) {
                iCellCount = CELL_COUNT[0];
            } else if (fCellCount >= CELL_COUNT[CELL_COUNT.length - 1]) {
                iCellCount = CELL_COUNT[CELL_COUNT.length - 1];
            } else {
                for (int i = 0; i < CELL_COUNT.length - 1; i++) {
                    if (CELL_COUNT[i] <= fCellCount && CELL_COUNT[i + 1] > fCellCount) {
                        iCellCount = CELL_COUNT[i];
                    }
                }
            }
            mDrawInfo_CellCount = iCellCount;
            mDrawInfo_CellPixelCount = fRealAxisLineLength / mDrawInfo_CellCount;
            mDrawInfo_ValueOfCell = (mMaxValue - mMinValue) / mDrawInfo_CellCount;

            // 根据刻度文字宽度和每个大单元格的宽度，计算每隔多少个大单元格绘制一次刻度文字，使刻度文字不互相重叠
            mDrawInfo_TickTextCellCount = 1;
            float f = mDrawInfo_CellPixelCount;
            // The same stride search, but against the label width: a 25 px cell and 60 px text
            // give 25, 50, 75, so a stride of 3.
            while (mDrawInfo_CellPixelCount > 0 && f < mTickTextWidth) {
                ++mDrawInfo_TickTextCellCount;
                f += mDrawInfo_CellPixelCount;
            }
        }
    }
}
