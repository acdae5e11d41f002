/*
 * Shows a device information page as a list of key and value rows: one row for each view parameter
 * of a PageParam, followed by one row with the device's Wi-Fi address. newInstance packs the
 * PageParam into the arguments. onCreate unpacks it into two parallel lists, one of value
 * parameter ids and one of key resource names, that share the same index. While the fragment is
 * resumed, a Handler loop calls refreshUI every 100 ms. refreshUI clears all rows and rebuilds
 * them from the hosting ConfigurableWifiDeviceActivity's device, and it leaves the list untouched
 * when that device is null.
 */
package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.StringKeyValueItem;
import com.zalrinor.android.powerinsight.config.BitMapParam;
import com.zalrinor.android.powerinsight.config.DecimalMapParam;
import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.configurable.InfoViewParam;
import com.zalrinor.android.powerinsight.configurable.PageParam;
import com.zalrinor.android.powerinsight.configurable.ViewParam;
import com.zalrinor.android.powerinsight.device.WifiDevice;

import java.util.ArrayList;
import java.util.Map;

public class ConfigurableWifiDeviceInfoFragment extends Fragment {
	
	/**
	 * The key is private, so the PageParam can only be supplied through newInstance.
	 */
	private static final String PAGE_PARAM_KEY = "com.zalrinor.android.powerinsight.configurable.ui.ConfigurableWifiDeviceInfoFragment.PAGE_PARAM_KEY";	
	
	/** 显示数据的刷新周期 */
	private static final int DISPLAY_DATA_REFRESH_PERIOD_MILLS = 100;
	
	/** 列表区域 */
	private ListView mDeviceInfoListView;
	private DeviceInfoListAdapter mDeviceInfoListAdapter;

	private Handler mHandler;
	private PageParam mPageParam;
	/**
	 * Entry i of this list and of mInfoKeyResNames both come from the i-th view parameter.
	 */
	private ArrayList<String> mInfoValueParamIds = new ArrayList<String>();
	private ArrayList<String> mInfoKeyResNames = new ArrayList<String>();
	
	private boolean mCanRefreshData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHandler = new Handler();

		// The arguments must come from newInstance, or the PageParam is missing here.
		mPageParam = getArguments().getParcelable(PAGE_PARAM_KEY);
		
		mViewParams = mPageParam.getViewParams();
		for (ViewParam viewParam : mViewParams) {
			// Each view parameter of this page must be an InfoViewParam, or this cast throws.
			mInfoValueParamIds.add(((InfoViewParam) viewParam).getItemParamId());
			mInfoKeyResNames.add(((InfoViewParam) viewParam).getItemName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
	
		View v = inflater.inflate(R.layout.fragment_device_info, parent,
				false);

		/** 初始化列表视图 */
		mDeviceInfoListView = (ListView) v
				.findViewById(R.id.deviceInfoListView);
		mDeviceInfoListAdapter = new DeviceInfoListAdapter();
		mDeviceInfoListView.setAdapter(mDeviceInfoListAdapter);

		return v;
	}

	/**
	 * Filled in onCreate from the PageParam and used only there to build the two parallel lists.
	 */
	private ArrayList<ViewParam> mViewParams;

	/**
	 * update data to UI
	 */
	protected void refreshUI() {

		// The host activity must be a ConfigurableWifiDeviceActivity, or this cast throws.
		WifiDevice dev = ((ConfigurableWifiDeviceActivity) getActivity())
				.getDevice();

		if (dev != null) {

			Map<String, Param> params = dev.getConfig().getParamConfig();

			/** 获取Resource */
			Resources res = getResources();

			// Rows are rebuilt from scratch on every tick, so the row count is always the number
			// of info items plus one address row.
			mDeviceInfoListAdapter.clear();
			
			for (int i = 0; i < mInfoKeyResNames.size(); i++) {
				String keyResName = mInfoKeyResNames.get(i);
				String paramId = mInfoValueParamIds.get(i);
				
				// Key resources are looked up in the running app's package name, while unit and
				// value resources use the fixed package.
				int keyResId = res.getIdentifier(keyResName, "string", getActivity().getPackageName());
				
				String key = getString(keyResId);
				Param param = params.get(paramId);
				String paramValue = param.getDisplayStr();
				String unitResName = param.getUnitResName();
				String paramUnit = null;
				if (unitResName != null) {
					int resId = res.getIdentifier(unitResName, "string", "com.zalrinor.android.powerinsight");
					paramUnit = res.getString(resId);
				}
				String value = null;
				// A missing display string shows as "N/A". Otherwise a map parameter's string is
				// resolved as a resource name, and any unit is appended with no separator.
				if (paramValue == null) {
					value = "N/A";
				} else {
					value = paramValue;
					if (param instanceof BitMapParam || param instanceof DecimalMapParam) {
						int resId = res.getIdentifier(paramValue, "string", "com.zalrinor.android.powerinsight");
						value = res.getString(resId);
					}
					if (paramUnit != null) {
						value += paramUnit;
					}				
				}
																
				mDeviceInfoListAdapter.addDeviceInfoListItem(new StringKeyValueItem(
						key, value));
			}

			/** 设备WIFI地址 */
			String wifiAddress = dev.getDeviceAddress();

			// The Wi-Fi address row is added after the loop, so it is always the last row.
			mDeviceInfoListAdapter.addDeviceInfoListItem(new StringKeyValueItem(
					res.getString(R.string.deviceinfopage_wifi_address),
					wifiAddress));

			mDeviceInfoListAdapter.notifyDataSetChanged();

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		mCanRefreshData = true;
		// Posting with no delay runs the first refresh as soon as possible after resume.
		mHandler.post(refreshRunnable);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mCanRefreshData = false;
		mHandler.removeCallbacks(refreshRunnable);
	}

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (mCanRefreshData) {					
				refreshUI();
				// Reschedules only after a refresh has finished, so runs never overlap, and the
				// period is measured from the end of the last refresh.
				mHandler.postDelayed(refreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);
			}
		}
	};

