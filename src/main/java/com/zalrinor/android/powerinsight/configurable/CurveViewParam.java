/*
 * Holds the settings for a curve view: a title, a param id, a fixed maximum and a string param for
 * the maximum. It is Parcelable, and writeToParcel and the Parcel constructor share one field
 * order: title, param id, maximum as an int, then max param. getViewType returns TYPE_VIEW 4.
 */
package com.zalrinor.android.powerinsight.configurable;

import android.os.Parcel;
import android.os.Parcelable;

public class CurveViewParam extends ViewParam implements Parcelable {

	public static final int TYPE_VIEW = 4;
	private String mTitle;
	private String mParamId;
	/**
	 * Fixed maximum: -1 after construction with null, and never null after a Parcel round trip,
	 * though setMaxValue accepts null.
	 */
	private Integer mMaxValue;
	private String mMaxIdParam;

	public CurveViewParam(String title, String paramId, Integer maxValue,
			String maxValueInfoIdParam) {
		super();
		this.mTitle = title;
		this.mParamId = paramId;
		this.mMaxValue = maxValue;
		// -1 stands for a missing fixed maximum
		if (maxValue == null)
			mMaxValue = -1;
		this.mMaxIdParam = maxValueInfoIdParam;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getParamId() {
		return mParamId;
	}

	public void setParamId(String paramId) {
		this.mParamId = paramId;
	}

	public Integer getMaxValue() {
		return mMaxValue;
	}

	public void setMaxValue(Integer maxValue) {
		this.mMaxValue = maxValue;
	}

	public String getMaxIdParam() {
		return mMaxIdParam;
	}

	public void setMaxIdParam(String maxValueInfoIdParam) {
		this.mMaxIdParam = maxValueInfoIdParam;
	}

	@Override
	public String toString() {
		return "CurveViewParam [mTitle=" + mTitle + ", mParamId=" + mParamId
				+ ", mMaxValue=" + mMaxValue + ", mMaxIdParam=" + mMaxIdParam
				+ "]";
	}

	@Override
	public int getViewType() {
		return TYPE_VIEW;
	}

	/**
	 * Must read in the same order writeToParcel writes. Swapping the first two reads would
	 * silently exchange title and param id, because both are plain strings.
	 */
	private CurveViewParam(Parcel in) {
		mTitle = in.readString();
		mParamId = in.readString();
		mMaxValue = in.readInt();
		mMaxIdParam = in.readString();
	}

	/**
	 * Parcel finds this public static field by name to rebuild objects.
	 */
	public static final Creator<CurveViewParam> CREATOR = new Creator<CurveViewParam>() {

		@Override
		public CurveViewParam createFromParcel(Parcel source) {
			return new CurveViewParam(source);
		}

		@Override
		public CurveViewParam[] newArray(int size) {
			return new CurveViewParam [size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTitle);
		dest.writeString(mParamId);
		// This unboxes mMaxValue. The constructor replaces a null argument with -1, so objects
		// built through it have a value here; a null set later is written as -1 as well.
		dest.writeInt(mMaxValue == null ? -1 : mMaxValue);
		dest.writeString(mMaxIdParam);
	}
}
