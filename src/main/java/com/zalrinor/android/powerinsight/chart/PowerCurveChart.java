/*
 * Draws a power-versus-minute curve as a gradient-filled path with an outline. It also shows a
 * drag-to-inspect tip, a "no data" message, and a two-circle loading animation until data is set.
 * setCurvePoints stores the list, picks start colors (transparent when a fade-in is wanted), sets
 * mNeedAnimate and invalidates. onDraw consumes mNeedAnimate to start either the fade-in or the
 * endless loading pulse, then drawChart paints the title background before the base chart draws.
 * drawChartContent rebuilds screen coordinates and paths through calcDrawInfo whenever
 * mIsElementDrawInfoInited has been cleared by measure, move or scale, then draws curve, separator
 * lines and tip. Touches go through a GestureDetector to MoveGestureListener, which moves mTipX
 * and picks mTipPointIndex with findPointByX from the pixel x values that calcDrawInfo wrote into
 * each point.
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
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zalrinor.android.powerinsight.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 功率曲线图的自定义控件
 */

public class PowerCurveChart extends Chart {

    /**
     * One sample of the curve: the data pair from the caller plus the pixel position the chart
     * computes for it. The list holding these points is used as given, so the chart writes x and y
     * into the caller's own objects.
     */
    public static class PowerCurvePoint {

        public PowerCurvePoint(float pointMinute, float pointPower) {
            this.pointMinute = pointMinute;
            this.pointPower = pointPower;
        }

        public float pointMinute;  //曲线点在分钟数轴上的位置
        public float pointPower; //曲线点的功率值

        /**
         * Written only by calcDrawInfo from the current axis ranges and content rectangle; they
         * stay 0 until the first layout and are stale after a data or size change until the next
         * calcDrawInfo, and findPointByX and drawTip both read them.
         */
        private float x; //曲线点在屏幕上的x坐标
        private float y; //曲线点在屏幕上的y坐标

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

    /**
     * Each color is used both as written and masked with 0xFFFFFF, which keeps the RGB but sets
     * alpha to 0; the masked value is the invisible start of the fade-in in onDraw and the hidden
     * state used when there is no data.
     */
    private static final int TIP_TEXT_COLOR = Color.parseColor("#FF808080"); //功率值提示的字体颜色
    private static final int AXIS_TICK_TEXT_COLOR = Color.parseColor("#FF808080"); //坐标轴刻度值文字颜色
    private static final int AXIS_GRID_LINE_COLOR = Color.parseColor("#50808080"); //坐标轴网格线颜色
    private static final int CURVE_FILL_START_COLOR = Color.parseColor("#906BCDFD"); //曲线渐变填充色开始色
    private static final int CURVE_FILL_STOP_COLOR = Color.parseColor("#206BCDFD"); //曲线渐变填充色结束色
    private static final int CURVE_LINE_COLOR = Color.parseColor("#C06BCDFD"); //曲线颜色

    /**
     * drawCurve uses this to choose between the loading circles (false) and either the curve or
     * the no-data message (true); init sets it false and only setCurvePoints sets it true.
     */
    private boolean mHasSetCurvePoint; //是否已经设置了数据点，不代表有数据点，而是只要调用点setCurvePoints方法
    private List<PowerCurvePoint> mCurvePoints; //数据点
    private float mTipPointInnerCircleRadius; //曲线点提示里面圆的半径
    private float mTipPointOuterCircleRadius; //曲线点提示外面圆的半径

    private SimpleDateFormat mTipTimeFormat; //时间的格式化方式
    private DecimalFormat mTipValueFormat; //功率值的格式化方式
    private String mTipMsgMaxValueStr; //最大功率值提示信息
    private String mTipMsgCurValueStr; //当前功率及其对应的时间提示信息
    private String mTipTimeFormatStr; //时间格式
    private String mTipValueFormatStr; //数值格式

    private String mNoDataTipMsg; //数据为空时的提示信息
    private Paint mNoDataTipMsgPaint; //绘制数据为空时的提示信息的画笔

    private Paint mTipTextPaint; //提示信息绘制画笔
    private float mNoDataTipMsgDrawX; //空数据提示信息的绘制起点x坐标
    private float mNoDataTipMsgDrawY; //空数据提示信息的绘制起点y坐标

    /**
     * Cleared by measure, onChartContentAreaMoved and onChartContentAreaScaled, and set true in
     * drawChartContent right after calcDrawInfo, so coordinates are recomputed at most once per
     * layout change.
     */
    private boolean mIsElementDrawInfoInited = false; //控件内元素的绘制信息是否已经初始化，为false后按照需要可能会计算曲线点坐标、填充path等

    private Path mCurveFillPath = new Path(); //曲线填充色填充的区域
    private Path mCurveLinePath = new Path(); //曲线线path
    /**
     * Smallest screen y over all points, which is the highest power because y grows downward; the
     * fill gradient starts here so its start color sits at the peak.
     */
    private float mCurveTopY = 0; //曲线中最高数值对应的绘图像素值
    /**
     * Index of the first point with the smallest y; stays -1 until calcDrawInfo has run on a
     * non-empty list, and drawTip bounds-checks it against the list before use.
     */
    private int mCurveMaxValuePointIndex = -1; //曲线中最大点索引
    private Paint mCurveLinePaint = new Paint(); //曲线线画笔
    private Paint mCurveFillPaint = new Paint(); //曲线填充画笔
    private int mCurveFillStartColor = Color.BLACK; //曲线渐变填充色起始颜色
    private int mCurveFillStopColor = Color.BLACK; //曲线填充渐变色结束颜色

