/*
 * Pairs a device config file name with an inclusive range of software version numbers, and tests
 * whether a given version falls inside that range.
 */
package com.zalrinor.android.powerinsight.configurable;

/** 
 * This class will hold device config param
 */

public class DeviceModelParam {
	
	private String deviceConfigFileName;
	/**
	 * Lower bound of the range; nothing checks it against the upper bound.
	 */
	private long deviceSoftwareVersionFrom;
	private long deviceSoftwareVersionTo;
	public String getDeviceConfigFileName() {
		return deviceConfigFileName;
	}
	public void setDeviceConfigFileName(String deviceConfigFileName) {
		this.deviceConfigFileName = deviceConfigFileName;
	}
	public long getDeviceSoftwareVersionFrom() {
		return deviceSoftwareVersionFrom;
	}
	public void setDeviceSoftwareVersionFrom(long deviceSoftwareVersionFrom) {
		this.deviceSoftwareVersionFrom = deviceSoftwareVersionFrom;
	}
	public long getDeviceSoftwareVersionTo() {
		return deviceSoftwareVersionTo;
	}
	public void setDeviceSoftwareVersionTo(long deviceSoftwareVersionTo) {
		this.deviceSoftwareVersionTo = deviceSoftwareVersionTo;
	}
	@Override
	public String toString() {
		return "DeviceModelParam [deviceConfigFileName="
				+ deviceConfigFileName + ", deviceSoftwareVersionFrom="
				+ deviceSoftwareVersionFrom + ", deviceSoftwareVersionTo="
				+ deviceSoftwareVersionTo + "]";
	}
	public DeviceModelParam(String deviceConfigFileName,
			long deviceSoftwareVersionFrom, long deviceSoftwareVersionTo) {
		super();
		this.deviceConfigFileName = deviceConfigFileName;
		this.deviceSoftwareVersionFrom = deviceSoftwareVersionFrom;
		this.deviceSoftwareVersionTo = deviceSoftwareVersionTo;
	}

	/**
	 * Both ends count: with from 100 and to 200, versions 100 and 200 match and 201 does not. If
	 * from is greater than to, no version matches.
	 */
	public boolean versionContains(long version){
		return version >= deviceSoftwareVersionFrom && version <= deviceSoftwareVersionTo;
	}
}
