/*
 * Shows one combined list of configurable devices found over Bluetooth LE and over Wi-Fi, and lets
 * the user start a search and open a device's settings screen. A search binds
 * ConfigurableDeviceScanService; on connection, listeners are registered for progress and
 * completion of both scans. Each callback stores the latest verified device lists in activity
 * fields and posts view updates to the UI thread. The flags mScaning, mScanBleCompleted and
 * mScanWifiCompleted are shared by these callbacks, the lifecycle methods and the menu. Every
 * unbind happens only while mScaning is true, so it always follows a bind. The nested adapter
 * rebuilds its rows from the two lists, BLE devices first.
 */
package com.zalrinor.android.powerinsight.configurable.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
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
import com.zalrinor.android.powerinsight.util.BitmapUtil;
import com.zalrinor.android.powerinsight.util.PublicClass;

import java.util.ArrayList;

/**
 * Saves the user data, the permission level and both device lists across recreation; onResume
 * starts a search by itself only when there is no user data or the account level is 2.
 */
public class ConfigurableDeviceListActivityCombined extends FragmentActivity {
	
	private TextView mTextViewTip;
	private ListView mDeviceListView;
	private LinearLayout mLinearlayoutNoDevTip;
	private RelativeLayout mRelativeLayoutSearch;
	private LinearLayout mLinearlayoutSearchingTip;
	
	private Button mButtonSearch;
	
	/**
	 * True from the bindService call in startSearch or onResume until the search ends or is
	 * stopped; every unbindService call is guarded by this flag.
	 */
	private boolean mScaning;
	private static final String DEVICE_LIST_KEY = "com.zalrinor.android.powerinsight.ConfigurableDeviceListActivityCombined.DEVICE_LIST_KEY";
	private static final String WIFI_DEVICE_LIST_KEY = "com.zalrinor.android.powerinsight.ConfigurableDeviceListActivityCombined.WIFI_DEVICE_LIST_KEY";
	private DeviceListAdapter mDeviceListAdapter;
	
	private ArrayList<ConfigurableDeviceBasicInfo> mDevices;
	private ArrayList<ConfigurableWifiDeviceBasicInfo> mWifiDevices;
	
	/**
	 * Time of the last back press that showed the quit toast, in milliseconds; 0 means no pending
	 * press.
	 */
	private long mExitTime = 0;
    //确认是否完成了Wifi设备扫描
    private boolean mScanWifiCompleted = true;
    //确认是否完成了BLE设备扫描
    private boolean mScanBleCompleted = false;
    
	public static final String EXTRA_USER_PERMISSION = "com.zalrinor.android.powerinsight.configurable.ui.ConfigurableDeviceListActivityCombined.USER_PERMISSION";
	public static final String EXTRA_USER_DAT = "com.zalrinor.android.powerinsight.configurable.ui.ConfigurableDeviceListActivityCombined.USER_DAT";
	
	/**
	 * Read from the launching intent or the saved state, and passed on unchanged to the BLE or
	 * Wi-Fi device screen when a row is tapped.
	 */
	private int mUserPermission = PublicClass.USER_PERMISSION_DEFAULT;
	
	/**
	 * Null when the launching intent carried no user data; null is treated like account level 2,
	 * both for hiding account management and for auto-searching.
	 */
	private Dat mUserDat;
	
