/*
 * An activity that lists the parameters of one function of a viewed Wi-Fi device and writes the
 * user's edits to it as Modbus FC16 frames. onStart binds ConfigurableWifiDeviceViewService; once
 * it connects, the device, the password-check param and the row list are loaded, and a Handler
 * loop refreshes the connecting banner and the rows every second until onStop clears mDevice. Row
 * clicks open a question, select or input dialog, and their callbacks either write an immediate
 * param at once or keep a pending value in mNewValues until Save. Write results come back as
 * broadcasts matched by request tag, and a permission-denied result asks for the password, then
 * retries the refused write.
 */
package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrinor.android.powerinsight.InputDialogFragment;
import com.zalrinor.android.powerinsight.MessageDialogFragment;
import com.zalrinor.android.powerinsight.ParamNewValueParcelable;
import com.zalrinor.android.powerinsight.QuestionDialogFragment;
import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.SelectDialogFragment;
import com.zalrinor.android.powerinsight.config.BitMapParam;
import com.zalrinor.android.powerinsight.config.CorrectionParam;
import com.zalrinor.android.powerinsight.config.DecimalMapParam;
import com.zalrinor.android.powerinsight.config.Function;
import com.zalrinor.android.powerinsight.config.ModbusBlock;
import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.config.ReadableFunction;
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceViewService;
import com.zalrinor.android.powerinsight.device.WifiDevice;
import com.zalrinor.android.powerinsight.device.comm.FC16ModbusFrame;
import com.zalrinor.android.powerinsight.device.comm.ModbusFrame;
import com.zalrinor.android.powerinsight.device.comm.MultiFC16ModbusFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the parameters of one read-write function of a viewed Wi-Fi device and writes the user's edits.
 * Immediate parameters are written as soon as they are confirmed; the other edits stay pending
 * until Save writes them all in one MultiFC16ModbusFrame, or Clear drops them.
 */
