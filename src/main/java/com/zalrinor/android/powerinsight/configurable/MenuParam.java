/*
 * Holds one menu entry: a title resource name, a mode, a function id and a param id, fixed at
 * construction since no setters exist. The six MODE_ strings name the known modes, but the
 * constructor accepts any string. The entry is parceled as one string array of four, and the
 * Parcel constructor unpacks it by position.
 */
package com.zalrinor.android.powerinsight.configurable;

import android.os.Parcel;
import android.os.Parcelable;

/** 
 * This class describes all the parameters that are used to construct a
 * menu entry.
 */

public class MenuParam implements Parcelable{
	
	public static final String MODE_DATA = "data";
	public static final String MODE_ENERGY = "energy";
	public static final String MODE_EXPORT = "export";
	public static final String MODE_COMMAND = "command";
	public static final String MODE_SET = "set";
	public static final String MODE_SHARE = "share";
	
	private String titleResName;
	private String mode;
	private String funcId;
	private String paramId;
	
	public String getTitleResName() {
		return titleResName;
	}
	public String getMode() {
		return mode;
	}
	
	public String getFuncId() {
		return funcId;
	}
	
	public String getParamId() {
		return paramId;
	}

	public MenuParam(String titleResName, String mode, String funcId, String paramId) {
		super();
		this.titleResName = titleResName;
		this.mode = mode;
		this.funcId = funcId;
		this.paramId = paramId;
	}

	@Override
	public String toString() {
		return "MenuParam [titleResName=" + titleResName + ", mode=" + mode
				+ ", funcId=" + funcId + ", paramId=" + paramId + "]";
	}
	
	private MenuParam(Parcel source){
		// readStringArray needs an array of the written length, 4 here, and fills it by index: 0
		// title, 1 mode, 2 func id, 3 param id, the order used in writeToParcel.
		String[] vals = new String[4];
		source.readStringArray(vals);
		titleResName = vals[0];
		mode = vals[1];
		funcId = vals[2];
		paramId = vals[3];
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Adding a field means growing both this array and the one in the Parcel constructor, with
		// matching positions.
		dest.writeStringArray(new String[]{titleResName, mode, funcId, paramId});
	}
	
	 
	public static final Creator<MenuParam> CREATOR = 
    		new Creator<MenuParam>() {
	
		@Override
		public MenuParam createFromParcel(Parcel source) {
			return new MenuParam(source);
		}
	
		@Override
		public MenuParam[] newArray(int size) {
			return new MenuParam[size];
		}
    	
    };

}
