/*
 * Shows the configurable devices found over Bluetooth LE and over Wi-Fi in one list, and opens the
 * matching configuration screen when the user taps one. A scan runs while the activity is bound to
 * ConfigurableDeviceScanService. Binding starts it, the service's listener callbacks replace the
 * two device lists and redraw the list on the UI thread, and a completion callback or leaving the
 * screen unbinds again. The mScaning flag tracks that binding: every bind sets it and every unbind
 * is guarded by it and clears it. The inner adapter joins the BLE list and the Wi-Fi list, and
 * both lists, the user permission and the user data survive recreation through the saved-instance
 * Bundle.
 */
package com.zalrinor.android.powerinsight.configurable.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrinor.android.powerinsight.AboutActivity;
import com.zalrinor.android.powerinsight.InitActivity;
import com.zalrinor.android.powerinsight.MessageDialogFragment;
import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.configurable.ui.ble.ConfigurableDeviceActivity;
import com.zalrinor.android.powerinsight.configurable.ui.wifi.ConfigurableWifiDeviceActivity;
import com.zalrinor.android.powerinsight.device.ConfigurableDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.ConfigurableDeviceScanService;
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceBasicInfo;
import com.zalrinor.android.powerinsight.user.Dat;
import com.zalrinor.android.powerinsight.util.PublicClass;

import java.util.ArrayList;

public class ConfigurableDeviceListActivity extends FragmentActivity {
    /**
     * Serves as both the launching intent's extra key and the saved-state key; onCreate reads the
     * intent value first and then overwrites it with the saved value when a Bundle exists.
     */
    public static final String EXTRA_USER_PERMISSION =
            "com.zalrinor.android.powerinsight.configurable.ui.ConfigurableDeviceListActivity.USER_PERMISSION";
    /**
     * Key for the user Dat parcelable; onCreate reads it from the intent and the saved Bundle, the
     * options menu checks it, and the account screen receives it.
     */
    public static final String EXTRA_USER_DAT =
            "com.zalrinor.android.powerinsight.configurable.ui.ConfigurableDeviceListActivity.USER_DAT";

    private ListView mDeviceListView;
    private DeviceListAdapter mDeviceListAdapter;
    /**
     * BLE devices as last delivered by the scan service or restored from the Bundle; null until
     * either happens. The adapter keeps its own copies, so changes here show only after
     * refreshDeviceList.
     */
    private ArrayList<ConfigurableDeviceBasicInfo> mDevices;
    /**
     * Wi-Fi devices, with the same lifecycle and null rule as mDevices.
     */
    private ArrayList<ConfigurableWifiDeviceBasicInfo> mWifiDevices;
    private Button mButtonSearch;
    private LinearLayout mLinearlayoutNoDevTip;
    private RelativeLayout mRelativeLayoutSearch;
    private LinearLayout mLinearlayoutSearchingTip;
    private TextView mTextViewTip;
    /**
     * True from the moment a scan bind is requested until one of the stop paths unbinds.
     * bindService and unbindService are only called on the false-to-true and true-to-false
     * transitions, which keeps them paired; unbinding a connection that is not bound throws
     * IllegalArgumentException.
     */
    private boolean mScaning;
    /**
     * Used when the intent carries no permission extra; it is forwarded unchanged to both device
     * screens.
     */
    private int mUserPermission = PublicClass.USER_PERMISSION_DEFAULT;
    private Dat mUsrDat;

    /**
     * Bundle keys for the two lists. A list is only written when it is non-null, so on restore a
     * missing key gives null and that list stays empty.
     */
    private static final String DEVICE_LIST_KEY =
            "com.zalrinor.android.powerinsight.ConfigurableDeviceListActivity.DEVICE_LIST_KEY";
    private static final String WIFI_DEVICE_LIST_KEY =
            "com.zalrinor.android.powerinsight.ConfigurableDeviceListActivity.WIFI_DEVICE_LIST_KEY";

