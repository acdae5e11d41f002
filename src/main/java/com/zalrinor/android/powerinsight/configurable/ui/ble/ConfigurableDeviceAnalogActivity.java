/*
 * Binds to ConfigurableDeviceViewService in onStart, asks it for the device described by the
 * parcelable from the launching intent or saved state, and releases that device and unbinds in
 * onStop. Once the device arrives, a ViewPager gets one fragment per read-only function. The
 * current page, the title and the device's foreground Modbus block list are kept in step whenever
 * the user swipes or picks a function from the change sub-menu. While a device is held, a handler
 * reposts a runnable every 1500 ms that toggles the connecting overlay and rebuilds the share
 * intent; the action bar can also save that same text to a file.
 */
package com.zalrinor.android.powerinsight.configurable.ui.ble;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.Utils;
import com.zalrinor.android.powerinsight.config.Function;
import com.zalrinor.android.powerinsight.config.ReadonlyFunction;
import com.zalrinor.android.powerinsight.device.ConfigurableDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.ConfigurableDeviceViewService;
import com.zalrinor.android.powerinsight.device.Device;

import java.util.List;

/**
 * Shows the read-only functions of a viewed device, one page per function.
 */
public class ConfigurableDeviceAnalogActivity extends FragmentActivity {
	
	
	/**
	 * These keys serve both as intent extras from the caller and as keys in the saved-state
	 * bundle, so onCreate reads the same names from whichever source is present.
	 */
	public static final String ARG_DEVICE_KEY = "com.zalrinor.android.powerinsight.ConfigurableDeviceAnalogActivity.ARG_DEVICE_KEY";
	public static final String ARG_FUN_ID_KEY = "com.zalrinor.android.powerinsight.ConfigurableDeviceAnalogActivity.ARG_FUN_ID_KEY";
	public static final String ARG_FUN_NM_RES_ID_KEY = "com.zalrinor.android.powerinsight.ConfigurableDeviceAnalogActivity.ARG_FUN_NM_RES_ID_KEY";
	
	/**
	 * 显示数据的刷新周期。
	 */
	private static final int DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS = 1500;
	
	

	/**
	 * Identifies the device to request from the service and to release by address in onStop; if it
	 * is null the service is never asked and the activity finishes with a toast.
	 */
	private ConfigurableDeviceBasicInfo mDeviceBasicInfo = null; 
	private String mFunctionId = null;
	private int mFunctionNameResId = 0;
	/**
	 * Set only in onServiceConnected and cleared in onStop; its nullness is what stops the refresh
	 * loop and keeps the change menu item hidden.
	 */
	private Device mDevice; 								//查看的设备
	private ConfigurableDeviceViewService mDeviceViewService;
    private Handler mHandler;
    private LinearLayout mLinearLayoutConnecting;
	
    private ViewPager mViewPager;
    private ShareActionProvider mShareActionProvider;
    private DeviceAnalogFragmentPagerAdapter mDeviceAnalogFragmentPagerAdapter;
    
    
    
    private void refreshDisplayData() {
    	
    	// The overlay stays visible while there is no device or the device is connecting, and is
    	// hidden otherwise.
    	if (mDevice == null) { //设备尚未连接
    		mLinearLayoutConnecting.setVisibility(View.VISIBLE);
    	} else if (mDevice.isConnecting()) { //设备正在连接，或这断开后又连上了，没有数据
    		mLinearLayoutConnecting.setVisibility(View.VISIBLE);
    	} else {
    		mLinearLayoutConnecting.setVisibility(View.INVISIBLE);
    	}
    }
    
    
    private void refreshShareIntent() {
    	
    	// The provider is null until onCreateOptionsMenu has run, so early refreshes skip sharing;
    	// a null share text keeps the previously set intent.
    	if (mShareActionProvider != null) {
			String shareText = Utils.getShareText(mFunctionId, mDevice, mDeviceBasicInfo, getResources());
			if (shareText != null) {
	    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    		shareIntent.setType("text/plain");
	    		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	    		mShareActionProvider.setShareIntent(shareIntent);
			}
		}
    	
    	
    }
    
    /**
     * 切换到functionId对应的页面，并调用mDevice.setForegroundModbusBlock(...)
     * 设置下一次refresh时要读取的block。
     * @param functionId
     */
    private void changeDisplayPage(String functionId) {
		// The pager position equals the index in getReadonlyFunction(), because the adapter builds
		// its pages from the same list; the ids are compared ignoring case, and with no match
		// nothing changes.
		if (mDevice != null) {
			List<Function> funList = mDevice.getConfig().getReadonlyFunction();
			ReadonlyFunction fun = null;
			for (int i = 0; i < funList.size() ; i++) {
				fun = (ReadonlyFunction)funList.get(i);
				if (fun.getId().equalsIgnoreCase(functionId)) {
					mDevice.setForegroundModbusBlock(fun.getRelatedBlockList());
					// When the index differs from the current page, the page-change listener also
					// runs and sets the same block list and title again.
					mViewPager.setCurrentItem(i, false);
					break;
				}
			}
		}
	}
    