	/**
	 *  List　Adapter 
	 */
	private class DeviceInfoListAdapter extends BaseAdapter {
		private ArrayList<StringKeyValueItem> mDeviceInfoListItems;
		private LayoutInflater mInflator;

		public DeviceInfoListAdapter() {
			super();
			mDeviceInfoListItems = new ArrayList<StringKeyValueItem>();
			// getActivity() must return an attached activity here, so the adapter is created in
			// onCreateView.
			mInflator = getActivity().getLayoutInflater();
		}

		public void addDeviceInfoListItem(StringKeyValueItem item) {
			mDeviceInfoListItems.add(item);
		}
		
		/**
		 * Used by refreshUI before each rebuild so that rows do not pile up across ticks.
		 */
		public void clear() {
			mDeviceInfoListItems.clear();
		}

		@Override
		public int getCount() {
			return mDeviceInfoListItems.size();
		}

		@Override
		public Object getItem(int i) {
			return mDeviceInfoListItems.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = mInflator.inflate(R.layout.device_info_list_item, null);
			}

			StringKeyValueItem deviceInfoListItem = mDeviceInfoListItems
					.get(i);

			TextView textViewInfoName = (TextView) view
					.findViewById(R.id.device_info_list_item_key);
			// The colors are set on every bind, so a recycled view always gets the same styling.
			textViewInfoName.setTextColor(Color.parseColor("#477CA3"));
			textViewInfoName.setText(deviceInfoListItem.getKey());

			TextView textViewInfoValue = (TextView) view
					.findViewById(R.id.device_info_list_item_value);
			textViewInfoValue.setTextColor(Color.parseColor("#477CA3"));
			textViewInfoValue.setText(deviceInfoListItem.getValue());

			view.findViewById(R.id.device_info_list_seperator)
					.setBackgroundColor(Color.parseColor("#44477CA3"));

			return view;

		}
	}
	
	/**
	 * Builds the fragment with the PageParam that onCreate later reads back.
	 */
	public static Fragment newInstance(PageParam pageParam) {

		Bundle args = new Bundle();
		args.putParcelable(PAGE_PARAM_KEY, pageParam);

		Fragment fragment = new ConfigurableWifiDeviceInfoFragment();
		fragment.setArguments(args);

		return fragment;
	}
}
