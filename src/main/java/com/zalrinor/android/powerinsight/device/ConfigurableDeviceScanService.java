package com.zalrinor.android.powerinsight.device;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.zalrinor.android.powerinsight.config.AsciiStringParam;
import com.zalrinor.android.powerinsight.config.DeviceMapConfig;
import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.config.UIConfig;
import com.zalrinor.android.powerinsight.configurable.DeviceModelParam;
import com.zalrinor.android.powerinsight.configurable.comm.ConfigurableDeviceIdentifyFrame;
import com.zalrinor.android.powerinsight.device.comm.FC03ModbusFrame;
import com.zalrinor.android.powerinsight.device.comm.ModbusFrame;
import com.zalrinor.android.powerinsight.wifi.TcpServer;
import com.zalrinor.android.powerinsight.wifi.UDPSender;
import com.zalrinor.android.powerinsight.wifi.WiFiAdmin;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import misc.Net;

public class ConfigurableDeviceScanService extends Service {
	private static final String TAG = ConfigurableDeviceScanService.class.getName();

	/**
	 * Step values passed to listeners as the step argument and returned by getScanStep; both
	 * workers move through them in ascending order, though the Wi-Fi worker can return from FINISH
	 * to READING on a retry pass.
	 */
	public static final int SCAN_STEP_WAIT_START = 0;
	public static final int SCAN_STEP_LESCAN = 1;
	public static final int SCAN_STEP_WAIT_READ = 2;
	public static final int SCAN_STEP_READING = 3;
	public static final int SCAN_STEP_FINISH = 4;

	/**
	 * Select which worker threads onCreate starts: both, only the Wi-Fi one, or only the BLE one.
	 */
	private static final int CONNECT_ALL = 0;
	private static final int CONNECT_WIFI = 1;
	private static final int CONNECT_BLE = 2;
	private static final long SCAN_TIMEOUT_MILLS_LESCAN = 6000;    //搜索蓝牙设备的最长时间
	private static final long SCAN_TIMEOUT_MILLS_DATALOAD = 15000; //读取数据的最长时间为15秒
	private static final long WIFI_SCAN_TIMEOUT_MILLS_DATALOAD = 30000;//read data timeout from host is 30 seconds
	/**
	 * Number of extra passes the Wi-Fi worker makes over devices that have not produced a result;
	 * with 3, a device can be tried up to four times (first pass plus three retries).
	 */
	private static final int WIFI_DEVICE_CONNECT_RETRYTIME = 3;
	/**
	 * How long sub-step 0 of the Wi-Fi worker polls the connect state, once per second, before it
	 * gives up on a network.
	 */
	private static final long WIFI_CONNECT_TIMEOUT = 15000;
	/**
	 * With this value onCreate starts only the BLE WorkerThread, so the Wi-Fi fields below are
	 * left at their defaults.
	 */
	private int connectType = CONNECT_BLE; //固定为蓝牙


	/**
	 * Holds the ASCII model string for the fallback read. It is built with the same two numbers
	 * (8000 and 6) as mModelFrame, whose completion listener copies the frame data into it from
	 * offset 0; getDisplayStr then gives the model looked up in sub-step 4.
	 */
	private AsciiStringParam mDeviceModelParam = new AsciiStringParam("mDeviceModelParam",
			8000, null, 6, null);
	/**
	 * Fallback model read (sub-steps 3 and 4). It is used only when the first read completes
	 * successfully but with a non-zero error code. The listener copies data on every completion,
	 * but the thread reads the param only after checking isSuccess and error code 0.
	 */
	private FC03ModbusFrame mModelFrame = new FC03ModbusFrame(
			8000, 6,
			new ModbusFrame.OnCompleteListener() {
				@Override
				public void OnComplete(ModbusFrame frame, boolean isSuccess,
									   int errorCode, int failureReason) {
					if (null != mDeviceModelParam) {
						mDeviceModelParam.setData(((FC03ModbusFrame) frame).getData(), 0);
					}
				}

			},
			null, 2000,
			3000) {
		@Override
		public boolean isExecForeverUntilDone() {
			return true;
		}
	};

	/**
	 * Receives the 20-unit model string from mInnerModelFrame, which is filled the same way as
	 * mDeviceModelParam and read in sub-step 2.
	 */
	private AsciiStringParam mInnerDeviceModelParam = new AsciiStringParam(
			"mInnerDeviceModelParam", 65000,
			null, 20, null);
	/**
	 * First model read for each device (sub-steps 1 and 2). Success with error code 0 goes to the
	 * model lookup, success with a non-zero error code switches to mModelFrame, and a plain
	 * failure resends up to three times in total.
	 */
	private FC03ModbusFrame mInnerModelFrame = new FC03ModbusFrame(
			65000, 20,
			new ModbusFrame.OnCompleteListener() {
				@Override
				public void OnComplete(ModbusFrame frame, boolean isSuccess,
									   int errorCode, int failureReason) {
					if (null != mInnerDeviceModelParam) {
						mInnerDeviceModelParam.setData(((FC03ModbusFrame) frame).getData(), 0);
					}
				}
			},
			null, 2000,
			3000) {
		@Override
		public boolean isExecForeverUntilDone() {
			return true;
		}
	};
	/**
	 * Reset to 0 when a device is opened and when switching to the fallback read, so each of the
	 * two reads gets its own budget of three attempts.
	 */
	private int mFrameRetryTimes = 0; //当控制帧和读取帧执行超时后，重复次数

	/**
	 * Last network state seen by mWifiStateChangeReceiver.
	 */
	private NetworkInfo.State mCurrentWifiState;

	private BluetoothAdapter mBluetoothAdapter;
	private ArrayList<InnerBluetoothDevice> mScaningDevices; //蓝牙扫描到的设备。注意，mScaningDevices会被多个线程操作，因此，每次操作时都要同步。
	private ArrayList<InnerDevice> mDevices; //被扫描的设备，其中的内容，读取时会用到
	/**
	 * Volatile because getScanStep reads it from other threads while the worker writes it.
	 */
	private volatile int mScanStep; //扫描工作进展状态
	/**
	 * Reused as the start time of two windows: it is set when the LE scan starts (6 s window) and
	 * again when each device is opened (15 s read window).
	 */
	private long mScanTimeoutMills; //本次扫描开始时间
	private OnDeviceDiscoverChangedListener mOnDeviceDiscoverChangedListener; //扫描结果监听器
	private OnWifiDiscoverChangedListener mOnWifiDiscoverChangedListener; //扫描结果监听器
	private WorkerThread mWorkerThread; //负责搜索及读取设备数据的工作线程
	private WifiWorkerThread mWifiThread; //负责搜索及读取设备数据的工作线程
	private WiFiAdmin mWiFiAdmin;
	/**
	 * Each map carries at least the "SSID" and "SEC" keys read in WAIT_READ; the list is replaced
	 * by the admin's scan result and cleared once converted into mWifiInnerDevices.
	 */
	private List<HashMap<String, String>> wifiScanResults;
	/**
	 * Set by the TCP server when a device connects back; the Wi-Fi worker sets it to null before
	 * each connect, so getSocket only returns a socket accepted since the current device was
	 * opened.
	 */
	private Socket mSocket;
	private ArrayList<WifiInnerDevice> mWifiInnerDevices;
	/**
	 * Device the Wi-Fi worker is currently reading; the receiver writes its connect state, which
	 * sub-step 0 polls.
	 */
	private WifiDevice mWifiDevice;
	private TcpServer mServer;
	/**
	 * Phone's own address on the joined network, set by the receiver when the SSID matches and
	 * embedded in the UDP order.
	 */
	private String ipString;
	private String serverIpString;
	/**
	 * Never assigned in onCreate, so it starts at the int default 0, which is
	 * SCAN_STEP_WAIT_START.
	 */
	private volatile int mWifiScanStep;
	/**
	 * Set once the UDP handshake for a Wi-Fi device is done; the 30 s read window is measured from
	 * it.
	 */
	private long mWifiScanTimeoutMills;

	/**
	 * Wi-Fi copies of the two model param and frame pairs, so the Wi-Fi worker never reuses the
	 * frames the BLE worker resets and writes.
	 */
	private AsciiStringParam mWifiDeviceModelParam = new AsciiStringParam("mDeviceModelParam",
			8000, null, 6, null);
	private FC03ModbusFrame mWifiModelFrame = new FC03ModbusFrame(
			8000, 6,
			new ModbusFrame.OnCompleteListener() {
				@Override
				public void OnComplete(ModbusFrame frame, boolean isSuccess,
									   int errorCode, int failureReason) {
					if (null != mWifiDeviceModelParam) {
						mWifiDeviceModelParam.setData(((FC03ModbusFrame) frame).getData(), 0);
					}
				}

			},
			null, 2000,
			3000) {
		@Override
		public boolean isExecForeverUntilDone() {
			return true;
		}
	};