    /**
     * 根据functionId查找标题的字串资源id，供setTitle(int resourceId)使用。
     * 
     * @param functionId
     */
    private void setFunctionNameResId(String functionId) {

    	if (mDevice != null) {
    		Function fun = mDevice.getConfig().getFunction(functionId);
    		if (fun != null) {
    			String nameResName = fun.getNameResName();
    			
    			// getIdentifier returns 0 when no string of that name exists, so the title id
    			// becomes 0 in that case; when the function is not found the old id is kept.
    			mFunctionNameResId = getResources().getIdentifier(nameResName, "string", "com.zalrinor.android.powerinsight");
    		}
    	}
    }
    
    /**
     * Reschedules itself only while mDevice is non-null, so clearing mDevice in onStop ends the
     * chain at its next run instead of removing the callback.
     */
    private final Runnable mRefreshDisplayDataRunnable = new Runnable() {
		@Override
		public void run() {
			if (mDevice != null) {
				refreshDisplayData();
				refreshShareIntent();
				mHandler.postDelayed(mRefreshDisplayDataRunnable, DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS);
			}
		}
    	
    };


    
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The cast requires the binder to be the service's LocalBinder, that is, a service
			// running in this process.
			mDeviceViewService = ((ConfigurableDeviceViewService.LocalBinder) service).getService();
			
			if (mDeviceBasicInfo != null) {
	            mDevice = mDeviceViewService.viewDevice(mDeviceBasicInfo);
			}
			

