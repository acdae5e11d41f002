/*
 * Shows one page of device info rows plus the device's Bluetooth address, and rebuilds the whole
 * list every 100 ms while the fragment is resumed. The PageParam supplied through newInstance
 * describes the page. onCreate splits its view params into parallel lists of key resource names
 * and param ids. onResume posts refreshRunnable at once. Each run of refreshUI clears the adapter
 * and refills it from the device's current param config. onPause stops the loop. The host must be
 * a ConfigurableDeviceActivity.
 */
package com.zalrinor.android.powerinsight.configurable.ui.ble;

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
import com.zalrinor.android.powerinsight.config.Config;
import com.zalrinor.android.powerinsight.config.DecimalMapParam;
import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.configurable.InfoViewParam;
import com.zalrinor.android.powerinsight.configurable.PageParam;
import com.zalrinor.android.powerinsight.configurable.ViewParam;
import com.zalrinor.android.powerinsight.device.Device;

import java.util.ArrayList;
import java.util.Map;

public class ConfigurableDeviceInfoFragment extends Fragment {

	/**
	 * Bundle key under which newInstance stores the PageParam.
	 */
	private static final String PAGE_PARAM_KEY = "com.zalrinor.android.powerinsight.configurable.ui.ConfigurableDeviceInfoFragment.PAGE_PARAM_KEY";

	/**
	 * Each run rebuilds every row, so this period sets how often the whole list is recreated.
	 */
	private static final int DISPLAY_DATA_REFRESH_PERIOD_MILLS = 100;

	private ListView mDeviceInfoListView;
	private DeviceInfoListAdapter mDeviceInfoListAdapter;

	private PageParam mPageParam;
	private ArrayList<ViewParam> mViewParams;
	/**
	 * Parallel to mInfoValueParamIds: entry i here is the key resource name for param id i there.
	 */
	private ArrayList<String> mInfoKeyResNames = new ArrayList<String>();
	private ArrayList<String> mInfoValueParamIds = new ArrayList<String>();

	private boolean mCanRefreshData;
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();

		Bundle args = getArguments();
		// Requires arguments set through newInstance.
		mPageParam = (PageParam)args.getParcelable(PAGE_PARAM_KEY);

		mViewParams = mPageParam.getViewParams();