    /**
     * Time in ms of the back press that last showed the quit toast. Its initial value of 0 puts
     * the first press far outside the 2000 ms window.
     */
    private long mExitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        Intent intent = getIntent();
        if(intent != null) {
            // Intent values come first; the saved-state block further down replaces them on
            // recreation.
            mUserPermission = intent.getIntExtra(EXTRA_USER_PERMISSION, PublicClass.USER_PERMISSION_DEFAULT);
            mUsrDat =
                    intent.getParcelableExtra(ConfigurableDeviceListActivity.EXTRA_USER_DAT);
        }

        mButtonSearch = (Button) findViewById(R.id.activity_device_list_button_search);
        mButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                startSearch();
            }
        });
        mTextViewTip = (TextView) findViewById(R.id.activity_device_list_textview_tip);
        mLinearlayoutNoDevTip = (LinearLayout) findViewById(R.id.activity_device_list_linearlayout_nodevtip);
        mRelativeLayoutSearch = (RelativeLayout) findViewById(R.id.activity_device_list_relativelayout_search);
        mLinearlayoutSearchingTip = (LinearLayout) findViewById(R.id.activity_device_list_linearlayout_searchingtip);
        mDeviceListView = (ListView) findViewById(R.id.activity_device_list_listview_1);
        mDeviceListAdapter = new DeviceListAdapter();
        mDeviceListView.setAdapter(mDeviceListAdapter);
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening a device ends any running scan first: the flag is cleared, the idle
                // layout with the search button comes back, and the service is unbound before the
                // next screen starts.
                if (mScaning) {
                    mScaning = false;

                    mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
                    mRelativeLayoutSearch.setVisibility(View.GONE);
                    mLinearlayoutSearchingTip.setVisibility(View.GONE);
                    mButtonSearch.setVisibility(View.VISIBLE);
                    unbindService(mServiceConnection);
                }

                // getItem returns BLE entries at the low positions and Wi-Fi entries after them,
                // so the runtime type picks the detail screen; anything that is not a Wi-Fi entry
                // is cast to the BLE type.
                final Object device = mDeviceListAdapter.getItem(position);
                if (device instanceof ConfigurableWifiDeviceBasicInfo) {
                    final Intent intent = new Intent(ConfigurableDeviceListActivity.this, ConfigurableWifiDeviceActivity.class);
                    // The extras use literal string keys, so renaming one here means changing it
                    // wherever it is read as well.
                    intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableWifiDeviceActivity.DEVICE",
                            (ConfigurableWifiDeviceBasicInfo) device);
                    intent.putExtra("com.zalrinor.android.powerinsight.configurable.ui.wifi.ConfigurableWifiDeviceActivity.USER_PERMISSION",
                            mUserPermission);
                    startActivity(intent);
                } else {
                    final Intent intent = new Intent(ConfigurableDeviceListActivity.this, ConfigurableDeviceActivity.class);
                    intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableDeviceActivity.DEVICE",
                            (ConfigurableDeviceBasicInfo) device);
                    intent.putExtra("com.zalrinor.android.powerinsight.configurable.ui.ble.ConfigurableDeviceActivity.USER_PERMISSION",
                            mUserPermission);
                    startActivity(intent);
                }
            }
        });

        // Restoring runs here, before onResume, so a recreated screen with saved devices shows
        // them instead of starting a new scan.
        if(savedInstanceState != null) {
            mDevices = savedInstanceState.getParcelableArrayList(DEVICE_LIST_KEY);
            mWifiDevices = savedInstanceState.getParcelableArrayList(WIFI_DEVICE_LIST_KEY);
            mUserPermission = savedInstanceState.getInt(EXTRA_USER_PERMISSION, PublicClass.USER_PERMISSION_DEFAULT);
            mUsrDat =
                    savedInstanceState.getParcelable(ConfigurableDeviceListActivity.EXTRA_USER_DAT);
        }

        // A recreated activity holds no service binding, so the flag starts false whatever state
        // was saved.
        mScaning = false;

        getActionBar().setLogo(R.drawable.ic_logo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.device_list, menu);
        final MenuItem accountItem = menu.findItem(R.id.device_list_account_manage);

        // Account management is hidden when there is no user data or when accountLevel is exactly
        // 2; any other level keeps it visible.
        if(mUsrDat == null || mUsrDat.user.accountLevel == 2) {
            accountItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shared by the search button and the menu action. A second call while a scan is running only
     * shows the busy toast and does not bind again.
     */
    private void startSearch() {
        if (!mScaning) {
            mScaning = true;

            mTextViewTip.setText(R.string.devicelistpage_search_tip_all_scan);
            // Both branches show the searching area and hide the search button. The only
            // difference is the no-devices tip, and that depends on the BLE list alone.
            if (mDevices != null && mDevices.size() > 0) {
                mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
                mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                mLinearlayoutSearchingTip.setVisibility(View.VISIBLE);
                mButtonSearch.setVisibility(View.GONE);
            } else {
                mLinearlayoutNoDevTip.setVisibility(View.VISIBLE);
                mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                mLinearlayoutSearchingTip.setVisibility(View.VISIBLE);
                mButtonSearch.setVisibility(View.GONE);
            }

            Intent gattServiceIntent = new Intent(this, ConfigurableDeviceScanService.class);
            // BIND_AUTO_CREATE creates the service if needed. The scan listeners are only
            // installed in onServiceConnected, so nothing is reported before that callback
            // arrives.
            bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Toast.makeText(this, R.string.devicelistpage_search_busy, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch(item.getItemId()) {
            // Goes through startSearch, so the busy guard applies here too.
            case R.id.device_list_action_start_search:
                startSearch();
                break;
            case R.id.device_list_account_manage:
                Intent accountIntent = new Intent(this, AccountManageActivity.class);
                accountIntent.putExtra("com.zalrinor.android.powerinsight.configurable.ui.AccountManageActivity.USER_DAT",
                        mUsrDat);
                startActivity(accountIntent);
                break;
            case R.id.device_list_action_about:
                // Before About opens, a running scan is stopped the same way as when a device is
                // tapped.
                if (mScaning) {
                    mScaning = false;

                    mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
                    mRelativeLayoutSearch.setVisibility(View.GONE);
                    mLinearlayoutSearchingTip.setVisibility(View.GONE);
                    mButtonSearch.setVisibility(View.VISIBLE);
                    unbindService(mServiceConnection);
                }

                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.device_list_action_exit:
                // Returns to InitActivity and finishes this screen. Any running scan is ended by
                // onPause as the activity leaves the foreground.
                final Intent intent2 = new Intent(this, InitActivity.class);
                startActivity(intent2);
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On every resume, if either list has entries, the idle layout is shown and the adapter is
        // rebuilt. If both are empty and no scan is running, a scan starts automatically, like
        // startSearch but without the busy toast. If both are empty and a scan is already running,
        // nothing changes.
        if ((mDevices != null && mDevices.size() > 0) ||
                (mWifiDevices != null && mWifiDevices.size() > 0)) {
            mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
            mRelativeLayoutSearch.setVisibility(View.GONE);
            mLinearlayoutSearchingTip.setVisibility(View.GONE);
            mButtonSearch.setVisibility(View.VISIBLE);
            refreshDeviceList();
        } else if (!mScaning) {
            mScaning = true;

            mTextViewTip.setText(R.string.devicelistpage_search_tip_all_scan);
            mLinearlayoutNoDevTip.setVisibility(View.VISIBLE);
            mRelativeLayoutSearch.setVisibility(View.VISIBLE);
            mLinearlayoutSearchingTip.setVisibility(View.VISIBLE);
            mButtonSearch.setVisibility(View.GONE);

            Intent gattServiceIntent = new Intent(this, ConfigurableDeviceScanService.class);
            bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the foreground always ends a scan, so the binding never outlives the visible
        // screen. onResume starts a fresh scan only if both lists are still empty.
        if (mScaning) {
            mScaning = false;

            mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
            mRelativeLayoutSearch.setVisibility(View.GONE);
            mLinearlayoutSearchingTip.setVisibility(View.GONE);
            mButtonSearch.setVisibility(View.VISIBLE);
            unbindService(mServiceConnection);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null lists are skipped, but the permission and the user data are always stored, even
        // when the user data is null.
        if(mDevices != null) {
            outState.putParcelableArrayList(DEVICE_LIST_KEY, mDevices);
        }
        outState.putInt(EXTRA_USER_PERMISSION, mUserPermission);
        outState.putParcelable(ConfigurableDeviceListActivity.EXTRA_USER_DAT, mUsrDat);
        if(mWifiDevices != null) {
            outState.putParcelableArrayList(WIFI_DEVICE_LIST_KEY, mWifiDevices);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // If the clock now reads earlier than the stored time, for example after it was set
            // back, the stored time resets to 0. The press then counts as a first press instead of
            // giving a negative gap that would finish at once.
            if (System.currentTimeMillis() < mExitTime) {
                mExitTime = 0;
            }

            // Example: a press at 10000 ms shows the toast and stores 10000. A press at 11500
            // gives a gap of 1500, which is not over 2000, so the screen finishes. A press at
            // 12500 instead gives 2500 and shows the toast again.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(getApplicationContext(), R.string.devicelistpage_quit_tip, Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
            }
        } else {
            // Keys other than a back-button down event keep the default handling.
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * Rebuilds the adapter from the current lists in a fixed order: clear, BLE devices, then Wi-Fi
     * devices, then notify. It changes adapter data, so the scan callbacks call it only inside
     * runOnUiThread.
     */
    private void refreshDeviceList() {
        mDeviceListAdapter.clear();

        if(mDevices != null) {
            for (ConfigurableDeviceBasicInfo dev : mDevices) {
                mDeviceListAdapter.addDeviceListItem(dev);
            }
        }

        if(mWifiDevices != null) {
            for(ConfigurableWifiDeviceBasicInfo wifiDev : mWifiDevices) {
                mDeviceListAdapter.addWifiDeviceListItem(wifiDev);
            }
        }

        mDeviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Positions 0 to n-1 hold the n BLE devices and the Wi-Fi devices follow. It holds its own
     * lists, filled only through the add methods by refreshDeviceList.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private ArrayList<ConfigurableDeviceBasicInfo> mDeviceList;
        private ArrayList<ConfigurableWifiDeviceBasicInfo> mWifiDeviceList;

        private LayoutInflater mInflator;

        public DeviceListAdapter () {
            super();
            mDeviceList = new ArrayList<ConfigurableDeviceBasicInfo>();
            mWifiDeviceList = new ArrayList<ConfigurableWifiDeviceBasicInfo>();
            mInflator = ConfigurableDeviceListActivity.this.getLayoutInflater();
        }

        public void addDeviceListItem(ConfigurableDeviceBasicInfo device) {
            mDeviceList.add(device);
        }

        public void addWifiDeviceListItem(ConfigurableWifiDeviceBasicInfo device) {
            mWifiDeviceList.add(device);
        }

        public void clear() {
            mDeviceList.clear();
            mWifiDeviceList.clear();
        }

        @Override
        public int getCount() {
            return (mDeviceList.size() + mWifiDeviceList.size());
        }

        @Override
        public Object getItem(int i) {
            // Example: with 3 BLE and 2 Wi-Fi devices, position 4 is not below 3, so it returns
            // Wi-Fi entry 4 - 3 = 1.
            if(i < mDeviceList.size()) {
                return mDeviceList.get(i);
            } else {
                return mWifiDeviceList.get(i - mDeviceList.size());
            }
        }

        @Override
        public long getItemId(int i) {
            // The position itself is the ID, so IDs move whenever the lists are rebuilt.
            return i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused as they are. Every widget below is set on each call,
            // including text colors, so no values from a previously shown device remain.
            if(view == null) {
                view = mInflator.inflate(R.layout.device_list_item, null);
            }

            final String unknownModel = ConfigurableDeviceListActivity.this.getString(R.string.devicelistpage_unknown_model);
            final String noSN = ConfigurableDeviceListActivity.this.getString(R.string.devicelistpage_no_device_sn);
            final String noLocationInfo = ConfigurableDeviceListActivity.this.getString(R.string.devicelistpage_no_user_defined_info);

            final String model, serialNumber, devImageName;
            int RSSI, status;
            String location;
            // Uses the same index split as getItem to choose the source list.
            if (i < mDeviceList.size()) {
                ConfigurableDeviceBasicInfo btDev = mDeviceList.get(i);
                status = btDev.getCurrentStatus();
                serialNumber = btDev.getSerialNumber();
                model = btDev.getModel();
                RSSI = btDev.getRemoteRssi();
                location = btDev.getLocation();
                devImageName = btDev.getDevicePhotoResName();
            } else {
                ConfigurableWifiDeviceBasicInfo wifiDev = mWifiDeviceList.get(i - mDeviceList.size());
                status = wifiDev.getCurrentStatus();
                serialNumber = wifiDev.getSerialNumber();
                model = wifiDev.getModel();
                RSSI = wifiDev.getRemoteRssi();
                location = wifiDev.getLocation();
                devImageName = wifiDev.getDevicePhotoResName();
            }

            // The default thumbnail is used when the device gives no image name. Otherwise the
            // name is looked up as a drawable in that package, and getIdentifier returns 0 when no
            // resource has that name.
            int devImageId = R.drawable.sp_20k_thumb;
            if(!TextUtils.isEmpty(devImageName)) {
                devImageId = ConfigurableDeviceListActivity.this.getResources().getIdentifier(devImageName, "drawable", "com.zalrinor.android.powerinsight");
            }
            ImageView imageViewDeviceImage = (ImageView) view.findViewById(R.id.device_list_item_imageview_model);
            imageViewDeviceImage.setImageResource(devImageId);

            TextView textViewStatus = (TextView) view.findViewById(R.id.device_list_item_textview_status);
            // Status 2 gives the green background, 3 yellow and 4 red; any other value, including
            // unset ones, gives gray.
            if(status == 2) {
                textViewStatus.setBackgroundResource(R.drawable.device_status_green);
            } else if(status == 3) {
                textViewStatus.setBackgroundResource(R.drawable.device_status_yellow);
            } else if(status == 4) {
                textViewStatus.setBackgroundResource(R.drawable.device_status_red);
            } else {
                textViewStatus.setBackgroundResource(R.drawable.device_status_gray);
            }

            TextView textViewModel = (TextView) view.findViewById(R.id.device_list_item_textview_model);
            // A null or empty model shows the unknown-model placeholder.
            if(model == null || model.isEmpty()) {
                textViewModel.setText(unknownModel);
            } else {
                textViewModel.setText(model);
            }

            TextView textViewSerialNumber = (TextView) view.findViewById(R.id.device_list_item_textview_serialnumber);
            if(serialNumber == null || serialNumber.isEmpty()) {
                textViewSerialNumber.setText(noSN);
                // The placeholder gets the no-info color and a real serial number gets the item
                // color. Both branches set a color because the row may be recycled.
                textViewSerialNumber.setTextColor(ConfigurableDeviceListActivity.this.getBaseContext().getResources().getColor(R.color.color_devicelistpage_devinfo_none));
            } else {
                textViewSerialNumber.setText(serialNumber);
                textViewSerialNumber.setTextColor(ConfigurableDeviceListActivity.this.getBaseContext().getResources().getColor(R.color.color_configureable_devicelistpage_item_serial_text));
            }

            // Map RSSI (-100..-50 dBm) to a 0..100 bar weight
            if (RSSI > -50) {
                RSSI = 100;
            } else if (RSSI < -100) {
                RSSI = 0;
            } else {
                // Example: -75 dBm gives 2 * 25 = 50 and -60 gives 80. The edges meet the clamps
                // exactly: -50 gives 100 and -100 gives 0.
                RSSI = 2 * (RSSI + 100);
            }

            // Both views have width 0 and weights RSSI and 100 - RSSI, so they share the row in
            // that ratio; an RSSI of 80 fills 80 percent with the signal bar.
            view.findViewById(R.id.device_list_item_view_rssi).setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, RSSI));
            view.findViewById(R.id.device_list_item_view_rssibackground).setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 100 - RSSI));

            TextView textViewUserDefinedInfo = (TextView) view.findViewById(R.id.device_list_item_textview_user_defined_info);
            // Location follows the serial-number pattern: a placeholder and the no-info color when
            // null or empty, otherwise the text and the location color.
            if(location == null || location.isEmpty()) {
                textViewUserDefinedInfo.setText(noLocationInfo);
                textViewUserDefinedInfo.setTextColor(ConfigurableDeviceListActivity.this.getBaseContext().getResources().getColor(R.color.color_devicelistpage_devinfo_none));
            } else {
                textViewUserDefinedInfo.setText(location);
                textViewUserDefinedInfo.setTextColor(ConfigurableDeviceListActivity.this.getBaseContext().getResources().getColor(R.color.color_configureable_devicelistpage_item_location_text));
            }
            return view;
        }
    }

    /**
     * On connect, a Wi-Fi listener and a BLE listener are installed on the service. Each has a
     * progress callback, which stores the list and redraws, and a completion callback, which ends
     * the scan and unbinds.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast expects the binder to be the service's LocalBinder, which holds only when
            // the service runs in this process.
            ConfigurableDeviceScanService scanService =
                    ((ConfigurableDeviceScanService.LocalBinder) iBinder).getService();

            scanService.setOnWifiDiscoverChangedListener(new ConfigurableDeviceScanService.OnWifiDiscoverChangedListener() {
                @Override
                public void onWifiDeviceDiscovering(
                        final int curStep,
                        final int scaned,
                        final int curVerifyIndex,
                        final int founded,
                        final ArrayList<ConfigurableWifiDeviceBasicInfo> wifiDevices) {
                    // The stored list is replaced only when founded is positive, so a progress
                    // report with no finds keeps the devices already found. The assignment happens
                    // on the calling thread, before the UI update is posted.
                    if (founded > 0) {
                        mWifiDevices = wifiDevices;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The tip text follows the scan step; any other step value leaves the
                            // current text.
                            if (curStep == ConfigurableDeviceScanService.SCAN_STEP_LESCAN) {
                                mTextViewTip.setText(R.string.devicelistpage_search_tip_wifi_scan);
                            } else if (curStep == ConfigurableDeviceScanService.SCAN_STEP_READING) {
                                // Example: verifying index 0 of 5 scanned devices gives the
                                // progress text "1/5".
                                mTextViewTip.setText(getResources().
                                        getString(R.string.devicelistpage_search_tip_wifi_verify,
                                                String.valueOf(curVerifyIndex + 1) + "/" +
                                                        String.valueOf(scaned)));
                            }

                            // In both branches the searching area stays visible and the button
                            // stays hidden while progress arrives. The no-devices tip appears only
                            // when no Wi-Fi list is held, and the list is redrawn either way.
                            if (founded > 0) {
                                mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                                mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
                                mLinearlayoutSearchingTip.setVisibility(View.VISIBLE);
                                mButtonSearch.setVisibility(View.GONE);

                                refreshDeviceList();
                            } else {
                                if (mWifiDevices != null && mWifiDevices.size() > 0) {
                                    mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                                    mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
                                    mLinearlayoutSearchingTip.setVisibility(View.VISIBLE);
                                    mButtonSearch.setVisibility(View.GONE);
                                } else {
                                    mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                                    mLinearlayoutNoDevTip.setVisibility(View.VISIBLE);
                                    mLinearlayoutSearchingTip.setVisibility(View.VISIBLE);
                                    mButtonSearch.setVisibility(View.GONE);
                                }

                                refreshDeviceList();
                            }
                        }
                    });
                }

                @Override
                public void onWifiDeviceDiscoverCompleted(final int founded,
                                                          final ArrayList<ConfigurableWifiDeviceBasicInfo> wifiDevices) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Guarded by mScaning, so if the scan already ended through a pause, a
                            // device tap or the other completion callback, nothing happens. This
                            // also avoids a second unbind. The first completion of either kind
                            // ends the whole scan for both transports.
                            if (mScaning) {
                                mScaning = false;

                                // With Wi-Fi devices held, the idle list layout returns. Otherwise
                                // the no-devices tip and the search area stay, the searching
                                // indicator hides, and the button comes back.
                                if (mWifiDevices != null && mWifiDevices.size() > 0) {
                                    mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
                                    mRelativeLayoutSearch.setVisibility(View.GONE);
                                    mLinearlayoutSearchingTip.setVisibility(View.GONE);
                                    mButtonSearch.setVisibility(View.VISIBLE);
                                } else {
                                    mLinearlayoutNoDevTip.setVisibility(View.VISIBLE);
                                    mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                                    mLinearlayoutSearchingTip.setVisibility(View.GONE);
                                    mButtonSearch.setVisibility(View.VISIBLE);
                                }

                                unbindService(mServiceConnection);
                            }
                        }
                    });
                }
            });

            scanService.setOnDeviceDiscoveredListener(new ConfigurableDeviceScanService.OnDeviceDiscoverChangedListener() {
                @Override
                public void onDeviceDiscovering(
                        final int curStep,
                        final int scaned,
                        final int curVerifyIndex,
                        final int founded,
                        final ArrayList<ConfigurableDeviceBasicInfo> devices) {
                    // Handles BLE progress like the Wi-Fi callback: the list is replaced only when
                    // founded is positive, before the UI update is posted.
                    if (founded > 0) {
                        mDevices = devices;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ConfigurableDeviceListActivity.this, "onDeviceDiscovering", Toast.LENGTH_SHORT).show();
                            // Both tip texts are BLE-specific versions of the Wi-Fi ones, with the
                            // same 1-based progress count.
                            if (curStep == ConfigurableDeviceScanService.SCAN_STEP_LESCAN) {
                                //discovering step 1 - SCAN
                                mTextViewTip.setText(R.string.devicelistpage_search_tip_blescan);
                            } else if (curStep == ConfigurableDeviceScanService.SCAN_STEP_READING) {
                                //discovering step 3 - VERIFY
                                mTextViewTip.setText(getResources().
                                        getString(R.string.devicelistpage_search_tip_bleverify,
                                                String.valueOf(curVerifyIndex + 1) + "/" +
                                                        String.valueOf(scaned)));
                            }

                            // Same layout rule as the Wi-Fi progress, but the no-devices tip
                            // depends on the BLE list.
                            if (founded > 0) {
                                mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                                mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
                                mLinearlayoutSearchingTip.setVisibility(View.VISIBLE);
                                mButtonSearch.setVisibility(View.GONE);

                                refreshDeviceList();
                            } else {
                                if (mDevices != null && mDevices.size() > 0) {
                                    mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                                    mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
                                    mLinearlayoutSearchingTip.setVisibility(View.VISIBLE);
                                    mButtonSearch.setVisibility(View.GONE);
                                } else {
                                    mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                                    mLinearlayoutNoDevTip.setVisibility(View.VISIBLE);
                                    mLinearlayoutSearchingTip.setVisibility(View.VISIBLE);
                                    mButtonSearch.setVisibility(View.GONE);
                                }

                                refreshDeviceList();
                            }
                        }
                    });
                }

                @Override
                public void onDeviceDiscoverCompleted(final int founded,
                                                      final ArrayList<ConfigurableDeviceBasicInfo> devices) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ConfigurableDeviceListActivity.this, "onDeviceDiscoverCompleted", Toast.LENGTH_SHORT).show();
                            // Same single-shot guard as the Wi-Fi completion, shared through
                            // mScaning.
                            if (mScaning) {
                                mScaning = false;

                                // The final layout is chosen from the BLE list only, mirroring the
                                // Wi-Fi completion.
                                if (mDevices != null && mDevices.size() > 0) {
                                    mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
                                    mRelativeLayoutSearch.setVisibility(View.GONE);
                                    mLinearlayoutSearchingTip.setVisibility(View.GONE);
                                    mButtonSearch.setVisibility(View.VISIBLE);
                                } else {
                                    mLinearlayoutNoDevTip.setVisibility(View.VISIBLE);
                                    mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                                    mLinearlayoutSearchingTip.setVisibility(View.GONE);
                                    mButtonSearch.setVisibility(View.VISIBLE);
                                }

                                unbindService(mServiceConnection);

                                // The no-new-device dialog appears only when this completion
                                // reports no finds and is the callback that actually ended the
                                // scan.
                                if(founded <= 0) {
                                    final MessageDialogFragment messageDialog =
                                            MessageDialogFragment.newInstance(getResources().getString(
                                                    R.string.devicelistpage_search_tip_ble_nofindnewdev));
                                    messageDialog
                                            .show(ConfigurableDeviceListActivity.this.getSupportFragmentManager(),
                                                    "MessageDialogFragment");
                                }
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
}
