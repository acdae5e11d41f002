/*
 * Carries the fixed description of one configurable device (address, model, serial number,
 * location, status, signal strength, software version, picture and config file names) plus its
 * name-to-id map and the label, page and menu parameter lists, and moves it between components as
 * a Parcel. writeToParcel and the private Parcel constructor must use the same field order: a
 * string array first, then the map, then the three lists in label, page, menu order. The public
 * constructor fills every field at once, and the protected no-argument constructor leaves them
 * unset for a subclass to fill itself.
 */
package com.zalrinor.android.powerinsight.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrinor.android.powerinsight.configurable.LabelViewParam;
import com.zalrinor.android.powerinsight.configurable.MenuParam;
import com.zalrinor.android.powerinsight.configurable.PageParam;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfigurableDeviceBasicInfo implements Parcelable{

	
	protected String mDeviceAddress;
	protected String mModel;
	protected String mSerialNumber;
	protected String mLoaction;
	protected int mCurrentStatus ;
	protected int mRemoteRssi;
	
	// 软件版本号
	protected String mSoftVersion;
	// 设备图片资源名
	protected String mDevicePhotoResName;
	// 设备配置文件资源名
	protected String mDeviceConfigFileName;
	// 基本参数名称与id的映射
	protected HashMap<String, String> mBaseParamNameIdMap;

	//标签参数数组
	protected ArrayList<LabelViewParam> mLabelViewParams;
	// 页参数数组
	protected ArrayList<PageParam> mPageParams;
	// 菜单参数数组
	protected ArrayList<MenuParam> mMenuParams;

	


	
	
	
	
	/**
	 * Each getter returns the stored reference itself, so a caller that changes the returned list
	 * or map changes this object's data too.
	 */
	public ArrayList<LabelViewParam> getLabelViewParams() {
		return mLabelViewParams;
	}

	public ArrayList<PageParam> getPageParams() {
		return mPageParams;
	}
	
	public HashMap<String, String> getBaseParamNameIdMap() {
		return mBaseParamNameIdMap;
	}

	public ArrayList<MenuParam> getMenuParams() {
		return mMenuParams;
	}

	
	
	
    public String getDeviceAddress() {
		return mDeviceAddress;
	}

	public String getModel() {
		return mModel;
	}

	public String getSerialNumber() {
		return mSerialNumber;
	}

	public String getLocation() {
		return mLoaction;
	}

	public int getCurrentStatus() {
		return mCurrentStatus;
	}

	public int getRemoteRssi() {
		return mRemoteRssi;
	}

	public String getSoftVersion() {
		return mSoftVersion;
	}

	public String getDevicePhotoResName() {
		return mDevicePhotoResName;
	}

	public String getDeviceConfigFileName() {
		return mDeviceConfigFileName;
	}



	/**
	 * Each argument is stored as given: the collections are kept by reference, not copied, and no
	 * argument is checked for null.
	 */
	public ConfigurableDeviceBasicInfo(String deviceAddress, String model, String serialNumber, String loaction,
			int currentStatus, int remoteRssi, String softVersion, String devicePhotoResName,
			String deviceConfigFileName, ArrayList<LabelViewParam> labelViewParams,
			ArrayList<PageParam> pageParams, 
			HashMap<String, String> baseParamNameIdMap,
			ArrayList<MenuParam> menuParams 
		    ) {
		super();
		this.mDeviceAddress = deviceAddress;
		this.mModel = model;
		this.mSerialNumber = serialNumber;
		this.mLoaction = loaction;
		this.mCurrentStatus = currentStatus;
		this.mRemoteRssi = remoteRssi;
		this.mSoftVersion = softVersion;
		this.mDevicePhotoResName = devicePhotoResName;
		this.mDeviceConfigFileName = deviceConfigFileName;
		this.mLabelViewParams = labelViewParams;
		this.mBaseParamNameIdMap = baseParamNameIdMap;
		this.mPageParams = pageParams;
		this.mMenuParams = menuParams;
	}


	/***************** Parcelable接口方法************************************/


	@Override
	public int describeContents() {
		// Zero means the written content holds no file descriptors.
		return 0;
	}


	/**
	 * The two ints go into the string array as decimal text so that all nine scalar fields travel
	 * as one array. Appending, removing or reordering an entry here needs the same change in the
	 * Parcel constructor, which reads by position.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		
		
		//写入基本字符串属性
		dest.writeStringArray(new String[]{
				mDeviceAddress,
				mModel,
				mSerialNumber, mLoaction,
				String.valueOf(mCurrentStatus),
				String.valueOf(mRemoteRssi),
				mSoftVersion, mDevicePhotoResName, mDeviceConfigFileName });
		
		//写入基本数据
		dest.writeMap(mBaseParamNameIdMap);
		
		
		//写入标签参数数组
		dest.writeList(mLabelViewParams);
		
		//写入页参数数组
		dest.writeList(mPageParams);
		
		//写入MENU参数数组
		dest.writeList(mMenuParams);
	}
    
	
    //供子类从Parcel构造时使用
	protected ConfigurableDeviceBasicInfo(){
		
	}    
	
    //使用private修饰，避免子类函数调用
	private ConfigurableDeviceBasicInfo(Parcel source){
		
		//读出基本字符串属性
		String[] strArray = new String[9];
		// Parcel.readStringArray throws if the written array's length differs from this one's, so
		// the 9 here must equal the entry count written by writeToParcel.
		source.readStringArray(strArray);
		this.mDeviceAddress = strArray[0];
		this.mModel = strArray[1];
		this.mSerialNumber = strArray[2];
		this.mLoaction = strArray[3];
		// The text round-trips exactly, e.g. an rssi of -67 is written as "-67" and parsed back to
		// -67; a null entry here would throw NumberFormatException.
		this.mCurrentStatus = Integer.parseInt(strArray[4]);
		this.mRemoteRssi = Integer.parseInt(strArray[5]);
		this.mSoftVersion = strArray[6];
		this.mDevicePhotoResName = strArray[7];
		this.mDeviceConfigFileName = strArray[8];

		
		//读出Map
		mBaseParamNameIdMap = new HashMap<String, String>();
		// readMap adds the entries into the fresh map created just above, so the map is never
		// shared with the writer.
		source.readMap(mBaseParamNameIdMap, HashMap.class.getClassLoader());
		
		//读出标签参数数组
		mLabelViewParams = source.readArrayList(LabelViewParam.class.getClassLoader());
		
		//读出页参数数组
		mPageParams = source.readArrayList(PageParam.class.getClassLoader());
		
		//读出MENU参数数组
		mMenuParams = source.readArrayList(MenuParam.class.getClassLoader());

		
	}
	
	
	/**
	 * Android finds this field by name to rebuild instances; createFromParcel goes through the
	 * private constructor and newArray only allocates a null-filled array.
	 */
	public static final Parcelable.Creator<ConfigurableDeviceBasicInfo> CREATOR = new Parcelable.Creator<ConfigurableDeviceBasicInfo>() {

		@Override
		public ConfigurableDeviceBasicInfo createFromParcel(Parcel source) {
			return new ConfigurableDeviceBasicInfo(source);
		}

		@Override
		public ConfigurableDeviceBasicInfo[] newArray(int size) {
			return new ConfigurableDeviceBasicInfo[size];
		}
	};



	
}
