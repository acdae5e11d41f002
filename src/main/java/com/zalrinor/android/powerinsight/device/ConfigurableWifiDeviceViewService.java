/*
 * Keeps one Wi-Fi device connected at a time and drives it from a background polling thread, for
 * clients bound in the same process. viewDevice creates the single WifiDevice from a config asset.
 * The worker thread then steps through these stages: start the Wi-Fi connection, wait for the
 * broadcast receiver to mark it connected, send a UDP command telling the device to connect back
 * to this phone's TCP server, and watch the socket. The TCP server stores each accepted socket and
 * broadcasts it. The device, the socket and the step loop are guarded by mInnerLock, which
 * getDataLock exposes to callers.
 */
package com.zalrinor.android.powerinsight.device;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.zalrinor.android.powerinsight.config.Config;
import com.zalrinor.android.powerinsight.util.PublicClass;
import com.zalrinor.android.powerinsight.wifi.TcpServer;
import com.zalrinor.android.powerinsight.wifi.UDPSender;
import com.zalrinor.android.powerinsight.wifi.WiFiAdmin;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;

import misc.Net;

public class ConfigurableWifiDeviceViewService extends Service {
    private static final String TAG = "com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceViewService";
    public static final long SOCKET_CONNECT_TIMEOUT = 0;
    /**
     * Milliseconds allowed in step 1, measured with SystemClock.elapsedRealtime so clock changes
     * do not affect it.
     */
    public static final long WIFI_CONNECT_TIMEOUT = 15 * 1000;
    /**
     * Read in onStartCommand; its value is used only when viewDevice loads the config, so it must
     * arrive before the first viewDevice call to take effect.
     */
    public static final String EXTRA_USER_PERMISSION = "com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceViewService.USER_PERMISSION";

    private final IBinder mBinder = new LocalBinder();

