/*
 * Carries a parameter id and two optional short arrays across a Parcel by flattening them into one
 * comma-separated string, which the private Parcel constructor splits back apart. CREATOR is how
 * Android rebuilds instances, and it delegates to that constructor, so writeToParcel and the
 * constructor must agree on the format: id, first array, second array, with elements joined by '#'
 * and a missing array written as the literal null.
 */
package com.zalrinor.android.powerinsight;

import android.os.Parcel;
import android.os.Parcelable;

public class ParamNewValueParcelable implements Parcelable {
	private String mParamId;
	private short[] mParamNewValue;
	private short[] mCorrectionTargetParamNewValue;
	
	public ParamNewValueParcelable(String paramId, short[] paramNewValue, short[] correctionTargetParamNewValue) {
		mParamId = paramId;
		mParamNewValue = paramNewValue;
		mCorrectionTargetParamNewValue = correctionTargetParamNewValue;
	}
	
	public String getParamId() {
		return mParamId;
	}
	
	public short[] getParamNewValue() {
		return mParamNewValue;
	}

	public short[] getCorrectionTargetParamNewValue() {
		return mCorrectionTargetParamNewValue;
	}

    public static final Parcelable.Creator<ParamNewValueParcelable> CREATOR = new Parcelable.Creator<ParamNewValueParcelable>() {
        @Override
		public ParamNewValueParcelable createFromParcel(Parcel in) {
            return new ParamNewValueParcelable(in);
        }

        @Override
		public ParamNewValueParcelable[] newArray(int size) {
            return new ParamNewValueParcelable[size];
        }
    };
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// For id "p1", values {3,-5} and a null correction array, the string built is
		// "p1,3#-5,null"; an empty array leaves an empty segment instead, as in "p1,,null".
		StringBuilder sb=new StringBuilder();
		sb.append(mParamId);
		if (mParamNewValue == null)
			sb.append(",null");
		else {
			sb.append(",");
			boolean isFirstShort=true;
			for (short sht : mParamNewValue) {
				if (isFirstShort)
					isFirstShort=false;
				else
					sb.append("#");
				sb.append(Short.toString(sht));
			}
		}
		if (mCorrectionTargetParamNewValue == null)
			sb.append(",null");
		else {
			sb.append(",");
			boolean isFirstShort=true;
			for (short sht : mCorrectionTargetParamNewValue) {
				if (isFirstShort)
					isFirstShort=false;
				else
					sb.append("#");
				sb.append(Short.toString(sht));
			}
		}
		// Written as a one-element array, which the reading constructor matches by allocating
		// exactly one slot before readStringArray.
		out.writeStringArray (new String[] {sb.toString()});
	}

    private ParamNewValueParcelable(Parcel in) {
    	String[] strArray = new String[1];
    	in.readStringArray(strArray);

    	// The -1 limit keeps trailing empty segments, so "p1,3," still yields three parts and the
    	// empty last one decodes to a zero-length array rather than going missing.
    	String[] strParts=strArray[0].split(",", -1);
    	mParamId=strParts[0];
    	if (!"null".equalsIgnoreCase(strParts[1])) {
	    	// An empty segment is tested separately because splitting "" yields one empty token,
	    	// which parseShort cannot read.
	    	String[] strShorts=strParts[1].length() == 0 ? new String[0] : strParts[1].split("#");
	    	short[] shorts=new short[strShorts.length];
	    	for(int i=0; i<strShorts.length; ++i) {
	    		shorts[i]=Short.parseShort(strShorts[i]);
	    	}
	    	mParamNewValue=shorts;
    	} else {
    		mParamNewValue=null;
    	}
    	if (!"null".equalsIgnoreCase(strParts[2])) {
	    	String[] strShorts=strParts[2].length() == 0 ? new String[0] : strParts[2].split("#");
	    	short[] shorts=new short[strShorts.length];
	    	for(int i=0; i<strShorts.length; ++i) {
	    		shorts[i]=Short.parseShort(strShorts[i]);
	    	}
	    	mCorrectionTargetParamNewValue=shorts;
    	} else {
    		mCorrectionTargetParamNewValue=null;
    	}
    }

}
