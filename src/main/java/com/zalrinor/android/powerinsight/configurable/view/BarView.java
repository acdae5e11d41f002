/*
 * Builds, in code, a vertical grid for a horizontal bar chart: a header row, one x-axis row, then
 * barCount bar rows. Each row has a fixed-width label column, a thin vertical divider and a
 * weighted chart area. Each chart area is a FrameLayout holding two stacked horizontal layers
 * whose fixed-width columns match, so the top layer's labels and dividers sit over the lower
 * layer's pair of bar views. All pixel sizes are computed in the counting constructor before
 * initBarView runs, because the view factories read them. Callers reach the built views only
 * through the getters.
 */
package com.zalrinor.android.powerinsight.configurable.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.Utils;

public class BarView extends LinearLayout {

    private static final int MARGIN_LEFT_DP = 3;
    private static final int MARGIN_RIGHT_DP = 3;
    private static final int MARGIN_BOTTOM_DP = 15;
    private static final int SEPARATOR_VIEW_HEIGHT = 1;
    private static final int HEIGHT_LINE = 25;
    private static final int TEXT_SIZE_DEFAULT = 14;
    private static final int PADDING_LEFT_TEXTVIEW = 5;

    private static final int WIDTH_MIDDLE_TEXTVIEW = 45;
    private static final int WIDTH_RIGHT_TEXTVIEW = 45;
    private static final int WIDTH_LEFT_TEXTVIEW = 55;

    private static final int MARGIN_BOTTOM_BAR1 = 4;
    private static final int MARGIN_TOP_BAR1 = 4;
    private static final String TAG = "com.example.customview.view.BarView";
    /**
     * Pixel sizes derived through Utils.dip2px from the constants above; only the counting
     * constructor fills them.
     */
    private int mLeftMargin;
    private int mRightMargin;
    private int mBottomMargin;
    private int mSeparatorHeight;
    private int mLineHeight;
    private int mLeftTextViewWidth;
    private int mTextViewLeftPadding;
    private int mMiddleValueTextViewWidth;
    private int mRightTextViewWidth;
    private int mBar1BottomMargin;
    private int mBar1TopMargin;
    private TextView mItemTitleView;
    private TextView mBarTitleView;
    private TextView mXAxisMinView;
    private TextView mXAxisMiddleView;
    private TextView mXAxisMaxView;
    /**
     * Per-bar views in row order below the axis row: slot k holds the views of child k + 2 of this
     * layout, after the header and the axis row.
     */
    private TextView[] mMiddleTextViews;
    private TextView[] mLeftTextViews;
    private View[] mBar1Views;
    private View[] mBar2Views;

    /**
     * Builds no child rows and leaves the size and view fields unset, so every getter returns
     * null.
     */
    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the array itself, so changing a bar's layout params here changes the displayed bar
     * on the next layout pass.
     */
    public View[] getBar1Views() {
        return mBar1Views;
    }

    public View[] getBar2Views() {
        return mBar2Views;
    }

    public TextView[] getMiddleTextViews() {
        return mMiddleTextViews;
    }

    public TextView[] getLeftTextViews() {
        return mLeftTextViews;
    }

    public TextView getItemTitleView() {
        return mItemTitleView;
    }

    public TextView getBarTitleView() {
        return mBarTitleView;
    }

    public TextView getXAxisMinView() {
        return mXAxisMinView;
    }

    public TextView getXAxisMiddleView() {
        return mXAxisMiddleView;
    }

    public TextView getXAxisMaxView() {
        return mXAxisMaxView;
    }

