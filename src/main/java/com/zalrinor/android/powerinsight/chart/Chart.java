package com.zalrinor.android.powerinsight.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalrinor.android.powerinsight.Utils;

/**
 * <pre>
 * Chart view base class: title, legend band, X/Y1/Y2 axes and the plot area.
 * Layout from top to bottom: title area (from y = 0), legend area (below its top margin), then
 * the core area down to the bottom padding. Inside the core area the X axis band lies under the
 * chart view area, the Y1 band left of it and the Y2 band right of it.
 * Subclasses draw their data in drawChartContent(); values map onto mChartContentAreaRect, which
 * equals the chart view area.
 * measure() and the layout run on the first draw, after a size change and after
 * forceMeasureAndLayoutWhenNextDraw().
 * </pre>
 */
public abstract class Chart extends View {

	/**
	 * The android-all jar this is compiled against exposes View's hidden TextAlignment
	 * annotation, which would shadow this package's TextAlignment in every subclass. This member
	 * type hides it again, so the simple name keeps meaning the chart enum in subclasses.
	 */
	public interface TextAlignment {
		com.zalrinor.android.powerinsight.chart.TextAlignment HLEFT_VCENTER = com.zalrinor.android.powerinsight.chart.TextAlignment.HLEFT_VCENTER;
	}

	protected Context mContext;

	protected RectF mTitleAreaRect = new RectF();
	protected RectF mLegendAreaRect = new RectF();
	/**
	 * The visible plot area.
	 */
	protected RectF mChartViewAreaRect = new RectF();
	/**
	 * The area data values map onto (x: left..right-1, y: bottom-1..top).
	 */
	protected RectF mChartContentAreaRect = new RectF();

	// Scratch objects, overwritten by each call that uses them.
	protected Rect mCommonRect_1 = new Rect();
	protected RectF mCommonRectF = new RectF();
	protected PointF mCommonPointF = new PointF();

	private RectF mChartCoreAreaRect = new RectF();
	private RectF mAxisXAreaRect = new RectF();
	private RectF mAxisY1AreaRect = new RectF();
	private RectF mAxisY2AreaRect = new RectF();

	private ChartAxis mChartAxisX;
	private ChartAxis mChartAxisY1;
	private ChartAxis mChartAxisY2;

	private boolean mIsShowTitle = false;
	private String mTitleText = null;
	private com.zalrinor.android.powerinsight.chart.TextAlignment mTitleTextAlignment =
			com.zalrinor.android.powerinsight.chart.TextAlignment.HCENTER_VCENTER;
	private Paint mTitleTextPaint = new Paint();

	private boolean mIsShowLegend = false;
	private int mLegendAreaHeight = 0;
	private int mLegendAreaMarginTop = 0;
	private int mLegendAreaMarginBottom = 0;

	private boolean mIsShowBorder = true;
	private Paint mBorderPaint = new Paint();

	private int mChartCoreAreaMarginTop = 0;
	private int mChartCoreAreaMarginBottom = 0;
	private int mChartCoreAreaMarginLeft = 0;
	private int mChartCoreAreaMarginRight = 0;

	private boolean mNeedMeasureAndLayout = true;

	public Chart(Context context) {
		super(context);
		init(context);
	}

	public Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Chart(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		// Subclass init() runs right after super() and needs the context and default axes.
		mContext = context;
		mChartAxisX = new AutoTickContinuousDataChartAxis(context, ChartAxisPosition.BOTTOM, false);
		mChartAxisY1 = new AutoTickContinuousDataChartAxis(context, ChartAxisPosition.LEFT, false);
		mChartAxisY2 = new AutoTickContinuousDataChartAxis(context, ChartAxisPosition.RIGHT, false);

		mTitleTextPaint.setColor(Color.BLACK);
		mTitleTextPaint.setAntiAlias(true);
		mTitleTextPaint.setStyle(Paint.Style.FILL);
		mTitleTextPaint.setTextAlign(Paint.Align.LEFT);
		mTitleTextPaint.setTextSize(Utils.spToPixel(14, context));

		mBorderPaint.setColor(Color.BLACK);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(1);
	}

