/*
 * Runs one structured-data export from a connected device through an export frame and shows its
 * progress until it ends. On start the activity binds to the device view service; once connected
 * it looks up the device and calls doWork, which writes the frame on the first call and then,
 * through the handler, polls the device's last held frame once a second until doWork returns true.
 * The frame's completion listener saves the data and stores the resulting path as the frame's tag,
 * which doWork reads to tell a finished save from one still pending. mExportStep moves from init
 * to working to finish, is kept across recreation, and decides whether leaving asks for
 * confirmation first.
 */
package com.zalrinor.android.powerinsight.configurable.ui.ble;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrinor.android.powerinsight.QuestionDialogFragment;
import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.Utils;
import com.zalrinor.android.powerinsight.config.StructedDataExportFunction;
import com.zalrinor.android.powerinsight.device.ConfigurableDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.ConfigurableDeviceViewService;
import com.zalrinor.android.powerinsight.device.Device;
import com.zalrinor.android.powerinsight.device.comm.ModbusFrame;
import com.zalrinor.android.powerinsight.device.comm.StructedDataExportModbusFrame;

public class ConfigurableStructedDataExportActivity extends FragmentActivity implements QuestionDialogFragment.QuestionDialogListener {
	public final static String TAG = "com.zalrinor.android.powerinsight.ConfigurableStructedDataExportActivity";
	public static final String ARG_DEVICE_KEY = "com.zalrinor.android.powerinsight.ConfigurableStructedDataExportActivity.ARG_DEVICE_KEY";
	public static final String ARG_FUN_ID_KEY = "com.zalrinor.android.powerinsight.ConfigurableStructedDataExportActivity.ARG_FUN_ID_KEY";
	public static final String ARG_FUN_NM_RES_ID_KEY = "com.zalrinor.android.powerinsight.ConfigurableStructedDataExportActivity.ARG_FUN_NM_RES_ID_KEY";
	public static final String ARG_EXPORT_STEP = "com.zalrinor.android.powerinsight.ConfigurableStructedDataExportActivity.ARG_EXPORT_STEP";
	
	/**
	 * Delay between two doWork polls, used only while doWork returns false.
	 */
	private static final int DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS = 1000;
	
	/**
	 * Values of mExportStep; they are also written to the saved state, so their numbers must stay
	 * stable.
	 */
	private static final int EXPORT_STEP_INIT = 0;
	private static final int EXPORT_STEP_WORKING = 1;
	private static final int EXPORT_STEP_FINISH = 2;
	private TextView mTextViewModel;
	private TextView mTextViewSnOrLocation;
	private TextView mFunctionName;
	private TextView mTextViewProgressValue;
	private TextView mTextViewTip;
	private ProgressBar mProgressBar;
	private Button mButtonClose;
	
	private ConfigurableDeviceViewService mDeviceViewService;
	private ConfigurableDeviceBasicInfo mDeviceBasicInfo = null;
	private Device mDevice;	
	private String mFunctionId = null;
	private int mFunctionNameResId = 0;
	
	private int mExportStep = EXPORT_STEP_INIT;
	
	/**
	 * Runs when the frame completes; on failure or a device error it returns without setting a
	 * tag, and doWork then takes its failure branch instead.
	 */
	private ModbusFrame.OnCompleteListener mOnCompleteListener = new ModbusFrame.OnCompleteListener() {
		
		@Override
		public void OnComplete(ModbusFrame frame, boolean isSuccess, int errorCode, int failureReason) {
			if (!isSuccess || errorCode != ModbusFrame.ERROR_SUCCESS) {
				return;
			}
			
			//Save file, the saved path is kept as the frame's tag
			String savedFilePathName = Utils.saveStructedData(
					ConfigurableStructedDataExportActivity.this,
					(StructedDataExportModbusFrame) frame, 
					mDeviceBasicInfo.getModel(), mDeviceBasicInfo.getSerialNumber(), 
					mDeviceBasicInfo.getLocation());
			((StructedDataExportModbusFrame)frame).setTag(savedFilePathName);
		}
	};
	
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder is the service's local binder, so the service object is used directly.
			mDeviceViewService = ((ConfigurableDeviceViewService.LocalBinder) service).getService();