    /**
     * A zero or negative barCount throws IllegalArgumentException before any view is made; sizes
     * are computed first because initBarView and the factories read them.
     */
    public BarView(Context context, int barCount) {
        super(context);
        if (barCount <= 0)
            throw new IllegalArgumentException(String.format(
                    "bar count must be greater than 0,current barCount=%d", barCount));

        mLeftMargin = Utils.dip2px(context, MARGIN_LEFT_DP);
        mRightMargin = Utils.dip2px(context, MARGIN_RIGHT_DP);
        mBottomMargin = Utils.dip2px(context, MARGIN_BOTTOM_DP);
        mSeparatorHeight = Utils.dip2px(context, SEPARATOR_VIEW_HEIGHT);
        mLineHeight = Utils.dip2px(context, HEIGHT_LINE);

        mLeftTextViewWidth = Utils.dip2px(context, WIDTH_LEFT_TEXTVIEW);
        mTextViewLeftPadding = Utils.dip2px(context, PADDING_LEFT_TEXTVIEW);
        mMiddleValueTextViewWidth = Utils.dip2px(context, WIDTH_MIDDLE_TEXTVIEW);
        mRightTextViewWidth = Utils.dip2px(context, WIDTH_RIGHT_TEXTVIEW);
        mBar1BottomMargin = Utils.dip2px(context, MARGIN_BOTTOM_BAR1);
        mBar1TopMargin = Utils.dip2px(context, MARGIN_TOP_BAR1);

        initBarView(context, barCount);
    }


