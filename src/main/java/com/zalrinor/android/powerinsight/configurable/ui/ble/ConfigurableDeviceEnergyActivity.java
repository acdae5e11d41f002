/*
 * Shows a device's stored energy history one month or one year at a time, as a chart, a
 * three-column list, share text and a CSV export. onStart binds ConfigurableDeviceViewService, and
 * once the service connects a handler loop waits for the device connection, writes one
 * EnergyDataExportModbusFrame to read the basic info, then builds the spinner and draws the chart.
 * Spinner positions count back from the function's current save month or year, with position 0
 * being that period itself. A selection flows through refreshChart, which asks the frame for data
 * not yet read, and then setChartData, which draws whatever result is present. The view indices
 * and chart indices together tell the loop whether the chart still lags the selection, and onStop
 * stops the loop, the frame and the binding.
 */
package com.zalrinor.android.powerinsight.configurable.ui.ble;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrinor.android.powerinsight.MessageDialogFragment;
import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.Utils;
import com.zalrinor.android.powerinsight.chart.EnergyChart;
import com.zalrinor.android.powerinsight.chart.FixedTickContinuousDataChartAxis;
import com.zalrinor.android.powerinsight.chart.FixedTickNumberChartAxis;
import com.zalrinor.android.powerinsight.config.EnergyDataExportFunction;
import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.configurable.MenuParam;
import com.zalrinor.android.powerinsight.device.ConfigurableDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.ConfigurableDeviceViewService;
import com.zalrinor.android.powerinsight.device.Device;
import com.zalrinor.android.powerinsight.device.comm.EnergyDataExportModbusFrame;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ConfigurableDeviceEnergyActivity extends FragmentActivity implements MessageDialogFragment.MessageDialogListener {

    /**
     * Intent extra keys for the caller. The same keys are reused for the saved instance state, so
     * onCreate reads from either source the same way.
     */
    public static final String ARG_DEVICE_KEY = "com.zalrinor.android.powerinsight.ConfigurableDeviceEnergyActivity.ARG_DEVICE_KEY";
    public static final String ARG_FUNCTION_ID = "com.zalrinor.android.powerinsight.ConfigurableDeviceEnergyActivity.ARG_FUNCTION_ID";
    public static final String ARG_VIEW_MODE = "com.zalrinor.android.powerinsight.ConfigurableDeviceEnergyActivity.ARG_VIEW_MODE";
    /**
     * The two view-index keys are private because they are only ever written to and read from the
     * saved instance state, never from the launching intent.
     */
    private static final String ARG_VIEW_MONTH_INDEX = "com.zalrinor.android.powerinsight.ConfigurableDeviceEnergyActivity.ARG_VIEW_MONTH_INDEX";
    private static final String ARG_VIEW_YEAR_INDEX = "com.zalrinor.android.powerinsight.ConfigurableDeviceEnergyActivity.ARG_VIEW_YEAR_INDEX";

    /**
     * Values for mViewMode. Any value other than VIEW_MODE_MONTH is handled as year mode by every
     * branch in this class.
     */
    public static final int VIEW_MODE_MONTH = 0;
    public static final int VIEW_MODE_YEAR = 1;

    /**
     * Delay between runs of mRefreshRunnable, and also the delay before its first run after the
     * service connects.
     */
    private static final int DISPLAY_DATA_REFRESH_PERIOD_MILLS = 500;

    /**
     * Spinner entries, rebuilt by swicthViewMode. Entry i is the period i months or years before
     * the function's save period, so position 0 is the newest.
     */
    private ArrayAdapter<String> mArrayAdapter = null;

    private ConfigurableDeviceBasicInfo mDeviceBasicInfo = null;
    private Device mDevice;
    private ConfigurableDeviceViewService mDeviceViewService;

    /**
     * Either VIEW_MODE_MONTH or VIEW_MODE_YEAR. The switch button toggles it, and it is forced to
     * month mode when the device reports no years.
     */
    private int mViewMode;

    /**
     * Spinner position the user has selected in each mode. Each mode keeps its own position, so
     * switching back restores the earlier choice.
     */
    private int mViewYearIndex;
    private int mViewMonthIndex;

    /**
     * Index whose data setChartData last drew in each mode, or -1 when nothing has been drawn or a
     * new read was requested. The refresh loop redraws while this differs from the matching view
     * index.
     */
    private int mChartYearIndex;
    private int mChartMonthIndex;

    private Spinner mSpinner;
    private Button mButtonPrev;
    private Button mButtonNext;
    private Button mButtonSwitch;
    private EnergyChart mChart;
    private ListView mListView;
    private EnergyDataListAdapter mListViewAdapter;
    private ShareActionProvider mShareActionProvider;

    private RelativeLayout mRelativeLayout;
    private LinearLayout mLinearLayout;
    private TextView mTextViewTip;
    private ProgressBar mProgressBar;

    private String mFunctionId;
    private EnergyDataExportFunction mFunction;

    /**
     * Created in onCreate and used to post mRefreshRunnable on the main thread.
     */
    private Handler mHandler;
    /**
     * Set by the refresh loop the first time basic info is present, so the spinner and switch
     * button are set up only once per connection.
     */
    private boolean mHasInitUI;
    /**
     * The single read frame written for the current connection. It is null until the device stops
     * connecting and is reset in onServiceConnected.
     */
    private EnergyDataExportModbusFrame mFrame;

    /**
     * One list row holding up to three formatted tip strings. A null cell is shown as blank text.
     */
    private class EnergyDataItem {
        public String s1;
        public String s2;
        public String s3;

        public EnergyDataItem(String s1, String s2, String s3) {
            this.s1 = s1;
            this.s2 = s2;
            this.s3 = s3;
        }
    }

    /**
     * Backs the list under the chart. setChartData clears it, fills it in rows of three and then
     * calls notifyDataSetChanged.
     */
    private class EnergyDataListAdapter extends BaseAdapter {

        private ArrayList<EnergyDataItem> mListItems;
        private LayoutInflater mInflator;

        public EnergyDataListAdapter() {
            mListItems = new ArrayList<EnergyDataItem>();
            mInflator = ConfigurableDeviceEnergyActivity.this.getLayoutInflater();
        }

        public void addListItem(EnergyDataItem item) {
            mListItems.add(item);
        }

        public void clear() {
            mListItems.clear();
        }

        @Override
        public int getCount() {
            return mListItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mListItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates the row layout only when the ListView has no recycled view to offer.
            // Otherwise the recycled view is reused and all three texts are overwritten below.
            if (view == null) {
                view = mInflator.inflate(R.layout.string_key_value_list_item, null);
            }

            EnergyDataItem listItem = mListItems.get(i);

            TextView textView1 = (TextView) view.findViewById(R.id.textview1);
            // Every cell is set explicitly, even to an empty string, so that a recycled view never
            // keeps text from a previous row.
            if (Utils.isNullOrEmptyString(listItem.s1)) {
                textView1.setText("");
            } else {
                textView1.setText(listItem.s1);
            }

            TextView textView2 = (TextView) view.findViewById(R.id.textview2);
            if (Utils.isNullOrEmptyString(listItem.s2)) {
                textView2.setText("");
            } else {
                textView2.setText(listItem.s2);
            }

            TextView textView3 = (TextView) view.findViewById(R.id.textview3);
            if (Utils.isNullOrEmptyString(listItem.s3)) {
                textView3.setText("");
            } else {
                textView3.setText(listItem.s3);
            }

            return view;
        }
    }

    /**
     * Output holder for convertMonthIndexToDate and convertYearIndexToDate. The year converter
     * leaves month untouched.
     */
    private static class YearMonth {
        public int year;
        public int month;
    }

    /**
     * Shared scratch value that is overwritten by every conversion, so callers read it right after
     * the call that filled it.
     */
    private YearMonth mYearMonth = new YearMonth();

    /**
     * Maps a spinner index to a calendar year and month by stepping back from the save date. The
     * start is moved forward one month so that the first step lands on the save month itself. If
     * the save month is month 2 of year Y, index 0 gives (Y, 2), index 1 gives (Y, 1) and index 2
     * gives (Y-1, 12). It returns false, leaving ym unchanged, for a negative index or one at or
     * above getMonthCount().
     */
    private boolean convertMonthIndexToDate(int index, YearMonth ym) {
        boolean result = true;
        Calendar cal = Calendar.getInstance();
        cal.set(mFunction.getCurSaveYear(), mFunction.getCurSaveMonth() - 1, mFunction.getCurSaveDay());
        // Calendar.add clamps the day of month instead of rolling it over, so a save day such as
        // 31 still moves exactly one month per step.
        cal.add(Calendar.MONTH, 1);

        for (int i = 0; i < mFunction.getMonthCount(); i++) {
            cal.add(Calendar.MONTH, -1);

            int year = cal.get(Calendar.YEAR);
            // Calendar months are 0-based, while the function API and the labels use 1-based
            // months.
            int month = cal.get(Calendar.MONTH) + 1;

            if (index == i) {
                ym.year = year;
                ym.month = month;
                return result;
            }
        }

        result = false;

        return result;
    }

    /**
     * Same stepping as convertMonthIndexToDate but by whole years: index 0 is the save year and
     * index k is k years earlier. It returns false when the index is outside 0 to
     * getYearCount()-1.
     */
    private boolean convertYearIndexToDate(int index, YearMonth ym) {
        boolean result = true;
        Calendar cal = Calendar.getInstance();
        cal.set(mFunction.getCurSaveYear(), mFunction.getCurSaveMonth() - 1, mFunction.getCurSaveDay());
        cal.add(Calendar.YEAR, 1);

        for (int i = 0; i < mFunction.getYearCount(); i++) {
            cal.add(Calendar.YEAR, -1);

            int year = cal.get(Calendar.YEAR);

            if (index == i) {
                ym.year = year;
                return result;
            }
        }

        result = false;

        return result;
    }

    /**
     * Rebuilds the spinner for the given mode and shows its selected period. The switch button is
     * labelled with the other mode, since tapping it goes there.
     */
    private void swicthViewMode(int viewMode) {
        if (viewMode == VIEW_MODE_MONTH) {
            mButtonSwitch.setText(R.string.deviceenergypage_year);

            // A restored or stale index outside the current month count falls back to 0, the
            // newest month.
            if (mViewMonthIndex < 0 || mViewMonthIndex >= mFunction.getMonthCount()) {
                mViewMonthIndex = 0;
            }

            mArrayAdapter.clear();

            Calendar cal = Calendar.getInstance();
            cal.set(mFunction.getCurSaveYear(), mFunction.getCurSaveMonth() - 1, mFunction.getCurSaveDay());
            cal.add(Calendar.MONTH, 1);

            // The labels are generated with the same back-stepping as convertMonthIndexToDate, so
            // spinner position i and conversion index i name the same month.
            for (int i = 0; i < mFunction.getMonthCount(); i++) {
                cal.add(Calendar.MONTH, -1);

                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;

                mArrayAdapter.add(String.format(getResources().getString(R.string.deviceenergypage_list_month_formatstr), year, month));
            }

            // Setting the spinner to the position it already holds does not fire onItemSelected,
            // so refreshChart is called directly in that case. Otherwise setSelection triggers it
            // through the listener.
            if (mSpinner.getSelectedItemPosition() == mViewMonthIndex) {
                refreshChart(mViewMonthIndex);
            } else {
                mSpinner.setSelection(mViewMonthIndex);
            }
        } else {
            mButtonSwitch.setText(R.string.deviceenergypage_month);

            if (mViewYearIndex < 0 || mViewYearIndex >= mFunction.getYearCount()) {
                mViewYearIndex = 0;
            }

            mArrayAdapter.clear();

            Calendar cal = Calendar.getInstance();
            cal.set(mFunction.getCurSaveYear(), mFunction.getCurSaveMonth() - 1, mFunction.getCurSaveDay());
            cal.add(Calendar.YEAR, 1);

            for (int i = 0; i < mFunction.getYearCount(); i++) {
                cal.add(Calendar.YEAR, -1);

                int year = cal.get(Calendar.YEAR);

                mArrayAdapter.add(String.format(getResources().getString(R.string.deviceenergypage_list_year_formatstr), year));
            }

            if (mSpinner.getSelectedItemPosition() == mViewYearIndex) {
                refreshChart(mViewYearIndex);
            } else {
                mSpinner.setSelection(mViewYearIndex);
            }
        }
    }

    /**
     * Parameter id taken from the last menu param whose mode is "energy". setChartData reads that
     * parameter's display value to scale the Y axis.
     */
    private String mEnergyParamId;

    /**
     * Moves the view to a new index in the current mode and draws it. The new index is accepted
     * only if it converts to a date and the function holds an entry for that period; otherwise the
     * view index and chart stay as they were.
     */
    private void refreshChart(int newIndex) {
        if (mViewMode == VIEW_MODE_MONTH) {
            int newViewMonthIndex = newIndex;

            if (convertMonthIndexToDate(newViewMonthIndex, mYearMonth)) {
                EnergyDataExportFunction.EnergyData energyData;
                energyData = mFunction.getMonthEnergy(mYearMonth.year, mYearMonth.month);
                if (energyData != null) {
                    mViewMonthIndex = newViewMonthIndex;

                    // No read result yet, so a read of that month is requested from the frame.
                    // Setting the chart index to -1 makes the refresh loop redraw once the result
                    // arrives, while setChartData meanwhile shows the loading state.
                    if (energyData.readResult == null) {
                        mFrame.readMonthEnergy(mYearMonth.year, mYearMonth.month);
                        mChartMonthIndex = -1;
                    }

                    setChartData(mChart, mViewMode, energyData, mViewMonthIndex, mYearMonth.year, mYearMonth.month);

                    // Keeps the spinner aligned with the accepted index when refreshChart is
                    // reached by a path other than a spinner selection.
                    mSpinner.setSelection(mViewMonthIndex);
                }
            }
        } else {
            int newViewYearIndex = newIndex;

            if (convertYearIndexToDate(newViewYearIndex, mYearMonth)) {
                EnergyDataExportFunction.EnergyData energyData;
                energyData = mFunction.getYearEnergy(mYearMonth.year);
                if (energyData != null) {
                    mViewYearIndex = newViewYearIndex;

                    if (energyData.readResult == null) {
                        mFrame.readYearEnergy(mYearMonth.year);
                        mChartYearIndex = -1;
                    }

                    // Year data has no month, so 0 is passed. setChartData ignores the month in
                    // year mode.
                    setChartData(mChart, mViewMode, energyData, mViewYearIndex, mYearMonth.year, 0);

                    mSpinner.setSelection(mViewYearIndex);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_energy);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        setTitle(R.string.deviceenergypage_title);

        // A recreated activity takes everything from the saved state, including the last selected
        // indices. A fresh start takes the device, mode and function id from the intent and begins
        // at index 0.
        if (savedInstanceState != null) {
            mDeviceBasicInfo = savedInstanceState.getParcelable(ARG_DEVICE_KEY);
            mViewMode = savedInstanceState.getInt(ARG_VIEW_MODE);
            mFunctionId = savedInstanceState.getString(ARG_FUNCTION_ID);
            mViewYearIndex = savedInstanceState.getInt(ARG_VIEW_YEAR_INDEX, 0);
            mViewMonthIndex = savedInstanceState.getInt(ARG_VIEW_MONTH_INDEX, 0);
        } else {
            Intent intent = getIntent();
            mDeviceBasicInfo = intent.getParcelableExtra(ARG_DEVICE_KEY);
            mViewMode = intent.getIntExtra(ARG_VIEW_MODE, VIEW_MODE_MONTH);
            mFunctionId = intent.getStringExtra(ARG_FUNCTION_ID);
            mViewYearIndex = 0;
            mViewMonthIndex = 0;
        }

        ArrayList<MenuParam> menuParams = mDeviceBasicInfo.getMenuParams();

        // The loop does not break, so when several menu params have the "energy" mode the last one
        // wins. The match on the mode is case-insensitive.
        for (MenuParam menuParam : menuParams) {
            String mode = menuParam.getMode();
            if ("energy".equalsIgnoreCase(mode)) {
                mEnergyParamId = menuParam.getParamId();
            }
        }

        // Drop-down rows show the flag view only on the currently selected position, which marks
        // the shown period in the open list.
        mArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, android.R.id.text1, new ArrayList<String>()) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);

                View curFlag = v.findViewById(R.id.spinner_dropdown_item_view_flag);

                if (mSpinner.getSelectedItemPosition() == position) {
                    curFlag.setVisibility(View.VISIBLE);
                } else {
                    curFlag.setVisibility(View.INVISIBLE);
                }

                return v;
            }
        };
        mArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mArrayAdapter.clear();

        mSpinner = (Spinner) findViewById(R.id.activity_device_energy_spinner);
        mSpinner.setAdapter(mArrayAdapter);
        mSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every user selection or programmatic setSelection that changes the position ends
                // up here, and from there in refreshChart.
                refreshChart(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mChart = (EnergyChart) findViewById(R.id.activity_device_energy_chart);
        initChart(mChart);

        mButtonPrev = (Button) findViewById(R.id.activity_device_energy_button_prev);
        mButtonPrev.setText("<");
        // Index 0 is the newest period, so "<" lowers the index, toward the save period. It stops
        // at 0 and goes through setSelection so the listener redraws.
        mButtonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewMode == VIEW_MODE_MONTH) {
                    if (mViewMonthIndex - 1 >= 0) {
                        mSpinner.setSelection(mViewMonthIndex - 1);
                    }
                } else {
                    if (mViewYearIndex - 1 >= 0) {
                        mSpinner.setSelection(mViewYearIndex - 1);
                    }
                }
            }
        });

        mButtonNext = (Button) findViewById(R.id.activity_device_energy_button_next);
        mButtonNext.setText(">");
        // ">" raises the index, toward older periods, stopping at the last entry the function
        // reports for the mode.
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewMode == VIEW_MODE_MONTH) {
                    if (mViewMonthIndex + 1 < mFunction.getMonthCount()) {
                        mSpinner.setSelection(mViewMonthIndex + 1);
                    }
                } else {
                    if (mViewYearIndex + 1 < mFunction.getYearCount()) {
                        mSpinner.setSelection(mViewYearIndex + 1);
                    }
                }
            }
        });

        mButtonSwitch = (Button) findViewById(R.id.activity_device_energy_button_switchmode);
        // Only flips the mode field. swicthViewMode then rebuilds the spinner entries and draws
        // the period kept for that mode.
        mButtonSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewMode == VIEW_MODE_MONTH) {
                    mViewMode = VIEW_MODE_YEAR;
                } else {
                    mViewMode = VIEW_MODE_MONTH;
                }

                swicthViewMode(mViewMode);
            }
        });

        mListView = (ListView) findViewById(R.id.activity_device_energy_listview_alarm);
        mListViewAdapter = new EnergyDataListAdapter();
        mListView.setAdapter(mListViewAdapter);

        mRelativeLayout = (RelativeLayout) findViewById(R.id.activity_device_energy_relativelayout);
        mLinearLayout = (LinearLayout) findViewById(R.id.activity_device_energy_linearlayout);
        mTextViewTip = (TextView) findViewById(R.id.activity_device_energy_textview_tip);
        mProgressBar = (ProgressBar) findViewById(R.id.activity_device_energy_progressbar);

        mHandler = new Handler();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the same fields onCreate restores, so a recreated activity reopens the same
        // device, mode, function and selections.
        outState.putParcelable(ARG_DEVICE_KEY, mDeviceBasicInfo);
        outState.putInt(ARG_VIEW_MODE, mViewMode);
        outState.putString(ARG_FUNCTION_ID, mFunctionId);
        outState.putInt(ARG_VIEW_YEAR_INDEX, mViewYearIndex);
        outState.putInt(ARG_VIEW_MONTH_INDEX, mViewMonthIndex);
    }

    /**
     * One-time chart setup: the empty-data message, the Y tick number format and the tip strings.
     * It leaves the chart in loading mode until setChartData draws real data.
     */
    private void initChart(EnergyChart chart) {
        chart.setTag(null);

        chart.setNoDataTipMsg(getResources().getString(R.string.deviceenergypage_chart_nodata));

        FixedTickNumberChartAxis y1 = (FixedTickNumberChartAxis) chart.getChartAxisY1();
        DecimalFormat tickTextFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_valueformatstr));
        y1.setTickValueFormat(tickTextFormat);
        chart.setTipMsgCurValueStr(getResources().getString(R.string.deviceenergypage_chart_currentvaluetipmsgstr));
        chart.setTipValueFormatStr(getResources().getString(R.string.deviceenergypage_chart_valueformatstr));

        mChart.setToLoadingMode();
    }

    /**
     * Draws one period's result into the chart, list and share intent. A null readResult means the
     * read is pending, so the loading state is shown; a true result with data draws everything; a
     * false result or null data shows an empty chart. The chart index is updated only when a
     * result exists, which tells the refresh loop the period is drawn.
     */
    private void setChartData(EnergyChart chart, int viewMode, EnergyDataExportFunction.EnergyData energyData, int index, int year, int month) {
        if (viewMode == VIEW_MODE_MONTH) {
            // The title comes from the spinner's selected label, so callers must have the spinner
            // on the same index as the data passed in.
            mChart.setTitleText(mArrayAdapter.getItem(mSpinner.getSelectedItemPosition()));

            if (energyData.readResult == null) {
                mChart.setToLoadingMode();

                mListViewAdapter.clear();
                mListViewAdapter.notifyDataSetChanged();

                // Clearing the share intent means the share action has nothing to send while no
                // data is shown.
                mShareActionProvider.setShareIntent(null);
            } else {
                if (energyData.readResult == true) {
                    if (energyData.data != null) {
                        // The Y axis scale comes from the device's energy parameter. When its
                        // display value is null the method returns with nothing drawn and the
                        // chart index unchanged, so the refresh loop tries again on its next run
                        // while it is still reposting.
                        Param deviceCapacityParam = mDevice.getConfig().getParamConfig().get(mEnergyParamId);
                        Double deviceCapacity = deviceCapacityParam.getDisplayValue();

                        if (deviceCapacity == null) {
                            return;
                        }

                        // Month full scale is ten times the parameter value. A value of 5 gives a
                        // Y range of 0 to 50 with ticks at 12.5, 25, 37.5 and 50.
                        float deviceFullScaleValue = deviceCapacity.floatValue() * 10f;

                        chart.setTipMsgAverageValueStr(getResources().getString(R.string.deviceenergypage_chart_month_averagevaluetipmsgstr));

                        final FixedTickNumberChartAxis y1 = (FixedTickNumberChartAxis) chart.getChartAxisY1();
                        y1.setMinValue(0);
                        y1.setMaxValue(deviceFullScaleValue);

                        ArrayList<FixedTickContinuousDataChartAxis.FixedTick> fixedTicks = new ArrayList<FixedTickContinuousDataChartAxis.FixedTick>();
                        fixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(deviceFullScaleValue * 0.25f));
                        fixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(deviceFullScaleValue * 0.5f));
                        fixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(deviceFullScaleValue * 0.75f));
                        fixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(deviceFullScaleValue));
                        y1.setFixedTicks(fixedTicks);

                        // With a 30-day span the X axis pads 5% of the span on each side: the
                        // minimum is 1 - 1.5 = -0.5 and the maximum is 1 + 30 + 1.5 = 32.5, so
                        // days 1 to 31 are never drawn on the edge.
                        float month_dataSpanInDays = 30f;
                        int month_dataDispCount = 31;
                        final FixedTickNumberChartAxis x = (FixedTickNumberChartAxis) chart.getChartAxisX();
                        final DecimalFormat dateDataAttachParamTextFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_month_dateformatstr));
                        x.setTickValueFormat(dateDataAttachParamTextFormat);

                        x.setMinValue(1f - 0.05f * month_dataSpanInDays);
                        x.setMaxValue(1f + (float) (month_dataDispCount - 1) + 0.05f * month_dataSpanInDays);

                        ArrayList<FixedTickContinuousDataChartAxis.FixedTick> xFixedTicks = new ArrayList<FixedTickContinuousDataChartAxis.FixedTick>();
                        // Ticks are placed weekly, at days 1, 8, 15, 22 and 29.
                        xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(1f));
                        xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(8f));
                        xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(15f));
                        xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(22f));
                        xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(29f));
                        x.setFixedTicks(xFixedTicks);

                        ArrayList<EnergyChart.EnergyData> energyDatas = new ArrayList<EnergyChart.EnergyData>();
                        mListViewAdapter.clear();

                        DecimalFormat dateFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_month_dateformatstr));
                        DecimalFormat valueFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_valueformatstr));

                        ArrayList<String> tempList = new ArrayList<String>(month_dataDispCount);

                        // Only the month's real day count is read from the data array, so data[0]
                        // to data[dayCount-1] are used and any later slots are ignored.
                        int dayCount = Utils.getDayCountOfMonth(year, month);

                        for (int curDay = 1; curDay <= dayCount; curDay++) {
                            energyDatas.add(new EnergyChart.EnergyData(curDay, energyData.data[curDay - 1]));

                            String dateText = dateFormat.format((curDay));
                            String valueText = valueFormat.format(energyData.data[curDay - 1]);
                            String tipText = getResources().getString(R.string.deviceenergypage_chart_currentvaluetipmsgstr);
                            // Each list and share line is the current-value tip format filled with
                            // the day text and the value text.
                            tempList.add(String.format(tipText, dateText, valueText));
                        }

                        // Packs the lines into rows of three, with a shorter last row. For
                        // example, 31 days give ten full rows and one row with a single cell, and
                        // 29 days give nine full rows and one row with two cells.
                        int hasAddCount = 0;
                        while (hasAddCount < tempList.size()) {
                            int thisTimeAddCount = tempList.size() - hasAddCount;
                            if (thisTimeAddCount > 3) {
                                thisTimeAddCount = 3;
                            }
                            if (thisTimeAddCount == 3) {
                                mListViewAdapter.addListItem(new EnergyDataItem(tempList.get(hasAddCount), tempList.get(hasAddCount + 1), tempList.get(hasAddCount + 2)));
                            } else if (thisTimeAddCount == 2) {
                                mListViewAdapter.addListItem(new EnergyDataItem(tempList.get(hasAddCount), tempList.get(hasAddCount + 1), null));
                            } else if (thisTimeAddCount == 1) {
                                mListViewAdapter.addListItem(new EnergyDataItem(tempList.get(hasAddCount), null, null));
                            }
                            hasAddCount += thisTimeAddCount;
                        }

                        chart.setEnergyDatas(energyDatas, true);
                        mListViewAdapter.notifyDataSetChanged();

                        // The share text is the page title with the period label, followed by
                        // every per-day line, wrapped by Utils.getShareText with the device
                        // details.
                        ArrayList<String> shareLines = new ArrayList<String>();
                        shareLines.add(getResources().getString(R.string.deviceenergypage_title) + ": " + mArrayAdapter.getItem(mSpinner.getSelectedItemPosition()));
                        shareLines.addAll(tempList);
                        String shareText = Utils.getShareText(mDevice, mDeviceBasicInfo, getResources(), shareLines);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        mShareActionProvider.setShareIntent(intent);
                    } else {
                        mChart.setEnergyDatas(null, false);
                        mListViewAdapter.clear();
                        mListViewAdapter.notifyDataSetChanged();

                        mShareActionProvider.setShareIntent(null);
                    }
                } else {
                    mChart.setEnergyDatas(null, false);
                    mListViewAdapter.clear();
                    mListViewAdapter.notifyDataSetChanged();

                    mShareActionProvider.setShareIntent(null);
                }

                // Records which month index is now drawn, including empty or failed results, so
                // the refresh loop stops redrawing it.
                mChartMonthIndex = index;
            }
        } else {
            // Year branch: same structure as the month branch, but with twelve monthly values and
            // a larger scale.
            mChart.setTitleText(mArrayAdapter.getItem(mSpinner.getSelectedItemPosition()));

            if (energyData.readResult == null) {
                mChart.setToLoadingMode();

                mListViewAdapter.clear();
                mListViewAdapter.notifyDataSetChanged();

                mShareActionProvider.setShareIntent(null);
            } else {
                if (energyData.readResult == true) {
                    if (energyData.data != null) {
                        Param deviceCapacityParam = mDevice.getConfig().getParamConfig().get(mEnergyParamId);
                        Double deviceCapacity = deviceCapacityParam.getDisplayValue();

                        if (deviceCapacity == null) {
                            return;
                        }

                        // Year full scale is the month scale times 31. A value of 5 gives 5 × 10 ×
                        // 31 = 1550, with ticks at 387.5, 775, 1162.5 and 1550.
                        float deviceFullScaleValue = deviceCapacity.floatValue() * 10f * 31f;

                        chart.setTipMsgAverageValueStr(getResources().getString(R.string.deviceenergypage_chart_year_averagevaluetipmsgstr));

                        final FixedTickNumberChartAxis y1 = (FixedTickNumberChartAxis) chart.getChartAxisY1();
                        y1.setMinValue(0);
                        y1.setMaxValue(deviceFullScaleValue);

                        ArrayList<FixedTickContinuousDataChartAxis.FixedTick> fixedTicks = new ArrayList<FixedTickContinuousDataChartAxis.FixedTick>();
                        fixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(deviceFullScaleValue * 0.25f));
                        fixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(deviceFullScaleValue * 0.5f));
                        fixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(deviceFullScaleValue * 0.75f));
                        fixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(deviceFullScaleValue));
                        y1.setFixedTicks(fixedTicks);

                        // An 11-month span pads the X axis by 0.55 on each side, giving a range of
                        // 0.45 to 12.55 for months 1 to 12.
                        float month_dataSpanInDays = 11f;
                        int month_dataDispCount = 12;
                        final FixedTickNumberChartAxis x = (FixedTickNumberChartAxis) chart.getChartAxisX();
                        final DecimalFormat dateDataAttachParamTextFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_year_dateformatstr));
                        x.setTickValueFormat(dateDataAttachParamTextFormat);

                        x.setMinValue(1f - 0.05f * month_dataSpanInDays);
                        x.setMaxValue(1f + (float) (month_dataDispCount - 1) + 0.05f * month_dataSpanInDays);

                        ArrayList<FixedTickContinuousDataChartAxis.FixedTick> xFixedTicks = new ArrayList<FixedTickContinuousDataChartAxis.FixedTick>();
                        xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(1f));
                        xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(4f));
                        xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(7f));
                        xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(10f));
                        xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(12f));
                        x.setFixedTicks(xFixedTicks);

                        ArrayList<EnergyChart.EnergyData> energyDatas = new ArrayList<EnergyChart.EnergyData>();
                        mListViewAdapter.clear();

                        DecimalFormat dateFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_year_dateformatstr));
                        DecimalFormat valueFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_valueformatstr));

                        ArrayList<String> tempList = new ArrayList<String>(month_dataDispCount);

                        // Reads exactly twelve values, so the year data array must hold at least
                        // twelve entries. The twelve lines fill four rows of three in the list.
                        for (int curMonth = 1; curMonth <= 12; curMonth++) {
                            energyDatas.add(new EnergyChart.EnergyData(curMonth, energyData.data[curMonth - 1]));

                            String dateText = dateFormat.format((curMonth));
                            String valueText = valueFormat.format(energyData.data[curMonth - 1]);
                            String tipText = getResources().getString(R.string.deviceenergypage_chart_currentvaluetipmsgstr);
                            tempList.add(String.format(tipText, dateText, valueText));
                        }

                        int hasAddCount = 0;
                        while (hasAddCount < tempList.size()) {
                            int thisTimeAddCount = tempList.size() - hasAddCount;
                            if (thisTimeAddCount > 3) {
                                thisTimeAddCount = 3;
                            }
                            if (thisTimeAddCount == 3) {
                                mListViewAdapter.addListItem(new EnergyDataItem(tempList.get(hasAddCount), tempList.get(hasAddCount + 1), tempList.get(hasAddCount + 2)));
                            } else if (thisTimeAddCount == 2) {
                                mListViewAdapter.addListItem(new EnergyDataItem(tempList.get(hasAddCount), tempList.get(hasAddCount + 1), null));
                            } else if (thisTimeAddCount == 1) {
                                mListViewAdapter.addListItem(new EnergyDataItem(tempList.get(hasAddCount), null, null));
                            }
                            hasAddCount += thisTimeAddCount;
                        }

                        chart.setEnergyDatas(energyDatas, true);
                        mListViewAdapter.notifyDataSetChanged();

                        ArrayList<String> shareLines = new ArrayList<String>();
                        shareLines.add(getResources().getString(R.string.deviceenergypage_title) + ": " + mArrayAdapter.getItem(mSpinner.getSelectedItemPosition()));
                        shareLines.addAll(tempList);
                        String shareText = Utils.getShareText(mDevice, mDeviceBasicInfo, getResources(), shareLines);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        mShareActionProvider.setShareIntent(intent);
                    } else {
                        mChart.setEnergyDatas(null, false);
                        mListViewAdapter.clear();
                        mListViewAdapter.notifyDataSetChanged();

                        mShareActionProvider.setShareIntent(null);
                    }
                } else {
                    mChart.setEnergyDatas(null, false);
                    mListViewAdapter.clear();
                    mListViewAdapter.notifyDataSetChanged();

                    mShareActionProvider.setShareIntent(null);
                }

                // Records which year index is now drawn, which stops the refresh loop from drawing
                // it again.
                mChartYearIndex = index;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.device_energy, menu);
        // setChartData calls setShareIntent on this provider, so the menu must exist before the
        // first chart update. It starts with no intent, which leaves nothing to share.
        MenuItem shareItem = menu.findItem(R.id.deviceenergypage_menu_share);
        mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();

        mShareActionProvider.setShareIntent(null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        // The up button simply finishes the activity.
        if (id == android.R.id.home) {
            finish();
            handled = true;
        } else if (id == R.id.deviceenergypage_menu_save) {
            // Export waits until the read frame has finished. Before that, or when no frame exists
            // yet, only a tip toast is shown.
            if (mFrame != null && mFrame.isDone()) {
                if (!mFunction.hasBasicInfo()) {
                    Toast.makeText(ConfigurableDeviceEnergyActivity.this, R.string.deviceenergypage_save_tip2, Toast.LENGTH_SHORT).show();
                } else {
                    // Builds a CSV text: a line with the save date, then a month section and a
                    // year section, each with a header row of column numbers and one row per
                    // period that was read successfully. Lines end with CRLF. Nothing is saved
                    // when the header builder returns null.
                    StringBuilder sb = Utils.getShareStringBuilder(mDevice, mDeviceBasicInfo, getResources());

                    if (sb != null) {
                        sb.append(String.format(getResources().getString(R.string.deviceenergypage_save_yearmonthday),
                                        mFunction.getCurSaveYear(),
                                        mFunction.getCurSaveMonth(),
                                        mFunction.getCurSaveDay()
                                )
                        );
                        sb.append("\r\n");

                        DecimalFormat dayFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_month_dateformatstr));
                        DecimalFormat monthFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_year_dateformatstr));
                        String monthDayFormatStr = getResources().getString(R.string.deviceenergypage_list_month_formatstr);
                        String yearFormatStr = getResources().getString(R.string.deviceenergypage_list_year_formatstr);
                        DecimalFormat valueFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_valueformatstr));

                        int i;

                        if (mFunction.getMonthCount() > 0) {
                            sb.append("\r\n");

                            sb.append(getResources().getString(R.string.deviceenergypage_save_month));

                            // The header always lists 31 day columns, while each month row below
                            // has only as many values as that month has days.
                            for (i = 1; i <= 31; i++) {
                                sb.append(",");
                                sb.append(dayFormat.format(i));
                            }

                            sb.append("\r\n");

                            Calendar cal = Calendar.getInstance();
                            cal.set(mFunction.getCurSaveYear(), mFunction.getCurSaveMonth() - 1, mFunction.getCurSaveDay());
                            cal.add(Calendar.MONTH, 1);

                            for (i = 0; i < mFunction.getMonthCount(); i++) {
                                cal.add(Calendar.MONTH, -1);

                                int year = cal.get(Calendar.YEAR);
                                int month = cal.get(Calendar.MONTH) + 1;

                                EnergyDataExportFunction.EnergyData energyData = mFunction.getMonthEnergy(year, month);
                                // readResult is tested for null before being compared to true,
                                // because the comparison unboxes it. Periods that are pending,
                                // failed or have no data get no row at all.
                                if (energyData.readResult != null && energyData.readResult == true) {
                                    if (energyData.data != null) {
                                        sb.append(String.format(monthDayFormatStr, year, month));

                                        int dayCount = Utils.getDayCountOfMonth(year, month);

                                        for (int j = 1; j <= dayCount; j++) {
                                            sb.append(",");
                                            sb.append(valueFormat.format(energyData.data[j - 1]));
                                        }

                                        sb.append("\r\n");
                                    }
                                }
                            }
                        }

                        if (mFunction.getYearCount() > 0) {
                            sb.append("\r\n");

                            sb.append(getResources().getString(R.string.deviceenergypage_save_year));

                            // The year section header lists months 1 to 12, and each year row
                            // below has exactly twelve values.
                            for (i = 1; i <= 12; i++) {
                                sb.append(",");
                                sb.append(monthFormat.format(i));
                            }

                            sb.append("\r\n");

                            Calendar cal = Calendar.getInstance();
                            cal.set(mFunction.getCurSaveYear(), mFunction.getCurSaveMonth() - 1, mFunction.getCurSaveDay());
                            cal.add(Calendar.YEAR, 1);

                            for (i = 0; i < mFunction.getYearCount(); i++) {
                                cal.add(Calendar.YEAR, -1);

                                int year = cal.get(Calendar.YEAR);

                                EnergyDataExportFunction.EnergyData energyData = mFunction.getYearEnergy(year);
                                if (energyData.readResult != null && energyData.readResult == true) {
                                    if (energyData.data != null) {
                                        sb.append(String.format(yearFormatStr, year));

                                        for (int j = 1; j <= 12; j++) {
                                            sb.append(",");
                                            sb.append(valueFormat.format(energyData.data[j - 1]));
                                        }

                                        sb.append("\r\n");
                                    }
                                }
                            }
                        }

                        // Hands the text to Utils.saveTextToFile, which is given the device's
                        // model, serial number and location, the page title and the "csv"
                        // extension.
                        Utils.saveTextToFile(ConfigurableDeviceEnergyActivity.this
                                , sb.toString()
                                , getResources()
                                , mDeviceBasicInfo.getModel()
                                , mDeviceBasicInfo.getSerialNumber()
                                , mDeviceBasicInfo.getLocation()
                                , getResources().getString(R.string.deviceenergypage_title)
                                , "csv"
                        );
                    }
                }
            } else {
                Toast.makeText(ConfigurableDeviceEnergyActivity.this, R.string.deviceenergypage_save_tip1, Toast.LENGTH_SHORT).show();
            }

            handled = true;
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Until basic info arrives, the content layout is hidden and the tip panel shows the
        // connecting message. The refresh loop swaps the two panels later.
        mRelativeLayout.setVisibility(View.INVISIBLE);
        mLinearLayout.setVisibility(View.VISIBLE);
        mTextViewTip.setText(R.string.deviceenergypage_tip_connecting);

        Intent gattServiceIntent = new Intent(this, ConfigurableDeviceViewService.class);
        // Binding is asynchronous, and all device work starts from onServiceConnected.
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Releases the device view, but only when the service is still bound.
        if (mDeviceViewService != null) {
            mDeviceViewService.unviewDevice(mDeviceBasicInfo.getDeviceAddress());
        }

        // Clearing mCanRefresh makes any run of mRefreshRunnable that is already posted return
        // without doing anything or reposting, which ends the loop.
        mCanRefresh = false;
        mDevice = null;
        this.unbindService(mServiceConnection);
        mDeviceViewService = null;

        if (mFrame != null) {
            // Cancels the frame so no read continues after the activity is no longer visible.
            mFrame.cancel();
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast relies on the service returning its LocalBinder, which it does for a local
            // binding.
            mDeviceViewService = ((ConfigurableDeviceViewService.LocalBinder) service).getService();

            // When the service gives no device for this info, the page cannot show anything, so it
            // shows a toast and closes.
            mDevice = mDeviceViewService.viewDevice(mDeviceBasicInfo);

            if (mDevice == null) {
                Toast.makeText(ConfigurableDeviceEnergyActivity.this, R.string.devicepage_no_view_device, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            mFunction = (EnergyDataExportFunction) mDevice.getConfig().getFunction(mFunctionId);
            // Resetting the basic-info result to null sends the refresh loop back to its
            // connecting and reading phase after every bind, including one after onStop.
            mFunction.setBasicInfoReadResult(null);

            // -1 marks both charts as not drawn, and mFrame is cleared so the loop writes a fresh
            // frame for this connection.
            mChartYearIndex = -1;
            mChartMonthIndex = -1;
            mHasInitUI = false;
            mFrame = null;

            mCanRefresh = true;

            // Starts the polling loop. Each run decides on its own whether to post the next one.
            mHandler.postDelayed(mRefreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes onStop skip unviewDevice for a service that is already
            // gone.
            mDeviceViewService = null;
        }
    };

    /**
     * Polls every 500 ms while mCanRefresh holds. It moves through these phases: wait for the
     * connection, write one frame once connected, build the UI once basic info is read, then
     * redraw while the frame runs and once when it is done. It stops reposting once the frame is
     * done or the basic info turns out empty.
     */
    private Runnable mRefreshRunnable = new Runnable() {

        @Override
        public void run() {
            if (mCanRefresh) {
                if (mFunction.getBasicInfoReadResult() == null) {
                    // 正在连接中，或正在读取基本信息
                    mRelativeLayout.setVisibility(View.INVISIBLE);
                    mLinearLayout.setVisibility(View.VISIBLE);

                    // While the device is still connecting, only the tip is updated. The frame is
                    // written on the first run after connecting ends, and the null check makes
                    // sure it is written only once.
                    if (mDevice.isConnecting()) {
                        mTextViewTip.setText(R.string.deviceenergypage_tip_connecting);
                    } else {
                        if (mFrame == null) {
                            mFrame = new EnergyDataExportModbusFrame(mFunction, mDevice.getConfig(), null, null);
                            mDevice.writeFrame(mFrame);
                            mTextViewTip.setText(R.string.deviceenergypage_tip_reading);
                        }
                    }

                    // This phase always reposts, because the basic info is still expected.
                    mHandler.postDelayed(mRefreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);
                } else {
                    if (mFunction.hasBasicInfo()) {
                        // 已读取到基本信息

                        if (!mHasInitUI) {
                            mHasInitUI = true;

                            mRelativeLayout.setVisibility(View.VISIBLE);
                            mLinearLayout.setVisibility(View.INVISIBLE);

                            // A device that reports no years gets month mode only, and the switch
                            // button is removed so year mode cannot be chosen.
                            if (mFunction.getYearCount() <= 0) {
                                mViewMode = VIEW_MODE_MONTH;
                                mButtonSwitch.setVisibility(View.GONE);
                            }

                            // First drawing of the spinner and chart. It runs once, because
                            // mHasInitUI is already set.
                            swicthViewMode(mViewMode);
                        }

                        // After the frame is done the loop ends (the run that finds it done still
                        // draws the last read), and later selections are handled by refreshChart alone.
                        if (!mFrame.isDone()) {
                            mHandler.postDelayed(mRefreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);
                        }

                            // The chart is redrawn only when it shows a different index than the
                            // one selected, for example -1 after a new read was requested, and
                            // only once the read result is no longer null.
                            if (mViewMode == VIEW_MODE_MONTH) {
                                // 正在显示月页面，月数据已读取到？
                                if (mViewMonthIndex != mChartMonthIndex) {
                                    if (convertMonthIndexToDate(mViewMonthIndex, mYearMonth)) {
                                        // 图表尚未显示当月数据，读取完成后刷新图表
                                        EnergyDataExportFunction.EnergyData energyData;
                                        energyData = mFunction.getMonthEnergy(mYearMonth.year, mYearMonth.month);
                                        if (energyData != null) {
                                            if (energyData.readResult != null) {
                                                setChartData(mChart, mViewMode, energyData, mViewMonthIndex, mYearMonth.year, mYearMonth.month);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // 正在显示年页面，年数据已读取到？
                                if (mViewYearIndex != mChartYearIndex) {
                                    if (convertYearIndexToDate(mViewYearIndex, mYearMonth)) {
                                        // 图表尚未显示当年数据，读取完成后刷新图表
                                        EnergyDataExportFunction.EnergyData energyData;
                                        energyData = mFunction.getYearEnergy(mYearMonth.year);
                                        if (energyData != null) {
                                            if (energyData.readResult != null) {
                                                setChartData(mChart, mViewMode, energyData, mViewYearIndex, mYearMonth.year, 0);
                                            }
                                        }
                                    }
                                }
                            }
                    } else {
                        // Basic info was read but holds nothing. The loop stops here without
                        // reposting, and the dialog's OK button closes the page through
                        // onDialogOkClick.
                        mTextViewTip.setText(R.string.deviceenergypage_tip_nodata);
                        mProgressBar.setVisibility(View.INVISIBLE);
                        MessageDialogFragment.newInstance(getResources().getString(R.string.deviceenergypage_tip_nodata)).show(getSupportFragmentManager(), "MessageDialogFragment");
                    }
                }
            }
        }
    };

    /**
     * True only between onServiceConnected and onStop. Every run of the refresh loop checks it
     * first.
     */
    private boolean mCanRefresh = false;

    @Override
    public void onDialogOkClick(MessageDialogFragment dialog) {
        // Called from the no-data dialog, and leaves the page because there is nothing to show.
        finish();
    }
}
