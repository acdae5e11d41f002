/*
 * Shows the sampled power curve of one configurable Wi-Fi device in a chart and lets the user save
 * a screenshot of it. onCreate reads the device info, parameter ID, chart info and title from the
 * saved state or, on first launch, from the launching intent. onStart binds the device view
 * service; once it connects, the activity looks up the device, sets up the chart axes from the
 * chart info and plots that parameter's samples. onStop drops the device and unbinds, so each
 * later start looks the device up again and rebuilds the chart. If no device can be viewed, a
 * toast is shown and the activity finishes.
 */
package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.Utils;
import com.zalrinor.android.powerinsight.chart.FixedTickContinuousDataChartAxis;
import com.zalrinor.android.powerinsight.chart.FixedTickHourMinuteChartAxis;
import com.zalrinor.android.powerinsight.chart.FixedTickNumberChartAxis;
import com.zalrinor.android.powerinsight.chart.PowerCurveChart;
import com.zalrinor.android.powerinsight.chart.PowerCurveChartBasicInfo;
import com.zalrinor.android.powerinsight.config.PowerCurveParam;
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceViewService;
import com.zalrinor.android.powerinsight.device.WifiDevice;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 可配置WIFI设备功率曲线界面。
 */
public class ConfigurableWifiDevicePowerCurveActivity extends FragmentActivity {
	// 常量定义
	/// 设备基本信息。
	public static final String ARG_DEVICE_KEY = "com.zalrinor.android.powerinsight.ConfigurableWifiDevicePowerCurveActivity.ARG_DEVICE_KEY";
	/// 功率曲线参数ID。
	public static final String ARG_POWERCURVEPARAM_ID = "com.zalrinor.android.powerinsight.ConfigurableWifiDevicePowerCurveActivity.ARG_POWERCURVEPARAM_ID";
	/// 功率曲线图表基本信息。
	public static final String ARG_POWERCURVECHART_INFO = "com.zalrinor.android.powerinsight.ConfigurableWifiDevicePowerCurveActivity.ARG_POWERCURVECHART_INFO";
	/// 功率线图表标题。
	public static final String ARG_POWERCURVE_NAME = "com.zalrinor.android.powerinsight.ConfigurableWifiDevicePowerCurveActivity.ARG_POWERCURVE_NAME";
	
	// 字段定义
	/// 设备基本信息。
	private ConfigurableWifiDeviceBasicInfo mDeviceBasicInfo = null;
	/// 功率曲线参数ID。
	private String mPowerCurveParamID = null;
	/// 功率曲线图表基本信息。
	private PowerCurveChartBasicInfo mPowerCurveChartBasicInfo = null;
	/// 功率曲线标题。
	private String mPowerCurveName = null;
	/// 功率曲线图表。
	private PowerCurveChart mChart;
	
	/// 设备呈现服务。
	private ConfigurableWifiDeviceViewService mDeviceViewService;
	/// 设备呈现对象。
	private WifiDevice mDevice;
	