	public ChartAxis getChartAxisX() {
		return mChartAxisX;
	}

	public void setChartAxisX(ChartAxis chartAxisX) {
		mChartAxisX = chartAxisX;
	}

	public ChartAxis getChartAxisY1() {
		return mChartAxisY1;
	}

	public void setChartAxisY1(ChartAxis chartAxisY1) {
		mChartAxisY1 = chartAxisY1;
	}

	public ChartAxis getChartAxisY2() {
		return mChartAxisY2;
	}

	public void showTitle() {
		mIsShowTitle = true;
	}

	public String getTitleText() {
		return mTitleText;
	}

	public void setTitleText(String titleText) {
		mTitleText = titleText;
		invalidate();
	}

	public void setTitleTextAlignment(com.zalrinor.android.powerinsight.chart.TextAlignment titleTextAlignment) {
		mTitleTextAlignment = titleTextAlignment;
	}

	public Paint getTitleTextPaint() {
		return mTitleTextPaint;
	}

	/**
	 * Reserves the legend band between the title and the core area.
	 */
	public void showLegend() {
		mIsShowLegend = true;
	}

	public void setLegendAreaHeight(int legendAreaHeight) {
		mLegendAreaHeight = legendAreaHeight;
	}

	public void setLegendAreaMarginTop(int legendAreaMarginTop) {
		mLegendAreaMarginTop = legendAreaMarginTop;
	}

	public int getLegendAreaMarginBottom() {
		return mLegendAreaMarginBottom;
	}

	public void setLegendAreaMarginBottom(int legendAreaMarginBottom) {
		mLegendAreaMarginBottom = legendAreaMarginBottom;
	}

	/**
	 * By default the view's four edges are drawn.
	 */
	public void hideBorder() {
		mIsShowBorder = false;
	}

	public void setChartCoreAreaMargin(int top, int bottom, int left, int right) {
		mChartCoreAreaMarginTop = top;
		mChartCoreAreaMarginBottom = bottom;
		mChartCoreAreaMarginLeft = left;
		mChartCoreAreaMarginRight = right;
	}

	public void setChartCoreAreaMarginRight(int right) {
		mChartCoreAreaMarginRight = right;
	}

	public void forceMeasureAndLayoutWhenNextDraw() {
		mNeedMeasureAndLayout = true;
	}

	/**
	 * Target of the "animationHelpProperty" animators: each step only redraws the chart.
	 */
	public void setAnimationHelpProperty(float value) {
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mNeedMeasureAndLayout = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return onChartTouchEvent(event);
	}

	/**
	 * Default: the plain view handling, which delivers clicks to the OnClickListener.
	 */
	protected boolean onChartTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Height of the title band while the title is shown: the title text height by default.
	 */
	protected int getTitleAreaHight() {
		String text = mTitleText == null || mTitleText.isEmpty() ? ChartAxis.EMPTY_STRING_TIP : mTitleText;
		mTitleTextPaint.getTextBounds(text, 0, text.length(), mCommonRect_1);
		return mCommonRect_1.height();
	}

	/**
	 * Measures the axes; the areas are laid out after this returns, so overrides may still change
	 * margins and the legend height.
	 */
	protected void measure() {
		mChartAxisX.measure();
		mChartAxisY1.measure();
		mChartAxisY2.measure();
	}

	protected void onChartContentAreaMoved() {
		mChartAxisX.onChartContentAreaMoved();
		mChartAxisY1.onChartContentAreaMoved();
		mChartAxisY2.onChartContentAreaMoved();
	}

	protected void onChartContentAreaScaled() {
		mChartAxisX.onChartContentAreaScaled();
		mChartAxisY1.onChartContentAreaScaled();
		mChartAxisY2.onChartContentAreaScaled();
	}

