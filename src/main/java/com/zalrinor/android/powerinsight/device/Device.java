/*
 * Keeps one Bluetooth LE link to a Modbus device, runs Modbus request frames over it, and copies
 * the register data that comes back into the shared Param objects of a Config. doWork is a polling
 * step: each call moves the connection state machine (connect, discover services, enable
 * notifications, connected) or the frame state machine (send, receive, cool down) forward by at
 * most one step. The GATT callbacks run under the same mCommLock, feed outgoing 20-byte chunks and
 * append incoming notification bytes to mRecvBuf, which doWork then checks. When connected and
 * idle, a frame queued by writeFrame runs first; otherwise the most overdue periodic read frame is
 * picked, foreground before background. Completed periodic reads update Params under mDataLock.
 */
package com.zalrinor.android.powerinsight.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.zalrinor.android.powerinsight.config.Config;
import com.zalrinor.android.powerinsight.config.Function;
import com.zalrinor.android.powerinsight.config.ModbusBlock;
import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.config.ReadonlyFunction;
import com.zalrinor.android.powerinsight.device.comm.ModbusFrame;
import com.zalrinor.android.powerinsight.device.comm.PeriodExecFC03ModbusFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Device {

    /**
     * Connection states roughly in the order a successful link passes through them: wait,
     * connecting, discover services, discovering, set notification, setting notification,
     * connected. NOSERVICE_WAIT_FOR_CLOSE, DISCONNECTING and DISCONNECTED are side exits, and
     * doWork turns DISCONNECTED back into WAIT_CONNECT while the device is open.
     */
    public static final int CONNECT_STATE_WAIT_CONNECT = 1;
    public static final int CONNECT_STATE_CONNECTING = 2;
    public static final int CONNECT_STATE_DISCOVER_SERVICE = 3;
    public static final int CONNECT_STATE_DISCOVERING_SERVICE = 4;
    public static final int CONNECT_STATE_SET_NOTIFICATION = 5;
    public static final int CONNECT_STATE_SETTING_NOTIFICATION = 6;
    public static final int CONNECT_STATE_NOSERVICE_WAIT_FOR_CLOSE = 7;
    public static final int CONNECT_STATE_CONNECTED = 8;
    public static final int CONNECT_STATE_DISCONNECTING = 9;
    public static final int CONNECT_STATE_DISCONNECTED = 10;
    /**
     * Minimum gap between repeated connect, discoverServices and notification-setup attempts,
     * measured against mLastBluetoothOpTime.
     */
    private static final long CONNECT_RETRY_TIMEOUT_MILLS = 1000;

    private static final long COOLING_TIMEOUT_MILLS_ERROR = 750;

    /**
     * Largest chunk per characteristic write. For example, a 45-byte frame goes out as 20, 20 and
     * 5 bytes, each later chunk started from onCharacteristicWrite.
     */
    private static final int MAX_SEND_BYTE_COUNT_PERSEND = 20;

    /**
     * Frame steps cycle SEND, SENDING, RECVING, COOLING, then either SEND for the next frame or
     * SENDING again for the same frame; SENDFAILED is a one-tick stop between SENDING and COOLING.
     */
    private static final int FRAME_EXEC_STEP_SEND = 0;
    private static final int FRAME_EXEC_STEP_SENDING = 1;
    private static final int FRAME_EXEC_STEP_SENDFAILED = 2;
    private static final int FRAME_EXEC_STEP_RECVING = 3;
    private static final int FRAME_EXEC_STEP_COOLING = 4;

    private static final String TAG = Device.class.getName();
    private BluetoothDevice mBluetoothDevice;

    /**
     * Volatile because getConnectState and isConnecting read it without taking mCommLock.
     */
    private volatile int mConnectState;

    /**
     * Last GATT state reported by onConnectionStateChange. close_inner and the failure branch of
     * that callback use it to decide whether to disconnect, reconnect or close the GATT handle.
     */
    private volatile int mBluetoothDeviceConnectionStatus;

    private BluetoothGatt mBluetoothGatt;

    /**
     * Requests are written to DataIn; responses arrive as notifications on DataOut, whose
     * notifications are enabled in the SET_NOTIFICATION step.
     */
    private BluetoothGattCharacteristic mGattCharacteristicDataIn;
    private BluetoothGattCharacteristic mGattCharacteristicDataOut;

    private Context mContext;

    private boolean mIsOpen;

    /**
     * One read frame per configured ModbusBlock, built in the constructor; the list itself is not
     * changed afterwards.
     */
    private ArrayList<PeriodExecFC03ModbusFrame> mPeriodicReadFrameList;

    /**
     * Foreground frame last chosen by doWork. Its hasFixedReadPeriod value decides whether a
     * fixed-period frame may be picked next; null lifts that limit.
     */
    private PeriodExecFC03ModbusFrame mLastForegroundPeriodExecFrame;

    /**
     * Single slot for a frame passed to writeFrame. doWork moves it into mCurrentExecFrame ahead
     * of any periodic frame, so only one such frame can wait at a time.
     */
    private volatile ModbusFrame mWaitForInterruptExecFrame;


    /**
     * Frame currently being sent, received or cooled down. It can survive a lost link when
     * isExecForeverUntilDone is true, and is then resent once the link is back.
     */
    private ModbusFrame mCurrentExecFrame;

    /**
     * Last hold-execute frame accepted by writeFrame; kept until clearLastHoldExecuteFrame, and
     * close_inner does not clear it.
     */
    private ModbusFrame mLastHoldExecuteFrame;

    private volatile int mFrameExecStep;

    /**
     * Both buffers are 256 bytes, which bounds a frame: sendFrame stops at the end of mSendBuf and
     * writeRecvData drops a notification that would run past mRecvBuf.
     */
    private byte[] mSendBuf;
    private byte[] mRecvBuf;

    /**
     * Bytes of the current frame in mSendBuf, bytes already handed to writeCharacteristic, and
     * bytes received so far in mRecvBuf; all three are reset when a send starts.
     */
    private volatile int mWaitSendFrameLen;

    private volatile int mHasSentFrameLen;
    private volatile int mHasRecvFrameLen;

    /**
     * Step timers, all taken from SystemClock.elapsedRealtime.
     */
    private long mStartSendTime;
    private long mStartRecvTime;
    private long mStartCoolingTime;
    /**
     * Time of the last connect, discoverServices or notification-setup attempt. Zero makes the
     * next attempt happen at once, because elapsedRealtime counts from boot.
     */
    private long mLastBluetoothOpTime;
    /**
     * Guards Param data written by mFrameCompletedListener; exposed through getDataLock so readers
     * can see a block's values applied as a whole.
     */
    private Object mDataLock;

    private Config mConfig;

    private int mRssi;

    /**
     * Set when the connected device lacks the expected GATT service; the constructor is the only
     * place that sets it back to false.
     */
    private boolean mIsIncorrectDevice;

    /**
     * Field initializers, including mCommLock, mGattCallback and mFrameCompletedListener declared
     * further down, run before this body. That is why the frames built here get a non-null
     * listener and setForegroundModbusBlock can lock mCommLock.
     */
    Device(BluetoothDevice bluetoothDevice, Config config){
        mBluetoothDevice = bluetoothDevice;
        mConnectState = CONNECT_STATE_WAIT_CONNECT;
        mBluetoothDeviceConnectionStatus = BluetoothGatt.STATE_DISCONNECTED;
        mBluetoothGatt = null;
        mGattCharacteristicDataIn = null;
        mGattCharacteristicDataOut = null;
        mContext = null;
        mIsOpen = false;
        mPeriodicReadFrameList = new ArrayList<PeriodExecFC03ModbusFrame>();
        mLastForegroundPeriodExecFrame = null;
        mWaitForInterruptExecFrame = null;
        mCurrentExecFrame = null;
        mLastHoldExecuteFrame = null;
        mFrameExecStep = FRAME_EXEC_STEP_SEND;
        mSendBuf = new byte[256];
        mRecvBuf = new byte[256];
        mWaitSendFrameLen = 0;
        mHasSentFrameLen = 0;
        mHasRecvFrameLen = 0;
        mStartSendTime = 0;
        mStartRecvTime = 0;
        mStartCoolingTime = 0;
        mLastBluetoothOpTime = 0;
        mDataLock = new Object();
        mConfig = config;
        mIsIncorrectDevice = false;

        // With a null config no periodic frames exist, so doWork only runs frames given to
        // writeFrame.
        if(config != null) {
            List<ModbusBlock> mobusBlockList = config.getModbusBlcokConfig();
            for(ModbusBlock mobusBlock : mobusBlockList){
                // Every periodic frame shares mFrameCompletedListener, which writes its data into
                // this config's Params.
                PeriodExecFC03ModbusFrame frame = new PeriodExecFC03ModbusFrame(mobusBlock, mFrameCompletedListener, 2000, 3000);
                mPeriodicReadFrameList.add(frame);
            }

            // The function under this key, if present, must be a ReadonlyFunction or the cast
            // throws ClassCastException. Its related blocks start in foreground mode, and every
            // other block starts in background mode.
            Function deviceBasicDataFun = config.getFunction("rsvd_device_basic_data_fun");
            if(deviceBasicDataFun != null){
                ReadonlyFunction deviceBasicDataReadonlyFun = (ReadonlyFunction)deviceBasicDataFun;
                setForegroundModbusBlock(deviceBasicDataReadonlyFun.getRelatedBlockList());
            }
        }
    }

    /**
     * Puts each periodic frame whose block id is in the list into foreground mode and every other
     * frame into background mode. A null list throws NullPointerException on the first frame.
     * Frames whose ids are not listed still run, but only when no foreground frame is due.
     */
    public void setForegroundModbusBlock(List<String> modbusBlockIdList){
        synchronized (mCommLock){
            for(PeriodExecFC03ModbusFrame frame : mPeriodicReadFrameList){
                if(modbusBlockIdList.contains(frame.getModbusBlock().getId())){
                    // foreground read mode
                    frame.setReadMode(PeriodExecFC03ModbusFrame.READ_MODE_FOREGROUND);
                } else {
                    // background read mode
                    frame.setReadMode(PeriodExecFC03ModbusFrame.READ_MODE_BACKGROUND);
                }
            }
            // Clears the alternation memory so the next doWork selection may start with a
            // fixed-period foreground frame.
            mLastForegroundPeriodExecFrame = null;
        }
    }

    public int getRssi(){
        return mRssi;
    }

    void setRssi(int rssi){
        mRssi = rssi;
    }

    public boolean isOpen(){
        synchronized (mCommLock){
            return mIsOpen;
        }
    }

    /**
     * Only arms the device: the actual connectGatt happens in a later doWork call, in the
     * WAIT_CONNECT branch. Calling it again while open changes nothing, and it always returns
     * true. The context is kept for connectGatt and for completion broadcasts.
     */
    boolean connect(Context context){
        synchronized (mCommLock){
            if(mIsOpen == false){
                mConnectState = CONNECT_STATE_WAIT_CONNECT;
                mContext = context;
                // Zero makes the first connect attempt run on the next doWork call instead of
                // waiting CONNECT_RETRY_TIMEOUT_MILLS.
                mLastBluetoothOpTime = 0;
                mIsOpen = true;
                Log.i(TAG, "connect() | request connect success, init connecting, address:"+mBluetoothDevice.getAddress());
            } else {
                Log.i(TAG, "connect() | request connect success, already connecting, address:"+mBluetoothDevice.getAddress());
            }
            return true;
        }
    }

    /**
     * Caller must hold mCommLock. Does nothing when not open. Otherwise it tears down the GATT
     * link, fails any pending frames with FAILURE_CLOSED, and resets every step counter and timer,
     * so a later connect starts from a clean state.
     */
    private void close_inner(){
        Log.i(TAG, "close_inner() | request close, address:"+mBluetoothDevice.getAddress());
        if(mIsOpen) {
            Log.i(TAG, "close_inner() | begin exec close logic, address:" + mBluetoothDevice.getAddress());
            if (mBluetoothGatt != null) {
                if (mBluetoothDeviceConnectionStatus == BluetoothGatt.STATE_CONNECTING || mBluetoothDeviceConnectionStatus == BluetoothGatt.STATE_CONNECTED) {
                    Log.i(TAG, "close_inner() | request disconnect device, address:" + mBluetoothDevice.getAddress());
                } else if (mBluetoothDeviceConnectionStatus == BluetoothGatt.STATE_DISCONNECTED) {
                    Log.i(TAG, "close_inner() | device closed, address:" + mBluetoothDevice.getAddress());
                }

                // Disconnect and close are each wrapped so an exception from one still lets the
                // rest of the teardown and the state reset run.
                try {
                    mBluetoothGatt.disconnect();
                } catch (Throwable e) {
                }
                try {
                    mBluetoothGatt.close();
                } catch (Throwable e) {
                }
            } else {
                Log.i(TAG, "close_inner() | mBluetoothGatt is null, address:" + mBluetoothDevice.getAddress());
            }
            mBluetoothGatt = null;
            mGattCharacteristicDataIn = null;
            mGattCharacteristicDataOut = null;

            // Frames waiting or in progress are failed and broadcast before mContext is cleared
            // below, because the broadcast uses mContext.
            if (mWaitForInterruptExecFrame != null) {
                mWaitForInterruptExecFrame.setFailure(ModbusFrame.FAILURE_CLOSED);
                sendModbusFrameCompleteBroadcast(mWaitForInterruptExecFrame);
                mWaitForInterruptExecFrame = null;
            }

            if (mCurrentExecFrame != null) {
                // A frame that already finished had its completion broadcast sent from the COOLING
                // step, so it is only dropped here.
                if(mCurrentExecFrame.isDone() == false) {
                    mCurrentExecFrame.setFailure(ModbusFrame.FAILURE_CLOSED);
                    sendModbusFrameCompleteBroadcast(mCurrentExecFrame);
                }
                mCurrentExecFrame = null;
            }
            mContext = null;
            mLastForegroundPeriodExecFrame = null;

            mFrameExecStep = FRAME_EXEC_STEP_SEND;
            mWaitSendFrameLen = 0;
            mHasSentFrameLen = 0;
            mHasRecvFrameLen = 0;
            mStartSendTime = 0;
            mStartRecvTime = 0;
            mStartCoolingTime = 0;
            mLastBluetoothOpTime = 0;
            mIsOpen = false;
            mConnectState = CONNECT_STATE_DISCONNECTED;
            mBluetoothDeviceConnectionStatus = BluetoothGatt.STATE_DISCONNECTED;
        }
    }

    /**
     * Public entry to close_inner that takes mCommLock first.
     */
    void close(){
        synchronized (mCommLock){
            close_inner();
        }
    }

    /**
     * Guards connection state, GATT handles and frame state shared by doWork, the GATT callbacks
     * and the public methods.
     */
    private Object mCommLock = new Object();

    /**
     * Failed onServicesDiscovered results since the last success or reconnect; at 5, the
     * DISCOVERING_SERVICE branch of doWork disconnects.
     */
    private int mDiscoverServiceFailedCount = 0;

    /**
     * Callbacks may arrive on a thread other than doWork's, so each body runs under mCommLock.
     * Each callback only records results and sets the next state; doWork makes the follow-up GATT
     * requests.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (mCommLock) {
                // On success newState is recorded. On failure mBluetoothDeviceConnectionStatus
                // keeps its last value unless newState is disconnected, and the recovery branch
                // below acts on that value.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mBluetoothDeviceConnectionStatus = newState;
                    // Moving to DISCOVER_SERVICE with mLastBluetoothOpTime at 0 makes the next
                    // doWork call request service discovery at once.
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        Log.i(TAG, "onConnectionStateChange() | device connected, address:" + mBluetoothDevice.getAddress());
                        if(mIsOpen) {
                            mConnectState = CONNECT_STATE_DISCOVER_SERVICE;
                            mDiscoverServiceFailedCount = 0;
                            mLastBluetoothOpTime = 0;
                        } else {
                            // The device was closed while connecting, so the new link is dropped;
                            // the disconnected callback that follows then closes the handle.
                            gatt.disconnect();
                            Log.i(TAG, "onConnectionStateChange() | request disconnect device , address:" + mBluetoothDevice.getAddress());
                        }
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        Log.i(TAG, "onConnectionStateChange() | device disconnected, address:" + mBluetoothDevice.getAddress());
                        mConnectState = CONNECT_STATE_DISCONNECTED;
                        // While open the handle is kept: doWork turns DISCONNECTED into
                        // WAIT_CONNECT and, after the retry gap, calls connect() on the same
                        // BluetoothGatt.
                        if(mIsOpen == true) {
                        } else {
                            Log.i(TAG, "onConnectionStateChange() | device closed, address:" + mBluetoothDevice.getAddress());
                            gatt.close();
                            mBluetoothGatt = null;
                            mGattCharacteristicDataIn = null;
                            mGattCharacteristicDataOut = null;
                        }
                    } else if (newState == BluetoothGatt.STATE_CONNECTING) {
                        mConnectState = CONNECT_STATE_CONNECTING;
                        Log.i(TAG, "onConnectionStateChange() | device connecting, address:" + mBluetoothDevice.getAddress());
                    } else if(newState == BluetoothGatt.STATE_DISCONNECTING){
                        mConnectState = CONNECT_STATE_DISCONNECTING;
                        Log.i(TAG, "onConnectionStateChange() | device disconnecting, address:" + mBluetoothDevice.getAddress());
                    }
                } else {
                    Log.i(TAG, "onConnectionStateChange() | device onConnectionStateChange failed, address:" + mBluetoothDevice.getAddress()
                            + " newSatate:" + newState + " mIsOpen:"+mIsOpen);
                    if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        mBluetoothDeviceConnectionStatus = newState;
                        mConnectState = CONNECT_STATE_DISCONNECTED;
                    }
                    // Recovery after a failed state change: a link still recorded as connected is
                    // disconnected, a disconnected one is reconnected while open, or closed and
                    // released when not open.
                    if(mIsOpen == true) {
                        if(mBluetoothDeviceConnectionStatus == BluetoothGatt.STATE_CONNECTED) {
                            Log.i(TAG, "onConnectionStateChange() | start redisconnect device success, address:" + mBluetoothDevice.getAddress());
                            gatt.disconnect();
                        } else if(mBluetoothDeviceConnectionStatus == BluetoothGatt.STATE_DISCONNECTED){
                            Log.i(TAG, "onConnectionStateChange() | start reconnect device success, address:" + mBluetoothDevice.getAddress());
                            gatt.connect();
                        }
                    } else {
                        if(mBluetoothDeviceConnectionStatus == BluetoothGatt.STATE_CONNECTED) {
                            Log.i(TAG, "onConnectionStateChange() | start redisconnect device success, address:" + mBluetoothDevice.getAddress());
                            gatt.disconnect();
                        } else if(mBluetoothDeviceConnectionStatus == BluetoothGatt.STATE_DISCONNECTED) {
                            Log.i(TAG, "onConnectionStateChange() | device closed, address:" + mBluetoothDevice.getAddress());
                            gatt.close();
                            mBluetoothGatt = null;
                            mGattCharacteristicDataIn = null;
                            mGattCharacteristicDataOut = null;
                        }
                    }

                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (mCommLock) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.i(TAG, "onServicesDiscovered() | device service discovered, address:" + mBluetoothDevice.getAddress());
                    mDiscoverServiceFailedCount = 0;
                    // Looks up the service with 16-bit id 0xff12 through the Bluetooth base UUID.
                    // Without it the device is marked incorrect and doWork closes it on its next
                    // call.
                    BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb"));
                    if (gattService == null) {
                        Log.i(TAG, "onServicesDiscovered() | service: 0xff12 not found, address:" + mBluetoothDevice.getAddress());
                        mIsIncorrectDevice = true;
                        mConnectState = CONNECT_STATE_NOSERVICE_WAIT_FOR_CLOSE;
                    } else {
                        Log.i(TAG, "onServicesDiscovered() | service: 0xff12 has been found, address:" + mBluetoothDevice.getAddress());
                        // Both characteristics are taken from the same service. getCharacteristic
                        // can return null if one is missing on the device.
                        mGattCharacteristicDataIn = gattService.getCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"));
                        mGattCharacteristicDataOut = gattService.getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
                        mConnectState = CONNECT_STATE_SET_NOTIFICATION;
                        mLastBluetoothOpTime = 0;
                    }
                } else {
                    // Discovery is retried from DISCOVER_SERVICE once CONNECT_RETRY_TIMEOUT_MILLS
                    // has passed, and the failure count grows toward the disconnect threshold of 5
                    // in doWork.
                    mConnectState = CONNECT_STATE_DISCOVER_SERVICE;
                    mDiscoverServiceFailedCount++;
                    mLastBluetoothOpTime = SystemClock.elapsedRealtime();
                    Log.i(TAG, "onServicesDiscovered() | discover service faild, address:" + mBluetoothDevice.getAddress());
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            synchronized (mCommLock) {
                // Each notification is appended to mRecvBuf; doWork's RECVING step decides when
                // the collected bytes form a full response.
                byte[] recvShortData = characteristic.getValue();

                writeRecvData(recvShortData);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (mCommLock) {
                // Write completions only advance a transfer while a frame is being sent;
                // completions during connection setup or after a timeout are ignored.
                if(mConnectState == CONNECT_STATE_CONNECTED && mFrameExecStep == FRAME_EXEC_STEP_SENDING) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Sends the next chunk. Once mHasSentFrameLen reaches mWaitSendFrameLen,
                        // sendFrame does nothing and doWork moves to RECVING.
                        sendFrame();
                    } else {
                        // No retry is made here; the frame's send timeout in doWork then moves it
                        // to SENDFAILED.
                        Log.e(TAG, "onCharacteristicWrite() | characteristic write error");
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (mCommLock) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Resetting the frame step to SEND lets doWork resume a kept frame or pick a
                    // new one as soon as the link counts as connected.
                    mFrameExecStep = FRAME_EXEC_STEP_SEND;
                    mConnectState = CONNECT_STATE_CONNECTED;
                    Log.i(TAG, "onDescriptorWrite() | device write descriptor success, address:" + mBluetoothDevice.getAddress());
                } else {
                    // Setting mLastBluetoothOpTime to now makes doWork retry notification setup
                    // after CONNECT_RETRY_TIMEOUT_MILLS.
                    mConnectState = CONNECT_STATE_SET_NOTIFICATION;
                    mLastBluetoothOpTime = SystemClock.elapsedRealtime();
                    Log.i(TAG, "onDescriptorWrite() | device write descriptor failed, address:" + mBluetoothDevice.getAddress());
                }
            }
        }

    };

    /**
     * Needs mContext to be set whenever the frame returns an intent, so callers broadcast before
     * close_inner clears it. Frames that return null are completed silently.
     */
    private void sendModbusFrameCompleteBroadcast(ModbusFrame frame){
        Intent intent = frame.getCompleteBroadcastIntent();
        if(intent != null) {
            mContext.sendBroadcast(intent);
        }
    }
    /**
     * Runs one step per call under mCommLock and does nothing while closed. While not connected,
     * it first settles pending frames, then dispatches on mConnectState. While connected, it
     * drives the frame step machine.
     */
    void doWork(){
        boolean lastFrameIdentifyError = false;
        synchronized (mCommLock) {
            if(mIsOpen == false) {
            } else {
                if (mConnectState != CONNECT_STATE_CONNECTED) {
                    // Lost link: a finished frame is dropped, a forever-until-done frame is
                    // suspended and kept for resending after reconnect, and any other frame fails
                    // with FAILURE_DISCONNECTED.
                    if (mCurrentExecFrame != null) {
                        if (mCurrentExecFrame.isDone()) {
                            mCurrentExecFrame = null;
                        } else {
                            if (mCurrentExecFrame.isExecForeverUntilDone()) {
                                mCurrentExecFrame.setSuspend();
                            } else {
                                mCurrentExecFrame.setFailure(ModbusFrame.FAILURE_DISCONNECTED);
                                sendModbusFrameCompleteBroadcast(mCurrentExecFrame);
                                mCurrentExecFrame = null;
                            }
                        }
                    }
                    // The queued frame is kept across the outage only if it is forever-until-done;
                    // otherwise it is failed and the slot is freed for writeFrame.
                    if (mWaitForInterruptExecFrame != null) {
                        if (mWaitForInterruptExecFrame.isExecForeverUntilDone() == false) {
                            mWaitForInterruptExecFrame.setFailure(ModbusFrame.FAILURE_DISCONNECTED);
                            sendModbusFrameCompleteBroadcast(mWaitForInterruptExecFrame);
                            mWaitForInterruptExecFrame = null;
                        }
                    }
                    mLastForegroundPeriodExecFrame = null;
                }

                if (mConnectState == CONNECT_STATE_CONNECTED) {
                    if (mFrameExecStep == FRAME_EXEC_STEP_SEND) {
                        if (mCurrentExecFrame == null) {
                            // A frame from writeFrame takes precedence; periodic frames are
                            // considered only when the slot is empty.
                            if (mWaitForInterruptExecFrame == null) {


                                PeriodExecFC03ModbusFrame maxWaitTimeFrame_background = null;
                                long maxWaitTime_background = Long.MIN_VALUE;

                                PeriodExecFC03ModbusFrame maxWaitTimeFrame_foreground = null;
                                long maxWaitTime_foreground = Long.MIN_VALUE;

                                PeriodExecFC03ModbusFrame maxWaitTimeFrame_fixedperiod_foreground = null;
                                long maxWaitTime_fixedperiod_foreground = Long.MIN_VALUE;

                                long curWaitTime;
                                // Due checks for periodic frames use wall-clock time, while the
                                // step timeouts below use elapsedRealtime.
                                long curTimeMillis = System.currentTimeMillis();

                                // For each class (background, fixed-period foreground, other
                                // foreground), keeps the due frame with the largest
                                // getExecWaitTimeoutMills. Because the comparison is strict, the
                                // earlier frame in the list wins a tie. For example, due waits of
                                // 500 and 1200 ms in the same class pick the 1200 ms frame.
                                for (PeriodExecFC03ModbusFrame curFrame : mPeriodicReadFrameList) {
                                    if(curFrame.getReadMode() == PeriodExecFC03ModbusFrame.READ_MODE_BACKGROUND) {
                                        if (curFrame.isNeedExec(curTimeMillis) == true) {
                                            curWaitTime = curFrame.getExecWaitTimeoutMills(curTimeMillis);
                                            if (curWaitTime > maxWaitTime_background) {
                                                maxWaitTime_background = curWaitTime;
                                                maxWaitTimeFrame_background = curFrame;
                                            }
                                        }
                                    } else if(curFrame.getReadMode() == PeriodExecFC03ModbusFrame.READ_MODE_FOREGROUND) {
                                        if (curFrame.isNeedExec(curTimeMillis) == true) {
                                            if (curFrame.hasFixedReadPeriod()) {
                                                curWaitTime = curFrame.getExecWaitTimeoutMills(curTimeMillis);
                                                if (curWaitTime > maxWaitTime_fixedperiod_foreground) {
                                                    maxWaitTime_fixedperiod_foreground = curWaitTime;
                                                    maxWaitTimeFrame_fixedperiod_foreground = curFrame;
                                                }
                                            } else {
                                                curWaitTime = curFrame.getExecWaitTimeoutMills(curTimeMillis);
                                                if (curWaitTime > maxWaitTime_foreground) {
                                                    maxWaitTime_foreground = curWaitTime;
                                                    maxWaitTimeFrame_foreground = curFrame;
                                                }
                                            }
                                        }
                                    }
                                }
                                mCurrentExecFrame = null;
                                boolean hasAllcFrame = false;
                                // a fixed-period foreground frame is not run twice in a row
                                // while another foreground frame is due
                                if (hasAllcFrame == false && maxWaitTimeFrame_fixedperiod_foreground != null &&
                                        (mLastForegroundPeriodExecFrame == null || mLastForegroundPeriodExecFrame.hasFixedReadPeriod() == false
                                                || maxWaitTimeFrame_foreground == null)) {
                                    // Background runs do not update
                                    // mLastForegroundPeriodExecFrame. After a fixed-period run,
                                    // fixed-period frames wait for a due non-fixed foreground
                                    // frame to run first, unless the field is reset by
                                    // setForegroundModbusBlock, a lost link or close.
                                    mCurrentExecFrame = maxWaitTimeFrame_fixedperiod_foreground;
                                    // reset() prepares the periodic frame for a new run before
                                    // getSendData is called below.
                                    mCurrentExecFrame.reset();
                                    mLastForegroundPeriodExecFrame = maxWaitTimeFrame_fixedperiod_foreground;
                                    hasAllcFrame = true;
                                }
                                // Non-fixed foreground frames run when no fixed-period frame was
                                // taken, for example right after a fixed-period run while one of
                                // them is due.
                                if (hasAllcFrame == false && maxWaitTimeFrame_foreground != null) {
                                    mCurrentExecFrame = maxWaitTimeFrame_foreground;
                                    mCurrentExecFrame.reset();
                                    mLastForegroundPeriodExecFrame = maxWaitTimeFrame_foreground;
                                    hasAllcFrame = true;
                                }
                                // Background frames run only when no foreground frame was chosen,
                                // and they leave mLastForegroundPeriodExecFrame unchanged.
                                if (hasAllcFrame == false && maxWaitTimeFrame_background != null) {
                                    mCurrentExecFrame = maxWaitTimeFrame_background;
                                    mCurrentExecFrame.reset();
                                }
                            } else {
                                // The slot is emptied so writeFrame can accept another frame while
                                // this one runs.
                                mCurrentExecFrame = mWaitForInterruptExecFrame;
                                mWaitForInterruptExecFrame = null;
                            }
                        }
                        // Starts the transfer: the first chunk goes out here, and
                        // onCharacteristicWrite sends the rest. The send timer covers the whole
                        // frame, not each chunk.
                        if (mCurrentExecFrame != null) {
                            int frameLen = mCurrentExecFrame.getSendData(mSendBuf);

                            mFrameExecStep = FRAME_EXEC_STEP_SENDING;
                            mWaitSendFrameLen = frameLen;
                            mHasSentFrameLen = 0;
                            mHasRecvFrameLen = 0;
                            mStartRecvTime = 0;
                            mStartSendTime = SystemClock.elapsedRealtime();
                            sendFrame();
                        }
                    } else if (mFrameExecStep == FRAME_EXEC_STEP_SENDING) {
                        // When the frame's send timeout passes before every chunk is accepted, the
                        // frame is marked failed on the next call through SENDFAILED.
                        if (SystemClock.elapsedRealtime() - mStartSendTime > mCurrentExecFrame.getSendTimeoutMills()) {
                            mFrameExecStep = FRAME_EXEC_STEP_SENDFAILED;
                        } else {
                            // mHasSentFrameLen counts bytes whose writeCharacteristic call
                            // returned true. The receive timer starts once all of them have been
                            // handed over.
                            if (mHasSentFrameLen >= mWaitSendFrameLen) {
                                mStartRecvTime = SystemClock.elapsedRealtime();
                                mFrameExecStep = FRAME_EXEC_STEP_RECVING;
                            }
                        }
                    } else if (mFrameExecStep == FRAME_EXEC_STEP_SENDFAILED) {
                        // The comm error is reported to the frame, and cooling follows so the
                        // frame can decide through isDone and getSendData whether to retry.
                        mCurrentExecFrame.setCommError(ModbusFrame.COMMERROR_SEND);
                        mFrameExecStep = FRAME_EXEC_STEP_COOLING;
                        mStartCoolingTime = SystemClock.elapsedRealtime();
                    } else if (mFrameExecStep == FRAME_EXEC_STEP_RECVING) {
                        long curTime = SystemClock.elapsedRealtime();
                        // Receive timeout is measured from the moment sending finished.
                        if (curTime - mStartRecvTime > mCurrentExecFrame.getRecvTimeoutMills()) {
                            mCurrentExecFrame.setCommError(ModbusFrame.COMMERROR_RECV);
                            mFrameExecStep = FRAME_EXEC_STEP_COOLING;
                            mStartCoolingTime = SystemClock.elapsedRealtime();
                        } else {
                            // The length is read once, so identifyRecvData checks a consistent
                            // byte count even if a notification arrives meanwhile. Results other
                            // than OK_SUCCESS and OK_FAILED mean keep waiting, until the receive
                            // timeout.
                            int tempHasRecvFrameLen = mHasRecvFrameLen;
                            int identifyResult = mCurrentExecFrame.identifyRecvData(mRecvBuf, tempHasRecvFrameLen);
                            if (identifyResult == ModbusFrame.IDENTIFY_RECVDATA_OK_SUCCESS) {
                                mFrameExecStep = FRAME_EXEC_STEP_COOLING;
                                mStartCoolingTime = SystemClock.elapsedRealtime();
                            } else if(identifyResult == ModbusFrame.IDENTIFY_RECVDATA_OK_FAILED){
                                mFrameExecStep = FRAME_EXEC_STEP_COOLING;
                                mStartCoolingTime = SystemClock.elapsedRealtime();
                            }
                        }
                    } else if (mFrameExecStep == FRAME_EXEC_STEP_COOLING) {
                        // A pause after each exchange before the frame is completed or resent; its
                        // length normally comes from the frame.
                        long coolingMills;
                        if(lastFrameIdentifyError == true){
                            coolingMills = COOLING_TIMEOUT_MILLS_ERROR;
                        } else {
                            coolingMills = mCurrentExecFrame.getCoolingMills();
                        }
                        if (SystemClock.elapsedRealtime() - mStartCoolingTime >= coolingMills) {
                            // A done frame is broadcast and released, and the next call picks a
                            // new frame from the SEND step.
                            if (mCurrentExecFrame.isDone()) {
                                sendModbusFrameCompleteBroadcast(mCurrentExecFrame);
                                mCurrentExecFrame = null;
                                mFrameExecStep = FRAME_EXEC_STEP_SEND;
                            } else {
                                // A frame that is not done supplies another request, for example a
                                // retry after a comm error. A length of zero or less means it has
                                // nothing to send and it fails with FAILURE_ILLSTATUS.
                                int frameLen = mCurrentExecFrame.getSendData(mSendBuf);
                                if (frameLen > 0) {
                                    mFrameExecStep = FRAME_EXEC_STEP_SENDING;
                                    mWaitSendFrameLen = frameLen;
                                    mHasSentFrameLen = 0;
                                    mHasRecvFrameLen = 0;
                                    mStartRecvTime = 0;
                                    mStartSendTime = SystemClock.elapsedRealtime();
                                    sendFrame();
                                } else {
                                    mCurrentExecFrame.setFailure(ModbusFrame.FAILURE_ILLSTATUS);
                                    sendModbusFrameCompleteBroadcast(mCurrentExecFrame);
                                    mCurrentExecFrame = null;
                                    mFrameExecStep = FRAME_EXEC_STEP_SEND;
                                }
                            }
                        }
                    } else {
                        // Any unknown step value falls back to SEND so the machine cannot stay
                        // stuck.
                        Log.e(TAG, String.format("doWork() | invalid mFrameExecStep %d", mFrameExecStep));
                        mFrameExecStep = FRAME_EXEC_STEP_SEND;
                    }
                } else if (mConnectState == CONNECT_STATE_WAIT_CONNECT) {
                    // Connect attempts are spaced by CONNECT_RETRY_TIMEOUT_MILLS. An existing
                    // handle is reused with connect(); otherwise a new one is created with
                    // autoConnect false.
                    if (SystemClock.elapsedRealtime() - mLastBluetoothOpTime > CONNECT_RETRY_TIMEOUT_MILLS) {
                        mLastBluetoothOpTime = SystemClock.elapsedRealtime();
                        if (mBluetoothGatt != null) {
                            if (mBluetoothGatt.connect()) {
                                Log.i(TAG, "doWork() | start reconnect device success, address:" + mBluetoothDevice.getAddress());
                                // If connect() returns false, the state stays WAIT_CONNECT and the
                                // attempt repeats after the retry gap.
                                mConnectState = CONNECT_STATE_CONNECTING;
                            } else {
                                Log.i(TAG, "doWork() | start reconnect device failed, address:" + mBluetoothDevice.getAddress());
                            }
                        } else {
                            Log.i(TAG, "doWork() | start connect device, address:" + mBluetoothDevice.getAddress());
                            mConnectState = CONNECT_STATE_CONNECTING;
                            mBluetoothGatt = getBluetoothDevice().connectGatt(mContext, false, mGattCallback);
                        }
                    }
                } else if (mConnectState == CONNECT_STATE_CONNECTING) {
                } else if (mConnectState == CONNECT_STATE_DISCOVER_SERVICE) {
                    // discoverServices is requested at most once per retry gap;
                    // onServicesDiscovered then moves the state on.
                    if (SystemClock.elapsedRealtime() - mLastBluetoothOpTime > CONNECT_RETRY_TIMEOUT_MILLS) {
                        mLastBluetoothOpTime = SystemClock.elapsedRealtime();
                        if (mBluetoothGatt.discoverServices()) {
                            mConnectState = CONNECT_STATE_DISCOVERING_SERVICE;
                            Log.i(TAG, "doWork() | request discover service success, address:" + mBluetoothDevice.getAddress());
                        } else {
                            Log.i(TAG, "doWork() | request discover service failed, address:" + mBluetoothDevice.getAddress());
                        }
                    }
                } else if (mConnectState == CONNECT_STATE_DISCOVERING_SERVICE) {
                    // Reached after the fifth failed discovery, once the next request is accepted.
                    // Disconnecting leads through the disconnected callback and WAIT_CONNECT to a
                    // fresh connection.
                    if(mDiscoverServiceFailedCount >= 5){
                        Log.i(TAG, "***********************doWork() | discover service retry times >= 5, close then reconnect, address:" + mBluetoothDevice.getAddress());
                        mDiscoverServiceFailedCount = 0;
                        mBluetoothGatt.disconnect();
                    }
                } else if (mConnectState == CONNECT_STATE_SET_NOTIFICATION) {
                    // Notifications on DataOut need both the local setCharacteristicNotification
                    // and a write of the configuration descriptor. The state moves to
                    // SETTING_NOTIFICATION only if all three calls succeed; otherwise it retries
                    // after the gap.
                    if (SystemClock.elapsedRealtime() - mLastBluetoothOpTime > CONNECT_RETRY_TIMEOUT_MILLS) {
                        mLastBluetoothOpTime = SystemClock.elapsedRealtime();

                        if (mBluetoothGatt.setCharacteristicNotification(mGattCharacteristicDataOut, true)) {
                            Log.i(TAG, "doWork() | exec setCharacteristicNotification success, address:" + mBluetoothDevice.getAddress());
                            // client characteristic configuration descriptor
                            BluetoothGattDescriptor descriptor = mGattCharacteristicDataOut.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                Log.i(TAG, "doWork() | exec setValue success, address:" + mBluetoothDevice.getAddress());
                                if (mBluetoothGatt.writeDescriptor(descriptor)) {
                                    mConnectState = CONNECT_STATE_SETTING_NOTIFICATION;
                                    Log.i(TAG, "doWork() | exec writeDescriptor success, address:" + mBluetoothDevice.getAddress());
                                } else {
                                    Log.i(TAG, "doWork() | exec writeDescriptor failed, address:" + mBluetoothDevice.getAddress());
                                }
                            } else {
                                Log.i(TAG, "doWork() | exec setValue failed, address:" + mBluetoothDevice.getAddress());
                            }
                        } else {
                            Log.i(TAG, "doWork() | exec setCharacteristicNotification failed, address:" + mBluetoothDevice.getAddress());
                        }
                    }
                } else if (mConnectState == CONNECT_STATE_SETTING_NOTIFICATION) {
                    // If onDescriptorWrite has not answered 5000 ms after the request, the link is
                    // dropped and rebuilt through the disconnected callback.
                    if (SystemClock.elapsedRealtime() - mLastBluetoothOpTime > 5000) {
                        Log.i(TAG, "***********************doWork() | writeDescriptor timeout, disconnect then reconnect, address:" + mBluetoothDevice.getAddress());
                        mLastBluetoothOpTime = SystemClock.elapsedRealtime();
                        mBluetoothGatt.disconnect();
                    }
                } else if (mConnectState == CONNECT_STATE_DISCONNECTED) {
                    // Stamping the time delays the reconnect attempt by
                    // CONNECT_RETRY_TIMEOUT_MILLS.
                    mConnectState = CONNECT_STATE_WAIT_CONNECT;
                    mLastBluetoothOpTime = SystemClock.elapsedRealtime();
                } else if (mConnectState == CONNECT_STATE_DISCONNECTING) {
                } else if (mConnectState == CONNECT_STATE_NOSERVICE_WAIT_FOR_CLOSE) {
                    // A device without the service is closed here; isIncorrectDevice stays true.
                    close_inner();
                } else {
                }
            }
        }
    }

    /**
     * Sends the next chunk of at most 20 bytes from mSendBuf at offset mHasSentFrameLen. For a
     * 45-byte frame the offsets are 0, 20 and 40 with lengths 20, 20 and 5. Nothing happens once
     * all bytes are sent.
     */
    private void sendFrame(){
        if(mHasSentFrameLen < mWaitSendFrameLen) {
            int thisTimeSendLen;
            if(mWaitSendFrameLen - mHasSentFrameLen > MAX_SEND_BYTE_COUNT_PERSEND) {
                thisTimeSendLen = MAX_SEND_BYTE_COUNT_PERSEND;
            } else {
                thisTimeSendLen = mWaitSendFrameLen - mHasSentFrameLen;
            }
            // A chunk that would read past the 256-byte buffer is not sent, so the send timeout
            // ends the frame.
            if(mHasSentFrameLen + thisTimeSendLen > mSendBuf.length){
                return;
            }

            byte[] tempBuf = new byte[thisTimeSendLen];
            for(int i = 0; i < thisTimeSendLen; i++){
                tempBuf[i] = mSendBuf[mHasSentFrameLen + i];
            }

            // The offset advances only when writeCharacteristic accepts the chunk; a rejected
            // chunk is not retried, and the send timeout then applies.
            if(mGattCharacteristicDataIn != null && mBluetoothGatt != null) {
                mGattCharacteristicDataIn.setValue(tempBuf);
                if (mBluetoothGatt.writeCharacteristic(mGattCharacteristicDataIn) == true) {
                    mHasSentFrameLen += thisTimeSendLen;
                }
            }
        }
    }

    /**
     * Appends one notification to mRecvBuf. If it would not fit, it is dropped whole: with 250
     * bytes held, a 10-byte notification is discarded and the count stays at 250.
     */
    private void writeRecvData(byte[] recvData){
        int tempHasRecvFrameLen = mHasRecvFrameLen;
        if(tempHasRecvFrameLen + recvData.length > mRecvBuf.length){
            return;
        }
        for(int i = 0; i < recvData.length; i++){
            mRecvBuf[tempHasRecvFrameLen + i] = recvData[i];
        }
        tempHasRecvFrameLen += recvData.length;
        // The count is published only after the bytes are copied, so doWork never checks bytes
        // that are not yet written.
        mHasRecvFrameLen = tempHasRecvFrameLen;
    }

    /**
     * Handles completed periodic reads. Only frames reported as successful are handled, and each is cast
     * to PeriodExecFC03ModbusFrame, so only frames of that type may be given this listener. Param
     * updates run under mDataLock, so readers holding getDataLock() see a block applied as a
     * whole.
     */
    private ModbusFrame.OnCompleteListener mFrameCompletedListener = new ModbusFrame.OnCompleteListener() {
        @Override
        public void OnComplete(ModbusFrame frame, boolean isSuccess, int errorCode, int failureReason) {
            // Failed frames leave Params untouched. A successful exchange with a non-success error
            // code clears every related Param to null data.
            if (isSuccess == true) {
                PeriodExecFC03ModbusFrame periodExecFrame;
                if (errorCode == ModbusFrame.ERROR_SUCCESS) {
                    synchronized (mDataLock) {
                        periodExecFrame = (PeriodExecFC03ModbusFrame) frame;
                        // The frame id is treated as the block's start address, and each Param
                        // reads from the frame data at its own start address minus that one. For
                        // example, a frame id of 100 and a Param start of 104 give offset 4.
                        int startAddress = periodExecFrame.getId();
                        Map<String, Param> paramConfigMap = mConfig.getParamConfig();
                        List<String> relatedParamList = periodExecFrame.getModbusBlock().getRelatedParamList();
                        for (String curRelatedParam : relatedParamList) {
                            Param curParam = paramConfigMap.get(curRelatedParam);
                            // Related param ids with no entry in the config map are skipped.
                            if (curParam != null) {
                                curParam.setData(periodExecFrame.getData(), curParam.getStartAddress() - startAddress);
                            }
                        }
                    }
                } else {
                    synchronized (mDataLock) {
                        periodExecFrame = (PeriodExecFC03ModbusFrame) frame;
                        Map<String, Param> paramConfigMap = mConfig.getParamConfig();
                        List<String> relatedParamList = periodExecFrame.getModbusBlock().getRelatedParamList();
                        for (String curRelatedParam : relatedParamList) {
                            Param curParam = paramConfigMap.get(curRelatedParam);
                            if (curParam != null) {
                                curParam.setData(null, 0);
                            }
                        }
                    }
                }
            } else {

            }
        }
    };


    /**
     * Read without mCommLock; relies on mConnectState being volatile.
     */
    public int getConnectState() {
        return mConnectState;
    }

    /**
     * True in every state except CONNECTED, including closed and disconnected.
     */
    public boolean isConnecting(){
        return !(mConnectState == CONNECT_STATE_CONNECTED);
    }

    /**
     * Queues a frame for doWork to run next. Returns false when the device is not open or another
     * frame is already waiting, so the caller must retry later. A hold-execute frame is also
     * remembered for getLastHoldExecuteFrame.
     */
    public boolean writeFrame(ModbusFrame frame){
        boolean result = false;
        synchronized (mCommLock) {
            if(mIsOpen) {
                if (mWaitForInterruptExecFrame == null) {
                    mWaitForInterruptExecFrame = frame;
                    if (mWaitForInterruptExecFrame.isHoldExecute()) {
                        mLastHoldExecuteFrame = mWaitForInterruptExecFrame;
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public Object getDataLock(){
        return mDataLock;
    }

    public Config getConfig() {
        return mConfig;
    }

    /**
     * True only while the frame in progress is hold-execute and not yet done; a frame still
     * waiting in the writeFrame slot does not count. Read without mCommLock.
     */
    public boolean isHoldExecutingFrame(){
        return (mCurrentExecFrame != null && mCurrentExecFrame.isDone() == false && mCurrentExecFrame.isHoldExecute());
    }

    public ModbusFrame getLastHoldExecuteFrame(){
        return mLastHoldExecuteFrame;
    }

    /**
     * The only method that clears the remembered hold-execute frame; neither close nor frame
     * completion does so.
     */
    public void clearLastHoldExecuteFrame(){
        mLastHoldExecuteFrame = null;
    }

    /**
     * Set when service discovery found no 0xff12 service; doWork has then closed the device.
     */
    public boolean isIncorrectDevice() {
        return mIsIncorrectDevice;
    }
}