	// 方法定义
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_power_curve);
		// 设置必要组件的引用
		mChart = (PowerCurveChart)findViewById(R.id.activity_device_power_curve_chart);
		
		// 设置Action Bar的属性
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);

		// 获取控制选项
		if (savedInstanceState != null) {
			// Saved state wins over the intent. These keys exist only if onSaveInstanceState found
			// non-null device info, so otherwise every field comes back null.
			mDeviceBasicInfo = savedInstanceState.getParcelable(ARG_DEVICE_KEY);
			mPowerCurveParamID = savedInstanceState.getString(ARG_POWERCURVEPARAM_ID);
			mPowerCurveChartBasicInfo = savedInstanceState.getParcelable(ARG_POWERCURVECHART_INFO);
			mPowerCurveName = savedInstanceState.getString(ARG_POWERCURVE_NAME);
		} else {
			Intent intent = getIntent();
			mDeviceBasicInfo = intent.getParcelableExtra(ARG_DEVICE_KEY);
			mPowerCurveParamID = intent.getStringExtra(ARG_POWERCURVEPARAM_ID);
			mPowerCurveChartBasicInfo = intent.getParcelableExtra(ARG_POWERCURVECHART_INFO);
			mPowerCurveName = intent.getStringExtra(ARG_POWERCURVE_NAME);
		}
		// The same name is later set as the chart's title when the service connects.
		setTitle(mPowerCurveName);
	}
	
	/**
	 * 初始化界面中的菜单。
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// 加载菜单资源
		getMenuInflater().inflate(R.menu.device_power_curve, menu);
		return true;
	}

	/**
	 * 菜单项点击事件处理。
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// The Up button just closes this screen rather than starting a parent activity.
			finish();
			return true;
		} else if (id == R.id.devicepowercurvepage_menu_save)
		{
			// 保存当前图表的屏幕截图
			String path = Utils.saveChart(this, mChart, mDeviceBasicInfo.getModel(),
				mDeviceBasicInfo.getSerialNumber(), mDeviceBasicInfo.getLocation(), false);
			// Utils.saveChart reports failure with a null path; on success the path is put into
			// the success message and shown in a longer toast.
			if ( path == null ) {
				Toast.makeText(this, R.string.devicepovercurvepage_save_error, Toast.LENGTH_SHORT).show();
			} else
			{
				// 显示Tip消息
				String tipMsg = getResources().getString(R.string.devicepovercurvepage_save_ok,
						path);
				Toast.makeText(this, tipMsg, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// 绑定设备呈现服务。
		Intent serviceIntent = new Intent(this, ConfigurableWifiDeviceViewService.class);
		// Binding happens in onStart and unbinding in onStop, so the two stay paired.
		// mDeviceViewService and mDevice are filled in asynchronously by mServiceConnection, not
		// here.
		bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// 解除设备呈现对象的引用。
		mDevice = null;
		
		// 解除对设备呈现服务的绑定。
		unbindService(mServiceConnection);
		// mDevice was cleared just before this, so a device from an earlier binding is never
		// reused; the next connection looks it up again.
		mDeviceViewService = null;
	}
	
	/**
	 * 保存实例状态。
	 */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// All four values are written only together and only when device info exists, matching the
		// restore branch in onCreate.
		if (mDeviceBasicInfo != null) {
			// 保存各属性值
        	outState.putParcelable(ARG_DEVICE_KEY, mDeviceBasicInfo);
			outState.putString(ARG_POWERCURVEPARAM_ID, mPowerCurveParamID);
			outState.putParcelable(ARG_POWERCURVECHART_INFO, mPowerCurveChartBasicInfo);
			outState.putString(ARG_POWERCURVE_NAME, mPowerCurveName);
        }
    }
    
	// 用于建立设备呈现服务(ConfigurableWifiDeviceViewService)的回调函数。
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// 获取Service引用对象。
			mDeviceViewService = ((ConfigurableWifiDeviceViewService.LocalBinder) service).getService();
			// Without device info the lookup is skipped and mDevice stays null, since onStop
			// cleared it, which leads to the finish branch below.
			if (mDeviceBasicInfo != null) {
				// 获得设备呈现对象。
				mDevice = mDeviceViewService.viewDevice(mDeviceBasicInfo);
			}
			if (mDevice == null) {
				// 提示用户并关闭Activity
				Toast.makeText(ConfigurableWifiDevicePowerCurveActivity.this, R.string.devicepage_no_view_device, Toast.LENGTH_SHORT).show();
				finish();
			} else
			{
				// 设置功率曲线图表数据
				PowerCurveParam param = (PowerCurveParam)(mDevice.getConfig().getParamConfig().get(mPowerCurveParamID));
				mChart.setTitleText(mPowerCurveName);
				// setChart must run before setChartData: it resets the chart tag to null, so the
				// version check in setChartData passes and the curve is replotted after every
				// reconnect.
				setChart(mChart);
				setChartData(mChart, param);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mDeviceViewService = null;
		}
	};

	/**
	 * 设置功率曲线图表数据。
	 * @param chart 功率曲线图表控件。
	 * @param param 参数。
	 */
	private void setChartData( PowerCurveChart chart, PowerCurveParam param ) {
		// 检查参数的版本是否已经更改
		if ( param.getVersion() > 0 && (chart.getTag() == null || (Integer)chart.getTag() != param.getVersion()) )
		{
			// 获取各采样点日期时间，并设置图表X轴
			if ( param.getSamplePointCurCount() > 0 )
			{
				// This is reached only when the version is positive, differs from the version
				// stored in the chart tag, and at least one sample exists. With no samples the
				// curve is cleared and no version is recorded. The span uses the maximum sample
				// count, not the current one, so the axis keeps its width while the curve fills
				// in. For example, 289 samples every 5 minutes give 1440 minutes, and the axis
				// runs from 0 to 1560.
				int totalMinutes = (param.getSamplePointMaxCount() - 1) * param.getSampleIntervalMinutes();
				Calendar firstSampleTime = param.getFirstSamplePointDateTime();
				Calendar stTime = Calendar.getInstance();
				stTime.setTime(firstSampleTime.getTime());
				// Axis value 0 is 60 minutes before the first sample, so each sample's axis value
				// is its offset from the first sample plus 60.
				stTime.add(Calendar.MINUTE, -60);
				FixedTickHourMinuteChartAxis x = (FixedTickHourMinuteChartAxis)chart.getChartAxisX();
				// 曲线前后各留出60分钟，以此计算最小值和最大值
				x.setMinValue(0f);
				x.setMaxValue(totalMinutes + 120);
				ArrayList<FixedTickContinuousDataChartAxis.FixedTick> xFixedTicks = new ArrayList<FixedTickContinuousDataChartAxis.FixedTick>();
				// There are three ticks, at the first, middle and last possible sample. With 1440
				// total minutes they fall at 60, 780 and 1500; the middle tick uses integer
				// division.
				xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(60f));
				xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(60 + totalMinutes / 2));
				xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(60 + totalMinutes));
				x.setFixedTicks(xFixedTicks);
				x.setStartDateTime(stTime.getTime());
				x.setFirstTickFormatStr(mPowerCurveChartBasicInfo.mXFirstTickFormatStr);
				x.setTickFormatStr(mPowerCurveChartBasicInfo.mXTickFormatStr);
				
				// 设置曲线点集
				ArrayList<PowerCurveChart.PowerCurvePoint> curvePoints = new ArrayList<PowerCurveChart.PowerCurvePoint>();
				float minute = 60;  // 起始时间比第一个采样点早60分钟，所以第一个采样点的分钟数为60
				// Only the samples collected so far are plotted, each one interval further along.
				// For example, three samples at 5-minute intervals land at 60, 65 and 70.
				for ( int i = 0; i < param.getSamplePointCurCount(); i++ )
				{
					curvePoints.add(new PowerCurveChart.PowerCurvePoint(minute, param.getSampleDatas()[i]));
					minute += param.getSampleIntervalMinutes();
				}
				chart.setCurvePoints(curvePoints, false);
				
				// 保存版本号
				chart.setTag(Integer.valueOf(param.getVersion()));
			}
			else
				chart.setCurvePoints(null, false);
		}
	}
	
	/**
	 * 设置指定的图表的属性。
	 * @param chart 功率曲线图表控件。
	 */
	private void setChart( PowerCurveChart chart ) {
		// Clearing the tag forgets the version last plotted, which forces the next setChartData
		// call to redraw.
		chart.setTag(null);
		chart.setNoDataTipMsg(mPowerCurveChartBasicInfo.mNoDataTipMsg);
		FixedTickNumberChartAxis y1 = (FixedTickNumberChartAxis)chart.getChartAxisY1();
		y1.setMinValue(mPowerCurveChartBasicInfo.mY1MinValue);
		y1.setMaxValue(mPowerCurveChartBasicInfo.mY1MaxValue);
		ArrayList<FixedTickContinuousDataChartAxis.FixedTick> fixedTicks = new ArrayList<FixedTickContinuousDataChartAxis.FixedTick>();
		// Only the first two entries of mY1Ticks become Y ticks, so the array needs at least two
		// values.
		fixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(mPowerCurveChartBasicInfo.mY1Ticks[0]));
		fixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(mPowerCurveChartBasicInfo.mY1Ticks[1]));
		y1.setFixedTicks(fixedTicks);
		// The Y tick labels use the pattern string from the chart info as a DecimalFormat pattern.
		DecimalFormat tickTextFormat = new DecimalFormat(mPowerCurveChartBasicInfo.mY1TickTextFormatStr);
		y1.setTickValueFormat(tickTextFormat);

		// The tooltip labels and formats also come from the chart info passed in the intent, so
		// each kind of curve can supply its own text.
		chart.setTipMsgMaxValueStr(mPowerCurveChartBasicInfo.mTipMsgMaxValueStr);
		chart.setTipMsgCurValueStr(mPowerCurveChartBasicInfo.mTipMsgCurValueStr);
		chart.setTipTimeFormatStr(mPowerCurveChartBasicInfo.mTipTimeFormatStr);
		chart.setTipValueFormatStr(mPowerCurveChartBasicInfo.mTipValueFormatStr);
	}
}