			if (mDeviceBasicInfo != null) {
				mDevice = mDeviceViewService.viewDevice(mDeviceBasicInfo);
			}
			// Also reached when the device info is null, because onStop left mDevice null; the
			// toast and finish end the page.
			if (mDevice == null) {
				Toast.makeText(ConfigurableStructedDataExportActivity.this, R.string.devicepage_no_view_device, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			// The first doWork runs at once; a poll is scheduled only if it reports unfinished.
			// When the step was restored as working, this resumes polling instead of writing a new
			// frame.
			if (!doWork()) {
		        mHandler.postDelayed(mRefreshDisplayDataRunnable, DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mDeviceViewService = null;
		}
	};
	
	private Handler mHandler;
	private final Runnable mRefreshDisplayDataRunnable = new Runnable() {
		public void run() {
			// onStop clears mDevice, so a poll that fires after the activity stopped returns
			// without rescheduling; the next service connection starts polling again.
			if (mDevice == null) return;
			
			if (!doWork()) {
		        mHandler.postDelayed(mRefreshDisplayDataRunnable, DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS);
			}
		}
	};
	
	/**
	 * Advances the export by one step and redraws the progress views; returns true when no further
	 * poll is needed, which the caller uses to stop rescheduling.
	 */
	private boolean doWork() {
		boolean workFinished;
		if (mExportStep == EXPORT_STEP_INIT) {
			// Clears any earlier held frame before the write, so the working step cannot read a
			// frame left over from an earlier export.
			mDevice.clearLastHoldExecuteFrame();
			// The function id must name a structured-data export function; any other function type
			// makes this cast throw ClassCastException.
			StructedDataExportFunction function = (StructedDataExportFunction) mDevice.getConfig().getFunction(mFunctionId);
			StructedDataExportModbusFrame frame = new StructedDataExportModbusFrame(function, mDevice.getConfig(), mOnCompleteListener, null);
			mDevice.writeFrame(frame);
			
			int percent = frame.getProgressPercent();
			
			mTextViewProgressValue.setText(percent + "%");
			mProgressBar.setProgress(percent);
			mTextViewTip.setText(R.string.structeddataexportpage_loaddata);
			mButtonClose.setText(R.string.structeddataexportpage_cancel);
			// Returning false here makes the caller schedule the first poll one period later.
			mExportStep = EXPORT_STEP_WORKING;
			
			workFinished = false;
		} else if (mExportStep == EXPORT_STEP_WORKING) {
			//Query last frame
			StructedDataExportModbusFrame frame = (StructedDataExportModbusFrame) mDevice.getLastHoldExecuteFrame();
			// No held frame, for example after it was cleared, ends the export as failed with an
			// empty percent text.
			if (frame == null) {
				//Show faild or stop, turn into EXPORT_STEP_FINISH
				mTextViewProgressValue.setText("");
				mTextViewTip.setText(R.string.structeddataexportpage_faild_2);
				mButtonClose.setText(R.string.structeddataexportpage_close);
				mExportStep = EXPORT_STEP_FINISH;
				
				workFinished = true;
			} else {
				// Done, successful and tagged ends the export; done and successful but untagged
				// keeps polling while the file is saved; done with a failure or error ends it with
				// a reason; not done keeps polling.
				if (frame.isDone()) {
					if (frame.isSuccess() && frame.getErrorCode() == ModbusFrame.ERROR_SUCCESS) {
						if (frame.getHasTag()) {
							//Completly succed, show percent and set step to EXPORT_STEP_FINISH
							int percent = frame.getProgressPercent();
							mTextViewProgressValue.setText(percent + "%");
							mProgressBar.setProgress(percent);
							if (frame.getTag() == null) {
								mTextViewTip.setText(R.string.structeddataexportpage_faild_3);
							} else {
								mTextViewTip.setText(getResources().getString(R.string.structeddataexportpage_succeed, (String)frame.getTag()));
							}
							mButtonClose.setText(R.string.structeddataexportpage_close);
							mExportStep = EXPORT_STEP_FINISH;
							
							workFinished = true;
						} else {
							//Not saved to file yet, still waiting
							
							int percent = frame.getProgressPercent();
							mTextViewProgressValue.setText(percent + "%");
							mProgressBar.setProgress(percent);
							mTextViewTip.setText(R.string.structeddataexportpage_loaddata);
							mButtonClose.setText(R.string.structeddataexportpage_cancel);
							
							workFinished = false;
						}
					} else {
						//Show percent and faild reason
						int percent = frame.getProgressPercent();
						
						mTextViewProgressValue.setText(percent + "%");
						mProgressBar.setProgress(percent);
						int reason;
						// A frame that completed but carries a device error shows the error code,
						// for example isSuccess true with error code 2 shows "2"; otherwise the
						// transport failure reason is shown.
						if (frame.isSuccess()) {
							//error
							reason = frame.getErrorCode();
						} else {
							//faild
							reason = frame.getFailureReason();
						}
						mTextViewTip.setText(String.format(getResources().getString(R.string.structeddataexportpage_faild),String.valueOf(reason)));
						mButtonClose.setText(R.string.structeddataexportpage_close);
						mExportStep = EXPORT_STEP_FINISH;
						
						workFinished = true;
					}
				} else {
					//Not finished, get percent, show percent
					int percent = frame.getProgressPercent();
					
					mTextViewProgressValue.setText(percent + "%");
					mProgressBar.setProgress(percent);
					mTextViewTip.setText(R.string.structeddataexportpage_loaddata);
					mButtonClose.setText(R.string.structeddataexportpage_cancel);
					
					workFinished = false;
				}
			}
		} else {
			//mExportStep == EXPORT_STEP_FINISH
			//Query last frame
			StructedDataExportModbusFrame frame = (StructedDataExportModbusFrame) mDevice.getLastHoldExecuteFrame();
			if (frame == null) {
				//Show faild or stop
				mTextViewProgressValue.setText("");
				mTextViewTip.setText(R.string.structeddataexportpage_faild_2);
				mButtonClose.setText(R.string.structeddataexportpage_close);
			} else {
				// Unlike the working step there is no tag-presence check, so a missing tag reads
				// as null and is shown as faild_3.
				if (frame.isSuccess() && frame.getErrorCode() == ModbusFrame.ERROR_SUCCESS) {
					//Completely succed, show percent
					int percent = frame.getProgressPercent();
					mTextViewProgressValue.setText(percent + "%");
					mProgressBar.setProgress(percent);
					if (frame.getTag() == null) {
						mTextViewTip.setText(R.string.structeddataexportpage_faild_3);
					} else {
						mTextViewTip.setText(getResources().getString(R.string.structeddataexportpage_succeed, (String)frame.getTag()));
					}
					mButtonClose.setText(R.string.structeddataexportpage_close);
				} else {
					//Show percent and faild reason
					int percent = frame.getProgressPercent();
					mTextViewProgressValue.setText(percent + "%");
					mProgressBar.setProgress(percent);
					int reason;
					if (frame.isSuccess()) {
						//error
						reason = frame.getErrorCode();
					} else {
						//faild
						reason = frame.getFailureReason();
					}
					mTextViewTip.setText(String.format(getResources().getString(R.string.structeddataexportpage_faild),String.valueOf(reason)));
					mButtonClose.setText(R.string.structeddataexportpage_close);
				}
			}
			
			workFinished = true;
		}
		
		return workFinished;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_structed_data_export);
		getActionBar().hide();
		
		mTextViewModel = (TextView) findViewById(R.id.activity_structed_data_export_textview_model);
		mTextViewSnOrLocation = (TextView) findViewById(R.id.activity_structed_data_export_textview_sn_or_location);
		mFunctionName = (TextView) findViewById(R.id.activity_structed_data_export_textview_name);
		mTextViewProgressValue = (TextView) findViewById(R.id.activity_structed_data_export_textview_progress);
		mTextViewTip = (TextView) findViewById(R.id.activity_structed_data_export_textview_tip);
		mProgressBar = (ProgressBar) findViewById(R.id.activity_structed_data_export_progressbar);
		mButtonClose = (Button) findViewById(R.id.activity_structed_data_export_button_close);
		
		// Restoring the step keeps a recreated activity from writing a second export frame.
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			mDeviceBasicInfo = savedInstanceState.getParcelable(ARG_DEVICE_KEY);
			mFunctionId = savedInstanceState.getString(ARG_FUN_ID_KEY);
			mFunctionNameResId = savedInstanceState.getInt(ARG_FUN_NM_RES_ID_KEY);
			mExportStep = savedInstanceState.getInt(ARG_EXPORT_STEP);
		} else {
			// Initialize members from the intent for a new instance
			final Intent intent = getIntent();
			mDeviceBasicInfo = intent.getParcelableExtra(ARG_DEVICE_KEY);
			mFunctionId = intent.getStringExtra(ARG_FUN_ID_KEY);
			mFunctionNameResId = intent.getIntExtra(ARG_FUN_NM_RES_ID_KEY, 0);
			mExportStep = EXPORT_STEP_INIT;
		}
		
		// Device info must come from the intent or the saved state; the views below dereference it
		// without a null check.
		mTextViewModel.setText(mDeviceBasicInfo.getModel());
		String location = mDeviceBasicInfo.getLocation(); 
		// Shows the location when it is set, otherwise the serial number.
		if (location == null || location.isEmpty()) {
			mTextViewSnOrLocation.setText(mDeviceBasicInfo.getSerialNumber());
		} else {
			mTextViewSnOrLocation.setText(location);
		}
		mFunctionName.setText(mFunctionNameResId);
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Before the export finishes, leaving needs confirmation; a positive answer
				// reaches backUp through onDialogPositiveClick.
				if (mExportStep != EXPORT_STEP_FINISH) {
					//Show question dialog
					QuestionDialogFragment newFragment = QuestionDialogFragment.newInstance(
							getResources().getString(R.string.structeddataexportpage_question), "abc");
					newFragment.show(getSupportFragmentManager(), "QuestionDialogFragment");
				} else {
					//Leave this page
					backUp();
				}
			}
		});
		
		// Matches the 0 to 100 range of getProgressPercent as shown in the percent text.
		mProgressBar.setMax(100);
		
		mHandler = new Handler();
	}
	
	/**
	 * Cancels a frame that is still running and clears the held frame so a later export starts
	 * fresh; with no device, after onStop, it only finishes.
	 */
	private void backUp() {
		//try to stop frame
		if (mDevice != null) {
			StructedDataExportModbusFrame frame = (StructedDataExportModbusFrame) mDevice.getLastHoldExecuteFrame();
			if (frame != null) {
				if (!frame.isDone()) {
					frame.cancel();
				}
				mDevice.clearLastHoldExecuteFrame();
			}
		}
		
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.structed_data_export, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Device info, function id and name resource are written only when set, so on restore a
	 * missing name resource reads as 0; the step is always written.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    if (mDeviceBasicInfo != null) {
	    	outState.putParcelable(ARG_DEVICE_KEY, mDeviceBasicInfo);
	    }
	    if (mFunctionId != null) {
	    	outState.putString(ARG_FUN_ID_KEY, mFunctionId);
	    }
	    if (mFunctionNameResId != 0) {
	    	outState.putInt(ARG_FUN_NM_RES_ID_KEY, mFunctionNameResId);
	    }
	    outState.putInt(ARG_EXPORT_STEP, mExportStep);
	}
	
	/**
	 * Binding here and unbinding in onStop means every start reconnects and runs doWork again from
	 * the kept step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent gattServiceIntent = new Intent(this, ConfigurableDeviceViewService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
			super.onStop();
		// Releases the viewed device by address before unbinding; clearing mDevice is what stops a
		// pending poll.
		if (mDeviceViewService != null && mDeviceBasicInfo != null) {
			mDeviceViewService.unviewDevice(mDeviceBasicInfo.getDeviceAddress());
		}
		mDevice = null;
		unbindService(mServiceConnection);
		mDeviceViewService = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The back key follows the same rule as the close button and is always consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mExportStep != EXPORT_STEP_FINISH) {
				//Show question dialog
				QuestionDialogFragment newFragment = QuestionDialogFragment.newInstance(
						getResources().getString(R.string.structeddataexportpage_question), "abc");
				newFragment.show(getSupportFragmentManager(), "QuestionDialogFragment");
			} else {
				//Leave this page
				backUp();
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onDialogPositiveClick(QuestionDialogFragment dialog) {
		// Leave this page
		backUp();
	}

	/**
	 * Dismissing the question leaves the export and its polling running.
	 */
	@Override
	public void onDialogNegativeClick(QuestionDialogFragment dialog) {
		// Don't quit, continue extract data
	}

}
