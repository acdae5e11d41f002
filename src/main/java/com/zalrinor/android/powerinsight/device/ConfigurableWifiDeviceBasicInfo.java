/*
 * Extends the device description with a security type and an SSID, both settable after
 * construction, and gives it its own Parcel layout and CREATOR. The layout keeps the parent's
 * order but writes eleven strings, with security and SSID appended after the nine base entries,
 * then the map and the label, page and menu lists. Rebuilding goes through the parent's
 * no-argument constructor, and every inherited field is then filled from the Parcel here.
 */
package com.zalrinor.android.powerinsight.device;

import android.os.Parcel;

import com.zalrinor.android.powerinsight.configurable.LabelViewParam;
import com.zalrinor.android.powerinsight.configurable.MenuParam;
import com.zalrinor.android.powerinsight.configurable.PageParam;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfigurableWifiDeviceBasicInfo extends ConfigurableDeviceBasicInfo{
	//加密方式
	private String mSecurity;
	//热点名称
	private String mSSID;
	
	/**
	 * Unlike the parent, security and SSID come before the collection arguments; everything except
	 * those two is passed up unchanged.
	 */
	public ConfigurableWifiDeviceBasicInfo(String deviceAddress, String model, String serialNumber, String location,
			int currentStatus, int remoteRssi, String softVersion, String devicePhotoResName,
			String deviceConfigFileName,String security ,String ssid,
			ArrayList<LabelViewParam> labelViewParams, ArrayList<PageParam> pageParams,
			HashMap<String, String> baseParamNameIdMap,  ArrayList<MenuParam> menuParams) {
		super(deviceAddress, model, serialNumber, location, currentStatus, remoteRssi, softVersion,
				devicePhotoResName, deviceConfigFileName, labelViewParams, pageParams,
				baseParamNameIdMap, menuParams);
		this.mSecurity = security;
		this.mSSID = ssid;
		
	}
	
	
	
	public String getSecurity() {
		return mSecurity;
	}



	public void setSecurity(String security) {
		this.mSecurity = security;
	}



	public String getSSID() {
		return mSSID;
	}



	public void setSSID(String ssid) {
		this.mSSID = ssid;
	}



	/***************** Parcelable接口方法************************************/


	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Entries 0 to 8 match the parent's order and security and SSID take indexes 9 and 10, so a
	 * reader must expect eleven entries, not nine.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		
		
		//写入基本字符串属性
		dest.writeStringArray(new String[]{
				mDeviceAddress, mModel, mSerialNumber, mLoaction, String.valueOf(mCurrentStatus), String.valueOf(mRemoteRssi),
				mSoftVersion, mDevicePhotoResName, mDeviceConfigFileName, mSecurity, mSSID});
		
		//写入基本数据
		dest.writeMap(mBaseParamNameIdMap);
		
		
		//写入标签参数数组
		dest.writeList(mLabelViewParams);
		
		//写入页参数数组
		dest.writeList(mPageParams);
		
		//写入MENU参数数组
		dest.writeList(mMenuParams);
	}
	
	
	private ConfigurableWifiDeviceBasicInfo(Parcel source){
		// The parent's Parcel constructor is private and reads only nine strings, so the empty
		// constructor is used and every field is set here.
		super();
		//读出基本字符串属性
		String[] strArray = new String[11];
		// The 11 must equal the length written in writeToParcel, or Parcel.readStringArray throws.
		source.readStringArray(strArray);
		mDeviceAddress = strArray[0];
		mModel = strArray[1];
		mSerialNumber = strArray[2];
		mLoaction = strArray[3];
		mCurrentStatus = Integer.parseInt(strArray[4]);
		mRemoteRssi = Integer.parseInt(strArray[5]);
		mSoftVersion = strArray[6];
		mDevicePhotoResName = strArray[7];
		mDeviceConfigFileName = strArray[8];
		mSecurity = strArray[9];
		mSSID = strArray[10];

		
		//读出Map
		mBaseParamNameIdMap = new HashMap<String, String>();
		// The remaining reads follow the parent's order: map, then label, page and menu lists.
		source.readMap(mBaseParamNameIdMap, HashMap.class.getClassLoader());
		
		//读出标签参数数组
		mLabelViewParams = source.readArrayList(LabelViewParam.class.getClassLoader());
		
		//读出页参数数组
		mPageParams = source.readArrayList(PageParam.class.getClassLoader());
		
		//读出MENU参数数组
		mMenuParams = source.readArrayList(MenuParam.class.getClassLoader());
		
		
		
	}
	
	
	/**
	 * A separate CREATOR is required so that rebuilding yields this subclass with its eleven-entry
	 * layout instead of the parent's nine-entry one.
	 */
	public static final Creator<ConfigurableWifiDeviceBasicInfo> CREATOR = new Creator<ConfigurableWifiDeviceBasicInfo>() {

		@Override
		public ConfigurableWifiDeviceBasicInfo createFromParcel(Parcel source) {
			return new ConfigurableWifiDeviceBasicInfo(source);
		}

		@Override
		public ConfigurableWifiDeviceBasicInfo[] newArray(int size) {
			return new ConfigurableWifiDeviceBasicInfo[size];
		}
	};



	
}
