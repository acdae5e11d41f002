/*
 * A bound Android service lets at most one Bluetooth device be viewed at a time, and a background
 * worker thread connects to and drives that device. Callers bind to it, get the service through
 * LocalBinder and call viewDevice and unviewDevice, which change a shared view count, last-change
 * time and viewing flag under mInnerLock. The worker loop reads the same state under the same
 * lock: it connects or calls doWork while viewing is on, turns viewing off once the count has
 * stayed at zero or below for the timeout, and on a later pass closes and forgets the device. The
 * user permission from a start intent is passed to the config loader when a new device is opened.
 */
package com.zalrinor.android.powerinsight.device;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.zalrinor.android.powerinsight.config.Config;
import com.zalrinor.android.powerinsight.util.PublicClass;

public class ConfigurableDeviceViewService extends Service {

	// 自动关闭设备的闲置等待毫秒数
	private static final long AUTO_CLOSE_DEVICE_TIMEOUT_MILLS = 2000L;
	// 日志标记
	private static final String TAG = "com.zalrinor.android.powerinsight.device.ConfigurableDeviceViewService";

	
	// 权限（Service内部成员）
	private int mUserPermission = PublicClass.USER_PERMISSION_DEFAULT;
	/**
	 * Intent extra key read in onStartCommand; only a start request, not binding, sets the
	 * permission, so it must arrive before viewDevice to take effect.
	 */
	public final static String EXTRA_USER_PERMISSION = "com.zalrinor.android.powerinsight.device.ConfigurableDeviceViewService.USER_PERMISSION";

	

	
	
	/*******************************************************************************************************
	 ********************************* 以下普通成员************************************************************
	 *******************************************************************************************************/
	
	// Binder代理对象
	private final IBinder mBinder = new LocalBinder();

	// 工作线程
	private WorkerThread mWorkerThread;

	// 内部锁对象（Service内部成员），需要与工作线程同步的内容请加此锁
	private Object mInnerLock = new Object();

	// 蓝牙适配器（Service内部成员）
	private BluetoothAdapter mBluetoothAdapter;

	// 当前正在查看的设备（Service内部成员）
	private Device mCurViewDevice;

	// 当前正处于查看模式(WorkMode)的设备，其被查看的次数(ViewCount)
	private int mCurViewDeviceViewCount;

	// 当前正处于查看模式(WorkMode)的设备，其被查看或取消查看的最后时间(LastViewOrUnviewTimeMills)
	private long mCurDeviceLastViewOrUnviewTimeMills;

	// 是否处于观察模式（true–观察模式）
	private boolean mIsViewing;
	

	/**
	 * 接口实现类，用于使启动该Service的Activity与该Service产生联系。
	 *
	 */
	public class LocalBinder extends Binder {

		/**
		 * The binder hands back the service object itself, so the caller calls its methods
		 * directly in the same process.
		 */
		public ConfigurableDeviceViewService getService() {
			return ConfigurableDeviceViewService.this;
		}

	}
	
	/**
	 * 数据刷新监听器接口，用于在获得新当前设备的数据后，刷新UI界面
	 */
	public interface OnRefreshDataListener{
		public void onRefreshData();
	}


	
	

	/*******************************************************************************************************
	 ********************************* 以下自动实现的成员************************************************************
	 *******************************************************************************************************/

	
	/**
	 * 当Activity与该Service绑定时执行该方法，此处将返回代理接口实现LocalBinder。
	 * 
	 * @param intent
	 * @return
	 */
	@Override
	public IBinder onBind(Intent intent) {

		Log.i(TAG, "onBind");

		return mBinder;

	}

