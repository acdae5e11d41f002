/*
 * Holds the settings for a bar view: an item title and a bar title, an upper and a lower limit
 * each given as a fixed integer plus a string param, and a list of BarParam entries, each a title
 * and an id. Both classes are Parcelable so the settings can travel in a Parcel. Each
 * writeToParcel writes fields in exactly the order its Parcel constructor reads them, and the
 * nested list is rebuilt through BarParam.CREATOR. getViewType reports TYPE_VIEW 1 so code holding
 * a plain ViewParam can tell this subtype apart.
 */
package com.zalrinor.android.powerinsight.configurable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * This class describes all the parameters that are used to construct a BarView.
 */

public class BarViewParam extends ViewParam implements Parcelable{
	/**
	 * Value returned by getViewType; the other view params use 0, 2, 3 and 4.
	 */
	public static final int TYPE_VIEW = 1;
	private String mItemTitle;
	private String mBarTitle;
	private String mMaxValueParam;
	/**
	 * Fixed upper limit. The constructor stores -1 instead of null, but setMaxValue can still put
	 * null here.
	 */
	private Integer mMaxValue;
	private String mMinValueParam;
	private Integer mMinValue;
	private ArrayList<BarParam> mBarParams;
	/**
	 * Each fixed limit is paired with a param string, and a null limit becomes -1. For example,
	 * maxValue null with minValue 0 gives mMaxValue -1 and mMinValue 0.
	 */
	public BarViewParam(String itemTitle, String barTitle, Integer maxValue,
			String maxValueDeviceParam, Integer minValue,
			String minValueDeviceparam, ArrayList<BarParam> barParams) {
		mItemTitle = itemTitle;
		mBarTitle = barTitle;
		mMaxValue = maxValue;
		mMinValue = minValue;
		// -1 stands for a missing fixed limit
		if(maxValue == null) mMaxValue = -1;
		if(minValue == null) mMinValue = -1;
		mMinValueParam = minValueDeviceparam;
		mMaxValueParam = maxValueDeviceParam;
		mBarParams = barParams;
	}
	public String getItemTitle() {
		return mItemTitle;
	}
	public void setItemTitle(String itemTitle) {
		this.mItemTitle = itemTitle;
	}
	public String getBarTitle() {
		return mBarTitle;
	}
	public void setBarTitle(String barTitle) {
		this.mBarTitle = barTitle;
	}
	public Integer getMaxValue() {
		return mMaxValue;
	}
	public void setMaxValue(Integer maxValue) {
		this.mMaxValue = maxValue;
	}
	
	public String getMaxValueParam() {
		return mMaxValueParam;
	}
	public void setMaxValueParam(String maxValueParam) {
		this.mMaxValueParam = maxValueParam;
	}
	public Integer getMinValue() {
		return mMinValue;
	}
	public void setMinValue(Integer minValue) {
		this.mMinValue = minValue;
	}
	public String getMinValueParam() {
		return mMinValueParam;
	}
	public void setMinValueParam(String minValueParam) {
		this.mMinValueParam = minValueParam;
	}
	/**
	 * Returns the list itself, not a copy, so a caller's changes show up in this object and in
	 * what writeToParcel writes.
	 */
	public ArrayList<BarParam> getBarParams() {
		return mBarParams;
	}
	public void setBarParams(ArrayList<BarParam> barParams) {
		this.mBarParams = barParams;
	}
	@Override
	public String toString() {
		return "BarViewParam [mItemTitle=" + mItemTitle + ", mBarTitle="
				+ mBarTitle + ", mMaxValue=" + mMaxValue + ", mMaxValueParam="
				+ mMaxValueParam + ", mMinValue=" + mMinValue
				+ ", mMinValueParam=" + mMinValueParam + ", mBarParams="
				+ mBarParams + "]";
	}
	/**
	 * Reads fields in the order writeToParcel wrote them. The ints come back boxed, so after a
	 * round trip the limits are never null; they are -1 where null was written.
	 */
	private BarViewParam(Parcel in) {
		mItemTitle = in.readString();
		mBarTitle = in.readString();
		mMaxValue = in.readInt();
		mMaxValueParam = in.readString();
		mMinValue = in.readInt();
		mMinValueParam = in.readString();
		// BarParam's class loader resolves each element's class so BarParam.CREATOR can rebuild
		// it; a list written as null reads back as null.
		mBarParams = in.readArrayList(BarParam.class.getClassLoader());
	}
	/**
	 * Parcel looks up this public static field by name to rebuild a BarViewParam.
	 */
	public static final Creator<BarViewParam> CREATOR =
			new Creator<BarViewParam>(){

		@Override
		public BarViewParam createFromParcel(Parcel source) {
			return new BarViewParam(source);
		}

		@Override
		public BarViewParam[] newArray(int size) {
			return new BarViewParam[size];
		}
		
	};
	/**
	 * Returns 0 because no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mItemTitle);
		dest.writeString(mBarTitle);
		// writeInt unboxes the Integer. The constructor's -1 substitution gives it a value for
		// objects built through it; a null set later is written as -1 as well.
		dest.writeInt(mMaxValue == null ? -1 : mMaxValue);
		dest.writeString(mMaxValueParam);
		dest.writeInt(mMinValue == null ? -1 : mMinValue);
		dest.writeString(mMinValueParam);
		// writeList writes each BarParam through its own writeToParcel, so every element must stay
		// Parcelable.
		dest.writeList(mBarParams);
	}
	@Override
	public int getViewType() {
		return TYPE_VIEW;
	}
	
	/**
	 * One bar: a title and a string id, parceled as two strings in that order.
	 */
	public static class BarParam implements Parcelable{
		private String mTitle;
		private String mBarParamId;
		public BarParam(String title, String barParamId){
			mTitle = title;
			mBarParamId = barParamId;
		}
		public String getTitle() {
			return mTitle;
		}
		public void setTitle(String title) {
			this.mTitle = title;
		}
		public String getBarParamId() {
			return mBarParamId;
		}
		public void setBarParamId(String barParamId) {
			this.mBarParamId = barParamId;
		}
		@Override
		public String toString() {
			return "BarParam [mTitle=" + mTitle + ", mBarParamId=" + mBarParamId
					+ "]";
		}
		private BarParam(Parcel in){
			mTitle = in.readString();
			mBarParamId = in.readString();
			
		}
		public static final Creator<BarParam> CREATOR =
				new Creator<BarViewParam.BarParam>(){

					@Override
					public BarParam createFromParcel(Parcel source) {
						return new BarParam(source);
					}

					@Override
					public BarParam[] newArray(int size) {
						return new BarParam[size];
					}
					
		};
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mTitle);
			dest.writeString(mBarParamId);
		}
		
	}
	
}