    /**
     * The only writer of the device's connect state during connection; worker step 1 polls the
     * state it sets here.
     */
    private BroadcastReceiver mWifiStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    mCurrentWifiState = networkInfo.getState();
                    if(mCurrentWifiState == NetworkInfo.State.CONNECTED){
                        WifiInfo wifiInfo = mWiFiAdmin.getCurrentInfo();
                        String currentSSID= wifiInfo.getSSID();
                        String needSSID = null;
                        if(null != mWifiDevice){
                            needSSID = mWifiDevice.getDeviceSSID();
                            // WifiInfo.getSSID reports the name in double quotes when it decodes
                            // as UTF-8, so a quoted current SSID is compared with
                            // getDeviceSSIDwithQuotation instead.
                            if(null != currentSSID && currentSSID.contains("\"")){
                                needSSID = mWifiDevice.getDeviceSSIDwithQuotation();
                            }
                        }
                        Log.e(TAG, String.format("current wifi ssid = %s;device need ssid=%s", currentSSID, needSSID));
                        // With no device being viewed, needSSID stays null and
                        // equalsIgnoreCase(null) is false, but there is no state to update anyway.
                        if(null == currentSSID || !currentSSID.equalsIgnoreCase(needSSID)){
                            // 当前的WIFI不是设备的WIFI
                            if(null != mWifiDevice){
                                mWifiDevice.setConnectState(WifiDevice.CONNECT_STATE_DISCONNECTED);
                            }
                        }else{
                            // 当前的WIFI就是设备的WIFI
                            if(null != mWifiDevice){
                                mWifiDevice.setConnectState(WifiDevice.CONNECT_STATE_CONNECTED);
                            }
                        }
                    }else{
                        // Any network state other than CONNECTED, such as connecting or
                        // disconnected, counts as disconnected for the device.
                        if(null != mWifiDevice){
                            // WIFI未连接
                            mWifiDevice.setConnectState(WifiDevice.CONNECT_STATE_DISCONNECTED);
                        }
                    }
                }
            }
        }
    };
    private NetworkInfo.State mCurrentWifiState;
    private WifiDevice mWifiDevice;
    private WiFiAdmin mWiFiAdmin;

    /**
     * Builds the command "set>server=<this phone's IP>:8899;" and addresses it to the gateway at
     * UDP port 58899; 8899 must match the port the TcpServer listens on. Each call also refreshes
     * ipString and serverIpString.
     */
    private UDPSender initUdpSend(){
        //本机IP地址，即发送方地址
        WifiInfo wifiInfo = mWiFiAdmin.getCurrentInfo();
        int ipAddrInt = wifiInfo.getIpAddress();//ip地址的Int值;
        ipString = Net.ip2StrReverseOrder(ipAddrInt);//ip地址的字符串

        //获取网关IP,即设备的热点的IP地址
        int serverIpInt = mWiFiAdmin.getServerIpAddress();
        serverIpString = Net.ip2StrReverseOrder(serverIpInt);

        //需要为设备热点配置的服务器IP地址,即本机IP和监听的端口
        String cmdSetSever = "set>server=" + ipString + ":8899;";

        byte[] cmdData = cmdSetSever.getBytes();
        return new UDPSender(serverIpString, 58899, cmdData);
    }

    /**
     * Last local and gateway addresses computed by initUdpSend; they are only written there.
     */
    private String ipString;
    private String serverIpString;

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return mBinder;
    }

    /**
     * Hands in-process clients the service object itself, so they can call viewDevice, getSocket
     * and getDataLock directly.
     */
    public class LocalBinder extends Binder {
        public ConfigurableWifiDeviceViewService getService() {
            return ConfigurableWifiDeviceViewService.this;
        }
    }

    public final static String PARAMS_WIFI_CORE_SIMULATION_FRAME = "com.zalrinor.android.powerinsight.device.WifiDeviceViewService.params.coreSimulation";
    public final static String PARAMS_WIFI_USER_COMMU_FRAME = "com.zalrinor.android.powerinsight.device.WifiDeviceViewService.params.userCommu";
    public final static String PARAMS_WIFI_DEVICE_IDENTIFY_FRAME = "com.zalrinor.android.powerinsight.device.WifiDeviceViewService.params.deviceIdentify";

    /**
     * Creates the device only on the first call; later calls return the existing device even if
     * devBasicInfo names another one. A config that fails to load is logged and the device is
     * built with a null Config. Setting mWifiDevice is what makes the worker loop leave idle and
     * begin step 0.
     */
    public WifiDevice viewDevice(ConfigurableWifiDeviceBasicInfo devBasicInfo) {
        // 每次只连接进入的这个设备
        synchronized (mInnerLock) {
            if (mWifiDevice == null) {
                String ssidString = devBasicInfo.getSSID();
                String sec = devBasicInfo.getSecurity();
                String macAddress = devBasicInfo.getDeviceAddress();
                // The device's address is passed as the BSSID, alongside the SSID and security
                // type.
                HashMap<String, String> targetWifiInfo = new HashMap<String, String>();
                targetWifiInfo.put("SSID", ssidString);
                targetWifiInfo.put("SEC", sec);
                targetWifiInfo.put("BSSID", macAddress);
                Config cfg = null;
                try {
                    cfg = Config.loadConfig(getAssets().open(devBasicInfo.getDeviceConfigFileName()),
                            mUserPermission);
                } catch (Throwable loaderr) {
                    Log.e(TAG, "load config:" + devBasicInfo.getDeviceConfigFileName()
                            + " load error", loaderr);
                }
                mWifiDevice = new WifiDevice(targetWifiInfo, cfg);
            }
            return mWifiDevice;
        }
    }

    /**
     * mSocket is replaced on every accept and read by getSocket without the lock.
     */
    private TcpServer mServer;
    private Socket mSocket;

    /**
     * Port 8899 is the port advertised to the device by initUdpSend. The accept callback takes
     * mInnerLock, so it can only store a socket while the worker is sleeping or inside
     * mInnerLock.wait.
     */
    private void initTcpServer() {
        mServer = new TcpServer(8899) {
            @Override
            public void onServerStop() {
                Log.e(TAG, "server socket stoped...");
            }

            @Override
            public void onConnectFailed() {
                Log.e(TAG, "server socket connected failed...");
            }

            @Override
            public void onSocketAccepted(Socket socket) {
                synchronized (mInnerLock) {
                    // accept the socket.
                    mSocket = socket;
                    Log.e(TAG, "socket updated...current socket is:" + socket);
                    Intent intent = new Intent("com.zalrinor.android.powerinsight.device.WifiDevice.socketAccepted");
                    sendBroadcast(intent);
                }
            }
        };
        mServer.start();
    }

    private int mUserPermission = PublicClass.USER_PERMISSION_DEFAULT;
    private Object mInnerLock = new Object();

    /**
     * mWiFiAdmin must exist before the receiver is registered, because the receiver reads it. The
     * server is started before the worker thread.
     */
    @Override
    public void onCreate() {
        mWifiDevice = null;
        mWiFiAdmin = new WiFiAdmin(this, "WIFI");
        registerReceiver(mWifiStateChangeReceiver, WiFiAdmin.getWifiIntentFilter());

        initTcpServer();

        mWorkerThread = new WorkerThread();
        mWorkerThread.start();

        Log.i(TAG, "onCreate");
    }

    /**
     * Callers synchronize on this to read the device or socket without racing the worker loop.
     */
    public Object getDataLock() {
        return mInnerLock;
    }

    /**
     * The receiver is removed first so no state updates reach a device that is being closed. The
     * worker is then interrupted; its own exit path also closes any device that is still open.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(mWifiStateChangeReceiver);

        if (mWifiDevice != null && mWifiDevice.isOpen()) {
            mWifiDevice.close();
            mWifiDevice = null;
        }

        if (mWorkerThread != null) {
            mWorkerThread.stopSelf();
            Log.i(TAG, "work thread stopped...");
        }

        try {
            if (mSocket != null && !mSocket.isClosed()) {
                mSocket.close();
            }
            mServer.stop();
        } catch (IOException e) {
            Log.e(TAG, "server socket close error ...", e);
        }

        Log.i(TAG, "onDestory");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    private WorkerThread mWorkerThread;

    /**
     * Stopped by clearing mMySelf: the loop runs only while the running thread equals mMySelf. The
     * interrupt wakes it from sleep or wait.
     */
    private class WorkerThread extends Thread {
        private volatile Thread mMySelf;

        public WorkerThread() {
            super();
            mMySelf = this;
        }

        public void stopSelf() {
            Thread tempThread = mMySelf;
            mMySelf = null;
            if (tempThread != null) {
                try {
                    tempThread.interrupt();
                } catch (Throwable t) {
                    Log.d(TAG, "worker thread stopSelf method executed... now interrupt...", t);
                }
            }
        }

        @Override
        public void run() {
            Log.i(TAG, "worker thread is started, thread id:"
                    + String.valueOf(Thread.currentThread().getId()));
            Thread mySelf = Thread.currentThread();
            // Step 0 starts the connect, 1 waits for CONNECTED, 2 sends the UDP notice and waits,
            // 3 monitors. Example: connect started at t=0 with no CONNECTED by t=15001 ms, so the
            // device is closed and step 0 reconnects on the next pass.
            int currentReadingStartetp = 0;
            long wifiConnectTimeStart = 0;

            while (mySelf == mMySelf) {
                try {
                    // work only while a device is being viewed
                    if (mWifiDevice != null) {
                        synchronized (mInnerLock) {
                            // check here.
                            if (mWifiDevice == null) {
                                continue;
                            } else {
                                if (currentReadingStartetp == 0) {
                                    mWifiDevice.connect(ConfigurableWifiDeviceViewService.this);
                                    Log.e(
                                            TAG,
                                            "wifi start connecting ...");
                                    wifiConnectTimeStart = SystemClock.elapsedRealtime();
                                    currentReadingStartetp = 1;
                                } else if (currentReadingStartetp == 1) {
                                    // wait for connect.
                                    if (mWifiDevice.getConnectState() == WifiDevice.CONNECT_STATE_CONNECTED) {
                                        currentReadingStartetp = 2;
                                        // Skips doWifiWork and the sleep, so the UDP notice goes
                                        // out on the very next pass.
                                        continue;
                                    } else if (SystemClock.elapsedRealtime() - wifiConnectTimeStart > WIFI_CONNECT_TIMEOUT) {
                                        Log.e(TAG, "wifi connected time out ...");
                                        // wait timeout.
                                        mWifiDevice.close();
                                        currentReadingStartetp = 0;
                                    }
                                } else if (currentReadingStartetp == 2) {
                                    //UDP通知后，服务端重新尝试连接
                                    try {
                                        initUdpSend().send();
                                        // wait releases mInnerLock, letting the TCP accept
                                        // callback store the new socket during these 4 seconds. An
                                        // interrupt here is caught below as an Exception, not by
                                        // the outer handler; the loop still ends because stopSelf
                                        // has already cleared mMySelf.
                                        mInnerLock.wait(4000);// 连接Server需要一定时间，在这里等待一段时间再重连Server
                                    } catch (Exception e) {
                                        Log.e(TAG, "udp send failed", e);
                                        // udp send failed.
                                        mWifiDevice.setSocketStateDisabled();
                                    }
                                    // Step 3 is reached whether or not the send succeeded.
                                    currentReadingStartetp = 3;
                                } else if (currentReadingStartetp == 3) {
                                    // If the device reports connecting again, everything restarts
                                    // from Wi-Fi connect. If only the socket is down, step 2
                                    // resends the UDP notice. Otherwise the loop stays in step 3.
                                    if (mWifiDevice.isConnecting()) {
                                        mWifiDevice.close();
                                        currentReadingStartetp = 0;
                                    } else if (!mWifiDevice.isSocketConnected()) {
                                        currentReadingStartetp = 2;
                                    }
                                }
                                // 进行实际工作
                                mWifiDevice.doWifiWork();
                            }
                        }
                        // Sleeping outside the lock leaves roughly 100 ms per pass for other
                        // threads to take it.
                        sleep(100);
                    }
                } catch (InterruptedException iex) {
                    Log.i(TAG, "worker thread catch InterruptedException, begin stop thread.",
                            iex);
                    break; // if interrupted, break the loop and close the
                    // device, then exit.
                } catch (Throwable t) {
                    Log.e(TAG, "worker thread catch unexpected Throwable.", t);
                    break;
                }
            }

            // Runs on every exit path, so a device left open by a break is closed and cleared.
            if (mWifiDevice != null && mWifiDevice.isOpen()) {
                mWifiDevice.close();
                mWifiDevice = null;
            }

            Log.i(TAG, "work thread is stoped.");
        }
    }

    /**
     * START_REDELIVER_INTENT makes the system restart the service with the last intent, so the
     * permission extra is read again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        if (intent != null) {
            mUserPermission = intent.getIntExtra(EXTRA_USER_PERMISSION,
                    PublicClass.USER_PERMISSION_DEFAULT);
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Null until the first connection is accepted; afterwards it is the most recently accepted
     * socket.
     */
    public Socket getSocket() {
        return mSocket;
    }
}
