/*
 * Holds the settings for an info view, an item name and an item param id, and parcels them as two
 * strings. getViewType returns TYPE_VIEW 2, and the Parcel constructor reads the strings in the
 * order writeToParcel writes them.
 */
package com.zalrinor.android.powerinsight.configurable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class describes all the parameters that are used to construct an
 * InfoView.
 */

public class InfoViewParam extends ViewParam implements Parcelable {
	public static final int TYPE_VIEW = 2;
	private String mItemName;
	private String mItemParamId;

	public InfoViewParam(String itemName, String itemParamId) {
		mItemName = itemName;
		mItemParamId = itemParamId;
	}

	public String getItemName() {
		return mItemName;
	}

	public void setItemName(String itemName) {
		this.mItemName = itemName;
	}

	public String getItemParamId() {
		return mItemParamId;
	}

	public void setItemParamId(String itemParamId) {
		this.mItemParamId = itemParamId;
	}

	@Override
	public int getViewType() {
		return TYPE_VIEW;
	}

	/**
	 * Name first, then id, matching writeToParcel; a null string written there reads back as null.
	 */
	private InfoViewParam(Parcel in) {
		mItemName = in.readString();
		mItemParamId = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mItemName);
		dest.writeString(mItemParamId);
	}

	/**
	 * Parcel looks up this public static field by name to rebuild an InfoViewParam.
	 */
	public static final Creator<InfoViewParam> CREATOR = new Creator<InfoViewParam>() {

		@Override
		public InfoViewParam createFromParcel(Parcel source) {
			return new InfoViewParam(source);
		}

		@Override
		public InfoViewParam[] newArray(int size) {
			return new InfoViewParam[size];
		}

	};

}