	private static int axisBand(ChartAxis axis) {
		return axis.IsEnable() ? axis.getAxisAreaWidthOrHeight() + axis.getMarginOut() : 0;
	}

	private void layoutChartAreas() {
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();

		float titleTop = getPaddingTop();
		mTitleAreaRect.set(left, titleTop, right, titleTop + (mIsShowTitle ? getTitleAreaHight() : 0));

		if (mIsShowLegend) {
			float legendTop = mTitleAreaRect.bottom + mLegendAreaMarginTop;
			mLegendAreaRect.set(left, legendTop, right, legendTop + mLegendAreaHeight);
		} else {
			mLegendAreaRect.set(left, mTitleAreaRect.bottom, right, mTitleAreaRect.bottom);
		}

		float coreTop = (mIsShowLegend ? mLegendAreaRect.bottom + mLegendAreaMarginBottom : mTitleAreaRect.bottom) + mChartCoreAreaMarginTop;
		mChartCoreAreaRect.set(left + mChartCoreAreaMarginLeft, coreTop,
				right - mChartCoreAreaMarginRight, getHeight() - getPaddingBottom() - mChartCoreAreaMarginBottom);

		RectF core = mChartCoreAreaRect;
		mChartViewAreaRect.set(core.left + axisBand(mChartAxisY1), core.top,
				core.right - axisBand(mChartAxisY2), core.bottom - axisBand(mChartAxisX));
		RectF view = mChartViewAreaRect;
		mAxisY1AreaRect.set(core.left + mChartAxisY1.getMarginOut(), view.top, view.left, view.bottom);
		mAxisY2AreaRect.set(view.right, view.top, core.right - mChartAxisY2.getMarginOut(), view.bottom);
		mAxisXAreaRect.set(view.left, view.bottom, view.right, core.bottom - mChartAxisX.getMarginOut());

		mChartContentAreaRect.set(mChartViewAreaRect);
	}

	private void drawTitle(Canvas canvas) {
		if (mTitleText == null || mTitleText.isEmpty()) {
			return;
		}
		mTitleTextPaint.getTextBounds(mTitleText, 0, mTitleText.length(), mCommonRect_1);
		// The enum lists the left/centre/right anchors for top, then centre, then bottom.
		int h = mTitleTextAlignment.ordinal() % 3;
		int v = mTitleTextAlignment.ordinal() / 3;
		float x = mTitleAreaRect.left + (mTitleAreaRect.width() - mCommonRect_1.width()) * h * 0.5f;
		float y = mTitleAreaRect.top + (mTitleAreaRect.height() - mCommonRect_1.height()) * v * 0.5f;
		Utils.getHorizontalTextDrawOrigin(mCommonRect_1, x, y, mCommonPointF);
		canvas.drawText(mTitleText, mCommonPointF.x, mCommonPointF.y, mTitleTextPaint);
	}

	private void drawAxis(Canvas canvas, ChartAxis axis, RectF axisAreaRect) {
		axis.draw(canvas, axisAreaRect, mChartViewAreaRect, mChartContentAreaRect);
		axis.drawTitleTextAndAxisLine(canvas, axisAreaRect);
	}

	public void drawChart(Canvas canvas) {
		if (mNeedMeasureAndLayout) {
			mNeedMeasureAndLayout = false;
			measure();
			layoutChartAreas();
		}

		if (mIsShowBorder) {
			canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, mBorderPaint);
		}
		if (mIsShowTitle) {
			drawTitle(canvas);
		}
		drawAxis(canvas, mChartAxisX, mAxisXAreaRect);
		drawAxis(canvas, mChartAxisY1, mAxisY1AreaRect);
		drawAxis(canvas, mChartAxisY2, mAxisY2AreaRect);

		drawChartContent(canvas);
	}

	protected abstract void drawChartContent(Canvas canvas);
}
