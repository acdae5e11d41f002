package com.zalrinor.android.powerinsight.wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zalrinor.android.powerinsight.util.PublicClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Wi-Fi access for the device code, over WifiManager. Network maps carry the keys "SSID"
 * (unquoted), "BSSID", "LEVEL" (dBm) and "SEC" (PublicClass.SECID_* as a decimal string).
 */
public class WiFiAdmin {
	private WifiManager mWifiManager;

	/** mode is PublicClass.START_WIFI or START_ROUTER; the members here act the same for both. */
	public WiFiAdmin(Context context, String mode) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static IntentFilter getWifiIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		return filter;
	}

	/** Turns Wi-Fi on if it is off. */
	public void openNetCard() {
		if (!mWifiManager.isWifiEnabled())
			mWifiManager.setWifiEnabled(true);
	}

	/**
	 * Joins the network described by info with password. Returns false when the network could not
	 * be added or enabled; the join itself shows up as a NETWORK_STATE_CHANGED broadcast.
	 */
	public boolean connectEnhanced(HashMap<String, String> info, String password) {
		String ssid = info.get("SSID");
		String sec = info.get("SEC");
		removeConfiguredNetwork(ssid);

		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (String.valueOf(PublicClass.SECID_NONE).equals(sec)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (String.valueOf(PublicClass.SECID_WEP).equals(sec)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
		} else {
			config.preSharedKey = "\"" + password + "\"";
		}

		int netId = mWifiManager.addNetwork(config);
		if (netId == -1)
			return false;
		return mWifiManager.enableNetwork(netId, true) && mWifiManager.reconnect();
	}

	/** Leaves and forgets the network with this (unquoted) SSID. */
	public void disconnect(String ssid) {
		removeConfiguredNetwork(ssid);
		mWifiManager.disconnect();
	}

	public WifiInfo getCurrentInfo() {
		return mWifiManager.getConnectionInfo();
	}

	/** The DHCP server of the joined network (the device hotspot), low byte = first octet. */
	public int getServerIpAddress() {
		return mWifiManager.getDhcpInfo().serverAddress;
	}

	/** Starts a new scan and returns the results of the last one, one map per access point. */
	public List<HashMap<String, String>> getWiFiScanResult() {
		mWifiManager.startScan();
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		List<ScanResult> results = mWifiManager.getScanResults();
		if (results == null)
			return list;
		for (ScanResult result : results) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("SSID", result.SSID);
			map.put("BSSID", result.BSSID);
			map.put("LEVEL", String.valueOf(result.level));
			map.put("SEC", String.valueOf(getSecurityId(result.capabilities)));
			list.add(map);
		}
		return list;
	}

	private static int getSecurityId(String capabilities) {
		if (capabilities == null)
			return PublicClass.SECID_NONE;
		if (capabilities.contains("WEP"))
			return PublicClass.SECID_WEP;
		if (capabilities.contains("PSK"))
			return PublicClass.SECID_PSK;
		if (capabilities.contains("EAP"))
			return PublicClass.SECID_EAP;
		return PublicClass.SECID_NONE;
	}

	private void removeConfiguredNetwork(String ssid) {
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs == null)
			return;
		String quoted = "\"" + ssid + "\"";
		for (WifiConfiguration config : configs) {
			if (quoted.equals(config.SSID)) {
				mWifiManager.disableNetwork(config.networkId);
				mWifiManager.removeNetwork(config.networkId);
			}
		}
	}
}