	/**
	 * 当该Serivce被创建时执行该方法，此处获得蓝牙适配器并启动工作线程。
	 */
	@Override
	public void onCreate() {

		// 取得蓝牙适配器
		mBluetoothAdapter = null;
		// The adapter is later used only to turn an address string into a remote device in
		// viewDevice.
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// 初始化内部成员
		mCurViewDevice = null;
		mCurViewDeviceViewCount = 0;
		mCurDeviceLastViewOrUnviewTimeMills = 0;
		mIsViewing = false;

		// 启动工作线程
		mWorkerThread = new WorkerThread();
		// The worker starts at creation and spins in its idle branch (100 ms sleeps) until a
		// device is viewed.
		mWorkerThread.start();

		Log.i(TAG, "onCreate");

	}

	/**
	 * 当该Serivce被销毁时执行该方法，此处关闭当前设备并停止工作线程。
	 */
	@Override
	public void onDestroy() {

		// 关闭当前设备
		synchronized (mInnerLock) {
			// Turning the flag off under the lock keeps the worker, on any pass it still makes,
			// from reconnecting the device closed here.
			mIsViewing = false;
			if (mCurViewDevice != null) {
				mCurViewDevice.close();
			}
		}

		// 停止工作线程
		if (mWorkerThread != null) {
			// Interrupting wakes the worker from its sleep, and the worker also closes the device
			// again before it exits.
			mWorkerThread.stopSelf();
		}

		Log.i(TAG, "onDestory");
	}

	/**
	 * 当Activity与该Service解绑时执行该方法。
	 * 
	 * @param intent
	 * @return
	 */
	@Override
	public boolean onUnbind(Intent intent) {

		Log.i(TAG, "onUnbind");

		return super.onUnbind(intent);
	}
	
	/**
	 * 当startService被调用时，方法将立即被执行，读取USER权限。
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i(TAG, "onStartCommand");
		// With START_REDELIVER_INTENT, the system can start the service again with the same intent
		// after the process is killed, which restores the permission; a null intent keeps the
		// current value.
		if (intent != null) {
			// 获得user权限
			mUserPermission = intent.getIntExtra(EXTRA_USER_PERMISSION, PublicClass.USER_PERMISSION_DEFAULT);

		}
		return START_REDELIVER_INTENT;
	}


	/**
	 * 连接一个设备并开启观察模式，如果设备已经处于连接且观察状态，则直接返回已开启的设备。
	 * 
	 * @param devBasicInfo
	 *            设备基本信息
	 * @return 开启的设备
	 */
	public Device viewDevice(ConfigurableDeviceBasicInfo devBasicInfo) {
		
		//获得设备
		Device dev = viewDevice(devBasicInfo.getDeviceAddress(), devBasicInfo.getModel(), devBasicInfo.getSoftVersion(),
				devBasicInfo.getDeviceConfigFileName());
		
		//设置信号强度
		if (dev!=null){
			// The rssi is copied onto the device only when the view request succeeded.
			dev.setRssi(devBasicInfo.getRemoteRssi());
		}
		
		//返回设备
		return dev;
	}


	
	/**
	 * 连接一个设备并开启观察模式，如果设备已经处于连接且观察状态，则直接返回已开启的设备。
	 * 
	 * @param devAddr
	 *            设备地址
	 * @return 开启的设备
	 */
	private Device viewDevice(String devAddr, String model, String softVersion, String deviceConfigFileName) {

		// 日志显示
		Log.i(TAG, "request veiw device:" + devAddr);

		// 线程加锁
		synchronized (mInnerLock) {

			// 存储当前正在被查看的设备
			Device tempDevice = mCurViewDevice;

			// 如果已经有正在被查看得设备，则直接返回该设备
			if (tempDevice != null) {
				// Addresses are compared without case, so "aa:bb:..." and "AA:BB:..." name the
				// same device.
				if (tempDevice.getBluetoothDevice().getAddress().equalsIgnoreCase(devAddr)) {
					mIsViewing = true;
					mCurViewDeviceViewCount++;
					// Reusing the device also revives it if the worker had already switched
					// viewing off but not yet cleared it, e.g. a count of 0 becomes 1 and viewing
					// is back on.
					mCurDeviceLastViewOrUnviewTimeMills = SystemClock.elapsedRealtime();
					Log.i(TAG, "veiw device success, use current view device, address:" + devAddr + ", viewCount:"
							+ String.valueOf(mCurViewDeviceViewCount));
					return tempDevice;
				} else {
					Log.i(TAG, "veiw device failed, current view device:"
							+ tempDevice.getBluetoothDevice().getAddress() + " is not equal to request view device:"
							+ devAddr);
					// Another device still holds the single slot, so the request is refused; the
					// slot frees only after that device's count drops to zero or below, the
					// timeout passes and the worker clears it.
					return null;
				}
			}

			// 如果还没有正在被查看的设备,则读取配置文件建立Config实例
			else {
				Config config = null;
				try {
					// If the asset cannot be opened or parsed the error is only logged, and the
					// Device below is built with a null config.
					config = Config.loadConfig(getAssets().open(deviceConfigFileName), mUserPermission);
				} catch (Throwable ex) {
					Log.e(TAG, "load config:" + deviceConfigFileName, ex);
				}
				

				// new一个设备
				tempDevice = new Device(mBluetoothAdapter.getRemoteDevice(devAddr), config);
				
				// 开启观察模式
				mIsViewing = true;
				
				// 记录当前正在被查看的设备、当前被查看的设备被查看的次数（已经从0增加到1）
				mCurViewDevice = tempDevice;
				// The first view starts the count at 1 and stamps the time that the worker's idle
				// timeout is measured from.
				mCurViewDeviceViewCount = 1;
				mCurDeviceLastViewOrUnviewTimeMills = SystemClock.elapsedRealtime();

				
				// 返回开启的设备
				Log.i(TAG, "veiw device success, use new device, address:" + devAddr + ", viewCount:"
						+ String.valueOf(mCurViewDeviceViewCount));
				return mCurViewDevice;

			}

		}
	}

