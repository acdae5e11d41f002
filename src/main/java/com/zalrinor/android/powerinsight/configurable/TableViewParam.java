/*
 * Holds the settings for a table view as a three-level tree. TableViewParam keeps a list of
 * TableLineParam and an optional int array of row weights; each TableLineParam keeps an index and
 * a list of TableRowParam; each TableRowParam keeps a title, a param id and a flag for showing the
 * unit. All three are Parcelable. A parent writes its child list with writeList, which calls each
 * child's writeToParcel, and reads it back through readArrayList with the child's class loader.
 * getViewType returns TYPE_VIEW 0.
 */
package com.zalrinor.android.powerinsight.configurable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class describes all the parameters that are used to construct a
 * TableView.
 */

public class TableViewParam extends ViewParam implements Parcelable {
	public static final int TYPE_VIEW = 0;
	private ArrayList<TableLineParam> mTableLineParams;
	private int[] mRowWeight;

	/**
	 * Builds a table with no row weights, so mRowWeight stays null.
	 */
	public TableViewParam(ArrayList<TableLineParam> tableLineParams) {
		this(tableLineParams, null);
	}

	public TableViewParam(ArrayList<TableLineParam> tableLineParams,
			int[] rowWeight) {
		this.mTableLineParams = tableLineParams;
		this.mRowWeight = rowWeight;
	}

	public ArrayList<TableLineParam> getTableLines() {
		return mTableLineParams;
	}

	public void setTableLines(ArrayList<TableLineParam> tableLines) {
		this.mTableLineParams = tableLines;
	}

	public int[] getRowWeight() {
		return mRowWeight;
	}

	public void setRowWeight(int[] rowWeight) {
		this.mRowWeight = rowWeight;
	}

	@Override
	public String toString() {
		return "TableViewParam [mTableLineParams=" + mTableLineParams
				+ ", mRowWeight=" + Arrays.toString(mRowWeight) + "]";
	}

	/**
	 * Reads the lines first, then the extra length that writeToParcel put ahead of the weight
	 * array, which tells whether that array was null.
	 */
	private TableViewParam(Parcel source) {
		mTableLineParams = source.readArrayList(TableLineParam.class
				.getClassLoader());
		int rowWeightSize = source.readInt();
		// A null array was written as -1 followed by writeIntArray's own -1 for null. The second
		// -1 is read and dropped to keep the Parcel position in step with what follows.
		if (rowWeightSize < 0) {
			source.readInt();
			mRowWeight = null;
		} else {
			// Otherwise the array is sized from the extra length, and readIntArray then reads its
			// own length prefix and the values; the two lengths must match. For weights {1, 2} the
			// Parcel holds 2, 2, 1, 2.
			mRowWeight = new int[rowWeightSize];
			source.readIntArray(mRowWeight);
		}
	}

	public static final Creator<TableViewParam> CREATOR = new Creator<TableViewParam>() {

		@Override
		public TableViewParam createFromParcel(Parcel source) {
			return new TableViewParam(source);
		}

		@Override
		public TableViewParam[] newArray(int size) {
			return new TableViewParam[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(mTableLineParams);
		// This extra length lets the reader size the array before calling readIntArray. An empty
		// array writes 0 then 0 and reads back as an empty array, not null.
		dest.writeInt(mRowWeight == null ? -1 : mRowWeight.length);
		dest.writeIntArray(mRowWeight);
	}

	@Override
	public int getViewType() {
		return TYPE_VIEW;
	}

	public static class TableLineParam implements Parcelable {
		private int mLineIndex;
		private ArrayList<TableRowParam> mTableRows;

		public TableLineParam(int lineIndex, ArrayList<TableRowParam> tableRows) {
			super();
			this.mLineIndex = lineIndex;
			this.mTableRows = tableRows;
		}

		public int getLineIndex() {
			return mLineIndex;
		}

		public void setLineIndex(int lineIndex) {
			this.mLineIndex = lineIndex;
		}

		public ArrayList<TableRowParam> getTableRows() {
			return mTableRows;
		}

		public void setTableRows(ArrayList<TableRowParam> tableRows) {
			this.mTableRows = tableRows;
		}

		@Override
		public String toString() {
			return "TableLineParam [mLineIndex=" + mLineIndex + ", mTableRows="
					+ mTableRows + "]";
		}

		/**
		 * Index first, then the row list, matching writeToParcel.
		 */
		private TableLineParam(Parcel in) {
			mLineIndex = in.readInt();
			mTableRows = in.readArrayList(TableRowParam.class.getClassLoader());
		}

		/**
		 * Parcel finds this public static field by name when readArrayList rebuilds the lines.
		 */
		public static final Creator<TableLineParam> CREATOR = new Creator<TableViewParam.TableLineParam>() {

			@Override
			public TableLineParam createFromParcel(Parcel source) {
				return new TableLineParam(source);
			}

			@Override
			public TableLineParam[] newArray(int size) {
				return new TableLineParam[size];
			}

		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mLineIndex);
			dest.writeList(mTableRows);
		}
	}

	public static class TableRowParam implements Parcelable {
		private String mRowTitle;
		private String mRowParamId;
		/**
		 * No setter exists, so this flag changes only through construction or Parcel restore.
		 */
		private boolean mShowUnit;

		public TableRowParam(String rowTitle, String rowParamId, boolean showUnit) {
			mRowTitle = rowTitle;
			mRowParamId = rowParamId;
			mShowUnit = showUnit;
		}

		public String getRowTitle() {
			return mRowTitle;
		}

		public void setRowTitle(String rowTitle) {
			this.mRowTitle = rowTitle;
		}

		public String getRowParamId() {
			return mRowParamId;
		}

		public void setRowParamId(String rowParamId) {
			this.mRowParamId = rowParamId;
		}

		public boolean isShowUnit() {
			return mShowUnit;
		}

		@Override
		public String toString() {
			return "TableRowParam [mRowTitle=" + mRowTitle + ", mRowParamId="
					+ mRowParamId + ", mShowUnit=" + mShowUnit + "]";
		}

		/**
		 * Reads back the two-string array and then the one-boolean array, in the order
		 * writeToParcel wrote them. Each array must be allocated at its written length, 2 and 1.
		 */
		private TableRowParam(Parcel source) {
			String[] stringArray = new String[2];
			source.readStringArray(stringArray);
			mRowTitle = stringArray[0];
			mRowParamId = stringArray[1];
			boolean[] booleanArray = new boolean[1];
			source.readBooleanArray(booleanArray);
			mShowUnit = booleanArray[0];
		}

		public static final Creator<TableRowParam> CREATOR = new Creator<TableViewParam.TableRowParam>() {

			@Override
			public TableRowParam createFromParcel(Parcel source) {
				return new TableRowParam(source);
			}

			@Override
			public TableRowParam[] newArray(int size) {
				return new TableRowParam[size];
			}

		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The title goes at index 0 and the param id at index 1; the Parcel constructor reads
			// them back by those positions.
			dest.writeStringArray(new String[] { mRowTitle, mRowParamId });
			dest.writeBooleanArray(new boolean[] { mShowUnit });
		}
	}

}
