/*
 * Runs the detail screen for one configurable Wi-Fi device, building its header, label row, tab
 * pager and options menu from the ConfigurableWifiDeviceBasicInfo taken from the intent or saved
 * state. onCreate builds the views and starts ConfigurableWifiDeviceViewService, and onStart binds
 * to it. On connection the service returns the WifiDevice and a Handler loop re-reads its
 * parameters, at 500 ms until the socket connects and at 1000 ms after that. Menu submenus list
 * functions from the device config. Commands and exports keep their function id in
 * mWaitForExecuteFunctionId, pass a confirmation or password dialog, then send FC16 Modbus frames
 * whose results return as broadcasts.
 */
package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionProvider;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrinor.android.powerinsight.InputDialogFragment;
import com.zalrinor.android.powerinsight.MessageDialogFragment;
import com.zalrinor.android.powerinsight.QuestionDialogFragment;
import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.Utils;
import com.zalrinor.android.powerinsight.config.Config;
import com.zalrinor.android.powerinsight.config.Function;
import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.config.ReadonlyFunction;
import com.zalrinor.android.powerinsight.config.Record;
import com.zalrinor.android.powerinsight.config.RecordParam;
import com.zalrinor.android.powerinsight.config.RunStatusParam;
import com.zalrinor.android.powerinsight.config.StructedDataExportFunction;
import com.zalrinor.android.powerinsight.config.WriteonlyFunction;
import com.zalrinor.android.powerinsight.configurable.LabelViewParam;
import com.zalrinor.android.powerinsight.configurable.MenuParam;
import com.zalrinor.android.powerinsight.configurable.PageParam;
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceViewService;
import com.zalrinor.android.powerinsight.device.WifiDevice;
import com.zalrinor.android.powerinsight.device.comm.FC16ModbusFrame;
import com.zalrinor.android.powerinsight.util.BitmapUtil;
import com.zalrinor.android.powerinsight.util.PublicClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurableWifiDeviceActivity extends FragmentActivity implements
        QuestionDialogFragment.QuestionDialogListener, InputDialogFragment.InputDialogListener {

    /**
     * Log tag for the lifecycle messages written in onCreate through onDestroy.
     */
    private static final String TAG = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceActivity";

    /**
     * Key used both for the incoming intent extra and for the saved-state bundle that carries
     * mDeviceBasicInfo, so a recreated activity rebuilds the same layout.
     */
    public static final String DEVICE_KEY = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceActivity.DEVICE";
    /**
     * Saved-state key for mWaitForExecuteFunctionId, so a confirmation or password check started
     * before recreation still knows which function to run afterwards.
     */
    public static final String WAIT_FOR_EXECUTE_FUN_ID_KEY = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceActivity.WAIT_FOR_EXECUTE_FUN_ID_KEY";

    /**
     * Used as the int intent extra, as the saved-state key for mUserPermission, and the value is
     * forwarded to the view service when it is started.
     */
    public static final String EXTRA_USER_PERMISSION = "com.zalrinor.android.powerinsight.configurable.ui.wifi.ConfigurableWifiDeviceActivity.USER_PERMISSION";

    /**
     * Fragment tag for the dialog that reports a failed command frame.
     */
    private static final String MESSAGE_DIALOG_FRAGMENT_TAG = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceActivity.MESSAGE_DIALOG_FRAGMENT_TAG";
    /**
     * Fragment tag for the command confirmation dialog shown by onCommandMenuClicked.
     */
    private static final String QUESTION_DIALOG_FRAGMENT_TAG = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceActivity.QuestionDialogFragment";
    /**
     * Request tag put on the password-check FC16 frame. The broadcast receiver compares a
     * completed frame's request tag with it to tell password results apart from command results,
     * which carry the function id as their tag.
     */
    private static final String PWD_CHECk_FRAME_TAG = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceActivity.PWD_CHECk_FRAME";

    private TextView mTextViewRunStatus;
    private TextView mTextViewModel;
    private TextView mTextViewSerialNumber;
    private TextView mTextViewLocation;

    private TextView mTextViewConnectStatus;
    private TextView mTextViewAlarmCount;
    private ImageView mImageViewConnectionStatus;

    /**
     * Describes the device screen: base parameter name-to-id map, label views, pages and menus.
     * onCreate and onCreateOptionsMenu dereference it without a null check, so the intent or saved
     * state must supply it.
     */
    private ConfigurableWifiDeviceBasicInfo mDeviceBasicInfo;
    /**
     * Set only when the bound service returns a device for mDeviceBasicInfo, and cleared in
     * onStop. Most methods test it for null and fall back to placeholders or do nothing.
     */
    private WifiDevice mDevice;

    /**
     * Service instance from the local binder, set in onServiceConnected and cleared on disconnect
     * or onStop.
     */
    private ConfigurableWifiDeviceViewService mDeviceViewService;

    /**
     * Created in onCreate; it drives the periodic display refresh on the main thread.
     */
    private Handler mHandler;
    /**
     * True from service connection until a refresh finds the device connected and not connecting.
     * It selects the delay of the next refresh tick.
     */
    private boolean mIsFastRefresh = false;
    private static final int DISPLAY_DATA_FAST_REFRESH_PERIOD_MILLS = 500;
    private static final int DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS = 1000;

    private static final int MENU_ITEM_ID_DATA = 1;
    private static final int MENU_ITEM_ID_SET = 2;
    private static final int MENU_ITEM_ID_SHARE = 3;
    private static final int MENU_ITEM_ID_EXPORT = 4;
    private static final int MENU_ITEM_ID_COMMAND = 5;
    private static final int MENU_ITEM_ID_ENERGY = 6;
    private static final int MENU_ITEM_ID_CONNECTTING = 7;

    /**
     * Whether the options menu currently shows the connecting spinner. refreshDisplayData compares
     * it with the live connection state and calls invalidateOptionsMenu only when they differ, so
     * the menu is not rebuilt on every tick.
     */
    private boolean mIsShowMenuConnecting;

    /**
     * One text view per label view parameter, created in onCreate. Index i here matches index i of
     * mLabelViewValues and of the label view parameter list.
     */
    private TextView[] mLabelTextViews;
    /**
     * Display strings gathered under the device data lock and then copied into mLabelTextViews
     * outside the lock.
     */
    private String[] mLabelViewValues;

    private String mStringLocation;
    private String mStringAlarmCount;
    private String mStringSerialNumber;
    private String mStringModel;
    /**
     * Numeric run status compared with the RunStatusParam constants. Zero means unknown and
     * triggers the fallback to the basic info's current status.
     */
    private int mRunStatus;
    /**
     * Taken from the share menu item in onCreateOptionsMenu. It stays null when the menu has no
     * share entry, and refreshShareIntent then does nothing.
     */
    private ShareActionProvider mShareActionProvider;

    /**
     * Function id waiting for confirmation or a password check. It is set by the export and
     * command menu handlers and read when the dialog or password frame succeeds. sendCommand also
     * uses it as the frame tag that the receiver reads back.
     */
    private String mWaitForExecuteFunctionId;


    /**
     * Device Receiver
     */
    private final BroadcastReceiver mModbusFrameBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter from makeReceiverIntentFilter registers only the frame-completed action,
            // and the action is checked again here.
            final String action = intent.getAction();

            if ("com.zalrinor.android.powerinsight.device.comm.ModbusFrame.ACTION_MODBUS_FRAME_COMPLETED".equalsIgnoreCase(action)) {

                // The request tag tells which request finished: either the password check or a
                // command whose tag is its function id.
                final String tag = intent.getExtras().getString("com.zalrinor.android.powerinsight.device.comm.ModbusFrame.EXTRA_REQUEST_TAG");

                // password check
                if (tag.equalsIgnoreCase(ConfigurableWifiDeviceActivity.PWD_CHECk_FRAME_TAG)) {

                    // When the extra is missing the default Integer.MAX_VALUE applies, which falls
                    // into the generic failure branch and shows that number.
                    final int errorCode = intent.getIntExtra("com.zalrinor.android.powerinsight.device.comm.ModbusFrame.EXTRA_ERRORCODE", Integer.MAX_VALUE);

                    // Password accepted: run the pending function. A structured data export
                    // function opens the export activity, and any other function is sent as a
                    // command frame.
                    if (errorCode == 0) {

                        // password correct
                        WifiDevice curDev = getDevice();
                        if (curDev != null) {
                            // The function id is the one stored before the password prompt,
                            // possibly restored from saved state.
                            Function fun = curDev.getConfig().getFunction(mWaitForExecuteFunctionId);

                            if (fun instanceof StructedDataExportFunction) {
                                final String nameResName = fun.getNameResName();
                                // The display-name resource is resolved by name at run time;
                                // getIdentifier returns 0 when no string of that name exists.
                                final int nameResId  = getResources().getIdentifier(nameResName, "string", "com.zalrinor.android.powerinsight");

                                Intent i = new Intent(ConfigurableWifiDeviceActivity.this, ConfigurableWifiStructedDataExportActivity.class);
                                i.putExtra("com.zalrinor.android.powerinsight.ConfigurableWifiStructedDataExportActivity.ARG_DEVICE_KEY", mDeviceBasicInfo);
                                i.putExtra("com.zalrinor.android.powerinsight.ConfigurableWifiStructedDataExportActivity.ARG_FUN_ID_KEY", mWaitForExecuteFunctionId);
                                i.putExtra("com.zalrinor.android.powerinsight.ConfigurableWifiStructedDataExportActivity.ARG_FUN_NM_RES_ID_KEY", nameResId);

                                startActivity(i);

                            } else {
                                sendCommand(mWaitForExecuteFunctionId);
                            }
                        }

                    } else if (errorCode == 3) {

                        // Error code 3 gets a fixed failure message. Any other non-zero code goes
                        // to the next branch, where it is formatted into the message.
                        MessageDialogFragment newFragment = MessageDialogFragment.newInstance(
                                ConfigurableWifiDeviceActivity.this.getResources().getString(R.string.deviceparampage_password_check_failed_1));
                        newFragment.show(ConfigurableWifiDeviceActivity.this.getSupportFragmentManager(), "MessageDialogFragment");

                    } else {

                        String msg = ConfigurableWifiDeviceActivity.this.getResources().getString(
                                R.string.deviceparampage_password_check_failed_2, errorCode);

                        MessageDialogFragment newFragment = MessageDialogFragment.newInstance(msg);
                        newFragment.show(ConfigurableWifiDeviceActivity.this.getSupportFragmentManager(), "MessageDialogFragment");
                    }

                }
                // others
                else {

                    // Frames that are not the password check are command frames sent by
                    // sendCommand.
                    final int errorCode = intent.getIntExtra("com.zalrinor.android.powerinsight.device.comm.ModbusFrame.EXTRA_ERRORCODE", Integer.MAX_VALUE);

                    if (errorCode == 0) {

                        // inform send command succeed
                        if (mDevice != null) {

                            // For command frames the request tag is the function id, so it is
                            // looked up again in the config to name the function in the success
                            // toast.
                            final String funId = intent.getStringExtra("com.zalrinor.android.powerinsight.device.comm.ModbusFrame.EXTRA_REQUEST_TAG");

                            Function fun = mDevice.getConfig().getFunction(funId);

                            final String nameResName = fun.getNameResName();
                            final int nameResId  = getResources().getIdentifier(nameResName, "string", "com.zalrinor.android.powerinsight");

                            final String funName = ConfigurableWifiDeviceActivity.this.getResources().getString(nameResId);

                            final String tipMsg = ConfigurableWifiDeviceActivity.this.getResources().getString(
                                    R.string.devicepage_command_send_succeed, funName);

                            Toast.makeText(ConfigurableWifiDeviceActivity.this, tipMsg, Toast.LENGTH_SHORT).show();
                        }

                    } else if (errorCode == 253) {
                        // Error 253 opens the password prompt. Once the password frame returns 0,
                        // the password branch above sends mWaitForExecuteFunctionId again, so the
                        // rejected command is retried automatically.
                        doPasswordCheck();

                    } else {

                        // Any other error code is shown in a dialog formatted with that code.
                        String msg = ConfigurableWifiDeviceActivity.this.getResources().getString(
                                R.string.devicepage_command_send_failed, errorCode);

                        MessageDialogFragment newFragment = MessageDialogFragment.newInstance(msg);
                        newFragment.show(ConfigurableWifiDeviceActivity.this.getSupportFragmentManager(), MESSAGE_DIALOG_FRAGMENT_TAG);
                    }

                }

            }
        }
    };


    // Child page
    private ViewPager mViewPager;
    /**
     * Supplies one fragment per page parameter to mViewPager, which is set up in onCreate.
     */
    private DeviceInfoGroupPagerAdapter mDevInfoGrpPagerAdapter;

    /**
     * Index of the selected tab. Both the page-change listener and the tab click listener update
     * it, and refreshTabTextViewColor styles the tabs from it.
     */
    private int mCurrentChildPageIndex;

    /**
     * Tab title views, one per page parameter in the same order as the pager pages, built in
     * onCreate.
     */
    private TextView[] mPagerTabTitleViews;

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageSelected(int position) {

            // A swipe updates the index so the tab styling follows the visible page.
            mCurrentChildPageIndex = position;
            refreshTabTextViewColor();

        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Bolds the tab at mCurrentChildPageIndex with the selected color and resets every other tab
     * to normal weight and the unselected color. It relies on mPagerTabTitleViews already being
     * built by onCreate.
     */
    private void refreshTabTextViewColor() {
        for (int i = 0; i < mPagerTabTitleViews.length; i++) {

            if (i == mCurrentChildPageIndex) {
                mPagerTabTitleViews[i].setTypeface(null, Typeface.BOLD);
                mPagerTabTitleViews[i].setTextColor(getResources().getColor(R.color.color_devicepage_tab_text_selected));
            } else {
                mPagerTabTitleViews[i].setTypeface(null, Typeface.NORMAL);
                mPagerTabTitleViews[i].setTextColor(getResources().getColor(R.color.color_devicepage_tab_text_unselected));
            }

        }

    }

    private LinearLayout mPagerTitleContainer;

    private LinearLayout mLabelContainer;

    /**
     * Static, so it is shared by all instances and keeps counting across recreation. Each
     * lifecycle log line increments it.
     */
    public static int counter = 0;

    /**
     * Completes setup once the bound service is available. It asks the service for the device,
     * finishes the screen if there is none, and otherwise prepares the password parameter and the
     * foreground blocks before starting the refresh loop.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // The cast to LocalBinder means the service runs in this process and returns its own
            // instance.
            mDeviceViewService = ((ConfigurableWifiDeviceViewService.LocalBinder) service).getService();

            if (mDeviceBasicInfo != null) {
                // The service resolves the device from the basic info and returns null when it
                // cannot.
                mDevice = mDeviceViewService.viewDevice(mDeviceBasicInfo);
            }
            // No device to show: stop the started service, tell the user, and finish.
            if (mDevice == null) {
                // Stop service.
                final Intent stopServiceIntent = new Intent(ConfigurableWifiDeviceActivity.this, ConfigurableWifiDeviceViewService.class);
                stopService(stopServiceIntent);

                Toast.makeText(ConfigurableWifiDeviceActivity.this, R.string.devicepage_no_view_device, Toast.LENGTH_SHORT).show();
                navigateUp();

            } else {

                // init password check
                Function pwdChkFun = mDevice.getConfig().getFunction("rsvd_password_check_fun");
                if (pwdChkFun != null) {
                    // The first parameter referenced by the password-check function becomes the
                    // password input parameter and gives the frame's start address. This requires
                    // that function to reference at least one parameter.
                    mPwdChkParam = mDevice.getConfig().getParamConfig().get(pwdChkFun.getRefParamList().get(0));
                }

                // set foreground read block list
                Function deviceBasicDataFun = mDevice.getConfig().getFunction("rsvd_device_basic_data_fun");
                if (deviceBasicDataFun != null) {
                    // The basic data function is cast to ReadonlyFunction, and its related blocks
                    // are handed to setForegroundModbusBlock.
                    List<String> refBlks = ((ReadonlyFunction)deviceBasicDataFun).getRelatedBlockList();
                    mDevice.setForegroundModbusBlock(refBlks);
                }

                // An immediate refresh fills the screen, then the loop starts at the fast period
                // until the connection is up.
                refreshDisplayData();

                // init fast refresh
                mIsFastRefresh = true;
                mHandler.postDelayed(mRefreshDisplayDataRunnable, DISPLAY_DATA_FAST_REFRESH_PERIOD_MILLS);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the service reference is dropped; mDevice stays until onStop.
            mDeviceViewService = null;
        }

    };



    /**
     * Refresh loop. It reschedules itself only while mDevice is non-null, so clearing mDevice in
     * onStop ends it at the next tick. Once connected it switches to the 1000 ms period and
     * refreshes the share intent on every tick.
     */
    private final Runnable mRefreshDisplayDataRunnable = new Runnable() {

        @Override
        public void run() {
            if (mDevice != null) {
                refreshDisplayData();

                if (!mDevice.isConnecting() && mDevice.isSocketConnected()) {
                    mIsFastRefresh = false;
                    refreshShareIntent();
                }
                mHandler.postDelayed(mRefreshDisplayDataRunnable,
                        mIsFastRefresh ? DISPLAY_DATA_FAST_REFRESH_PERIOD_MILLS: DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS);
            }
        }

    };

    /**
     * Resolves a string by its resource name in this app's package, overloading the Activity
     * getString(int). The config supplies its titles and units as names.
     */
    private String getString(String resName) {
        int resId = getResources().getIdentifier(resName, "string", getPackageName());
        return getString(resId);
    }

    /**
     * Returns 0 when no drawable of that name exists.
     */
    private int getDrawableResId(String resName) {
        return getResources().getIdentifier(resName, "drawable", getPackageName());
    }

    /**
     * Parameter used for password entry. It stays null when the config has no
     * rsvd_password_check_fun, and doPasswordCheck then shows nothing.
     */
    private Param mPwdChkParam;

    /**
     * Copies the device's parameter values into the header and label views, falls back to basic
     * info or placeholder strings for missing values, and toggles the options menu when the
     * connection state changes. It is called from onServiceConnected and from the refresh loop.
     */
    private void refreshDisplayData() {

        final Resources res = getResources();

        if (mDevice != null) {
            // Parameter values are read only while holding the device's data lock. View updates
            // happen after the lock is released.
            synchronized (mDevice.getDataLock()) {
                Map<String, Param> params = mDevice.getConfig().getParamConfig();
                // The map links logical names such as deviceModel to config parameter ids. An
                // absent name leaves its field at the default set just before the lookup.
                HashMap<String, String> baseParamNameIdMap = mDeviceBasicInfo.getBaseParamNameIdMap();

                mStringModel = null;
                if (baseParamNameIdMap.get("deviceModel") != null) {
                    mStringModel = params.get(baseParamNameIdMap.get("deviceModel")).getDisplayStr();
                }

                mStringSerialNumber = null;
                if (baseParamNameIdMap.get("serialNumber") != null) {
                    mStringSerialNumber = params.get(baseParamNameIdMap.get("serialNumber")).getDisplayStr();
                }

                // Zero means unknown, both when there is no run status parameter and when its
                // display value is null.
                mRunStatus = 0;
                if (baseParamNameIdMap.get("runStatus") != null) {
                    RunStatusParam runStatusParam = (RunStatusParam) params
                            .get(baseParamNameIdMap.get("runStatus"));

                    Double runStatus = runStatusParam.getDisplayValue();
                    if (runStatus == null) {
                        mRunStatus = 0;
                    } else {
                        mRunStatus = runStatus.intValue();
                    }
                }

                mStringLocation = null;
                if (baseParamNameIdMap.get("location") != null) {
                    mStringLocation = params.get(baseParamNameIdMap.get("location")).getDisplayStr();
                }

                // The alarm count is the number of records in the alarm parameter, or "0" when
                // there is no such parameter or no record list.
                mStringAlarmCount = "0";
                if (baseParamNameIdMap.get("alarmInformation") != null) {
                    List<Record> recordList = ((RecordParam) params
                            .get(baseParamNameIdMap.get("alarmInformation"))).getRecords();

                    if (recordList == null) {
                        mStringAlarmCount = "0";
                    } else {
                        mStringAlarmCount = String.valueOf(recordList.size());
                    }
                }

                // read label view data
                ArrayList<LabelViewParam> labelViewParams = mDeviceBasicInfo.getLabelViewParams();
                // Index i matches mLabelViewValues, which onCreate sized from the same list. A
                // null display value becomes "0", and the unit string resolved by name is
                // appended; for example a value 12.5 with a unit string kW gives 12.5kW.
                for (int i = 0; i < labelViewParams.size(); i ++) {

                    LabelViewParam labelViewParam = labelViewParams.get(i);
                    String labelViewValue = params.get(labelViewParam.getmParamId()).getDisplayStr();

                    if (labelViewValue == null) {
                        labelViewValue = "0";
                    }

                    mLabelViewValues[i] = labelViewValue + getString(labelViewParam.getUnitName());

                }

            }

            for (int i = 0; i < mLabelTextViews.length; i ++) {
                mLabelTextViews[i].setText(mLabelViewValues[i]);
            }

            // Run status and model fall back to the basic info when the live parameters gave none.
            if (mRunStatus == 0 && mDeviceBasicInfo != null) {
                mRunStatus = mDeviceBasicInfo.getCurrentStatus();
            }

            if (mStringModel == null && mDeviceBasicInfo != null) {
                mStringModel = mDeviceBasicInfo.getModel();
            }

            // An empty serial number counts as missing. The chain is the live value, then the
            // basic info, then the no-serial placeholder string.
            if (mStringSerialNumber == null || mStringSerialNumber.isEmpty()) {
                if (mDeviceBasicInfo != null) { mStringSerialNumber = mDeviceBasicInfo.getSerialNumber(); }

                if (mStringSerialNumber == null || mStringSerialNumber.isEmpty()) {
                    mStringSerialNumber = res.getString(R.string.devicelistpage_no_device_sn);
                }
            }

            // Location uses the same chain as the serial number, ending in the
            // no-user-defined-info placeholder.
            if (mStringLocation == null || mStringLocation.isEmpty()) {
                if (mDeviceBasicInfo != null) { mStringLocation = mDeviceBasicInfo.getLocation(); }

                if (mStringLocation == null || mStringLocation.isEmpty()) {
                    mStringLocation = res.getString(R.string.devicelistpage_no_user_defined_info);
                }
            }


            // refresh views
            if (mRunStatus == RunStatusParam.RUN_STATUS_FAULT) {
                mTextViewRunStatus.setBackgroundResource(R.drawable.device_status_red);
            } else if (mRunStatus == RunStatusParam.RUN_STATUS_WARN) {
                mTextViewRunStatus.setBackgroundResource(R.drawable.device_status_yellow);
            } else if (mRunStatus == RunStatusParam.RUN_STATUS_NORMAL_RUNNING) {
                mTextViewRunStatus.setBackgroundResource(R.drawable.device_status_green);
            } else {
                mTextViewRunStatus.setBackgroundResource(R.drawable.device_status_gray);
            }


            mTextViewModel.setText(mStringModel);
            mTextViewSerialNumber.setText(mStringSerialNumber);
            mTextViewLocation.setText(mStringLocation);


            // Connected means socket connected and not still connecting. The menu is invalidated
            // only when the spinner state disagrees, and onCreateOptionsMenu then updates
            // mIsShowMenuConnecting.
            if (!mDevice.isConnecting() && mDevice.isSocketConnected()) {
                if (mIsShowMenuConnecting) {
                    invalidateOptionsMenu();
                }
                mTextViewConnectStatus.setText(R.string.devicepage_connection_status_connected);

                mImageViewConnectionStatus.setImageResource(R.drawable.ic_bluetooth_connected);

            } else {
                if (!mIsShowMenuConnecting) {
                    invalidateOptionsMenu();
                }
                mTextViewConnectStatus.setText(R.string.devicepage_connection_status_connecting);

                mImageViewConnectionStatus.setImageResource(R.drawable.ic_bluetooth_connecting);

            }

            mTextViewAlarmCount.setText(mStringAlarmCount);


        } else {

            // No device yet: every header field shows its unknown placeholder, and the menu is
            // rebuilt with the spinner if it is not already shown.
            mTextViewRunStatus.setBackgroundResource(R.drawable.device_status_gray);
            mTextViewModel.setText(R.string.devicelistpage_unknown_model);
            mTextViewSerialNumber.setText(R.string.devicelistpage_no_device_sn);
            mTextViewLocation.setText(R.string.devicelistpage_no_user_defined_info);
            mTextViewConnectStatus.setText(R.string.devicepage_connection_status_unknown);
            mTextViewAlarmCount.setText("0");

            mImageViewConnectionStatus.setImageResource(R.drawable.ic_bluetooth_disconnect);
            if (!mIsShowMenuConnecting) {
                invalidateOptionsMenu();
            }

        }
    }

    /**
     * FragmentStatePagerAdapter with one page per PageParam, the page mode choosing the fragment
     * type.
     */
    private class DeviceInfoGroupPagerAdapter extends FragmentStatePagerAdapter {

        public DeviceInfoGroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {

            // Position indexes the basic info's page list directly, in the same order as the tab
            // titles.
            PageParam pageParam = mDeviceBasicInfo.getPageParams().get(position);

            Fragment fragment;
            String mode = pageParam.getMode();

            // Mode matching ignores case. "alarm" pages get only the parameter id, "info" pages
            // get the page parameter, and any other or null mode gets the generic fragment with
            // the basic info.
            if ("alarm".equalsIgnoreCase(mode)) {
                fragment = ConfigurableWifiDeviceAlarmFragment.newInstance(pageParam.getParamId());
            } else if ("info".equalsIgnoreCase(mode)) {
                fragment = ConfigurableWifiDeviceInfoFragment.newInstance(pageParam);
            } else {
                fragment = ConfigurableWifiBaseFragment.newInstance(mDeviceBasicInfo, mDeviceBasicInfo.getPageParams().get(position));
            }

            return fragment;

        }

        @Override
        public int getCount() {
            // The page count comes from the same list as the tab titles, so tabs and pages match
            // one to one.
            return mDeviceBasicInfo.getPageParams().size();
        }



    }

    // User Permission
    private int mUserPermission = PublicClass.USER_PERMISSION_DEFAULT;

    /**
     * Finds the clicked tab by comparing views, then selects it and moves the pager. The
     * page-change listener sets the same index again.
     */
    private View.OnClickListener mTabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            for (int i = 0; i < mPagerTabTitleViews.length; i++) {

                if (mPagerTabTitleViews[i].equals(v)) {
                    mCurrentChildPageIndex = i;
                    refreshTabTextViewColor();

                    mViewPager.setCurrentItem(mCurrentChildPageIndex);
                    break;
                }

            }

        }
    };

    /**
     * Reads the device info and permission, builds the label row and tab titles from the basic
     * info, sets up the pager, and starts the view service. Binding happens later in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "onCreate() called " + String.valueOf(counter++));

        super.onCreate(savedInstanceState);

        // Saved state wins over the intent. The pending function id exists only in saved state; a
        // fresh launch leaves it null.
        if (savedInstanceState != null) {
            mDeviceBasicInfo = savedInstanceState.getParcelable(DEVICE_KEY);
            mWaitForExecuteFunctionId = savedInstanceState.getString(WAIT_FOR_EXECUTE_FUN_ID_KEY);
            mUserPermission = savedInstanceState.getInt(EXTRA_USER_PERMISSION);
        } else {
            final Intent intent = getIntent();
            mDeviceBasicInfo = intent.getParcelableExtra(DEVICE_KEY);
            mUserPermission = intent.getIntExtra(EXTRA_USER_PERMISSION, PublicClass.USER_PERMISSION_DEFAULT);
        }

        setContentView(R.layout.activity_device_configurable);
        mHandler = new Handler();

        mTextViewRunStatus = (TextView) findViewById(R.id.activity_device_textview_status);
        mTextViewModel = (TextView) findViewById(R.id.activity_device_textview_model);
        mTextViewSerialNumber = (TextView) findViewById(R.id.activity_device_textview_serialnumber);
        mTextViewLocation = (TextView) findViewById(R.id.activity_device_textview_userdefinedinfo);

        mTextViewConnectStatus = (TextView) findViewById(R.id.activity_device_textview_connection_status);
        mTextViewAlarmCount = (TextView) findViewById(R.id.activity_device_textview_alarm);

        mImageViewConnectionStatus = (ImageView) findViewById(R.id.activity_device_imageview_connection_status);

        mLabelContainer = (LinearLayout) findViewById(R.id.ll_main_labelview_container);
        mPagerTitleContainer = (LinearLayout) findViewById(R.id.ll_main_pager_title_container);

        // The device photo is looked up by drawable name and decoded with a requested size of 80
        // by 80 pixels.
        if (!TextUtils.isEmpty(mDeviceBasicInfo.getDevicePhotoResName())) {
            ImageView deviceImageView = (ImageView) findViewById(R.id.activity_device_imageview_thumb);

            Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromResource(getResources(),
                    getDrawableResId(mDeviceBasicInfo.getDevicePhotoResName()), 80, 80);

            deviceImageView.setImageBitmap(bitmap);

        }

        ArrayList<LabelViewParam> labelViewParams = mDeviceBasicInfo.getLabelViewParams();
        final int labelViewSize = labelViewParams.size();

        mLabelTextViews = new TextView[labelViewSize];
        mLabelViewValues = new String[labelViewSize];

        // With no label parameters the label row is hidden entirely.
        if (labelViewSize == 0) {
            mLabelContainer.setVisibility(View.GONE);
        } else {

            final int [] labelViewBgColors = {
                    R.color.color_device_labelview_left,
                    R.color.color_device_labelview_middle,
                    R.color.color_device_labelview_right
            };
            
            for (int index = 0; index < labelViewSize; index++) {
                View view = View.inflate(this, R.layout.labelview_main_configurable, null);

                // set background color
                if (labelViewSize > 1) {

                    // This is index modulo 3: for example index 4 gives 4 - (4/3)*3 = 1, the
                    // middle color. A single label view keeps the layout's own background.
                    final int colorIndex = index - (index/labelViewBgColors.length)*labelViewBgColors.length;
                    final int colorRes = labelViewBgColors[colorIndex];

                    Log.e(TAG, String.format("color index=%d; color res=%d; labelview index=%d", colorIndex, colorRes, index));

                    view.setBackgroundColor(getResources().getColor(colorRes));
                }

                // set label view
                mLabelTextViews[index] = (TextView) view.findViewById(R.id.tv_labelview_value);

                final String labelViewResName = labelViewParams.get(index).getTitle();
                ((TextView) view.findViewById(R.id.tv_labelview_name)).setText(getString(labelViewResName));

                // Zero width with weight 1 makes every label view share the row width equally.
                LayoutParams layoutParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                mLabelContainer.addView(view, layoutParams);
            }

        }

        // pager title
        ArrayList<PageParam> pageParams = mDeviceBasicInfo.getPageParams();
        int pageSize = pageParams.size();
        mPagerTabTitleViews = new TextView[pageSize];
        for (int index = 0; index < pageSize; index++) {

            TextView view = (TextView) View.inflate(this, R.layout.tab_title_main_configurable, null);

            // Tab titles also use zero width and weight 1, so they split the title bar evenly.
            LayoutParams layoutParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            mPagerTitleContainer.addView(view, layoutParams);

            mPagerTabTitleViews[index] = view;
            view.setOnClickListener(mTabClickListener);

            final String pageTitleResName = pageParams.get(index).getPageTitle();
            view.setText(getString(pageTitleResName));

        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);


        mViewPager = (ViewPager) findViewById(R.id.device_viewPager);
        // The limit of page count minus one keeps all pages alive. ViewPager raises any limit
        // below 1 to 1, which covers a single page.
        mViewPager.setOffscreenPageLimit(pageParams.size() - 1);

        mDevInfoGrpPagerAdapter = new DeviceInfoGroupPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mDevInfoGrpPagerAdapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);

        // The first page is selected at start, matching the pager's initial item.
        mCurrentChildPageIndex = 0;
        refreshTabTextViewColor();

        // The first onCreateOptionsMenu sets the real value from the device state.
        mIsShowMenuConnecting = false;

        // Start service
        final Intent startServiceIntent = new Intent(this, ConfigurableWifiDeviceViewService.class);
        startServiceIntent.putExtra("com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceViewService.USER_PERMISSION", mUserPermission);
        startService(startServiceIntent);
    }


    /**
     * Lists the read-only functions in a submenu; a choice opens the analog data activity.
     */
    public static class DataMenuActionProvider extends MenuActionProvider {

        public DataMenuActionProvider(Context context) {
            super(context);
        }

        @Override
        protected List<Function> getFunctionList(WifiDevice dev) {
            return dev.getConfig().getReadonlyFunction();
        }

        /**
         * mContext is cast to the activity, so this provider works only when it is constructed
         * with this activity, as in onCreateOptionsMenu.
         */
        private MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ((ConfigurableWifiDeviceActivity) mContext).onDataMenuClicked(item.getIntent());
                return true;
            }
        };

        @Override
        protected MenuItem.OnMenuItemClickListener getOnMenuItemClickListener() {
            return mOnMenuItemClickListener;
        }
    }

    /**
     * The function id arrives as the intent action set in onPrepareSubMenu. A missing device or
     * unknown id does nothing; otherwise the analog activity opens with the device info, the id
     * and the name resource.
     */
    final void onDataMenuClicked(Intent i) {
        final String funId = i.getAction();

        WifiDevice curDev = getDevice();
        if (curDev != null) {
            Function fun = curDev.getConfig().getFunction(funId);

            if (fun != null) {

                final String nameResName = fun.getNameResName();
                final int nameResId  = getResources().getIdentifier(nameResName, "string", "com.zalrinor.android.powerinsight");

                Intent intent = new Intent(ConfigurableWifiDeviceActivity.this, ConfigurableWifiDeviceAnalogActivity.class);
                intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableWifiDeviceAnalogActivity.ARG_DEVICE_KEY", mDeviceBasicInfo);
                intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableWifiDeviceAnalogActivity.ARG_FUN_ID_KEY", funId);
                intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableWifiDeviceAnalogActivity.ARG_FUN_NM_RES_ID_KEY", nameResId);

                startActivity(intent);
            }
        }
    }

    /**
     * Lists the read-write functions in a submenu; a choice opens the parameter settings activity.
     */
    public static class SettingMenuActionProvider extends MenuActionProvider {

       public SettingMenuActionProvider(Context context) {
            super(context);
        }

        @Override
        protected List<Function> getFunctionList(WifiDevice dev) {
            return dev.getConfig().getReadWriteFunction();
        }

        private MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ((ConfigurableWifiDeviceActivity) mContext).onSettingMenuClicked(item.getIntent());

                return true;
            }
        };

        @Override
        protected MenuItem.OnMenuItemClickListener getOnMenuItemClickListener() {
            return mOnMenuItemClickListener;
        }

    }

    /**
     * Works like onDataMenuClicked but starts the parameter activity with its own extra keys.
     */
    final void onSettingMenuClicked(Intent i) {
        final String funId = i.getAction();

        WifiDevice curDev = getDevice();
        if (curDev != null) {
            Function fun = curDev.getConfig().getFunction(funId);

            if (fun != null) {

                final String nameResName = fun.getNameResName();
                final int nameResId  = getResources().getIdentifier(nameResName, "string", "com.zalrinor.android.powerinsight");

                Intent intent = new Intent(ConfigurableWifiDeviceActivity.this, ConfigurableWifiDeviceParamActivity.class);
                intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableDeviceParamActivity.ARG_DEVICE_KEY", mDeviceBasicInfo);
                intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableDeviceParamActivity.ARG_FUN_ID_KEY", funId);
                intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableDeviceParamActivity.ARG_FUN_NM_RES_ID_KEY", nameResId);

                startActivity(intent);
            }
        }
 
    }

    /**
     * Base provider for the function submenus. It has no action view, always reports a submenu,
     * and rebuilds the entries from the current device each time the submenu is prepared.
     */
    public abstract static class MenuActionProvider extends ActionProvider {

        Context mContext;

        public MenuActionProvider(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public View onCreateActionView() {
            return null;
        }

        @Override
        public void onPrepareSubMenu(SubMenu subMenu) {
            // Clearing first prevents entries from piling up each time the submenu opens. With no
            // device the submenu stays empty.
            subMenu.clear();

            WifiDevice curDev = ((ConfigurableWifiDeviceActivity) mContext).getDevice();
            if (curDev != null) {

                for (Function fun : getFunctionList(curDev)) {

                    final String nameResName = fun.getNameResName();
                    final int nameResId  = mContext.getResources().getIdentifier(nameResName, "string", "com.zalrinor.android.powerinsight");

                    // Each item's title uses the function's name resource, and the function id is
                    // carried as the Intent action for the click handler.
                    subMenu.add(nameResId)
                            .setIntent(new Intent(fun.getId()))
                            .setOnMenuItemClickListener(getOnMenuItemClickListener());

                }

            }
        }

        @Override
        public boolean hasSubMenu() {
            return true;
        }

        protected abstract MenuItem.OnMenuItemClickListener getOnMenuItemClickListener();

        protected abstract List<Function> getFunctionList(WifiDevice dev);

    }

    /**
     * Lists the structured data export functions; a choice goes through the password check before
     * the export activity opens.
     */
    public static class ExportMenuActionProvider extends MenuActionProvider {

        public ExportMenuActionProvider(Context context) {
            super(context);
        }

        @Override
        protected List<Function> getFunctionList(WifiDevice dev) {
            return dev.getConfig().getStructDataExportFunction();
        }

        private MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ((ConfigurableWifiDeviceActivity) mContext).onExportMenuClicked(item.getIntent());
                return true;
            }
        };

        @Override
        protected MenuItem.OnMenuItemClickListener getOnMenuItemClickListener() {
            return mOnMenuItemClickListener;
        }
    }

    /**
     * Export always asks for the password first. The stored id is acted on only when the password
     * frame returns error code 0.
     */
    final void onExportMenuClicked(Intent i) {
        mWaitForExecuteFunctionId = i.getAction();
        doPasswordCheck();
    }

    /**
     * Shows the password input dialog keyed by the password parameter id, and
     * onDialogPositiveClick(InputDialogFragment) handles the answer. Without a password parameter
     * nothing is shown and the pending function does not run.
     */
    private void doPasswordCheck() {
        if (mPwdChkParam != null) {
            InputDialogFragment newFragment = InputDialogFragment.newInstance(
                    mPwdChkParam.getId(),
                    0,
                    getResources().getString(R.string.deviceparampage_password_check_title),
                    getResources().getString(R.string.deviceparampage_password_check_hint),
                    getResources().getString(R.string.deviceparampage_password_check_description),
                    Param.INPUT_TYPE_PASSWORD);
            newFragment.show(getSupportFragmentManager(), "InputDialogFragment");
        }
    }

    /**
     * Lists the write-only functions; a choice asks for confirmation and then sends the command.
     */
    public static class CommandMenuActionProvider extends MenuActionProvider {

        public CommandMenuActionProvider(Context context) {
            super(context);
        }

        @Override
        protected List<Function> getFunctionList(WifiDevice dev) {
            return dev.getConfig().getWriteonlyFunction();
        }

        private MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ((ConfigurableWifiDeviceActivity) mContext).onCommandMenuClicked(item.getIntent());
                return true;
            }
        };

        @Override
        protected MenuItem.OnMenuItemClickListener getOnMenuItemClickListener() {
            return mOnMenuItemClickListener;
        }
    }

    /**
     * Stores the id and shows a confirmation dialog naming the function; the positive answer calls
     * sendCommand with the stored id.
     */
    final void onCommandMenuClicked(Intent i) {
        mWaitForExecuteFunctionId = i.getAction();

        final String funId = i.getAction();

        WifiDevice curDev = getDevice();
        if (curDev != null) {
            Function fun = curDev.getConfig().getFunction(funId);

            if (fun != null) {

                final String nameResName = fun.getNameResName();
                final int nameResId  = getResources().getIdentifier(nameResName, "string", "com.zalrinor.android.powerinsight");

                final String funName = getResources().getString(nameResId);

                Log.e("onCommandMenuClicked", funName);
                QuestionDialogFragment newFragment = QuestionDialogFragment.newInstance(
                        getResources().getString(R.string.devicepage_command_confirm, funName),
                        mWaitForExecuteFunctionId);

                newFragment.show(getSupportFragmentManager(), QUESTION_DIALOG_FRAGMENT_TAG);
            }
        }

    }

    /**
     * Builds the menu on every invalidation: the connection item first, then one item per menu
     * parameter. Visibility and the spinner are then set from the device state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Connection status menu
        menu.add(Menu.NONE, MENU_ITEM_ID_CONNECTTING, Menu.NONE, "")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Menu items come from the basic info in list order. A mode that matches none of the
        // branches gets a plain item with id NONE and no provider.
        ArrayList<MenuParam> menuParams = mDeviceBasicInfo.getMenuParams();

        for (MenuParam menuParam : menuParams) {

            final String mode = menuParam.getMode();
            int groupId = Menu.NONE;

            int menuId = Menu.NONE;
            int order = Menu.NONE;

            ActionProvider actionProvider = null;
            int actionEnum = MenuItem.SHOW_AS_ACTION_NEVER;
            String itemTitle = getString(menuParam.getTitleResName());
            // -1 marks that the item gets no icon.
            int iconResId = -1;

            if ("data".equalsIgnoreCase(mode)) {
                menuId = MENU_ITEM_ID_DATA;
                actionProvider = new DataMenuActionProvider(this);
                actionEnum = MenuItem.SHOW_AS_ACTION_NEVER;

            } else if ("set".equalsIgnoreCase(mode)) {
                menuId = MENU_ITEM_ID_SET;
                actionProvider = new SettingMenuActionProvider(this);
                actionEnum = MenuItem.SHOW_AS_ACTION_NEVER;

            } else if ("share".equalsIgnoreCase(mode)) {
                menuId = MENU_ITEM_ID_SHARE;
                // The framework's ShareActionProvider; its share intent is filled in later by
                // refreshShareIntent.
                actionProvider = new ShareActionProvider(this);
                actionEnum = MenuItem.SHOW_AS_ACTION_NEVER;

            } else if ("export".equalsIgnoreCase(mode)) {
                menuId = MENU_ITEM_ID_EXPORT;
                actionProvider = new ExportMenuActionProvider(this);
                actionEnum = MenuItem.SHOW_AS_ACTION_NEVER;

            } else if ("command".equalsIgnoreCase(mode)) {
                menuId = MENU_ITEM_ID_COMMAND;
                actionProvider = new CommandMenuActionProvider(this);
                actionEnum = MenuItem.SHOW_AS_ACTION_IF_ROOM;
                iconResId = R.drawable.ic_menu_send;

            } else if ("energy".equalsIgnoreCase(mode)) {
                // The energy item has no provider and is handled in onOptionsItemSelected.
                menuId = MENU_ITEM_ID_ENERGY;
                actionEnum = MenuItem.SHOW_AS_ACTION_NEVER;
            }

            MenuItem menuItem;

            menuItem = menu.add(groupId, menuId, order, itemTitle);
            menuItem.setActionProvider(actionProvider);
            menuItem.setShowAsAction(actionEnum);

            if (iconResId != -1) {
                menuItem.setIcon(iconResId);
            }
        }

        // Without a device the data, set and export items are hidden. With a device each is made
        // visible when its function list is non-empty.
        if (mDevice == null) {

            MenuItem item = menu.findItem(MENU_ITEM_ID_DATA);
            if (item != null) {
                item.setVisible(false);
            }

            item = menu.findItem(MENU_ITEM_ID_SET);
            if (item != null) {
                item.setVisible(false);
            }

            item = menu.findItem(MENU_ITEM_ID_EXPORT);
            if (item != null) {
                item.setVisible(false);
            }

        } else {
            if (mDevice.getConfig().getReadonlyFunction().size() > 0) {

                MenuItem item = menu.findItem(MENU_ITEM_ID_DATA);
                if (item != null) {
                    item.setVisible(true);
                }
            }

            if (mDevice.getConfig().getReadWriteFunction().size() > 0) {

                MenuItem item = menu.findItem(MENU_ITEM_ID_SET);
                if (item != null) {
                    item.setVisible(true);
                }
            }

            if (mDevice.getConfig().getStructDataExportFunction().size() > 0) {

                MenuItem item = menu.findItem(MENU_ITEM_ID_EXPORT);
                if (item != null) {
                    item.setVisible(true);
                }
            }
        }

        // The connecting layout is shown as the action view until the device is connected, and the
        // flag records this for refreshDisplayData.
        if (mDevice != null && !mDevice.isConnecting() && mDevice.isSocketConnected()) {
            menu.findItem(MENU_ITEM_ID_CONNECTTING).setActionView(null);
            mIsShowMenuConnecting = false;

        } else {
            menu.findItem(MENU_ITEM_ID_CONNECTTING).setActionView(R.layout.device_list_menu_searching);
            mIsShowMenuConnecting = true;
        }

        // The share provider reference is kept so the refresh loop can update its intent.
        MenuItem item = menu.findItem(MENU_ITEM_ID_SHARE);
        if (item != null) {
            mShareActionProvider = (ShareActionProvider)item.getActionProvider();
        }

        return true;
    }

    /**
     * Up stops the service and finishes. The energy item opens the energy activity in view mode 0,
     * but only if the config has rsvd_energy_export_fun.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            // Stop service.
            final Intent stopServiceIntent = new Intent(this, ConfigurableWifiDeviceViewService.class);
            stopService(stopServiceIntent);

            navigateUp();

            return true;

        } else if (id == MENU_ITEM_ID_ENERGY) {

            Function fun = mDevice == null ? null : mDevice.getConfig().getFunction("rsvd_energy_export_fun");

            if (fun == null) {
                return true;
            }

            Intent intent = new Intent(ConfigurableWifiDeviceActivity.this, ConfigurableWifiDeviceEnergyActivity.class);
            intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableWifiDeviceEnergyActivity.ARG_DEVICE_KEY", mDeviceBasicInfo);
            intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableWifiDeviceEnergyActivity.ARG_VIEW_MODE", 0);
            intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableWifiDeviceEnergyActivity.ARG_FUNCTION_ID", fun.getId());

            startActivity(intent);

        }
        // After starting the energy activity, control still falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back also stops the started service before finishing; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            // Stop service
            final Intent stopServiceIntent = new Intent(this, ConfigurableWifiDeviceViewService.class);
            stopService(stopServiceIntent);

            navigateUp();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only finishes the activity; the callers stop the service first where needed.
     */
    private void navigateUp() {
        finish();
    }


    /**
     * Binding on every start triggers onServiceConnected, which fetches the device again and
     * restarts the refresh loop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        final Intent serviceIntent = new Intent(this, ConfigurableWifiDeviceViewService.class);
        bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);

        Log.i(TAG, "onStart() called " + String.valueOf(counter++));
    }

    /**
     * Frame results are received only between onResume and onPause; a frame that completes while
     * paused is not handled here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(mModbusFrameBroadcastReceiver, makeReceiverIntentFilter());


        Log.i(TAG, "onResume() called " + String.valueOf(counter++));
    }

    @Override
    protected void onPause() {

        super.onPause();

        // disconnect broadcast receiver
        unregisterReceiver(mModbusFrameBroadcastReceiver);

        Log.i(TAG, "onPause() called " + String.valueOf(counter++));
    }

    /**
     * Clearing mDevice ends the refresh loop at its next tick. Unbinding leaves the started
     * service running.
     */
    @Override
    protected void onStop() {

        super.onStop();

        mDevice = null;
        unbindService(mServiceConnection);
        mDeviceViewService = null;

        Log.i(TAG, "onStop() called " + String.valueOf(counter++));
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        Log.i(TAG, "onDestroy() called " + String.valueOf(counter++));
    }

    /**
     * Saves the device info, permission and pending function id; onCreate reads them back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        Log.i(TAG, "onSaveInstanceState() called " + String.valueOf(counter++));

        if (mDeviceBasicInfo != null) {
            outState.putParcelable(DEVICE_KEY, mDeviceBasicInfo);
        }

        outState.putInt(EXTRA_USER_PERMISSION, mUserPermission);

        if (mWaitForExecuteFunctionId != null) {
            outState.putString(WAIT_FOR_EXECUTE_FUN_ID_KEY, mWaitForExecuteFunctionId);
        }

    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        Log.i(TAG, "onRestoreInstanceState() called " + String.valueOf(counter++));
    }

    /**
     * Package-private accessor used by the menu handlers and the static action providers through
     * mContext.
     */
    WifiDevice getDevice() {
        return mDevice;
    }

    /**
     * Packs all parameters referenced by a write-only function into one FC16 write, starting at
     * the first parameter's address and spanning their combined length. For example, parameters at
     * 100 with length 2 and 102 with length 1 give start 100 and 3 registers. Other function types
     * are ignored.
     */
    private void sendCommand(final String commandFunId) {

        if (mDevice == null){
            Toast.makeText(this, R.string.devicepage_device_not_connected_retry_later, Toast.LENGTH_SHORT).show();
        } else {
            Config config = mDevice.getConfig();

            Function fun = config.getFunction(commandFunId);
            if (fun instanceof WriteonlyFunction) {
                List<String> paramIds =  fun.getRefParamList();

                final Map<String, Param> params = config.getParamConfig();

                // The layout assumes the referenced parameters are contiguous and listed in
                // address order, since only the first address is used.
                int startAddr = 0;
                int totalAddrLength = 0;
                for (int i = 0; i < paramIds.size(); i ++) {
                    Param param = params.get(paramIds.get(i));
                    if (i == 0) {
                        startAddr = param.getStartAddress();
                    }
                    totalAddrLength += param.getAddrLength();
                }

                short[] writeData = new short[totalAddrLength];

                int index = 0;
                for (int i = 0; i < paramIds.size(); i ++) {
                    Param param = params.get(paramIds.get(i));

                    // Each parameter's write data is requested with a null argument and copied in
                    // order into writeData.
                    short [] paramWriteData = param.getWriteData(null);

                    for (int j  = 0; j < paramWriteData.length; j ++) {
                        writeData[index ++] = paramWriteData[j];
                    }
                }

                // The frame tag is mWaitForExecuteFunctionId, which the receiver reads back as the
                // function id for its toast.
                FC16ModbusFrame frame = new FC16ModbusFrame(startAddr, writeData, null, mWaitForExecuteFunctionId,
                        2000, 3000);

                // writeFrame returning false shows the busy message; the command is not queued.
                if (!mDevice.writeFrame(frame)) {
                    Toast.makeText(this, R.string.devicepage_busy_retry_later, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Registered in onResume and unregistered in onPause.
     */
    private IntentFilter makeReceiverIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalrinor.android.powerinsight.device.comm.ModbusFrame.ACTION_MODBUS_FRAME_COMPLETED");
        return intentFilter;
    }

    /**
     * A confirmed command is sent using the id stored by onCommandMenuClicked.
     */
    @Override
    public void onDialogPositiveClick(QuestionDialogFragment dialog) {

            // Send command.
            sendCommand(mWaitForExecuteFunctionId);

    }

    /**
     * Cancelling sends nothing, and the pending id stays until the next menu choice.
     */
    @Override
    public void onDialogNegativeClick(QuestionDialogFragment dialog) {
    }

    /**
     * Delegates straight to the superclass.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Builds the share text from the basic data function and puts it in a plain-text ACTION_SEND
     * intent. Nothing changes when there is no share provider or the text is null.
     */
    private void refreshShareIntent() {
        if (mShareActionProvider != null) {

            String shareText = Utils.getShareText("rsvd_device_basic_data_fun", mDevice, mDeviceBasicInfo, getResources());

            if (shareText != null) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                mShareActionProvider.setShareIntent(intent);
            }
        }
    }

    /**
     * Handles only dialogs for the password parameter. The entered value becomes register data,
     * and the result of the password frame comes back through the broadcast receiver.
     */
    @Override
    public void onDialogPositiveClick(InputDialogFragment dialog) {

        if (!(mPwdChkParam != null && dialog.getParamId().equalsIgnoreCase(mPwdChkParam.getId()))) {
            return;
        }

        // password check
        short[] paramValue = mPwdChkParam.getWriteData(dialog.getParamNewValue());
        // A null conversion means the input was rejected, and the same message as error code 3 is
        // shown.
        if (paramValue == null) {
            MessageDialogFragment newFragment = MessageDialogFragment.newInstance(
                    getResources().getString(R.string.deviceparampage_password_check_failed_1));
            newFragment.show(getSupportFragmentManager(), "MessageDialogFragment");
        } else {
            final FC16ModbusFrame frame = new FC16ModbusFrame(mPwdChkParam.getStartAddress(), paramValue, null, PWD_CHECk_FRAME_TAG,
                    2000, 3000);

            // With no device the frame is not sent and no message is shown; a busy device shows
            // the busy toast.
            if (mDevice != null && !mDevice.writeFrame(frame)) {
                Toast.makeText(this, R.string.deviceparampage_busy, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Cancelling the password prompt leaves the pending function unexecuted.
     */
    @Override
    public void onDialogNegativeClick(InputDialogFragment dialog) {
    }

}
