/*
 * Runs a structured-data export on a Wi-Fi device and shows its progress until it succeeds, fails
 * or is cancelled. onStart binds to ConfigurableWifiDeviceViewService, and onServiceConnected gets
 * the device from it. The export then moves through mExportStep, from INIT to WORKING to FINISH.
 * doWork writes one StructedDataExportModbusFrame on INIT, then is polled once a second through
 * mHandler until it returns true. The completion listener saves the data to a file and stores the
 * saved path as the frame's tag, which doWork reads to pick the success message. mExportStep is
 * saved with the instance state, so a recreated activity does not write a second frame.
 */
package com.zalrinor.android.powerinsight.configurable.ui.wifi;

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
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceViewService;
import com.zalrinor.android.powerinsight.device.WifiDevice;
import com.zalrinor.android.powerinsight.device.comm.ModbusFrame;
import com.zalrinor.android.powerinsight.device.comm.StructedDataExportModbusFrame;

public class ConfigurableWifiStructedDataExportActivity extends
		FragmentActivity implements QuestionDialogFragment.QuestionDialogListener {

	public static final String TAG = "com.zalrinor.android.powerinsight.ConfigurableWifiStructedDataExportActivity";

	public static final String ARG_DEVICE_KEY = "com.zalrinor.android.powerinsight.ConfigurableWifiStructedDataExportActivity.ARG_DEVICE_KEY";
	public static final String ARG_FUN_ID_KEY = "com.zalrinor.android.powerinsight.ConfigurableWifiStructedDataExportActivity.ARG_FUN_ID_KEY";
	public static final String ARG_FUN_NM_RES_ID_KEY = "com.zalrinor.android.powerinsight.ConfigurableWifiStructedDataExportActivity.ARG_FUN_NM_RES_ID_KEY";
	/**
	 * Only used as a saved-instance-state key, never read from the launching intent.
	 */
	public static final String ARG_EXPORT_STEP = "com.zalrinor.android.powerinsight.ConfigurableWifiStructedDataExportActivity.ARG_EXPORT_STEP";
	
	/**
	 * doWork only moves the step forward: INIT to WORKING, WORKING to FINISH, and FINISH stays
	 * put.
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
	
	/**
	 * Delay in milliseconds between doWork polls while it returns false.
	 */
	private static final int DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS = 1000;
	
	private Handler mHandler;
	
	private ConfigurableWifiDeviceBasicInfo mDeviceBasicInfo = null;
	private String mFunctionId = null;
	private int mFunctionNameResId = 0;
	private int mExportStep = EXPORT_STEP_INIT;
	
	/**
	 * Called when the frame completes. Only a successful frame with ERROR_SUCCESS is saved, and
	 * the returned path (possibly null) becomes the frame tag. doWork keeps polling a successful
	 * frame until a tag is present, so the path is shown only after saving has run.
	 */
	private ModbusFrame.OnCompleteListener mOnCompleteListener = new ModbusFrame.OnCompleteListener() {

		@Override
		public void OnComplete(ModbusFrame frame, boolean isSuccess, int errorCode,
				int failureReason) {
			if(isSuccess && errorCode == ModbusFrame.ERROR_SUCCESS)
			{
				String savedFilePathName = Utils.saveStructedData(ConfigurableWifiStructedDataExportActivity.this, 
						(StructedDataExportModbusFrame)frame, 
						mDeviceBasicInfo.getModel(), 
						mDeviceBasicInfo.getSerialNumber(),
						mDeviceBasicInfo.getLocation());
				((StructedDataExportModbusFrame)frame).setTag(savedFilePathName);
			}
		}
		
	};
	
	private ConfigurableWifiDeviceViewService mDeviceViewService;
	private WifiDevice mDevice;
	
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mDeviceViewService = ((ConfigurableWifiDeviceViewService.LocalBinder) service).getService();
			
			if(mDeviceBasicInfo != null)
			{
				mDevice = mDeviceViewService.viewDevice(mDeviceBasicInfo);
			}
						
			// mDevice is null here if the service has no such device or mDeviceBasicInfo is
			// missing; the screen then closes with a toast.
			if(mDevice == null)
			{
				Toast.makeText(ConfigurableWifiStructedDataExportActivity.this, R.string.devicepage_no_view_device, Toast.LENGTH_SHORT).show();
				
				finish();
			}
			else
			{
				// Runs one doWork step at once and starts polling only if the export is not over
				// yet.
				if(!doWork())
				{
					mHandler.postDelayed(mRefreshDisplayDataRunnable, DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS);
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mDeviceViewService = null;
		}
	};
	
	/**
	 * Re-posts itself only while doWork returns false, so the chain ends once FINISH is reached.
	 * onStop sets mDevice to null, so a run already posted then does nothing and does not re-post.
	 * Polling starts again on the next service connection.
	 */
	private final Runnable mRefreshDisplayDataRunnable = new Runnable()
	{
		@Override
		public void run() {
			if(mDevice != null)
			{
				if(!doWork())
				{
					mHandler.postDelayed(mRefreshDisplayDataRunnable, DISPLAY_DATA_NORMAL_REFRESH_PERIOD_MILLS);
				}
			}
		}
	};
	
	private boolean doWork()
	{
		// Clears the device's held frame first, so the WORKING branch reads back the frame written
		// here and not an earlier one. Returning false keeps the poll going.
		if(mExportStep == EXPORT_STEP_INIT)
		{
			mDevice.clearLastHoldExecuteFrame();
			
			// The function is looked up by mFunctionId in the device config and cast, so the id
			// must name a StructedDataExportFunction.
			StructedDataExportFunction Fun = (StructedDataExportFunction)mDevice.getConfig().getFunction(mFunctionId);
			
			StructedDataExportModbusFrame frame = new StructedDataExportModbusFrame(Fun, mDevice.getConfig(), mOnCompleteListener, null);
			
			mDevice.writeFrame(frame);
			
			int progressValue = frame.getProgressPercent();
			mTextViewProgressValue.setText(String.valueOf(progressValue) + "%");
			mProgressBar.setProgress(progressValue);
			
			mTextViewTip.setText(R.string.structeddataexportpage_loaddata);
			mButtonClose.setText(R.string.structeddataexportpage_cancel);
			
			mExportStep = EXPORT_STEP_WORKING;
			
			return false;
		}
		else if(mExportStep == EXPORT_STEP_WORKING)
		{
			// A null frame means the device no longer holds the export frame (for example, after
			// backUp cleared it), so the export is reported as failed.
			StructedDataExportModbusFrame frame = (StructedDataExportModbusFrame)mDevice.getLastHoldExecuteFrame();
			
			if(frame == null)
			{
				mTextViewProgressValue.setText("");
				mTextViewTip.setText(R.string.structeddataexportpage_faild_2);
				mButtonClose.setText(R.string.structeddataexportpage_close);
				
				mExportStep = EXPORT_STEP_FINISH;
				
				return true;
			}
			else
			{
				if(frame.isDone())
				{
					if(frame.isSuccess() && frame.getErrorCode() == ModbusFrame.ERROR_SUCCESS)
					{
						// Done and successful, but the listener has not yet stored the saved path,
						// so this step keeps polling.
						if(!frame.getHasTag())
						{
							int progressValue = frame.getProgressPercent();
							mTextViewProgressValue.setText(String.valueOf(progressValue) + "%");
							mProgressBar.setProgress(progressValue);
							
							mTextViewTip.setText(R.string.structeddataexportpage_loaddata);
							mButtonClose.setText(R.string.structeddataexportpage_cancel);
							
							return false;
						}
						else
						{
							int progressValue = frame.getProgressPercent();
							mTextViewProgressValue.setText(String.valueOf(progressValue) + "%");
							mProgressBar.setProgress(progressValue);
							
							// A null tag means Utils.saveStructedData returned no path, so the
							// data came in but was not saved.
							if(frame.getTag() == null)
							{
								mTextViewTip.setText(R.string.structeddataexportpage_faild_3);
							}
							else
							{
								mTextViewTip.setText(String.format(getResources().getString(R.string.structeddataexportpage_succeed), (String)(frame.getTag())));
							}
							mButtonClose.setText(R.string.structeddataexportpage_close);
							
							mExportStep = EXPORT_STEP_FINISH;
							
							return true;
						}
					}
					else
					{
						int progressValue = frame.getProgressPercent();
						mTextViewProgressValue.setText(String.valueOf(progressValue) + "%");
						mProgressBar.setProgress(progressValue);
						
						// Picks the error code when the exchange succeeded but the device returned
						// an error, and the failure reason otherwise. For example, isSuccess true
						// with errorCode 3 shows "3" in the message.
						mTextViewTip.setText(String.format(getResources().getString(R.string.structeddataexportpage_faild), 
								frame.isSuccess()?String.valueOf(frame.getErrorCode()):String.valueOf(frame.getFailureReason())));
						mButtonClose.setText(R.string.structeddataexportpage_close);
						
						mExportStep = EXPORT_STEP_FINISH;
						
						return true;
					}
				}
				else
				{
					int progressValue = frame.getProgressPercent();
					mTextViewProgressValue.setText(String.valueOf(progressValue) + "%");
					mProgressBar.setProgress(progressValue);
					
					mTextViewTip.setText(R.string.structeddataexportpage_loaddata);
					mButtonClose.setText(R.string.structeddataexportpage_cancel);
					
					return false;
				}
			}
		}
		else
		{
			// FINISH branch: it only redraws the final result, for example after recreation or a
			// service reconnect. It always returns true, so polling never restarts.
			StructedDataExportModbusFrame frame = (StructedDataExportModbusFrame)mDevice.getLastHoldExecuteFrame();
			
			if(frame == null)
			{
				mTextViewProgressValue.setText("");
				mTextViewTip.setText(R.string.structeddataexportpage_faild_2);
				mButtonClose.setText(R.string.structeddataexportpage_close);
			}
			else
			{
				if(frame.isSuccess() && frame.getErrorCode() == ModbusFrame.ERROR_SUCCESS)
				{
					int progressValue = frame.getProgressPercent();
					mTextViewProgressValue.setText(String.valueOf(progressValue) + "%");
					mProgressBar.setProgress(progressValue);
					
					if(frame.getTag() == null)
					{
						mTextViewTip.setText(R.string.structeddataexportpage_faild_3);
					}
					else
					{
						mTextViewTip.setText(String.format(getResources().getString(R.string.structeddataexportpage_succeed), (String)(frame.getTag())));
					}
					mButtonClose.setText(R.string.structeddataexportpage_close);
				}
				else
				{
					int progressValue = frame.getProgressPercent();
					mTextViewProgressValue.setText(String.valueOf(progressValue) + "%");
					mProgressBar.setProgress(progressValue);
					
					mTextViewTip.setText(String.format(getResources().getString(R.string.structeddataexportpage_faild), 
							frame.isSuccess()?String.valueOf(frame.getErrorCode()):String.valueOf(frame.getFailureReason())));
					mButtonClose.setText(R.string.structeddataexportpage_close);
				}
			}
			
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_structed_data_export);
		
		getActionBar().hide();
		
		mTextViewModel = (TextView)findViewById(R.id.activity_structed_data_export_textview_model);
		mTextViewSnOrLocation = (TextView)findViewById(R.id.activity_structed_data_export_textview_sn_or_location);
		mFunctionName = (TextView)findViewById(R.id.activity_structed_data_export_textview_name);
		mTextViewProgressValue = (TextView)findViewById(R.id.activity_structed_data_export_textview_progress);
		mTextViewTip = (TextView)findViewById(R.id.activity_structed_data_export_textview_tip);
		mProgressBar = (ProgressBar)findViewById(R.id.activity_structed_data_export_progressbar);
		mButtonClose = (Button)findViewById(R.id.activity_structed_data_export_button_close);
		
		// Restoring mExportStep lets a recreated activity resume WORKING or FINISH against the
		// device's held frame instead of writing a new one.
		if(savedInstanceState != null)
		{
			mDeviceBasicInfo = (ConfigurableWifiDeviceBasicInfo)savedInstanceState.getParcelable(ARG_DEVICE_KEY);
			mFunctionId = savedInstanceState.getString(ARG_FUN_ID_KEY);
			mFunctionNameResId = savedInstanceState.getInt(ARG_FUN_NM_RES_ID_KEY);
			mExportStep = savedInstanceState.getInt(ARG_EXPORT_STEP);
		}
		else
		{
			Intent intent = getIntent();
			mDeviceBasicInfo = (ConfigurableWifiDeviceBasicInfo)intent.getParcelableExtra(ARG_DEVICE_KEY);
			mFunctionId = intent.getStringExtra(ARG_FUN_ID_KEY);
			mFunctionNameResId = intent.getIntExtra(ARG_FUN_NM_RES_ID_KEY, 0);
			mExportStep = EXPORT_STEP_INIT;
		}
		
		// mDeviceBasicInfo must be present in the intent or saved state; it is used here without a
		// null check.
		mTextViewModel.setText(mDeviceBasicInfo.getModel());
		String location = mDeviceBasicInfo.getLocation();
		// Shows the location when it is set and non-empty, and falls back to the serial number
		// otherwise.
		if(location == null || location.isEmpty())
		{
			mTextViewSnOrLocation.setText(mDeviceBasicInfo.getSerialNumber());
		}
		else
		{
			mTextViewSnOrLocation.setText(location);
		}
		mFunctionName.setText(mFunctionNameResId);
		
		mButtonClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaving before FINISH needs confirmation; the positive answer reaches backUp
				// through onDialogPositiveClick.
				if(mExportStep != EXPORT_STEP_FINISH)
				{
					QuestionDialogFragment newFragment = QuestionDialogFragment.newInstance(getResources().getString(R.string.structeddataexportpage_question), "abc");
				    newFragment.show(getSupportFragmentManager(), "QuestionDialogFragment");
				}
				else
				{
					backUp();
				}
			}
			
		});
		
		// Matches getProgressPercent, which is shown as a percentage.
		mProgressBar.setMax(100);
		
		// Created in onCreate on the main thread, so the polling runnable and its view updates run
		// on the UI thread.
		mHandler = new Handler();
	}
	
	/**
	 * Cancels the export frame if it is still running. It then clears the device's held frame so
	 * no later screen picks it up, and closes the activity.
	 */
	private void backUp()
	{
		if(mDevice != null)
		{
			StructedDataExportModbusFrame frame = (StructedDataExportModbusFrame)mDevice.getLastHoldExecuteFrame();
			if(frame != null)
			{
				if(!frame.isDone())
				{
					frame.cancel();
				}
				
				mDevice.clearLastHoldExecuteFrame();
			}
		}
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.structed_data_export, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only non-default values are written; onCreate then reads null or 0 for any missing key.
		if(mDeviceBasicInfo != null)
		{
			outState.putParcelable(ARG_DEVICE_KEY, mDeviceBasicInfo);
		}
		if(mFunctionId != null)
		{
			outState.putString(ARG_FUN_ID_KEY, mFunctionId);
		}
		if(mFunctionNameResId != 0)
		{
			outState.putInt(ARG_FUN_NM_RES_ID_KEY, mFunctionNameResId);
		}
		
		outState.putInt(ARG_EXPORT_STEP, mExportStep);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Intent serviceIntent = new Intent(this, ConfigurableWifiDeviceViewService.class);
		// Each bind delivers onServiceConnected, so every return to the foreground runs doWork
		// again and resumes or redraws the export.
		bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Cleared before unbinding so any posted refresh runnable stops instead of using a device
		// from a disconnected service.
		mDevice = null;

		unbindService(mServiceConnection);
		mDeviceViewService = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is consumed on ACTION_DOWN, so the activity closes only through backUp or the
	    // confirmation dialog.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) 
	    {
	    	if(event.getAction() == KeyEvent.ACTION_DOWN)
	    	{
	    		if(mExportStep != EXPORT_STEP_FINISH)
				{
	    			QuestionDialogFragment newFragment = QuestionDialogFragment.newInstance(getResources().getString(R.string.structeddataexportpage_question), "abc");
				    newFragment.show(getSupportFragmentManager(), "QuestionDialogFragment");
				}
				else
				{
					backUp();
				}
	        	return true;
	    	}
	    	else
	    	{
	    		return super.onKeyDown(keyCode, event);
	    	}
	    }
	    else 
	    {
	        return super.onKeyDown(keyCode, event);
	    }
	}

	@Override
	public void onDialogPositiveClick(QuestionDialogFragment dialog) {
		backUp();
	}

	/**
	 * Declining does nothing: the dialog goes away and the export and its polling go on.
	 */
	@Override
	public void onDialogNegativeClick(QuestionDialogFragment dialog) {
		
	}
}
