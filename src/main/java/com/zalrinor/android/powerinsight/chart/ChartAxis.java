package com.zalrinor.android.powerinsight.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalrinor.android.powerinsight.Utils;

/**
 * <pre>
 * Chart axis base class.
 * 1. axis title: text content, alignment, paint (color, size and so on).
 * 2. axis: position, whether to extend.
 * 3. axis: axis line paint and tip type, margin out side.
 * 4. axis tick: tick text paint; tick line length, paint (color, width and so on).
 * 5. axis child tick: child tick line length, paint (color, width and so on).
 * 6. grid line: visibility, paint, locations.
 * </pre>
 */
public abstract class ChartAxis
{
	protected static final String EMPTY_STRING_TIP = "NONE"; // When the text is null or empty string, calculate the required size according to this text.

	/***
	 * Maximum number of grid lines.
	 */
	private static final int GRID_LINE_MAX_COUNT = 20;

	/**
	 * Shared scratch objects, overwritten by each measuring or drawing call. Read them only right
	 * after the call that fills them.
	 */
	protected Rect mCommonRect = new Rect();
	protected PointF mCommonPointF = new PointF();
	protected Path mCommonPath = new Path();
	protected Paint mCommonPaint = new Paint();
	protected Paint mTestPaint = new Paint();

	/***
	 * Is initialize successful for element drawing.
	 */
	private boolean mIsElementDrawInfoInited = false;

	/**
	 * Number of leading title characters that fit, set by calcTitleTextDrawInfo and used by
	 * drawTitleText.
	 */
	private int mDrawInfo_TitleTextCharNumCanDraw;
	private Path mDrawInfo_TitleTextDrawPath = new Path();
	private Path mDrawInfo_AxisLinePath = new Path();
	private Path mDrawInfo_LineTipPath = new Path();
	private Paint mDrawInfo_LineTipPaint = new Paint();

	private Path mPathForGridLine = new Path();

	private Context mContext; // Context.

	protected boolean mIsEnable; // Is enable.

	/***
	 * <pre>
	 * Whether to show axis line.
	 * Recommend to show.
	 * </pre>
	 */
	private boolean mIsShowAxisLine;

	/***
	 * <pre>
	 * The margin out side.
	 * Recommend to 0.
	 * </pre>
	 */
	private int mMarginOut;

	/***
	 * <pre>
	 * Whether to show title.
	 * Recommend to false.
	 * </pre>
	 */
	private boolean mIsShowTitle;

	/***
	 * <pre>
	 * Text content of title.
	 * Default is null.
	 * </pre>
	 */
	private String mTitleText;

	/***
	 * <pre>
	 * Horizontal and vertical alignment of title.
	 * Recommend to {@link TextAlignment#HCENTER_VCENTER}.
	 * </pre>
	 */
	private TextAlignment mTitleTextAlignment;

	/***
	 * <pre>
	 * Paint of title which directly controls the text size and color.
	 * When the axis is below the chart content area, the title text is horizontal.
	 * But when the axis is in the left or right side of the chart content area, the title text uses rotate 90 degrees angles.
	 * Default is 12 sp and black.
	 * </pre>
	 */
	private Paint mTitleTextPaint;

	/***
	 * <pre>
	 * Measured text width of title directly using {@link #mTitleTextPaint} to calc.
	 * </pre>
	 */
	private int mTitleTextWidth;

	/***
	 * <pre>
	 * Measured text height of title directly using {@link #mTitleTextPaint} to calc.
	 * </pre>
	 */
	private int mTitleTextHeight;

	/***
	 * <pre>
	 * Measured text width of tick directly using {@link #mTickTextPaint} to calc.
	 * </pre>
	 */
	protected int mTickTextWidth;

	/***
	 * <pre>
	 * Measured text height of tick directly using {@link #mTickTextPaint} to calc.
	 * </pre>
	 */
	protected int mTickTextHeight;

	/***
	 * <pre>
	 * When the axis is below the chart content area, the span between title and tick text area top is equal to this value.
	 * When the axis is in the left or right side of the chart content area, the title text is rotated 90 degrees,
	 * and the value is equal to the span between title and tick text area bottom.
	 * Recommend to 4 sp.
	 * </pre>
	 */
	private int mSpanFromTitleTextAreaToTickTextArea;

	/***
	 * <pre>
	 * When the axis is below the chart content area, the span between tick text area bottom and tick line top is equal to this value.
	 * When the axis is in the left or right side of the chart content area,
	 * and the value is equal to the span between tick text area right and tick line left.
	 * Recommend to 4 sp.
	 * </pre>
	 */
	protected int mSpanFromTickTextAreaToTickArea;

	/***
	 * <pre>
	 * Paint of axis line controls line size and color.
	 * Recommend to 2 dp; the default color is black.
	 * </pre>
	 */
	private Paint mAxisLinePaint;

	/***
	 * <pre>
	 * Line length of tick.
	 * Recommend to 6 sp.
	 * </pre>
	 */
	protected int mTickLineLength;

	/***
	 * <pre>
	 * Paint of tick line controls line size and color.
	 * Recommend to 2 dp; the default color is black.
	 * </pre>
	 */
	protected Paint mTickLinePaint;

	/**
	 * Paint of tick text. Default is 10 sp and black.
	 */
	protected Paint mTickTextPaint;

	/**
	 * Line length of child tick.
	 * Default is 4 sp.
	 */
	protected int mChildTickLineLength;

	/**
	 * Paint of child tick line. Default is 1 dp and black.
	 */
	private Paint mChildTickLinePaint;

