/*
 * Shows the current values of the parameters that one function of a Wi-Fi device's configuration
 * refers to, as a list of name and value rows that is refreshed while the fragment is resumed. The
 * function id comes from the fragment arguments, and the device comes from the hosting
 * ConfigurableWifiDeviceAnalogActivity. initListViewAdapter builds the rows once, while the list
 * is still empty. refreshRunnable then overwrites each row's value in place, by position. A
 * Handler loop reschedules itself every 50 ms while no rows exist and every 1500 ms once they do.
 */
package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import android.annotation.SuppressLint;
import android.content.res.Resources;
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
import com.zalrinor.android.powerinsight.config.Config;
import com.zalrinor.android.powerinsight.config.DecimalMapParam;
import com.zalrinor.android.powerinsight.config.Function;
import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.device.WifiDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigurableWifiDeviceAnalogFragment extends Fragment {
	
	/** 显示数据的刷新周期 */
	private static final int DISPLAY_DATA_REFRESH_PERIOD_MILLS = 1500;
	/**
	 * Polling period used while the list has no rows yet, e.g. because the device or its function
	 * is not available.
	 */
	private static final int DISPLAY_DATA_REFRESH_PERIOD_MILLS_FAST = 50;
	
	/**
	 * Argument key for the function id, which onCreateView reads without a null check on the
	 * arguments bundle.
	 */
	public static final String ARG_FUN_ID = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceAnalogFragment.ARG_FUN_ID";
	
	/** 列表区域 */
	private ListView mDeviceInfoListView;
	private DeviceInfoListAdapter mDeviceInfoListAdapter;
	
	private Handler mHandler;
	private boolean mCanRefreshData;
	private String mFunctionId;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The Handler is created in onCreate, so refreshRunnable runs on that thread's looper and
		// can touch the adapter directly.
		mHandler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
	
		Bundle args = getArguments();
		mFunctionId = args.getString(ARG_FUN_ID);
				
		View v = inflater.inflate(R.layout.fragment_device_info, parent,
				false);

		/** 初始化列表视图 */
		mDeviceInfoListView = (ListView) v
				.findViewById(R.id.deviceInfoListView);
		// The adapter constructor calls getActivity(), so it must be created while the fragment is
		// attached.
		mDeviceInfoListAdapter = new DeviceInfoListAdapter();
		mDeviceInfoListView.setAdapter(mDeviceInfoListAdapter);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is set before the first post so the first run of refreshRunnable goes ahead.
		mCanRefreshData = true;
		
		// Tries to build rows straight away; if the device is not ready, the list stays empty and
		// the fast period is chosen below.
		initListViewAdapter();
		if (mDeviceInfoListAdapter.getItems().size() <= 0) {
			mHandler.postDelayed(refreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS_FAST);
		} else {
			mHandler.postDelayed(refreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clearing the flag and removing the pending callback ends the loop.
		mCanRefreshData = false;
		mHandler.removeCallbacks(refreshRunnable);
	}

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// A run that comes after onPause does nothing and posts nothing.
			if (mCanRefreshData) {					
				
				List<StringKeyValueItem> items = mDeviceInfoListAdapter.getItems();
				
				if (items.size() <= 0) {
					// items is the adapter's live list, so rows added here are counted by the size
					// checks that follow.
					initListViewAdapter();
				}
									
				// The host activity must be a ConfigurableWifiDeviceAnalogActivity, or this cast
				// throws.
				WifiDevice dev = ((ConfigurableWifiDeviceAnalogActivity)getActivity()).getDevice();
								
				if (dev != null && items.size() > 0) {
					
					Config cfg = dev.getConfig();
					Function fun = cfg.getFunction(mFunctionId);
					if (fun == null) {
						// Returning here skips the reschedule at the end, so polling stops until
						// the next onResume.
						return;
					}					
					
					Map<String, Param> params = cfg.getParamConfig();
					Resources res = getResources();
					
					// Rows were added in the same order as getRefParamList, so index pairs each
					// parameter with its own row.
					int index = 0;
					for (String paramId : fun.getRefParamList()) {
																		
						Param param = params.get(paramId);
										
						String paramValue = param.getDisplayStr();
						
						String paramUnit = null;
						String unitResName = param.getUnitResName();
						if (unitResName != null) {
							int resId = res.getIdentifier(unitResName, "string", "com.zalrinor.android.powerinsight");
							paramUnit = res.getString(resId);
						}
						String value = null;
						// A missing display string shows as "N/A", and no unit is appended to it.
						if (paramValue == null) {
							value = "N/A";
						} else {
							value = paramValue;
							// For these map parameters, the display string is the name of a string
							// resource, which is resolved to its text.
							if (param instanceof BitMapParam
									|| param instanceof DecimalMapParam) {
								int resId = res.getIdentifier(paramValue, "string",
										"com.zalrinor.android.powerinsight");
								value = res.getString(resId);
							}
							
							if (paramUnit != null) {
								// The unit is appended with no separator, e.g. "12.5" with a unit
								// resource of "V" gives "12.5V".
								value += paramUnit;
							}				
						}
															
						StringKeyValueItem item = items.get(index);
						item.setValue(value);
						index++;
					}
					
					mDeviceInfoListAdapter.notifyDataSetChanged();
				}
				
				// The delay is picked again on each run, so the loop moves to the slow period once
				// rows exist.
				if (items.size() <= 0) {
					mHandler.postDelayed(refreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS_FAST);
				} else {
					mHandler.postDelayed(refreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);
				}
			}
		}
	};
	
	/**
	 *  List　Adapter 
	 */
	private class DeviceInfoListAdapter extends BaseAdapter {
		/**
		 * Backing rows, which getItems hands out directly so that callers can edit values in
		 * place.
		 */
		private ArrayList<StringKeyValueItem> mDeviceInfoListItems;
		private LayoutInflater mInflator;

		public DeviceInfoListAdapter() {
			super();
			mDeviceInfoListItems = new ArrayList<StringKeyValueItem>();
			mInflator = getActivity().getLayoutInflater();
		}

		public void addDeviceInfoListItem(StringKeyValueItem item) {
			mDeviceInfoListItems.add(item);
		}
		
		public List<StringKeyValueItem> getItems(){
			return mDeviceInfoListItems;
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
			// Reuses a recycled row view when the ListView supplies one, and inflates a new one
			// only otherwise.
			if (view == null) {
				view = mInflator.inflate(R.layout.analog_list_item, null);
			}

			StringKeyValueItem deviceInfoListItem = mDeviceInfoListItems
					.get(i);

			TextView textViewInfoName = (TextView) view
					.findViewById(R.id.analog_list_item_key);
			textViewInfoName.setText(deviceInfoListItem.getKey());

			TextView textViewInfoValue = (TextView) view
					.findViewById(R.id.analog_list_item_value);
			textViewInfoValue.setText(deviceInfoListItem.getValue());

			return view;

		}
	}
	
	private void initListViewAdapter() {
		WifiDevice dev = ((ConfigurableWifiDeviceAnalogActivity)getActivity()).getDevice();
		
		// Builds rows only once; later refreshes update values in place rather than adding rows.
		if (dev != null && mDeviceInfoListAdapter.getItems().size() <= 0) {

			Config cfg = dev.getConfig();
			Function fun = cfg.getFunction(mFunctionId);
			if (fun == null) {
				return;
			}
						
			Map<String, Param> params = cfg.getParamConfig();

			Resources res = getResources();
			for (String paramId : fun.getRefParamList()) {
								
				Param param = params.get(paramId);
								
				// The row's label is the string resource named by the parameter, looked up in the
				// app package.
				String nameResName = param.getNameResName();
				int resId = res
						.getIdentifier(nameResName, "string", "com.zalrinor.android.powerinsight");
				String paramName = res.getString(resId);

				String paramValue = param.getDisplayStr();
				
				String paramUnit = null;
				String unitResName = param.getUnitResName();
				if (unitResName != null) {
					resId = res
							.getIdentifier(unitResName, "string", "com.zalrinor.android.powerinsight");
					paramUnit = res.getString(resId);
				}

				String value = null;
				if (paramValue == null) {
					value = "N/A";
				} else {
					
					value = paramValue;
					
					if (param instanceof BitMapParam
						|| param instanceof DecimalMapParam) {
						int ResId = res.getIdentifier(paramValue, "string",
								"com.zalrinor.android.powerinsight");
						value = res.getString(ResId);
					}
					
					if (paramUnit != null) {
						value += paramUnit;
					}
					
				}
								
				mDeviceInfoListAdapter
						.addDeviceInfoListItem(new StringKeyValueItem(paramName,
								value));
				
			}
			
			// Without this notification, the ListView would not show the newly added rows.
			mDeviceInfoListAdapter.notifyDataSetChanged();
		}
	}


}