	/**
	 * 取消查看指定设备，减少其被查看的次数。
	 * 
	 * @param devAddr
	 *            设备地址
	 */
	public void unviewDevice(String devAddr) {
		// 日志显示
		Log.i(TAG, "request unveiw device, address:" + devAddr);

		// 线程加锁
		synchronized (mInnerLock) {

			// 存储当前正在被查看的设备
			Device tempDevice = mCurViewDevice;

			// 仅当前设备不为null且等于要取消查看的设备才进行操作
			if (tempDevice != null) {
				// Only the device now in the slot can be unviewed; any other address is logged and
				// ignored.
				if (tempDevice.getBluetoothDevice().getAddress().equalsIgnoreCase(devAddr)) {

					// 直接改变查看次数
					mCurDeviceLastViewOrUnviewTimeMills = SystemClock.elapsedRealtime();
					// Nothing stops the count going below zero, and the worker treats any value of
					// zero or less as no viewers.
					mCurViewDeviceViewCount--;

					Log.i(TAG, "unveiw device success, current view device address:" + devAddr + ", viewCount:"
							+ String.valueOf(mCurViewDeviceViewCount));

				} else {
					Log.i(TAG, "unveiw device failed, current unview device:"
							+ mCurViewDevice.getBluetoothDevice().getAddress() + " is not equal to request view device:"
							+ devAddr);
				}
			} else {
				Log.i(TAG, "unveiw device failed, current view device is null, address:" + devAddr);
			}

		}
	}

	/*******************************************************************************************************
	 ********************************* 以下内部类************************************************************
	 *******************************************************************************************************/

	/**
	 * 工作线程，该线程是设备交互工作的主线程。
	 * 
	 *
	 */
	private class WorkerThread extends Thread {

		/**
		 * The worker keeps running only while this field still points to itself; stopSelf clears
		 * it, and the field is volatile so the worker thread sees the new value.
		 */
		private volatile Thread mMySelf = this;

		public void stopSelf() {
			Thread stop = mMySelf;
			mMySelf = null;
			if (stop != null) {
				try {
					stop.interrupt();
				} catch (Throwable ex) {
				}
			}
		}