	/***
	 * <pre>
	 * Span from the tail of the axis line to the tip, added to the axis extend length.
	 * Default is 0.
	 * </pre>
	 */
	private int mSpanFromTailToTip;

	/***
	 * <pre>
	 * Whether the axis line extends beyond the chart content area,
	 * reserving {@link #mAxisExtendLength} for the line tip.
	 * </pre>
	 */
	private boolean mIsExtendAxis;

	/***
	 * <pre>
	 * Axis line tip type.
	 * Default is {@link ChartAxisLineTipType#NONE}.
	 * </pre>
	 */
	private ChartAxisLineTipType mLineTipType;

	/***
	 * <pre>
	 * Axis line tip width, which is widthwise.
	 * Default is 0.
	 * </pre>
	 */
	private int mLineTipRectWidth;

	/***
	 * <pre>
	 * Axis line tip height, which is lengthways.
	 * Default is 0.
	 * </pre>
	 */
	private int mLineTipRectHeight;

	/***
	 * Position of the axis relative to the chart content area.
	 */
	protected ChartAxisPosition mPosition;

	/***
	 * <pre>
	 * Whether to show grid line.
	 * Default is false.
	 * </pre>
	 */
	private boolean mIsShowGridLine;

	/***
	 * <pre>
	 * Paint of grid line controls line size and color.
	 * Default is 1 dp and black.
	 * </pre>
	 */
	private Paint mGridLinePaint;

	/***
	 * <pre>
	 * Locations of grid lines, at most {@link #GRID_LINE_MAX_COUNT}.
	 * </pre>
	 */
	protected float[] mGridLineLocation;

	/***
	 * <pre>
	 * Count of grid line.
	 * Recommend to 0.
	 * </pre>
	 */
	protected int mGridLineCount;