public class ConfigurableWifiDeviceParamActivity extends FragmentActivity implements
        InputDialogFragment.InputDialogListener, SelectDialogFragment.SelectDialogListener,
        QuestionDialogFragment.QuestionDialogListener {

    // The Wi-Fi device page sends the same keys as the BLE one.
    public static final String ARG_DEVICE_KEY = "com.zalrinor.android.powerinsight.ConfigurableDeviceParamActivity.ARG_DEVICE_KEY";
    /**
     * These keys serve both as extras read from the launching intent and as bundle keys in
     * onSaveInstanceState, so onCreate reads the same names from either source.
     */
    public static final String ARG_FUN_ID_KEY = "com.zalrinor.android.powerinsight.ConfigurableDeviceParamActivity.ARG_FUN_ID_KEY";
    public static final String ARG_FUN_NM_RES_ID_KEY = "com.zalrinor.android.powerinsight.ConfigurableDeviceParamActivity.ARG_FUN_NM_RES_ID_KEY";
    /**
     * Bundle key of the pending edits, saved as one ArrayList in mNewValues order.
     */
    private static final String NEW_VALUES_KEY = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceParamActivity.NEW_VALUES_KEY";

    /**
     * Request tags are carried by each frame and echoed back in EXTRA_REQUEST_TAG, which is how
     * the receiver tells the three kinds of write apart.
     */
    private static final String SAVE_FRAME_TAG = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceParamActivity.SAVE_FRAME";
    private static final String IMMEDIATE_FRAME_TAG = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceParamActivity.IMMEDIATE_FRAME";
    private static final String PWD_CHECk_FRAME_TAG = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceParamActivity.PWD_CHECk_FRAME";
    private static final String MESSAGE_DIALOG_FRAGMENT_TAG = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceParamActivity.MESSAGE_DIALOG_FRAGMENT_TAG";

    /**
     * Period of the Handler loop that refreshes the connecting banner and the rows.
     */
    private static final int DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS = 1000;

    /**
     * Identifies the device to view; it is handed to viewDevice once the service connects.
     */
    private ConfigurableWifiDeviceBasicInfo mDeviceBasicInfo;
    private String mFunctionId;
    private int mFunctionNameResId;
    private ConfigurableWifiDeviceViewService mDeviceViewService;
    /**
     * Null before the service connects and after onStop; most methods check it before touching the
     * device.
     */
    private WifiDevice mDevice;
    /**
     * Created in onCreate on the main thread, so the refresh runnable runs on the UI thread.
     */
    private Handler mHandler;

    /**
     * Shown whenever the device is missing, still connecting or has no connected socket.
     */
    private View mLinearLayoutConnecting;
    /**
     * Shown while a Save frame is in flight and hidden when its result arrives.
     */
    private View mLinearLayoutSaving;
    private ListView mListView;
    private ParamListAdapter mParamListAdapter;

    // Edits not yet written, by param id in edit order.
    private LinkedHashMap<String, ParamNewValueParcelable> mNewValues = new LinkedHashMap<String, ParamNewValueParcelable>();
    /**
     * First param of the function "rsvd_password_check_fun"; when that function is absent this
     * stays null and doPasswordCheck shows nothing.
     */
    private Param mPwdChkParam;
    // The write that got 0xFD: SAVE_FRAME_TAG, or the id of the immediate param. It is retried
    // after the password check.
    private String mWaitForRetry;
    /**
     * Set by writeImmediateParam just before sending and read when the IMMEDIATE result arrives;
     * only one id is kept, so a second immediate write overwrites it.
     */
    private String mImmediateParamId;

    private final BroadcastReceiver mModbusFrameBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ModbusFrame.ACTION_MODBUS_FRAME_COMPLETED.equalsIgnoreCase(intent.getAction())) {
                return;
            }
            String tag = intent.getStringExtra(ModbusFrame.EXTRA_REQUEST_TAG);
            // Integer.MAX_VALUE stands for an absent error code and is handled like any code not
            // matched below.
            int errorCode = intent.getIntExtra(ModbusFrame.EXTRA_ERRORCODE, Integer.MAX_VALUE);
            if (SAVE_FRAME_TAG.equals(tag)) {
                // The saving banner is hidden whatever the result.
                mLinearLayoutSaving.setVisibility(View.GONE);
                // Blocks are written in address order and the first error stops the rest, so every
                // param ending at or before the last written register has been saved.
                int lastWrittenAddr = -1;
                Parcelable[] blocks = intent.getParcelableArrayExtra(MultiFC16ModbusFrame.EXTRA_WRITE_SUCCESS_BLOCK);
                for (Parcelable blk : blocks) {
                    // The highest end address of all successful blocks; for blocks ending at
                    // 0x1003 and 0x1010 this gives 0x1010, and with no successful block it stays
                    // -1.
                    lastWrittenAddr = Math.max(lastWrittenAddr, ((ModbusBlock) blk).getEndAddress());
                }
                if (mDevice != null) {
                    Map<String, Param> params = mDevice.getConfig().getParamConfig();
                    // Iterates a copy of the keys so removing entries inside the loop does not
                    // break the iteration.
                    for (String paramId : new ArrayList<String>(mNewValues.keySet())) {
                        Param param = params.get(paramId);
                        // A param's last register is start + length - 1; a param at 100 with
                        // length 2 ends at 101 and is dropped when 101 <= lastWrittenAddr, while
                        // unsaved edits stay pending.
                        if (param.getStartAddress() + param.getAddrLength() - 1 <= lastWrittenAddr) {
                            mNewValues.remove(paramId);
                        }
                    }
                    mParamListAdapter.notifyDataSetChanged();
                }
                // The edits not yet written stay in mNewValues, and the retry after a good
                // password calls saveParams again with only those.
                if (errorCode == ModbusFrame.ERROR_PERMISSION_DENIED) {
                    mWaitForRetry = SAVE_FRAME_TAG;
                    doPasswordCheck();
                } else if (errorCode != ModbusFrame.ERROR_SUCCESS) {
                    showMessage(getResources().getString(R.string.deviceparampage_write_failed, errorCode));
                }
            } else if (IMMEDIATE_FRAME_TAG.equals(tag)) {
                // Looked up before the branch because only the success toast needs the param's
                // name.
                Param param = mDevice != null ? mDevice.getConfig().getParamConfig().get(mImmediateParamId) : null;
                if (errorCode == ModbusFrame.ERROR_PERMISSION_DENIED) {
                    // The param id is kept so the retry rewrites that same param.
                    mWaitForRetry = mImmediateParamId;
                    doPasswordCheck();
                } else if (errorCode == ModbusFrame.ERROR_SUCCESS) {
                    if (param != null) {
                        Toast.makeText(ConfigurableWifiDeviceParamActivity.this, getResources().getString(
                                R.string.devicepage_command_send_succeed, getResString(param.getNameResName())),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showMessage(getResources().getString(R.string.devicepage_command_send_failed, errorCode));
                }
            } else if (PWD_CHECk_FRAME_TAG.equals(tag)) {
                if (errorCode == ModbusFrame.ERROR_SUCCESS) {
                    // A good password retries the refused write: the whole remaining save, or the
                    // single immediate param.
                    if (SAVE_FRAME_TAG.equals(mWaitForRetry)) {
                        saveParams();
                    } else if (mWaitForRetry != null) {
                        writeImmediateParam(mWaitForRetry);
                    }
                    // Cleared so a later password check does not send the same write twice.
                    mWaitForRetry = null;
                } else if (errorCode == ModbusFrame.ERROR_DATA) {
                    showMessage(getResources().getString(R.string.deviceparampage_password_check_failed_1));
                } else {
                    showMessage(getResources().getString(R.string.deviceparampage_password_check_failed_2, errorCode));
                }
            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's LocalBinder, so the service object is used directly.
            mDeviceViewService = ((ConfigurableWifiDeviceViewService.LocalBinder) service).getService();
            if (mDeviceBasicInfo != null) {
                mDevice = mDeviceViewService.viewDevice(mDeviceBasicInfo);
            }

            // mDevice stays null when no device info was passed or viewDevice gave none, and the
            // page then closes.
            if (mDevice == null) {
                Toast.makeText(ConfigurableWifiDeviceParamActivity.this, R.string.devicepage_no_view_device, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Map<String, Param> params = mDevice.getConfig().getParamConfig();
                Function pwdChkFun = mDevice.getConfig().getFunction("rsvd_password_check_fun");
                if (pwdChkFun != null) {
                    // The first referenced param of the password-check function is the one the
                    // entered password is written to.
                    mPwdChkParam = params.get(pwdChkFun.getRefParamList().get(0));
                }

                // The function's block list also holds the blocks of its correction params' targets.
                List<Param> funParams = new ArrayList<Param>();
                Function fun = mDevice.getConfig().getFunction(mFunctionId);
                if (fun != null) {
                    // The function is cast to ReadableFunction and its related blocks are handed
                    // to the device as its foreground blocks.
                    mDevice.setForegroundModbusBlock(((ReadableFunction) fun).getRelatedBlockList());
                    for (String paramId : fun.getRefParamList()) {
                        funParams.add(params.get(paramId));
                    }
                }
                // The adapter gets the device's data lock so its value reads synchronize with
                // other holders of that lock.
                mParamListAdapter = new ParamListAdapter(funParams, params, mDevice.getDataLock());
                mListView.setAdapter(mParamListAdapter);

                // One refresh runs at once, then the runnable keeps reposting itself.
                refreshDisplayData();
                mHandler.postDelayed(mRefreshDisplayDataRunnable, DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the service reference is dropped; mDevice is cleared in onStop.
            mDeviceViewService = null;
        }
    };

    private final Runnable mRefreshDisplayDataRunnable = new Runnable() {
        @Override
        public void run() {
            // When mDevice is null the runnable does not repost itself, which ends the loop.
            if (mDevice != null) {
                refreshDisplayData();
                mParamListAdapter.notifyDataSetChanged();
                mHandler.postDelayed(mRefreshDisplayDataRunnable, DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS);
            }
        }
    };

    private void refreshDisplayData() {
        if (mDevice != null && !mDevice.isConnecting() && mDevice.isSocketConnected()) {
            mLinearLayoutConnecting.setVisibility(View.GONE);
        } else {
            mLinearLayoutConnecting.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_param);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        // Saved state wins over the launching intent; it also brings back the pending edits.
        if (savedInstanceState != null) {
            mDeviceBasicInfo = savedInstanceState.getParcelable(ARG_DEVICE_KEY);
            mFunctionId = savedInstanceState.getString(ARG_FUN_ID_KEY);
            mFunctionNameResId = savedInstanceState.getInt(ARG_FUN_NM_RES_ID_KEY);
            ArrayList<ParamNewValueParcelable> newValues = savedInstanceState.getParcelableArrayList(NEW_VALUES_KEY);
            // Putting the saved list back in order restores the LinkedHashMap's edit order.
            for (ParamNewValueParcelable newValue : newValues) {
                mNewValues.put(newValue.getParamId(), newValue);
            }
        } else {
            Intent intent = getIntent();
            mDeviceBasicInfo = intent.getParcelableExtra(ARG_DEVICE_KEY);
            mFunctionId = intent.getStringExtra(ARG_FUN_ID_KEY);
            // Default 0 means no title resource, so the title is left unchanged.
            mFunctionNameResId = intent.getIntExtra(ARG_FUN_NM_RES_ID_KEY, 0);
        }
        if (mFunctionNameResId != 0) {
            setTitle(mFunctionNameResId);
        }

        mHandler = new Handler();
        mLinearLayoutConnecting = findViewById(R.id.activity_device_param_linearlayout_connectting);
        mLinearLayoutSaving = findViewById(R.id.activity_device_param_linearlayout_saving);
        mListView = (ListView) findViewById(R.id.activity_device_param_listview);
        // A row click passes the list position to editParam, which opens the dialog for that row.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editParam(position);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null info or id are not stored; on restore getParcelable and getString then give null.
        if (mDeviceBasicInfo != null) {
            outState.putParcelable(ARG_DEVICE_KEY, mDeviceBasicInfo);
        }
        if (mFunctionId != null) {
            outState.putString(ARG_FUN_ID_KEY, mFunctionId);
        }
        outState.putInt(ARG_FUN_NM_RES_ID_KEY, mFunctionNameResId);
        // The pending values are copied into a list in edit order for the bundle.
        outState.putParcelableArrayList(NEW_VALUES_KEY, new ArrayList<ParamNewValueParcelable>(mNewValues.values()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.configurable_wifi_device_param, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.deviceparampage_menu_save) {
            // Writes all pending edits; nothing happens when there are none.
            saveParams();
            return true;
        } else if (id == R.id.deviceparampage_menu_clear) {
            // Clear drops every pending edit; values already written to the device are not
            // touched.
            mNewValues.clear();
            if (mParamListAdapter != null) {
                mParamListAdapter.notifyDataSetChanged();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound on every start and unbound in onStop, so each start reloads the device and
        // rebuilds the adapter.
        Intent serviceIntent = new Intent(this, ConfigurableWifiDeviceViewService.class);
        bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while resumed, so broadcasts sent while the activity is
        // paused are not received here.
        registerReceiver(mModbusFrameBroadcastReceiver, new IntentFilter(ModbusFrame.ACTION_MODBUS_FRAME_COMPLETED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mModbusFrameBroadcastReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing mDevice ends the refresh loop at its next run.
        mDevice = null;
        // Unbinding pairs with the bindService call in onStart.
        unbindService(mServiceConnection);
        mDeviceViewService = null;
    }

    /**
     * Opens the editor that fits the kind of the param in the given row.
     */
    private void editParam(int position) {
        // Immediate params get a yes/no question whose operation tag is the param id; map and bit
        // params get a choice list; the rest get a text input.
        Param param = mParamListAdapter.getItem(position);
        String paramName = getResString(param.getNameResName());
        if (param.isImmediate()) {
            QuestionDialogFragment.newInstance(getResources().getString(R.string.devicepage_command_confirm, paramName), param.getId())
                    .show(getSupportFragmentManager(), "QuestionDialogFragment");
        } else if (param instanceof DecimalMapParam || param instanceof BitMapParam) {
            // Choices are offered in the map's iteration order and the chosen value goes through
            // putNewValue like typed text.
            Map<Integer, String> map = param instanceof DecimalMapParam
                    ? ((DecimalMapParam) param).getMap() : ((BitMapParam) param).getMap();
            SelectDialogFragment.newInstance(param.getId(), position, paramName,
                    mParamListAdapter.getValueStr(param), map.values().toArray(new String[map.size()]))
                    .show(getSupportFragmentManager(), "SelectDialogFragment");
        } else if (param.getParamValueInputType() != Param.INPUT_TYPE_NONE) {
            // The dialog is prefilled with the pending value when there is one, else with the
            // device's current value.
            InputDialogFragment.newInstance(param.getId(), position, paramName,
                    mParamListAdapter.getValueStr(param), getResString(param.getDescriptionResName()),
                    param.getParamValueInputType())
                    .show(getSupportFragmentManager(), "InputDialogFragment");
        }
    }

    /**
     * Keeps the new value as a pending edit, or shows a message when the param's rules refuse it.
     * A correction param is edited through its target: the value entered is the target's true value,
     * and the correction is scaled by the same ratio.
     */
    private void putNewValue(String paramId, String value) {
        // Without a device there is no config to check the value against, so the edit is dropped
        // silently.
        if (mDevice == null) {
            return;
        }
        Map<String, Param> params = mDevice.getConfig().getParamConfig();
        Param param = params.get(paramId);
        short[] newValue;
        short[] targetNewValue = null;
        if (param instanceof CorrectionParam) {
            Param target = params.get(((CorrectionParam) param).getTargetParamId());
            newValue = null;
            // The entered text is parsed as the target's new value; null means the target refuses
            // it.
            targetNewValue = target.getWriteData(value);
            if (targetNewValue != null) {
                Double correction;
                synchronized (mDevice.getDataLock()) {
                    // The new correction is derived from the current correction, the current
                    // target value and the target value wanted, read under the data lock.
                    correction = CorrectionParam.getCorrectionParamNewValue(param.getDisplayValue(),
                            target.getDisplayValue(), target.getDisplayValue(targetNewValue, 0));
                }
                if (correction != null) {
                    // The correction is rounded to a whole number, then passed as text to the
                    // param's own getWriteData check.
                    newValue = param.getWriteData(String.valueOf(Math.round(correction)));
                }
            }
        } else {
            newValue = param.getWriteData(value);
        }

        // newValue is null when the param refuses the value, the target refuses it, or no
        // correction could be derived.
        if (newValue == null) {
            showMessage(getResources().getString(R.string.deviceparampage_invalidparamvalue));
        } else {
            // A later edit of the same param replaces the earlier one but keeps its first position
            // in the LinkedHashMap's order.
            mNewValues.put(paramId, new ParamNewValueParcelable(paramId, newValue, targetNewValue));
            mParamListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes every pending edit in one MultiFC16ModbusFrame, one block per param address, each cut
     * to the device's largest single write. Bit fields are merged into the register's current word.
     */
    private void saveParams() {
        if (mNewValues.isEmpty()) {
            return;
        }
        if (mDevice == null) {
            Toast.makeText(this, R.string.devicepage_device_not_connected_retry_later, Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, Param> params = mDevice.getConfig().getParamConfig();
        // Keyed by start address; SparseArray keeps keys sorted, so the blocks below are built in
        // ascending address order.
        SparseArray<short[]> paramData = new SparseArray<short[]>();
        synchronized (mDevice.getDataLock()) {
            for (ParamNewValueParcelable newValue : mNewValues.values()) {
                Param param = params.get(newValue.getParamId());
                short[] data = newValue.getParamNewValue();
                if (param instanceof BitMapParam) {
                    // When an earlier bit param of the same register was already merged, its
                    // merged word is the base, so both edits survive in one word.
                    short[] word = paramData.get(param.getStartAddress(), param.getOriginData());
                    if (word == null) {
                        // The register has not been read yet, so the other bits are unknown.
                        Toast.makeText(this, R.string.devicepage_device_not_connected_retry_later, Toast.LENGTH_SHORT).show();
                        // Returns before any write, so all pending edits stay.
                        return;
                    }
                    BitMapParam bitMapParam = (BitMapParam) param;
                    // Example: word 0x0010, clear mask 0xFFFB, set mask 0x0004, new data 0x0004
                    // give 0x0014, keeping the other bits.
                    data = new short[]{(short) ((word[0] & bitMapParam.getClearMask()) | (data[0] & bitMapParam.getSetMask()))};
                }
                // A second non-bit edit at the same start address replaces the first in the frame.
                paramData.put(param.getStartAddress(), data);
            }
        }

        int maxOnceWriteAddrCount = mDevice.getConfig().getCommSupportInfo().getMaxOnceWriteAddrCount();
        SparseArray<short[]> writeData = new SparseArray<short[]>();
        for (int i = 0; i < paramData.size(); i++) {
            short[] data = paramData.valueAt(i);
            // Example: 10 registers at address 200 with a limit of 4 become blocks at 200 (4
            // words), 204 (4) and 208 (2).
            for (int offset = 0; offset < data.length; offset += maxOnceWriteAddrCount) {
                writeData.put(paramData.keyAt(i) + offset,
                        Arrays.copyOfRange(data, offset, Math.min(offset + maxOnceWriteAddrCount, data.length)));
            }
        }

        // writeFrame returning false shows the busy toast and leaves the edits pending.
        if (mDevice.writeFrame(new MultiFC16ModbusFrame(writeData, null, SAVE_FRAME_TAG))) {
            mLinearLayoutSaving.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, R.string.deviceparampage_busy, Toast.LENGTH_SHORT).show();
        }
    }

    private void writeImmediateParam(String paramId) {
        if (mDevice == null) {
            Toast.makeText(this, R.string.devicepage_device_not_connected_retry_later, Toast.LENGTH_SHORT).show();
            return;
        }
        Param param = mDevice.getConfig().getParamConfig().get(paramId);
        // Stored before sending so the receiver can name the param and retry it.
        mImmediateParamId = paramId;
        // The value is the param's constant, or the phone's clock at this moment.
        FC16ModbusFrame frame = new FC16ModbusFrame(param.getStartAddress(), param.getWriteData(null),
                null, IMMEDIATE_FRAME_TAG, 2000, 3000);
        // A refused write only shows the busy toast; mImmediateParamId is still set.
        if (!mDevice.writeFrame(frame)) {
            Toast.makeText(this, R.string.deviceparampage_busy, Toast.LENGTH_SHORT).show();
        }
    }

    private void doPasswordCheck() {
        // Without a password param no dialog is shown and the refused write is not retried.
        if (mPwdChkParam != null) {
            // The dialog carries the password param's id, which is how onDialogPositiveClick tells
            // it apart from a normal edit.
            InputDialogFragment newFragment = InputDialogFragment.newInstance(
                    mPwdChkParam.getId(), 0,
                    getResources().getString(R.string.deviceparampage_password_check_title),
                    getResources().getString(R.string.deviceparampage_password_check_hint),
                    getResources().getString(R.string.deviceparampage_password_check_description),
                    Param.INPUT_TYPE_PASSWORD);
            newFragment.show(getSupportFragmentManager(), "InputDialogFragment");
        }
    }

    private void showMessage(String message) {
        MessageDialogFragment.newInstance(message).show(getSupportFragmentManager(), MESSAGE_DIALOG_FRAGMENT_TAG);
    }

    /**
     * Resolves a string resource name from the config; null stays null.
     */
    private String getResString(String resName) {
        // An unknown name makes getIdentifier return 0, and getString then throws
        // Resources.NotFoundException.
        if (resName == null) {
            return null;
        }
        Resources res = getResources();
        return res.getString(res.getIdentifier(resName, "string", "com.zalrinor.android.powerinsight"));
    }

    @Override
    public void onDialogPositiveClick(InputDialogFragment dialog) {
        // Ids are compared ignoring case; a match means this dialog was the password prompt.
        if (mPwdChkParam != null && dialog.getParamId().equalsIgnoreCase(mPwdChkParam.getId())) {
            // The password goes through the param's getWriteData; null is reported with the same
            // message as a rejected password.
            short[] paramValue = mPwdChkParam.getWriteData(dialog.getParamNewValue());
            if (paramValue == null) {
                showMessage(getResources().getString(R.string.deviceparampage_password_check_failed_1));
            } else if (mDevice != null) {
                FC16ModbusFrame frame = new FC16ModbusFrame(mPwdChkParam.getStartAddress(), paramValue,
                        null, PWD_CHECk_FRAME_TAG, 2000, 3000);
                if (!mDevice.writeFrame(frame)) {
                    Toast.makeText(this, R.string.deviceparampage_busy, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Any other input dialog is a normal edit that becomes a pending value.
            putNewValue(dialog.getParamId(), dialog.getParamNewValue());
        }
    }

    @Override
    public void onDialogNegativeClick(InputDialogFragment dialog) {}

    @Override
    public void onDialogPositiveClick(SelectDialogFragment dialog) {
        // The chosen entry is stored as a pending value like typed input.
        putNewValue(dialog.getParamId(), dialog.getParamNewValue());
    }

    @Override
    public void onDialogNegativeClick(SelectDialogFragment dialog) {}

    @Override
    public void onDialogPositiveClick(QuestionDialogFragment dialog) {
        // The operation tag is the param id that editParam put into the question dialog.
        writeImmediateParam(dialog.getOperationTag());
    }

    @Override
    public void onDialogNegativeClick(QuestionDialogFragment dialog) {}

    /**
     * One row per param of the function: name, value with unit (the pending value when edited),
     * description and the edit mark.
     */
    private class ParamListAdapter extends BaseAdapter {
        /**
         * Rows in the function's param order.
         */
        private List<Param> mParams;
        /**
         * The whole param config, used to find a correction param's target.
         */
        private Map<String, Param> mParamConfig;
        private Object mDataLock;

        ParamListAdapter(List<Param> params, Map<String, Param> paramConfig, Object dataLock) {
            mParams = params;
            mParamConfig = paramConfig;
            mDataLock = dataLock;
        }

        @Override
        public int getCount() {
            return mParams.size();
        }

        @Override
        public Param getItem(int position) {
            return mParams.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The value shown for a param, without unit. A correction param shows its target's value.
         * Map and bit params hold a string resource name, which is returned as is.
         */
        String getValueStr(Param param) {
            // A pending edit takes the place of the device's current value.
            ParamNewValueParcelable newValue = mNewValues.get(param.getId());
            Param shownParam = param;
            short[] data = newValue != null ? newValue.getParamNewValue() : null;
            if (param instanceof CorrectionParam) {
                shownParam = mParamConfig.get(((CorrectionParam) param).getTargetParamId());
                // For a correction param the pending target value is shown, not the correction
                // itself.
                data = newValue != null ? newValue.getCorrectionTargetParamNewValue() : null;
            }
            synchronized (mDataLock) {
                // getDisplayStr(data, 0) formats the given words from offset 0; without arguments
                // it formats the device's current data under the lock.
                return data != null ? shownParam.getDisplayStr(data, 0) : shownParam.getDisplayStr();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                // Recycled views are reused; only a missing one is inflated.
                v = getLayoutInflater().inflate(R.layout.param_list_item, parent, false);
            }
            Param param = mParams.get(position);
            Param shownParam = param instanceof CorrectionParam
                    ? mParamConfig.get(((CorrectionParam) param).getTargetParamId()) : param;

            String value = getValueStr(param);
            // A null value becomes an empty string so the unit can still follow it.
            if (value == null) {
                value = "";
            } else if (shownParam instanceof DecimalMapParam || shownParam instanceof BitMapParam) {
                // Map and bit params give a resource name, resolved to text here.
                value = getResString(value);
            }
            // The unit comes from the shown param, so a correction row shows its target's unit.
            String unit = getResString(shownParam.getUnitResName());
            if (unit != null) {
                value = value + " " + unit;
            }
            String description = getResString(param.getDescriptionResName());

            ((TextView) v.findViewById(R.id.param_list_item_textview_paramname)).setText(getResString(param.getNameResName()));
            ((TextView) v.findViewById(R.id.param_list_item_textview_paramvalue)).setText(value);
            TextView descriptionView = (TextView) v.findViewById(R.id.param_list_item_textview_paramdescription);
            descriptionView.setText(description);
            // The description line is hidden when the param has none.
            descriptionView.setVisibility(description == null ? View.GONE : View.VISIBLE);
            v.findViewById(R.id.param_list_item_view_editflag).setBackgroundResource(
                    mNewValues.containsKey(param.getId()) ? R.drawable.edited_param_mark : R.drawable.unedited_param_mark);
            return v;
        }
    }
}
