/*
 * Shows the live read-only functions of a Wi-Fi device, one swipeable page per read-only function
 * in the device's config. On start it binds to ConfigurableWifiDeviceViewService and, once
 * connected, asks that service for the device described by the parcelable from the intent or the
 * saved state; if none comes back it toasts and finishes. Otherwise it builds the pager adapter,
 * jumps to the requested function and marks that function's blocks as the device's foreground
 * blocks. It then runs a 1.5 second handler loop that updates the connecting overlay and the share
 * intent. Page swipes and the change submenu both update mFunctionId, the title and the foreground
 * blocks, while onStop clears mDevice and unbinds.
 */
package com.zalrinor.android.powerinsight.configurable.ui.wifi;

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
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceViewService;
import com.zalrinor.android.powerinsight.device.WifiDevice;

import java.util.List;

/**
 * An activity that contains {@link com.zalrinor.android.powerinsight.configurable.ui.wifi.ConfigurableWifiDeviceAnalogFragment}
 */
public class ConfigurableWifiDeviceAnalogActivity extends FragmentActivity{
    /**
     * The same three keys are used for the launching Intent extras and for the saved-instance
     * Bundle, so onCreate can read from whichever one is present.
     */
    public static final String ARG_DEVICE_KEY = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceAnalogActivity.ARG_DEVICE_KEY";
    public static final String ARG_FUN_ID_KEY = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceAnalogActivity.ARG_FUN_ID_KEY";
    public static final String ARG_FUN_NM_RES_ID_KEY = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceAnalogActivity.ARG_FUN_NM_RES_ID_KEY";

    /**
     * Period of mRefreshDisplayDataRunnable, which updates the overlay and share intent every 1500
     * ms.
     */
    private static final int DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS = 1500;

    /**
     * Describes the device to view; it is passed to the service's viewDevice when the binding
     * connects and is used to build share text and file names.
     */
    private ConfigurableWifiDeviceBasicInfo mDeviceBasicInfo = null;
    /**
     * Id of the function now shown; it is changed by page swipes and by the change submenu, and
     * changeDisplayPage compares it case-insensitively.
     */
    private String mFunctionId = null;
    /**
     * A value of 0 means no title resource is known yet; onSaveInstanceState does not write it in
     * that case, so getInt restores 0.
     */
    private int mFunctionNameResId = 0;
    /**
     * Set only in onServiceConnected and cleared in onStop; while null the refresh loop stops
     * reposting and the change menu item stays hidden.
     */
    private WifiDevice mDevice;
    private ConfigurableWifiDeviceViewService mDeviceViewService;

    private Handler mHandler;

    private ViewPager mViewPager;
    private LinearLayout mLinearLayoutConnecting;

    private ShareActionProvider mShareActionProvider;

    private DeviceAnalogFragmentPagerAdapter mDeviceAnalogFragmentPagerAdapter;

    /**
     * Binding callback that drives the whole page setup; nothing device-related happens before it
     * fires.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Works only because the service is bound in-process and returns a LocalBinder.
            mDeviceViewService = ((ConfigurableWifiDeviceViewService.LocalBinder)service).getService();

            // Without basic info mDevice keeps the null it had initially or got in onStop, so the
            // branch below closes the activity.
            if(mDeviceBasicInfo != null){
                mDevice = mDeviceViewService.viewDevice(mDeviceBasicInfo);
            }

            if(mDevice == null){

                Toast.makeText(
                        ConfigurableWifiDeviceAnalogActivity.this,
                        R.string.devicepage_no_view_device,
                        Toast.LENGTH_SHORT
                ).show();

                ConfigurableWifiDeviceAnalogActivity.this.navigateUp();
            }
            else{

                // Marks the blocks of the requested function as the foreground set; if the id
                // matches no function, the previous set is left unchanged.
                ReadonlyFunction curFun = (ReadonlyFunction)mDevice.getConfig().getFunction(mFunctionId);
                if(curFun != null){
                    mDevice.setForegroundModbusBlock(curFun.getRelatedBlockList());
                }

                // Rebuilds the menu now that mDevice exists, so onCreateOptionsMenu can show the
                // change item when there is more than one function.
                ConfigurableWifiDeviceAnalogActivity.this.invalidateOptionsMenu();

                mDeviceAnalogFragmentPagerAdapter = new DeviceAnalogFragmentPagerAdapter(
                        ConfigurableWifiDeviceAnalogActivity.this.getSupportFragmentManager(), mDevice);

                mViewPager.setAdapter(mDeviceAnalogFragmentPagerAdapter);

                // Page positions index the same getReadonlyFunction list the adapter uses, so
                // position 2 is the third read-only function.
                mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
                    @Override
                    public void onPageSelected(int position) {
                        if(mDevice != null){
                            ReadonlyFunction fun = (ReadonlyFunction)mDevice.getConfig().getReadonlyFunction().get(position);
                            mFunctionId = fun.getId();

                            setFunctionNameResId(mFunctionId);
                            setTitle(mFunctionNameResId);

                            mDevice.setForegroundModbusBlock(fun.getRelatedBlockList());
                        }
                    }
                });

                // Moves the pager to the page whose function id matches mFunctionId.
                changeDisplayPage(mFunctionId);

                setTitle(mFunctionNameResId);

                // Sets the overlay once at once, so the first check does not wait for the first
                // 1500 ms tick.
                refreshDisplayData();

                mHandler.postDelayed(mRefreshDisplayDataRunnable, DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mDeviceViewService = null;
        }
    };

    /**
     * Reposts itself only while mDevice is non-null, so clearing mDevice in onStop ends the loop
     * at its next tick.
     */
    private final Runnable mRefreshDisplayDataRunnable = new Runnable() {
        @Override
        public void run() {
            if(mDevice != null){
                refreshDisplayData();
                refreshShareIntent();
                mHandler.postDelayed(mRefreshDisplayDataRunnable, DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS);
            }
        }
    };

