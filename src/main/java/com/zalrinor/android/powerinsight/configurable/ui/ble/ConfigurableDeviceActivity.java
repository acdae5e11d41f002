/*
 * Shows one configurable device: a header with run status, model, serial number, location, alarm
 * count and configured label values, above a pager of configured pages, with an options menu built
 * from the device's configuration. onStart binds to ConfigurableDeviceViewService, and
 * onServiceConnected asks it for a Device matching the basic info. A Handler loop then refreshes
 * the header every 500 ms while the device is connecting and every 1000 ms after that. Submenus
 * list the device's functions: data and setting items open other activities, export items first
 * ask for a password, and command items ask for confirmation before an FC16 Modbus frame is
 * written. Frame results arrive by broadcast, and mWaitForExecuteFunctionId carries the chosen
 * function id across dialogs, frames and saved state.
 */
package com.zalrinor.android.powerinsight.configurable.ui.ble;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.zalrinor.android.powerinsight.device.ConfigurableDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.ConfigurableDeviceViewService;
import com.zalrinor.android.powerinsight.device.Device;
import com.zalrinor.android.powerinsight.device.comm.FC16ModbusFrame;
import com.zalrinor.android.powerinsight.util.BitmapUtil;
import com.zalrinor.android.powerinsight.util.PublicClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both dialog listener interfaces: the question dialog confirms a device command, and
 * the input dialog collects the password that is written to the password-check parameter.
 */