	/**
	 * Rebuilds the adapter from scratch out of the two activity lists. The adapter keeps its own
	 * copies, so it must be cleared first or rows would repeat on every progress callback. Null
	 * lists are skipped, and BLE entries are added before Wi-Fi ones, which fixes the row order
	 * that getItem relies on.
	 */
	private void refreshDeviceList(){
		mDeviceListAdapter.clear();
		
		if(mDevices != null)
			for(ConfigurableDeviceBasicInfo dev : mDevices)
				mDeviceListAdapter.addDeviceListItem(dev);
		
		if(mWifiDevices!=null)
            for(ConfigurableWifiDeviceBasicInfo wifiDev : mWifiDevices)
    			mDeviceListAdapter.addWifiDeviceListItem(wifiDev);
		
		mDeviceListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Lives for the whole activity, so the same instance is passed to every bind and unbind.
	 * Listeners are attached afresh on each connection, replacing those set during any earlier
	 * search.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection(){
		
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service){
			
			// The cast only works because the service is bound in-process and hands back its
			// LocalBinder.
			ConfigurableDeviceScanService deviceScanService = ((ConfigurableDeviceScanService.LocalBinder) service).getService();
			deviceScanService.setOnWifiDiscoverChangedListener(
                    new ConfigurableDeviceScanService.OnWifiDiscoverChangedListener() {
                @Override
                public void onWifiDeviceDiscovering(final int curStep,
                        final int scanedWifiDevCount,
                        final int curVerifyWifiDevIndex,
                        final int verifiedWifiDevCount,
                        final ArrayList<ConfigurableWifiDeviceBasicInfo> devices) {
                    // The field is replaced only when at least one device is verified, so a
                    // zero-count progress report keeps the list found so far. This assignment runs
                    // on the caller's thread before the UI update is posted.
                    if (verifiedWifiDevCount > 0) {
                        mWifiDevices = devices;
                    }

                    // View changes must run on the main thread, and the listener may be called
                    // from another one.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (curStep == ConfigurableDeviceScanService.SCAN_STEP_LESCAN) {
                                mTextViewTip.setText(R.string.devicelistpage_search_tip_wifi_scan);
                            } else if (curStep == ConfigurableDeviceScanService.SCAN_STEP_READING) {
                                // Shows verification progress as a one-based index over the scan
                                // count; for example, index 0 of 3 scanned devices reads "1/3".
                                mTextViewTip.setText(getResources().getString(
                                        R.string.devicelistpage_search_tip_wifi_verify,
                                        (String.valueOf(curVerifyWifiDevIndex + 1)+ "/" + String.valueOf(scanedWifiDevCount))));
                            }

                            // With verified Wi-Fi devices, the no-device tip is hidden and the
                            // searching tip stays visible. In every progress case the search
                            // button stays hidden until the scan ends.
                            if (verifiedWifiDevCount > 0) {
                                mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                                mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
                                mLinearlayoutSearchingTip.setVisibility(View.VISIBLE);
                                mButtonSearch.setVisibility(View.GONE);
                                refreshDeviceList();
                            } else {
                                // Only when both lists are empty does the no-device tip appear, so
                                // BLE results already on screen keep it hidden.
                                if ( (mWifiDevices == null || mWifiDevices.size() <= 0)
                                        && (mDevices == null || mDevices.size() <= 0)) {
                                    // Not any device be found
                                    mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                                    mLinearlayoutNoDevTip.setVisibility(View.VISIBLE);
                                    mLinearlayoutSearchingTip.setVisibility(View.VISIBLE);
                                    mButtonSearch.setVisibility(View.GONE);
                                } else {
                                    // Some devices are already listed, keep searching
                                    mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                                    mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
                                    mLinearlayoutSearchingTip.setVisibility(View.VISIBLE);
                                    mButtonSearch.setVisibility(View.GONE);
                                }
                                refreshDeviceList();
                            }
                        }
                    });
                }