    /**
     * Children are added in a fixed order, and a row's child index is what ties the stored arrays
     * to screen positions, so inserting extra views here shifts that mapping.
     */
    private void initBarView(Context context, final int barCount) {
        setOrientation(VERTICAL);

        //初始化表头
        LinearLayout titleLineContainer = new LinearLayout(context);
        titleLineContainer.setBackgroundResource(R.drawable.bg_title_bar_table_view);
        titleLineContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Added before getLayoutParams so the container has the default LinearLayout params that
        // the cast below needs; a view not yet added returns null there.
        this.addView(titleLineContainer);
        LayoutParams titleLineContainerParams = (LayoutParams) titleLineContainer.getLayoutParams();
        titleLineContainerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        titleLineContainerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        titleLineContainer.setLayoutParams(titleLineContainerParams);

        //添加表头第一列
        TextView titleLefTextView = newLeftTitleView(context);
        titleLefTextView.setBackgroundResource(android.R.color.transparent);
        titleLefTextView.setTextSize(TEXT_SIZE_DEFAULT);
        titleLefTextView.setTextColor(Color.WHITE);
        titleLineContainer.addView(titleLefTextView);
        // Header cell above the label column.
        mItemTitleView = titleLefTextView;

        addBarRowSeparator(context, titleLineContainer);
        //添加表头第二列
        TextView rightTitleView = newRightTitleView(context);
        rightTitleView.setTextSize(TEXT_SIZE_DEFAULT);
        rightTitleView.setTextColor(Color.WHITE);
        titleLineContainer.addView(rightTitleView);
        mBarTitleView = rightTitleView;

        mMiddleTextViews = new TextView[(barCount)];
        mLeftTextViews = new TextView[barCount];
        mBar1Views = new View[barCount];
        mBar2Views = new View[barCount];
        //加上xAxis
        for (int i = 0; i < barCount + 1; i++) {
            LinearLayout barLineContainer = new LinearLayout(context);
            barLineContainer.setOrientation(LinearLayout.HORIZONTAL);
            this.addView(barLineContainer);
            LayoutParams barLineContainerParams = (BarView.LayoutParams) barLineContainer.getLayoutParams();
            barLineContainerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            barLineContainerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            barLineContainer.setLayoutParams(barLineContainerParams);

            //条项名称
            TextView barLeftView = newLeftTitleView(context);
            barLineContainer.addView(barLeftView);
            //添加分割线
            addBarRowSeparator(context, barLineContainer);

            //包含条形图及分割线
            FrameLayout barContainer = new FrameLayout(context);
            // Width 0 plus the weight 1 set below makes the chart area take the width left after
            // the label column and divider; the height is fixed at one line.
            barLineContainer.addView(barContainer, 0, mLineHeight);
            LayoutParams barContainerParams = (LayoutParams) barContainer.getLayoutParams();
            barContainerParams.weight = 1;
            barContainerParams.gravity = Gravity.LEFT;
            barContainer.setLayoutParams(barContainerParams);


            //包含底层2个条形图
            LinearLayout underBarContainerLayout = new LinearLayout(context);
            underBarContainerLayout.setOrientation(LinearLayout.HORIZONTAL);
            barContainer.addView(underBarContainerLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            //底层第一个view
            TextView barMiddleView = newMiddleTextView(context);
            // Empty spacer as wide as the top layer's value column, so that with its divider the
            // bars start right where the top layer's first axis cell starts.
            underBarContainerLayout.addView(barMiddleView);
            addBarRowSeparator(context, underBarContainerLayout);

            //条形图1头
            View bar1 = new View(context);
            underBarContainerLayout.addView(bar1);
            LayoutParams bar1Params = (LayoutParams) bar1.getLayoutParams();
            // Weight 0 and width 0 mean bar1 takes no space at first, while bar2 with weight 1
            // fills everything up to the right column. If the weights were set to 3 and 1, bar1
            // would take three quarters of that space.
            bar1Params.weight = 0;
            bar1Params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            bar1Params.width = 0;
            bar1Params.bottomMargin = mBar1BottomMargin;
            bar1Params.topMargin = mBar1TopMargin;
            bar1.setBackgroundColor(Color.GRAY);
            bar1.setLayoutParams(bar1Params);

            //条形图1的尾(也可以让他可见)
            View bar2 = new View(context);
            underBarContainerLayout.addView(bar2);
            LayoutParams bar2Params = (LayoutParams) bar2.getLayoutParams();
            bar2Params.weight = 1;
            bar2Params.width = 0;
            bar2Params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            bar2.setLayoutParams(bar2Params);
            //最后一个文本
            TextView rightBarView = newBarTextView(context);
            // Same fixed width as the top layer's right column, so the bar area ends where that
            // column begins.
            LayoutParams rightBarParams = new LayoutParams(mRightTextViewWidth, mLineHeight);
            rightBarView.setLayoutParams(rightBarParams);
            underBarContainerLayout.addView(rightBarView);

            // Added after the lower layer, so its labels and dividers draw over the bars.
            LinearLayout topBarContainerLayout = new LinearLayout(context);
            topBarContainerLayout.setOrientation(LinearLayout.HORIZONTAL);
            barContainer.addView(topBarContainerLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            TextView topMiddleValueView = newMiddleTextView(context);
            topBarContainerLayout.addView(topMiddleValueView);

            addBarRowSeparator(context, topBarContainerLayout);

            TextView topLeftTextView = newBarTextView(context);
            // This cell and the next each take weight 1, so they split the bar area in half and
            // the divider between them marks its middle.
            LayoutParams topLeftTextViewParams = new LayoutParams(0, mLineHeight, 1);
            topLeftTextView.setLayoutParams(topLeftTextViewParams);
            topBarContainerLayout.addView(topLeftTextView);

            addBarRowSeparator(context, topBarContainerLayout);

            TextView topMiddleTextView = newBarTextView(context);
            LayoutParams topMiddleTextViewParams = new LayoutParams(0, mLineHeight, 1);
            topMiddleTextView.setLayoutParams(topMiddleTextViewParams);
            topBarContainerLayout.addView(topMiddleTextView);

            addBarRowSeparator(context, topBarContainerLayout);

            TextView topRightTextView = newBarTextView(context);
            LayoutParams topRightTextViewParam = new LayoutParams(mRightTextViewWidth, mLineHeight);
            topRightTextView.setLayoutParams(topRightTextViewParam);
            topBarContainerLayout.addView(topRightTextView);

            // Row 0 keeps only its three axis labels; its bars and side label are not stored.
            // Every other row stores its value label, item label and both bars under index i - 1.
            if (i == 0) {
                mXAxisMinView = topLeftTextView;
                mXAxisMiddleView = topMiddleTextView;
                mXAxisMaxView = topRightTextView;
            } else {
                mMiddleTextViews[i - 1] = topMiddleValueView;
                mLeftTextViews[i - 1] = barLeftView;
                mBar1Views[i - 1] = bar1;
                mBar2Views[i - 1] = bar2;
            }
        }

    }

    /**
     * Bold black cell with the line height and left padding; callers give it its real width
     * through the LayoutParams they set afterwards.
     */
    private TextView newBarTextView(Context context) {
        TextView barTextView = new TextView(context);
        barTextView.setHeight(mLineHeight);
        barTextView.setWidth(mLeftTextViewWidth);
        barTextView.setTextColor(Color.BLACK);
        barTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        barTextView.setGravity(Gravity.CENTER_VERTICAL);
        barTextView.setTextSize(TEXT_SIZE_DEFAULT);
        barTextView.setPadding(mTextViewLeftPadding, 0, 0, 0);
        return barTextView;
    }

    /**
     * Label-column cell: fixed line height and width, vertically centred, left-padded.
     */
    private TextView newLeftTitleView(Context context) {
        TextView leftTitleView = new TextView(context);
        leftTitleView.setHeight(mLineHeight);
        leftTitleView.setWidth(mLeftTextViewWidth);
        leftTitleView.setGravity(Gravity.CENTER_VERTICAL);
        leftTitleView.setTextSize(TEXT_SIZE_DEFAULT);
        leftTitleView.setTextColor(Color.parseColor("#477CA3"));

        leftTitleView.setPadding(mTextViewLeftPadding, 0, 0, 0);
        return leftTitleView;
    }

    /**
     * Value-column cell, centred both ways and bold, with the width that both layers rely on for
     * alignment.
     */
    private TextView newMiddleTextView(Context context) {
        TextView middleTextView = new TextView(context);
        middleTextView.setHeight(mLineHeight);
        middleTextView.setWidth(mMiddleValueTextViewWidth);
        middleTextView.setGravity(Gravity.CENTER);
        middleTextView.setTextSize(TEXT_SIZE_DEFAULT);
        middleTextView.setTextColor(Color.parseColor("#477CA3"));
        middleTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        return middleTextView;
    }

    /**
     * Reuses the label-cell style, then swaps its fixed width for zero width with weight 1 so it
     * fills the header row.
     */
    private TextView newRightTitleView(Context context) {
        TextView rightTitleView = newLeftTitleView(context);
        rightTitleView.setWidth(0);
        rightTitleView.setBackgroundResource(android.R.color.transparent);
        LayoutParams params = new LayoutParams(0, mLineHeight, 1);
        rightTitleView.setLayoutParams(params);
        return rightTitleView;
    }

    /**
     * 添加竖线分割线
     */
    private void addBarRowSeparator(final Context context, final LinearLayout parentView) {
        // Vertical divider one line high and mSeparatorHeight wide; the cast holds because every
        // caller passes a LinearLayout parent.
        View view = new View(context);
        view.setBackgroundResource(R.color.color_devicelistpage_separator);
        parentView.addView(view);
        LayoutParams viewParams = (LayoutParams) view.getLayoutParams();
        viewParams.height = mLineHeight;
        viewParams.width = mSeparatorHeight;
        view.setLayoutParams(viewParams);
    }

    /**
     * Horizontal full-width divider inset by the side margins; only when top is false does it also
     * get the bottom margin.
     */
    private void addBarLineSeparator(final Context context, final LinearLayout parentView, boolean top) {
        View view = new View(context);
        view.setBackgroundResource(R.color.color_devicelistpage_separator);
        parentView.addView(view);
        LayoutParams viewParams = (LayoutParams) view.getLayoutParams();
        viewParams.leftMargin = mLeftMargin;
        viewParams.height = mSeparatorHeight;
        viewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        viewParams.rightMargin = mRightMargin;
        if (!top)
            viewParams.bottomMargin = mBottomMargin;
        viewParams.topMargin = 0;
        view.setLayoutParams(viewParams);

    }
}
