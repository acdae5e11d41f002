/*
 * Lists the parameters referenced by one configuration function of the current device as
 * name/value rows, and keeps the values current while the fragment is resumed. onResume builds the
 * rows through initListViewAdapter and starts a Handler loop. refreshRunnable calls refreshUI,
 * which rewrites each row's value in place by position, then reschedules itself every 1500 ms, or
 * every 50 ms while the list is still empty. onPause clears mCanRefreshData and removes the
 * pending run. The host activity must be a ConfigurableDeviceAnalogActivity, and the arguments
 * must carry ARG_FUN_ID.
 */
package com.zalrinor.android.powerinsight.configurable.ui.ble;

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
import com.zalrinor.android.powerinsight.device.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigurableDeviceAnalogFragment extends Fragment {

	/**
	 * Bundle key for the id of the function whose referenced params are listed; onCreateView reads
	 * it.
	 */
	public static final String ARG_FUN_ID = "com.zalrinor.android.powerinsight.ConfigurableDeviceAnalogFragment.ARG_FUN_ID";

	private static final int DISPLAY_DATA_REFRESH_PERIOD_MILLS = 1500;
	/**
	 * Used while the list has no rows, so the list gets built soon after the device and its
	 * function become available.
	 */
	private static final int DISPLAY_DATA_REFRESH_PERIOD_MILLS_FAST = 50;

	private ListView mDeviceInfoListView;
	private DeviceInfoListAdapter mDeviceInfoListAdapter;

	private String mFunctionId;

	private boolean mCanRefreshData;
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A no-argument Handler binds to the calling thread's looper, here the main thread, so
		// refreshRunnable and its view updates run on the UI thread.
		mHandler = new Handler();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Assumes arguments were set; getArguments returning null would throw here.
		mFunctionId = args.getString(ARG_FUN_ID);

		View v = inflater.inflate(R.layout.fragment_device_info, parent, false);
        mDeviceInfoListView = (ListView)v.findViewById(R.id.deviceInfoListView);
        // The adapter constructor calls getActivity(), so it can only be created while the
        // fragment is attached.
        mDeviceInfoListAdapter = new DeviceInfoListAdapter();
        mDeviceInfoListView.setAdapter(mDeviceInfoListAdapter);
        return v;
    }

	@Override
	public void onResume() {
		super.onResume();

    	// The refresh loop checks this flag on every run, and onPause clears it and removes the
    	// pending run so the loop ends.
    	mCanRefreshData = true;

   		// This may leave the list empty if the device or function is missing; the empty check
   		// below then picks the fast period.
   		initListViewAdapter();
   		// no items in the list, refresh it faster
   		if (mDeviceInfoListAdapter.getItems().size() <= 0) {
   			mHandler.postDelayed(refreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS_FAST);
   		}
   		else {
   			mHandler.postDelayed(refreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);
   		}
	}

	@Override
	public void onPause() {
		super.onPause();

    	mCanRefreshData = false;
    	mHandler.removeCallbacks(refreshRunnable);
	}

	/**
	 * Adds one row per id in the function's ref param list, in that order, and only when the list
	 * is empty. It returns with no rows if the device or function is missing. refreshUI depends on
	 * this order because it matches values to rows by index.
	 */
	private void initListViewAdapter() {
		ConfigurableDeviceAnalogActivity activity = (ConfigurableDeviceAnalogActivity)getActivity();
		Device device =  activity.getDevice();
		if (device == null) {
			return;
		}
		// This guard is needed because the method runs on every onResume and again from refreshUI;
		// without it the rows would be appended twice.
		if (mDeviceInfoListAdapter.getItems().size() > 0) {
			return;
		}

		Config config = device.getConfig();
		Function fun = config.getFunction(mFunctionId);
		if (fun == null) {
			return;
		}

		Map<String, Param> paramsMap = config.getParamConfig();

		Resources resources = getResources();
		int nameResId;
		for (String paramId : fun.getRefParamList()) {
			Param param = paramsMap.get(paramId);

			String itemKey = param.getNameResName();
			// The param names a string resource by name; it is resolved to an id at runtime,
			// always in the fixed package.
			nameResId = resources.getIdentifier(itemKey, "string", "com.zalrinor.android.powerinsight");
			String paramName = resources.getString(nameResId);

			String paramValue = param.getDisplayStr();
			String unitResName = param.getUnitResName();
			String paramUnit = null;
			if (unitResName != null) {
				nameResId = resources.getIdentifier(unitResName, "string", "com.zalrinor.android.powerinsight");
				paramUnit = resources.getString(nameResId);
			}
			// A null display string becomes "N/A" with no unit. Otherwise the unit text is
			// appended with no space: a value "12" and a unit string "V" give "12V".
			if (paramValue == null) {
				paramValue = "N/A";
			}
			else {
				// For these map params the display string is itself a string resource name, so the
				// shown text comes from that resource.
				if (param instanceof BitMapParam || param instanceof DecimalMapParam) {
					nameResId = resources.getIdentifier(paramValue, "string", "com.zalrinor.android.powerinsight");
					paramValue = resources.getString(nameResId);
				}
				if (paramUnit != null) {
					paramValue += paramUnit;
				}
			}

			mDeviceInfoListAdapter.addDeviceInfoListItem(new StringKeyValueItem(paramName, paramValue));
		}

		mDeviceInfoListAdapter.notifyDataSetChanged();
	}

	// Returns false when the function is missing and refreshing should stop
	private boolean refreshUI() {
		ConfigurableDeviceAnalogActivity activity = (ConfigurableDeviceAnalogActivity)getActivity();
		Device device =  activity.getDevice();
		if (device == null) {
			// Returning true keeps the loop polling until the device exists.
			return true;
		}
		List<StringKeyValueItem> infoItems = mDeviceInfoListAdapter.getItems();
		// The list has no items, re-init it
		if (infoItems.size() <= 0) {
			// infoItems is the adapter's live list, so rows added here show up in the size check
			// that follows.
			initListViewAdapter();
		}

		if (infoItems.size() <= 0) {
			return true;
		}

		Config config = device.getConfig();
		Function fun = config.getFunction(mFunctionId);
		if (fun == null) {
			// false makes refreshRunnable stop rescheduling; only the next onResume restarts it.
			return false;
		}

		Map<String, Param> paramsMap = config.getParamConfig();
		Resources resources = getResources();
		int index = 0;
		int nameResId;
		// This walks the same ref param list in the same order as initListViewAdapter, so index
		// points at the row built for this param.
		for (String paramId : fun.getRefParamList()) {
			Param param = paramsMap.get(paramId);

			String paramValue = param.getDisplayStr();
			String unitResName = param.getUnitResName();
			String paramUnit = null;
			if (unitResName != null) {
				nameResId = resources.getIdentifier(unitResName, "string", "com.zalrinor.android.powerinsight");
				paramUnit = resources.getString(nameResId);
			}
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

			StringKeyValueItem item = infoItems.get(index++);
			item.setValue(paramValue);
		}
		mDeviceInfoListAdapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Reposts itself after each run unless onPause has cleared the flag or refreshUI reports a
	 * missing function.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mCanRefreshData) {
				return;
			}
			if (!refreshUI()) {
				return;
			}
			// no items in the list, refresh it faster
			if (mDeviceInfoListAdapter.getItems().size() <= 0) {
				mHandler.postDelayed(refreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS_FAST);
			}
			else {
				mHandler.postDelayed(refreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);
			}
		}
	};

	/**
	 * Holds the rows shown by the list view; rows are added once and later updated in place, never
	 * removed.
	 */
	private class DeviceInfoListAdapter extends BaseAdapter {
	    private ArrayList<StringKeyValueItem> mDeviceInfoListItems;
	    private LayoutInflater mInflator;

	    public DeviceInfoListAdapter() {
	        super();
			mDeviceInfoListItems = new ArrayList<StringKeyValueItem>();
			mInflator = ConfigurableDeviceAnalogFragment.this.getActivity().getLayoutInflater();
	    }

	    public void addDeviceInfoListItem(StringKeyValueItem item) {
			this.mDeviceInfoListItems.add(item);
	    }

		public List<StringKeyValueItem> getItems() {
			// Returns the backing list itself, so callers can read it and change its items
			// directly.
			return this.mDeviceInfoListItems;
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
	            // Inflated without a parent; an existing view passed in is reused and only its
	            // texts are reset.
	            view = mInflator.inflate(R.layout.analog_list_item, null);
	        }

	        StringKeyValueItem deviceInfoListItem = mDeviceInfoListItems.get(i);
	        final TextView textViewInfoName = (TextView)view.findViewById(R.id.analog_list_item_key);
	        textViewInfoName.setText(deviceInfoListItem.getKey());
	        final TextView textViewInfoValue = (TextView)view.findViewById(R.id.analog_list_item_value);
	        textViewInfoValue.setText(deviceInfoListItem.getValue());

	        return view;
	    }
	}
}
