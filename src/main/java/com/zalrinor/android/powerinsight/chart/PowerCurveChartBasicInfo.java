/*
 * Carries a power curve chart's settings across Android Parcel boundaries. These are the first Y
 * axis range and tick values, plus the format and message strings for axis labels, empty-data text
 * and tips. writeToParcel and the private Parcel constructor must handle the fields in exactly the
 * same order, because a Parcel gives values back only by position. Adding, removing or reordering
 * a field in one of them without the other shifts every later value.
 */
package com.zalrinor.android.powerinsight.chart;

import android.os.Parcel;
import android.os.Parcelable;

public class PowerCurveChartBasicInfo  implements Parcelable {
	
	public  float mY1MaxValue;
	public float mY1MinValue;
	public float[]  mY1Ticks = new float[2];
	public String mY1TickTextFormatStr;    
    public String mXFirstTickFormatStr;
    public String mXTickFormatStr;
    public String mNoDataTipMsg;
    
    public String mTipMsgMaxValueStr;
    public String mTipMsgCurValueStr;
    public String mTipTimeFormatStr;
    public String mTipValueFormatStr;
    
	
	public PowerCurveChartBasicInfo(){
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(mY1MaxValue);
        dest.writeFloat(mY1MinValue);
        dest.writeFloatArray(mY1Ticks);
        dest.writeString(mY1TickTextFormatStr);
        dest.writeString(mXFirstTickFormatStr);
        dest.writeString(mXTickFormatStr);
        dest.writeString(mNoDataTipMsg);
        dest.writeString(mTipMsgMaxValueStr);
        dest.writeString(mTipMsgCurValueStr);
        dest.writeString(mTipTimeFormatStr);
        dest.writeString(mTipValueFormatStr);
	}
	
	private PowerCurveChartBasicInfo(Parcel in) {
		 mY1MaxValue = in.readFloat();
	     mY1MinValue = in.readFloat();
	     // Reads into the array allocated at field initialisation rather than creating a new one.
	     // The array that was written must therefore have the same length as this one, two by
	     // default, or the read fails.
	     in.readFloatArray(mY1Ticks);
	     mY1TickTextFormatStr = in.readString();
	     mXFirstTickFormatStr = in.readString();
	     mXTickFormatStr = in.readString();
	     mNoDataTipMsg = in.readString();
	     mTipMsgMaxValueStr = in.readString();
	     mTipMsgCurValueStr = in.readString();
	     mTipTimeFormatStr = in.readString();
	     mTipValueFormatStr = in.readString();
	}

	
	public static final Parcelable.Creator<PowerCurveChartBasicInfo> CREATOR = new Parcelable.Creator<PowerCurveChartBasicInfo>() {
		
		@Override
		public PowerCurveChartBasicInfo createFromParcel(Parcel in) {
			return new PowerCurveChartBasicInfo(in);
		}
		
		@Override
		public PowerCurveChartBasicInfo[] newArray(int size) {
			return new PowerCurveChartBasicInfo[size];
		}
	};
	
	
}
