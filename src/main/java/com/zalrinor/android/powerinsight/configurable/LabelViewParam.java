/*
 * Holds the settings for a label view: a title, a unit name and a param id. It is Parcelable,
 * writing the three strings in that order and reading them back in the same order. getViewType
 * reports TYPE_VIEW 3.
 */
package com.zalrinor.android.powerinsight.configurable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class describes all the parameters that are used to construct a
 * LabelView.
 */

public class LabelViewParam extends ViewParam implements Parcelable {
	/**
	 * Returned by getViewType; the other view params use 0, 1, 2 and 4.
	 */
	public static final int TYPE_VIEW = 3;
	private String mTitle;
	private String mUnitName;

	private String mParamId;

	public LabelViewParam(String title, String unitName, String paramId) {
		super();
		this.mTitle = title;
		this.mUnitName = unitName;

		this.mParamId = paramId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getUnitName() {
		return mUnitName;
	}

	public void setUnitName(String unitName) {
		this.mUnitName = unitName;
	}

	public String getmParamId() {
		return mParamId;
	}

	public void setmParamId(String mParamId) {
		this.mParamId = mParamId;
	}

	@Override
	public String toString() {
		return "LabelViewParam [mTitle=" + mTitle + ", mUnitName=" + mUnitName
				+ ", mParamId=" + mParamId + "]";
	}

	@Override
	public int getViewType() {
		return TYPE_VIEW;
	}

	/**
	 * The order title, unit name, param id must match writeToParcel. All three are strings, so a
	 * mismatch would not fail; it would silently swap values.
	 */
	private LabelViewParam(Parcel in) {
		mTitle = in.readString();
		mUnitName = in.readString();

		mParamId = in.readString();
	}

	/**
	 * Parcel finds this public static field by name to rebuild a LabelViewParam.
	 */
	public static final Creator<LabelViewParam> CREATOR = new Creator<LabelViewParam>() {

		@Override
		public LabelViewParam createFromParcel(Parcel source) {
			return new LabelViewParam(source);
		}

		@Override
		public LabelViewParam[] newArray(int size) {
			return new LabelViewParam[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTitle);
		dest.writeString(mUnitName);

		dest.writeString(mParamId);
	}

}
