/*
 * Draws an energy-consumption line chart on top of the Chart base view, showing a pulsing loading
 * animation until data is set and a draggable tip line for reading single points. Callers push
 * data through setEnergyDatas or go back to the loading state with setToLoadingMode. Both set
 * paint colours and the mNeedAnimate flag, and onDraw consumes that flag once to start either a
 * fade-in or an endless pulse animator set. On draw, drawChartContent lazily runs calcDrawInfo,
 * which turns each item's date and value into pixel coordinates, builds a solid path for runs of
 * positive values and a dashed path through non-positive ones, and averages the positive values.
 * measure and content-area moves or scales clear that cached geometry, and a GestureDetector
 * listener shows, drags and hides the tip using a binary search over the computed x positions.
 */
package com.zalrinor.android.powerinsight.chart;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zalrinor.android.powerinsight.Utils;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 代表能耗数据的图表
 */
public class EnergyChart extends Chart {
    /**
     * One chart sample: energyDate is the value placed on the X axis and energyValue the value
     * placed on the Y1 axis. x and y are the pixel position, which the enclosing chart writes in
     * calcDrawInfo and reads back for drawing and hit testing.
     */
    public static class EnergyData {
        /**
         * Private, but the outer class writes it directly; it stays 0 until calcDrawInfo has run
         * for the current layout.
         */
        private float x;
        private float y;
        public float energyDate;
        public float energyValue;