            // mDevice is null here either because no basic info was passed or because the service
            // returned none; in both cases the activity finishes.
            if (mDevice == null) {
                Toast.makeText(ConfigurableDeviceAnalogActivity.this, R.string.devicepage_no_view_device, Toast.LENGTH_SHORT).show();
                navigateUp();
            } else {

            	/* 设置当前要显示的blockList */
        		com.zalrinor.android.powerinsight.config.Function curFun = mDevice.getConfig().getFunction(mFunctionId);
        		if (curFun != null) {
            		// If mFunctionId names no function, the device's foreground block list is left
            		// unchanged.
            		mDevice.setForegroundModbusBlock(((ReadonlyFunction)curFun).getRelatedBlockList());
            	}
        		
            	/* 预先保证mDevice已经有值 */
            	invalidateOptionsMenu(); //调用这个会导致 onCreateOptionsMenu()的调用
        		// Created only after mDevice is known to be non-null, since getCount and getItem
        		// dereference it immediately.
        		mDeviceAnalogFragmentPagerAdapter = new DeviceAnalogFragmentPagerAdapter(getSupportFragmentManager(), mDevice);
            	
                mViewPager.setAdapter(mDeviceAnalogFragmentPagerAdapter);
                mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                	@Override
                	public void onPageSelected(int position) {
                		if (mDevice != null) { //按理，到了这里mDevice一定应该是不为null
		                	// Uses the same list index the adapter used to build the page;
		                	// mFunctionId is updated here so a saved state restores the page last
		                	// swiped to.
		                	ReadonlyFunction fun = (ReadonlyFunction)mDevice.getConfig().getReadonlyFunction().get(position);
		                	mFunctionId = fun.getId();
		    				setFunctionNameResId(mFunctionId);
		    				setTitle(mFunctionNameResId);
		    				mDevice.setForegroundModbusBlock(fun.getRelatedBlockList());
                		}
                	}
                });
                
                
            	
            	// Runs after setAdapter so the pager already has pages to jump to; the title uses
            	// the id from the intent or saved state.
            	changeDisplayPage(mFunctionId);
            	setTitle(mFunctionNameResId);
            	refreshDisplayData();
            	// The first refresh after the immediate one happens 1500 ms later, and the
            	// runnable repeats from there.
            	mHandler.postDelayed(mRefreshDisplayDataRunnable, DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS);
            }

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mDeviceViewService = null;
		}
	};
    
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_analog);

	    // Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		
		
		// Saved state takes precedence over the intent, so after recreation the last selected
		// function is shown rather than the one originally requested.
		if (savedInstanceState != null) {
			//恢复被终止前保存的状态
			mDeviceBasicInfo = savedInstanceState.getParcelable(ARG_DEVICE_KEY);
        	mFunctionId = savedInstanceState.getString(ARG_FUN_ID_KEY);
        	mFunctionNameResId = savedInstanceState.getInt(ARG_FUN_NM_RES_ID_KEY);
		} else {
	        Intent intent = getIntent();
	        
	        //从上一个activity过来的
	        mDeviceBasicInfo = intent.getParcelableExtra(ARG_DEVICE_KEY);
	        mFunctionId = intent.getStringExtra(ARG_FUN_ID_KEY);
	        // Defaults to 0 when the caller passed no title id.
	        mFunctionNameResId = intent.getIntExtra(ARG_FUN_NM_RES_ID_KEY, 0);
		}
        
        setTitle(mFunctionNameResId);
        

		
		mHandler = new Handler();
        mViewPager = (ViewPager)findViewById(R.id.activity_device_analog_viewpager);
		mLinearLayoutConnecting = (LinearLayout)findViewById(R.id.activity_device_analog_linearlayout_connectting);
		
	}

    
	/**
	 * Saves the viewed device, the function id and the title resource id
	 * so that they can be restored in {@link #onCreate}.
	 * 
	 * @param outState
	 *            Bundle in which to place your saved state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Call superclass to save any view hierarchy.
		super.onSaveInstanceState(outState);
		
		// Save the current device selection.
		if (mDeviceBasicInfo != null) {
			outState.putParcelable(ARG_DEVICE_KEY, mDeviceBasicInfo);
		}
		if (mFunctionId != null) {
			outState.putString(ARG_FUN_ID_KEY, mFunctionId);
		}
		// A 0 id is not written, but getInt on restore returns 0 for a missing key, so the value
		// round-trips either way.
		if (mFunctionNameResId != 0) {
			outState.putInt(ARG_FUN_NM_RES_ID_KEY, mFunctionNameResId);
		}
	}
	

	/********************************************************************
	 * Menu for top setting
	 ********************************************************************/
	/**
	 * 只有在mDevice有多于一个Function时才显示切换菜单。
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.configurable_device_analog, menu);
		
		MenuItem changeItem =  menu.findItem(R.id.deviceanalogpage_menu_change);
		// Hidden by default; with two read-only functions it is shown, with one it stays hidden.
		changeItem.setVisible(false);
		if (mDevice != null) {
			if (mDevice.getConfig().getReadonlyFunction().size() > 1) {
				changeItem.setVisible(true);
			}
		}
		
		MenuItem shareItem = menu.findItem(R.id.deviceanalogpage_menu_share);
		// The cast throws if the share item's action provider is of another type.
		mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
		
		return super.onCreateOptionsMenu(menu);
	}

    /**
     * Called by the change menu when a function is chosen; the intent action holds the function id.
     * @param intent
     */
	final void onChangeMenuClicked(Intent intent) {
		// The function id travels as the intent action, set per item in
		// ChangeMenuActionProvider.onPrepareSubMenu.
		mFunctionId = intent.getAction();
        changeDisplayPage(mFunctionId);
        setFunctionNameResId(mFunctionId);
        setTitle(mFunctionNameResId);
	}
	
	
	/**
	 * Provides a sub-menu listing the read-only functions of the viewed device.
	 */
	public static class ChangeMenuActionProvider extends ActionProvider {
		/**
		 * Must be the ConfigurableDeviceAnalogActivity itself, because both the click listener and
		 * onPrepareSubMenu cast it to that type.
		 */
		Context mContext;
		/**
		 * Creates a new instance.
		 * 
		 * @param context
		 *            Context for accessing resources.
		 */
		public ChangeMenuActionProvider(Context context) {
			super(context);
			mContext = context;
		}

		/**
		 * No action view is used.
		 */
		@Override
		public View onCreateActionView() {
			return null;
		}
		
		
		
		private MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
			/**
			 * On items clicked, this is invoked.
			 */
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				ConfigurableDeviceAnalogActivity analogActivity = ((ConfigurableDeviceAnalogActivity)mContext);
				analogActivity.onChangeMenuClicked(item.getIntent());
				return true;
			}
		};
		
		/**
		 * Called before the submenu is shown; fills it with one item per read-only function.
		 */
		@Override
		public void onPrepareSubMenu(SubMenu subMenu) {
			// Cleared first so that opening the sub-menu repeatedly does not accumulate duplicate
			// items.
			subMenu.clear();
			Log.e("onPrepareSubMenu", "菜单栏是否在此处");
			
			ConfigurableDeviceAnalogActivity analogActivity = ((ConfigurableDeviceAnalogActivity)mContext);
			Device curDev = analogActivity.getDevice();
			
			if (curDev != null) {
				
				List<Function> funList = curDev.getConfig().getReadonlyFunction();
				
				String nameResName = null;
				int nameResId = 0;
				for(Function fun : funList) {
					
					nameResName = fun.getNameResName();
	    			
	    			// Resolves to 0 when the device config names a string that does not exist.
	    			nameResId = mContext.getResources().getIdentifier(nameResName, "string", "com.zalrinor.android.powerinsight");
	    			
					// Items are added in list order, so the sub-menu matches the order of the
					// pager pages.
					subMenu.add(nameResId).
								setIntent(new Intent(fun.getId())). //构建intent为了好传值
								setOnMenuItemClickListener(mOnMenuItemClickListener);
					
				}
			}
					
		}

		/**
		 * Action View is supposed to display a sub-menu.
		 */
		@Override
		public boolean hasSubMenu() {
			// Returning true makes the framework call onPrepareSubMenu before the sub-menu is
			// shown.
			return true;
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		// Home finishes the activity, save writes the share text to a file, and any other item
		// falls through to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			consumed = true;
			break;
			
		case R.id.deviceanalogpage_menu_save:
			Log.e("点击了eviceanalogpage_menu_save", "...........eviceanalogpage_menu_save");
			String savedText = Utils.getShareText(mFunctionId, mDevice, mDeviceBasicInfo,
					getResources());
			if (savedText != null) {
				// Passes the model, serial number, location and the current title string along
				// with the text and a "txt" extension.
				Utils.saveTextToFile(this, savedText, 
						getResources(),
						mDeviceBasicInfo.getModel(), 
						mDeviceBasicInfo.getSerialNumber(), 
						mDeviceBasicInfo.getLocation(), 
						getResources().getString(mFunctionNameResId),
						"txt");
			}
			consumed = true;
			break;
		}
		return consumed ? true : super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent gattServiceIntent = new Intent(this, ConfigurableDeviceViewService.class);
		// Binding again on each start, BIND_AUTO_CREATE creates the service if it is not running;
		// the connection callback then fetches the device anew.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);	
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (mDeviceViewService != null && mDeviceBasicInfo != null) {
			// The device is released by address before unbinding, while the service reference is
			// still valid.
			mDeviceViewService.unviewDevice(mDeviceBasicInfo.getDeviceAddress());
		}
		// Clearing the device stops the refresh runnable at its next run and makes the page
		// listener and menu ignore the device.
		mDevice = null;
		unbindService(mServiceConnection);
		mDeviceViewService = null;
	}

	
	private void navigateUp() {
        finish();
    }
	
	
	/**
	 * Package-private so ChangeMenuActionProvider can read the current device when building its
	 * sub-menu.
	 */
	Device getDevice() {
		return mDevice;
	}
	
	
	/********************************************************************
	 * The adapter of FragmentPage
	 * <p>
	 * mDevice 是从外面传进来的参数，所以mDevice如果为null或是在使用期间为null，根据现在
	 * 的使用情景，都可能会导致NullPointerException。
	 ********************************************************************/
	public class DeviceAnalogFragmentPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Shadows the activity's own mDevice, so clearing the activity field in onStop does not
		 * affect pages the adapter builds.
		 */
		private Device mDevice = null;
		
		
		public DeviceAnalogFragmentPagerAdapter(FragmentManager fm, Device dev) {
			super(fm);
			mDevice = dev;
		}

		@Override
		public Fragment getItem(int position) {
			// Each fragment receives only the function id, under the fragment's argument key.
			Fragment fragment = new ConfigurableDeviceAnalogFragment();
			
			Bundle args = new Bundle();
			
			String funId = mDevice.getConfig().getReadonlyFunction().get(position).getId();
			args.putString("com.zalrinor.android.powerinsight.ConfigurableDeviceAnalogFragment.ARG_FUN_ID", funId);
			
			//将编号为position的function的id传进去
			fragment.setArguments(args);
			return fragment;
		}
		
		
		@Override
		public int getCount() {
			return mDevice.getConfig().getReadonlyFunction().size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			//下面的代码如果mDevice == null会抛出空指针异常
			Function fun = mDevice.getConfig().getReadonlyFunction().get(position);
			String nameResName = fun.getNameResName();
			
			// This is the enclosing activity's getResources, reachable because the adapter is a
			// non-static inner class.
			Resources res = getResources();
			
			int nameResId = res.getIdentifier(nameResName, "string", "com.zalrinor.android.powerinsight");
			
    		return res.getString(nameResId);
		}
	}
	

}
