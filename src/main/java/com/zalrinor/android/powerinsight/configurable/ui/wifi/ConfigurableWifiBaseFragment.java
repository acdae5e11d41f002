/*
 * Builds a scrolling list of cards from a PageParam (tables, bar groups, info rows and power curve
 * charts) and refreshes their values once a second from the host activity's device parameter map.
 * onCreate reads the device info and page param from the arguments, and initPageViews builds every
 * card once into mPageViews. The adapter hands those prebuilt views back by position. Maps bind
 * each built widget to its config and record whether its axis range is known yet, and refreshUI
 * walks those maps on each tick. onResume starts the refresh loop and onPause stops it through
 * mCanRefreshData.
 */
package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.DensityUtil;
import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.Utils;
import com.zalrinor.android.powerinsight.chart.FixedTickContinuousDataChartAxis.FixedTick;
import com.zalrinor.android.powerinsight.chart.FixedTickHourMinuteChartAxis;
import com.zalrinor.android.powerinsight.chart.FixedTickNumberChartAxis;
import com.zalrinor.android.powerinsight.chart.PowerCurveChart;
import com.zalrinor.android.powerinsight.chart.PowerCurveChart.PowerCurvePoint;
import com.zalrinor.android.powerinsight.chart.PowerCurveChartBasicInfo;
import com.zalrinor.android.powerinsight.config.BitMapParam;
import com.zalrinor.android.powerinsight.config.DecimalMapParam;
import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.config.PowerCurveParam;
import com.zalrinor.android.powerinsight.configurable.BarViewParam;
import com.zalrinor.android.powerinsight.configurable.BarViewParam.BarParam;
import com.zalrinor.android.powerinsight.configurable.CurveViewParam;
import com.zalrinor.android.powerinsight.configurable.InfoViewParam;
import com.zalrinor.android.powerinsight.configurable.PageParam;
import com.zalrinor.android.powerinsight.configurable.TableViewParam;
import com.zalrinor.android.powerinsight.configurable.TableViewParam.TableLineParam;
import com.zalrinor.android.powerinsight.configurable.TableViewParam.TableRowParam;
import com.zalrinor.android.powerinsight.configurable.ViewParam;
import com.zalrinor.android.powerinsight.configurable.view.BarView;
import com.zalrinor.android.powerinsight.configurable.view.TableView;
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.WifiDevice;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurableWifiBaseFragment extends ListFragment {
    private final static String TAG = "com.zalrinor.android.powerinsight.configurable.ui.ConfigurableWifiBaseFragment";
    private final static String DEVICE_KEY = "com.zalrinor.android.powerinsight.ConfigurableWifiBaseFragment.DEVICE_KEY";
    private final static String PAGE_PARAM_KEY = "com.zalrinor.android.powerinsight.ConfigurableWifiBaseFragment.PAGE_PARAM_KEY";
    private final static int DISPLAY_DATA_REFRESH_PERIOD_MILLS = 1000;
    /**
     * Placeholder Y-axis maximum for curve charts whose maximum comes from a device parameter;
     * refreshCurveView replaces it once that parameter has a value.
     */
    private final static int MAX_Y_VALUE_DEFAULT = 12;

    private ConfigurableWifiDeviceBasicInfo mDeviceBasicInfo;
    private PageParam mPageParam;

    /**
     * Set true in onResume and false in onPause; both refreshRunnable and refreshUI check it, so
     * the loop stops rescheduling itself after a pause.
     */
    private boolean mCanRefreshData;
    private BaseAdapter mAdapter;

    private Handler mHandler;

    /**
     * Four dip converted to pixels in onCreate; refreshBarView uses it as the top and bottom
     * margin of every bar segment.
     */
    private int mTopBottomMargin;

    /**
     * Maps a position in the page's view param list to its built view; the entry is null when the
     * view type matched no case in initPageViews.
     */
    private SparseArray<View> mPageViews = new SparseArray<View>();

    /**
     * Curve charts keyed to their config; refreshCurveView iterates this key set, so only charts
     * registered here are refreshed.
     */
    private HashMap<PowerCurveChart, CurveViewParam> mCurveViewParamBindMap = new HashMap<PowerCurveChart, CurveViewParam>();
    /**
     * True once a chart's Y maximum is final, either taken from the config or already read from
     * its max parameter; false while it still waits for that parameter.
     */
    private HashMap<PowerCurveChart, Boolean> mCurveMaxValueStateBindMap = new HashMap<PowerCurveChart, Boolean>();
    /**
     * Axis and tooltip settings per chart; refreshCurveView mutates them, and the same object is
     * passed to the detail activity on click.
     */
    private HashMap<PowerCurveChart, PowerCurveChartBasicInfo> mCurveViewBasicInfoBindMap = new HashMap<PowerCurveChart, PowerCurveChartBasicInfo>();

    private OnClickListener mOnCurveChartClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startPowerCurveChartActivity((PowerCurveChart) v);
        }
    };

    /**
     * Bar views keyed to their config; the four maps below track whether each bound is known and
     * its integer value once known.
     */
    private HashMap<BarView, BarViewParam> mBarViewParamBindMap = new HashMap<BarView, BarViewParam>();
    private HashMap<BarView, Boolean> mBarViewMaxValueStateBindMap = new HashMap<BarView, Boolean>();
    private HashMap<BarView, Integer> mBarViewMaxValueBindMap = new HashMap<BarView, Integer>();
    private HashMap<BarView, Boolean> mBarViewMinValueStateBindMap = new HashMap<BarView, Boolean>();
    private HashMap<BarView, Integer> mBarViewMinValueBindMap = new HashMap<BarView, Integer>();

    /**
     * Keyed by parameter id, so there is one cell per id; a later cell with the same id replaces
     * an earlier one in this map.
     */
    private HashMap<String, TextView> mTableViewParamBindMap = new HashMap<String, TextView>();
    /**
     * Whether a bound cell should append the parameter's unit after its value.
     */
    private HashMap<TextView, Boolean> mTableRowShowUnitMap = new HashMap<TextView, Boolean>();

    /**
     * Refreshes, then schedules itself again. removeCallbacks first drops any copy already
     * pending, such as the one refreshUI posts when no device is present, so at most one run stays
     * queued.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCanRefreshData) {
                refreshUI();
                mHandler.removeCallbacks(refreshRunnable);
                mHandler.postDelayed(refreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);
            }
        }
    };

    /**
     * Stores both parcelables in the arguments bundle; onCreate reads them back under the same
     * keys.
     */
    public static ConfigurableWifiBaseFragment newInstance(ConfigurableWifiDeviceBasicInfo deviceBasicInfo, PageParam pageParam) {
        Bundle args = new Bundle();
        args.putParcelable(DEVICE_KEY, deviceBasicInfo);
        args.putParcelable(PAGE_PARAM_KEY, pageParam);
        ConfigurableWifiBaseFragment fragment = new ConfigurableWifiBaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page param must be read before initPageViews. The adapter only reads mPageViews when
        // asked, so creating it before the views are built is harmless.
        mDeviceBasicInfo = getArguments().getParcelable(DEVICE_KEY);
        mPageParam = getArguments().getParcelable(PAGE_PARAM_KEY);
        mHandler = new Handler();
        mTopBottomMargin = DensityUtil.dip2px(getActivity(), 4);
        mAdapter = new BaseFragmentAdapter();
        initPageViews();
        setListAdapter(mAdapter);
    }

    /**
     * getView ignores convertView and returns the prebuilt view for the position, so each card
     * keeps one widget instance and the bindings held in the maps stay valid.
     */
    private class BaseFragmentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // initPageViews puts an entry for every index, so this count equals the number of view
            // params.
            return mPageViews.size();
        }

        @Override
        public Object getItem(int position) {
            return mPageParam.getViewParams().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mPageViews.get(position);
        }
    }

    /**
     * Fills the tooltip and tick strings from resources and sets the Y axis to run from 0 to
     * maxValue, with ticks at 33% and 66%. For example, 12 gives ticks at 3.96 and 7.92.
     */
    private PowerCurveChartBasicInfo newPowerCurveChartBasicInfo(int maxValue) {
        PowerCurveChartBasicInfo powerCurveChartBasicInfo = new PowerCurveChartBasicInfo();
        powerCurveChartBasicInfo.mNoDataTipMsg = getResources().getString(R.string.deviceinputpage_powerchart_nodata);
        powerCurveChartBasicInfo.mTipMsgCurValueStr = getResources().getString(
                R.string.deviceinputpage_powerchart_tipmsgcurvalueformatstr);
        powerCurveChartBasicInfo.mTipMsgMaxValueStr = getResources().getString(
                R.string.deviceinputpage_powerchart_tipmsgmaxvalueformatstr);
        powerCurveChartBasicInfo.mTipTimeFormatStr =
                getResources().getString(R.string.deviceinputpage_powerchart_tiptimeformatstr);
        powerCurveChartBasicInfo.mTipValueFormatStr =
                getResources().getString(R.string.deviceinputpage_powerchart_tipvalueformatstr);
        powerCurveChartBasicInfo.mXFirstTickFormatStr =
                getResources().getString(R.string.deviceinputpage_powerchart_xfirsttickformatstr);
        powerCurveChartBasicInfo.mXTickFormatStr =
                getResources().getString(R.string.deviceinputpage_powerchart_xtickformatstr);
        powerCurveChartBasicInfo.mY1MaxValue = (maxValue);
        powerCurveChartBasicInfo.mY1MinValue = (0);
        powerCurveChartBasicInfo.mY1Ticks[0] = 0.33f * maxValue;
        powerCurveChartBasicInfo.mY1Ticks[1] = 0.66f * maxValue;
        powerCurveChartBasicInfo.mY1TickTextFormatStr =
                getResources().getString(R.string.deviceinputpage_powerchart_y1tickformatstr);
        return powerCurveChartBasicInfo;
    }

    /**
     * Dispatches on each view param's type; the resulting view is stored at the same index so
     * positions line up with the param list.
     */
    private void initPageViews() {
        ArrayList<ViewParam> viewParams = mPageParam.getViewParams();
        for (int index = 0; index < viewParams.size(); index++) {
            View view = null;
            ViewParam viewParam = viewParams.get(index);
            switch (viewParam.getViewType()) {
                case TableViewParam.TYPE_VIEW:
                    view = initTableView(viewParam);
                    break;
                case BarViewParam.TYPE_VIEW:
                    view = initBarView(viewParam);
                    break;
                case InfoViewParam.TYPE_VIEW:
                    view = initInfoView(viewParam);
                    break;
                case CurveViewParam.TYPE_VIEW:
                    view = initCurveView(viewParam);
                    break;
                default:
                    break;
            }
            mPageViews.put(index, view);
        }
    }

    /**
     * Inflates the curve card, titles it from a string resource name and prepares its axes. It
     * registers the chart in the three curve maps before returning the root view.
     */
    private View initCurveView(ViewParam viewParam) {
        View curveViewRoot = View.inflate(getActivity(), R.layout.item_list_curve, null);
        PowerCurveChart curveChart =
                (PowerCurveChart) curveViewRoot.findViewById(R.id.fragment_device_input_powerchart);
        CurveViewParam curveViewParam = (CurveViewParam) viewParam;
        String curveViewTitle = getString(curveViewParam.getTitle());
        curveChart.setTitleText(curveViewTitle);
        String maxIdParam = curveViewParam.getMaxIdParam();
        curveChart.EnableDrag(false);
        // A null tag means no data version has been drawn yet, so the first setChartData call with
        // a positive version draws.
        curveChart.setTag(null);
        // With no max parameter, the fixed config maximum is final. Otherwise the chart starts at
        // the default of 12 with its state set to false, so refreshCurveView swaps in the
        // parameter's value later.
        if (TextUtils.isEmpty(maxIdParam)) {
            Integer maxValue = curveViewParam.getMaxValue();
            PowerCurveChartBasicInfo powerCurveChartBasicInfo =
                    newPowerCurveChartBasicInfo(maxValue.intValue());
            mCurveViewBasicInfoBindMap.put(curveChart, powerCurveChartBasicInfo);
            mCurveMaxValueStateBindMap.put(curveChart, true);
            setChart(curveChart, powerCurveChartBasicInfo);
        } else {
            PowerCurveChartBasicInfo powerCurveChartBasicInfo = newPowerCurveChartBasicInfo(MAX_Y_VALUE_DEFAULT);
            mCurveViewBasicInfoBindMap.put(curveChart, powerCurveChartBasicInfo);
            mCurveMaxValueStateBindMap.put(curveChart, false);
            setChart(curveChart, powerCurveChartBasicInfo);
        }
        mCurveViewParamBindMap.put(curveChart, curveViewParam);
        curveChart.setOnClickListener(mOnCurveChartClickListener);
        return curveViewRoot;
    }

    /**
     * Opens the detail activity only when the chart already has points. It passes the device info,
     * the curve's param id, the chart's basic info and its title.
     */
    private void startPowerCurveChartActivity(PowerCurveChart chart) {
        if (chart.getCurvePoints() != null) {
            Intent intent = new Intent(getActivity(), ConfigurableWifiDevicePowerCurveActivity.class);
            intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableWifiDevicePowerCurveActivity.ARG_DEVICE_KEY",
                    mDeviceBasicInfo);
            intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableWifiDevicePowerCurveActivity.ARG_POWERCURVEPARAM_ID",
                    mCurveViewParamBindMap.get(chart).getParamId());
            intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableWifiDevicePowerCurveActivity.ARG_POWERCURVECHART_INFO",
                    mCurveViewBasicInfoBindMap.get(chart));
            intent.putExtra("com.zalrinor.android.powerinsight.ConfigurableWifiDevicePowerCurveActivity.ARG_POWERCURVE_NAME",
                    chart.getTitleText());
            startActivity(intent);
        }
    }

    /**
     * Redraws only when the parameter's version is positive and differs from the version stored in
     * the chart's tag, so repeated ticks with unchanged data skip the work. The X axis is in
     * minutes, with 60 minutes of padding on each side of the sample span.
     */
    private void setChartData(PowerCurveChart chart, PowerCurveParam param,
            PowerCurveChartBasicInfo powerCurveChartBasicInfo) {
        if (param.getVersion() > 0
                && (chart.getTag() == null || ((Integer) (chart.getTag())).intValue() != param
                        .getVersion())) {
            // With no samples the chart is cleared and the tag is left unchanged, so a later call
            // with the same version that does have samples still redraws.
            if (param.getSamplePointCurCount() > 0) {
                // Uses the maximum sample count, not the current one, so the axis width stays
                // fixed while samples fill in. For example, 25 points at 5 minutes give 120
                // minutes, an axis from 0 to 240, and ticks at 60, 120 and 180.
                int totalMinutes =
                        (param.getSamplePointMaxCount() - 1) * param.getSampleIntervalMinutes();
                Calendar firstSampleTime = param.getFirstSamplePointDateTime();
                Calendar stTime = Calendar.getInstance();
                stTime.setTime(firstSampleTime.getTime());
                // The axis start is one hour before the first sample, so minute 60 on the axis
                // lines up with the first sample's time.
                stTime.add(Calendar.MINUTE, -60);

                FixedTickHourMinuteChartAxis x =
                        (FixedTickHourMinuteChartAxis) chart.getChartAxisX();
                x.setMinValue(0);
                x.setMaxValue(totalMinutes + 120);
                ArrayList<FixedTick> xFixedTicks = new ArrayList<FixedTick>();
                xFixedTicks.add(new FixedTick(60));
                xFixedTicks.add(new FixedTick(60 + totalMinutes / 2));
                xFixedTicks.add(new FixedTick(60 + totalMinutes));
                x.setFixedTicks(xFixedTicks);
                x.setStartDateTime(stTime.getTime());
                x.setFirstTickFormatStr(powerCurveChartBasicInfo.mXFirstTickFormatStr);
                x.setTickFormatStr(powerCurveChartBasicInfo.mXTickFormatStr);

                ArrayList<PowerCurvePoint> curvePoints = new ArrayList<PowerCurvePoint>();
                // Points start at minute 60 and step by the sample interval, one point for each
                // current sample.
                float minute = 60;
                for (int i = 0; i < param.getSamplePointCurCount(); i++) {
                    curvePoints.add(new PowerCurvePoint(minute, param.getSampleDatas()[i]));
                    minute = minute + param.getSampleIntervalMinutes();
                }
                chart.setCurvePoints(curvePoints, true);
                // Records the drawn version so the check at the top skips identical data next
                // time.
                chart.setTag(Integer.valueOf(param.getVersion()));
            } else {
                chart.setCurvePoints(null, false);
            }
        }
    }

    /**
     * Applies the basic info to the Y1 axis and the tooltip strings. It creates exactly two fixed
     * ticks, which refreshCurveView later updates in place.
     */
    private void setChart(PowerCurveChart chart,
            PowerCurveChartBasicInfo powerCurveChartBasicInfo) {
        chart.setNoDataTipMsg(powerCurveChartBasicInfo.mNoDataTipMsg);
        FixedTickNumberChartAxis y1 = (FixedTickNumberChartAxis) chart.getChartAxisY1();
        y1.setMinValue(powerCurveChartBasicInfo.mY1MinValue);
        y1.setMaxValue(powerCurveChartBasicInfo.mY1MaxValue);
        ArrayList<FixedTick> fixedTicks = new ArrayList<FixedTick>();
        fixedTicks.add(new FixedTick(powerCurveChartBasicInfo.mY1Ticks[0]));
        fixedTicks.add(new FixedTick(powerCurveChartBasicInfo.mY1Ticks[1]));
        y1.setFixedTicks(fixedTicks);
        DecimalFormat tickTextFormat =
                new DecimalFormat(powerCurveChartBasicInfo.mY1TickTextFormatStr);
        y1.setTickValueFormat(tickTextFormat);
        chart.setTipMsgMaxValueStr(powerCurveChartBasicInfo.mTipMsgMaxValueStr);
        chart.setTipMsgCurValueStr(powerCurveChartBasicInfo.mTipMsgCurValueStr);
        chart.setTipTimeFormatStr(powerCurveChartBasicInfo.mTipTimeFormatStr);
        chart.setTipValueFormatStr(powerCurveChartBasicInfo.mTipValueFormatStr);
    }

    /**
     * Builds a bar card with one row per BarParam. It labels the axis from fixed config values
     * where no parameter is named, and records in the bar maps which bounds are already known.
     */
    private View initBarView(ViewParam viewParam) {
        BarViewParam barViewParam = (BarViewParam) viewParam;
        BarView view = new BarView(getActivity(), barViewParam.getBarParams().size());
        view.setBackgroundResource(R.drawable.layerlist_card);
        String barTitleResName = barViewParam.getBarTitle();
        String itemTitleResName = barViewParam.getItemTitle();
        int maxValue = barViewParam.getMaxValue();
        String maxValueParam = barViewParam.getMaxValueParam();
        int minValue = barViewParam.getMinValue();
        String minValueParam = barViewParam.getMinValueParam();

        TextView leftTitleViews[] = view.getLeftTextViews();
        ArrayList<BarParam> barParams = barViewParam.getBarParams();
        // Loops over the view's left labels, which BarView was created with barParams.size() of,
        // so each label gets the title of the matching BarParam.
        for (int i = 0; i < leftTitleViews.length; i++) {
            leftTitleViews[i].setText(getString(barParams.get(i).getTitle()));
        }
        // Without a max parameter, the config maximum is shown and stored as final; otherwise only
        // the pending state is recorded.
        if (TextUtils.isEmpty(maxValueParam)) {
            view.getXAxisMaxView().setText(String.valueOf(maxValue));
            mBarViewMaxValueStateBindMap.put(view, true);
            mBarViewMaxValueBindMap.put(view, maxValue);
        } else {
            mBarViewMaxValueStateBindMap.put(view, false);
        }

        if (TextUtils.isEmpty(minValueParam)) {
            view.getXAxisMinView().setText(String.valueOf(minValue));
            mBarViewMinValueStateBindMap.put(view, true);
            mBarViewMinValueBindMap.put(view, minValue);
        } else {
            mBarViewMinValueStateBindMap.put(view, false);
        }

        if (TextUtils.isEmpty(maxValueParam) && TextUtils.isEmpty(minValueParam)) {
            // The middle label is set here only when both bounds are fixed, using integer
            // division; for example, min 20 and max 100 give 60.
            view.getXAxisMiddleView().setText(String.valueOf((maxValue + minValue) / 2));
        }

        view.getBarTitleView().setText(getString(barTitleResName));
        view.getItemTitleView().setText(getString(itemTitleResName));
        mBarViewParamBindMap.put(view, barViewParam);
        return view;
    }

    /**
     * Resolves a string resource by name in the app's package, returning an empty string when the
     * name matches no resource (id 0). It overloads the int-based getString that it calls.
     */
    private String getString(final String resName) {
        int resId =
                getResources().getIdentifier(resName, "string", getActivity().getPackageName());
        return resId == 0 ? "" : getString(resId);
    }

    /**
     * Shows the item name and a fixed "N/A" value; info cards are not bound in any map, so
     * refreshUI never updates them.
     */
    private View initInfoView(ViewParam viewParam) {
        InfoViewParam infoViewParam = (InfoViewParam) viewParam;
        View view = View.inflate(getActivity(), R.layout.device_info_list_item, null);
        TextView itemKeyTv = (TextView) view.findViewById(R.id.device_info_list_item_key);
        String itemKeyResName = infoViewParam.getItemName();
        itemKeyTv.setText(getString(itemKeyResName));
        TextView itemValueTv = (TextView) view.findViewById(R.id.device_info_list_item_value);
        itemValueTv.setText("N/A");
        return view;
    }

    /**
     * Sizes the table from the line count and the row count of the first line. Cells with a title
     * get static text; cells with a param id are registered for refreshTableView.
     */
    private View initTableView(ViewParam viewParam) {

        TableViewParam tableViewParam = (TableViewParam) viewParam;
        int rowWeight[] = tableViewParam.getRowWeight();

        View view = new TableView(getActivity(), tableViewParam.getTableLines().size()
                , tableViewParam.getTableLines().get(0).getTableRows().size(), rowWeight);
        view.setBackgroundResource(R.drawable.layerlist_card);

        ArrayList<TableLineParam> tableLines = tableViewParam.getTableLines();
        for (int i = 0; i < tableLines.size(); i++) {
            for (int j = 0; j < tableLines.get(i).getTableRows().size(); j++) {
                TextView tableItem = ((TableView) view).getTableItem(i, j);

                TableRowParam tableRowParam = tableViewParam.getTableLines().get(i).getTableRows().get(j);
                boolean showUnit = tableRowParam.isShowUnit();
                String tableItemTitleResName = tableRowParam.getRowTitle();
                String tableItemParamId = tableRowParam.getRowParamId();
                if (tableItemTitleResName != null) {
                    tableItem.setText(getString(tableItemTitleResName));
                    tableItem.setTypeface(null, Typeface.NORMAL);
                }

                // A cell may have both a title and a param id; in that case its text is replaced
                // by the value on the first refresh.
                if (tableItemParamId != null) {
                    mTableViewParamBindMap.put(tableItemParamId, tableItem);
                    mTableRowShowUnitMap.put(tableItem, showUnit);
                }
            }
        }
        return view;
    }

    /**
     * Styles the list once its view exists: no divider drawable but a 5 dip gap, no selection
     * highlight, a translucent background and 5 dip padding.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setDivider(null);
        getListView().setSelector(android.R.color.transparent);
        getListView().setDividerHeight(Utils.dip2px(getActivity(), 5));
        getListView().setBackgroundColor(Color.parseColor("#33EFEEF5"));
        int padding = Utils.dip2px(getActivity(), 5);
        getListView().setPadding(padding, padding, padding, padding);
        getListView().setClipToPadding(true);
    }

    /**
     * Enables refreshing and posts the first run immediately; that run keeps rescheduling itself
     * while the flag stays true.
     */
    @Override
    public void onResume() {
        super.onResume();
        mCanRefreshData = true;
        mHandler.post(refreshRunnable);
    }

    /**
     * Only clears the flag; a run already queued still fires but does nothing and does not
     * reschedule.
     */
    @Override
    public void onPause() {
        super.onPause();
        mCanRefreshData = false;
    }

    /**
     * Reads the device from the host activity, which must be a ConfigurableWifiDeviceActivity.
     * Tables, bars and curves are updated from its parameter map, then the adapter is notified so
     * the list redraws.
     */
    private void refreshUI() {
        if (mCanRefreshData) {
            WifiDevice dev = ((ConfigurableWifiDeviceActivity) getActivity()).getDevice();
            if (dev != null) {
                Map<String, Param> paramConfig = dev.getConfig().getParamConfig();
                refreshTableView(paramConfig);
                refreshBarView(paramConfig);
                refreshCurveView(paramConfig);
                mAdapter.notifyDataSetChanged();
            } else {
                // When no device is available yet a retry is posted; the runnable that called this
                // then replaces it with its own single delayed post.
                mHandler.postDelayed(refreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);
            }
        }
    }

    /**
     * For each registered chart, first settles the Y range if it still waits on a max parameter,
     * then passes the curve parameter to setChartData.
     */
    private void refreshCurveView(Map<String, Param> paramConfig) {
        if (mCurveViewParamBindMap.size() > 0) {
            Set<PowerCurveChart> curveCharts = mCurveViewParamBindMap.keySet();
            for (PowerCurveChart powerCurveChart : curveCharts) {
                CurveViewParam curveViewParam = mCurveViewParamBindMap.get(powerCurveChart);
                PowerCurveChartBasicInfo powerCurveChartBasicInfo =
                        mCurveViewBasicInfoBindMap.get(powerCurveChart);
                Boolean powerCurveChartMaxValueInited = mCurveMaxValueStateBindMap.get(powerCurveChart);
                if (!powerCurveChartMaxValueInited) {
                    String maxIdParam = curveViewParam.getMaxIdParam();
                    Param param = paramConfig.get(maxIdParam);
                    Double displayValue = param.getDisplayValue();
                    if (displayValue == null) {
                        // A missing value returns from the whole method, so no later chart in the
                        // set is refreshed on this tick; the next tick tries again.
                        return;
                    }
                    // Floors the value; for example, 230.7 gives a maximum of 230 and ticks at
                    // 75.9 and 151.8.
                    int maxValue = (int) Math.floor(displayValue);
                    Log.e(TAG, String.format("current chart name=%s;maxValue=%d", powerCurveChart.getTitleText(),
                            maxValue));
                    powerCurveChartBasicInfo.mY1MaxValue = (maxValue);
                    powerCurveChartBasicInfo.mY1MinValue = (0);
                    powerCurveChartBasicInfo.mY1Ticks[0] = 0.33f * maxValue;
                    powerCurveChartBasicInfo.mY1Ticks[1] = 0.66f * maxValue;
                    FixedTickNumberChartAxis y1 =
                            (FixedTickNumberChartAxis) powerCurveChart.getChartAxisY1();
                    y1.setMinValue(powerCurveChartBasicInfo.mY1MinValue);
                    y1.setMaxValue(powerCurveChartBasicInfo.mY1MaxValue);
                    // Rewrites the existing tick objects in place; the list holds the two ticks
                    // setChart created, matching the two mY1Ticks values set above.
                    List<FixedTick> fixedTicks = y1.getFixedTicks();
                    for (int i = 0; i < fixedTicks.size(); i++) {
                        fixedTicks.get(i).tickValue = ((powerCurveChartBasicInfo.mY1Ticks[i]));
                    }
                    mCurveMaxValueStateBindMap.put(powerCurveChart, true);
                }
                String paramId = curveViewParam.getParamId();
                PowerCurveParam param = (PowerCurveParam) paramConfig.get(paramId);
                setChartData(powerCurveChart, param, powerCurveChartBasicInfo);
            }
        }
    }

    /**
     * For each bar card, settles the min and max bounds, either from stored values or from their
     * parameters. It then sizes each bar against that range and colours the rows holding the
     * lowest and highest values.
     */
    private void refreshBarView(Map<String, Param> paramConfig) {
        if (mBarViewParamBindMap.size() > 0) {
            Set<BarView> barViews = mBarViewParamBindMap.keySet();
            for (BarView barView : barViews) {
                Boolean isMaxValueInited = mBarViewMaxValueStateBindMap.get(barView);
                BarViewParam barViewParam = mBarViewParamBindMap.get(barView);
                int barMaxValue = 0;
                if (isMaxValueInited) {
                    barMaxValue = (mBarViewMaxValueBindMap.get(barView).intValue());
                } else {
                    String maxValueParam = barViewParam.getMaxValueParam();
                    Param param = paramConfig.get(maxValueParam);
                    Double maxValueDouble = param.getDisplayValue();
                    if (maxValueDouble == null) {
                        // A missing max value returns from the whole method, skipping the
                        // remaining bar cards until the next tick.
                        return;
                    }
                    int maxValue = (int) Math.floor(maxValueDouble);
                    barView.getXAxisMaxView().setText(String.valueOf(maxValue));
                    // Provisional labels shown while only the max is known; the min reads 0 if its
                    // bound is still pending. The middle label is rewritten below once both bounds
                    // are settled.
                    barView.getXAxisMiddleView().setText(String.valueOf(maxValue / 2));
                    if (!mBarViewMinValueStateBindMap.get(barView).booleanValue()) {
                        barView.getXAxisMinView().setText(String.valueOf(0));
                    }
                    mBarViewMaxValueStateBindMap.put(barView, true);
                    mBarViewMaxValueBindMap.put(barView, maxValue);
                    barMaxValue = maxValue;
                }

                int barMinValue = 0;
                Boolean isMinValueInited = mBarViewMinValueStateBindMap.get(barView);
                if (isMinValueInited) {
                    barMinValue = mBarViewMinValueBindMap.get(barView).intValue();
                } else {
                    String minValueParam = barViewParam.getMinValueParam();
                    Param param = paramConfig.get(minValueParam);
                    Double minValueDouble = param.getDisplayValue();
                    if (minValueDouble == null) {
                        // As with the max, a missing min value ends this refresh for all remaining
                        // bar cards.
                        return;
                    }
                    int minValue = (int) Math.floor(minValueDouble);
                    barView.getXAxisMinView().setText(String.valueOf(minValue));
                    barView.getXAxisMiddleView().setText(String.valueOf(minValue / 2));
                    mBarViewMinValueStateBindMap.put(barView, true);
                    mBarViewMinValueBindMap.put(barView, minValue);
                    barMinValue = minValue;
                }

                // The middle label is the integer midpoint of the settled bounds; for example, min
                // -10 and max 50 give 20.
                barView.getXAxisMiddleView().setText(String.valueOf((barMaxValue + barMinValue) / 2));
                ArrayList<BarParam> barParams = barViewParam.getBarParams();
                // Sized by the view's bar count; slots beyond barParams keep 0 and still take part
                // in the colouring loops below.
                double barValues[] = new double[barView.getBar1Views().length];
                // Sentinels so the first value read becomes both the running maximum and minimum.
                double pvMaxCurrent = -Double.MAX_VALUE;
                double pvMinCurrent = Double.MAX_VALUE;
                int i;

                for (i = 0; i < barParams.size(); i++) {
                    BarParam barParam = barParams.get(i);
                    String barParamId = barParam.getBarParamId();
                    Param param = paramConfig.get(barParamId);
                    String paramValueStr = param.getDisplayStr();
                    Double paramValue = param.getDisplayValue();
                    // A missing numeric value counts as 0 for width and colouring, and a missing
                    // display string is shown as "0".
                    if (paramValue == null) {
                        paramValue = 0.0;
                    }
                    barValues[i] = paramValue;
                    if (paramValueStr == null) {
                        paramValueStr = "0";
                    } else {
                        // Display strings of map-style parameters are resource names, so they are
                        // translated to text here.
                        if (param instanceof BitMapParam || param instanceof DecimalMapParam) {
                            paramValueStr = getString(paramValueStr);
                        }
                    }

                    if (paramValue > pvMaxCurrent) {
                        pvMaxCurrent = paramValue;
                    }

                    if (paramValue < pvMinCurrent) {
                        pvMinCurrent = paramValue;
                    }

                    // Clamps the value into the bar range; for example, with a range of 0 to 100,
                    // a value of 130 draws as 100, a full bar.
                    double limitValue;
                    if (paramValue < barMinValue) {
                        limitValue = barMinValue;
                    } else if (paramValue > barMaxValue) {
                        limitValue = barMaxValue;
                    } else {
                        limitValue = paramValue;
                    }
                    barView.getMiddleTextViews()[i].setText(paramValueStr);
                    // The filled part takes weight ration and the empty part 1 - ration, so
                    // together they span the row. For example, min 20, max 120 and value 70 give
                    // 50/100 = 0.5.
                    float ration = (float) (Math.abs(limitValue - barMinValue) / (barMaxValue - barMinValue));
                    LinearLayout.LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, ration);
                    lp.setMargins(0, mTopBottomMargin, 0, mTopBottomMargin);
                    barView.getBar1Views()[i].setLayoutParams(lp);
                    LinearLayout.LayoutParams lp1 = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f - ration);
                    lp1.setMargins(0, mTopBottomMargin, 0, mTopBottomMargin);
                    barView.getBar2Views()[i].setLayoutParams(lp1);
                }
                // When every value is equal all bars use the normal colour. Otherwise bars equal
                // to the lowest value get the min colour and those equal to the highest get the
                // max colour; ties share a colour.
                if (pvMaxCurrent == pvMinCurrent) {
                    for (i = 0; i < barView.getBar1Views().length; i++) {
                        barView.getBar1Views()[i].setBackgroundColor(getResources().getColor(
                                R.color.color_devicepage_bar_normalvalue));
                    }
                } else {
                    for (i = 0; i < barView.getBar1Views().length; i++) {
                        if (barValues[i] == pvMinCurrent) {
                            barView.getBar1Views()[i].setBackgroundColor(getResources().getColor(
                                    R.color.color_devicepage_bar_minvalue));
                        } else if (barValues[i] == pvMaxCurrent) {
                            barView.getBar1Views()[i].setBackgroundColor(getResources().getColor(
                                    R.color.color_devicepage_bar_maxvalue));
                        } else {
                            barView.getBar1Views()[i]
                                    .setBackgroundColor(getResources().getColor(
                                            R.color.color_devicepage_bar_normalvalue));
                        }

                    }
                }
            }

        }

    }

    /**
     * Writes each bound cell's display string, translating map-style values from resource names
     * and appending the unit when the cell asks for it.
     */
    private void refreshTableView(Map<String, Param> paramConfig) {
        if (mTableViewParamBindMap.size() > 0) {
            Set<String> keySet = mTableViewParamBindMap.keySet();
            Resources res = getResources();
            for (String paramId : keySet) {
                Param param = paramConfig.get(paramId);
                String unitResName = param.getUnitResName();
                String paramValue = param.getDisplayStr();
                String paramUnit = null;
                int resId;
                // The unit string is looked up by name in the fixed app package.
                if (unitResName != null) {
                    resId = res.getIdentifier(unitResName, "string", "com.zalrinor.android.powerinsight");
                    paramUnit = (res.getString(resId));
                }

                // A missing display string is shown as "0".
                if (paramValue == null) {
                    paramValue = "0";
                } else {
                    if (param instanceof BitMapParam || param instanceof DecimalMapParam) {
                        resId = res.getIdentifier(paramValue, "string", "com.zalrinor.android.powerinsight");
                        paramValue = res.getString(resId);
                    }
                }

                TextView tableRowView = mTableViewParamBindMap.get(paramId);
                // The unit is appended only when the parameter has one and the cell is set to show
                // units, giving for example "12.5" followed by a space and the unit text.
                if (paramUnit != null && mTableRowShowUnitMap.get(tableRowView).booleanValue()) {
                    paramValue = paramValue + " " + paramUnit;
                }

                tableRowView.setText(paramValue);

            }
        }

    }

}