        public EnergyData(float energyDate, float energyValue) {
            this.energyDate = energyDate;
            this.energyValue = energyValue;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

    /**
     * Two filled circles drawn side by side while no data has been set. onDraw animates their
     * radii in opposite directions through the public radius setters, and calcDrawInfo positions
     * them with setCenter.
     */
    public class LoadingCircle {
        private float mMaxRadius;
        private float mMinRadius;
        private float mGap;

        public int mColor1;
        public int mColor2;

        private Paint mLeftCirclePaint;
        private Paint mRightCirclePaint;

        private float mCenterX;
        private float mCenterY;

        private float mLeftCircleCenterX;
        private float mLeftCircleCenterY;
        private float mRightCircleCenterX;
        private float mRightCircleCenterY;

        private float mLeftCircleRadius;
        private float mRightCircleRadius;

        /**
         * Stores the maximum radius, minimum radius and gap, and builds one fill paint per circle
         * from the two given colours.
         */
        private LoadingCircle(float max, float min, float gap, int color1, int color2) {
            mMaxRadius = max;
            mMinRadius = min;
            mGap = gap;
            mColor1 = color1;
            mColor2 = color2;

            mLeftCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mLeftCirclePaint.setColor(color1);
            mLeftCirclePaint.setStyle(Paint.Style.FILL);
            mRightCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mRightCirclePaint.setColor(color2);
            mRightCirclePaint.setStyle(Paint.Style.FILL);

            mCenterX = 0;
            mCenterY = 0;
            mLeftCircleCenterX = 0;
            mLeftCircleCenterY = 0;
            mRightCircleCenterX = 0;
            mRightCircleCenterY = 0;
            // The starting radii match the start values of the loading animators in onDraw (left
            // grows from min, right shrinks from max), so the first frame does not jump.
            mLeftCircleRadius = mMinRadius;
            mRightCircleRadius = mMaxRadius;
        }

        /**
         * Places both circle centres so that at full radius their inner edges are exactly mGap
         * apart, centred on the given point. With max 8dp and gap 2dp, the left centre sits at
         * centerX - 9dp and the right at centerX + 9dp, so each inner edge is 1dp from the centre.
         */
        public void setCenter(float centerX, float centerY) {
            mCenterX = centerX;
            mCenterY = centerY;

            mLeftCircleCenterX = mCenterX - mGap * 0.5f - mMaxRadius;
            mLeftCircleCenterY = mCenterY;

            mRightCircleCenterX = mCenterX + mGap * 0.5f + mMaxRadius;
            mRightCircleCenterY = mCenterY;
        }

        /**
         * These getter and setter pairs are what ObjectAnimator finds through the property names
         * "leftCircleRadius" and "rightCircleRadius" in onDraw; renaming them breaks the loading
         * animation.
         */
        public float getLeftCircleRadius() {
            return mLeftCircleRadius;
        }

        public void setLeftCircleRadius(float leftCircleRadius) {
            mLeftCircleRadius = leftCircleRadius;
        }

        public float getRightCircleRadius() {
            return mRightCircleRadius;
        }

        public void setRightCircleRadius(float rightCircleRadius) {
            mRightCircleRadius = rightCircleRadius;
        }

        /**
         * Uses the centres from the last setCenter call, so before calcDrawInfo has run both
         * circles are drawn around the origin.
         */
        public void draw(Canvas canvas) {
            canvas.drawCircle(mLeftCircleCenterX, mLeftCircleCenterY, mLeftCircleRadius, mLeftCirclePaint);
            canvas.drawCircle(mRightCircleCenterX, mRightCircleCenterY, mRightCircleRadius, mRightCirclePaint);
        }
    }

    /**
     * 计算图表组件绘制信息所需要使用的标识
     */
    private boolean mIsElementDrawInfoInited = false;

    /**
     * 曲线的颜色（有数据的点）
     */
    private static final int CURVE_LINE_COLOR_NONZERO = Color.parseColor("#FF6BCDFD");

    /**
     * 表示曲线的Path
     */
    private Path mCurveLinePath_NoZero = new Path();

    /**
     * 曲线的画笔
     */
    private Paint mCurveLinePaint_NoZero = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * 曲线的颜色（没有数据的点）
     */
    private static final int CURVE_LINE_COLOR_ZERO = Color.parseColor("#80808080");

    /**
     * 表示曲线的Path
     */
    private Path mCurveLinePath_Zero = new Path();

    /**
     * 曲线的画笔
     */
    private Paint mCurveLinePaint_Zero = new Paint(Paint.ANTI_ALIAS_FLAG);


    /**
     * 数据点的颜色（有数据的点）
     */
    private static final int DATA_POINT_COLOR_NONEZERO = Color.parseColor("#FF08AE9E");

    /**
     * 数据点画笔（有数据的点）
     */
    private Paint mEnergyDataPointCirclePaint_NoZero =
            new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * 数据点的颜色（没有数据的点）
     */
    private static final int DATA_POINT_COLOR_ZERO = Color.parseColor("#80808080");
    /**
     * 数据点画笔（没有数据的点）
     */
    private Paint mEnergyDataPointCirclePaint_Zero =
            new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * 数据点的圆半径
     */
    private float mEnergyDataPointCircleRadius;

    /**
     * 是否显示提示
     */
    private boolean mIsShowTip = false;

    /**
     * 提示所在点的X位置
     */
    private float mTipX = 0;

    /**
     * 提示点的位置（能耗数据点的序号）
     */
    private int mTipPointIndex = 0;

    /**
     * 提示线的画笔
     */
    private Paint mTipLinePaint = new Paint();

    /**
     * 提示线的内部圆的画笔
     */
    private Paint mTipPointInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * 提示线的内部圆的半径
     */
    private float mTipPointInnerCircleRadius;

    /**
     * 提示线的外部圆的画笔
     */
    private Paint mTipPointOuterCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * 提示线的外部圆的半径
     */
    private float mTipPointOuterCircleRadius;

    /**
     * 平均线的颜色
     */
    private static final int AVERAGE_LINE_COLOR = Color.parseColor("#80808080");

    /**
     * 平均线的画笔
     */
    private Paint mAverageLinePaint = new Paint();

    /**
     * 平均能耗值
     */
    private float mAverageEnergy;

    /**
     * 平均线的Y位置
     */
    private float mAveargeLineY = 0;

    /**
     * Title区域的背景画笔
     */
    private Paint mTitleAreaBackgroundPaint = new Paint();

    /**
     * Held by reference, not copied; calcDrawInfo writes pixel positions into its items.
     * findPointByX's binary search assumes the items are in ascending x order.
     */
    private List<EnergyData> mEnergyDatas;

    /**
     * 数据显示动画
     */
    private AnimatorSet mAnimatorSet;

    /**
     * 坐标轴刻度文字的颜色
     */
    private static final int AXIS_TICK_TEXT_COLOR = Color.parseColor("#FF808080");

    /**
     * 坐标轴线的颜色
     */
    private static final int AXIS_LINE_COLOR = Color.parseColor("#FF808080");

    /**
     * 坐标轴网格的颜色
     */
    private static final int AXIS_GRID_LINE_COLOR = Color.parseColor("#50808080");

    /**
     * 提示文字的颜色
     */
    private static final int TIP_TEXT_COLOR = Color.parseColor("#FF808080");

    /**
     * 提示的字符串，平均能耗值
     */
    private String mTipMsgAverageValueStr;

    /**
     * 提示的字符串，当前点能耗值和时间
     */
    private String mTipMsgCurValueStr;

    /**
     * 提示字符串中能耗值的格式化
     */
    private DecimalFormat mTipValueFormat;

    /**
     * 提示字符串中能耗值的格式化字符串
     */
    private String mTipValueFormatStr;

    /**
     * 没有数据时的提示信息
     */
    private String mNoDataTipMsg;

    /**
     * 没有数据时的提示信息的X位置
     */
    private float mNoDataTipMsgDrawX;

    /**
     * 没有数据时的提示信息的Y位置
     */
    private float mNoDataTipMsgDrawY;

    /**
     * 设置数据操作是否发生过，如果没有发生过，会进入在等待状态，等待数据载入过来
     */
    private boolean mHasSetEnergyData;

    /**
     * 下次绘制时是否需要启动动画
     */
    private boolean mNeedAnimate;

    /**
     * Fed by onChartTouchEvent and reports to mMoveGestureListener, which controls the tip state.
     */
    private GestureDetector mGestureDetector;

    private MoveGestureListener mMoveGestureListener = new MoveGestureListener();

    private Paint mTipTextPaint;

    private Paint mNoDataTipMsgPaint;

    /**
     * Created at the end of init, so setEnergyDatas and setToLoadingMode must not run before
     * construction finishes.
     */
    private LoadingCircle mLoadingCircle;

    /**
     * Returns the live list, including the pixel positions written by the last calcDrawInfo.
     */
    public List<EnergyData> getEnergyDatas() {
        return mEnergyDatas;
    }


    /**
     * Replaces the data and hides any tip. Clearing a colour's top byte with & 0x00FFFFFF keeps
     * its RGB but sets alpha to zero, so masked paints draw nothing until onDraw's animators fade
     * them back to the opaque constants. Passing null marks data as set while leaving nothing to
     * plot.
     */
    public void setEnergyDatas(List<EnergyData> energyDatas, boolean withAnimation) {
        mEnergyDatas = energyDatas;
        forceMeasureAndLayoutWhenNextDraw();
        mHasSetEnergyData = true;

        // 取消提示
        mIsShowTip = false;

        // Null data: every chart element, axes and tip text included, stays transparent and no
        // animation runs, so drawCurve shows only the no-data message.
        if (mEnergyDatas == null) {
            mNeedAnimate = false;

            mTipTextPaint.setColor(TIP_TEXT_COLOR & 0x00FFFFFF);
            mEnergyDataPointCirclePaint_NoZero.setColor(DATA_POINT_COLOR_NONEZERO & 0x00FFFFFF);
            mEnergyDataPointCirclePaint_Zero.setColor(DATA_POINT_COLOR_ZERO & 0x00FFFFFF);
            mCurveLinePaint_NoZero.setColor(CURVE_LINE_COLOR_NONZERO & 0x00FFFFFF);
            mCurveLinePaint_Zero.setColor(CURVE_LINE_COLOR_ZERO & 0x00FFFFFF);
            mAverageLinePaint.setColor(AVERAGE_LINE_COLOR & 0x00FFFFFF);

            getChartAxisX().getTickTextPaint().setColor(AXIS_TICK_TEXT_COLOR & 0x00FFFFFF);
            getChartAxisX().getTickLinePaint().setColor(AXIS_LINE_COLOR & 0x00FFFFFF);
            getChartAxisY1().getTickTextPaint().setColor(AXIS_TICK_TEXT_COLOR & 0x00FFFFFF);
            getChartAxisY1().getGridLinePaint().setColor(AXIS_GRID_LINE_COLOR & 0x00FFFFFF);

            // Puts the average line at the top edge so no stale position is kept from earlier
            // data.
            mAveargeLineY = 0;
        } else {
            // Animated load: the axes and tip text become visible at once, while the curves,
            // points and average line start transparent and onDraw fades them in over 400 ms.
            mNeedAnimate = withAnimation;

            if (mNeedAnimate) {
                mEnergyDataPointCirclePaint_NoZero.setColor(DATA_POINT_COLOR_NONEZERO & 0x00FFFFFF);
                mEnergyDataPointCirclePaint_Zero.setColor(DATA_POINT_COLOR_ZERO & 0x00FFFFFF);
                mCurveLinePaint_NoZero.setColor(CURVE_LINE_COLOR_NONZERO & 0x00FFFFFF);
                mCurveLinePaint_Zero.setColor(CURVE_LINE_COLOR_ZERO & 0x00FFFFFF);
                mAverageLinePaint.setColor(AVERAGE_LINE_COLOR & 0x00FFFFFF);
                mTipTextPaint.setColor(TIP_TEXT_COLOR);

                getChartAxisX().getTickTextPaint().setColor(AXIS_TICK_TEXT_COLOR);
                getChartAxisX().getTickLinePaint().setColor(AXIS_LINE_COLOR);
                getChartAxisY1().getTickTextPaint().setColor(AXIS_TICK_TEXT_COLOR);
                getChartAxisY1().getGridLinePaint().setColor(AXIS_GRID_LINE_COLOR);
            } else {
                // Non-animated load sets every paint straight to its opaque colour.
                mTipTextPaint.setColor(TIP_TEXT_COLOR);

                mEnergyDataPointCirclePaint_NoZero.setColor(DATA_POINT_COLOR_NONEZERO);
                mEnergyDataPointCirclePaint_Zero.setColor(DATA_POINT_COLOR_ZERO);
                mCurveLinePaint_NoZero.setColor(CURVE_LINE_COLOR_NONZERO);
                mCurveLinePaint_Zero.setColor(CURVE_LINE_COLOR_ZERO);
                mAverageLinePaint.setColor(AVERAGE_LINE_COLOR);

                getChartAxisX().getTickTextPaint().setColor(AXIS_TICK_TEXT_COLOR);
                getChartAxisX().getTickLinePaint().setColor(AXIS_LINE_COLOR);
                getChartAxisY1().getTickTextPaint().setColor(AXIS_TICK_TEXT_COLOR);
                getChartAxisY1().getGridLinePaint().setColor(AXIS_GRID_LINE_COLOR);
            }
        }

        // 强制重绘
        invalidate();
    }

    /**
     * 切换到设置数据之前的加载模式
     */
    public void setToLoadingMode() {
        // 没有设置数据
        mEnergyDatas = null;
        // Clearing this flag makes drawCurve draw the loading circles and makes onDraw choose the
        // endless pulse animation instead of the fade-in.
        mHasSetEnergyData = false;

        // 需要动画
        mNeedAnimate = true;

        // 取消提示
        mIsShowTip = false;

        // 设置颜色
        mTipTextPaint.setColor(TIP_TEXT_COLOR & 0x00FFFFFF);
        mEnergyDataPointCirclePaint_NoZero.setColor(DATA_POINT_COLOR_NONEZERO & 0x00FFFFFF);
        mEnergyDataPointCirclePaint_Zero.setColor(DATA_POINT_COLOR_ZERO & 0x00FFFFFF);
        mCurveLinePaint_NoZero.setColor(CURVE_LINE_COLOR_NONZERO & 0x00FFFFFF);
        mCurveLinePaint_Zero.setColor(CURVE_LINE_COLOR_ZERO & 0x00FFFFFF);
        mAverageLinePaint.setColor(AVERAGE_LINE_COLOR & 0x00FFFFFF);
        getChartAxisX().getTickTextPaint().setColor(AXIS_TICK_TEXT_COLOR & 0x00FFFFFF);
        getChartAxisX().getTickLinePaint().setColor(AXIS_LINE_COLOR & 0x00FFFFFF);
        getChartAxisY1().getTickTextPaint().setColor(AXIS_TICK_TEXT_COLOR & 0x00FFFFFF);
        getChartAxisY1().getGridLinePaint().setColor(AXIS_GRID_LINE_COLOR & 0x00FFFFFF);

        mAveargeLineY = 0;

        // 强制要求重新布局
        this.forceMeasureAndLayoutWhenNextDraw();

        // 强制重绘
        invalidate();
    }

    public Paint getTipTextPaint() {
        return mTipTextPaint;
    }

    public String getTipMsgAverageValueStr() {
        return mTipMsgAverageValueStr;
    }

    public void setTipMsgAverageValueStr(String tipMsgAverageValueStr) {
        mTipMsgAverageValueStr = tipMsgAverageValueStr;
    }

    public String getTipMsgCurValueStr() {
        return mTipMsgCurValueStr;
    }

    public void setTipMsgCurValueStr(String tipMsgCurValueStr) {
        mTipMsgCurValueStr = tipMsgCurValueStr;
    }

    public String getTipValueFormatStr() {
        return mTipValueFormatStr;
    }

    /**
     * Reapplies the pattern to the shared DecimalFormat right away; changing only the string would
     * leave the formatter using the old pattern.
     */
    public void setTipValueFormatStr(String tipValueFormatStr) {
        mTipValueFormatStr = tipValueFormatStr;
        mTipValueFormat.applyPattern(mTipValueFormatStr);
    }

    public void setNoDataTipMsg(String noDataTipMsg) {
        mNoDataTipMsg = noDataTipMsg;
    }

    public String getNoDataTipMsg() {
        return mNoDataTipMsg;
    }

    public Paint getNoDataTipMsgPaint() {
        return mNoDataTipMsgPaint;
    }

    public EnergyChart(Context context) {
        super(context);
        init(context);
    }

    public EnergyChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EnergyChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Maps a touch x to a data index. Positions left of the first point clamp to 0, right of the
     * last to the last index, otherwise a binary search accepts a point within 2 px. With points
     * at x = 10, 50, 90, x = 48 returns 1; x = 30 narrows to an empty range and returns -1.
     */
    private int findPointByX(float x) {
        int pointIndex = -1;

        if (mEnergyDatas != null && mEnergyDatas.size() > 0) {
            // Compares against pixel positions, so the result is only meaningful after
            // calcDrawInfo has filled x for the current layout.
            if (x < mEnergyDatas.get(0).x) {
                pointIndex = 0;
            } else if (x > mEnergyDatas.get(mEnergyDatas.size() - 1).x) {
                pointIndex = mEnergyDatas.size() - 1;
            } else {
                // 使用二分查找
                int start = 0;
                int end = mEnergyDatas.size() - 1;

                int middle;
                EnergyData energyData;
                while (start <= end) {
                    middle = (start + end) / 2;
                    energyData = mEnergyDatas.get(middle);

                    // The ±2 px window is the only match condition; a touch between points that is
                    // not near either yields -1 rather than the nearest index.
                    if (x >= energyData.x - 2 && x <= energyData.x + 2) {
                        pointIndex = middle;
                        break;
                    } else if (x > energyData.x) {
                        start = middle + 1;
                    } else {
                        end = middle - 1;
                    }
                }
            }
        }

        // -1 means no data or no point near x; callers keep their previous index or skip drawing
        // the tip point.
        return pointIndex;
    }

    @Override
    protected boolean onChartTouchEvent(MotionEvent e) {
        // Every chart touch goes through the gesture detector, and its answer decides whether the
        // event counts as consumed.
        return mGestureDetector.onTouchEvent(e);
    }

    @Override
    protected int getTitleAreaHight() {
        // A fixed 35dp title band; drawChart fills it with the title background paint.
        return (int) Utils.dpToPixel(35, mContext);
    }

    /**
     * Sets all paints, text templates, axes, margins and the loading circle. Run from every
     * constructor, so fields used later by setEnergyDatas and onDraw exist before any caller can
     * reach them.
     */
    private void init(Context context) {
        mHasSetEnergyData = false;

        mNeedAnimate = true;

        mTipTextPaint = new Paint();

        // Format templates filled with String.format in drawTip; each %s receives a formatted
        // value or date tick text.
        mTipMsgAverageValueStr = "Avg:%s";
        mTipMsgCurValueStr = "Cur:%s Date:%s";
        mTipValueFormatStr = "00.00";
        // The pattern "00.00" gives at least two integer digits and exactly two decimals, so 3.456
        // formats as 03.46.
        mTipValueFormat = new DecimalFormat(mTipValueFormatStr);
        mNoDataTipMsg = "No Data";
        mNoDataTipMsgPaint = new Paint();

        // 初始化提示文字画笔
        mTipTextPaint.setColor(Color.BLACK);
        mTipTextPaint.setStrokeWidth(1f);
        mTipTextPaint.setAntiAlias(true);
        mTipTextPaint.setStyle(Paint.Style.FILL);
        mTipTextPaint.setTextAlign(Paint.Align.LEFT);
        mTipTextPaint.setTextSize(Utils.spToPixel(12, getContext()));
        mTipTextPaint.setFakeBoldText(false);
        mTipTextPaint.setUnderlineText(false);
        mTipTextPaint.setTextSkewX(0);
        mTipTextPaint.setStrikeThruText(false);
        mTipTextPaint.setTextScaleX(1);

        // 初始化没有信息提示文字画笔
        mNoDataTipMsgPaint.setColor(Color.BLACK);
        mNoDataTipMsgPaint.setStrokeWidth(1f);
        mNoDataTipMsgPaint.setAntiAlias(true);
        mNoDataTipMsgPaint.setStyle(Paint.Style.FILL);
        mNoDataTipMsgPaint.setTextAlign(Paint.Align.LEFT);
        mNoDataTipMsgPaint.setTextSize(Utils.spToPixel(12, getContext()));
        mNoDataTipMsgPaint.setFakeBoldText(false);
        mNoDataTipMsgPaint.setUnderlineText(false);
        mNoDataTipMsgPaint.setTextSkewX(0);
        mNoDataTipMsgPaint.setStrikeThruText(false);
        mNoDataTipMsgPaint.setTextScaleX(1);

        // 创建X轴
        FixedTickNumberChartAxis axisX = new FixedTickNumberChartAxis(
                context, ChartAxisPosition.BOTTOM, false);
        setChartAxisX(axisX);

        // 创建Y轴
        FixedTickNumberChartAxis axisY1 = new FixedTickNumberChartAxis(
                context, ChartAxisPosition.LEFT, false);
        setChartAxisY1(axisY1);
        // Only the bottom X axis and left Y1 axis are used; the second Y axis is turned off.
        getChartAxisY2().Enalbe(false);

        // 设置留空区
        showLegend();

        // 创建手势识别器
        mGestureDetector = new GestureDetector(context, mMoveGestureListener);

        // 创建曲线路径画笔
        PathEffect pe = new DashPathEffect(new float[]{10, 5}, 0);
        mCurveLinePaint_NoZero.setColor(CURVE_LINE_COLOR_NONZERO & 0x00FFFFFF);
        mCurveLinePaint_NoZero.setStyle(Paint.Style.STROKE);
        mCurveLinePaint_NoZero.setStrokeWidth(Utils.dpToPixel(1.2f, mContext));
        mCurveLinePaint_Zero.setColor(CURVE_LINE_COLOR_ZERO & 0x00FFFFFF);
        mCurveLinePaint_Zero.setStyle(Paint.Style.STROKE);
        mCurveLinePaint_Zero.setStrokeWidth(Utils.dpToPixel(1.2f, mContext));
        // Only the non-positive curve gets the 10 px on, 5 px off dash, which sets it apart from
        // the solid positive curve.
        mCurveLinePaint_Zero.setPathEffect(pe);

        // 创建能量数据点画笔
        mEnergyDataPointCirclePaint_NoZero.setColor(DATA_POINT_COLOR_NONEZERO & 0x00FFFFFF);
        mEnergyDataPointCirclePaint_NoZero.setStyle(Paint.Style.FILL);
        mEnergyDataPointCirclePaint_Zero.setColor(DATA_POINT_COLOR_ZERO & 0x00FFFFFF);
        mEnergyDataPointCirclePaint_Zero.setStyle(Paint.Style.FILL);
        // Radius of every data point dot; the tip marker uses its own larger inner and outer
        // radii.
        mEnergyDataPointCircleRadius = Utils.dpToPixel(3, mContext);

        // 创建提示线的画笔
        mTipLinePaint.setColor(Color.parseColor("#08AE9E"));
        mTipLinePaint.setStyle(Paint.Style.STROKE);
        mTipLinePaint.setStrokeWidth(Utils.dpToPixel(1, mContext));

        // 创建提示线中间的点的内圆的画笔
        mTipPointInnerCirclePaint.setColor(Color.WHITE);
        mTipPointInnerCirclePaint.setStyle(Paint.Style.FILL);
        mTipPointInnerCircleRadius = Utils.dpToPixel(2.5f, mContext);

        // 创建提示线中间的点的外圆的画笔
        mTipPointOuterCirclePaint.setColor(Color.parseColor("#08AE9E"));
        mTipPointOuterCirclePaint.setStyle(Paint.Style.FILL);
        mTipPointOuterCircleRadius = Utils.dpToPixel(4.5f, mContext);

        // 创建平均值显示线的画笔
        mAverageLinePaint.setColor(AVERAGE_LINE_COLOR & 0x00FFFFFF);
        mAverageLinePaint.setStyle(Paint.Style.STROKE);
        mAverageLinePaint.setStrokeWidth(Utils.dpToPixel(1, mContext));

        int defaultPadding = (int) Utils.dpToPixel(5, context);
        // 5dp padding on the left, right and bottom and none on top, so the title band reaches the
        // top edge.
        setPadding(defaultPadding, 0, defaultPadding, defaultPadding);

        /* 设置标题 */
        showTitle();
        setTitleText("2016年");
        setTitleTextAlignment(TextAlignment.HLEFT_VCENTER);
        getTitleTextPaint().setTextSize(Utils.spToPixel(18, context));
        getTitleTextPaint().setColor(Color.parseColor("#FFFFFF"));

        /* 设置Y轴 */
        // 去掉刻度值和轴的对应线段
        FixedTickNumberChartAxis y1 = (FixedTickNumberChartAxis) getChartAxisY1();
        y1.hideTitle();
        y1.getTickTextPaint().setColor(AXIS_TICK_TEXT_COLOR & 0x00FFFFFF);
        y1.getTickTextPaint().setTextSize(Utils.spToPixel(10, context));
        y1.setSpanFromTickTextAreaToTickArea(0);
        y1.setTickLineLength((int) Utils.dpToPixel(2, context));
        y1.setChildTickLineLength(0);
        y1.getTickLinePaint().setColor(0);
        y1.getTickLinePaint().setStrokeWidth(1);
        // 修改刻度线
        y1.hideAxisLine();
        y1.showGridLine();
        y1.getGridLinePaint().setStrokeWidth((int) Utils.dpToPixel(1, context));
        y1.getGridLinePaint().setColor(AXIS_GRID_LINE_COLOR & 0x00FFFFFF);
        // Grid lines are dashed 5 px on, 5 px off; like the other chart paints they start
        // transparent and appear when data is set.
        PathEffect effects = new DashPathEffect(new float[]{5, 5}, 0);
        y1.getGridLinePaint().setPathEffect(effects);

        /* 设置X轴 */
        // 去掉刻度值和轴的对应线段
        FixedTickNumberChartAxis x = (FixedTickNumberChartAxis) getChartAxisX();
        x.hideTitle();
        x.setSpanFromTitleTextAreaToTickTextArea((int) Utils.dpToPixel(1, context));
        x.getTickTextPaint().setColor(AXIS_TICK_TEXT_COLOR & 0x00FFFFFF);
        x.getTickTextPaint().setTextSize(Utils.spToPixel(12, context));
        x.setSpanFromTickTextAreaToTickArea((int) Utils.dpToPixel(1, context));
        x.setTickLineLength((int) Utils.dpToPixel(4, context));
        x.getTickLinePaint().setColor(AXIS_LINE_COLOR & 0x00FFFFFF);
        x.getTickLinePaint().setStrokeWidth(1);
        x.setChildTickLineLength((int) Utils.dpToPixel(1, context));
        // 修改坐标轴线的颜色，坐标轴线由drawOthers绘制
        x.getAxisLinePaint().setColor(AXIS_LINE_COLOR);
        x.getAxisLinePaint().setStrokeWidth(1f);
        x.hideAxisLine();

        hideBorder();

        int legendAreaMarginBottom = (int) Utils.dpToPixel(1, context);
        int legendAreaMarginTop = (int) Utils.dpToPixel(5, context);
        this.setLegendAreaMarginBottom(legendAreaMarginBottom);
        this.setLegendAreaMarginTop(legendAreaMarginTop);

        int chartCoreAreaMarginLeft = (int) Utils.dpToPixel(10, context);
        // Leaves a 10dp gap on the left of the core area; measure sets the right margin from the
        // Y1 axis width.
        setChartCoreAreaMargin(0, 0, chartCoreAreaMarginLeft, 0);

        // Tip text starts transparent, so no average label shows before data arrives.
        mTipTextPaint.setColor(TIP_TEXT_COLOR & 0x00FFFFFF);
        mTipTextPaint.setTextSize(Utils.spToPixel(12, context));

        mNoDataTipMsgPaint.setColor(Color.parseColor("#C0C0C0"));
        mNoDataTipMsgPaint.setTextSize(Utils.spToPixel(14, context));

        mTitleAreaBackgroundPaint.setColor(Color.parseColor("#08AE9E"));
        mTitleAreaBackgroundPaint.setStyle(Paint.Style.FILL);

        // The loading circles pulse between 4dp and 8dp with a 2dp gap between them at full size.
        mLoadingCircle = new LoadingCircle(Utils.dpToPixel(8, context),
                Utils.dpToPixel(4, context), Utils.dpToPixel(2, context),
                Color.parseColor("#08AE9E"), Color.parseColor("#6BCDFD"));
    }

    /**
     * After the base measure, reserves room on the right equal to the Y1 axis area and sizes the
     * legend area from the tip text height.
     */
    @Override
    protected void measure() {
        super.measure();
        FixedTickNumberChartAxis y1 = (FixedTickNumberChartAxis) getChartAxisY1();
        setChartCoreAreaMarginRight(y1.getAxisAreaWidthOrHeight());

        // 计算平均值时的文字提示
        mTipTextPaint.getTextBounds(mTipMsgAverageValueStr, 0, mTipMsgAverageValueStr.length(), mCommonRect_1);
        setLegendAreaHeight(mCommonRect_1.height());

        // Any new layout clears the cached geometry so the next drawChartContent recomputes pixel
        // positions.
        this.mIsElementDrawInfoInited = false;
    }

    @Override
    protected void onChartContentAreaMoved() {
        super.onChartContentAreaMoved();
        this.mIsElementDrawInfoInited = false;
    }

    @Override
    protected void onChartContentAreaScaled() {
        super.onChartContentAreaScaled();
        this.mIsElementDrawInfoInited = false;
    }

    /**
     * Converts data to pixels inside mChartContentAreaRect using the current axis ranges, rebuilds
     * both curve paths, computes the average and its line position, then places the no-data
     * message and loading circles in the area under the legend.
     */
    private void calcDrawInfo() {
        // 先计算曲线的数据点和Path
        if (mEnergyDatas != null && mEnergyDatas.size() > 0) {
            float xMinValue = ((FixedTickContinuousDataChartAxis) getChartAxisX()).getMinValue();
            float xMaxValue = ((FixedTickContinuousDataChartAxis) getChartAxisX()).getMaxValue();
            float xValueRange = xMaxValue - xMinValue;

            float yMinValue = ((FixedTickContinuousDataChartAxis) getChartAxisY1()).getMinValue();
            float yMaxValue = ((FixedTickContinuousDataChartAxis) getChartAxisY1()).getMaxValue();

            float yValueRange = yMaxValue - yMinValue;

            mAverageEnergy = 0;
            int avgDataCount = 0;
            EnergyData energyData;

            mCurveLinePath_NoZero.reset();
            mCurveLinePath_Zero.reset();
            for (int i = 0; i < mEnergyDatas.size(); ++i) {
                energyData = mEnergyDatas.get(i);

                // Linear map from axis value to pixels. With content left 0, right 101 and an X
                // range of 0 to 10, a date of 5 gives x = 0 + 100 × 0.5 = 50.
                energyData.x = mChartContentAreaRect.left +
                        (mChartContentAreaRect.right - 1 - mChartContentAreaRect.left) *
                                ((energyData.energyDate - xMinValue) / xValueRange);
                // 注意，在Canvas中，Y是从上到下变大的，因此这里是要从左下地点开始加的
                energyData.y = mChartContentAreaRect.bottom - 1 -
                        (mChartContentAreaRect.bottom - 1 - mChartContentAreaRect.top) *
                                ((energyData.energyValue - yMinValue) / yValueRange);

                // The solid path only joins consecutive positive points; a positive point after a
                // non-positive one (or at index 0) starts a new subpath with moveTo.
                if (energyData.energyValue > 0) {
                    if (i > 0 && mEnergyDatas.get(i - 1).energyValue > 0) {
                        mCurveLinePath_NoZero.lineTo(energyData.x, energyData.y);
                    } else {
                        mCurveLinePath_NoZero.moveTo(energyData.x, energyData.y);
                    }
                }

                // The dashed path covers stretches touching non-positive values, including the
                // positive points on either side. For values 3, 0, 0, 5, 6 it moves to point 0
                // (positive before a zero), lines to points 1 and 2, then to point 3 (positive
                // after a zero); point 4 adds nothing. The solid path draws only 3 to 4.
                if (i == 0 && energyData.energyValue <= 0) {
                    mCurveLinePath_Zero.moveTo(energyData.x, energyData.y);
                } else if (energyData.energyValue > 0 && (i == 0 || mEnergyDatas.get(i - 1).energyValue > 0) &&
                        i + 1 < mEnergyDatas.size() && mEnergyDatas.get(i + 1).energyValue <= 0) {
                    // 曲线结束处
                    mCurveLinePath_Zero.moveTo(energyData.x, energyData.y);
                } else if (energyData.energyValue <= 0 ||
                        energyData.energyValue > 0 && i > 0 && mEnergyDatas.get(i - 1).energyValue <= 0) {
                    // 曲线延续处
                    mCurveLinePath_Zero.lineTo(energyData.x, energyData.y);
                }

                // Only positive values count toward the average, so for 3, 0, 0, 5, 6 it is (3 + 5
                // + 6) / 3 ≈ 4.67.
                if (energyData.energyValue > 0) {
                    mAverageEnergy += energyData.energyValue;
                    ++avgDataCount;
                }
            }

            if (avgDataCount > 0) {
                mAverageEnergy /= avgDataCount;
            }

            // Uses the same inverted mapping as the data points; if no value is positive the
            // average stays 0 and the line sits at the Y minimum.
            mAveargeLineY = mChartContentAreaRect.bottom - 1 -
                    (mChartContentAreaRect.bottom - 1 - mChartContentAreaRect.top) *
                            ((mAverageEnergy - yMinValue) / yValueRange);
        } else {
            // With an empty or null list both paths are emptied, which is what makes drawCurve
            // show the no-data message.
            mCurveLinePath_NoZero.reset();
            mCurveLinePath_Zero.reset();
        }

        // The message and loading area runs from just below the legend margin to the bottom of the
        // view area, across its full width.
        mCommonRectF.set(mChartViewAreaRect);
        mCommonRectF.top = this.mLegendAreaRect.bottom + this.getLegendAreaMarginBottom();
        mCommonRectF.bottom = mChartViewAreaRect.bottom;
        mNoDataTipMsgPaint.getTextBounds(mNoDataTipMsg, 0, mNoDataTipMsg.length(), mCommonRect_1);
        Utils.getHorizontalTextDrawOrigin(
                mCommonRect_1,
                mCommonRectF.left + (mCommonRectF.width() - mCommonRect_1.width()) * 0.5f,
                mCommonRectF.top + (mCommonRectF.height() - mCommonRect_1.height()) * 0.5f,
                mCommonPointF
        );
        mNoDataTipMsgDrawX = mCommonPointF.x;
        mNoDataTipMsgDrawY = mCommonPointF.y;

        // The loading circles sit at the centre of the same area used for the no-data message.
        mLoadingCircle.setCenter(mCommonRectF.centerX(), mCommonRectF.centerY());
    }

    /**
     * 绘制曲线
     */
    private void drawCurve(Canvas canvas) {
        // Before any data is set only the loading circles are drawn; afterwards either the no-data
        // message or the chart is drawn.
        if (mHasSetEnergyData) {
            // 如果路径是空的，说明没有有效的数据，绘制一个没有数据的信息提示
            if (mCurveLinePath_NoZero.isEmpty() && mCurveLinePath_Zero.isEmpty()) {
                canvas.drawText(mNoDataTipMsg, mNoDataTipMsgDrawX, mNoDataTipMsgDrawY, mNoDataTipMsgPaint);
            } else {
                // 绘制平均值参考线
                canvas.drawLine(mChartViewAreaRect.left, mAveargeLineY,
                        mChartViewAreaRect.right - 1, mAveargeLineY, mAverageLinePaint);

                // 绘制曲线
                canvas.drawPath(mCurveLinePath_NoZero, mCurveLinePaint_NoZero);
                canvas.drawPath(mCurveLinePath_Zero, mCurveLinePaint_Zero);

                // 绘制所有曲线的数据点
                for (EnergyData energyData : mEnergyDatas) {
                    if (energyData.energyValue > 0) {
                        canvas.drawCircle(energyData.x, energyData.y, mEnergyDataPointCircleRadius,
                                mEnergyDataPointCirclePaint_NoZero);
                    } else {
                        canvas.drawCircle(energyData.x, energyData.y, mEnergyDataPointCircleRadius,
                                mEnergyDataPointCirclePaint_Zero);
                    }
                }
            }
        } else {
            // The radii seen here are the ones the pulse animator last set.
            mLoadingCircle.draw(canvas);
        }
    }

    /**
     * 绘制提示信息
     *
     * @param canvas 画布
     */
    private void drawTip(Canvas canvas) {
        // Draws the tip line, marker and current-value text when a tip is active and its index is
        // valid; otherwise draws the average label in the same place.
        FixedTickNumberChartAxis axisX = (FixedTickNumberChartAxis) getChartAxisX();

        boolean needDrawAverage = true;

        if (mIsShowTip) {
            // 绘制提示线
            canvas.drawLine(mTipX, mChartViewAreaRect.bottom - 1,
                    mTipX, mChartViewAreaRect.top, mTipLinePaint);

            // 绘制提示点
            if (mTipPointIndex >= 0 && mEnergyDatas != null && mTipPointIndex < mEnergyDatas.size()) {
                EnergyData data = mEnergyDatas.get(mTipPointIndex);

                canvas.drawCircle(data.x, data.y, mTipPointOuterCircleRadius, mTipPointOuterCirclePaint);
                canvas.drawCircle(data.x, data.y, mTipPointInnerCircleRadius, mTipPointInnerCirclePaint);

                // 绘制提示文字
                String dataValueStr = mTipValueFormat.format(data.energyValue);
                String dateTimeStr = axisX.getTickText(data.energyDate, 0);
                String tipText = String.format(mTipMsgCurValueStr, dateTimeStr, dataValueStr);
                mTipTextPaint.getTextBounds(tipText, 0, tipText.length(), mCommonRect_1);
                Utils.getHorizontalTextDrawOrigin(
                        mCommonRect_1,
                        getPaddingLeft(),
                        mLegendAreaRect.top,
                        mCommonPointF
                );
                canvas.drawText(tipText, mCommonPointF.x, mCommonPointF.y, mTipTextPaint);

                // Showing the current-value text suppresses the average label so the two never
                // overlap.
                needDrawAverage = false;
            }
        }

        // Needs non-null data; in loading or null-data state no label is drawn.
        if (needDrawAverage && mEnergyDatas != null) {
            String averageValueStr = mTipValueFormat.format(mAverageEnergy);
            String tipMsg = String.format(mTipMsgAverageValueStr, averageValueStr);
            mTipTextPaint.getTextBounds(tipMsg, 0, tipMsg.length(), mCommonRect_1);
            Utils.getHorizontalTextDrawOrigin(
                    mCommonRect_1,
                    getPaddingLeft(),
                    mLegendAreaRect.top,
                    mCommonPointF
            );
            canvas.drawText(tipMsg, mCommonPointF.x, mCommonPointF.y, mTipTextPaint);
        }
    }

    /**
     * 绘制图标的其他部分
     *
     * @param canvas 画布
     */
    private void drawOthers(Canvas canvas) {
        // Draws two full-width separators with the X axis line paint: one just below the legend
        // area and one on the bottom row of the view area.
        FixedTickNumberChartAxis axisX = (FixedTickNumberChartAxis) getChartAxisX();
        canvas.drawLine(
                getPaddingLeft(),
                mLegendAreaRect.bottom + getLegendAreaMarginBottom(),
                getWidth() - getPaddingRight(),
                mLegendAreaRect.bottom + getLegendAreaMarginBottom(),
                axisX.getAxisLinePaint()
        );

        canvas.drawLine(
                getPaddingLeft(),
                mChartViewAreaRect.bottom - 1,
                getWidth() - getPaddingRight(),
                mChartViewAreaRect.bottom - 1,
                axisX.getAxisLinePaint()
        );
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the running animation, including the endless loading pulse, when the view leaves
        // the window.
        if (mAnimatorSet != null && mAnimatorSet.isStarted()) {
            mAnimatorSet.cancel();
        }
    }

    /**
     * 绘制
     *
     * @param canvas 画布
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The flag is consumed here so the animation starts once per data change or loading
        // switch, not on every frame.
        if (mNeedAnimate) {
            mNeedAnimate = false;

            // 先取消之前的动画
            if (mAnimatorSet != null && mAnimatorSet.isStarted()) {
                mAnimatorSet.cancel();
            }



            // Fade-in: each animator runs a paint's colour from its transparent variant to the
            // opaque constant, with ArgbEvaluator blending per channel rather than as one integer.
            if (mHasSetEnergyData) {
                ValueAnimator curveLineColorAnimator1;
                curveLineColorAnimator1 = ObjectAnimator.ofPropertyValuesHolder(mCurveLinePaint_NoZero,
                        PropertyValuesHolder.ofInt("color", CURVE_LINE_COLOR_NONZERO & 0x00FFFFFF, CURVE_LINE_COLOR_NONZERO));
                curveLineColorAnimator1.setEvaluator(new ArgbEvaluator());

                ValueAnimator curveLineColorAnimator2;
                curveLineColorAnimator2 = ObjectAnimator.ofPropertyValuesHolder(mCurveLinePaint_Zero,
                        PropertyValuesHolder.ofInt("color", CURVE_LINE_COLOR_ZERO & 0x00FFFFFF, CURVE_LINE_COLOR_ZERO));
                curveLineColorAnimator2.setEvaluator(new ArgbEvaluator());

                ValueAnimator curvePointColorAnimator1;
                curvePointColorAnimator1 = ObjectAnimator.ofPropertyValuesHolder(mEnergyDataPointCirclePaint_NoZero,
                        PropertyValuesHolder.ofInt("color", DATA_POINT_COLOR_NONEZERO & 0x00FFFFFF, DATA_POINT_COLOR_NONEZERO));
                curvePointColorAnimator1.setEvaluator(new ArgbEvaluator());

                ValueAnimator curvePointColorAnimator2;
                curvePointColorAnimator2 = ObjectAnimator.ofPropertyValuesHolder(mEnergyDataPointCirclePaint_Zero,
                        PropertyValuesHolder.ofInt("color", DATA_POINT_COLOR_ZERO & 0x00FFFFFF, DATA_POINT_COLOR_ZERO));
                curvePointColorAnimator2.setEvaluator(new ArgbEvaluator());

                ValueAnimator averageLineColorAnimator;
                averageLineColorAnimator = ObjectAnimator.ofPropertyValuesHolder(mAverageLinePaint,
                        PropertyValuesHolder.ofInt("color", AVERAGE_LINE_COLOR & 0x00FFFFFF, AVERAGE_LINE_COLOR));
                averageLineColorAnimator.setEvaluator(new ArgbEvaluator());


                // 创建辅助动画属性，主要是为了执行绘制函数
                ValueAnimator helpAnimator = ObjectAnimator.ofFloat(this,
                        "animationHelpProperty", 0.0f, 1f);

                // 创建动画集合
                mAnimatorSet = new AnimatorSet();
                // All animators in the set start together and share the duration set next.
                mAnimatorSet.play(helpAnimator).
                        with(curveLineColorAnimator1).
                        with(curveLineColorAnimator2).
                        with(curvePointColorAnimator1).
                        with(curvePointColorAnimator2).
                        with(averageLineColorAnimator);
                // 400 ms fade; the axes and tip text were already made opaque in setEnergyDatas.
                mAnimatorSet.setDuration(400);

                // 开始动画
                mAnimatorSet.start();
            } else {
                // Loading pulse: the left circle grows from min to max while the right shrinks
                // from max to min, each reversing forever, so they swap sizes back and forth.
                ValueAnimator lcAnimator = ObjectAnimator.ofPropertyValuesHolder(mLoadingCircle,
                        PropertyValuesHolder.ofFloat("leftCircleRadius", mLoadingCircle.mMinRadius, mLoadingCircle.mMaxRadius));
                lcAnimator.setRepeatCount(ValueAnimator.INFINITE);
                lcAnimator.setRepeatMode(ValueAnimator.REVERSE);

                ValueAnimator rcAnimator = ObjectAnimator.ofPropertyValuesHolder(mLoadingCircle,
                        PropertyValuesHolder.ofFloat("rightCircleRadius", mLoadingCircle.mMaxRadius, mLoadingCircle.mMinRadius));
                rcAnimator.setRepeatCount(ValueAnimator.INFINITE);
                rcAnimator.setRepeatMode(ValueAnimator.REVERSE);

                // 创建辅助动画属性，主要是为了执行绘制函数
                ValueAnimator helpAnimator = ObjectAnimator.ofFloat(this,
                        "animationHelpProperty", 0.0f, 1f);
                helpAnimator.setRepeatCount(ValueAnimator.INFINITE);
                helpAnimator.setRepeatMode(ValueAnimator.REVERSE);

                // 创建动画集合
                mAnimatorSet = new AnimatorSet();
                // This set never ends on its own; it stops when cancelled here on the next
                // animation start or in onDetachedFromWindow.
                mAnimatorSet.play(helpAnimator).
                        with(lcAnimator).
                        with(rcAnimator);
                // Each half cycle of the pulse lasts 700 ms.
                mAnimatorSet.setDuration(700);

                // 开始动画
                mAnimatorSet.start();
            }
        }

        // Drawing goes on after the animator starts; the first frame uses the starting colours and
        // radii set earlier.
        drawChart(canvas);
    }

    @Override
    public void drawChart(Canvas canvas) {
        // Paints the title band background first so the base chart drawing lands on top of it.
        canvas.drawRect(0, 0, this.getWidth(), mTitleAreaRect.bottom, mTitleAreaBackgroundPaint);
        super.drawChart(canvas);
    }

    @Override
    protected void drawChartContent(Canvas canvas) {
        // Geometry is recomputed only after a layout, move or scale clears the flag, not on every
        // frame.
        if (!mIsElementDrawInfoInited) {
            calcDrawInfo();
            mIsElementDrawInfoInited = true;
        }

        // Order sets layering: curves and points first, then separators, then the tip line and
        // text on top.
        drawCurve(canvas);
        drawOthers(canvas);
        drawTip(canvas);
    }

    /**
     * Turns gestures into tip state: a press inside the view area shows the tip, a scroll drags
     * it, and a long press hides it.
     */
    private class MoveGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            boolean isHandled = true;

            // 点击在数据区域中时显示数据提示
            // 如果显示了提示文字，那么显示数据点
            if (mChartViewAreaRect.contains(e.getX(), e.getY()) && mHasSetEnergyData && mEnergyDatas != null) {
                // A press while the tip is already visible leaves its position unchanged; dragging
                // is the way to move it.
                if (!mIsShowTip) {
                    mIsShowTip = true;

                    mTipX = e.getX();
                    mTipPointIndex = findPointByX(e.getX());
                    invalidate();
                }
            } else {
                // Returns false for presses outside the area or without data, so the gesture
                // detector reports them as not consumed.
                isHandled = false;
            }

            return isHandled;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // 更新提示线的位置和对应的数据点
            float newValue = mTipX - distanceX;

            // distanceX is the previous x minus the current x, so subtracting it follows the
            // finger. The result is clamped into the view area, from left to right − 1.
            if (newValue < mChartViewAreaRect.left) {
                newValue = mChartViewAreaRect.left;
            } else if (newValue >= mChartViewAreaRect.right) {
                newValue = mChartViewAreaRect.right - 1;
            }

            mTipX = newValue;
            int tipPointIndex = findPointByX(mTipX);

            // Keeps the previous point when the drag lands between points, so the marker stays on
            // the last matched point while the line keeps moving.
            if (tipPointIndex >= 0) {
                mTipPointIndex = tipPointIndex;
            }

            invalidate();

            return true;
        }

        /**
         * A long press inside the view area is the gesture that hides the tip.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            if (mChartViewAreaRect.contains(e.getX(), e.getY())) {
                mIsShowTip = false;
                invalidate();
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are consumed without action, so they do not move the tip.
            return true;
        }
    }
}