public class ConfigurableDeviceActivity extends FragmentActivity 
implements QuestionDialogFragment.QuestionDialogListener, InputDialogFragment.InputDialogListener{
    
    /**
     * Extra and saved-state key for the ConfigurableDeviceBasicInfo parcelable. onCreate reads
     * saved state first and the launching intent otherwise, then uses the value without a null
     * check, so the launcher must always supply it.
     */
    public final static String DEVICE_KEY = "com.zalrinor.android.powerinsight.ConfigurableDeviceActivity.DEVICE";
    
    /**
     * Read as an int. From the intent it defaults to PublicClass.USER_PERMISSION_DEFAULT. From
     * saved state it has no default, but onSaveInstanceState always writes it. The value is also
     * forwarded in the service start intent.
     */
    public final static String EXTRA_USER_PERMISSION = "com.zalrinor.android.powerinsight.configurable.ui.ble.ConfigurableDeviceActivity.USER_PERMISSION";
    
    /**
     * Saved-state key for the pending function id. It is written only when that id is non-null, so
     * a restore without it leaves the field null.
     */
    public final static String WAIT_FOR_EXECUTE_FUN_ID_KEY = "com.zalrinor.android.powerinsight.ConfigurableDeviceActivity.WAIT_FOR_EXECUTE_FUN_ID_KEY";
    
    private static final String TAG = "com.zalrinor.android.powerinsight.ConfigurableDeviceActivity";
    
    /**
     * Tags for the dialogs shown with the support FragmentManager. Some message dialogs use a
     * literal tag instead of MESSAGE_DIALOG_FRAGMENT_TAG.
     */
    private static final String QUESTION_DIALOG_FRAGMENT_TAG = "com.zalrinor.android.powerinsight.ConfigurableDeviceActivity.QuestionDialogFragment";
    private static final String MESSAGE_DIALOG_FRAGMENT_TAG = "com.zalrinor.android.powerinsight.ConfigurableDeviceActivity.MESSAGE_DIALOG_FRAGMENT_TAG";
    /**
     * Used as the request tag of the password-check frame. The receiver compares each broadcast
     * tag with it, ignoring case, to separate password results from command results, which are
     * tagged with a function id.
     */
    private static final String PWD_CHECk_FRAME_TAG = "com.zalrinor.android.powerinsight.ConfigurableDeviceActivity.PWD_CHECk_FRAME";
    
    // 实时数据和参数的刷新周期（单位毫秒）
    private static final int DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS = 1000;
    /**
     * Used from service connection until the first refresh that finds the device no longer
     * connecting.
     */
    private static final int DISPLAY_DATA_FAST_REFRESH_PERIOD_MILLS = 500;
    
    /**
     * Static, so it is shared by every instance of this activity and keeps counting across
     * recreation. It only numbers the lifecycle log lines.
     */
    public static int counter = 0;
    
    /**
     * Item ids shared by onCreateOptionsMenu, findItem and onOptionsItemSelected. An unrecognised
     * menu mode leaves its item with id 0.
     */
    private final static int MENU_ITEM_ID_DATA = 1;
    private final static int MENU_ITEM_ID_SET = 2;
    private final static int MENU_ITEM_ID_SHARE = 3;
    private final static int MENU_ITEM_ID_EXPORT = 4;
    private final static int MENU_ITEM_ID_COMMAND = 5;
    private final static int MENU_ITEM_ID_ENERGY = 6;
    /**
     * Id of the first menu item, which has an empty title and shows a progress action view while
     * the device is absent or connecting.
     */
    private final static int MENU_ITEM_ID_CONNECTTING = 7;
    
    /**
     * Set in onServiceConnected. Cleared in onServiceDisconnected and in onStop, after the device
     * is released.
     */
    private ConfigurableDeviceViewService mDeviceViewService;
    /**
     * Configuration snapshot passed in by the launcher. It supplies labels, pages and menu params,
     * and the fallback header values used when the live parameters are empty.
     */
    private ConfigurableDeviceBasicInfo mDeviceBasicInfo;
    
    /**
     * Created in onCreate on the UI thread, so the refresh runnable posted to it runs on the main
     * thread and may touch views.
     */
    private Handler mHandler;
    /**
     * Set true when the service connects. Cleared the first time the refresh loop sees the device
     * not connecting, and nothing in this class sets it true again while the activity lives.
     */
    private boolean mIsFastRefresh = false;
    /**
     * Records whether the last built menu shows the connecting spinner. refreshDisplayData
     * compares it with the device's connecting state and calls invalidateOptionsMenu only when the
     * two differ, so the menu is not rebuilt on every tick.
     */
    private boolean mIsShowMenuConnecting;
    
    private LinearLayout mLabelContainer;      // 显示labelview的容器
    private LinearLayout mPagerTitleContainer;     // 显示page title的容器
    
    /**
     * Builds page fragments from the page params in mDeviceBasicInfo.
     */
    private DeviceInfoGroupPagerAdapter mDevInfoGrpPagerAdapter;
    
    /**
     * Function id picked from the command or export submenu and waiting for confirmation or a
     * password check. sendCommand also uses it as the request tag of the command frame, so the
     * completion broadcast can name the function.
     */
    private String mWaitForExecuteFunctionId;
    /**
     * First referenced parameter of the reserved password-check function. It stays null when the
     * configuration has no such function; doPasswordCheck then shows nothing and password dialog
     * results are ignored.
     */
    private Param mPwdChkParam;
    
    private TextView mTextViewRunStatus;
    private TextView mTextViewModel;
    private TextView mTextViewSerialNumber;
    private TextView mTextViewLocation;
    private TextView mTextViewConnectStatus;
    private TextView mTextViewAlarmCount;
    private ImageView mImageViewConnectionStatus;
    private ViewPager mViewPager;
    private TextView[] mLabelTextViews;             // label view，长度根据配置动态调整
    private TextView[] mPagerTabTitleViews;         // pager tab title view，长度根据配置动态调整
    /**
     * Filled while the device data lock is held and copied into mLabelTextViews after the lock is
     * released. Index i matches label param i.
     */
    private String[] mLabelViewValues;              // label view 的值           
    
    /**
     * Index of the selected page. Tab clicks and page swipes both update it, so the highlighted
     * tab follows either kind of input.
     */
    private int mCurrentChildPageIndex;

    /**
     * Header values rebuilt on each refresh. mRunStatus 0 means no live status, and then the basic
     * info status is used instead.
     */
    private int mRunStatus;
    private String mStringModel;
    private String mStringSerialNumber;
    private String mStringLocation;
    private String mStringAlarmCount;
    
    /**
     * Null until the service returns a device and null again after onStop. The refresh loop ends
     * on the first tick that finds it null.
     */
    private Device mDevice;
    /**
     * Captured in onCreateOptionsMenu when the configuration has a share item. Remains null
     * otherwise, and refreshShareIntent then does nothing.
     */
    private ShareActionProvider mShareActionProvider;

    // 接收modbus帧发来的message
    private final BroadcastReceiver mModbusFrameBroadcastReceiver = new BroadcastReceiver() {
        // Handles every completed-frame broadcast. The password-check frame is told apart by its
        // tag; all other frames are treated as command frames tagged with their function id. Error
        // code 0 is success in both cases.
        @Override  
        public void onReceive(Context context, Intent intent) {          
            final String action = intent.getAction();
            
            // modbus帧完成事件
            if ("com.zalrinor.android.powerinsight.device.comm.ModbusFrame.ACTION_MODBUS_FRAME_COMPLETED"
                    .equalsIgnoreCase(action)){
                Bundle bundle = intent.getExtras();
                // The request tag is read from the extras bundle and compared with
                // equalsIgnoreCase, so the broadcast must carry a tag.
                String tag = bundle.getString("com.zalrinor.android.powerinsight.device.comm.ModbusFrame.EXTRA_REQUEST_TAG");
                if(tag.equalsIgnoreCase(PWD_CHECk_FRAME_TAG) == true){
                    // A missing error code defaults to Integer.MAX_VALUE, which takes the failure
                    // branch.
                    int errorCode = intent.getIntExtra("com.zalrinor.android.powerinsight.device.comm.ModbusFrame.EXTRA_ERRORCODE",
                            Integer.MAX_VALUE);
                    if (errorCode == 0) {       // 密码校验成功
                        // getDevice is null after onStop, and then a successful check does
                        // nothing.
                        Device curDev = ConfigurableDeviceActivity.this.getDevice();
                        if (curDev != null) {
                            // Looks up the function that was pending when the password prompt
                            // appeared.
                            Function fun = curDev.getConfig().getFunction(mWaitForExecuteFunctionId);
                            if (fun instanceof StructedDataExportFunction) {     // 结构化数据导出
                                String nameResName = fun.getNameResName();
                                // Resolves the function's name resource by name in the app
                                // package. getIdentifier returns 0 when no string of that name
                                // exists.
                                int nameResId  = ConfigurableDeviceActivity.this.getResources().getIdentifier(nameResName, "string",
                                        "com.zalrinor.android.powerinsight");
                                
                                // Passes the basic info, the function id and the resolved name
                                // resource id to the export screen. The password check runs again
                                // on every export.
                                Intent intent2 = new Intent(ConfigurableDeviceActivity.this, ConfigurableStructedDataExportActivity.class);
                                intent2.putExtra("com.zalrinor.android.powerinsight.ConfigurableStructedDataExportActivity.ARG_DEVICE_KEY", 
                                        mDeviceBasicInfo);
                                intent2.putExtra("com.zalrinor.android.powerinsight.ConfigurableStructedDataExportActivity.ARG_FUN_ID_KEY",
                                        mWaitForExecuteFunctionId);
                                intent2.putExtra("com.zalrinor.android.powerinsight.ConfigurableStructedDataExportActivity.ARG_FUN_NM_RES_ID_KEY",
                                        nameResId);
                                ConfigurableDeviceActivity.this.startActivity(intent2);
                            } else {        // 设备指令
                                // Covers a command that failed earlier with code 253. sendCommand
                                // writes only WriteonlyFunction types and ignores the rest.
                                sendCommand(mWaitForExecuteFunctionId);
                            }
                        }
                    } else {                    // 密码校验错误
                        // Code 3 shows a fixed failure text. Every other non-zero code is
                        // formatted into the second message so the user can see the number.
                        if (errorCode == 3) {
                            MessageDialogFragment newFragment = MessageDialogFragment.newInstance(
                                    getResources().getString(R.string.deviceparampage_password_check_failed_1));
                            newFragment.show(getSupportFragmentManager(), "MessageDialogFragment");
                        } else {
                            String message = getResources().getString(R.string.deviceparampage_password_check_failed_2, 
                                    errorCode);
                            MessageDialogFragment newFragment = MessageDialogFragment.newInstance(message);
                            newFragment.show(getSupportFragmentManager(), "MessageDialogFragment");
                        }
                    }
                } else {
                    int errorCode = intent.getIntExtra("com.zalrinor.android.powerinsight.device.comm.ModbusFrame.EXTRA_ERRORCODE",
                            Integer.MAX_VALUE);
                    if (errorCode == 0) {
                        // mDevice is cleared in onStop, so results that arrive after that are
                        // dropped here.
                        if (ConfigurableDeviceActivity.this.mDevice != null) {
                            String tag1 = bundle.getString("com.zalrinor.android.powerinsight.device.comm.ModbusFrame.EXTRA_REQUEST_TAG");
                            // The tag was set by sendCommand to the function id, so the config
                            // lookup finds the command by it.
                            Function fun = mDevice.getConfig().getFunction(tag1);
                            String nameResName = fun.getNameResName();
                            int nameResId = 
                                    ConfigurableDeviceActivity.this.getResources().getIdentifier(nameResName, "string", 
                                    "com.zalrinor.android.powerinsight");
                            String funName = ConfigurableDeviceActivity.this.getResources().getString(nameResId);
                            String message = ConfigurableDeviceActivity.this.getResources().getString(
                                    R.string.devicepage_command_send_succeed, funName);
                        
                            // On success, a short toast shows the command's localised name.
                            Toast.makeText(ConfigurableDeviceActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                        
                    } else if (errorCode == 253) {
                        // Code 253 triggers a password prompt. A successful check then resends
                        // mWaitForExecuteFunctionId through the password branch above.
                        doPasswordCheck();
                    } else {
                        // Any other code is shown in a message dialog together with its number.
                        String message = ConfigurableDeviceActivity.this.getResources().getString(R.string.devicepage_command_send_failed, 
                                errorCode);
                        MessageDialogFragment newFragment = MessageDialogFragment.newInstance(message);
                        newFragment.show(ConfigurableDeviceActivity.this.getSupportFragmentManager(), 
                                MESSAGE_DIALOG_FRAGMENT_TAG);
                    }
                }
            }
        }
    };
    
    /**
     * Keeps the tab highlight in step with swipes. The scroll callbacks do nothing.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Only the index and the colours change here; the pager has already moved.
            mCurrentChildPageIndex = position;
            refreshTabTextViewColor();
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            
        }
        
        @Override
        public void onPageScrollStateChanged(int state) {
            
        }
    };
    
    /**
     * Connects the activity to the service that owns device connections, and starts the refresh
     * loop once a device is available.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast to LocalBinder works only for a binder from the in-process service.
            mDeviceViewService = ((ConfigurableDeviceViewService.LocalBinder) service).getService();
            if (mDeviceBasicInfo != null) {
                // Asks the service to start viewing the device described by the basic info. The
                // call is skipped when the basic info is missing, which leaves mDevice null.
                mDevice = mDeviceViewService.viewDevice(mDeviceBasicInfo);
            }
            
            // With no device, the service is stopped, a toast is shown and the activity finishes,
            // because the screen has nothing to show.
            if (mDevice == null) {
                // 如果没有连接上设备，则停止服务，并且finish掉当前activity
                Intent gattServiceIntent = new Intent(ConfigurableDeviceActivity.this, ConfigurableDeviceViewService.class);
                ConfigurableDeviceActivity.this.stopService(gattServiceIntent);
                Toast.makeText(ConfigurableDeviceActivity.this, R.string.devicepage_no_view_device, Toast.LENGTH_SHORT).show();
                navigateUp();
            } else {
                // 查找密码参数
                Function pwdChkFun = mDevice.getConfig().getFunction("rsvd_password_check_fun");
                // The password parameter is the first id in the function's referenced parameter
                // list, looked up in the param config map.
                if (pwdChkFun != null) {
                    mPwdChkParam = mDevice.getConfig().getParamConfig().get(pwdChkFun.getRefParamList().get(0));
                }
                
                // 将device基本数据功能相关的参数放在Device的forgroundBlockList中
                Function deviceBasicDataFun = mDevice.getConfig().getFunction("rsvd_device_basic_data_fun");
                if (deviceBasicDataFun != null) {
                    // The reserved basic-data function is cast to ReadonlyFunction. Its related
                    // blocks are handed to the device as foreground blocks, so the header
                    // parameters are the ones kept current.
                    List<String> refBlks = ((ReadonlyFunction)deviceBasicDataFun).getRelatedBlockList();
                    mDevice.setForegroundModbusBlock(refBlks);
                }
                
                // Draws once right away, then starts the loop at the fast period while the
                // connection settles.
                refreshDisplayData();
                mIsFastRefresh = true;
                mHandler.postDelayed(mRefreshDisplayDataRunnable, DISPLAY_DATA_FAST_REFRESH_PERIOD_MILLS);
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the service reference is dropped here; mDevice is kept until onStop.
            mDeviceViewService = null;
        }
    };
    /**
     * Self-rescheduling refresh. Each run posts the next one unless mDevice is null, so onStop
     * ends the loop and onServiceConnected starts a new one.
     */
    private final Runnable mRefreshDisplayDataRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDevice != null) {
                refreshDisplayData();
                if (!mDevice.isConnecting()) {      // connected时刷新速度降低到1秒，并刷新分享intent
                    mIsFastRefresh = false;
                    // The share text is rebuilt only while connected, because it depends on live
                    // parameter values.
                    refreshShareIntent();
                }
                // Example: while connecting, each run schedules the next in 500 ms. After the
                // first connected run, the delay is 1000 ms from then on, even if the device
                // starts connecting again.
                mHandler.postDelayed(mRefreshDisplayDataRunnable, mIsFastRefresh ? 
                        DISPLAY_DATA_FAST_REFRESH_PERIOD_MILLS : DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS);
            }
        }
    };
    
    /**
     * Forwarded to the service in onCreate and kept across recreation by onSaveInstanceState.
     */
    private int mUserPermission = PublicClass.USER_PERMISSION_DEFAULT; // 当前用户的权限
    
    // 点击page title时切换到对应的page
    private View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finds the tapped tab by linear search over the title views. Views use identity
            // equality, so only the exact view matches.
            for (int i = 0; i < mPagerTabTitleViews.length; i++) {
                if (mPagerTabTitleViews[i].equals(v)) {
                    mCurrentChildPageIndex = i;
                    refreshTabTextViewColor();
                    // Moves the pager after updating the index. The page change callback then sets
                    // the same index again.
                    mViewPager.setCurrentItem(mCurrentChildPageIndex);
                    break;
                }
            }
        }
    };
    
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        // counter is post-incremented, so the first onCreate logs 0.
        Log.i(TAG, "onCreate() called " + String.valueOf(counter++));
        
        super.onCreate(savedInstanceState);  
        // On recreation, saved state is used even when the intent carries different extras.
        if (savedInstanceState != null) {
            mDeviceBasicInfo = (ConfigurableDeviceBasicInfo) savedInstanceState.getParcelable(DEVICE_KEY);
            mWaitForExecuteFunctionId = savedInstanceState.getString(WAIT_FOR_EXECUTE_FUN_ID_KEY);
            
            // Restored without a default, which relies on onSaveInstanceState always storing it.
            mUserPermission = savedInstanceState.getInt(EXTRA_USER_PERMISSION);
        } else {
            Intent intent = getIntent();  
            mDeviceBasicInfo = intent.getParcelableExtra(DEVICE_KEY); 
            
            mUserPermission = intent.getIntExtra(EXTRA_USER_PERMISSION, 
                    PublicClass.USER_PERMISSION_DEFAULT);
        }
        
        setContentView(R.layout.activity_device_configurable);
        // Must exist before the service connects, since onServiceConnected posts to it.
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
        
        // The thumbnail is set only when a photo resource name is configured. It is decoded from
        // the named drawable, sampled down toward 80 by 80 pixels.
        if (!TextUtils.isEmpty(mDeviceBasicInfo.getDevicePhotoResName())) {
            ImageView imgViewThumb = (ImageView) findViewById(R.id.activity_device_imageview_thumb);
            Bitmap bitmapImg = BitmapUtil.decodeSampledBitmapFromResource(getResources(),
                    getDrawableResId(mDeviceBasicInfo.getDevicePhotoResName()), 80, 80);
            imgViewThumb.setImageBitmap(bitmapImg);
        }
        // 初始化labelview相关资源
        ArrayList<LabelViewParam> labelViewParams = mDeviceBasicInfo.getLabelViewParams();
        int labelViewSize = labelViewParams.size();
        // Both arrays are sized to the label count. refreshDisplayData indexes them in step with
        // getLabelViewParams, so that list must not change size after this point.
        mLabelTextViews = new TextView[labelViewSize];
        mLabelViewValues = new String[labelViewSize];
        // With no labels, the container is hidden, and the refresh loops over empty arrays.
        if (labelViewSize == 0) {
            mLabelContainer.setVisibility(View.GONE);
        } else {
            int[] labelViewBgColors = new int[] {R.color.color_device_labelview_left, R.color.color_device_labelview_middle,
                    R.color.color_device_labelview_right};
            for (int i = 0; i < labelViewSize; i++) {
                View view = View.inflate(this,  R.layout.labelview_main_configurable, null);
                // 只有超过一个labelview的时候，才设置labelview的颜色
                if (labelViewSize > 1) {
                    // Equals i modulo 3 and cycles the left, middle and right colours. Example: i
                    // = 4 gives 4 - (4 / 3) * 3 = 1, the middle colour.
                    int colorIndex = i - (i / labelViewBgColors.length) * labelViewBgColors.length;
                    int colorRes = labelViewBgColors[colorIndex];
                    Log.e(TAG, String.format("color index=%d; color res=%d; labelview index=%d", 
                            colorIndex, colorRes, i));
                    view.setBackgroundColor(getResources().getColor(colorRes));
                }
                
                mLabelTextViews[i] = (TextView) view.findViewById(R.id.tv_labelview_value);
                // The title is a string resource name resolved through getString(String), so it
                // must name an existing string.
                String labelViewResName = labelViewParams.get(i).getTitle();
                ((TextView) view.findViewById(R.id.tv_labelview_name)).setText(getString(labelViewResName));
                // Zero width with weight 1 gives each label an equal share of the row.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                mLabelContainer.addView(view, layoutParams);
            }
        }

        // 初始化page title相关资源
        ArrayList<PageParam> pageParams = mDeviceBasicInfo.getPageParams();
        int pageSize = pageParams.size();
        mPagerTabTitleViews = new TextView[pageSize];
        // One tab per page param, in the same order as the adapter's pages, so tab index i selects
        // page i.
        for (int i = 0; i < pageSize; i++) {
            TextView view = (TextView) View.inflate(this,  R.layout.tab_title_main_configurable, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            mPagerTitleContainer.addView(view, layoutParams);
            
            mPagerTabTitleViews[i] = view;
            view.setOnClickListener(mTabClickListener);
            
            String pageTitleResName = pageParams.get(i).getPageTitle();
            view.setText(getString(pageTitleResName));
        }
        
        // The up arrow is shown without the home icon. onOptionsItemSelected handles
        // android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        
        mViewPager = (ViewPager) findViewById(R.id.device_viewPager);
        // Keeps every page alive. Example: 4 pages give a limit of 3. With one page the value 0 is
        // below ViewPager's minimum, and ViewPager uses its default instead.
        mViewPager.setOffscreenPageLimit(pageParams.size() - 1);
        mDevInfoGrpPagerAdapter = new DeviceInfoGroupPagerAdapter(getSupportFragmentManager());
        
        mViewPager.setAdapter(mDevInfoGrpPagerAdapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        
        // The first page is selected on every create, including recreation.
        mCurrentChildPageIndex = 0;
        refreshTabTextViewColor();
        
        // onCreateOptionsMenu sets this to true while mDevice is still null.
        mIsShowMenuConnecting = false;
        
        Intent gattServiceIntent = new Intent(this, ConfigurableDeviceViewService.class);
        gattServiceIntent.putExtra("com.zalrinor.android.powerinsight.device.ConfigurableDeviceViewService.USER_PERMISSION",
                mUserPermission);
        // The service is started as well as bound, so it outlives the binding. It is stopped on
        // up, on back, or when no device could be viewed.
        startService(gattServiceIntent); 
    }
    
    /**
     * Resolves a string by resource name in the app package. An unknown name gives id 0, and
     * getString(0) throws Resources.NotFoundException.
     */
    private String getString(String resName) {
        int resId = getResources().getIdentifier(resName, "string", 
                getPackageName()); 
        return getString(resId);
    }
    
    /**
     * Returns 0 when no drawable of that name exists.
     */
    private int getDrawableResId(String resName) {
        return getResources().getIdentifier(resName, "drawable", 
                getPackageName());
    }

    /**
     * A state pager adapter, so pages that are dropped are rebuilt through getItem; the offscreen
     * limit keeps all of them alive.
     */
    private class DeviceInfoGroupPagerAdapter extends FragmentStatePagerAdapter {

        public DeviceInfoGroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override  
        public Fragment getItem(int position) {
            PageParam pageParam = mDeviceBasicInfo.getPageParams().get(position);
            String mode = pageParam.getMode();
            // The mode is compared without case: "alarm" and "info" have their own fragments.
            if("alarm".equalsIgnoreCase(mode)){
                return ConfigurableDeviceAlarmFragment.newInstance(pageParam.getParamId());
            }else if("info".equalsIgnoreCase(mode)){
                return ConfigurableDeviceInfoFragment.newInstance(pageParam);
            }
            
            // Any other mode, including a null one, uses the generic fragment for that page.
            return ConfigurableBaseFragment.newInstance(mDeviceBasicInfo, mDeviceBasicInfo.getPageParams().get(position));
        }

        @Override  
        public int getCount() {  
            // Reads the basic info again on each call instead of caching the count.
            return mDeviceBasicInfo.getPageParams().size();
        }  
    }
    
    private void refreshDisplayData() {
        Resources res = getResources();
        // Shows placeholders while there is no device, which is also the state before the service
        // connects.
        if (mDevice == null) {
            mTextViewRunStatus.setBackgroundResource(R.drawable.device_status_gray);
            mTextViewModel.setText(R.string.devicelistpage_unknown_model);
            mTextViewSerialNumber.setText(R.string.devicelistpage_no_device_sn);
            mTextViewLocation.setText(R.string.devicelistpage_no_user_defined_info);
            mTextViewConnectStatus.setText(R.string.devicepage_connection_status_unknown);
            mTextViewAlarmCount.setText("0");

            mImageViewConnectionStatus.setImageResource(R.drawable.ic_bluetooth_disconnect);
        
            // Rebuilding the menu while mDevice is null shows the connecting spinner; the flag
            // keeps this to a single rebuild.
            if (!mIsShowMenuConnecting) {
                invalidateOptionsMenu();
            }
        } else {
            // The header values are read under the device's data lock, so one refresh sees a
            // single consistent set of parameter values.
            synchronized (mDevice.getDataLock()) {
                // 通过dataLock锁来使这部分代码同步执行
                Map<String, Param> params = mDevice.getConfig().getParamConfig();
                
                // Maps fixed logical names to parameter ids. A missing name skips that value and
                // leaves its default, but a mapped id must exist in the param map.
                HashMap<String, String> baseParamNameIdMap = mDeviceBasicInfo.getBaseParamNameIdMap();
                mStringModel = null;
                if (baseParamNameIdMap.get("deviceModel") != null) {
                    mStringModel = params.get(baseParamNameIdMap.get("deviceModel")).getDisplayStr();
                }
                
                mStringSerialNumber = null;
                if (baseParamNameIdMap.get("serialNumber") != null) {
                    mStringSerialNumber = params.get(baseParamNameIdMap.get("serialNumber")).getDisplayStr();
                }
                
                mRunStatus = 0;
                if (baseParamNameIdMap.get("runStatus") != null) {
                    // The mapped parameter is cast to RunStatusParam. A null display value counts
                    // as 0, meaning no status.
                    RunStatusParam rsParam = (RunStatusParam) params.get(baseParamNameIdMap.get("runStatus"));
                    Double dRunStatus = rsParam.getDisplayValue();
                    if (dRunStatus == null) {
                        mRunStatus = 0;
                    } else {
                        // intValue truncates, so 2.0 gives 2.
                        mRunStatus = dRunStatus.intValue();
                    }
                }
                
                mStringLocation = null;
                if (baseParamNameIdMap.get("location") != null) {
                    mStringLocation = params.get(baseParamNameIdMap.get("location")).getDisplayStr();
                }
                
                // The alarm count is the number of records held by the alarm parameter. Null
                // records count as 0.
                mStringAlarmCount = "0";
                if (baseParamNameIdMap.get("alarmInformation") != null) {
                    RecordParam alarmParam = (RecordParam) params.get(baseParamNameIdMap.get("alarmInformation"));
                    List<Record> recordList = alarmParam.getRecords();
                    if (recordList == null) {
                        mStringAlarmCount = "0";
                    } else {
                        mStringAlarmCount = String.valueOf(recordList.size());
                    }
                }
                
                // 刷新labelview的值
                ArrayList<LabelViewParam> labelViewParams = mDeviceBasicInfo.getLabelViewParams();
                for (int i = 0; i < labelViewParams.size(); i++) {
                    LabelViewParam labelViewParam = labelViewParams.get(i);
                    // Each label's parameter must exist. A null display string is shown as "0".
                    String labelViewValue = params.get(labelViewParam.getmParamId()).getDisplayStr();
                    if (labelViewValue == null) {
                        labelViewValue = "0";
                    }
                    // Appends the resolved unit string directly. Example: value "230" with a unit
                    // string "V" gives "230V".
                    mLabelViewValues[i] = new StringBuilder(labelViewValue).
                            append(getString(labelViewParam.getUnitName())).toString();
                }
            }
            
            // Views are updated after the lock is released, using the staged values.
            for (int i = 0; i < mLabelTextViews.length; i++) {
                mLabelTextViews[i].setText(mLabelViewValues[i]);
            }
            
            // A status of 0 falls back to the status stored in the basic info.
            if (mRunStatus == 0 && mDeviceBasicInfo != null) {
                mRunStatus = mDeviceBasicInfo.getCurrentStatus();
            }
            
            if (mStringModel == null && mDeviceBasicInfo != null) {
                mStringModel = mDeviceBasicInfo.getModel();
            }
            
            // The fallback chain is: live parameter, then basic info, then a placeholder string.
            // Empty strings count as missing at each step.
            if (mStringSerialNumber == null || mStringSerialNumber.isEmpty()) {
                if (mDeviceBasicInfo != null) {
                    mStringSerialNumber = mDeviceBasicInfo.getSerialNumber();
                }
                if (mStringSerialNumber == null || mStringSerialNumber.isEmpty()) {
                    mStringSerialNumber = res.getString(R.string.devicelistpage_no_device_sn);
                }
            }
            // Location uses the same three-step fallback as the serial number.
            if (mStringLocation == null || mStringLocation.isEmpty()) {
                if (mDeviceBasicInfo != null) {
                    mStringLocation = mDeviceBasicInfo.getLocation();
                }
                if (mStringLocation == null || mStringLocation.isEmpty()) {
                    mStringLocation = res.getString(R.string.devicelistpage_no_user_defined_info);
                }
            }
            
            // Fault shows red, warn shows yellow, normal running shows green, and any other value,
            // including 0, shows gray.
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
            
            // A change in the connecting state triggers a menu rebuild, which adds or removes the
            // spinner and sets the visibility of data, setting and export items.
            if (mDevice.isConnecting()) {
                if (!mIsShowMenuConnecting) {
                    invalidateOptionsMenu();
                }
                mTextViewConnectStatus.setText(R.string.devicepage_connection_status_connecting);
                mImageViewConnectionStatus.setImageResource(R.drawable.ic_bluetooth_connecting);
            } else {
                if (mIsShowMenuConnecting) {
                    invalidateOptionsMenu();
                }
                mTextViewConnectStatus.setText(R.string.devicepage_connection_status_connected);
                mImageViewConnectionStatus.setImageResource(R.drawable.ic_bluetooth_connected);
            }
            
            // Always ends with the alarm count, which is "0" when no alarm parameter is
            // configured.
            mTextViewAlarmCount.setText(mStringAlarmCount);
        }
    }
    
    // 设置page title部分textview的颜色
    private void refreshTabTextViewColor() {
        // The selected tab is bold in the selected colour; all others are normal in the unselected
        // colour.
        for (int i = 0; i < mPagerTabTitleViews.length; i++) {
            if(i == mCurrentChildPageIndex){
                mPagerTabTitleViews[i].setTypeface(null, Typeface.BOLD);
                mPagerTabTitleViews[i].setTextColor(getResources().getColor(R.color.color_devicepage_tab_text_selected));
            }else{
                mPagerTabTitleViews[i].setTypeface(null, Typeface.NORMAL);
                mPagerTabTitleViews[i].setTextColor(getResources().getColor(R.color.color_devicepage_tab_text_unselected));
            }  
        }
      
    }
    
    /**
     * Called on first display and after every invalidateOptionsMenu. It rebuilds the whole menu,
     * so the visibility and spinner state always match mDevice when the call runs.
     */
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
        // The spinner item is always added first, so findItem on its id never returns null below.
        menu.add(Menu.NONE, MENU_ITEM_ID_CONNECTTING, 0, "").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        ArrayList<MenuParam> menuParams = mDeviceBasicInfo.getMenuParams();
        // 根据menuParam的数据来创建menu item
        for (MenuParam menuParam : menuParams) {
            // 设置menu 的type和title
            int id = 0, group = Menu.NONE, order = 0;
            // Each menu param starts with no provider and never shown as an action. A mode that
            // matches none of the branches keeps these defaults and item id 0.
            ActionProvider actionProvider = null;
            int showAsAction = MenuItem.SHOW_AS_ACTION_NEVER;
            String mode = menuParam.getMode();
            // The title is a resource name, resolved through getString(String).
            String itemTitle = getString(menuParam.getTitleResName());
            // -1 means no icon. Only the command mode sets one.
            int iconResId = -1;
            
            if ("data".equalsIgnoreCase(mode)) {
                id = MENU_ITEM_ID_DATA;
                actionProvider = new DataMenuActionProvider(this);
                showAsAction = MenuItem.SHOW_AS_ACTION_NEVER;
            } else if ("command".equalsIgnoreCase(mode)) {
                id = MENU_ITEM_ID_COMMAND;
                actionProvider = new CommandMenuActionProvider(this);
                showAsAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
                iconResId = R.drawable.ic_menu_send;
            } else if ("energy".equalsIgnoreCase(mode)) {
                id = MENU_ITEM_ID_ENERGY;
                showAsAction = MenuItem.SHOW_AS_ACTION_NEVER;
            } else if ("export".equalsIgnoreCase(mode)) {
                id = MENU_ITEM_ID_EXPORT;
                actionProvider = new ExportMenuActionProvider(this);
                showAsAction = MenuItem.SHOW_AS_ACTION_NEVER;
            } else if ("set".equalsIgnoreCase(mode)) {
                id = MENU_ITEM_ID_SET;
                actionProvider = new SettingMenuActionProvider(this);
                showAsAction = MenuItem.SHOW_AS_ACTION_NEVER;
            } else if ("share".equalsIgnoreCase(mode)) {
                id = MENU_ITEM_ID_SHARE;
                actionProvider = new ShareActionProvider(this);
                showAsAction = MenuItem.SHOW_AS_ACTION_NEVER;
            }
            
            // The item gets its provider and action mode here. Items with a provider open a
            // submenu filled in onPrepareSubMenu.
            MenuItem menuItem = menu.add(group, id, order, itemTitle);
            menuItem.setActionProvider(actionProvider);
            menuItem.setShowAsAction(showAsAction);
            
            if(iconResId != -1){
                menuItem.setIcon(iconResId);
            }
        }
        
        // mDevice初始化前的状态，设置数据、设置、导出menu为invisible状态
        if (mDevice == null) {
            // Before the device arrives, data, setting and export items are hidden, because their
            // submenus would be empty.
            MenuItem dataItem = menu.findItem(MENU_ITEM_ID_DATA);
            if (dataItem != null) {
                dataItem.setVisible(false);
            }
            MenuItem setItem = menu.findItem(MENU_ITEM_ID_SET);
            if (setItem != null) {
                setItem.setVisible(false);
            }
            MenuItem exportItem = menu.findItem(MENU_ITEM_ID_EXPORT);
            if (exportItem != null) {
                exportItem.setVisible(false);
            }
        } else {
            // 有数据功能点时，显示数据menu item
            if (mDevice.getConfig().getReadonlyFunction().size() > 0) {
                // Visibility is set to true only when the device has functions of that kind;
                // otherwise the item keeps its state from being added.
                MenuItem dataItem = menu.findItem(MENU_ITEM_ID_DATA);
                if (dataItem != null) {
                    dataItem.setVisible(true);
                }
            }
            // 有设置功能点时，显示设置menu item
            if (mDevice.getConfig().getReadWriteFunction().size() > 0) {
                MenuItem setItem = menu.findItem(MENU_ITEM_ID_SET);
                if (setItem != null) {
                    setItem.setVisible(true);
                }
            }
            // 有导出功能点时，显示导出menu item
            if (mDevice.getConfig().getStructDataExportFunction().size() > 0) {
                MenuItem exportItem = menu.findItem(MENU_ITEM_ID_EXPORT);
                if (exportItem != null) {
                    exportItem.setVisible(true);
                }
            }
        }
        
        // Shows the spinner while the device is missing or connecting. The flag records this
        // choice for refreshDisplayData.
        if (mDevice != null && !mDevice.isConnecting()) {
            menu.findItem(MENU_ITEM_ID_CONNECTTING).setActionView(null);
            mIsShowMenuConnecting = false;
        } else {
            menu.findItem(MENU_ITEM_ID_CONNECTTING).setActionView(R.layout.device_list_menu_searching);
            mIsShowMenuConnecting = true;
        }
        
        // Set up the share action 
        // menu item for later use.
        MenuItem shareItem = menu.findItem(MENU_ITEM_ID_SHARE);
        // The provider instance is kept so refreshShareIntent can update the intent of this menu's
        // share item.
        if (shareItem != null) {
            mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        }
        
        // Returning true shows the menu.
        return true;  
    }  
    
    /**
     * Lists read-only functions. A tap opens the analog data screen for the function id carried in
     * the item's intent.
     */
    public static class DataMenuActionProvider extends MenuActionProvider {
        /**
         * The submenu item's intent action holds the function id set in onPrepareSubMenu.
         */
        private MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // 响应数据click事件
                ((ConfigurableDeviceActivity) mContext).onDataMenuClicked(item.getIntent());
                return true;
            }
        };
        
        public DataMenuActionProvider(Context context) {
            super(context);
        }
        
        @Override
        protected List<Function> getFunctionList(Device dev) {
            return dev.getConfig().getReadonlyFunction();
        }

        @Override
        protected MenuItem.OnMenuItemClickListener getOnMenuItemClickListener() {
            return mOnMenuItemClickListener;
        }
        
    }
    
    /**
     * Lists read-write functions. A tap opens the parameter screen for that function.
     */
    public static class SettingMenuActionProvider extends MenuActionProvider {
        private MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // 响应设置click事件
                ((ConfigurableDeviceActivity) mContext).onSettingMenuClicked(item.getIntent());
                return true;
            }
        };
        
        public SettingMenuActionProvider(Context context) {
            super(context);
        }

        @Override
        protected List<Function> getFunctionList(Device dev) {
            return dev.getConfig().getReadWriteFunction();
        }

        @Override
        protected MenuItem.OnMenuItemClickListener getOnMenuItemClickListener() {
            return mOnMenuItemClickListener;
        }
        
    }
    
    /**
     * Lists structured-data export functions. A tap records the function id and starts a password
     * check.
     */
    public static class ExportMenuActionProvider extends MenuActionProvider {
        private MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // 响应导出click事件
                ((ConfigurableDeviceActivity) mContext).onExportMenuClicked(item.getIntent());
                return true;
            }
        };
        
        public ExportMenuActionProvider(Context context) {
            super(context);
        }
        
        @Override
        protected List<Function> getFunctionList(Device dev) {
            return dev.getConfig().getStructDataExportFunction();
        }

        @Override
        protected MenuItem.OnMenuItemClickListener getOnMenuItemClickListener() {
            return mOnMenuItemClickListener;
        }
        
    }
    
    /**
     * Lists write-only functions. A tap asks for confirmation before the command is sent.
     */
    public static class CommandMenuActionProvider extends MenuActionProvider {
        private MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // 响应指令click事件
                ((ConfigurableDeviceActivity) mContext).onCommandMenuClicked(item.getIntent());
                return true;
            }
        };
        
        public CommandMenuActionProvider(Context context) {
            super(context);
        }
        
        @Override
        protected List<Function> getFunctionList(Device dev) {
            return dev.getConfig().getWriteonlyFunction();
        }

        @Override
        protected MenuItem.OnMenuItemClickListener getOnMenuItemClickListener() {
            return mOnMenuItemClickListener;
        }
        
    }
    
    /**
     * Shared submenu behaviour for the four menu kinds. Subclasses supply the function list and
     * the click listener. The context must be a ConfigurableDeviceActivity, because it is cast to
     * one.
     */
    public abstract static class MenuActionProvider extends ActionProvider {
        Context mContext;
        
        public MenuActionProvider(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public View onCreateActionView() {
            // Null, so the item has no custom view and opens its submenu.
            return null;
        }
        
        @Override
        public void onPrepareSubMenu(SubMenu subMenu) {
            // The submenu is cleared and rebuilt from the current device each time it opens. It
            // stays empty while no device is present.
            subMenu.clear();
            Device curDev = ((ConfigurableDeviceActivity)mContext).getDevice();
            if (curDev != null) {
                List<Function> funList = getFunctionList(curDev);
                for (Function fun : funList) {
                    String nameResName = fun.getNameResName();
                    // The function name is looked up by resource name in the app package.
                    int nameResId  = mContext.getResources().getIdentifier(nameResName, "string", 
                            "com.zalrinor.android.powerinsight");
                    // The function id is stored as the action of an otherwise empty Intent; the
                    // click handlers read it back with getAction.
                    subMenu.add(nameResId).setIntent(new Intent(fun.getId())).setOnMenuItemClickListener(
                            getOnMenuItemClickListener());
                }
            }
        }

        @Override
        public boolean hasSubMenu() {
            // Always true, so the platform calls onPrepareSubMenu before the submenu shows.
            return true;
        }
        
        protected abstract List<Function> getFunctionList(Device dev);
        protected abstract MenuItem.OnMenuItemClickListener getOnMenuItemClickListener();
    }
    
    /**
     * Does nothing without a device or for an unknown id. The screen it opens receives the basic
     * info, not the Device.
     */
    final void onDataMenuClicked(Intent actionIntent) {
        String funId = actionIntent.getAction();
        Device curDev = ConfigurableDeviceActivity.this.getDevice();
        if (curDev != null) {
            Function fun = curDev.getConfig().getFunction(funId);
            if (fun != null) {
                String nameResName = fun.getNameResName();
                int nameResId  = ConfigurableDeviceActivity.this.getResources().getIdentifier(nameResName, "string", 
                        "com.zalrinor.android.powerinsight");
                
                Intent intent = new Intent(ConfigurableDeviceActivity.this, ConfigurableDeviceAnalogActivity.class);
                
                intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableDeviceAnalogActivity.ARG_DEVICE_KEY", 
                        mDeviceBasicInfo);
                intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableDeviceAnalogActivity.ARG_FUN_ID_KEY", funId);
                intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableDeviceAnalogActivity.ARG_FUN_NM_RES_ID_KEY",
                        nameResId);
                // The analog screen gets the basic info, the function id and the name resource id.
                ConfigurableDeviceActivity.this.startActivity(intent);
            }
        }
    }
    
    /**
     * Same lookup as for data items, but opens the parameter screen.
     */
    final void onSettingMenuClicked(Intent actionIntent) {
        String funId = actionIntent.getAction();
        Device curDev = ConfigurableDeviceActivity.this.getDevice();
        if (curDev != null) {
            Function fun = curDev.getConfig().getFunction(funId);
            if (fun != null) {
                String nameResName = fun.getNameResName();
                int nameResId  = ConfigurableDeviceActivity.this.getResources().getIdentifier(nameResName, "string", 
                        "com.zalrinor.android.powerinsight");
                
                Intent intent = new Intent(ConfigurableDeviceActivity.this, ConfigurableDeviceParamActivity.class);
                
                intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableDeviceParamActivity.ARG_DEVICE_KEY", 
                        mDeviceBasicInfo);
                intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableDeviceParamActivity.ARG_FUN_ID_KEY", funId);
                intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableDeviceParamActivity.ARG_FUN_NM_RES_ID_KEY",
                        nameResId);
                ConfigurableDeviceActivity.this.startActivity(intent);
            }
        }
    }
    
    /**
     * Stores the pending id before the lookup, so a later confirmation or a 253 retry sends this
     * function.
     */
    final void onCommandMenuClicked(Intent actionIntent) {
        mWaitForExecuteFunctionId = actionIntent.getAction();
        String funId = actionIntent.getAction();
        Device curDev = ConfigurableDeviceActivity.this.getDevice();
        if (curDev != null) {
            Function fun = curDev.getConfig().getFunction(funId);
            if (fun != null) {
                String nameResName = fun.getNameResName();
                int nameResId  = ConfigurableDeviceActivity.this.getResources().getIdentifier(nameResName, "string", 
                        "com.zalrinor.android.powerinsight");
                String funName = ConfigurableDeviceActivity.this.getResources().getString(nameResId);
                
                Log.e("onCommandMenuClicked", funName);
                
                // The dialog receives the formatted question and the function id;
                // onDialogPositiveClick then sends mWaitForExecuteFunctionId.
                QuestionDialogFragment newFragment = QuestionDialogFragment.newInstance(
                        getResources().getString(R.string.devicepage_command_confirm, funName),
                        mWaitForExecuteFunctionId);
                newFragment.show(getSupportFragmentManager(), QUESTION_DIALOG_FRAGMENT_TAG);
            }
        }
    }
    
    /**
     * There is no function lookup here; the export screen opens only from the receiver after a
     * successful password frame.
     */
    final void onExportMenuClicked(Intent actionIntent) {
        mWaitForExecuteFunctionId = actionIntent.getAction();
        // 提示用户输入密码后方可导出
        doPasswordCheck();
    }
    
    /**
     * Shows nothing when no password parameter is configured, so export and 253 retries then stop
     * silently.
     */
    private void doPasswordCheck() {
        // 弹出对话框，提示用户输入密码
        if (mPwdChkParam != null) {
            // The dialog carries the password parameter's id, which
            // onDialogPositiveClick(InputDialogFragment) compares before writing anything.
            InputDialogFragment newFragment = InputDialogFragment.newInstance(
                    mPwdChkParam.getId(), 0, 
                            getResources().getString(R.string.deviceparampage_password_check_title),
                            getResources().getString(R.string.deviceparampage_password_check_hint),
                            getResources().getString(R.string.deviceparampage_password_check_description),    
                            Param.INPUT_TYPE_PASSWORD);
            newFragment.show(getSupportFragmentManager(), "InputDialogFragment");
        }
    }

    /**
     * Up stops the service and finishes the activity. The energy item opens the energy screen when
     * the device has the reserved energy function.
     */
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
        int id = item.getItemId(); 
        if (id == android.R.id.home) {
            Intent gattServiceIntent = new Intent(this, ConfigurableDeviceViewService.class);
            ConfigurableDeviceActivity.this.stopService(gattServiceIntent);
            
            navigateUp();
            return true;
        } else if (id == MENU_ITEM_ID_ENERGY) {
            // Without a device or the reserved function, the tap is consumed and does nothing.
            Function fun = mDevice == null ? null : mDevice.getConfig().getFunction("rsvd_energy_export_fun");
            if (fun == null) {
                return true;
            }
            // Passes the basic info, view mode 0 and the function id.
            Intent intent = new Intent(this, ConfigurableDeviceEnergyActivity.class);
            intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableDeviceEnergyActivity.ARG_DEVICE_KEY",
                    mDeviceBasicInfo);
            intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableDeviceEnergyActivity.ARG_VIEW_MODE", 0);
            intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableDeviceEnergyActivity.ARG_FUNCTION_ID",
                    fun.getId());
            startActivity(intent);
        }
        // After launching the energy screen, the method still falls through to the superclass
        // result.
        return super.onOptionsItemSelected(item);  
    }  
    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back is handled on key down by stopping the service and finishing, the same as up. The
        // event is consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {  
            Intent gattServiceIntent = new Intent(this, ConfigurableDeviceViewService.class);
            ConfigurableDeviceActivity.this.stopService(gattServiceIntent);
            navigateUp();
            return true;  
        }  
        
        return super.onKeyDown(keyCode, event);  
    }  
    
    private void navigateUp() {  
        // Only finishes the activity; stopping the service is left to the callers.
        this.finish();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        Intent gattServiceIntent = new Intent(this, ConfigurableDeviceViewService.class);
        // Binds on every start. BIND_AUTO_CREATE creates the service if it is not running, and
        // onServiceConnected then looks up the device again.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        
        Log.i(TAG, "onStart() called " + String.valueOf(counter++));
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while resumed, so frame results that arrive while paused
        // are not handled.
        registerReceiver(mModbusFrameBroadcastReceiver, makeReceiverIntentFilter());
        Log.i(TAG, "onResume() called " + String.valueOf(counter++));
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register call in onResume.
        unregisterReceiver(mModbusFrameBroadcastReceiver);
        Log.i(TAG, "onPause() called " + String.valueOf(counter++));
    }
    
    @Override  
    protected void onStop() {  
        super.onStop();
        // Asks the service to stop viewing this device by address before the reference is dropped.
        if (mDeviceViewService != null && mDeviceBasicInfo != null) {
            mDeviceViewService.unviewDevice(mDeviceBasicInfo.getDeviceAddress());
        }
        // Clearing the device ends the refresh loop at its next tick.
        mDevice = null;
        // Pairs with the bind call in onStart.
        unbindService(mServiceConnection);
        
        mDeviceViewService = null;
        
        Log.i(TAG, "onStop() called " + String.valueOf(counter++));
    }  
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy() called " + String.valueOf(counter++));
    }
        
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the basic info, the permission and any pending function id, for onCreate to read
        // back.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(TAG, "onRestoreInstanceState() called " + String.valueOf(counter++));
    }
    
    /**
     * Package-private so the static menu providers can reach the current device through their
     * context.
     */
    Device getDevice() {
        return mDevice;
    }
    
    /**
     * Builds one FC16 write covering all parameters referenced by a write-only function, starting
     * at the first parameter's address. Any other function type is ignored.
     */
    private void sendCommand(String commandFunId) {
        if (mDevice == null) {
            Toast.makeText(this, 
                    R.string.devicepage_device_not_connected_retry_later, 
                    Toast.LENGTH_SHORT).show();
        } else {
            Config config = mDevice.getConfig();
            Function fun = config.getFunction(commandFunId);
            // instanceof is false for a null function, so an unknown id sends nothing.
            if (fun instanceof WriteonlyFunction) {
                List<String> paramIds = fun.getRefParamList();
                Map<String, Param> params = config.getParamConfig();
                
                // The start address comes from the first referenced parameter and the lengths are
                // summed, which treats the parameters as one run of registers. Example: lengths 2
                // and 1 starting at 100 write 3 registers from 100.
                int startAddr = 0;
                int totalAddrLength = 0;
                for (int i = 0; i < paramIds.size(); i++) {
                    Param param = params.get(paramIds.get(i));
                    if (i == 0) {
                        startAddr = param.getStartAddress();
                    }
                    totalAddrLength += param.getAddrLength();
                }
                
                // 将param的写入数据复制到writeData中
                int index = 0;
                // The buffer is sized to the summed address lengths, so the write data of all
                // parameters together must not be longer.
                short[] writeData = new short[totalAddrLength];
                for (int i = 0; i < paramIds.size(); i++) {
                    // Parameters are copied in list order, each with getWriteData(null).
                    short[] data = params.get(paramIds.get(i)).getWriteData(null);
                    for (int j = 0; j < data.length; j++) {
                        writeData[index++] = data[j];
                    }
                }
                
                // The request tag is the pending function id, which the receiver uses to name the
                // command on success.
                FC16ModbusFrame frame = new FC16ModbusFrame(startAddr, writeData, 
                        null, mWaitForExecuteFunctionId, 
                        2000, 3000);
                // A false result from writeFrame shows a busy toast; nothing retries
                // automatically.
                if (!mDevice.writeFrame(frame)) {
                    Toast.makeText(ConfigurableDeviceActivity.this, 
                            R.string.devicepage_busy_retry_later, 
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onDialogPositiveClick(QuestionDialogFragment dialog) {
        // Sends whatever function is pending, which onCommandMenuClicked set before showing the
        // dialog.
        sendCommand(mWaitForExecuteFunctionId);
    }
    @Override
    public void onDialogNegativeClick(QuestionDialogFragment dialog) {}
    
    private IntentFilter makeReceiverIntentFilter() {
        // Listens only for the completed-frame action handled in the receiver.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalrinor.android.powerinsight.device.comm.ModbusFrame.ACTION_MODBUS_FRAME_COMPLETED");
        return intentFilter;
    }
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Only delegates to the superclass.
        return super.onMenuOpened(featureId, menu);
    }
    
    private void refreshShareIntent() {
        if (mShareActionProvider != null) {
            // The share text is built from the reserved basic-data function. A null text keeps the
            // previous share intent.
            String shareText = Utils.getShareText("rsvd_device_basic_data_fun",
                    mDevice, mDeviceBasicInfo, getResources());
            if (shareText != null) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                mShareActionProvider.setShareIntent(shareIntent);
            }
        }
    }

    /**
     * Handles the password dialog. Results for any other parameter id are ignored.
     */
    @Override
    public void onDialogPositiveClick(InputDialogFragment dialog) {
        if (mPwdChkParam != null && dialog.getParamId().equalsIgnoreCase(mPwdChkParam.getId())) {
            // Encodes the entered text with the password parameter. A null result means the input
            // could not be encoded and shows the first failure message.
            short[] paramValue = mPwdChkParam.getWriteData(dialog.getParamNewValue());
            if (paramValue == null) {
                MessageDialogFragment newFragment = 
                        MessageDialogFragment.newInstance(
                                getResources().getString(
                                        R.string.deviceparampage_password_check_failed_1)
                        );
                newFragment.show(getSupportFragmentManager(), "MessageDialogFragment");
            } else {
                // The frame writes to the password parameter's start address and is tagged so the
                // receiver treats its result as a password check.
                FC16ModbusFrame frame = new FC16ModbusFrame(mPwdChkParam.getStartAddress(), paramValue, 
                        null, PWD_CHECk_FRAME_TAG, 
                        2000, 3000);
                // Without a device, the frame is dropped without any message.
                if (mDevice != null) {
                    if (!mDevice.writeFrame(frame)) {
                        Toast.makeText(ConfigurableDeviceActivity.this, 
                                R.string.deviceparampage_busy, 
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
    
    @Override
    public void onDialogNegativeClick(InputDialogFragment dialog) {}
}