    /**
     * The overlay is hidden only when a device exists, is not connecting and its socket is
     * connected; for example, a connected socket while isConnecting is still true keeps it
     * visible.
     */
    private void refreshDisplayData() {
        if (mDevice == null) {
            mLinearLayoutConnecting.setVisibility(View.VISIBLE);
        } else if(!mDevice.isConnecting() && mDevice.isSocketConnected()){
            mLinearLayoutConnecting.setVisibility(View.INVISIBLE);
        } else {
            mLinearLayoutConnecting.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has captured the provider; when the share text is
     * null, the previous share intent stays in place.
     */
    private void refreshShareIntent(){
        if(mShareActionProvider != null){
            Intent shareIntent;

            String text = Utils.getShareText(
                    mFunctionId, mDevice, mDeviceBasicInfo, getResources());

            if(text != null){
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                mShareActionProvider.setShareIntent(shareIntent);
            }
        }
    }

    /**
     * Linear search over the read-only functions; when no id matches, the pager stays on its page
     * and the foreground blocks are left as they were.
     */
    private void changeDisplayPage(String functionId){

        if(mDevice != null){
            List<Function> funList = mDevice.getConfig().getReadonlyFunction();

            for(int i = 0; i < funList.size(); i++){
                ReadonlyFunction fun = (ReadonlyFunction)funList.get(i);

                if(fun.getId().equalsIgnoreCase(functionId)){
                    mDevice.setForegroundModbusBlock(fun.getRelatedBlockList());
                    mViewPager.setCurrentItem(i, false);
                    break;
                }
            }
        }
    }

    /**
     * Looks up a string resource by name in the app package; getIdentifier yields 0 when no such
     * resource exists, and an unknown function id leaves mFunctionNameResId unchanged.
     */
    private void setFunctionNameResId(String functionId){
        if(mDevice != null){

            Function fun = mDevice.getConfig().getFunction(functionId);

            if(fun != null){
                String nameResName = fun.getNameResName();
                mFunctionNameResId = getResources().getIdentifier(
                        nameResName,
                        "string",
                        "com.zalrinor.android.powerinsight"
                );
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_analog);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        // Saved state takes priority over the intent, so after recreation the last function swiped
        // to is restored rather than the one first launched.
        if(savedInstanceState != null){
            mDeviceBasicInfo = savedInstanceState.getParcelable(ARG_DEVICE_KEY);
            mFunctionId = savedInstanceState.getString(ARG_FUN_ID_KEY);
            mFunctionNameResId = savedInstanceState.getInt(ARG_FUN_NM_RES_ID_KEY);
        } else{
            Intent intent = getIntent();
            mDeviceBasicInfo = intent.getParcelableExtra(ARG_DEVICE_KEY);
            mFunctionId = intent.getStringExtra(ARG_FUN_ID_KEY);
            mFunctionNameResId = intent.getIntExtra(ARG_FUN_NM_RES_ID_KEY, 0);
        }

        setTitle(mFunctionNameResId);

        // Created on the UI thread, so the refresh runnable runs on the main looper and may touch
        // views.
        mHandler = new Handler();

        // Set up ViewPager for Slide Page Switching.
        mViewPager = (ViewPager)findViewById(R.id.activity_device_analog_viewpager);

        // Overlay shown by refreshDisplayData while there is no live connection.
        mLinearLayoutConnecting = (LinearLayout)this.findViewById(R.id.activity_device_analog_linearlayout_connectting);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Values are written only when present; on restore a missing key yields null or 0.
        if(mDeviceBasicInfo != null){
            outState.putParcelable(ARG_DEVICE_KEY, mDeviceBasicInfo);
        }

        if(mFunctionId != null){
            outState.putString(ARG_FUN_ID_KEY, mFunctionId);
        }

        if(mFunctionNameResId != 0){
            outState.putInt(ARG_FUN_NM_RES_ID_KEY, mFunctionNameResId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.configurable_wifi_device_analog, menu);

        // Hidden by default and recomputed whenever the menu is created, including after
        // invalidateOptionsMenu in onServiceConnected.
        MenuItem changeItem = menu.findItem(R.id.deviceanalogpage_menu_change);
        changeItem.setVisible(false);

        // "change" is only visible when the device has more than 1 function
        if(mDevice != null && mDevice.getConfig().getReadonlyFunction().size() > 1){
            changeItem.setVisible(true);
        }

        MenuItem shareItem = menu.findItem(R.id.deviceanalogpage_menu_share);
        // Kept so the refresh loop can push a new share intent; it stays null until the menu
        // exists.
        mShareActionProvider = (ShareActionProvider)shareItem.getActionProvider();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.deviceanalogpage_menu_save) {
            // Save text

            Log.e("点击了eviceanalogpage_menu_save", "...........eviceanalogpage_menu_save");

            // Uses the same text as the share intent; when it is null nothing is written.
            String savedText = Utils.getShareText(
                    mFunctionId, mDevice, mDeviceBasicInfo, getResources());

            if(savedText == null){
                return true;
            }

            // The file name parts come from the device's model, serial number and location and
            // from the current function title, with a txt extension.
            Utils.saveTextToFile(
                    this, savedText,
                    this.getResources(), mDeviceBasicInfo.getModel(), mDeviceBasicInfo.getSerialNumber(),
                    mDeviceBasicInfo.getLocation(), this.getResources().getString(mFunctionNameResId), "txt");

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound here and unbound in onStop, so each start or stop pair makes one binding;
        // BIND_AUTO_CREATE starts the service if needed.
        Intent serviceIntent = new Intent(this, ConfigurableWifiDeviceViewService.class);
        bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared before unbinding so that the pending refresh tick stops reposting and getDevice
        // returns null to the submenu.
        mDevice = null;
        unbindService(mServiceConnection);
        mDeviceViewService = null;
    }


    private void navigateUp() {
        this.finish();
    }

    /**
     * Package-private accessor used by ChangeMenuActionProvider to fill its submenu.
     */
    WifiDevice getDevice(){
        return mDevice;
    }

    /**
     * The function id arrives as the Intent's action string, as set by onPrepareSubMenu.
     */
    final void onChangeMenuClicked(Intent actionIntent){
        mFunctionId = actionIntent.getAction();
        changeDisplayPage(mFunctionId);
        setFunctionNameResId(mFunctionId);
        setTitle(mFunctionNameResId);
    }

    /**
     * Fills the change item's submenu with one entry per read-only function; it casts its context
     * to this activity, so it must be created with this activity as its context.
     */
    public static class ChangeMenuActionProvider extends ActionProvider {
        Context mContext;

        public ChangeMenuActionProvider(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public View onCreateActionView() {
            // Null for we are using the default view for each menu item.
            return null;
        }

        @Override
        public boolean hasSubMenu() {
            return true;
        }

        @Override
        public void onPrepareSubMenu(SubMenu subMenu) {
            // Cleared on every opening so that entries are not duplicated each time the submenu is
            // shown.
            subMenu.clear();
            Log.e("onPrepareSubMenu", "菜单栏是否在此处");
            WifiDevice curDev = ((ConfigurableWifiDeviceAnalogActivity)mContext).getDevice();
            if(curDev != null){
                for(Function fun : curDev.getConfig().getReadonlyFunction()){
                    String nameResName = fun.getNameResName();
                    int nameResId = mContext.getResources().getIdentifier(
                            nameResName,
                            "string",
                            "com.zalrinor.android.powerinsight"
                    );
                    // Each entry's title is the function's name resource, and its Intent action
                    // holds the function id that onChangeMenuClicked reads back.
                    subMenu
                            .add(nameResId)
                            .setIntent(new Intent(fun.getId()))
                            .setOnMenuItemClickListener(mOnMenuItemClickListener);
                }
            }
        }

        private MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ((ConfigurableWifiDeviceAnalogActivity)mContext).onChangeMenuClicked(item.getIntent());
                return true;
            }
        };
    }

    /**
     * Supplies one ConfigurableWifiDeviceAnalogFragment per read-only function, passing the
     * function id to it through the fragment's arguments.
     */
    public class DeviceAnalogFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private WifiDevice mDevice;

        public DeviceAnalogFragmentPagerAdapter(FragmentManager fm, WifiDevice dev) {
            super(fm);
            mDevice = dev;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = new ConfigurableWifiDeviceAnalogFragment();

            Bundle args = new Bundle();

            // A new fragment is built on each call; the fragment gets only the id and must find
            // the function data on its own.
            String funId = mDevice.getConfig().getReadonlyFunction().get(position).getId();

            args.putString("com.zalrinor.android.powerinsight.ConfigurableWifiDeviceAnalogFragment.ARG_FUN_ID", funId);

            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            // Read live from the config, so the page count always equals the number of read-only
            // functions.
            return mDevice.getConfig().getReadonlyFunction().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Resolves the function's localized name through the same name-based resource lookup
            // the submenu uses.
            Function fun = mDevice.getConfig().getReadonlyFunction().get(position);
            String nameResName = fun.getNameResName();
            Resources res = ConfigurableWifiDeviceAnalogActivity.this.getResources();
            int nameResId = res.getIdentifier(
                    nameResName,
                    "string",
                    "com.zalrinor.android.powerinsight"
            );

            return res.getString(nameResId);
        }
    }
}