    private boolean mIsEnableDrag; //是否允许拖动
    private boolean mIsShowTip = false; //是否显示拖动提示信息
    private float mTipX = 0; //提示所在的X值
    /**
     * May be any index returned by findPointByX; drawTip checks it against the current list size
     * before drawing.
     */
    private int mTipPointIndex = 0; //提示功率值的点索引，在原始数据中的索引
    private Paint mTipLinePaint = new Paint(); //提示线画笔
    private Paint mTipPointInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG); //提示圆内圆画笔
    private Paint mTipPointOuterCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG); //提示圆外圆画笔
    private Paint mTitleAreaBackgroundPaint = new Paint(); //标题区域背景填充画笔

    private GestureDetector mGestureDetector; //手势探测器，目前主要用于探测拖动和长按事件
    private PowerCurveChart.MoveGestureListener mMoveGestureListener = new PowerCurveChart.MoveGestureListener(); //拖动手势监听器

    private LoadingCircle mLoadingCircle;
    /**
     * Read and cleared by the next onDraw, so each set-to-true starts at most one animator set;
     * init sets it true so the very first draw starts the loading pulse.
     */
    private boolean mNeedAnimate = false; //是否需要绘图动画
    private AnimatorSet mAnimatorSet; //绘图动画

    public List<PowerCurvePoint> getCurvePoints() {
        return mCurvePoints;
    }

    /**
     * 设置功率的曲线点
     *
     * @param curvePoints 曲线点
     */
    public void setCurvePoints(List<PowerCurvePoint> curvePoints, boolean withAnimation) {
        mCurvePoints = curvePoints;
        forceMeasureAndLayoutWhenNextDraw();
        mHasSetCurvePoint = true;
        if (mCurvePoints == null) { //无数据时不需要动画
            mNeedAnimate = false;
            mTipTextPaint.setColor(TIP_TEXT_COLOR & 0xFFFFFF);
            getChartAxisX().getTickTextPaint().setColor(AXIS_TICK_TEXT_COLOR & 0xFFFFFF);
            getChartAxisY1().getTickTextPaint().setColor(AXIS_TICK_TEXT_COLOR & 0xFFFFFF);
            getChartAxisY1().getGridLinePaint().setColor(AXIS_GRID_LINE_COLOR & 0xFFFFFF);
            mCurveFillStartColor = CURVE_FILL_START_COLOR & 0xFFFFFF;
            mCurveFillStopColor = CURVE_FILL_STOP_COLOR & 0xFFFFFF;
            mCurveLinePaint.setColor(CURVE_LINE_COLOR & 0x00FFFFFF);
        } else {
            mTipTextPaint.setColor(TIP_TEXT_COLOR);
            getChartAxisX().getTickTextPaint().setColor(AXIS_TICK_TEXT_COLOR);
            getChartAxisY1().getTickTextPaint().setColor(AXIS_TICK_TEXT_COLOR);
            getChartAxisY1().getGridLinePaint().setColor(AXIS_GRID_LINE_COLOR);
            mNeedAnimate = withAnimation;
            // These transparent values are the starting point of the onDraw fade, whose end values
            // are the unmasked constants.
            if (mNeedAnimate) {
                mCurveFillStartColor = CURVE_FILL_START_COLOR & 0xFFFFFF;
                mCurveFillStopColor = CURVE_FILL_STOP_COLOR & 0xFFFFFF;
                mCurveLinePaint.setColor(CURVE_LINE_COLOR & 0x00FFFFFF);
            } else {
                mCurveFillStartColor = CURVE_FILL_START_COLOR;
                mCurveFillStopColor = CURVE_FILL_STOP_COLOR;
                mCurveLinePaint.setColor(CURVE_LINE_COLOR);
            }
        }

        invalidate();
    }

    public Paint getTipTextPaint() {
        return mTipTextPaint;
    }

    public String getTipMsgMaxValueStr() {
        return mTipMsgMaxValueStr;
    }

    /**
     * Used with String.format taking the formatted power first and the time text second; measure
     * also takes the legend height from this template's raw text bounds, so a change affects that
     * height only after the next measure.
     */
    public void setTipMsgMaxValueStr(String tipMsgMaxValueStr) {
        this.mTipMsgMaxValueStr = tipMsgMaxValueStr;
    }

    public String getTipMsgCurValueStr() {
        return mTipMsgCurValueStr;
    }

    /**
     * Same two-argument format as the max template, shown in place of it while a dragged tip
     * resolves to a valid point.
     */
    public void setTipMsgCurValueStr(String tipMsgCurValueStr) {
        this.mTipMsgCurValueStr = tipMsgCurValueStr;
    }

    public String getTipValueFormatStr() {
        return mTipValueFormatStr;
    }

    /**
     * The formatter is rebuilt from the pattern at once; DecimalFormat.applyPattern throws
     * IllegalArgumentException for a malformed pattern, after the field above has already been
     * assigned.
     */
    public void setTipValueFormatStr(String tipValueFormatStr) {
        this.mTipValueFormatStr = tipValueFormatStr;
        this.mTipValueFormat.applyPattern(mTipValueFormatStr);
    }

    public String getTipTimeFormatStr() {
        return mTipTimeFormatStr;
    }

    /**
     * SimpleDateFormat.applyPattern also throws IllegalArgumentException on a malformed pattern;
     * the formatter is handed to the X axis when building tip time text.
     */
    public void setTipTimeFormatStr(String tipTimeFormatStr) {
        this.mTipTimeFormatStr = tipTimeFormatStr;
        this.mTipTimeFormat.applyPattern(mTipTimeFormatStr);
    }

    /**
     * The message's centered draw position is computed in calcDrawInfo, which only reruns after
     * measure, move or scale, so a new string keeps the old position until then.
     */
    public void setNoDataTipMsg(String noDataTipMsg) {
        this.mNoDataTipMsg = noDataTipMsg;
    }

    public String getNoDataTipMsg() {
        return mNoDataTipMsg;
    }

    public Paint getNoDataTipMsgPaint() {
        return mNoDataTipMsgPaint;
    }

    /**
     * 是否允许拖动，默认允许拖动，不允许拖动后拖动不会有提示信息
     *
     * @param isEnableDrag 是否允许拖动，如果为true则允许拖动
     */
    public void EnableDrag(boolean isEnableDrag) {
        this.mIsEnableDrag = isEnableDrag;
    }

    public PowerCurveChart(Context context) {
        super(context);
        init(context);
    }

    public PowerCurveChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PowerCurveChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // 不要把这两个函数删除，命名不要变，动画中用于ARGB渐变色
    protected int getCurveFillStartColor() {
        return mCurveFillStartColor;
    }

    /**
     * ObjectAnimator in onDraw finds this setter through the property name curveFillStartColor; it
     * only stores the value, and drawCurve builds a new LinearGradient from it on every draw.
     */
    protected void setCurveFillStartColor(int curveFillStartColor) {
        this.mCurveFillStartColor = curveFillStartColor;
    }

    // 不要把这两个函数删除，命名不要变，动画中用于ARGB渐变色
    protected int getCurveFillStopColor() {
        return mCurveFillStopColor;
    }

    /**
     * Same reflection contract as the start color, driven by the curveFillStopColor property.
     */
    protected void setCurveFillStopColor(int curveFillStopColor) {
        this.mCurveFillStopColor = curveFillStopColor;
    }

    /**
     * 使用二分查找法根据x坐标找出对应的点索引
     *
     * @param x x坐标
     * @return 点索引（在传入的数据中的索引）；-1表示没有找到
     */
    private int findPointByX(float x) {
        // Returns -1 only when there are no points; x values left of the first point or right of
        // the last clamp to the ends. Otherwise it runs a binary search, which needs the points
        // ordered by x, and so by pointMinute. A hit is any point within 1.5 px; on a miss it
        // returns the last midpoint probed. With x at 0,10,20,30,40 and x=23: mid 2 (20) is below,
        // begin 3; mid 3 (30) is above, end 2; the result is 3, not the closer 2.
        int resultIndex = -1;
        if (mCurvePoints != null && mCurvePoints.size() > 0) {
            if (x < mCurvePoints.get(0).x) {
                resultIndex = 0;
            } else if (x > mCurvePoints.get(mCurvePoints.size() - 1).x) {
                resultIndex = mCurvePoints.size() - 1;
            } else {
                int beginIndex = 0;
                int endIndex = mCurvePoints.size() - 1;
                int index = 0;
                PowerCurvePoint pointTmp;
                while (beginIndex <= endIndex) {
                    index = (beginIndex + endIndex) / 2;
                    pointTmp = mCurvePoints.get(index);
                    if (x >= pointTmp.x - 1.5f && x <= pointTmp.x + 1.5f) {
                        resultIndex = index;
                        break;
                    } else if (x > pointTmp.x) {
                        beginIndex = index + 1;
                    } else {
                        endIndex = index - 1;
                    }
                }

                // No point fell within tolerance; index holds the last probe, which is a neighbor
                // of x.
                if (resultIndex < 0) {
                    resultIndex = index;
                }
            }
        }

        return resultIndex;
    }

    /**
     * With dragging on, every event goes only to the gesture detector and super.onChartTouchEvent
     * is never called; the return value is whatever the detector and MoveGestureListener report.
     */
    @Override
    protected boolean onChartTouchEvent(MotionEvent event) {
        // 当允许拖动时，使用拖动事件监听器，否则用图表事件监听器，包括事件拦截
        return mIsEnableDrag ? mGestureDetector.onTouchEvent(event) : super.onChartTouchEvent(event);
    }

    /**
     * Fixed 25 dp title band; drawChart paints its background from y 0 to mTitleAreaRect.bottom.
     */
    @Override
    protected int getTitleAreaHight() {
        return (int) Utils.dpToPixel(25, mContext);
    }

    /**
     * Sets defaults and builds axes, paints and the loading circle; called by every constructor
     * after super, so axis and padding setters run on an already-built base chart.
     */
    private void init(Context context) {
        mHasSetCurvePoint = false;
        // True so the first onDraw starts the loading animation, since no data has been set yet.
        mNeedAnimate = true;
        mIsEnableDrag = true;

        mTipTextPaint = new Paint();
        mTipMsgMaxValueStr = "Max:%s Time:%s";
        mTipMsgCurValueStr = "Cur:%s Time:%s";
        mTipTimeFormatStr = "H时m分";
        // Uses the default locale, which affects locale-dependent fields in the time pattern.
        mTipTimeFormat = new SimpleDateFormat(mTipTimeFormatStr, Locale.getDefault());
        mTipValueFormatStr = "00.00";
        mTipValueFormat = new DecimalFormat(mTipValueFormatStr);
        mNoDataTipMsg = "No Data";
        mNoDataTipMsgPaint = new Paint();

        // The color and text size given here are overwritten later in init; only the style
        // settings last.
        mTipTextPaint.setColor(Color.BLACK);
        mTipTextPaint.setStrokeWidth(1);
        mTipTextPaint.setAntiAlias(true);
        mTipTextPaint.setStyle(Paint.Style.FILL);
        mTipTextPaint.setTextAlign(Paint.Align.LEFT);
        mTipTextPaint.setTextSize(Utils.spToPixel(12, getContext()));
        mTipTextPaint.setFakeBoldText(false);
        mTipTextPaint.setUnderlineText(false);
        mTipTextPaint.setTextSkewX(0);
        mTipTextPaint.setStrikeThruText(false);
        mTipTextPaint.setTextScaleX(1);

        mNoDataTipMsgPaint.setColor(Color.BLACK);
        mNoDataTipMsgPaint.setStrokeWidth(1);
        mNoDataTipMsgPaint.setAntiAlias(true);
        mNoDataTipMsgPaint.setStyle(Paint.Style.FILL);
        mNoDataTipMsgPaint.setTextAlign(Paint.Align.LEFT);
        mNoDataTipMsgPaint.setTextSize(Utils.spToPixel(12, getContext()));
        mNoDataTipMsgPaint.setFakeBoldText(false);
        mNoDataTipMsgPaint.setUnderlineText(false);
        mNoDataTipMsgPaint.setTextSkewX(0);
        mNoDataTipMsgPaint.setStrikeThruText(false);
        mNoDataTipMsgPaint.setTextScaleX(1);

        // X轴坐标轴分钟数（一种固定刻度间隔的坐标轴）
        FixedTickHourMinuteChartAxis axisX = new FixedTickHourMinuteChartAxis(context, ChartAxisPosition.BOTTOM, false);
        setChartAxisX(axisX);

        // Y轴：左Y坐标轴（一种固定刻度间隔的坐标轴）
        FixedTickNumberChartAxis axisY1 = new FixedTickNumberChartAxis(context, ChartAxisPosition.LEFT, false);
        setChartAxisY1(axisY1);
        // 不显示Y轴：右Y坐标轴
        getChartAxisY2().Enalbe(false);

        showLegend();

        mGestureDetector = new GestureDetector(context, mMoveGestureListener);

        mCurveFillPaint.setStyle(Paint.Style.FILL);
        // Curve colors start transparent so nothing shows until data arrives and the fade or
        // setCurvePoints makes them visible.
        mCurveFillStartColor = CURVE_FILL_START_COLOR & 0xFFFFFF;
        mCurveFillStopColor = CURVE_FILL_STOP_COLOR & 0xFFFFFF;
        mCurveLinePaint.setColor(CURVE_LINE_COLOR & 0x00FFFFFF); // 去掉16进制颜色的透明度
        mCurveLinePaint.setStyle(Paint.Style.STROKE);
        mCurveLinePaint.setStrokeWidth(Utils.dpToPixel(1, mContext));

        int tipLineColor = Color.parseColor("#08AE9E");
        mTipLinePaint.setColor(tipLineColor);
        mTipLinePaint.setStyle(Paint.Style.STROKE);
        mTipLinePaint.setStrokeWidth(Utils.dpToPixel(1, mContext));

        mTipPointInnerCirclePaint.setColor(Color.WHITE);
        mTipPointInnerCirclePaint.setStyle(Paint.Style.FILL);
        mTipPointInnerCircleRadius = Utils.dpToPixel(2.5f, mContext);
        mTipPointOuterCirclePaint.setColor(Color.parseColor("#08AE9E"));
        mTipPointOuterCirclePaint.setStyle(Paint.Style.FILL);
        mTipPointOuterCircleRadius = Utils.dpToPixel(4.5f, mContext);


        int padding = (int) Utils.dpToPixel(5, context);
        // No top padding, so the title background drawn from y 0 reaches the top edge of the view.
        setPadding(padding, 0, padding, padding);
        int axisColor = Color.parseColor("#808080");

        showTitle();
        setTitleTextAlignment(com.zalrinor.android.powerinsight.chart.TextAlignment.HLEFT_VCENTER);
        getTitleTextPaint().setTextSize(Utils.spToPixel(14, context));
        getTitleTextPaint().setColor(Color.parseColor("#FFFFFF"));

        //y轴坐标系Axis的绘制参数
        FixedTickNumberChartAxis yAxis = (FixedTickNumberChartAxis) getChartAxisY1();
        // The cast holds because setChartAxisY1 above installed a FixedTickNumberChartAxis.
        yAxis.hideTitle();
        yAxis.getTickTextPaint().setColor(AXIS_TICK_TEXT_COLOR & 0xFFFFFF);
        yAxis.getTickTextPaint().setTextSize(Utils.spToPixel(10, context));
        yAxis.setSpanFromTickTextAreaToTickArea(0);
        yAxis.setTickLineLength((int) Utils.dpToPixel(2, context));
        yAxis.setChildTickLineLength(0);
        yAxis.getTickLinePaint().setColor(Color.TRANSPARENT);
        yAxis.getTickLinePaint().setStrokeWidth(1);
        yAxis.hideAxisLine();
        yAxis.showGridLine();
        yAxis.getGridLinePaint().setStrokeWidth((int) Utils.dpToPixel(1, context));
        yAxis.getGridLinePaint().setColor(AXIS_GRID_LINE_COLOR & 0xFFFFFF);
        // Dashes of 5 px on and 5 px off in raw pixels, not dp, so their length does not scale
        // with density.
        PathEffect effects = new DashPathEffect(new float[]{5, 5}, 0);
        yAxis.getGridLinePaint().setPathEffect(effects);

        //x轴坐标系Axis的绘制参数
        FixedTickHourMinuteChartAxis xAxis = (FixedTickHourMinuteChartAxis) getChartAxisX();
        xAxis.hideTitle();
        xAxis.setSpanFromTitleTextAreaToTickTextArea((int) Utils.dpToPixel(1, context));
        xAxis.getTickTextPaint().setColor(AXIS_TICK_TEXT_COLOR & 0xFFFFFF);
        xAxis.getTickTextPaint().setTextSize(Utils.spToPixel(10, context));
        xAxis.setSpanFromTickTextAreaToTickArea((int) Utils.dpToPixel(1, context));
        xAxis.setTickLineLength((int) Utils.dpToPixel(4, context));
        xAxis.getTickLinePaint().setColor(axisColor);
        xAxis.getTickLinePaint().setStrokeWidth(1);
        xAxis.setChildTickLineLength((int) Utils.dpToPixel(1, context));
        xAxis.getAxisLinePaint().setColor(axisColor);
        xAxis.getAxisLinePaint().setStrokeWidth(1);
        // The axis line is hidden, but drawOthers still uses this paint (gray, 1 px) for its two
        // horizontal separators.
        xAxis.hideAxisLine();

        hideBorder(); //关闭边框，即不绘制控件的四条边

        int chartCoreAreaMargin = (int) Utils.dpToPixel(5, context);
        // The right margin set here is replaced in measure by the Y1 axis area width.
        setChartCoreAreaMargin(0, 0, chartCoreAreaMargin, 0);

        int legendAreaMarginBottom = (int) Utils.dpToPixel(1, context);
        int legendAreaMarginTop = (int) Utils.dpToPixel(3, context);
        setLegendAreaMarginBottom(legendAreaMarginBottom);
        setLegendAreaMarginTop(legendAreaMarginTop);

        // Final tip text state is transparent; setCurvePoints makes it visible once non-null data
        // arrives.
        mTipTextPaint.setColor(TIP_TEXT_COLOR & 0xFFFFFF);
        mTipTextPaint.setTextSize(Utils.spToPixel(10, context));
        mNoDataTipMsgPaint.setColor(Color.parseColor("#C0C0C0"));
        mNoDataTipMsgPaint.setTextSize(Utils.spToPixel(14, context));
        mTitleAreaBackgroundPaint.setColor(Color.parseColor("#477CA3"));
        mTitleAreaBackgroundPaint.setStyle(Paint.Style.FILL);

        // Arguments are max radius 8 dp, min radius 4 dp and gap 2 dp, followed by the left and
        // right circle colors.
        mLoadingCircle = new LoadingCircle(Utils.dpToPixel(8, context), Utils.dpToPixel(4, context),
                Utils.dpToPixel(2, context), Color.parseColor("#08AE9E"), Color.parseColor("#6BCDFD"));
    }

    @Override
    protected void measure() {
        // The base measure runs first so the Y1 axis area width is known before it is copied into
        // the right margin.
        super.measure();

        FixedTickNumberChartAxis y1 = (FixedTickNumberChartAxis) getChartAxisY1();
        int chartCoreAreaRight = y1.getAxisAreaWidthOrHeight();
        setChartCoreAreaMarginRight(chartCoreAreaRight);
        // The legend row is sized from the unformatted max-tip template, so formatted text taller
        // than that template is not accounted for.
        mTipTextPaint.getTextBounds(mTipMsgMaxValueStr, 0, mTipMsgMaxValueStr.length(), mCommonRect_1);
        setLegendAreaHeight(mCommonRect_1.height());

        // Any remeasure can move the content rectangle, so pixel coordinates must be recomputed on
        // the next content draw.
        mIsElementDrawInfoInited = false;
    }

    @Override
    protected void onChartContentAreaMoved() {
        super.onChartContentAreaMoved();

        mIsElementDrawInfoInited = false;
    }

    @Override
    protected void onChartContentAreaScaled() {
        super.onChartContentAreaScaled();

        mIsElementDrawInfoInited = false;
    }

    /**
     * 计算控件内元素的绘制信息，如点，path等，每次控件大小改变时调用一次
     */
    private void calcDrawInfo() {
        //每个点在X轴和Y轴的实际数值范围
        if (mCurvePoints != null && mCurvePoints.size() > 0) {
            // Maps each point linearly from axis range to content pixels, using right-1 and
            // bottom-1 so the axis maximum lands on the last pixel. Example: left 100, right 501,
            // minutes 0..1440, minute 720 gives x = 100 + 400 × 0.5 = 300; top 100, bottom 301,
            // power 0..10, power 5 gives y = 300 − 200 × 0.5 = 200. A zero range divides by zero
            // in float math and yields NaN or infinite coordinates, not an exception.
            float xMinValue, xMaxValue, xValueRange;
            xMinValue = ((FixedTickContinuousDataChartAxis) getChartAxisX()).getMinValue();
            xMaxValue = ((FixedTickContinuousDataChartAxis) getChartAxisX()).getMaxValue();
            xValueRange = xMaxValue - xMinValue;
            float yMinValue, yMaxValue, yValueRange;
            yMinValue = ((FixedTickContinuousDataChartAxis) getChartAxisY1()).getMinValue();
            yMaxValue = ((FixedTickContinuousDataChartAxis) getChartAxisY1()).getMaxValue();
            yValueRange = yMaxValue - yMinValue;

            // Starting at Float.MAX_VALUE lets the first point always set the peak; strict < keeps
            // the earliest of equal maxima.
            mCurveTopY = Float.MAX_VALUE;
            PowerCurvePoint point;
            mCurveFillPath.reset();
            mCurveLinePath.reset();
            for (int i = 0; i < mCurvePoints.size(); i++) {
                point = mCurvePoints.get(i);
                // 从下面的计算公式看，数据点mCurvePoints的数值不应该为负值，当数值小于相应坐标轴最小值时，
                // 点不会画在坐标系内，当数值等于坐标轴最小值时，
                // 点会画在坐标轴中唯一的一个刻度线的位置上（默认情况下没有，其他情况下可能会有）
                point.x = mChartContentAreaRect.left + (mChartContentAreaRect.right - 1 - mChartContentAreaRect.left) * ((point.pointMinute - xMinValue) / xValueRange);
                point.y = mChartContentAreaRect.bottom - 1 - (mChartContentAreaRect.bottom - 1 - mChartContentAreaRect.top) * ((point.pointPower - yMinValue) / yValueRange);
                if (point.y < mCurveTopY) {
                    mCurveTopY = point.y;
                    mCurveMaxValuePointIndex = i;
                }

                //点的渐变填充path
                if (i == 0) {
                    mCurveFillPath.moveTo(point.x, mChartContentAreaRect.bottom - 1);
                    mCurveFillPath.lineTo(point.x, point.y);
                    mCurveLinePath.moveTo(point.x, point.y);
                } else if (i == mCurvePoints.size() - 1) {
                    mCurveFillPath.lineTo(point.x, point.y);
                    mCurveFillPath.lineTo(point.x, mChartContentAreaRect.bottom - 1);
                    mCurveLinePath.lineTo(point.x, point.y);
                } else {
                    mCurveFillPath.lineTo(point.x, point.y);
                    mCurveLinePath.lineTo(point.x, point.y);
                }
            }

            mCurveFillPath.close();
        } else {
            // Empty paths are how drawCurve knows to show the no-data message.
            mCurveFillPath.reset();
            mCurveLinePath.reset();
        }

        // 无数据提示信息
        mCommonRectF.set(mChartViewAreaRect);
        // The no-data text and loading circle are centered in the region from the separator under
        // the legend down to the view bottom; this is computed even when data exists.
        mCommonRectF.top = mLegendAreaRect.bottom + getLegendAreaMarginBottom();
        mCommonRectF.bottom = mChartViewAreaRect.bottom;
        mNoDataTipMsgPaint.getTextBounds(mNoDataTipMsg, 0, mNoDataTipMsg.length(), mCommonRect_1);
        Utils.getHorizontalTextDrawOrigin(mCommonRect_1, mCommonRectF.left + (mCommonRectF.width() - mCommonRect_1.width()) * 0.5f,
                mCommonRectF.top + (mCommonRectF.height() - mCommonRect_1.height()) * 0.5f, mCommonPointF);
        mNoDataTipMsgDrawX = mCommonPointF.x;
        mNoDataTipMsgDrawY = mCommonPointF.y;

        mLoadingCircle.setCenter(mCommonRectF.centerX(), mCommonRectF.centerY());
    }

    /**
     * 绘制功率曲线图
     *
     * @param canvas 图像画布
     */
    private void drawCurve(Canvas canvas) {
        // Three states: no setCurvePoints call yet shows the loading circles; a set but empty or
        // null list shows the message; otherwise the curve is drawn.
        if (mHasSetCurvePoint) {
            if (mCurveFillPath.isEmpty()) { //为空，显示无数据信息
                canvas.drawText(mNoDataTipMsg, mNoDataTipMsgDrawX, mNoDataTipMsgDrawY, mNoDataTipMsgPaint);
            } else { //绘制功率值曲线图
                // A new gradient is built on every draw so animated color values take effect; it
                // runs vertically from the peak to the baseline, and MIRROR only matters for
                // pixels outside that span.
                LinearGradient gradient = new LinearGradient(mChartContentAreaRect.left, mCurveTopY,
                        mChartContentAreaRect.left, mChartContentAreaRect.bottom - 1, mCurveFillStartColor, mCurveFillStopColor, Shader.TileMode.MIRROR);
                mCurveFillPaint.setShader(gradient);
                canvas.drawPath(mCurveFillPath, mCurveFillPaint);
                canvas.drawPath(mCurveLinePath, mCurveLinePaint);
            }
        } else { //未设置数据，显示加载中的动画
            mLoadingCircle.draw(canvas);
        }
    }

    /**
     * 绘制手指拖动取值的提示曲线点、提示文字等
     *
     * @param canvas 图像画布
     */
    private void drawTip(Canvas canvas) {
        // The max-value text is the default; a drag tip replaces it only when its index is valid.
        // Both use the same origin at the legend top, so only one appears at a time.
        boolean showMaxTip = true;
        FixedTickHourMinuteChartAxis axisX = (FixedTickHourMinuteChartAxis) getChartAxisX();
        if (mIsShowTip) {
            // The guide line spans the full view-area height and is drawn even when no point can
            // be resolved, such as with no data.
            canvas.drawLine(mTipX, mChartViewAreaRect.bottom - 1, mTipX, mChartViewAreaRect.top, mTipLinePaint);
            if (mTipPointIndex >= 0 && mCurvePoints != null && mTipPointIndex < mCurvePoints.size()) {
                PowerCurvePoint point = mCurvePoints.get(mTipPointIndex);
                canvas.drawCircle(point.x, point.y, mTipPointOuterCircleRadius, mTipPointOuterCirclePaint);
                canvas.drawCircle(point.x, point.y, mTipPointInnerCircleRadius, mTipPointInnerCirclePaint);

                String valueStr = mTipValueFormat.format(point.pointPower);
                String timeStr = axisX.getTickText(point.pointMinute, mTipTimeFormat);
                String tipMsg = String.format(mTipMsgCurValueStr, valueStr, timeStr);
                mTipTextPaint.getTextBounds(tipMsg, 0, tipMsg.length(), mCommonRect_1);
                Utils.getHorizontalTextDrawOrigin(mCommonRect_1, getPaddingLeft(), mLegendAreaRect.top, mCommonPointF);
                canvas.drawText(tipMsg, mCommonPointF.x, mCommonPointF.y, mTipTextPaint);
                showMaxTip = false;
            }
        }

        // Shown whenever no drag tip text was drawn and calcDrawInfo has produced a peak index
        // within the current list.
        if (showMaxTip && mCurveMaxValuePointIndex >= 0 && mCurvePoints != null && mCurveMaxValuePointIndex < mCurvePoints.size()) {
            PowerCurvePoint point = mCurvePoints.get(mCurveMaxValuePointIndex);
            String valueStr = mTipValueFormat.format(point.pointPower);
            String timeStr = axisX.getTickText(point.pointMinute, mTipTimeFormat);
            String tipMsg = String.format(mTipMsgMaxValueStr, valueStr, timeStr);
            mTipTextPaint.getTextBounds(tipMsg, 0, tipMsg.length(), mCommonRect_1);
            Utils.getHorizontalTextDrawOrigin(mCommonRect_1, getPaddingLeft(), mLegendAreaRect.top, mCommonPointF);
            canvas.drawText(tipMsg, mCommonPointF.x, mCommonPointF.y, mTipTextPaint);
        }
    }

    /**
     * 绘制其他信息，如坐标轴的线条等
     *
     * @param canvas 图像画布
     */
    private void drawOthers(Canvas canvas) {
        FixedTickHourMinuteChartAxis axisX = (FixedTickHourMinuteChartAxis) getChartAxisX();

        // One separator sits just below the legend margin and one on the last row of the view
        // area, both spanning the width between paddings.
        canvas.drawLine(getPaddingLeft(), mLegendAreaRect.bottom + getLegendAreaMarginBottom(),
                getWidth() - getPaddingRight(), mLegendAreaRect.bottom + getLegendAreaMarginBottom(), axisX.getAxisLinePaint());
        canvas.drawLine(getPaddingLeft(), mChartViewAreaRect.bottom - 1,
                getWidth() - getPaddingRight(), mChartViewAreaRect.bottom - 1, axisX.getAxisLinePaint());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels any running set; the loading pulse repeats forever and would otherwise keep
        // going after the view leaves the window.
        if (mAnimatorSet != null && mAnimatorSet.isStarted()) {
            mAnimatorSet.cancel();
        }
    }

    /**
     * Animations start from the draw pass. mNeedAnimate is cleared first so redraws during the
     * animation do not restart it, and any earlier set, including the endless loading pulse, is
     * cancelled. With data set, a 300 ms set fades the fill start, fill stop and line colors from
     * alpha 0 to their constants through ArgbEvaluator. Without data, a 700 ms set repeats forever
     * in reverse, growing the left circle from min to max radius while the right one shrinks. An
     * animationHelpProperty animator on the view runs alongside both sets.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mNeedAnimate) {
            mNeedAnimate = false;
            PropertyValuesHolder holder;
            if (mAnimatorSet != null && mAnimatorSet.isStarted()) {
                mAnimatorSet.cancel();
            }
            if (mHasSetCurvePoint) {
                holder = PropertyValuesHolder.ofInt("curveFillStartColor", CURVE_FILL_START_COLOR & 0xFFFFFF, CURVE_FILL_START_COLOR);
                ValueAnimator curveFillStartColorAnimator = ObjectAnimator.ofPropertyValuesHolder(this, holder);
                curveFillStartColorAnimator.setEvaluator(new ArgbEvaluator());
                holder = PropertyValuesHolder.ofInt("curveFillStopColor", CURVE_FILL_STOP_COLOR & 0xFFFFFF, CURVE_FILL_STOP_COLOR);
                ValueAnimator curveFillStopColorAnimator = ObjectAnimator.ofPropertyValuesHolder(this, holder);
                curveFillStopColorAnimator.setEvaluator(new ArgbEvaluator());
                holder = PropertyValuesHolder.ofInt("color", CURVE_LINE_COLOR & 0xFFFFFF, CURVE_LINE_COLOR);
                // The property name color makes ObjectAnimator call Paint.setColor on the line
                // paint directly.
                ValueAnimator curveLineColorAnimator = ObjectAnimator.ofPropertyValuesHolder(mCurveLinePaint, holder);
                curveLineColorAnimator.setEvaluator(new ArgbEvaluator());
                ValueAnimator helpAnimator = ObjectAnimator.ofFloat(this, "animationHelpProperty", 0.0f, 1.0f);
                mAnimatorSet = new AnimatorSet();
                mAnimatorSet.play(helpAnimator).with(curveFillStartColorAnimator).with(curveFillStopColorAnimator).with(curveLineColorAnimator);
                mAnimatorSet.setDuration(300);
                mAnimatorSet.start();
            } else {
                holder = PropertyValuesHolder.ofFloat("leftCircleRadius", mLoadingCircle.mMinRadius, mLoadingCircle.mMaxRadius);
                ValueAnimator leftCircleRadiusAnimator = ObjectAnimator.ofPropertyValuesHolder(mLoadingCircle, holder);
                leftCircleRadiusAnimator.setRepeatCount(ValueAnimator.INFINITE);
                leftCircleRadiusAnimator.setRepeatMode(ValueAnimator.REVERSE);
                holder = PropertyValuesHolder.ofFloat("rightCircleRadius", mLoadingCircle.mMaxRadius, mLoadingCircle.mMinRadius);
                ValueAnimator rightCircleRadiusAnimator = ObjectAnimator.ofPropertyValuesHolder(mLoadingCircle, holder);
                rightCircleRadiusAnimator.setRepeatCount(ValueAnimator.INFINITE);
                rightCircleRadiusAnimator.setRepeatMode(ValueAnimator.REVERSE);
                ValueAnimator helpAnimator = ObjectAnimator.ofFloat(this, "animationHelpProperty", 0.0f, 1.0f);
                helpAnimator.setRepeatCount(ValueAnimator.INFINITE);
                helpAnimator.setRepeatMode(ValueAnimator.REVERSE);
                mAnimatorSet = new AnimatorSet();
                mAnimatorSet.play(helpAnimator).with(leftCircleRadiusAnimator).with(rightCircleRadiusAnimator);
                mAnimatorSet.setDuration(700);
                mAnimatorSet.start();
            }
        }

        drawChart(canvas);
    }

    @Override
    public void drawChart(Canvas canvas) {
        // A rounded rectangle covers the title band; the two small squares then fill its bottom
        // corners, so only the top corners look rounded.
        RectF rect = new RectF(0, 0, getWidth(), (int) mTitleAreaRect.bottom);
        float cornerRadius = Utils.dpToPixel(5, mContext);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, mTitleAreaBackgroundPaint);
        canvas.drawRect(0, rect.bottom - cornerRadius, cornerRadius, rect.bottom, mTitleAreaBackgroundPaint);
        canvas.drawRect(rect.right - cornerRadius, rect.bottom - cornerRadius, rect.right, rect.bottom, mTitleAreaBackgroundPaint);
        super.drawChart(canvas);
    }

    @Override
    protected void drawChartContent(Canvas canvas) {
        // Coordinates are computed lazily here rather than in measure, so several layout changes
        // between draws cost one recomputation.
        if (!mIsElementDrawInfoInited) {
            calcDrawInfo();
            mIsElementDrawInfoInited = true;
        }

        // Order sets layering: fill and line first, separators next, and the tip line, circles and
        // text on top.
        drawCurve(canvas);
        drawOthers(canvas);
        drawTip(canvas);
    }

    /**
     * Two filled circles side by side around a center that calcDrawInfo sets; their radii are
     * changed by the loading animation through the bean-style accessors below.
     */
    public class LoadingCircle {

        public int mColor1;
        public int mColor2;
        private float mMaxRadius;
        private float mMinRadius;

        private float mGap;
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

        private LoadingCircle(float maxRadius, float minRadius, float gap, int color1, int color2) {
            mMaxRadius = maxRadius;
            mMinRadius = minRadius;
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
            // Starting radii match the start values of the loading animators, left small and right
            // large.
            mLeftCircleRadius = mMinRadius;
            mRightCircleRadius = mMaxRadius;
        }

        public void setCenter(float centerX, float centerY) {
            mCenterX = centerX;
            mCenterY = centerY;

            // Each circle center sits half the gap plus the max radius from the center, so at max
            // size their edges stay a full gap apart. Example: center 200, gap 2, max 8 gives
            // centers 191 and 209, with edges at 199 and 201.
            mLeftCircleCenterX = this.mCenterX - mGap * 0.5f - mMaxRadius;
            mLeftCircleCenterY = mCenterY;
            mRightCircleCenterX = this.mCenterX + mGap * 0.5f + mMaxRadius;
            mRightCircleCenterY = mCenterY;
        }

        // 不要把这个函数删除，命名不要变，动画中用于左边圆半径渐变
        public float getLeftCircleRadius() {
            return mLeftCircleRadius;
        }

        // 不要把这个函数删除，命名不要变，动画中用于左边圆半径渐变
        public void setLeftCircleRadius(float leftCircleRadius) {
            this.mLeftCircleRadius = leftCircleRadius;
        }

        // 不要把这个函数删除，命名不要变，动画中用于右边圆半径渐变
        public float getRightCircleRadius() {
            return mRightCircleRadius;
        }

        // 不要把这个函数删除，命名不要变，动画中用于右边圆半径渐变
        public void setRightCircleRadius(float rightCircleRadius) {
            this.mRightCircleRadius = rightCircleRadius;
        }

        public void draw(Canvas canvas) {
            canvas.drawCircle(mLeftCircleCenterX, mLeftCircleCenterY, mLeftCircleRadius, mLeftCirclePaint);
            canvas.drawCircle(mRightCircleCenterX, mRightCircleCenterY, mRightCircleRadius, mRightCirclePaint);
        }
    }

    /**
     * Drives the drag tip. onDown inside the view area shows it at the touch x and claims the
     * gesture, while outside it returns false. Scrolling slides it, and a long press hides it.
     * Lifting the finger does not hide the tip, so it stays until a long press inside the area.
     */
    private class MoveGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            if (mChartViewAreaRect.contains(e.getX(), e.getY())) {
                // If a tip is already showing, a new touch does not jump it to the finger; the
                // following scroll moves it relative to where it was.
                if (!mIsShowTip) {
                    mIsShowTip = true;
                    mTipX = e.getX();
                    mTipPointIndex = findPointByX(e.getX());
                    invalidate();
                }

                return true;
            }

            return false;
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
            // GestureDetector reports distanceX as previous minus current x, so subtracting
            // follows the finger: with mTipX 150 and the finger moving 10 px right, distanceX is
            // −10 and the tip moves to 160. The result is kept within left to right−1 of the view
            // area.
            float newX = mTipX - distanceX;
            if (newX < mChartViewAreaRect.left) {
                newX = mChartViewAreaRect.left;
            } else if (newX >= mChartViewAreaRect.right) {
                newX = mChartViewAreaRect.right - 1;
            }
            mTipX = newX;

            int newTipPointIndex = findPointByX(mTipX);
            // A negative result means there are no points, so the previous index is kept.
            if (newTipPointIndex >= 0) {
                mTipPointIndex = newTipPointIndex;
            }

            invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Hides the tip only when the long press is inside the view area; the next onDown
            // inside it shows the tip again at the touch x.
            if (mChartViewAreaRect.contains(e.getX(), e.getY())) {
                mIsShowTip = false;
                invalidate();
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }
    }
}