		// Every view param is cast to InfoViewParam; any other type throws ClassCastException.
		for (ViewParam param : mViewParams) {
			mInfoValueParamIds.add(((InfoViewParam)param).getItemParamId());
			mInfoKeyResNames.add(((InfoViewParam)param).getItemName());
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_device_info, parent, false);
        mDeviceInfoListView = (ListView)v.findViewById(R.id.deviceInfoListView);
        mDeviceInfoListAdapter = new DeviceInfoListAdapter();
        mDeviceInfoListView.setAdapter(mDeviceInfoListAdapter);
        return v;
    }

	@Override
	public void onResume() {
		super.onResume();

    	mCanRefreshData = true;

		// post schedules the first refresh without delay; later runs use the fixed period.
		mHandler.post(refreshRunnable);
	}

	@Override
	public void onPause() {
		super.onPause();

    	mCanRefreshData = false;
		mHandler.removeCallbacks(refreshRunnable);
	}

	/**
	 * Rebuilds rather than updates: the adapter is cleared, one row is added per key and param
	 * pair in page order, and the Bluetooth address row is added last. The row count therefore
	 * always equals the page's item count plus one.
	 */
	protected void refreshUI() {
		Device device = ((ConfigurableDeviceActivity)getActivity()).getDevice();
		// refreshRunnable already schedules the next attempt
		if (device == null) {
			return;
		}
		Config config = device.getConfig();

		Map<String, Param> paramsMap = config.getParamConfig();

		Resources resources = getResources();
		mDeviceInfoListAdapter.clear();
		for (int i = 0; i < mInfoKeyResNames.size(); i++) {
			String keyResName = mInfoKeyResNames.get(i);
			String paramId = mInfoValueParamIds.get(i);
			// Key names resolve against the activity's package name, while unit and map value
			// names below resolve against the fixed package.
			int keyResId = resources.getIdentifier(keyResName, "string", getActivity().getPackageName());
			String key = getString(keyResId);
			Param param = paramsMap.get(paramId);
			int nameResId;

			String paramValue = param.getDisplayStr();
			String unitResName = param.getUnitResName();
			String paramUnit = null;
			if (unitResName != null) {
				nameResId = resources.getIdentifier(unitResName, "string", "com.zalrinor.android.powerinsight");
				paramUnit = resources.getString(nameResId);
			}
			// A null display string becomes "N/A". Map params resolve their display string as a
			// resource name, and any unit text is appended with no space.
			if (paramValue == null) {
				paramValue = "N/A";
			}
			else {
				if (param instanceof BitMapParam || param instanceof DecimalMapParam) {
					nameResId = resources.getIdentifier(paramValue, "string", "com.zalrinor.android.powerinsight");
					paramValue = resources.getString(nameResId);
				}
				if (paramUnit != null) {
					paramValue += paramUnit;
				}
			}
			mDeviceInfoListAdapter.addDeviceInfoListItem(new StringKeyValueItem(key, paramValue));
		}

		// Added after the param rows, so the address is always the last row.
		String bluetoothAddr = device.getBluetoothDevice().getAddress();
		mDeviceInfoListAdapter.addDeviceInfoListItem(
				new StringKeyValueItem(resources.getString(R.string.deviceinfopage_bluetoothaddr),
									   bluetoothAddr));

		mDeviceInfoListAdapter.notifyDataSetChanged();
	}

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mCanRefreshData) {
				return;
			}
			refreshUI();
			// Reschedules unconditionally, so polling continues while the device is still null.
			mHandler.postDelayed(refreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);
		}
	};

	/**
	 * Holds the rows for the list view; refreshUI empties and refills it on each run.
	 */
	private class DeviceInfoListAdapter extends BaseAdapter {
	    private ArrayList<StringKeyValueItem> mDeviceInfoListItems;
	    private LayoutInflater mInflator;

	    public DeviceInfoListAdapter() {
	        super();
			mDeviceInfoListItems = new ArrayList<StringKeyValueItem>();
			mInflator = ConfigurableDeviceInfoFragment.this.getActivity().getLayoutInflater();
	    }

	    public void addDeviceInfoListItem(StringKeyValueItem item) {
			this.mDeviceInfoListItems.add(item);
	    }

	    /**
	     * Only empties the list; the caller must call notifyDataSetChanged after refilling it.
	     */
	    public void clear() {
			this.mDeviceInfoListItems.clear();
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
	        // General ListView optimization code.
	        if (view == null) {
	            // Inflated without a parent; an existing view passed in is reused and its texts
	            // and colors are set again.
	            view = mInflator.inflate(R.layout.device_info_list_item, null);
	        }

	        StringKeyValueItem deviceInfoListItem = mDeviceInfoListItems.get(i);
	        final TextView textViewInfoName = (TextView)view.findViewById(R.id.device_info_list_item_key);
	        textViewInfoName.setTextColor(Color.parseColor( "#477CA3" ));
	        textViewInfoName.setText(deviceInfoListItem.getKey());
	        final TextView textViewInfoValue = (TextView)view.findViewById(R.id.device_info_list_item_value);
	        textViewInfoValue.setTextColor(Color.parseColor( "#477CA3" ));
	        textViewInfoValue.setText(deviceInfoListItem.getValue());
	        View separator = view.findViewById(R.id.device_info_list_seperator);
	        // The separator uses the same blue with a partial alpha byte in front, so it is a
	        // translucent version of the text color.
	        separator.setBackgroundColor( Color.parseColor( "#44477CA3" ));
	        return view;
	    }
	}

	/**
	 * Stores the PageParam in the arguments bundle, which onCreate reads back under the same key.
	 */
	public static Fragment newInstance(PageParam pageParam) {
		Bundle args = new Bundle();
		args.putParcelable(PAGE_PARAM_KEY, pageParam);
		Fragment fragment = new ConfigurableDeviceInfoFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
