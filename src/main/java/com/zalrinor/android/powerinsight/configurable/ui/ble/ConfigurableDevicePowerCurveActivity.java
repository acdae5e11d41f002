/*
 * Displays one power curve of a configurable device as a chart, with a menu action that saves the
 * chart as an image. onCreate takes the device info, curve parameter ID, chart settings and curve
 * name from the saved state or the launching intent. onStart binds to
 * ConfigurableDeviceViewService, and once it connects the activity asks it to view the device,
 * styles the chart and plots the samples of the PowerCurveParam found under that ID in the device
 * config. onStop releases the device view and unbinds, so the chart is rebuilt on every return to
 * the foreground.
 */
package com.zalrinor.android.powerinsight.configurable.ui.ble;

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
import com.zalrinor.android.powerinsight.device.ConfigurableDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.ConfigurableDeviceViewService;
import com.zalrinor.android.powerinsight.device.Device;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ConfigurableDevicePowerCurveActivity extends FragmentActivity {
    /**
     * These keys name both the launching intent's extras and the entries of the saved-instance
     * bundle, so the two restore paths in onCreate read identical names.
     */
    public final static String ARG_DEVICE_KEY = "com.zalrinor.android.powerinsight.ConfigurableDevicePowerCurveActivity.ARG_DEVICE_KEY";
    public final static String ARG_POWERCURVEPARAM_ID = "com.zalrinor.android.powerinsight.ConfigurableDevicePowerCurveActivity.ARG_POWERCURVEPARAM_ID";
    public final static String ARG_POWERCURVECHART_INFO = "com.zalrinor.android.powerinsight.ConfigurableDevicePowerCurveActivity.ARG_POWERCURVECHART_INFO";
    public final static String ARG_POWERCURVE_NAME = "com.zalrinor.android.powerinsight.ConfigurableDevicePowerCurveActivity.ARG_POWERCURVE_NAME";

    private ConfigurableDeviceBasicInfo mDeviceBasicInfo = null;
    private String mPowerCurveParamID = null;
    private PowerCurveChartBasicInfo mPowerCurveChartBasicInfo = null;
    private String mPowerCurveName = null;
    /**
     * Service and device are set only between a completed service connection and onStop; any use
     * outside that window must expect null.
     */
    private ConfigurableDeviceViewService mDeviceViewService;
    private Device mDevice;
    private PowerCurveChart mChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_power_curve);

        mChart = (PowerCurveChart)findViewById(R.id.activity_device_power_curve_chart);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        // A saved bundle takes priority over the intent, but onSaveInstanceState writes nothing
        // when the device info is null, so such a restore leaves every field null and the
        // connection callback then finishes the activity.
        if (savedInstanceState != null) {
            mDeviceBasicInfo = savedInstanceState.getParcelable(ARG_DEVICE_KEY);
            mPowerCurveParamID = savedInstanceState.getString(ARG_POWERCURVEPARAM_ID);
            mPowerCurveChartBasicInfo = savedInstanceState.getParcelable(ARG_POWERCURVECHART_INFO);
            mPowerCurveName =savedInstanceState.getString(ARG_POWERCURVE_NAME);
        } else {
            Intent intent = getIntent();

            mDeviceBasicInfo = intent.getParcelableExtra(ARG_DEVICE_KEY);
            mPowerCurveParamID = intent.getStringExtra(ARG_POWERCURVEPARAM_ID);
            mPowerCurveChartBasicInfo = intent.getParcelableExtra(ARG_POWERCURVECHART_INFO);
            mPowerCurveName =intent.getStringExtra(ARG_POWERCURVE_NAME);
        }

        setTitle(mPowerCurveName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.device_power_curve, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rst = false;

        int id = item.getItemId();
        // The home arrow simply finishes this activity instead of building an up-navigation stack.
        if (id == android.R.id.home) {
            finish();

            rst = true;
        }
        else if (id == R.id.devicepowercurvepage_menu_save) {
            // The model, serial number and location of the device are passed along with the chart;
            // a null file name is treated as a failed save and reported with a short toast,
            // otherwise the saved name is shown in a long toast.
            String imgFileName = Utils.saveChart(this, mChart, mDeviceBasicInfo.getModel(), mDeviceBasicInfo.getSerialNumber(), mDeviceBasicInfo.getLocation(), false);
            if (imgFileName == null) {
                Toast.makeText(this, R.string.devicepovercurvepage_save_error, Toast.LENGTH_SHORT).show();
            }
            else {
                String tipMsg = getResources().getString(R.string.devicepovercurvepage_save_ok, imgFileName);
                Toast.makeText(this, tipMsg, Toast.LENGTH_LONG).show();
            }

            rst = true;
        }
        else {
            rst = super.onOptionsItemSelected(item);
        }

        return rst;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding happens asynchronously, so the chart is not filled here but only once
        // onServiceConnected runs.
        Intent gattServiceIntent = new Intent(this, ConfigurableDeviceViewService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The view opened in onServiceConnected is released here; the null check covers a stop
        // that arrives before the service ever connected.
        if ((mDeviceViewService != null) && (mDeviceBasicInfo != null))
            mDeviceViewService.unviewDevice(mDeviceBasicInfo.getDeviceAddress());

        mDevice = null;

        // Unbinding pairs with the bindService call in onStart, keeping one binding per start/stop
        // cycle.
        unbindService(mServiceConnection);
        mDeviceViewService = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Does nothing if the device is NULL.
        if (mDeviceBasicInfo != null) {
            outState.putParcelable(ARG_DEVICE_KEY, mDeviceBasicInfo);
            outState.putString(ARG_POWERCURVEPARAM_ID, mPowerCurveParamID);
            outState.putParcelable(ARG_POWERCURVECHART_INFO, mPowerCurveChartBasicInfo);
            outState.putString(ARG_POWERCURVE_NAME, mPowerCurveName);
        }
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast to LocalBinder requires the service to run in this process and hand back
            // its local binder.
            mDeviceViewService = ((ConfigurableDeviceViewService.LocalBinder) service).getService();

            if (mDeviceBasicInfo != null)
                mDevice = mDeviceViewService.viewDevice(mDeviceBasicInfo);

            // The device is null either because no device info arrived or because the service
            // returned none; both cases end the activity with a toast.
            if (mDevice == null) {
                Toast.makeText(ConfigurableDevicePowerCurveActivity.this, R.string.devicepage_no_view_device, Toast.LENGTH_SHORT).show();
                ConfigurableDevicePowerCurveActivity.this.finish();
            }
            else {
                // The parameter is looked up by ID in the device's parameter config and cast, so
                // the entry under that ID has to be a PowerCurveParam.
                PowerCurveParam powerCurveParam = (PowerCurveParam)mDevice.getConfig().getParamConfig().get(mPowerCurveParamID);

                mChart.setTitleText(mPowerCurveName);
                // setChart runs first because it clears the chart tag, which forces setChartData
                // to replot even if the same version was drawn before a stop.
                setChart(mChart);
                setChartData(mChart, powerCurveParam);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mDeviceViewService = null;
        }
    };

    private void setChartData(PowerCurveChart chart, PowerCurveParam powerCurveParam) {
        // A version of zero or less leaves the chart exactly as it is.
        if (powerCurveParam.getVersion() > 0) {
            // The tag holds the version last plotted; a matching version skips the rebuild, so
            // repeated calls with unchanged data cost nothing.
            if ((chart.getTag() == null) || ((int)chart.getTag() != powerCurveParam.getVersion())) {
                if (powerCurveParam.getSamplePointCurCount() > 0) {
                    int samplePointMaxCount = powerCurveParam.getSamplePointMaxCount();
                    int sampleIntervalMinutes = powerCurveParam.getSampleIntervalMinutes();
                    // The span covers the full capacity, not just the current samples; for example
                    // a 15-minute interval with 97 max points gives 15 × 96 = 1440 minutes.
                    int totalSampleMinute = sampleIntervalMinutes * (samplePointMaxCount - 1);
                    final Calendar firstSampleTime = powerCurveParam.getFirstSamplePointDateTime();

                    // X values are minutes counted from stTime, which sits 60 minutes before the
                    // first sample, so that sample lands at x = 60 and the curve gets an hour of
                    // margin on each side.
                    final int xLeftExtend = 60;
                    final int xRightExtend = 60;
                    final Calendar stTime = Calendar.getInstance(); stTime.setTime(firstSampleTime.getTime()); stTime.add(Calendar.MINUTE, -1 * xLeftExtend);

                    FixedTickHourMinuteChartAxis xAxis = (FixedTickHourMinuteChartAxis)chart.getChartAxisX();
                    xAxis.setMinValue(0);
                    // Using the 1440-minute example, the axis runs from 0 to 1440 + 60 + 60 =
                    // 1560.
                    xAxis.setMaxValue(totalSampleMinute + xLeftExtend + xRightExtend);

                    ArrayList<FixedTickContinuousDataChartAxis.FixedTick> fixedTicks = new ArrayList<>();
                    // Three ticks mark the first, middle and last sample slots: 60, 60 + 720 = 780
                    // and 60 + 1440 = 1500 in the example; the middle uses integer division, so an
                    // odd span rounds down.
                    fixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(xLeftExtend));
                    fixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(xLeftExtend + (totalSampleMinute / 2)));
                    fixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(xLeftExtend + totalSampleMinute));
                    xAxis.setFixedTicks(fixedTicks);
                    xAxis.setStartDateTime(stTime.getTime());
                    xAxis.setFirstTickFormatStr(mPowerCurveChartBasicInfo.mXFirstTickFormatStr);
                    xAxis.setTickFormatStr(mPowerCurveChartBasicInfo.mXTickFormatStr);

                    float sampleValue;
                    int sampleMinute = xLeftExtend;
                    ArrayList<PowerCurveChart.PowerCurvePoint> powerCurvePoints = new ArrayList<>();

                    // Only the samples collected so far are plotted, one every interval starting
                    // at x = 60; with 15-minute steps the third point sits at 60 + 2 × 15 = 90.
                    for (int i = 0; i < powerCurveParam.getSamplePointCurCount(); i++) {
                        sampleValue = powerCurveParam.getSampleDatas()[i];

                        powerCurvePoints.add(new PowerCurveChart.PowerCurvePoint(sampleMinute, sampleValue));
                        sampleMinute = sampleMinute + sampleIntervalMinutes;
                    }

                    chart.setCurvePoints(powerCurvePoints, false);

                    // The version is recorded only after points are plotted, so an empty parameter
                    // is checked again on every call.
                    chart.setTag(powerCurveParam.getVersion());
                }
                else {
                    // No current samples means the curve is cleared while the axes keep their
                    // previous setup.
                    chart.setCurvePoints(null, false);
                }
            }
        }
    }

    private void setChart(PowerCurveChart chart) {
        // Clearing the tag invalidates the remembered version so the next data load always
        // replots.
        chart.setTag(null);

        chart.setNoDataTipMsg(mPowerCurveChartBasicInfo.mNoDataTipMsg);

        FixedTickNumberChartAxis y1Axis = (FixedTickNumberChartAxis)chart.getChartAxisY1();
        y1Axis.setMinValue(mPowerCurveChartBasicInfo.mY1MinValue);
        y1Axis.setMaxValue(mPowerCurveChartBasicInfo.mY1MaxValue);
        ArrayList<FixedTickContinuousDataChartAxis.FixedTick> y1FixedTicks = new ArrayList<>();
        // Only the first two entries of the Y1 tick array are used, so the chart info must supply
        // at least two.
        y1FixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(mPowerCurveChartBasicInfo.mY1Ticks[0]));
        y1FixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(mPowerCurveChartBasicInfo.mY1Ticks[1]));
        y1Axis.setFixedTicks(y1FixedTicks);
        // The tick label pattern comes from the chart info, so its syntax must be valid for
        // DecimalFormat.
        DecimalFormat y1AxisValueFormat = new DecimalFormat(mPowerCurveChartBasicInfo.mY1TickTextFormatStr);
        y1Axis.setTickValueFormat(y1AxisValueFormat);

        // The tooltip labels and formats all come from the chart info passed in by the launcher,
        // and none of them is checked here.
        chart.setTipMsgMaxValueStr(mPowerCurveChartBasicInfo.mTipMsgMaxValueStr);
        chart.setTipMsgCurValueStr(mPowerCurveChartBasicInfo.mTipMsgCurValueStr);
        chart.setTipTimeFormatStr(mPowerCurveChartBasicInfo.mTipTimeFormatStr);
        chart.setTipValueFormatStr(mPowerCurveChartBasicInfo.mTipValueFormatStr);
    }
}
