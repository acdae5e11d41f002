/*
 * Builds a text grid of lineCount lines stacked vertically, each holding row cells split by thin
 * vertical dividers. The first line is styled as a header with a background drawable and white
 * text, and the others use a content colour and bold type. Cells are kept in a SparseArray keyed
 * by line index, each value a list in column order, which getTableItem reads by line and column.
 */
package com.zalrinor.android.powerinsight.configurable.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格视图
 */
public class TableView extends LinearLayout {
	private static final int MARGIN_LEFT_DP = 3;
	private static final int MARGIN_RIGHT_DP = 3;
	private static final int MARGIN_BOTTOM_DP = 15;
	private static final int SEPARATOR_VIEW_HEIGHT = 1;
	private static final int HEIGHT_LINE = 25;
	private static final int TEXT_SIZE_DEFAULT = 14;
	private static final int PADDING_LEFT_TEXTVIEW = 5;
	private int mLeftMargin;
	private int mRightMargin;
	private int mBottomMargin;
	private int mSeparatorHeight;
	private int mLineHeight;
	private int mTextViewLeftPadding;
	/**
	 * Optional per-column weights; null gives every cell weight 1.
	 */
	private int[] mRowWeight;
	private SparseArray<List<TextView>> mTableItems = new SparseArray<>();

	public  SparseArray<java.util.List<TextView>> getTableItems() {
		return mTableItems;
	}

	/**
	 * SparseArray.get returns null for a line with no entry, so a line out of range throws
	 * NullPointerException, while a row out of range throws IndexOutOfBoundsException.
	 */
	public TextView getTableItem(int line,int row) {
		return mTableItems.get(line).get(row);
	}

	/**
	 * Null weights give equal column widths.
	 */
	public TableView(Context context, int lineCount, int row) {
		this(context, lineCount, row, null);
	}

	public TableView(Context context, int lineCount, int row, int[] rowWeight) {
		super(context);
		// A zero or negative count throws before any view is built.
		if (lineCount <= 0 || row <= 0)
			throw new IllegalArgumentException(String.format(
					"line or row must not be 0,but current line=%d ;current row=%d", lineCount, row));
		mLeftMargin = Utils.dip2px(context, MARGIN_LEFT_DP);
		mRightMargin = Utils.dip2px(context, MARGIN_RIGHT_DP);
		mBottomMargin = Utils.dip2px(context, MARGIN_BOTTOM_DP);
		mSeparatorHeight = Utils.dip2px(context, SEPARATOR_VIEW_HEIGHT);
		mLineHeight = Utils.dip2px(context, HEIGHT_LINE);
		mTextViewLeftPadding = Utils.dip2px(context, PADDING_LEFT_TEXTVIEW);
		mRowWeight = rowWeight;
		initTable(context, lineCount, row);
	}

	/**
	 * Leaves the cell map empty, so getTableItem throws NullPointerException for any line.
	 */
	public TableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initTable(Context context, int lineCount, int row) {
		this.setOrientation(VERTICAL);
		for (int i = 0; i < lineCount; i++) {
			LinearLayout lineContainer = new LinearLayout(context);
			lineContainer.setOrientation(LinearLayout.HORIZONTAL);
			lineContainer.setGravity(Gravity.CENTER_VERTICAL);
			this.addView(lineContainer);
			LayoutParams lineContainerLayoutParams = (LayoutParams) lineContainer.getLayoutParams();
			lineContainerLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lineContainerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lineContainer.setLayoutParams(lineContainerLayoutParams);
			if (i == 0)
				//头部线加背景
				lineContainer.setBackgroundResource(R.drawable.bg_title_bar_table_view);
			ArrayList<TextView> rows = new ArrayList<>();
			for (int j = 0; j < row; j++) {
				//不是第一列就加分割线
				if ((j > 0) && (j < row)) {
					addTableRowSeparator(context, lineContainer);
				}
				TextView rowTv = new TextView(context);
				rowTv.setPadding(mTextViewLeftPadding, 0, 0, 0);
				rowTv.setGravity(Gravity.CENTER_VERTICAL);
				LayoutParams params;
				if (mRowWeight == null) {
					// Width 0 with a weight shares the width left after the dividers: weights
					// {2,1,1} give the first column half and the others a quarter each.
					params = new LayoutParams(0, mLineHeight, 1);
				} else {
					// rowWeight needs at least row entries, or this indexing throws
					// ArrayIndexOutOfBoundsException.
					params = new LayoutParams(0, mLineHeight, mRowWeight[j]);
				}

				if (i == 0) {
					rowTv.setBackgroundResource(android.R.color.transparent);
					//头行默认14sp
					rowTv.setTextSize(TEXT_SIZE_DEFAULT);
					rowTv.setTextColor(Color.WHITE);
				} else {
					rowTv.setTextColor(context.getResources().getColor(R.color.color_devicepage_table_content_text));
					rowTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				}
				lineContainer.addView(rowTv, params);
				rows.add(rowTv);
			}
			// Keys rise from 0 to lineCount - 1, so each list is appended at the end of the map.
			mTableItems.append(i,rows);
		}

	}

	/**
	 * 添加竖线分割线
	 */
	private void addTableRowSeparator(final Context context, final LinearLayout parentView) {
		// Vertical divider one line high and mSeparatorHeight wide.
		View view = new View(context);
		view.setBackgroundResource(R.color.color_devicelistpage_separator);
		parentView.addView(view);
		LayoutParams viewParams = (LayoutParams) view.getLayoutParams();
		viewParams.height = mLineHeight;
		viewParams.width = mSeparatorHeight;
	}

	/**
	 * Horizontal full-width divider inset by the side margins; only when top is false does it also
	 * get the bottom margin.
	 */
	private void addTableLineSeparator(final Context context, final LinearLayout parentView, boolean top) {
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
	}
}