	private AsciiStringParam mInnerWifiDeviceModelParam = new AsciiStringParam(
			"mInnerDeviceModelParam", 65000,
			null, 20, null);
	private FC03ModbusFrame mInnerWifiModelFrame = new FC03ModbusFrame(
			65000, 20,
			new ModbusFrame.OnCompleteListener() {
				@Override
				public void OnComplete(ModbusFrame frame, boolean isSuccess,
									   int errorCode, int failureReason) {
					if (null != mInnerWifiDeviceModelParam) {
						mInnerWifiDeviceModelParam.setData(((FC03ModbusFrame) frame).getData(), 0);
					}
				}
			},
			null, 2000,
			3000) {
		@Override
		public boolean isExecForeverUntilDone() {
			return true;
		}
	};
	/**
	 * Follows the same rules as mFrameRetryTimes, for the Wi-Fi worker.
	 */
	private int mWifiFrameRetryTimes = 0;

	/**
	 * On every network state change it records the state. When the state is CONNECTED and the
	 * current SSID equals the target device's SSID, it stores the local IP and marks the device
	 * connected; in every other case it marks the device disconnected. With no target device only
	 * the state is recorded.
	 */
	private BroadcastReceiver mWifiStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				Parcelable parcelableExtra = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (null != parcelableExtra) {
					NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
					NetworkInfo.State state = networkInfo.getState();

					mCurrentWifiState = state;

					if (mCurrentWifiState == NetworkInfo.State.CONNECTED) {
						WifiInfo currentInfo = mWiFiAdmin.getCurrentInfo();
						String ssid = currentInfo.getSSID();
						String deviceSSID = null;
						if (mWifiDevice != null) {
							deviceSSID = mWifiDevice.getDeviceSSID();
							// WifiInfo.getSSID can return the name wrapped in double quotes; in
							// that case the comparison uses the quoted form of the device SSID so
							// that equalsIgnoreCase can match.
							if (ssid != null && ssid.contains("\""))
								deviceSSID = mWifiDevice.getDeviceSSIDwithQuotation();
						}
						Log.e(TAG, String.format("current wifi ssid = %s;device need ssid=%s", ssid, deviceSSID));

						if (ssid != null && ssid.equalsIgnoreCase(deviceSSID)) {
							//把当前设置为已连接
							int ip = currentInfo.getIpAddress();
							// Converts the int address from WifiInfo to its text form; initUdpSend
							// later embeds it in the UDP order.
							ipString = Net.ip2StrReverseOrder(ip);
							if (mWifiDevice != null) {
								mWifiDevice.setConnectState(WifiDevice.CONNECT_STATE_CONNECTED);
							}
						} else if (mWifiDevice != null) {
							mWifiDevice.setConnectState(WifiDevice.CONNECT_STATE_DISCONNECTED);//表示没有连上
						}

					} else if (mWifiDevice != null) {
						mWifiDevice.setConnectState(WifiDevice.CONNECT_STATE_DISCONNECTED); //表示没有连上
					}
				}
			}
		}
	};

	/**
	 * Builds a UDP packet to the address from getServerIpAddress on port 58899 carrying
	 * "set>server=<ipString>:8899;", where 8899 is the port initTcpServer listens on. It is called
	 * only after sub-step 0 sees CONNECTED, which the receiver sets in the same branch that
	 * assigns ipString.
	 */
	private UDPSender initUdpSend() {
		byte[] sendData;
		// server port 58899
		int serverIpAddress = mWiFiAdmin.getServerIpAddress();
		serverIpString = Net.ip2StrReverseOrder(serverIpAddress);
		String setOrderString = "set>server=" + ipString + ":8899;";
		Log.e(TAG, String.format("udp send order :%s", setOrderString));
		sendData = setOrderString.getBytes();
		return new UDPSender(serverIpString, 58899, sendData);
	}

	/**
	 * Parses a device map from the app assets; an IOException from a missing or unreadable asset
	 * propagates to the caller.
	 */
	private DeviceMapConfig loadMap(String relativePath) throws IOException {
		return DeviceMapConfig.loadConfig(getAssets().open(relativePath));
	}
	private DeviceMapConfig loadDefaultMap() throws IOException {
		return loadMap("DEVICE_MAP_CONFIG.xml");
	}

	/**
	 * Returns the socket most recently accepted by the TCP server, or null before a device has
	 * connected back since the last Wi-Fi connect.
	 */
	public Socket getSocket() {
		return mSocket;
	}

	/**
	 * Returns a LocalBinder, so clients bound in the same process can call getService and then the
	 * public setters.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		return mBinder;
	}

	/**
	 * Starts a server on port 8899 for the service's whole life. Each accepted socket replaces
	 * mSocket and sends a broadcast with the socketAccepted action; onDestroy stops the server.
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
				mSocket = socket;
				Intent intent = new Intent("com.zalrinor.android.powerinsight.device.WifiDevice.socketAccepted");
				sendBroadcast(intent);
				Log.e(TAG, "socket updated...current socket is:" + socket);
			}
		};
		mServer.start();
	}

	public boolean retry = true;

	/**
	 * Per-device record in mDevices, filled in stages: mDevice at WAIT_READ, mUiConfig and
	 * identifyFrame after the model lookup, and the config file and photo names after the identify
	 * frame succeeds.
	 */
	private class InnerDevice {
		private Device mDevice = null;
		private String mDeviceConfigFileName;
		private String mDevicePhotoResName;
		private UIConfig mUiConfig;
		private ConfigurableDeviceIdentifyFrame identifyFrame = null;
	}

	/**
	 * Wi-Fi counterpart of InnerDevice that also keeps the SSID and security string from the scan
	 * map; the SSID is used to match results when choosing what to retry.
	 */
	private class WifiInnerDevice {
		private String mSSID;
		private String mSecurity;
		private WifiDevice mWifiDevice = null;
		private String mDeviceConfigFileName;
		private String mDevicePhotoResName;
		private UIConfig mUiConfig;
		private ConfigurableDeviceIdentifyFrame wifiIdentifyFrame = null;
	}

	/**
	 * Called on the worker thread. onDeviceDiscovering fires when the scan starts (with a null
	 * list), when reading starts (deviceIndex -1) and after each device is finished with that
	 * device's index. The results list passed in is the worker's own list, which keeps growing.
	 */
	public interface OnDeviceDiscoverChangedListener {
		public void onDeviceDiscovering(int step, int deviceCount, int deviceIndex,
										int result, ArrayList<ConfigurableDeviceBasicInfo> results);

		public void onDeviceDiscoverCompleted(int result, ArrayList<ConfigurableDeviceBasicInfo> results);
	}

	/**
	 * Same shape as the BLE listener, with Wi-Fi result records; the list passed in is the Wi-Fi
	 * worker's growing wifiResults.
	 */
	public interface OnWifiDiscoverChangedListener {
		public void onWifiDeviceDiscovering(int step, int deviceCount, int deviceIndex,
											int result, ArrayList<ConfigurableWifiDeviceBasicInfo> results);

		public void onWifiDeviceDiscoverCompleted(int result, ArrayList<ConfigurableWifiDeviceBasicInfo> results);
	}

	public class LocalBinder extends Binder {
		public ConfigurableDeviceScanService getService() {
			return ConfigurableDeviceScanService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Raw LE scan hit with the RSSI of its first sighting; it is kept only until WAIT_READ turns
	 * it into a Device.
	 */
	private class InnerBluetoothDevice {
		private BluetoothDevice mDevice;
		private int mRssi;

		public InnerBluetoothDevice(BluetoothDevice dev, int rssi) {
			mDevice = dev;
			mRssi = rssi;
		}

		public BluetoothDevice getDevice() {
			return mDevice;
		}

		public int getRssi() {
			return mRssi;
		}
	}

	/**
	 * Scanning starts as soon as the service is created: the lists are allocated and the step set
	 * before the threads start, because the threads read them immediately.
	 */
	@Override
	public void onCreate() {
		BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		mDevices = new ArrayList<InnerDevice>();
		mScaningDevices = new ArrayList<InnerBluetoothDevice>();
		wifiScanResults = new ArrayList<>();
		mWifiInnerDevices = new ArrayList<>();

		mScanStep = SCAN_STEP_WAIT_START;

		// Started before the workers so the server is listening before any UDP order asks a device
		// to connect back.
		initTcpServer();

		switch (connectType) {
			case CONNECT_ALL:
				mWifiThread = new ConfigurableDeviceScanService.WifiWorkerThread();
				mWifiThread.start();
				mWorkerThread = new WorkerThread();
				mWorkerThread.start();
				break;
			case CONNECT_BLE:
				mWorkerThread = new WorkerThread();
				mWorkerThread.start();
				break;
			case CONNECT_WIFI:
				mWifiThread = new ConfigurableDeviceScanService.WifiWorkerThread();
				mWifiThread.start();
				break;
			default:
				IllegalStateException ex = new IllegalStateException("maybe check your code: connect type must use reasonable value!");
				Log.e(TAG, "SCAN SERVICE CONNECT TYPE ILLEGAL!", ex);
				throw ex;
		}

		Log.i(TAG, "onCreate");
	}

	/**
	 * Closes open Wi-Fi devices and interrupts both workers, then closes the socket and the
	 * server. stopSelf does not wait, so each worker runs its own cleanup afterwards on its own
	 * thread.
	 */
	@Override
	public void onDestroy() {
		if (mWifiInnerDevices != null && mWifiInnerDevices.size() > 0) {
			for (ConfigurableDeviceScanService.WifiInnerDevice wifiInnerDevice : mWifiInnerDevices) {
				if (wifiInnerDevice.mWifiDevice.isOpen()) {
					wifiInnerDevice.mWifiDevice.close();
				}
			}
		}
		if (mWorkerThread != null) {
			mWorkerThread.stopSelf();
		}
		if (mWifiThread != null) {
			mWifiThread.stopSelf();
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

	/**
	 * Reports only the BLE worker's step; Wi-Fi progress is visible only through its listener.
	 */
	public int getScanStep() {
		return mScanStep;
	}

	/**
	 * The worker reads this field on every callback, so a listener set later misses earlier
	 * events; the worker sets the field back to null when it exits.
	 */
	public void setOnDeviceDiscoveredListener(ConfigurableDeviceScanService.OnDeviceDiscoverChangedListener l) {
		mOnDeviceDiscoverChangedListener = l;
	}

	public void clearOnDeviceDiscoveredListener() {
		mOnDeviceDiscoverChangedListener = null;
	}

	/**
	 * The Wi-Fi worker also sets this back to null when it exits.
	 */
	public void setOnWifiDiscoverChangedListener(ConfigurableDeviceScanService.OnWifiDiscoverChangedListener l) {
		mOnWifiDiscoverChangedListener = l;
	}

	/**
	 * BLE state machine. The loop runs while the current thread is still the one stored in
	 * mMySelf; stopSelf clears that field and interrupts, so the loop ends at the next check or
	 * through the InterruptedException from a sleep.
	 */
	private class WorkerThread extends Thread {
		/**
		 * Set to this at construction, so stopSelf also works before run has started.
		 */
		private volatile Thread mMySelf = this;

		public void stopSelf() {
			Thread tempThread = mMySelf;
			mMySelf = null;

			if (null != tempThread) {
				try {
					tempThread.interrupt();
				} catch (Throwable ignored) {
				}
			}
		}


		@Override
		public void run() {
			Log.i(TAG, "worker thread is started, thread id:"
					+ String.valueOf(Thread.currentThread().getId()));

			Thread mySelf = Thread.currentThread();

			DeviceMapConfig defaultDeviceMap;
			try {
				// A missing or unreadable map asset ends the thread with an IllegalStateException
				// before any callback or cleanup runs.
				defaultDeviceMap = loadDefaultMap();
			} catch (IOException e) {
				throw new IllegalStateException("load device config map error", e);
			}

			// curReadingDevIndex walks mDevices in RSSI order, and result collects one record per
			// identified device.
			int curReadingDevIndex = 0;
			ArrayList<ConfigurableDeviceBasicInfo> result = new ArrayList<>();
			// Sub-steps per device: 0 opens, 1 sends the first model read, 2 waits on it, 3 sends
			// the fallback model read, 4 waits on it, 5 sends the identify frame and 6 waits on
			// it.
			int curReadingStep = 0;

			while (mySelf == mMySelf) {
				try {
					if (mScanStep == SCAN_STEP_WAIT_START) {
						// Cleared before the scan starts, so only hits from this scan reach
						// WAIT_READ.
						synchronized (mScaningDevices) {
							mScaningDevices.clear();
						}

						// Only advertisers of this one service UUID are reported to
						// m_bleScanCallback.
						List<ScanFilter> bleScanFilters = new ArrayList<ScanFilter>();  //设置搜索Filter
						ScanFilter bleScanFilter = new ScanFilter.
								Builder().
								setServiceUuid(new ParcelUuid(UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb"))).
								build();
						bleScanFilters.add(bleScanFilter);

						ScanSettings bleScanSettings = new ScanSettings.Builder().build();

						// With Bluetooth off there is no LE scanner; the 6 s window then passes
						// with no hits and the scan finishes empty.
						if (null != mBluetoothAdapter.getBluetoothLeScanner()) {
							mBluetoothAdapter.getBluetoothLeScanner().startScan
									(bleScanFilters, bleScanSettings, m_bleScanCallback);
						}

						mScanTimeoutMills = SystemClock.elapsedRealtime();
						mScanStep = SCAN_STEP_LESCAN;
						if (null != mOnDeviceDiscoverChangedListener) {
							try {
								mOnDeviceDiscoverChangedListener.onDeviceDiscovering(mScanStep, 0, 0,
										0, null);
							} catch (Throwable exp) {
								Log.e(TAG, "catch exception when invoke onDeviceDiscovering method", exp);
							}
						}

						Log.i(TAG, "startLeScan success, switch scan step from "
								+ "SCAN_STEP_WAIT_START to SCAN_STEP_LESCAN");

					} else if (mScanStep == SCAN_STEP_LESCAN) {
						// Polls every 5 ms until 6 s have passed since the scan started; meanwhile
						// hits arrive through m_bleScanCallback on another thread.
						if (SystemClock.elapsedRealtime() - mScanTimeoutMills
								>= SCAN_TIMEOUT_MILLS_LESCAN) {
							try {
								// getBluetoothLeScanner returns null when Bluetooth is off; the
								// resulting exception is swallowed so the step still advances.
								mBluetoothAdapter.getBluetoothLeScanner().stopScan(m_bleScanCallback);
							} catch(Throwable ignore) {}

							mScanStep = SCAN_STEP_WAIT_READ;
							Log.i(TAG, "stopLeScan success, reason:Timeout, switch scan step from "
									+ "SCAN_STEP_LESCAN to SCAN_STEP_WAIT_READ");
						} else {
							Thread.sleep(5);
						}

					} else if (mScanStep == SCAN_STEP_WAIT_READ) {
						// With no hits the worker goes straight to FINISH and reports an empty
						// result list.
						if (mScaningDevices.size() <= 0) {
							mScanStep = SCAN_STEP_FINISH;
							Log.i(TAG, "switch scan step from SCAN_STEP_WAIT_READ to "
									+ "SCAN_STEP_FINISH, reason: no bluetooth device");
							continue;
						} else {
							synchronized (mScaningDevices) {
								for (InnerBluetoothDevice innerBluetoothDev : mScaningDevices) {
									Device dev = new Device(innerBluetoothDev.getDevice(), null);
									dev.setRssi(innerBluetoothDev.getRssi());

									//入表
									int insertIndex = 0;
									boolean hasFindInsertIndex = false;
									// Keeps mDevices sorted by RSSI, strongest first: a new device
									// goes before the first entry it beats, and ties go after. For
									// example, with [-50, -70], a -60 device lands at index 1, and
									// a -70 device finds nothing weaker and is appended.
									for (int i = 0; i < mDevices.size(); i++) {
										if (dev.getRssi() > mDevices.get(i).mDevice.getRssi()) {
											insertIndex = i;
											hasFindInsertIndex = true;
											break;
										}
									}
									if (false == hasFindInsertIndex) {
										insertIndex = mDevices.size();
									}

									ConfigurableDeviceScanService.InnerDevice innerDev = new ConfigurableDeviceScanService.InnerDevice();
									innerDev.mDevice = dev;
									innerDev.identifyFrame = null;
									mDevices.add(insertIndex, innerDev);
								}
								// Emptied once moved, so the callback list holds nothing left over
								// from this scan.
								mScaningDevices.clear();

							}

							mScanStep = SCAN_STEP_READING;
							curReadingStep = 0;
							Log.i(TAG, "switch scan step from SCAN_STEP_WAIT_READ to SCAN_STEP_READING");
							if (null != mOnDeviceDiscoverChangedListener) {
								try {
									// curReadingDevIndex is still 0 here, so the listener gets -1,
									// meaning no device has been finished yet.
									mOnDeviceDiscoverChangedListener.onDeviceDiscovering(mScanStep,
											mDevices.size(), curReadingDevIndex - 1,
											result.size(), result);
								} catch (Throwable exp) {
									Log.e(TAG, "catch e xception when invoke onDeviceDiscovering method", exp);
								}
							}
						}

					} else if (mScanStep == SCAN_STEP_READING) {
						// The index is always in range here, because every path that increments it
						// switches to FINISH once it reaches the list size.
						ConfigurableDeviceScanService.InnerDevice curReadingInnerDev = mDevices.get(curReadingDevIndex);

						if (curReadingStep == 0) {
							// The worker calls doWork after each write and on every poll while it
							// waits, in all of sub-steps 0 to 6.
							curReadingInnerDev.mDevice.connect(ConfigurableDeviceScanService.this);
							curReadingInnerDev.mDevice.doWork();
							curReadingStep = 1;
							mFrameRetryTimes = 0;
							// The 15 s read window starts here and covers all three reads for this
							// device; it is not restarted between frames.
							mScanTimeoutMills = SystemClock.elapsedRealtime();
							Log.i(TAG, "open dev:" + curReadingInnerDev.mDevice.getBluetoothDevice().getAddress());

						} else if (curReadingStep == 1) {
							mInnerModelFrame.reset();
							curReadingInnerDev.mDevice.writeFrame(mInnerModelFrame);
							curReadingInnerDev.mDevice.doWork();
							curReadingStep = 2;

						} else if (curReadingStep == 3) {
							mModelFrame.reset();
							curReadingInnerDev.mDevice.writeFrame(mModelFrame);
							curReadingInnerDev.mDevice.doWork();
							curReadingStep = 4;

						} else if (curReadingStep == 5) {
							curReadingInnerDev.mDevice.writeFrame(curReadingInnerDev.identifyFrame);
							curReadingInnerDev.mDevice.doWork();
							curReadingStep = 6;
							Log.i(TAG, "write identifyFrame to dev:" + curReadingInnerDev.mDevice.getBluetoothDevice().getAddress());

						} else if (SystemClock.elapsedRealtime() - mScanTimeoutMills >= SCAN_TIMEOUT_MILLS_DATALOAD) {
							//出错
							Log.i(TAG, "load data timeout from dev:"
									+ curReadingInnerDev.mDevice.getBluetoothDevice().getAddress());

							// Reached only in sub-steps 2, 4 or 6, because the chain tests the
							// sending sub-steps 0, 1, 3 and 5 first; once 15 s have passed since
							// the device was opened, it is dropped whichever frame it is waiting
							// on.
							curReadingInnerDev.mDevice.close();
							Log.i(TAG, "close dev:" + curReadingInnerDev.mDevice.getBluetoothDevice().getAddress());

							// Reports the index of the device just dropped, before the index
							// advances.
							if (null != mOnDeviceDiscoverChangedListener) {
								try {
									mOnDeviceDiscoverChangedListener.onDeviceDiscovering(mScanStep,
											mDevices.size(), curReadingDevIndex,
											result.size(), result);
								} catch (Throwable exp) {
									Log.e(TAG, "catch exception when invoke onDeviceDiscovering method", exp);
								}
							}

							// Every path that ends a device repeats this pattern: close, report,
							// advance the index, then either FINISH or sub-step 0 after a 1 s
							// pause before the next device is opened.
							curReadingDevIndex++;
							if (curReadingDevIndex >= mDevices.size()) {
								mScanStep = SCAN_STEP_FINISH;
								Log.i(TAG, "switch scan step from SCAN_STEP_READING to "
										+ "SCAN_STEP_FINISH, reason: all device load data success");
							} else {
								curReadingStep = 0;
								Thread.sleep(1000);
							}

						} else if (curReadingStep == 2) { //等待读取第一步结果的状态
							if (mInnerModelFrame.isDone()) {
								// Both conditions are needed: a completed frame can report success
								// with a non-zero error code, and that case takes the fallback
								// read instead.
								if (mInnerModelFrame.isSuccess()
										&& mInnerModelFrame.getErrorCode() == 0) {
									//读取数据成功，下一步读其他数据
									String deviceModel = mInnerDeviceModelParam.getDisplayStr();

									// %S upper-cases the model in the log only; the lookup below
									// uses the string as read.
									Log.e(TAG, String.format("device model=%S", deviceModel));

									//DEVICE_MAP_CONFIG.xml
									String uiConfigFileName = defaultDeviceMap.getUIConfigFileName(deviceModel);

									if (null == uiConfigFileName) {
										//不支持的类型直接失败
										curReadingInnerDev.mDevice.close();
										Log.i(TAG, "close dev:" + curReadingInnerDev.mDevice.getBluetoothDevice().getAddress());


										if (null != mOnDeviceDiscoverChangedListener) {
											try {
												mOnDeviceDiscoverChangedListener.onDeviceDiscovering(mScanStep,
														mDevices.size(), curReadingDevIndex,
														result.size(), result);
											} catch (Throwable exp) {
												Log.e(TAG, "catch exception when invoke onDeviceDiscovering method", exp);
											}
										}

										curReadingDevIndex++;
										if (curReadingDevIndex >= mDevices.size()) {
											mScanStep = SCAN_STEP_FINISH;
											Log.i(TAG, "switch scan step from SCAN_STEP_READING to "
													+ "SCAN_STEP_FINISH, reason: all device load data finish");
										} else {
											curReadingStep = 0;
											Thread.sleep(1000);
										}
									} else {
										UIConfig uiConfig;
										// If the asset cannot be opened, the outer catch logs the
										// exception and the sub-step stays at 2, so the same
										// lookup repeats on each pass until the 15 s timeout drops
										// the device.
										uiConfig = UIConfig.loadConfig(getAssets().open(uiConfigFileName));
										curReadingInnerDev.mUiConfig = uiConfig;

										ArrayList<Param> baseParams = uiConfig.getBaseParamList();
										// The identify frame reads the base params listed in the
										// UI config; its listener does nothing, and sub-step 6
										// reads the values through the frame's getters instead.
										curReadingInnerDev.identifyFrame =
												new ConfigurableDeviceIdentifyFrame(baseParams, new ModbusFrame.OnCompleteListener() {
													@Override
													public void OnComplete(ModbusFrame frame, boolean isSuccess, int errorCode, int failureReason) {

													}
												}, null);
										curReadingStep = 5;
									}


								} else {
									// Success with a non-zero error code moves to the fallback
									// read with a fresh retry budget; a plain failure counts
									// toward three attempts.
									if (mInnerModelFrame.isSuccess()) {
										mFrameRetryTimes = 0;
										curReadingStep = 3;
									} else {
										mFrameRetryTimes++;
										// For example, fail, fail and then fail again: the first
										// two failures resend from sub-step 1, and the third drops
										// the device.
										if (mFrameRetryTimes >= 3) {
											Log.i(TAG, "load data failed from dev:"
													+ curReadingInnerDev.mDevice.getBluetoothDevice().getAddress());

											curReadingInnerDev.mDevice.close();
											Log.i(TAG, "close dev:" + curReadingInnerDev.mDevice.getBluetoothDevice().getAddress());

											if (null != mOnDeviceDiscoverChangedListener) {
												try {
													mOnDeviceDiscoverChangedListener.onDeviceDiscovering(mScanStep,
															mDevices.size(), curReadingDevIndex,
															result.size(), result);
												} catch (Throwable exp) {
													Log.e(TAG, "catch exception when invoke onDeviceDiscovering method", exp);
												}
											}

											curReadingDevIndex++;
											if (curReadingDevIndex >= mDevices.size()) {
												mScanStep = SCAN_STEP_FINISH;
												Log.i(TAG, "switch scan step from SCAN_STEP_READING to "
														+ "SCAN_STEP_FINISH, reason: all device load data success");
											} else {
												curReadingStep = 0;
												Thread.sleep(1000);
											}
										} else {
											curReadingStep = 1;
										}

									}

								}

							} else {
								curReadingInnerDev.mDevice.doWork();
							}

						} else if (curReadingStep == 4) { //等待读取第二步结果的状态
							if (mModelFrame.isDone()) {
								if (mModelFrame.isSuccess()
										&& mModelFrame.getErrorCode() == 0) {
									//读取数据成功, 下一步读其他数据
									String deviceModel = mDeviceModelParam.getDisplayStr();

									Log.e(TAG, String.format("device model=%S", deviceModel));

									//DEVICE_MAP_CONFIG.xml
									String uiConfigFileName = defaultDeviceMap.getUIConfigFileName(deviceModel);
									if (null == uiConfigFileName) { //不支持的类型直接失败
										curReadingInnerDev.mDevice.close();
										Log.i(TAG, "close dev:" + curReadingInnerDev.mDevice.getBluetoothDevice().getAddress());

										if (null != mOnDeviceDiscoverChangedListener) {
											try {
												mOnDeviceDiscoverChangedListener.onDeviceDiscovering(mScanStep,
														mDevices.size(), curReadingDevIndex,
														result.size(), result);
											} catch (Throwable exp) {
												Log.e(TAG, "catch exception when invoke onDeviceDiscovering method", exp);
											}
										}

										curReadingDevIndex++;
										if (curReadingDevIndex >= mDevices.size()) {
											mScanStep = SCAN_STEP_FINISH;
											Log.i(TAG, "switch scan step from SCAN_STEP_READING to "
													+ "SCAN_STEP_FINISH, reason: all device load data finish");
										} else {
											curReadingStep = 0;
											Thread.sleep(1000);
										}
									} else {
										UIConfig uiConfig;
										uiConfig = UIConfig.loadConfig(getAssets().open(uiConfigFileName));
										curReadingInnerDev.mUiConfig = uiConfig;

										ArrayList<Param> baseParams = uiConfig.getBaseParamList();
										curReadingInnerDev.identifyFrame =
												new ConfigurableDeviceIdentifyFrame(baseParams, new ModbusFrame.OnCompleteListener() {
													@Override
													public void OnComplete(ModbusFrame frame, boolean isSuccess, int errorCode, int failureReason) {

													}
												}, null);
										curReadingStep = 5;

									}

								} else {
									//失败了纯粹多尝试几次
									if (mModelFrame.isSuccess()) {
										// A success with a non-zero error code on the fallback
										// read drops the device at once, without retries; only
										// plain failures are resent.
										mFrameRetryTimes = 3;
									} else {
										mFrameRetryTimes++;
									}
									if (mFrameRetryTimes >= 3) {
										Log.i(TAG, "load data failed from dev:"
												+ curReadingInnerDev.mDevice.getBluetoothDevice().getAddress());

										curReadingInnerDev.mDevice.close();
										Log.i(TAG, "close dev:" + curReadingInnerDev.mDevice.getBluetoothDevice().getAddress());

										if (null != mOnDeviceDiscoverChangedListener) {
											try {
												mOnDeviceDiscoverChangedListener.onDeviceDiscovering(mScanStep,
														mDevices.size(), curReadingDevIndex,
														result.size(), result);
											} catch (Throwable exp) {
												Log.e(TAG, "catch exception when invoke onDeviceDiscovering method", exp);
											}
										}

										curReadingDevIndex++;
										if (curReadingDevIndex >= mDevices.size()) {
											mScanStep = SCAN_STEP_FINISH;
											Log.i(TAG, "switch scan step from SCAN_STEP_READING to "
													+ "SCAN_STEP_FINISH, reason: all device load data success");
										} else {
											curReadingStep = 0;
											Thread.sleep(1000);
										}
									} else {
										curReadingStep = 3;
									}
								}
							} else {
								curReadingInnerDev.mDevice.doWork();
							}
						} else if (curReadingStep == 6) { //开始准备读回SN及其他参数
							if (curReadingInnerDev.identifyFrame.isDone()) {
								if (curReadingInnerDev.identifyFrame.isSuccess()
										&& curReadingInnerDev.identifyFrame.getErrorCode() == 0) {
									Log.i(TAG, "load data success from dev:"
											+ curReadingInnerDev.mDevice.getBluetoothDevice().getAddress());

									//DeviceConfigFileName
									ArrayList<DeviceModelParam> deviceModelParams = curReadingInnerDev.mUiConfig.getDeviceModelParams();
									// Long.parseLong needs a decimal soft version; a non-numeric
									// value throws, the outer catch logs it, and the device stays
									// in sub-step 6 until the 15 s timeout drops it.
									String softVersion = curReadingInnerDev.identifyFrame.getSoftVersion();
									// Every matching version range overwrites the file name, so
									// the last match in list order wins; with no match
									// mDeviceConfigFileName stays null.
									for (DeviceModelParam deviceModelParam : deviceModelParams) {
										if (deviceModelParam.versionContains(Long.parseLong(softVersion))) {
											curReadingInnerDev.mDeviceConfigFileName = deviceModelParam.getDeviceConfigFileName();
										}
									}
									//photo
									String model = curReadingInnerDev.identifyFrame.getModel();
									UIConfig uiConfig = curReadingInnerDev.mUiConfig;
									// The photo is looked up by the identified model; a missing or
									// empty entry falls back to the config's default photo, and
									// the record is then appended to result along with the
									// config's view, page and menu params.
									String photoName = uiConfig.getThumbMap().get(model);
									curReadingInnerDev.mDevicePhotoResName = TextUtils.isEmpty(photoName)
											? uiConfig.getDefaultPhotoName() : photoName;


									//读取数据成功，入表，继续读下一个设备
									result.add(new ConfigurableDeviceBasicInfo(curReadingInnerDev.mDevice.getBluetoothDevice().getAddress(),
											curReadingInnerDev.identifyFrame.getModel(),
											curReadingInnerDev.identifyFrame.getSerialNumber(),
											curReadingInnerDev.identifyFrame.getLocation(),  //location may be null
											curReadingInnerDev.identifyFrame.getRunStatus(),
											curReadingInnerDev.mDevice.getRssi(),
											curReadingInnerDev.identifyFrame.getSoftVersion(),
											curReadingInnerDev.mDevicePhotoResName,
											curReadingInnerDev.mDeviceConfigFileName,
											curReadingInnerDev.mUiConfig.getLabelViewParams(),
											curReadingInnerDev.mUiConfig.getPageParams(),
											curReadingInnerDev.mUiConfig.getBaseParamNameIdMap(),
											curReadingInnerDev.mUiConfig.getMenuParam()));
								} else {  //如果SN读不回，就不认为设备有效,尝试连接下一个
									Log.i(TAG, "load data failed from dev:"
											+ curReadingInnerDev.mDevice.getBluetoothDevice().getAddress());

								}
								// The device is closed whether or not the identify frame
								// succeeded; a failed identify adds no record.
								curReadingInnerDev.mDevice.close();
								Log.i(TAG, "close dev:" + curReadingInnerDev.mDevice.getBluetoothDevice().getAddress());

								if (null != mOnDeviceDiscoverChangedListener) {
									try {
										mOnDeviceDiscoverChangedListener.onDeviceDiscovering(mScanStep,
												mDevices.size(), curReadingDevIndex,
												result.size(), result);
									} catch (Throwable exp) {
										Log.e(TAG, "catch exception when invoke onDeviceDiscovering method", exp);
									}
								}

								curReadingDevIndex++;
								if (curReadingDevIndex >= mDevices.size()) {
									mScanStep = SCAN_STEP_FINISH;
									Log.i(TAG, "switch scan step from SCAN_STEP_READING to "
											+ "SCAN_STEP_FINISH, reason: all device load data finish");
								} else {
									curReadingStep = 0;
									Thread.sleep(1000);
								}

							} else {
								curReadingInnerDev.mDevice.doWork();
							}

						}
						// Brief pause after each pass of the READING step so the poll loop does
						// not spin.
						Thread.sleep(1);

					} else if (mScanStep == SCAN_STEP_FINISH) {
						synchronized (mScaningDevices) {
							mScaningDevices.clear();
						}

						for (ConfigurableDeviceScanService.InnerDevice innerDev : mDevices) {
							if (innerDev.mDevice.isOpen()) {
								innerDev.mDevice.close();
								Log.i(TAG, "close dev:" + innerDev.mDevice.getBluetoothDevice().getAddress());
							}
						}

						Log.i(TAG, "device scan process stoped");
						// Copied to a local so that the field being cleared between the null check
						// and the call cannot cause a NullPointerException.
						ConfigurableDeviceScanService.OnDeviceDiscoverChangedListener listener = mOnDeviceDiscoverChangedListener;
						if (null != listener) {
							try {
								listener.onDeviceDiscoverCompleted(result.size(), result);
							} catch (Throwable exp) {
								Log.e(TAG, "catch exception when invoke onDeviceDiscoverCompleted method", exp);
							}
						}
						break;
					}
				} catch (InterruptedException iex) {
					// An interrupt during any sleep ends the loop; any other Throwable is logged
					// and the loop carries on at the same step and sub-step.
					Log.i(TAG, "worker thread catch InterruptedException,"
							+ " begin stop thread.", iex);
					break;
				} catch (Throwable exp) {
					Log.e(TAG, "worker thread catch unexpected Throwable.", exp);
				}
			}

			// Cleanup runs after both a normal finish and a stop: the listener is cleared, open
			// devices are closed, the lists are emptied, the LE scan is stopped and the step is
			// left at FINISH.
			mOnDeviceDiscoverChangedListener = null;
			mScaningDevices.clear();

			Iterator<ConfigurableDeviceScanService.InnerDevice> iterator = mDevices.iterator();
			while (iterator.hasNext()) {
				ConfigurableDeviceScanService.InnerDevice innerDev = iterator.next();
				if (innerDev.mDevice.isOpen()) {
					innerDev.mDevice.close();
					Log.i(TAG, "close dev:" + innerDev.mDevice.getBluetoothDevice().getAddress());
				}
			}
			mDevices.clear();

			try {
				mBluetoothAdapter.getBluetoothLeScanner().stopScan(m_bleScanCallback);
			} catch(Throwable ignore) {}
			mBluetoothAdapter = null;
			mScanStep = SCAN_STEP_FINISH;

			Log.i(TAG, "work thread is stoped.");
		}
	}

	/**
	 * Wi-Fi version of the state machine. The scan result comes from the admin after a fixed wait,
	 * the devices are not sorted, each device needs its network joined plus a UDP handshake before
	 * frames are sent, reads get 30 s, and up to three retry passes revisit devices that produced
	 * no result.
	 */
	private class WifiWorkerThread extends Thread {
		/**
		 * Assigned at the start of run; the loop continues while it still names the running
		 * thread, and stopSelf clears it.
		 */
		private volatile Thread mWifiThread;

		public void stopSelf() {
			Thread tempThread = mWifiThread;
			mWifiThread = null;

			if (null != tempThread) {
				try {
					tempThread.interrupt();
				} catch (Exception ignored) {
				}
			}
		}

		@Override
		public void run() {
			Thread thread = Thread.currentThread();
			mWifiThread = thread;

			DeviceMapConfig defaultDeviceMap;
			try {
				defaultDeviceMap = loadDefaultMap();
			} catch (IOException e) {
				throw new IllegalStateException("load device config map error", e);
			}

			int curReadingDevIndex = 0;
			ArrayList<ConfigurableWifiDeviceBasicInfo> wifiResults = new ArrayList<>();
			int curReadingStep = 0;
			// Counts retry passes made from the FINISH step.
			int retryTime = 0;

			while (thread == mWifiThread) {
				try {
					// 1. start scan
					if (mWifiScanStep == SCAN_STEP_WAIT_START) {
						mWifiScanStep = SCAN_STEP_LESCAN;
						if (null != mOnWifiDiscoverChangedListener) {
							mOnWifiDiscoverChangedListener.onWifiDeviceDiscovering(mWifiScanStep, 0, 0, 0, null);
						}
						Log.e(TAG, "wifi ready to scan...scan step from wait scan to scan");

					}
					// 2. do scan
					else if (mWifiScanStep == SCAN_STEP_LESCAN) {
						// Waits a fixed 3 s and then takes whatever scan results the admin holds.
						Thread.sleep(3000);
						wifiScanResults = mWiFiAdmin.getWiFiScanResult();
						mWifiScanStep = SCAN_STEP_WAIT_READ;
						Log.e(TAG, "wifi scan finished ...scan step from scan to wait read, result=" + wifiScanResults);
					}
					// 3. scan done
					else if (mWifiScanStep == SCAN_STEP_WAIT_READ) {
						// A null or empty result goes to FINISH, which still runs the three retry
						// passes over an empty list before completing with no results.
						if (wifiScanResults != null && wifiScanResults.size() > 0) {
							for (HashMap<String, String> wifiScanResult : wifiScanResults) {
								ConfigurableDeviceScanService.WifiInnerDevice wifiInnerDevice = new ConfigurableDeviceScanService.WifiInnerDevice();
								// Every network in the scan becomes a candidate; nothing filters
								// the networks here, so unsupported ones are dropped later at the
								// model lookup or connect step.
								wifiInnerDevice.mWifiDevice = new WifiDevice(wifiScanResult, null);
								wifiInnerDevice.wifiIdentifyFrame = null;
								wifiInnerDevice.mSSID = wifiScanResult.get("SSID");
								wifiInnerDevice.mSecurity = wifiScanResult.get("SEC");
								mWifiInnerDevices.add(wifiInnerDevice);
								Log.e(TAG, String.format("wifi scan have result...current wifi info ssid=%s security=%s", wifiInnerDevice.mSSID, wifiInnerDevice.mSecurity));
							}
							wifiScanResults.clear();
							mWifiScanStep = SCAN_STEP_READING;
							curReadingDevIndex = 0;
							if (mOnWifiDiscoverChangedListener != null) {
								// As in the BLE worker, -1 means no device has been finished yet.
								mOnWifiDiscoverChangedListener.onWifiDeviceDiscovering(SCAN_STEP_READING, mWifiInnerDevices.size(), -1,
										wifiResults.size(), wifiResults);
							}
							Log.e(TAG, "wifi scan results rearranged...scan step from wait read to reading");
						} else {
							mWifiScanStep = SCAN_STEP_FINISH;
							Log.e(TAG, "wifi scan no result...scan step from wait read to finish");
						}
					}
					// 4. read from different connected device
					else if (mWifiScanStep == SCAN_STEP_READING) {
						ConfigurableDeviceScanService.WifiInnerDevice curReadingWifiDevice = mWifiInnerDevices.get(curReadingDevIndex);
						// Published so the receiver updates the connect state of the device being
						// read.
						mWifiDevice = curReadingWifiDevice.mWifiDevice;
						// 5. connect
						if (curReadingStep == 0) {
							mSocket = null;
							Log.e(TAG, "wifi start connecting ...");

							curReadingWifiDevice.mWifiDevice.connect(ConfigurableDeviceScanService.this);
							long wifiConnectTimeStart = SystemClock.elapsedRealtime();

							// Polls once per second; with a 15 s limit the device gets about
							// fifteen checks before it is closed.
							while (curReadingWifiDevice.mWifiDevice.getConnectState() != WifiDevice.CONNECT_STATE_CONNECTED) {
								if ((SystemClock.elapsedRealtime() - wifiConnectTimeStart) > WIFI_CONNECT_TIMEOUT) {
									Log.e(TAG, String.format("wifi connected time out ...then close device ssid=%s", curReadingWifiDevice.mSSID));
									curReadingWifiDevice.mWifiDevice.close();
									break;
								}
								sleep(1000);
							}

							// A network that never connected is skipped with no listener report
							// and no pause; the sub-step stays 0 for the next device, or the
							// worker goes to FINISH if this was the last one.
							if (curReadingWifiDevice.mWifiDevice.getConnectState() != WifiDevice.CONNECT_STATE_CONNECTED) {
								curReadingDevIndex++;
								if (curReadingDevIndex >= mWifiInnerDevices.size()) {
									mWifiScanStep = SCAN_STEP_FINISH;
								}
								continue;
							}

							// Sends the UDP order and then waits 4 s before the first doWifiWork;
							// onSocketAccepted can store the device's connection in mSocket during
							// that time.
							UDPSender send = initUdpSend();
							send.send();
							Thread.sleep(4000);

							curReadingWifiDevice.mWifiDevice.doWifiWork();
							curReadingStep = 1;
							mWifiFrameRetryTimes = 0;
							// The 30 s read window for this device starts here, after the connect
							// and the handshake.
							mWifiScanTimeoutMills = SystemClock.elapsedRealtime();
							Log.e(TAG, String.format("wifi device opened...socket setted and first do wifi work...currentWifi is %s", curReadingWifiDevice.mSSID));

						}
						// 6. firstStep, 尝试读取小机内型
						else if (curReadingStep == 1) {
							mInnerWifiModelFrame.reset();
							curReadingWifiDevice.mWifiDevice.writeFrame(mInnerWifiModelFrame);
							curReadingWifiDevice.mWifiDevice.doWifiWork();
							curReadingStep = 2;

						} else if (curReadingStep == 3) {
							mWifiModelFrame.reset();
							curReadingWifiDevice.mWifiDevice.writeFrame(mWifiModelFrame);
							curReadingWifiDevice.mWifiDevice.doWifiWork();
							curReadingStep = 4;

						} else if (curReadingStep == 5) {
							curReadingWifiDevice.mWifiDevice.writeFrame(curReadingWifiDevice.wifiIdentifyFrame);
							curReadingWifiDevice.mWifiDevice.doWifiWork();
							curReadingStep = 6;
							Log.i(TAG, "write identifyFrame to dev:" + curReadingWifiDevice.mWifiDevice.getDeviceAddress());

						} else if (SystemClock.elapsedRealtime() - mWifiScanTimeoutMills >= WIFI_SCAN_TIMEOUT_MILLS_DATALOAD) {
							//出错
							Log.i(TAG, "load data timeout from dev:"
									+ curReadingWifiDevice.mWifiDevice.getDeviceAddress());
							// As in the BLE worker, this is reached only in the waiting sub-steps
							// 2, 4 or 6, here once 30 s have passed since the handshake.
							curReadingWifiDevice.mWifiDevice.close();
							Log.i(TAG, "close dev:" + curReadingWifiDevice.mWifiDevice.getDeviceAddress());

							if (null != mOnWifiDiscoverChangedListener) {
								try {
									mOnWifiDiscoverChangedListener.onWifiDeviceDiscovering(mWifiScanStep,
											mWifiInnerDevices.size(), curReadingDevIndex,
											wifiResults.size(), wifiResults);
								} catch (Throwable exp) {
									Log.e(TAG, "catch exception when invoke onDeviceDiscovering method", exp);
								}
							}

							curReadingDevIndex++;
							// 整体的跳出逻辑
							if (curReadingDevIndex >= mWifiInnerDevices.size()) {
								mWifiScanStep = SCAN_STEP_FINISH;
								Log.i(TAG, "switch scan step from SCAN_STEP_READING to "
										+ "SCAN_STEP_FINISH, reason: all device load data success");
							} else {
								curReadingStep = 0;
								Thread.sleep(1000);
							}

						} else if (curReadingStep == 2 ) {
							// Sub-steps 2, 4 and 6 follow the same retry and fallback rules as the
							// BLE worker, using the Wi-Fi frames and mWifiFrameRetryTimes.
							if (mInnerWifiModelFrame.isDone()) {
								// 7. 尝试读取小机型号，有可能自带的就返回错误了
								if (mInnerWifiModelFrame.isSuccess()
										&& mInnerWifiModelFrame.getErrorCode() == 0) {
									//读取数据成功
									String deviceModel = mInnerWifiDeviceModelParam.getDisplayStr();

									Log.e(TAG, String.format("device model=%S", deviceModel));
									//DEVICE_MAP_CONFIG.xml
									String uiConfigFileName = defaultDeviceMap.getUIConfigFileName(deviceModel);
									if (null == uiConfigFileName) {
										//不支持的类型直接失败
										curReadingWifiDevice.mWifiDevice.close();
										Log.i(TAG, "close dev:" + curReadingWifiDevice.mWifiDevice.getDeviceAddress());


										if (null != mOnWifiDiscoverChangedListener) {
											try {
												mOnWifiDiscoverChangedListener.onWifiDeviceDiscovering(mWifiScanStep,
														mWifiInnerDevices.size(), curReadingDevIndex,
														wifiResults.size(), wifiResults);
											} catch (Throwable exp) {
												Log.e(TAG, "catch exception when invoke onDeviceDiscovering method", exp);
											}
										}

										curReadingDevIndex++;
										if (curReadingDevIndex >= mWifiInnerDevices.size()) {
											mWifiScanStep = SCAN_STEP_FINISH;
											Log.i(TAG, "switch scan step from SCAN_STEP_READING to "
													+ "SCAN_STEP_FINISH, reason: all device load data finish");
										} else {
											curReadingStep = 0;
											Thread.sleep(1000);
										}

									} else {
										UIConfig uiConfig;
										// An unreadable asset is logged by the outer catch and
										// leaves the sub-step at 2 until the 30 s timeout drops
										// the device.
										uiConfig = UIConfig.loadConfig(getAssets().open(uiConfigFileName));
										curReadingWifiDevice.mUiConfig = uiConfig;

										ArrayList<Param> baseParams = uiConfig.getBaseParamList();
										curReadingWifiDevice.wifiIdentifyFrame =
												new ConfigurableDeviceIdentifyFrame(baseParams, new ModbusFrame.OnCompleteListener() {
													@Override
													public void OnComplete(ModbusFrame frame, boolean isSuccess, int errorCode, int failureReason) {

													}
												}, null);
										curReadingStep = 5;
									}
								} else {
									if (mInnerWifiModelFrame.isSuccess()) {
										mWifiFrameRetryTimes = 0;
										curReadingStep = 3;
									} else {
										mWifiFrameRetryTimes++;
										if (mWifiFrameRetryTimes >= 3) {
											Log.i(TAG, "load data failed from dev:"
													+ curReadingWifiDevice.mWifiDevice.getDeviceAddress());
											curReadingWifiDevice.mWifiDevice.close();
											Log.i(TAG, "close dev:" + curReadingWifiDevice.mWifiDevice.getDeviceAddress());

											if (null != mOnWifiDiscoverChangedListener) {
												try {
													mOnWifiDiscoverChangedListener.onWifiDeviceDiscovering(mWifiScanStep,
															mWifiInnerDevices.size(), curReadingDevIndex,
															wifiResults.size(), wifiResults);
												} catch (Throwable exp) {
													Log.e(TAG, "catch exception when invoke onDeviceDiscovering method", exp);
												}
											}

											curReadingDevIndex++;
											// 整体的跳出逻辑
											if (curReadingDevIndex >= mWifiInnerDevices.size()) {
												mWifiScanStep = SCAN_STEP_FINISH;
												Log.i(TAG, "switch scan step from SCAN_STEP_READING to "
														+ "SCAN_STEP_FINISH, reason: all device load data success");
											} else {
												curReadingStep = 0;
												Thread.sleep(1000);
											}

										} else {
											curReadingStep = 1;
										}

									}
								}

							} else {
								curReadingWifiDevice.mWifiDevice.doWifiWork();
							}
						} else if (curReadingStep == 4) { // 尝试读取大机型号
							if (mWifiModelFrame.isDone()) {
								// 8. 尝试读取大设备型号
								if (mWifiModelFrame.isSuccess()
										&& mWifiModelFrame.getErrorCode() == 0) {
									String deviceModel = mWifiDeviceModelParam.getDisplayStr();

									Log.e(TAG, String.format("device model=%S", deviceModel));
									//DEVICE_MAP_CONFIG.xml
									String uiConfigFileName = defaultDeviceMap.getUIConfigFileName(deviceModel);
									if (null == uiConfigFileName) {
										//不支持的类型直接失败
										curReadingWifiDevice.mWifiDevice.close();
										Log.i(TAG, "close dev:" + curReadingWifiDevice.mWifiDevice.getDeviceAddress());
										if (null != mOnWifiDiscoverChangedListener) {
											try {
												mOnWifiDiscoverChangedListener.onWifiDeviceDiscovering(mWifiScanStep,
														mWifiInnerDevices.size(), curReadingDevIndex,
														wifiResults.size(), wifiResults);
											} catch (Throwable exp) {
												Log.e(TAG, "catch exception when invoke onDeviceDiscovering method", exp);
											}
										}

										curReadingDevIndex++;
										if (curReadingDevIndex >= mWifiInnerDevices.size()) {
											mWifiScanStep = SCAN_STEP_FINISH;
											Log.i(TAG, "switch scan step from SCAN_STEP_READING to "
													+ "SCAN_STEP_FINISH, reason: all device load data finish");
										} else {
											curReadingStep = 0;
											Thread.sleep(1000);
										}
									} else {
										UIConfig uiConfig;
										uiConfig = UIConfig.loadConfig(getAssets().open(uiConfigFileName));
										curReadingWifiDevice.mUiConfig = uiConfig;

										ArrayList<Param> baseParams = uiConfig.getBaseParamList();
										curReadingWifiDevice.wifiIdentifyFrame =
												new ConfigurableDeviceIdentifyFrame(baseParams, new ModbusFrame.OnCompleteListener() {
													@Override
													public void OnComplete(ModbusFrame frame, boolean isSuccess, int errorCode, int failureReason) {

													}
												}, null);
										curReadingStep = 5;
									}
								} else {
									//失败了纯粹多尝试几次
									if (mWifiModelFrame.isSuccess()) {
										// As in the BLE worker, a success with a non-zero error
										// code on the fallback read drops the device with no
										// retry.
										mWifiFrameRetryTimes = 3;
									} else {
										mWifiFrameRetryTimes++;
									}
									if (mWifiFrameRetryTimes >= 3) {
										Log.i(TAG, "load data failed from dev:"
												+ curReadingWifiDevice.mWifiDevice.getDeviceAddress());
										curReadingWifiDevice.mWifiDevice.close();
										Log.i(TAG, "close dev:" + curReadingWifiDevice.mWifiDevice.getDeviceAddress());

										if (null != mOnWifiDiscoverChangedListener) {
											try {
												mOnWifiDiscoverChangedListener.onWifiDeviceDiscovering(mWifiScanStep,
														mWifiInnerDevices.size(), curReadingDevIndex,
														wifiResults.size(), wifiResults);
											} catch (Throwable exp) {
												Log.e(TAG, "catch exception when invoke onDeviceDiscovering method", exp);
											}
										}

										curReadingDevIndex++;
										// 整体的跳出逻辑
										if (curReadingDevIndex >= mWifiInnerDevices.size()) {
											mWifiScanStep = SCAN_STEP_FINISH;
											Log.i(TAG, "switch scan step from SCAN_STEP_READING to "
													+ "SCAN_STEP_FINISH, reason: all device load data success");
										} else {
											curReadingStep = 0;
											Thread.sleep(1000);
										}
									} else {
										curReadingStep = 3;
									}
								}


							} else {
								curReadingWifiDevice.mWifiDevice.doWifiWork();
							}
						} else if (curReadingStep == 6) {
							//9. 开始读取sn或runstatus等，toReadFrame为configurableDeviceIdentifyFrame
							if (curReadingWifiDevice.wifiIdentifyFrame.isDone()) {
								if (curReadingWifiDevice.wifiIdentifyFrame.isSuccess()
										&& curReadingWifiDevice.wifiIdentifyFrame.getErrorCode() == 0) {
									Log.i(TAG, "load data success from dev:"
											+ curReadingWifiDevice.mWifiDevice.getDeviceAddress());

									//DeviceConfigFileName
									ArrayList<DeviceModelParam> deviceModelParams = curReadingWifiDevice.mUiConfig.getDeviceModelParams();
									String softVersion = curReadingWifiDevice.wifiIdentifyFrame.getSoftVersion();
									for (DeviceModelParam deviceModelParam : deviceModelParams) {
										// A non-numeric soft version throws; the exception is
										// logged and the device waits in sub-step 6 until the 30 s
										// timeout.
										if (deviceModelParam.versionContains(Long.parseLong(softVersion))) {
											curReadingWifiDevice.mDeviceConfigFileName = deviceModelParam.getDeviceConfigFileName();
										}
									}
									//photo
									String model = curReadingWifiDevice.wifiIdentifyFrame.getModel();
									UIConfig uiConfig = curReadingWifiDevice.mUiConfig;
									String photoName = uiConfig.getThumbMap().get(model);
									curReadingWifiDevice.mDevicePhotoResName = TextUtils.isEmpty(photoName)
											? uiConfig.getDefaultPhotoName() : photoName;

									// Unlike the BLE record, this one also stores the security
									// string and SSID; the SSID is what the retry pass matches
									// against.
									wifiResults.add(new ConfigurableWifiDeviceBasicInfo(
											curReadingWifiDevice.mWifiDevice.getDeviceAddress(),
											curReadingWifiDevice.wifiIdentifyFrame.getModel(),
											curReadingWifiDevice.wifiIdentifyFrame.getSerialNumber(),
											curReadingWifiDevice.wifiIdentifyFrame.getLocation(),  //location may be null
											curReadingWifiDevice.wifiIdentifyFrame.getRunStatus(),
											curReadingWifiDevice.mWifiDevice.getDeviceRssi(),
											curReadingWifiDevice.wifiIdentifyFrame.getSoftVersion(),
											curReadingWifiDevice.mDevicePhotoResName,
											curReadingWifiDevice.mDeviceConfigFileName,
											curReadingWifiDevice.mSecurity,
											curReadingWifiDevice.mSSID,
											curReadingWifiDevice.mUiConfig.getLabelViewParams(),
											curReadingWifiDevice.mUiConfig.getPageParams(),
											curReadingWifiDevice.mUiConfig.getBaseParamNameIdMap(),
											curReadingWifiDevice.mUiConfig.getMenuParam()));

								} else {
									Log.i(TAG, "load data failed from dev:"
											+ curReadingWifiDevice.mWifiDevice.getDeviceAddress());
								}
								// Closed on both outcomes, which leaves the joined network for the
								// next device.
								curReadingWifiDevice.mWifiDevice.close();
								Log.i(TAG, "close dev:" + curReadingWifiDevice.mWifiDevice.getDeviceAddress());

								if (null != mOnWifiDiscoverChangedListener) {
									try {
										mOnWifiDiscoverChangedListener.onWifiDeviceDiscovering(mWifiScanStep,
												mWifiInnerDevices.size(), curReadingDevIndex,
												wifiResults.size(), wifiResults);
									} catch (Throwable exp) {
										Log.e(TAG, "catch exception when invoke onDeviceDiscovering method", exp);
									}
								}

								curReadingDevIndex++;
								if (curReadingDevIndex >= mWifiInnerDevices.size()) {
									mWifiScanStep = SCAN_STEP_FINISH;
									Log.i(TAG, "switch scan step from SCAN_STEP_READING to "
											+ "SCAN_STEP_FINISH, reason: all device load data finish");
								} else {
									curReadingStep = 0;
									Thread.sleep(1000);
								}

							} else {
								curReadingWifiDevice.mWifiDevice.doWifiWork();
							}
						}

						Thread.sleep(1);

					} else if (mWifiScanStep == SCAN_STEP_FINISH) {
						wifiScanResults.clear();

						// Each retry pass drops devices whose SSID already has a result and
						// rereads the rest from index 0. For example, with A, B and C where only A
						// succeeded, the next pass reads B and C.
						if (retryTime < WIFI_DEVICE_CONNECT_RETRYTIME) {
							Log.e(TAG, String.format("wifi device retry time = %d", retryTime+1));
							retryTime++;
							//remove resultWifiList in result by SSID
							// make a new list to store already connected device
							ArrayList<WifiInnerDevice> successInnerDevices = new ArrayList<>();

							for (ConfigurableWifiDeviceBasicInfo result : wifiResults) {
								String ssid = result.getSSID();
								for (WifiInnerDevice innerDevice : mWifiInnerDevices) {
									if (ssid != null && ssid.equals(innerDevice.mSSID)) {
										successInnerDevices.add(innerDevice);
									}
									// This close runs inside the loop over results, so when no
									// result exists yet no device is closed here.
									if (innerDevice.mWifiDevice.isOpen()) {
										innerDevice.mWifiDevice.close();
									}
								}
							}
							mWifiInnerDevices.removeAll(successInnerDevices);

							// If no device remains, the step stays FINISH, and each later pass
							// only increments retryTime until it reaches 3 and completion is
							// reported.
							if (mWifiInnerDevices != null && mWifiInnerDevices.size() > 0) {
								mWifiScanStep = SCAN_STEP_READING;
								curReadingDevIndex = 0;
								curReadingStep = 0;
							}

						} else {
							//release the wifiDevice
							for (ConfigurableDeviceScanService.WifiInnerDevice innerWifiDevice : mWifiInnerDevices) {
								if (innerWifiDevice.mWifiDevice.isOpen()) {
									innerWifiDevice.mWifiDevice.close();
								}
							}


							if (null != mOnWifiDiscoverChangedListener) {
								mOnWifiDiscoverChangedListener.onWifiDeviceDiscoverCompleted(wifiResults.size(), wifiResults);
							}
							break;

						}
					}

				} catch (Exception e) {
					// Catches InterruptedException too, so an interrupt alone does not end the
					// loop; the loop ends because stopSelf has already cleared mWifiThread.
					Log.e(TAG, "wifi worker thread interrupted...", e);
				}
			}

			// Cleanup after completion or a stop: the listener is cleared, open devices are closed
			// and the device list is emptied, so nothing carries over.
			mOnWifiDiscoverChangedListener = null;
			wifiScanResults.clear();

			for (ConfigurableDeviceScanService.WifiInnerDevice wifiInnerDevice : mWifiInnerDevices) {
				if (wifiInnerDevice.mWifiDevice.isOpen()) {
					wifiInnerDevice.mWifiDevice.close();
				}
			}
			mWifiInnerDevices.clear();

			mWifiScanStep = SCAN_STEP_FINISH;
		}
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi,
									 byte[] scanRecord) {
					Log.i(TAG, "find new BluetoothDevice, address:"
							+ device.getAddress() + ", rssi:" + String.valueOf(rssi));

					synchronized (mScaningDevices) {
						boolean isExist = false;
						for (int i = 0; i < mScaningDevices.size(); i++) {
							ConfigurableDeviceScanService.InnerBluetoothDevice scanedDevice = mScaningDevices.get(i);
							if (scanedDevice.getDevice().getAddress().equalsIgnoreCase(device.getAddress())) {
								isExist = true;
							}
						}

						if (false == isExist) {
							mScaningDevices.add(new ConfigurableDeviceScanService.InnerBluetoothDevice(device, rssi));
						}
					}

				}
			};

	/**
	 * Receives LE hits on a thread other than the worker; both single and batch results go through
	 * addDevice. onScanFailed does nothing, so a failed scan simply yields no hits and the 6 s
	 * window ends empty.
	 */
	private ScanCallback m_bleScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			addDevice(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult rst : results) {
				addDevice(rst);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {

		}

		// Keeps only the first sighting of each address, compared case-insensitively, so later
		// hits for the same device do not update its RSSI; the lock is the one the worker takes
		// when it clears or copies the list.
		private void addDevice(ScanResult rst) {
			final BluetoothDevice device = rst.getDevice();
			final int rssi = rst.getRssi();

			Log.i(TAG, "find new BluetoothDevice, address:"
					+ device.getAddress() + ", rssi:" + String.valueOf(rssi));

			synchronized (mScaningDevices) {
				boolean isExist = false;
				for (int i = 0; i < mScaningDevices.size(); i++) {
					ConfigurableDeviceScanService.InnerBluetoothDevice scanedDevice = mScaningDevices.get(i);
					if (scanedDevice.getDevice().getAddress().equalsIgnoreCase(device.getAddress())) {
						isExist = true;
					}
				}

				if (false == isExist) {
					mScaningDevices.add(new ConfigurableDeviceScanService.InnerBluetoothDevice(device, rssi));
				}
			}
		}
	};

}
