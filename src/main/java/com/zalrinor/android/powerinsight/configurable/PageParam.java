/*
 * Holds the settings for one page: a title, a mode, a param id and an ordered list of ViewParam
 * objects for the views on it. The MODE_ constants name info, alarm and mixed pages, though the
 * constructor and setMode take any string. The page is Parcelable; its list is written with
 * writeList, so each element must itself be Parcelable, which the Bar, Curve, Info, Label and
 * Table params are.
 */
package com.zalrinor.android.powerinsight.configurable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * This Param describe all the parameters that is used to construct a PageView.
 *
 */

public class PageParam implements Parcelable {
	
	public static final String MODE_INFO = "info";
	public static final String MODE_ALARM = "alarm";
	public static final String MODE_MIXED = "mixed";
	private String mPageTitle;
	private String mPageMode;
	private String mParamId;
	private ArrayList<ViewParam> mViewParams;
	 
	public PageParam(String pageTitle, String mode, String paramId, ArrayList<ViewParam> viewParams) {
		this.mPageTitle = pageTitle;
		this.mPageMode = mode;
		this.mParamId = paramId;
		this.mViewParams = viewParams;
	}
	public String getPageTitle() {
		return mPageTitle;
	}
	public void setPageTitle(String pageTitle) {
		this.mPageTitle = pageTitle;
	}
	
	public String getMode() {
		return mPageMode;
	}
	
	public void setMode(String mode) {
		this.mPageMode = mode;
	}
	
	public String getParamId() {
		return mParamId;
	}
	
	public void setParamId(String paramId) {
		this.mParamId = paramId;
	}
	
	/**
	 * Returns the list itself, not a copy.
	 */
	public ArrayList<ViewParam> getViewParams() {
		return mViewParams;
	}
	
	public void setViewParams(ArrayList<ViewParam> viewParams) {
		this.mViewParams = viewParams;
	}

	@Override
	public String toString() {
		return "PageParam [mPageTitle=" + mPageTitle + ", mPageMode=" + mPageMode + ", mParamId=" + mParamId
				+ ", mViewParams=" + mViewParams + "]";
	}
	
	private PageParam(Parcel in){
		mPageTitle = in.readString();
		mPageMode = in.readString();
		mParamId = in.readString();
		// PageParam's class loader is passed to resolve each element's class, and each element is
		// rebuilt by its own CREATOR. The read order matches writeToParcel.
		mViewParams = in.readArrayList(PageParam.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPageTitle);
		dest.writeString(mPageMode);
		dest.writeString(mParamId);
		dest.writeList(mViewParams);
	}

	public static final Creator<PageParam> CREATOR = 
    		new Creator<PageParam>() {

			@Override
			public PageParam createFromParcel(Parcel source) {
				return new PageParam(source);
			}

			@Override
			public PageParam[] newArray(int size) {
				return new PageParam[size];
			}
    	
    };
}