	ChartAxis(Context context, ChartAxisPosition position, boolean isExtendAxis)
	{
		// The context must be set first, because the sp and dp defaults below convert through
		// getContext().
		mContext = context;
		mIsEnable = true;
		mIsShowAxisLine = true;
		mMarginOut = 0;
		mIsShowTitle = false;
		mTitleText = null;
		mTitleTextAlignment = TextAlignment.HCENTER_VCENTER;
		mTitleTextPaint = new Paint();
		mTitleTextWidth = 0;
		mTitleTextHeight = 0;
		mTickTextWidth = 0;
		mTickTextHeight = 0;
		mSpanFromTitleTextAreaToTickTextArea = (int) Utils.spToPixel(4, getContext());
		mSpanFromTickTextAreaToTickArea = (int) Utils.spToPixel(4, getContext());
		mAxisLinePaint = new Paint();
		mTickLineLength = (int) Utils.spToPixel(6, getContext());
		mTickLinePaint = new Paint();
		mTickTextPaint = new Paint();
		mChildTickLineLength = (int) Utils.spToPixel(4, getContext());
		mChildTickLinePaint = new Paint();
		mSpanFromTailToTip = 0;
		mAxisExtendLength = 0;
		mLineTipType = ChartAxisLineTipType.NONE;
		mLineTipRectWidth = 0;
		mLineTipRectHeight = 0;
		mPosition = position;
		mIsExtendAxis = isExtendAxis;
		mIsShowGridLine = false;
		mGridLinePaint = new Paint();
		// The grid array has a fixed capacity and is never resized here; mGridLineCount says how
		// many entries are valid.
		mGridLineLocation = new float[GRID_LINE_MAX_COUNT];
		mGridLineCount = 0;

		// Init title text paint: color black, size 12sp, ...
		mTitleTextPaint.setColor(Color.BLACK);
		mTitleTextPaint.setStrokeWidth(1);
		mTitleTextPaint.setAntiAlias(true);
		mTitleTextPaint.setStyle(Paint.Style.FILL);
		mTitleTextPaint.setTextAlign(Paint.Align.LEFT);
		mTitleTextPaint.setTextSize(Utils.spToPixel(12, getContext()));
		mTitleTextPaint.setFakeBoldText(false);
		mTitleTextPaint.setUnderlineText(false);
		mTitleTextPaint.setTextSkewX(0);
		mTitleTextPaint.setStrikeThruText(false);
		mTitleTextPaint.setTextScaleX(1);

		// Init axis line paint: color black, size 2dp, ...
		mAxisLinePaint.setColor(Color.BLACK);
		mAxisLinePaint.setStrokeWidth(Utils.dpToPixel(2, getContext()));
		mAxisLinePaint.setAntiAlias(true);
		mAxisLinePaint.setStyle(Paint.Style.STROKE);

		// Init tick line paint: color black, size 2dp, ...
		mTickLinePaint.setColor(Color.BLACK);
		mTickLinePaint.setStrokeWidth(Utils.dpToPixel(2, getContext()));
		mTickLinePaint.setAntiAlias(true);
		mTickLinePaint.setStyle(Paint.Style.STROKE);

		// Init tick text paint: color black, size 10sp, ...
		mTickTextPaint.setColor(Color.BLACK);
		mTickTextPaint.setStrokeWidth(1);
		mTickTextPaint.setAntiAlias(true);
		mTickTextPaint.setStyle(Paint.Style.FILL);
		mTickTextPaint.setTextAlign(Paint.Align.LEFT);
		mTickTextPaint.setTextSize(Utils.spToPixel(10, getContext())); // 10
		mTickTextPaint.setFakeBoldText(false);
		mTickTextPaint.setUnderlineText(false);
		mTickTextPaint.setTextSkewX(0);
		mTickTextPaint.setStrikeThruText(false);
		mTickTextPaint.setTextScaleX(1);

		// Default: color black, size 1dp, ...
		mChildTickLinePaint.setColor(Color.BLACK);
		mChildTickLinePaint.setStrokeWidth(Utils.dpToPixel(1, getContext()));
		mChildTickLinePaint.setAntiAlias(true);
		mChildTickLinePaint.setStyle(Paint.Style.STROKE);

		// Default: color black, size 1dp, ...
		mGridLinePaint.setColor(Color.BLACK);
		mGridLinePaint.setStrokeWidth(Utils.dpToPixel(1, getContext()));
		mGridLinePaint.setAntiAlias(true);
		mGridLinePaint.setStyle(Paint.Style.STROKE);

		// Default: color black, size 1, ...
		mTestPaint.setColor(Color.BLACK);
		mTestPaint.setStrokeWidth(1);
		mTestPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * ********************** Package and Public Access Control Functions **********************
	 **/

	public boolean IsEnable()
	{
		return mIsEnable;
	}

	void Enalbe(boolean isEnable)
	{
		mIsEnable = isEnable;
		return;
	}

	public void showAxisLine()
	{
		mIsShowAxisLine = true;
	}

	public void hideAxisLine()
	{
		mIsShowAxisLine = false;
	}

	public Paint getAxisLinePaint()
	{
		return mAxisLinePaint;
	}

	public void showGridLine()
	{
		mIsShowGridLine = true;
	}

	public void hideGridLine()
	{
		mIsShowGridLine = false;
	}

	public Paint getGridLinePaint()
	{
		return mGridLinePaint;
	}

	public int getMarginOut()
	{
		return mMarginOut;
	}

	public void setMarginOut(int marginOut)
	{
		mMarginOut = marginOut;
		return;
	}

	public boolean isShowTitle()
	{
		return mIsShowTitle;
	}

	public void showTitle()
	{
		mIsShowTitle = true;
	}

	public void hideTitle()
	{
		mIsShowTitle = false;
	}

	public String getTitleText()
	{
		return mTitleText;
	}

	/**
	 * The new text changes layout only after the next measure() and draw().
	 */
	public void setTitleText(String titleText)
	{
		mTitleText = titleText;
		return;
	}

	public TextAlignment getTitleTextAlignment()
	{
		return mTitleTextAlignment;
	}

	public void setTitleTextAlignment(TextAlignment titleTextAlignment)
	{
		mTitleTextAlignment = titleTextAlignment;
		return;
	}

	public Paint getTitleTextPaint()
	{
		return mTitleTextPaint;
	}

	protected int getTitleTextWidth()
	{
		return mTitleTextWidth;
	}

	protected void setTitleTextWidth(int titleTextWidth)
	{
		mTitleTextWidth = titleTextWidth;
		return;
	}

	protected int getTitleTextHeight()
	{
		return mTitleTextHeight;
	}

	protected void setTitleTextHeight(int titleTextHeight)
	{
		mTitleTextHeight = titleTextHeight;
		return;
	}

	public int getSpanFromTitleTextAreaToTickTextArea()
	{
		return mSpanFromTitleTextAreaToTickTextArea;
	}

	public void setSpanFromTitleTextAreaToTickTextArea(int spanFromTitleTextAreaToTickTextArea)
	{
		mSpanFromTitleTextAreaToTickTextArea = spanFromTitleTextAreaToTickTextArea;
		return;
	}

	public int getSpanFromTickTextAreaToTickArea()
	{
		return mSpanFromTickTextAreaToTickArea;
	}

	public void setSpanFromTickTextAreaToTickArea(int spanFromTickTextAreaToTickArea)
	{
		mSpanFromTickTextAreaToTickArea = spanFromTickTextAreaToTickArea;
		return;
	}

	public int getTickLineLength()
	{
		return mTickLineLength;
	}

	public void setTickLineLength(int tickLineLength)
	{
		mTickLineLength = tickLineLength;
		return;
	}

	public Paint getTickLinePaint()
	{
		return mTickLinePaint;
	}

	public Paint getTickTextPaint()
	{
		return mTickTextPaint;
	}

	public int getChildTickLineLength()
	{
		return mChildTickLineLength;
	}

	public void setChildTickLineLength(int childTickLineLength)
	{
		mChildTickLineLength = childTickLineLength;
		return;
	}

	public Paint getChildTickLinePaint()
	{
		return mChildTickLinePaint;
	}

	public int getAxisExtendLength()
	{
		return mAxisExtendLength;
	}


	public void setSpanFromTailToTip(int spanFromTailToTip)
	{
		mSpanFromTailToTip = spanFromTailToTip;
		return;
	}

	public int getSpanFromTailToTip()
	{
		return mSpanFromTailToTip;
	}

	public ChartAxisLineTipType getLineTipType()
	{
		return mLineTipType;
	}

	public void setLineTipType(ChartAxisLineTipType lineTipType)
	{
		mLineTipType = lineTipType;
		return;
	}

	public int getLineTipRectWidth()
	{
		return mLineTipRectWidth;
	}

	public void setLineTipRectWidth(int lineTipRectWidth)
	{
		mLineTipRectWidth = lineTipRectWidth;
		return;
	}

	public int getLineTipRectHeight()
	{
		return mLineTipRectHeight;
	}

	public void setLineTipRectHeight(int lineTipRectHeight)
	{
		mLineTipRectHeight = lineTipRectHeight;
		return;
	}

	public ChartAxisPosition getPosition()
	{
		return mPosition;
	}

	/**
	 * Position affects measured title size, extension and path layout, so a change takes effect
	 * only after the next measure() and draw().
	 */
	public void setPostion(ChartAxisPosition position)
	{
		mPosition = position;
		return;
	}

	/**
	 * ********************** Measuring Functions **********************
	 **/

	/***
	 * <pre>
	 * Get the axis area width or height according to the position.
	 * </pre>
	 */
	public int getAxisAreaWidthOrHeight()
	{
		int result = 0;
		// BOTTOM adds heights. Every other position adds widths, where the title width is already
		// the rotated text's height.
		if(mPosition == ChartAxisPosition.BOTTOM)
		{
			if(mIsShowTitle)
			{
				result = result + mTitleTextHeight + mSpanFromTitleTextAreaToTickTextArea;
			}
			// Thickness of the axis band across the axis. For example, a bottom axis with title
			// 16, span 4, tick text 12, span 4 and tick lengths 6 and 4 gives 16 + 4 + 12 + 4 + 6
			// = 42. mMarginOut is not included.
			result = result + mTickTextHeight + mSpanFromTickTextAreaToTickArea + Math.max(mTickLineLength, mChildTickLineLength);
		}
		else
		{
			if(mIsShowTitle)
			{
				result = result + mTitleTextWidth + mSpanFromTitleTextAreaToTickTextArea;
			}
			result = result + mTickTextWidth + mSpanFromTickTextAreaToTickArea + Math.max(mTickLineLength, mChildTickLineLength);
		}
		return result;
	}

	public Context getContext()
	{
		return mContext;
	}

	void measure()
	{
		measureTitleText();
		measureAxisExtendLength();

		// Clearing the flag makes the next draw() rebuild the title and axis-line paths from the
		// sizes just measured. Without it, a changed title, position or tip size keeps its old
		// geometry.
		mIsElementDrawInfoInited = false;
		return;
	}

	/**
	 * No-op hook; nothing is recomputed here when the content area moves.
	 */
	void onChartContentAreaMoved()
	{
		return;
	}

	/**
	 * No-op hook; nothing is recomputed here when the content area scales.
	 */
	void onChartContentAreaScaled()
	{
		return;
	}

	private void measureTitleText()
	{
		if(mIsEnable && mIsShowTitle)
		{
            String text;
            if(Utils.isNullOrEmptyString(mTitleText))
            {
                text = EMPTY_STRING_TIP;
            }
            else
            {
                text = mTitleText;
            }
			// An empty title is measured as EMPTY_STRING_TIP, so the band still reserves title
			// space while the title is shown.
			mTitleTextPaint.getTextBounds(text, 0, text.length(), mCommonRect);

			/* Width and height of title text depends on position.
			 * When the axis is below the chart content area, the title text is horizontal.
			 * But when the axis is in the left or right side of the chart content area, the title text uses rotate 90 degrees angles.
			 */
			if(mPosition == ChartAxisPosition.BOTTOM)
			{
				mTitleTextWidth = mCommonRect.width();
				mTitleTextHeight = mCommonRect.height();
			}
			else
			{
				// A side title is rotated 90 degrees, so the text's height becomes its width and
				// its length becomes its height.
				mTitleTextWidth = mCommonRect.height();
				mTitleTextHeight = mCommonRect.width();
			}
		}
		else
		{
			// A hidden title or disabled axis takes no room in getAxisAreaWidthOrHeight().
			mTitleTextWidth = 0;
			mTitleTextHeight = 0;
		}
		return;
	}

	/***
	 * Length the axis line extends past the chart content area.
	 */
	private int mAxisExtendLength;

	private void measureAxisExtendLength()
	{
		// A disabled or non-extended axis reserves no extra length. The title layout below then
		// uses the full draw area.
		if(mIsEnable && mIsExtendAxis)
		{
			if(mPosition == ChartAxisPosition.BOTTOM)
			{
				// The axis reaches past the content area by half the tick stroke, rounded up, plus
				// mSpanFromTailToTip, plus the tip's extent along the axis. For example, a stroke
				// of 3 px gives ceil(1.5) = 2; with a span of 0 and a tip width of 10 the result
				// is 12.
				mAxisExtendLength = (int) Math.ceil(mTickLinePaint.getStrokeWidth() * 0.5) + mSpanFromTailToTip;
				if(mLineTipType != ChartAxisLineTipType.NONE)
				{
	                mAxisExtendLength = mAxisExtendLength + mLineTipRectWidth;
				}
			}
			else
			{
				// For a vertical axis the tip's extent along the axis is its height, not its
				// width.
				mAxisExtendLength = (int) Math.ceil(mTickLinePaint.getStrokeWidth() * 0.5) + mSpanFromTailToTip;
				if(mLineTipType != ChartAxisLineTipType.NONE)
				{
	                mAxisExtendLength = mAxisExtendLength + mLineTipRectHeight;
				}
			}
		}
		else
		{
			mAxisExtendLength = 0;
		}
		return;
	}

	private void calcAxisLineDrawInfo(RectF drawArea)
	{
		if(mIsShowAxisLine)
		{
			if(mPosition == ChartAxisPosition.LEFT)
			{
				if(mIsExtendAxis)
				{
					float lineTipHeight = 0f;
					// A hollow or solid tip is a closed triangle, so the line stops at the
					// triangle's base and does not show through it. An open ARROW leaves
					// lineTipHeight at 0, so the line runs to the apex and forms the shaft.
					if(mLineTipType == ChartAxisLineTipType.ARROW_HOLLOW || mLineTipType == ChartAxisLineTipType.ARROW_SOLID)
					{
						lineTipHeight = mLineTipRectHeight;
					}
					mDrawInfo_AxisLinePath.reset();
					// A left axis sits on the right edge of its area. The -1 puts it on the area's
					// last pixel column and row.
					mDrawInfo_AxisLinePath.moveTo(drawArea.right - 1, drawArea.bottom - 1);
					mDrawInfo_AxisLinePath.lineTo(drawArea.right - 1, drawArea.top + lineTipHeight);
					
					if(mLineTipType == ChartAxisLineTipType.ARROW)
					{
						mDrawInfo_LineTipPath.reset();
                        // The tip is mLineTipRectWidth across and mLineTipRectHeight along the
                        // axis, with its apex at drawArea.top, on the same column as the line.
                        mDrawInfo_LineTipPath.moveTo(drawArea.right - mLineTipRectWidth * 0.5f - 1,
                                drawArea.top + mLineTipRectHeight - 1);
                        mDrawInfo_LineTipPath.lineTo(drawArea.right - 1, drawArea.top);
                        mDrawInfo_LineTipPath.lineTo(drawArea.right + mLineTipRectWidth * 0.5f - 1,
                                drawArea.top + mLineTipRectHeight - 1);

						// The tip copies the axis paint so colour and width match; only the style
						// differs. Open and hollow tips use STROKE, solid tips use
						// FILL_AND_STROKE.
						mDrawInfo_LineTipPaint.set(mAxisLinePaint);
						mDrawInfo_LineTipPaint.setStyle(Paint.Style.STROKE);
					}
					else if(mLineTipType == ChartAxisLineTipType.ARROW_HOLLOW)
					{
						mDrawInfo_LineTipPath.reset();
                        mDrawInfo_LineTipPath.moveTo(drawArea.right - mLineTipRectWidth * 0.5f - 1,
                                drawArea.top + mLineTipRectHeight - 1);
                        mDrawInfo_LineTipPath.lineTo(drawArea.right - 1, drawArea.top);
                        mDrawInfo_LineTipPath.lineTo(drawArea.right + mLineTipRectWidth * 0.5f - 1,
                                drawArea.top + mLineTipRectHeight - 1);
						mDrawInfo_LineTipPath.close();

						mDrawInfo_LineTipPaint.set(mAxisLinePaint);
						mDrawInfo_LineTipPaint.setStyle(Paint.Style.STROKE);
					}
					else if(mLineTipType == ChartAxisLineTipType.ARROW_SOLID)
					{
						mDrawInfo_LineTipPath.reset();
                        mDrawInfo_LineTipPath.moveTo(drawArea.right - mLineTipRectWidth * 0.5f - 1,
                                drawArea.top + mLineTipRectHeight - 1);
                        mDrawInfo_LineTipPath.lineTo(drawArea.right - 1, drawArea.top);
                        mDrawInfo_LineTipPath.lineTo(drawArea.right + mLineTipRectWidth * 0.5f - 1,
                                drawArea.top + mLineTipRectHeight - 1);
						mDrawInfo_LineTipPath.close();

						mDrawInfo_LineTipPaint.set(mAxisLinePaint);
						mDrawInfo_LineTipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					}
					else
					{
						// An unknown tip type or NONE empties the tip path, so drawAxisLine draws
						// nothing for it.
						mDrawInfo_LineTipPath.reset();
					}
				}
				else
				{
					mDrawInfo_AxisLinePath.reset();
					mDrawInfo_AxisLinePath.moveTo(drawArea.right - 1, drawArea.bottom - 1);
					mDrawInfo_AxisLinePath.lineTo(drawArea.right - 1, drawArea.top);
					
					mDrawInfo_LineTipPath.reset();
				}
			}
			else if(mPosition == ChartAxisPosition.RIGHT)
			{
				if(mIsExtendAxis)
				{
					float lineTipHeight = 0f;
					if(mLineTipType == ChartAxisLineTipType.ARROW_HOLLOW || mLineTipType == ChartAxisLineTipType.ARROW_SOLID)
					{
						lineTipHeight = mLineTipRectHeight;
					}

					mDrawInfo_AxisLinePath.reset();
					// A right axis sits on the left edge of its area, so no -1 is needed on x.
					mDrawInfo_AxisLinePath.moveTo(drawArea.left, drawArea.bottom - 1);
					mDrawInfo_AxisLinePath.lineTo(drawArea.left, drawArea.top + lineTipHeight);

					if(mLineTipType == ChartAxisLineTipType.ARROW)
					{
						mDrawInfo_LineTipPath.reset();
                        mDrawInfo_LineTipPath.moveTo(drawArea.left - mLineTipRectWidth * 0.5f,
                                drawArea.top + mLineTipRectHeight - 1);
                        mDrawInfo_LineTipPath.lineTo(drawArea.left, drawArea.top);
                        mDrawInfo_LineTipPath.lineTo(drawArea.left + mLineTipRectWidth * 0.5f,
                                drawArea.top + mLineTipRectHeight - 1);

						mDrawInfo_LineTipPaint.set(mAxisLinePaint);
						mDrawInfo_LineTipPaint.setStyle(Paint.Style.STROKE);
					}
					else if(mLineTipType == ChartAxisLineTipType.ARROW_HOLLOW)
					{
						mDrawInfo_LineTipPath.reset();
						mDrawInfo_LineTipPath.moveTo(drawArea.left - mLineTipRectWidth * 0.5f,
								drawArea.top + mLineTipRectHeight - 1);
						mDrawInfo_LineTipPath.lineTo(drawArea.left, drawArea.top);
						mDrawInfo_LineTipPath.lineTo(drawArea.left + mLineTipRectWidth * 0.5f,
								drawArea.top + mLineTipRectHeight - 1);
						mDrawInfo_LineTipPath.close();

						mDrawInfo_LineTipPaint.set(mAxisLinePaint);
						mDrawInfo_LineTipPaint.setStyle(Paint.Style.STROKE);
					}
					else if(mLineTipType == ChartAxisLineTipType.ARROW_SOLID)
					{
						mDrawInfo_LineTipPath.reset();
						mDrawInfo_LineTipPath.moveTo(drawArea.left - mLineTipRectWidth * 0.5f,
								drawArea.top + mLineTipRectHeight - 1);
						mDrawInfo_LineTipPath.lineTo(drawArea.left, drawArea.top);
						mDrawInfo_LineTipPath.lineTo(drawArea.left + mLineTipRectWidth * 0.5f,
								drawArea.top + mLineTipRectHeight - 1);
						mDrawInfo_LineTipPath.close();

						mDrawInfo_LineTipPaint.set(mAxisLinePaint);
						mDrawInfo_LineTipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					}
					else
					{
						mDrawInfo_LineTipPath.reset();
					}
				}
				else
				{
					mDrawInfo_AxisLinePath.reset();
					mDrawInfo_AxisLinePath.moveTo(drawArea.left, drawArea.bottom - 1);
					mDrawInfo_AxisLinePath.lineTo(drawArea.left, drawArea.top);
					
					mDrawInfo_LineTipPath.reset();
				}
			}
			else if(mPosition == ChartAxisPosition.BOTTOM)
			{
				if(mIsExtendAxis)
				{
					float lineTipWidth = 0f;
					if(mLineTipType == ChartAxisLineTipType.ARROW_HOLLOW || mLineTipType == ChartAxisLineTipType.ARROW_SOLID)
					{
						lineTipWidth = mLineTipRectWidth;
					}
					mDrawInfo_AxisLinePath.reset();
					// A bottom axis runs along the top edge of its area, from left toward the
					// right end where the tip sits.
					mDrawInfo_AxisLinePath.moveTo(drawArea.left, drawArea.top);
					mDrawInfo_AxisLinePath.lineTo(drawArea.right - lineTipWidth, drawArea.top);
					
					if(mLineTipType == ChartAxisLineTipType.ARROW)
					{
						mDrawInfo_LineTipPath.reset();
                        // Here the tip points right. The apex is at drawArea.right - 1, the base
                        // is mLineTipRectWidth back, and it is mLineTipRectHeight across.
                        mDrawInfo_LineTipPath.moveTo(drawArea.right - mLineTipRectWidth,
                                drawArea.top - mLineTipRectHeight * 0.5f - 1);
                        mDrawInfo_LineTipPath.lineTo(drawArea.right - 1, drawArea.top);
                        mDrawInfo_LineTipPath.lineTo(drawArea.right - mLineTipRectWidth,
                                drawArea.top + mLineTipRectHeight * 0.5f - 1);

						mDrawInfo_LineTipPaint.set(mAxisLinePaint);
						mDrawInfo_LineTipPaint.setStyle(Paint.Style.STROKE);
					}
					else if(mLineTipType == ChartAxisLineTipType.ARROW_HOLLOW)
					{
						mDrawInfo_LineTipPath.reset();
						mDrawInfo_LineTipPath.moveTo(drawArea.right - mLineTipRectWidth,
								drawArea.top - mLineTipRectHeight * 0.5f - 1);
						mDrawInfo_LineTipPath.lineTo(drawArea.right - 1, drawArea.top);
						mDrawInfo_LineTipPath.lineTo(drawArea.right - mLineTipRectWidth,
								drawArea.top + mLineTipRectHeight * 0.5f - 1);
						mDrawInfo_LineTipPath.close();

						mDrawInfo_LineTipPaint.set(mAxisLinePaint);
						mDrawInfo_LineTipPaint.setStyle(Paint.Style.STROKE);
					}
					else if(mLineTipType == ChartAxisLineTipType.ARROW_SOLID)
					{
						mDrawInfo_LineTipPath.reset();
						mDrawInfo_LineTipPath.moveTo(drawArea.right - mLineTipRectWidth,
								drawArea.top - mLineTipRectHeight * 0.5f - 1);
						mDrawInfo_LineTipPath.lineTo(drawArea.right - 1, drawArea.top);
						mDrawInfo_LineTipPath.lineTo(drawArea.right - mLineTipRectWidth,
								drawArea.top + mLineTipRectHeight * 0.5f - 1);
						mDrawInfo_LineTipPath.close();

						mDrawInfo_LineTipPaint.set(mAxisLinePaint);
						mDrawInfo_LineTipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					}
					else
					{
						mDrawInfo_LineTipPath.reset();
					}
				}
				else
				{
					mDrawInfo_AxisLinePath.reset();
					mDrawInfo_AxisLinePath.moveTo(drawArea.left, drawArea.top);
					mDrawInfo_AxisLinePath.lineTo(drawArea.right - 1, drawArea.top);
					
					mDrawInfo_LineTipPath.reset();
				}
			}
		}
		return;
	}

	private void drawAxisLine(Canvas canvas, RectF drawArea)
	{
		if(mIsShowAxisLine)
		{
			// The tip path is always drawn too; when it has been reset it is empty and adds
			// nothing.
			canvas.drawPath(mDrawInfo_AxisLinePath, mAxisLinePaint);
			canvas.drawPath(mDrawInfo_LineTipPath, mDrawInfo_LineTipPaint);
		}
		return;
	}

	private void calcTitleTextDrawInfo(RectF drawArea)
	{
		// A null or empty title leaves the previous path and character count untouched.
		// drawTitleText makes the same check, so nothing is drawn from them.
		if(Utils.isNullOrEmptyString(mTitleText))
		{
			return;
		}

		// When the axis is below the chart content area, the title text is horizontal.
		// But when the axis is in the left or right side of the chart content area, the title text is vertical.
		if(mPosition == ChartAxisPosition.LEFT || mPosition == ChartAxisPosition.RIGHT)
		{
			float textRectLeft = 0;
			if(mPosition == ChartAxisPosition.LEFT)
			{
				textRectLeft = drawArea.left;
			}
			else
			{
				textRectLeft = drawArea.right - mTitleTextWidth;
			}

			// Calculate the number of characters which can be drawn within the available length.
			mDrawInfo_TitleTextCharNumCanDraw = mTitleTextPaint.breakText(mTitleText, true, drawArea.height() - mAxisExtendLength, null);
			// Calculate the bounds of the drawable mTitleText text.
			mTitleTextPaint.getTextBounds(mTitleText, 0, mDrawInfo_TitleTextCharNumCanDraw, mCommonRect);
			
			// Calculate the draw position for the title text according to the mTitleTextAlignment.
			if(mTitleTextAlignment == TextAlignment.HCENTER_VTOP || mTitleTextAlignment == TextAlignment.HLEFT_VTOP || mTitleTextAlignment == TextAlignment.HRIGHT_VTOP)
			{
				Utils.getVerticalTextDrawOrigin(mCommonRect, textRectLeft, drawArea.top + mAxisExtendLength, mCommonPointF);
				mDrawInfo_TitleTextDrawPath.reset();
				// The path runs from bottom to top, so drawTextOnPath lays the text along it
				// reading upward, which is the rotated title.
				mDrawInfo_TitleTextDrawPath.moveTo(mCommonPointF.x, mCommonPointF.y + mCommonRect.width());
				mDrawInfo_TitleTextDrawPath.lineTo(mCommonPointF.x, mCommonPointF.y);
			}
			else if(mTitleTextAlignment == TextAlignment.HCENTER_VBOTTOM || mTitleTextAlignment == TextAlignment.HLEFT_VBOTTOM || mTitleTextAlignment == TextAlignment.HRIGHT_VBOTTOM)
			{
				Utils.getVerticalTextDrawOrigin(mCommonRect, textRectLeft, drawArea.bottom - mCommonRect.width(), mCommonPointF);
				mDrawInfo_TitleTextDrawPath.reset();
				mDrawInfo_TitleTextDrawPath.moveTo(mCommonPointF.x, mCommonPointF.y + mCommonRect.width());
				mDrawInfo_TitleTextDrawPath.lineTo(mCommonPointF.x, mCommonPointF.y);
			}
			else if(mTitleTextAlignment == TextAlignment.HCENTER_VCENTER || mTitleTextAlignment == TextAlignment.HLEFT_VCENTER || mTitleTextAlignment == TextAlignment.HRIGHT_VCENTER)
			{
				// This centres the text in the span below the extension. For example, with top 0,
				// height 200, extension 12 and text length 80: 12 + (200 - 12 - 80) / 2 = 66.
				Utils.getVerticalTextDrawOrigin(mCommonRect, textRectLeft, 
						drawArea.top + mAxisExtendLength + (drawArea.height() - mAxisExtendLength - mCommonRect.width()) * 0.5f, mCommonPointF);
				mDrawInfo_TitleTextDrawPath.reset();
				mDrawInfo_TitleTextDrawPath.moveTo(mCommonPointF.x, mCommonPointF.y + mCommonRect.width());
				mDrawInfo_TitleTextDrawPath.lineTo(mCommonPointF.x, mCommonPointF.y);
			}
		}
		else
		{
			// Calculate the number of characters which can be drawn within the available length.
			mDrawInfo_TitleTextCharNumCanDraw = mTitleTextPaint.breakText(mTitleText, true, drawArea.width() - mAxisExtendLength, null);
			// Calculate the bounds of the drawable mTitleText text.
			mTitleTextPaint.getTextBounds(mTitleText, 0, mDrawInfo_TitleTextCharNumCanDraw, mCommonRect);
			
			// A bottom title always sits at the bottom of the area; only the horizontal part of
			// the alignment is used. Left alignment starts at drawArea.left, while right and
			// centre alignment leave out the extension at the right end.
			if(mTitleTextAlignment == TextAlignment.HLEFT_VTOP || mTitleTextAlignment == TextAlignment.HLEFT_VCENTER || mTitleTextAlignment == TextAlignment.HLEFT_VBOTTOM)
			{
				Utils.getHorizontalTextDrawOrigin(mCommonRect, drawArea.left, drawArea.bottom - mCommonRect.height(), mCommonPointF);
				mDrawInfo_TitleTextDrawPath.reset();
				mDrawInfo_TitleTextDrawPath.moveTo(mCommonPointF.x, mCommonPointF.y);
				mDrawInfo_TitleTextDrawPath.lineTo(mCommonPointF.x + mCommonRect.width(), mCommonPointF.y);
			}
			else if(mTitleTextAlignment == TextAlignment.HRIGHT_VTOP || mTitleTextAlignment == TextAlignment.HRIGHT_VCENTER || mTitleTextAlignment == TextAlignment.HRIGHT_VBOTTOM)
			{
				Utils.getHorizontalTextDrawOrigin(mCommonRect, drawArea.right - mAxisExtendLength - mCommonRect.width(), drawArea.bottom - mCommonRect.height(), mCommonPointF);
				mDrawInfo_TitleTextDrawPath.reset();
				mDrawInfo_TitleTextDrawPath.moveTo(mCommonPointF.x, mCommonPointF.y);
				mDrawInfo_TitleTextDrawPath.lineTo(mCommonPointF.x + mCommonRect.width(), mCommonPointF.y);
			}
			else if(mTitleTextAlignment == TextAlignment.HCENTER_VTOP || mTitleTextAlignment == TextAlignment.HCENTER_VCENTER || mTitleTextAlignment == TextAlignment.HCENTER_VBOTTOM)
			{
				Utils.getHorizontalTextDrawOrigin(mCommonRect, 
						drawArea.left + (drawArea.width() - mAxisExtendLength - mCommonRect.width()) * 0.5f, drawArea.bottom - mCommonRect.height(), mCommonPointF);
				mDrawInfo_TitleTextDrawPath.reset();
				mDrawInfo_TitleTextDrawPath.moveTo(mCommonPointF.x, mCommonPointF.y);
				mDrawInfo_TitleTextDrawPath.lineTo(mCommonPointF.x + mCommonRect.width(), mCommonPointF.y);
			}
		}
		return;
	}

	private void drawTitleText(Canvas canvas, RectF drawArea)
	{
		// The title is computed even when hidden, but it is only drawn while shown and non-empty.
		if(mIsShowTitle == false || Utils.isNullOrEmptyString(mTitleText))
		{
			return;
		}

        // Draw only the characters that fit, along the precalculated title path.
        canvas.drawTextOnPath(mTitleText.toCharArray(), 0, mDrawInfo_TitleTextCharNumCanDraw, mDrawInfo_TitleTextDrawPath, 0, 0, mTitleTextPaint);
		return;
	}

	protected void drawGridLine(Canvas canvas, RectF drawArea, RectF chartViewArea, RectF chartContentArea)
	{
		// Grid lines are skipped until draw() has run at least once since the last measure(), even
		// when they are shown.
		if(mIsEnable == false || mIsElementDrawInfoInited == false || mIsShowGridLine == false)
		{
			return;
		}

		if(mPosition == ChartAxisPosition.LEFT || mPosition == ChartAxisPosition.RIGHT)
		{
			// Locations are y values for a side axis and x values for a bottom axis. Each line
			// spans the whole chart view area, ending one pixel inside its far edge.
			float sX = chartViewArea.left;
			float eX = chartViewArea.right - 1;
			// mGridLineCount must not exceed the length of mGridLineLocation
			// (GRID_LINE_MAX_COUNT), or the loop indexes past the array.
			for(int i = 0; i < mGridLineCount; i++)
			{
				// rewind() clears the path but keeps its storage for reuse on the next line.
				mPathForGridLine.rewind();
				mPathForGridLine.moveTo(sX, mGridLineLocation[i]);
				mPathForGridLine.lineTo(eX, mGridLineLocation[i]);
				canvas.drawPath(mPathForGridLine, mGridLinePaint);
			}
		}
		else if(mPosition == ChartAxisPosition.BOTTOM)
		{
			float sY = chartViewArea.top;
			float eY = chartViewArea.bottom - 1;
			for(int i = 0; i < mGridLineCount; i++)
			{
				mPathForGridLine.rewind();
				mPathForGridLine.moveTo(mGridLineLocation[i], sY);
				mPathForGridLine.lineTo(mGridLineLocation[i], eY);
                canvas.drawPath(mPathForGridLine, mGridLinePaint);
			}
		}
		return;
	}

	/***
	 * <pre>
	 * Calculate the draw info of title text and axis line once after each measure.
	 * </pre>
	 */
	void draw(Canvas canvas, RectF drawArea, RectF chartViewArea, RectF chartContentArea)
	{
		// This method draws nothing. It only builds the title and axis-line paths, and it does so
		// once after each measure(); later calls return here until measure() clears the flag.
		// drawTitleTextAndAxisLine() and drawGridLine() depend on it, so it must run after
		// measure() and before them, or they use stale or empty paths.
		if(mIsEnable == false || mIsElementDrawInfoInited == true)
		{
			return;
		}

		calcTitleTextDrawInfo(drawArea);
		calcAxisLineDrawInfo(drawArea);
		mIsElementDrawInfoInited = true;
		return;
	}

	void drawTitleTextAndAxisLine(Canvas canvas, RectF drawArea)
	{
		if(mIsEnable == false)
		{
			return;
		}

		drawTitleText(canvas, drawArea);
		drawAxisLine(canvas, drawArea);
		return;
	}

	/**
	 * ********************** Member Class **********************
	 **/

	protected static class TickAndTextDrawInfo
	{
		public PointF tickLineStartPoint;
		public PointF tickLineStopPoint;
		public float tickLocation;
		public String text;
		public PointF textDrawPoint;
		public boolean isDrawText;

		/**
		 * Only the points are allocated; text stays null, tickLocation 0 and isDrawText false
		 * until set.
		 */
		public TickAndTextDrawInfo()
		{
			tickLineStartPoint = new PointF();
			tickLineStopPoint = new PointF();
			textDrawPoint = new PointF();
		}
	}
}