		@Override
		public void run() {

			// 输出日志
			Log.i(TAG, "worker thread is started, thread id:" + String.valueOf(Thread.currentThread().getId()));

			// 取得本线程实例
			Thread mySelf = Thread.currentThread();


			// Checked once per pass, so after stopSelf the loop ends at the next pass if the
			// interrupt has not already broken the sleep.
			while (mySelf == mMySelf) {
				try {

					// 本次循环结束后的等待毫秒数，小于0则不等待
					long thisTimeWaitMills = -1L;

					// 尝试锁定内部锁，执行相关操作
					synchronized (mInnerLock) {

						// Viewing off: an open device is closed, the slot is emptied so viewDevice
						// can open a new device, and the loop idles for 100 ms.
						if (!mIsViewing) {
							if ((mCurViewDevice != null) && (mCurViewDevice.isOpen())) {
								mCurViewDevice.close(); // 关闭设备
							}
							mCurViewDevice = null;
							thisTimeWaitMills = 100L;
						} else {

							// 如果查看次数不大于0、闲置时间超过AUTO_CLOSE_DEVICE_TIMEOUT_MILLS且设备未保持执行中的帧，则退出观察模式
							if (0 >= mCurViewDeviceViewCount) {
								// Example: the count reached 0 at elapsed time 10000; at 11999 the
								// gap is 1999 and viewing stays on, and at 12000 the gap equals
								// 2000 and viewing may stop.
								if (SystemClock.elapsedRealtime() - mCurDeviceLastViewOrUnviewTimeMills >= AUTO_CLOSE_DEVICE_TIMEOUT_MILLS) {
									// While the device reports it holds an executing frame,
									// viewing stays on past the timeout.
									if (!mCurViewDevice.isHoldExecutingFrame()) {
										Log.i(TAG, "workmode is WORK_MODE_VIEW, auto close device because of timeout, device address:"
												+ mCurViewDevice.getBluetoothDevice().getAddress());
										// Only the flag changes here; the device is still worked
										// below, and the next pass closes it and clears the slot.
										mIsViewing = false;
									}
								}
							}
							// 设备未打开则连接设备，否则与设备交互
							if (!mCurViewDevice.isOpen()) {
								Log.i(TAG, "workmode is WORK_MODE_VIEW, connect device, device address:"
										+ mCurViewDevice.getBluetoothDevice().getAddress());
								// When isOpen returns false, connect is called again on every 1 ms
								// pass until isOpen returns true.
								mCurViewDevice.connect(ConfigurableDeviceViewService.this);
							} else {
								mCurViewDevice.doWork();
							}

							// A 1 ms pause between passes briefly releases the lock so viewDevice
							// and unviewDevice can get it.
							thisTimeWaitMills = 1L;
						}

					}

					// 根据执行结果确定是否等待
					if (thisTimeWaitMills >= 0L)
						Thread.sleep(thisTimeWaitMills);

				}
				// 线程被中断时，跳出循环
				catch (InterruptedException iex) {
					Log.i(TAG, "worker thread catch InterruptedException, begin stop thread.", iex);
					// An interrupt is the stop signal and leaves the loop at once.
					break;
				}
				// 捕获其它异常时仅记录，不跳出或终止
				catch (Throwable ex) {
					// Any other error is logged and the loop goes on, so one failing pass does not
					// stop the worker.
					Log.e(TAG, "worker thread catch unexpected Throwable.", ex);
				}
			}

			// 线程停止前关闭设备
			if (mCurViewDevice != null) {
				// Runs after the loop, outside mInnerLock, so the device is closed whether the
				// loop ended by interrupt or by the field check.
				mCurViewDevice.close();
				mCurViewDevice = null;
			}

			// 清空蓝牙适配器
			mBluetoothAdapter = null;

			// 日志记录
			Log.i(TAG, "work thread is stoped.");
		}

	}

}