                // Wi-Fi completion clears mScaning only if the BLE scan has already finished, then
                // marks Wi-Fi as done. The views are reset and the service is unbound only once
                // both flags are true. The whole body is skipped if the search was already
                // stopped, for example by a row tap or onPause.
                @Override
                public void onWifiDeviceDiscoverCompleted(final int verifiedWifiDevCount,
                        final ArrayList<ConfigurableWifiDeviceBasicInfo> devices) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mScaning) {
                                if (mScanBleCompleted) {
                                    mScaning = false;
                                }
                                mScanWifiCompleted = true;

                                // Since startSearch and onResume set mScanWifiCompleted to true at
                                // the start, this test passes as soon as BLE has completed.
                                if(mScanBleCompleted && mScanWifiCompleted){
                                    if ((mDevices != null && mDevices.size() > 0) ||
                                            (mWifiDevices != null && mWifiDevices.size() > 0) || mScaning) {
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
                                    // Unbinding here ends the search; mScaning is already false at
                                    // this point, so the later guarded unbind calls skip it.
                                    unbindService(mServiceConnection);
                                }
                            }

                        }

                    });
                }
			});

			// Mirrors the Wi-Fi listener for Bluetooth LE: it stores the verified list only when
			// the count is positive and shows scan or verification progress on the UI thread.
			deviceScanService.setOnDeviceDiscoveredListener(new ConfigurableDeviceScanService.OnDeviceDiscoverChangedListener(){
				@Override
				public void onDeviceDiscovering(final int curStep, final int scanedBleDevCount, final int curVerifyBleDevIndex, final int verifiedBleDevCount,
						final ArrayList<ConfigurableDeviceBasicInfo> devices){
					if(verifiedBleDevCount > 0)
						mDevices = devices;
				
					runOnUiThread(new Runnable(){
						
						@Override
						public void run(){
							
							if(curStep == ConfigurableDeviceScanService.SCAN_STEP_LESCAN){
								mTextViewTip.setText(R.string.devicelistpage_search_tip_blescan);
							}else if(curStep == ConfigurableDeviceScanService.SCAN_STEP_READING){
                                // Same progress format as the Wi-Fi tip: the current index plus
                                // one, over the number of scanned BLE devices.
                                mTextViewTip.setText(getResources().getString(R.string.devicelistpage_search_tip_bleverify, 
										(String.valueOf(curVerifyBleDevIndex + 1)+ "/" + String.valueOf(scanedBleDevCount))));
							}
							
							// Same view states as the Wi-Fi progress branch; the list is refreshed
							// in both branches so that rows from the other transport stay visible.
							if(verifiedBleDevCount > 0){
								mRelativeLayoutSearch.setVisibility(View.VISIBLE);
								mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
								mLinearlayoutSearchingTip.setVisibility(View.VISIBLE);
								mButtonSearch.setVisibility(View.GONE);
								
								refreshDeviceList();
							} else {
								if ( (mDevices == null || mDevices.size() <= 0)
                                        && (mWifiDevices == null || mWifiDevices.size() <= 0)) {
                                    // Not any device be found
                                    mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                                    mLinearlayoutNoDevTip.setVisibility(View.VISIBLE);
                                    mLinearlayoutSearchingTip.setVisibility(View.VISIBLE);
                                    mButtonSearch.setVisibility(View.GONE);
                                } else {
                                    // Some devices are already listed, keep searching
                                    mRelativeLayoutSearch.setVisibility(View.VISIBLE);
                                    mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
                                    mLinearlayoutSearchingTip.setVisibility(View.VISIBLE);
                                    mButtonSearch.setVisibility(View.GONE);
                                }
								refreshDeviceList();
								
							}
						}
					});
				}

				@Override
				public void onDeviceDiscoverCompleted(final int verifiedBleDevCount, final ArrayList<ConfigurableDeviceBasicInfo> devices){
					runOnUiThread(new Runnable(){

						@Override
						public void run(){
							// Runs only while a search is active, so a late completion after the
							// user stopped the search changes nothing.
							if (mScaning){
								if (mScanWifiCompleted) {
                                    mScaning = false;
                                }
								mScanBleCompleted = true;

                                // Wi-Fi is assumed complete from the start of the search, so in
                                // practice this branch ends the search when BLE finishes.
                                if(mScanBleCompleted && mScanWifiCompleted){
                                    if ((mDevices != null && mDevices.size() > 0) ||
                                            (mWifiDevices != null && mWifiDevices.size() > 0) || mScaning) {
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

								// When BLE verified nothing, a dialog is shown, even if Wi-Fi
								// devices or earlier results are listed.
								if(verifiedBleDevCount <= 0){
									MessageDialogFragment.newInstance(getResources().getString(R.string.devicelistpage_search_tip_ble_nofindnewdev))
									.show(getSupportFragmentManager(), "MessageDialogFragment");
								}
							}
						}
					});
				}
				
			});
			
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName){
			
		}
		
	};

    
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);

		Intent intent = getIntent();
		// Intent extras give the starting permission and user data; a saved state read further
		// down overrides them.
		if (null != intent) {
			mUserPermission = intent.getIntExtra(EXTRA_USER_PERMISSION, PublicClass.USER_PERMISSION_DEFAULT);
			mUserDat = (Dat) intent.getParcelableExtra(EXTRA_USER_DAT);
		}
		
		// The search button and the options menu both lead to startSearch, which shows a busy
		// toast instead of binding again.
		mButtonSearch = (Button) findViewById(R.id.activity_device_list_button_search);
		mButtonSearch.setOnClickListener(new View.OnClickListener(){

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
		mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){

                // Tapping a row stops any running search first: it resets the views and unbinds,
                // so scan callbacks no longer update the list while the device screen is open.
                if (mScaning) {
                    mScaning = false;
                    mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
                    mRelativeLayoutSearch.setVisibility(View.GONE);
                    mLinearlayoutSearchingTip.setVisibility(View.GONE);
                    mButtonSearch.setVisibility(View.VISIBLE);
                    unbindService(mServiceConnection);
                }


				final Object obj = mDeviceListAdapter.getItem(position);
				// Rows past the BLE entries hold Wi-Fi objects, so the runtime type picks the
				// target screen; each screen gets the device under its own extra key along with
				// the user permission.
				if(obj instanceof ConfigurableWifiDeviceBasicInfo){
					final Intent intent = new Intent(ConfigurableDeviceListActivityCombined.this, ConfigurableWifiDeviceActivity.class);
					intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableWifiDeviceActivity.DEVICE", (ConfigurableWifiDeviceBasicInfo) obj);
					intent.putExtra("com.zalrinor.android.powerinsight.configurable.ui.wifi.ConfigurableWifiDeviceActivity.USER_PERMISSION", mUserPermission);
					ConfigurableDeviceListActivityCombined.this.startActivity(intent);
				}else{
					final Intent intent = new Intent(ConfigurableDeviceListActivityCombined.this, ConfigurableDeviceActivity.class);
					intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableDeviceActivity.DEVICE", (ConfigurableDeviceBasicInfo) mDeviceListAdapter.getItem(position));
					intent.putExtra("com.zalrinor.android.powerinsight.configurable.ui.ble.ConfigurableDeviceActivity.USER_PERMISSION", mUserPermission);
					ConfigurableDeviceListActivityCombined.this.startActivity(intent);
				}
				
			}
		});
		
		// getParcelableArrayList returns null for a key that was never saved, which leaves the
		// list null just as it was before the first search.
		if (null != savedInstanceState) {
	        mDevices = savedInstanceState.getParcelableArrayList(DEVICE_LIST_KEY);
	        mWifiDevices = savedInstanceState.getParcelableArrayList(WIFI_DEVICE_LIST_KEY);
			mUserPermission = savedInstanceState.getInt(EXTRA_USER_PERMISSION, PublicClass.USER_PERMISSION_DEFAULT);
			mUserDat = (Dat) savedInstanceState.getParcelable(EXTRA_USER_DAT);
		}
		
		// A restored activity never resumes a search, because the service binding is not carried
		// over; the search button is shown so the user can start one.
		mScaning = false;
		getActionBar().setLogo(R.drawable.ic_logo);
		mRelativeLayoutSearch.setVisibility(View.VISIBLE);
		mLinearlayoutSearchingTip.setVisibility(View.GONE);
		mButtonSearch.setVisibility(View.VISIBLE);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.device_list, menu);
		
		// The account management entry is hidden when there is no user data or the account level
		// is 2.
		final MenuItem accountManageItem = menu.findItem(R.id.device_list_account_manage);
		
		// account level 2 has no account management
		if (null == mUserDat || 2 == mUserDat.user.accountLevel) {
			accountManageItem.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * Starting a search sets mScaning before binding, so a second call while bound only shows the
	 * busy toast. The BLE flag is cleared and the Wi-Fi flag set, so the search ends when the BLE
	 * scan completes.
	 */
	private void startSearch(){
		if(!mScaning){
			mScaning = true;
			
			//开始之前，认为完成了Wifi扫描，等待BLE扫描
			mScanBleCompleted = false;
            mScanWifiCompleted = true;

            mTextViewTip.setText(R.string.devicelistpage_search_tip_all_scan);
			// The no-device tip stays hidden when either list already has entries from an earlier
			// search.
			if((mDevices != null && mDevices.size() > 0) || (mWifiDevices != null && mWifiDevices.size() > 0)){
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

			Intent gattServiceIntent = new Intent(ConfigurableDeviceListActivityCombined.this, ConfigurableDeviceScanService.class);
			// BIND_AUTO_CREATE creates the service if needed; the scan listeners are attached only
			// in onServiceConnected.
			bindService(gattServiceIntent, mServiceConnection, ConfigurableDeviceListActivityCombined.BIND_AUTO_CREATE);
		} else
			Toast.makeText(ConfigurableDeviceListActivityCombined.this, R.string.devicelistpage_search_busy, Toast.LENGTH_SHORT).show();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Every handled item returns true; unknown ids fall through to the superclass result.
		boolean result = true;
		switch(item.getItemId()){
		case R.id.device_list_action_start_search:
			//搜索设备
			startSearch();
			break;
		// Passes the user data under the account screen's own extra key; the item is hidden for
		// level 2 or missing user data.
		case R.id.device_list_account_manage:
			final Intent accountManageIntent = new Intent(this, AccountManageActivity.class);
			accountManageIntent.putExtra("com.zalrinor.android.powerinsight.configurable.ui.AccountManageActivity.USER_DAT", mUserDat);
			startActivity(accountManageIntent);
			break;
		case R.id.device_list_action_about:
            // 如果有扫描状态停止，显示扫描出的设备，防止数据消息
            if (mScaning) {
                mScaning = false;
                mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
                mRelativeLayoutSearch.setVisibility(View.GONE);
                mLinearlayoutSearchingTip.setVisibility(View.GONE);
                mButtonSearch.setVisibility(View.VISIBLE);
                unbindService(mServiceConnection);
            }

			final Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.device_list_action_exit:
			// Exit goes back to the init screen and finishes this activity, removing it from the
			// back stack.
			final Intent intentExit = new Intent(this, InitActivity.class);
			startActivity(intentExit);
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public boolean onMenuOpened(int featureId, android.view.Menu menu){

		// Only delegates to the superclass.
		return super.onMenuOpened(featureId, menu);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// search automatically only without a user or for account level 2
		if (null == mUserDat || 2 == mUserDat.user.accountLevel) {
			// When devices are already listed, for example after returning from a device screen,
			// the list is redrawn and no new search starts.
			if((mDevices != null && mDevices.size() > 0) || 
                    (mWifiDevices != null && mWifiDevices.size() > 0)){
				mLinearlayoutNoDevTip.setVisibility(View.INVISIBLE);
				mRelativeLayoutSearch.setVisibility(View.GONE);
				mLinearlayoutSearchingTip.setVisibility(View.GONE);
				mButtonSearch.setVisibility(View.VISIBLE);
				refreshDeviceList();
			}else if(!mScaning){
				// Like startSearch, this path waits for the BLE scan before ending the search.
				mScaning = true;
				mScanBleCompleted = false;
				mScanWifiCompleted = true;
				mTextViewTip.setText(R.string.devicelistpage_search_tip_all_scan);
				mLinearlayoutNoDevTip.setVisibility(View.VISIBLE);
				mRelativeLayoutSearch.setVisibility(View.VISIBLE);
				mLinearlayoutSearchingTip.setVisibility(View.VISIBLE);
				mButtonSearch.setVisibility(View.GONE);
				Intent gattServiceIntent = new Intent(ConfigurableDeviceListActivityCombined.this, ConfigurableDeviceScanService.class);
				bindService(gattServiceIntent, mServiceConnection, ConfigurableDeviceListActivityCombined.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Pausing ends any running search and unbinds, so callbacks never reach a paused activity;
	 * onResume may start a new one if the lists are still empty.
	 */
	@Override
	protected void onPause() {
		super.onPause();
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
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		if (mDevices  != null) {
            outState.putParcelableArrayList(DEVICE_LIST_KEY, mDevices);
        }
		outState.putInt(EXTRA_USER_PERMISSION, mUserPermission);
		outState.putParcelable(EXTRA_USER_DAT, mUserDat);
		
		if(mWifiDevices != null){
			outState.putParcelableArrayList(WIFI_DEVICE_LIST_KEY, mWifiDevices);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event){
		boolean result;
		
		// Back is consumed here: the first press shows a toast, and a second press within 2000 ms
		// finishes the activity. For example, presses at 10000 and 11500 ms give a gap of 1500, so
		// the activity closes.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			// A clock that has moved backwards resets the stored time, so the next press counts as
			// a first press again.
			if(System.currentTimeMillis() < mExitTime)
				mExitTime = 0;
			// press back twice within 2 seconds to exit
			if(System.currentTimeMillis() - mExitTime > 2 * 1000){
				Toast.makeText(getApplicationContext(), R.string.devicelistpage_quit_tip, Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			}else
				finish();
			result = true;
		}else
			result = super.onKeyDown(keyCode, event);
		
		return result;
	}
	
	//设备列表的适配器
	private class DeviceListAdapter extends BaseAdapter{
		
		/**
		 * Owned by the adapter and filled only through refreshDeviceList; positions below this
		 * list's size are BLE rows, the rest are Wi-Fi rows.
		 */
		private ArrayList<ConfigurableDeviceBasicInfo> mDeviceList;
		private ArrayList<ConfigurableWifiDeviceBasicInfo> mWifiDeviceList;
		private LayoutInflater mInflator;
		
		public DeviceListAdapter(){
			mDeviceList = new ArrayList<ConfigurableDeviceBasicInfo>();
			mWifiDeviceList = new ArrayList<ConfigurableWifiDeviceBasicInfo>();
			mInflator = ConfigurableDeviceListActivityCombined.this.getLayoutInflater();
		}
		
		/**
		 * Adds a row without notifying the view; refreshDeviceList calls notifyDataSetChanged
		 * after adding all rows.
		 */
		public void addDeviceListItem(ConfigurableDeviceBasicInfo item){
			mDeviceList.add(item);
		}

		public void addWifiDeviceListItem(ConfigurableWifiDeviceBasicInfo item){
			mWifiDeviceList.add(item);
		}
		
		/**
		 * Empties both lists so that refreshDeviceList can rebuild them without duplicates.
		 */
		public void clear(){
			mDeviceList.clear();
			mWifiDeviceList.clear();
		}
		
		@Override
		public int getCount(){
			// Count of rows in the combined list.
			return mDeviceList.size() + mWifiDeviceList.size();
		}

		@Override
		public Object getItem(int position){
			// Maps a flat position onto the two lists; with 2 BLE and 3 Wi-Fi devices, position 3
			// returns Wi-Fi entry 1.
			return (position < mDeviceList.size())?mDeviceList.get(position):mWifiDeviceList.get(position - mDeviceList.size());
		}

		@Override
		public long getItemId(int position){
			// Uses the position as the id, so ids are not stable across refreshes.
			return position;
		}

		@Override
		@SuppressLint("InflateParams") 
		public View getView(int position, View convertView, ViewGroup parent){
			// Inflates a row only when no recycled view is passed in; every field below is
			// rewritten, so recycled rows show no stale data.
			if(convertView == null){
				convertView = mInflator.inflate(R.layout.device_list_item, null);
			}
			
			String strUnknowModel = getString(R.string.devicelistpage_unknown_model);		// 设备型号未知
			String strNoSerialNumber = getString(R.string.devicelistpage_no_device_sn);	// 设备序列号
			String strUserdefinedInfo = getString(R.string.devicelistpage_no_user_defined_info);// 设备自定义信息
			String strModel;			// 设备型号
			String strSerialNumber;		// 设备序列号
			int rssi;					// 网络信号强度
			String strUserdefinedText;	// 设备自定义信息
			int deviceImageResID;		// 设备图片资源定义
			String strDeviceImageName;	// 设备图片名称
			int connectImageResID;		// 连接类型图片资源定义
			int deviceStatusImageResID;	// 设备状态图片资源定义
			int deviceStatus;			// 设备状态
			int nRssi;

			// Default thumbnail, kept unless the device supplies a non-empty image resource name.
			deviceImageResID = R.drawable.sp_20k_thumb;
			if(position < mDeviceList.size()){
				connectImageResID = R.drawable.devicelist_item_connect_ble;

				ConfigurableDeviceBasicInfo deviceBasicInfo = mDeviceList.get(position);
				deviceStatus = deviceBasicInfo.getCurrentStatus();
	        	
				strSerialNumber = deviceBasicInfo.getSerialNumber();
				strModel = deviceBasicInfo.getModel();
				nRssi = deviceBasicInfo.getRemoteRssi();
				strUserdefinedText = deviceBasicInfo.getLocation();
				strDeviceImageName = deviceBasicInfo.getDevicePhotoResName();
			} else{
				connectImageResID = R.drawable.device_list_item_connect_wifi;

				ConfigurableWifiDeviceBasicInfo wifiDeviceBasicInfo = mWifiDeviceList.get(position - mDeviceList.size());
				deviceStatus = wifiDeviceBasicInfo.getCurrentStatus();
				strSerialNumber = wifiDeviceBasicInfo.getSerialNumber();
				strModel = wifiDeviceBasicInfo.getModel();
				nRssi = wifiDeviceBasicInfo.getRemoteRssi();
				strUserdefinedText = wifiDeviceBasicInfo.getLocation();
				strDeviceImageName = wifiDeviceBasicInfo.getDevicePhotoResName();
			}
			
			// The name is looked up as a drawable in the app's own package.
			if(!TextUtils.isEmpty(strDeviceImageName)){
				deviceImageResID = getResources().getIdentifier(strDeviceImageName, "drawable", "com.zalrinor.android.powerinsight");
            }
			
			ImageView imageViewDeviceImage = (ImageView) convertView.findViewById(R.id.device_list_item_imageview_model);
			// The image is decoded at a requested size of 75 by 75.
			imageViewDeviceImage.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(
					getResources(), deviceImageResID, 75, 75));
			
			TextView textStatus = (TextView) convertView.findViewById(R.id.device_list_item_textview_status);
			// Status values 4, 3 and 2 map to red, yellow and green backgrounds; any other value
			// shows gray.
			if (deviceStatus == 4) {
				deviceStatusImageResID = R.drawable.device_status_red;
			} else if (deviceStatus == 3) {
				deviceStatusImageResID = R.drawable.device_status_yellow;
			} else if (deviceStatus == 2) {
				deviceStatusImageResID = R.drawable.device_status_green;
			} else {
				deviceStatusImageResID = R.drawable.device_status_gray;
			}
			textStatus.setBackgroundResource(deviceStatusImageResID);
	        
	        TextView textModel = (TextView) convertView.findViewById(R.id.device_list_item_textview_model);
	        // Null and empty models both fall back to the unknown-model text.
	        if(strModel != null && !strModel.isEmpty()){
	        	textModel.setText(strModel);
			}else
				textModel.setText(strUnknowModel);
	        
	        TextView textSerialNumber = (TextView) convertView.findViewById(R.id.device_list_item_textview_serialnumber);
			// Both branches use the same text color; only the text differs.
			if(strSerialNumber != null && !strSerialNumber.isEmpty()) {
				textSerialNumber.setText(strSerialNumber);
				textSerialNumber.setTextColor(getBaseContext().getResources().getColor(R.color.color_configureable_devicelistpage_item_serial_text));
			} else {
				textSerialNumber.setText(strNoSerialNumber);
				textSerialNumber.setTextColor(getBaseContext().getResources().getColor(R.color.color_configureable_devicelistpage_item_serial_text));
			}
			
			//RSSI
			rssi = nRssi;
			// Maps the signal strength onto a 0 to 100 scale: above -50 gives 100, below -100
			// gives 0, and anything in between gives (rssi + 100) * 2. For example, -70 gives 60
			// and -50 gives 100.
			if(rssi > -50)
				rssi = 100;
			else if(rssi < -100)
				rssi = 0;
			else
				rssi = (rssi + 100) * 2;
			// The two views split the row by layout weight, so the bar fills rssi percent of the
			// width and the background fills the rest; for example, 60 and 40.
			convertView.findViewById(R.id.device_list_item_view_rssi).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, rssi));
			convertView.findViewById(R.id.device_list_item_view_rssibackground).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - rssi));

			TextView textViewUserDefined = (TextView) convertView.findViewById(R.id.device_list_item_textview_user_defined_info);
			// A missing location shows placeholder text in a separate color, so it stands apart
			// from a real value.
			if(strUserdefinedText != null && !strUserdefinedText.isEmpty()) {
				textViewUserDefined.setText(strUserdefinedText);
				textViewUserDefined.setTextColor(getBaseContext().getResources().getColor(R.color.color_configureable_devicelistpage_item_location_text));
			} else {
				textViewUserDefined.setText(strUserdefinedInfo);
				textViewUserDefined.setTextColor(getBaseContext().getResources().getColor(R.color.color_devicelistpage_devinfo_none));
			}
			
			//连接方式的图标
			ImageView connectImage = (ImageView) convertView.findViewById(R.id.device_list_item_imageview_connect_type);
			// BLE or Wi-Fi icon, chosen by which list the position fell into.
			connectImage.setImageResource(connectImageResID);
			return convertView;
		}
		
	}
	
}
