/*
 * Shows one device page as a list of cards (tables, bar charts, info rows and power curves), built
 * once from the page parameters in the fragment arguments and refreshed every second from the
 * device's parameter map. Each card is registered in maps that bind the widget to its view
 * parameter and to flags saying whether its axis limits are known yet. The refresh pass walks
 * those maps, reads values by parameter id, and writes text, bar weights and curve points. The
 * loop runs only between onResume and onPause, on the UI thread through a Handler. Tapping a curve
 * that has points opens a detail activity.
 */
package com.zalrinor.android.powerinsight.configurable.ui.ble;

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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.DensityUtil;
import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.Utils;
import com.zalrinor.android.powerinsight.chart.FixedTickContinuousDataChartAxis;
import com.zalrinor.android.powerinsight.chart.FixedTickHourMinuteChartAxis;
import com.zalrinor.android.powerinsight.chart.FixedTickNumberChartAxis;
import com.zalrinor.android.powerinsight.chart.PowerCurveChart;
import com.zalrinor.android.powerinsight.chart.PowerCurveChartBasicInfo;
import com.zalrinor.android.powerinsight.config.BitMapParam;
import com.zalrinor.android.powerinsight.config.DecimalMapParam;
import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.config.PowerCurveParam;
import com.zalrinor.android.powerinsight.configurable.BarViewParam;
import com.zalrinor.android.powerinsight.configurable.CurveViewParam;
import com.zalrinor.android.powerinsight.configurable.InfoViewParam;
import com.zalrinor.android.powerinsight.configurable.PageParam;
import com.zalrinor.android.powerinsight.configurable.TableViewParam;
import com.zalrinor.android.powerinsight.configurable.ViewParam;
import com.zalrinor.android.powerinsight.configurable.view.BarView;
import com.zalrinor.android.powerinsight.configurable.view.TableView;
import com.zalrinor.android.powerinsight.device.ConfigurableDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.Device;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host activity must be a ConfigurableDeviceActivity, because refreshUI casts getActivity() to
 * it to reach the device.
 */
public class ConfigurableBaseFragment extends ListFragment{
    private static final String TAG = "com.zalrinor.android.powerinsight.configurable.ui.ConfigurableBaseFragment";
    
    /** 
     * indicate whether the fragment can refresh the data 
     */
    private boolean mCanRefreshData;
    
    /** the basic info of the device owned by this fragment */
    private ConfigurableDeviceBasicInfo mDeviceBasicInfo;
    
    /**
     * all the views in the device fragment page are include here
     * key: index of the view in the page param
     */
    private SparseArray<View> mPageViews = new SparseArray<View>();
    
    /** the page parameter corresponding to the device fragment page */
    private PageParam mPageParam;
    
    /** for posting runnable to ui thread */
    private Handler mHandler;
    
    /** list adapter corresponding to the list view of the page */
    private BaseAdapter mAdapter;


    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String DEVICE_KEY = "com.zalrinor.android.powerinsight.ConfigurableBaseFragment.DEVICE_KEY";
    private static final String PAGE_PARAM_KEY = "com.zalrinor.android.powerinsight.ConfigurableBaseFragment.PAGE_PARAM_KEY";

    /** the top amd bottom margin for each bar view */
    private int mTopBottomMargin;

    /**
     * Packs the device info and page param into the arguments bundle as Parcelables, so onCreate
     * can read them and the framework can recreate the fragment from the same bundle.
     */
    public static ConfigurableBaseFragment newInstance(ConfigurableDeviceBasicInfo device, PageParam pageParam) {
        Bundle args = new Bundle();
        args.putParcelable(DEVICE_KEY, device);
        args.putParcelable(PAGE_PARAM_KEY, pageParam);
        
        ConfigurableBaseFragment fragment = new ConfigurableBaseFragment();
        fragment.setArguments(args);
        
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Arguments are read here, so the fragment must be created through newInstance; without
        // setArguments, getArguments() is null and this line throws.
        mDeviceBasicInfo = getArguments().getParcelable(DEVICE_KEY);
        mPageParam = getArguments().getParcelable(PAGE_PARAM_KEY);
        
        // The Handler is bound to the looper of the thread running onCreate, the UI thread, so
        // every refresh pass touches views on that thread.
        mHandler = new Handler();
        
        // 4 dp in pixels, used as the top and bottom margin of both bar segments in each bar row
        // in refreshBarView.
        mTopBottomMargin = DensityUtil.dip2px(getActivity(), 4);
        
        // Views are built once, before setListAdapter, and never rebuilt; the adapter only hands
        // out what initPageViews stored.
        mAdapter = new BaseFragmentAdapter();
        initPageViews();

        setListAdapter(mAdapter);
    }
    

    /**
     * The Y1 range is 0 to maxValue, with two ticks at 33% and 66% of the max; for example,
     * maxValue 12 gives ticks 3.96 and 7.92. The x-axis range and start time are not set here but
     * in setChartData on each data update.
     */
    private PowerCurveChartBasicInfo newPowerCurveChartBasicInfo(int maxValue){
        PowerCurveChartBasicInfo powerCurveChartBasicInfo = new PowerCurveChartBasicInfo();
        powerCurveChartBasicInfo.mNoDataTipMsg = getResources().getString(R.string.deviceinputpage_powerchart_nodata);
        powerCurveChartBasicInfo.mTipMsgCurValueStr = getResources().getString(R.string.deviceinputpage_powerchart_tipmsgcurvalueformatstr);
        powerCurveChartBasicInfo.mTipMsgMaxValueStr = getResources().getString(R.string.deviceinputpage_powerchart_tipmsgmaxvalueformatstr);
        powerCurveChartBasicInfo.mTipTimeFormatStr = getResources().getString(R.string.deviceinputpage_powerchart_tiptimeformatstr);
        powerCurveChartBasicInfo.mTipValueFormatStr = getResources().getString(R.string.deviceinputpage_powerchart_tipvalueformatstr);
        powerCurveChartBasicInfo.mXFirstTickFormatStr = getResources().getString(R.string.deviceinputpage_powerchart_xfirsttickformatstr);
        powerCurveChartBasicInfo.mXTickFormatStr = getResources().getString(R.string.deviceinputpage_powerchart_xtickformatstr);
        powerCurveChartBasicInfo.mY1MaxValue = maxValue;
        powerCurveChartBasicInfo.mY1MinValue = 0;
        powerCurveChartBasicInfo.mY1Ticks[0] = powerCurveChartBasicInfo.mY1MaxValue * 0.33f;
        powerCurveChartBasicInfo.mY1Ticks[1] = powerCurveChartBasicInfo.mY1MaxValue * 0.66f;
        powerCurveChartBasicInfo.mY1TickTextFormatStr = getResources().getString(R.string.deviceinputpage_powerchart_y1tickformatstr);
        //对设备的功率曲线的基本信息对象进行简单的初始化，其中与特定设备参数相关的信息，
        //不在这里进行初始化，而在监测到设备的关键参数时，再动态地进行初始化。
        
        return powerCurveChartBasicInfo;
    }
    
    /** 
     * create all the views corresponding to each view param of page param 
     */
    private void initPageViews() {
        ArrayList<ViewParam> viewParams = mPageParam.getViewParams();
        
        // Position i in mPageViews matches index i in the view params list, which getItem and
        // getView rely on. A view type outside the four cases leaves null stored at that position.
        for (int i = 0; i < viewParams.size(); ++i) {
            View view = null;
            ViewParam viewParam = viewParams.get(i);
            
            switch(viewParam.getViewType()) {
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
            }
            
            mPageViews.put(i, view);
        }
    }
    
    /**
     * Per-chart state, keyed by the chart instance: the view param it shows, whether its Y1 max is
     * final, and its basic info. The max is final from the start when it is fixed, and false until
     * the max parameter has been read. The basic info object is also passed to the detail
     * activity.
     */
    private HashMap<PowerCurveChart, CurveViewParam> mCurveViewParamBindMap = new HashMap<PowerCurveChart, CurveViewParam>();
    private HashMap<PowerCurveChart, Boolean> mCurveMaxValueStateBindMap = new HashMap<PowerCurveChart, Boolean>();
    private HashMap<PowerCurveChart, PowerCurveChartBasicInfo> mCurveViewBasicInfoBindMap = new HashMap<PowerCurveChart, PowerCurveChartBasicInfo>();
    
    /**
     * The Y1 max used by charts whose max comes from a device parameter, until that parameter
     * yields a display value.
     */
    private static final int MAX_Y_VALUE_DEFAULT = 12;

    private View initCurveView(ViewParam viewParam) {
    	
        // The view is inflated with no parent; the list attaches it when the adapter returns it.
        View curveViewRoot = View.inflate(getActivity(), R.layout.item_list_curve, null);//包含了一个功率曲线视图控件
        PowerCurveChart curveChart = (PowerCurveChart) curveViewRoot.findViewById(R.id.fragment_device_input_powerchart);
        CurveViewParam curveViewParam = (CurveViewParam) viewParam;

        // The title is a string resource name resolved by getString(String), so an unknown name
        // gives an empty title.
        String curveViewTitle = getString(curveViewParam.getTitle());
        curveChart.setTitleText(curveViewTitle);

        // determine whether the y1 axis max value is correlated to a device param or it is fixed
        String maxIdParam = curveViewParam.getMaxIdParam();

        curveChart.EnableDrag(false);//无法拖动
        // The tag holds the version of the data last drawn; clearing it lets the first
        // setChartData call with a positive version draw.
        curveChart.setTag(null);//清除Tag，Tag用于记录已显示数据的版本
        // An empty max parameter id means the param's own max value is used and the max counts as
        // final at once. Otherwise, the chart starts at MAX_Y_VALUE_DEFAULT, and refreshCurveView
        // replaces that max once the named parameter has a display value.
        if (TextUtils.isEmpty(maxIdParam)) {
            // the curve view max value is fixed
            Integer maxValue = curveViewParam.getMaxValue();
            PowerCurveChartBasicInfo powerCurveChartBasicInfo = newPowerCurveChartBasicInfo(maxValue);
            
            mCurveViewBasicInfoBindMap.put(curveChart, powerCurveChartBasicInfo);
            mCurveMaxValueStateBindMap.put(curveChart, true);//最大值固定，视为已初始化
            setChart(curveChart, powerCurveChartBasicInfo);//初始化这个曲线的动态属性，如坐标最大值，无数据提示语等。
        } else {
            // the curve view max value is correlated with a device param
            PowerCurveChartBasicInfo powerCurveChartBasicInfo = newPowerCurveChartBasicInfo(MAX_Y_VALUE_DEFAULT);
            
            mCurveViewBasicInfoBindMap.put(curveChart, powerCurveChartBasicInfo);
            mCurveMaxValueStateBindMap.put(curveChart, false);
            setChart(curveChart, powerCurveChartBasicInfo);//初始化这个曲线的动态属性，如坐标最大值，无数据提示语等。
        }
        
        mCurveViewParamBindMap.put(curveChart, curveViewParam);
        
        // One listener is shared by every chart; the clicked view is cast back to PowerCurveChart
        // to find its bound param and info.
        curveChart.setOnClickListener(mOnCurveChartClickListener);//点击进入曲线详细界面
        
        return curveViewRoot;
    }
    
    private View.OnClickListener mOnCurveChartClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            startPowerCurveChartActivity((PowerCurveChart) v);//发起进入详细界面的跳转触发
        }
    };

    /** 单击曲线启动下一级界面，进入详细的曲线查看页 */
    private void startPowerCurveChartActivity(PowerCurveChart chart) {
        // Charts with no points, because there is no data yet or setChartData cleared them, ignore
        // clicks. The extras carry the device, the curve param id, the same basic info object this
        // chart was drawn with, and its title.
        if (chart.getCurvePoints() != null) {
            Intent i = new Intent(getActivity(), ConfigurableDevicePowerCurveActivity.class);
            i.putExtra("com.zalrinor.android.powerinsight.ConfigurableDevicePowerCurveActivity.ARG_DEVICE_KEY", mDeviceBasicInfo);
            //ConfigurableDeviceBasicInfo类定义，实现了Parcelable接口
            i.putExtra("com.zalrinor.android.powerinsight.ConfigurableDevicePowerCurveActivity.ARG_POWERCURVEPARAM_ID", mCurveViewParamBindMap.get(chart).getParamId());
            //装入本功率曲线的ID
            i.putExtra("com.zalrinor.android.powerinsight.ConfigurableDevicePowerCurveActivity.ARG_POWERCURVECHART_INFO", mCurveViewBasicInfoBindMap.get(chart));
            //装入描绘曲线属性的基本信息，这是为了下一级详细界面，能够计算图表的基本属性
            i.putExtra("com.zalrinor.android.powerinsight.ConfigurableDevicePowerCurveActivity.ARG_POWERCURVE_NAME", chart.getTitleText());
            //装入曲线类型名称

            startActivity(i);
        }
    }

    /** 给这个功率曲线视图进行数据更新。这种机制是以当前已收到的数据为基础，构建曲线点来描绘图表。 */
    private void setChartData(PowerCurveChart chart, PowerCurveParam param, PowerCurveChartBasicInfo powerCurveChartBasicInfo) {
        // A version of 0 or below means no data has arrived for this curve, so the chart is left
        // as it is.
        if (param.getVersion() <= 0) {
            return;
        }
        // Redrawing is skipped when the tag already holds this version; the tag is only set after
        // points have been drawn.
        if (chart.getTag() != null 
                && ((Integer) chart.getTag()).intValue() == param.getVersion()) {//曲线参数传进来的数据没变化
            return;
        }

        //使用新数据描绘曲线点
        if (param.getSamplePointCurCount() > 0) {//目前已有数据，将其组成曲线点显示在坐标系中。
            int maxCount = param.getSamplePointMaxCount();//最多数据点个数  
            int intervalMinutes = param.getSampleIntervalMinutes();//采样间隔时间
            // The x axis is in minutes from stTime, one hour before the first sample, so the first
            // sample sits at 60. With maxCount 289 and interval 5, totalMinutes is 1440, the axis
            // runs from 0 to 1560 with an empty hour at each end, and the ticks fall at 60, 780
            // and 1500. totalMinutes/2 is integer division, so a total of 15 puts the middle tick
            // at 67.
            int totalMinutes = (maxCount-1)*intervalMinutes;
            
            Calendar firstSampleTime = param.getFirstSamplePointDateTime();//获取第一个数据点的时间
            Calendar stTime = Calendar.getInstance();
            stTime.setTime(firstSampleTime.getTime());
            // Moving the start back 60 minutes makes the tick at 60 print the first sample's own
            // time.
            stTime.add(Calendar.MINUTE, -60);//时间向前偏移一小时，为曲线前面的一小时空白作准备
            
            FixedTickHourMinuteChartAxis x = (FixedTickHourMinuteChartAxis) chart.getChartAxisX();
            x.setMinValue(0);//刻度显示的最小值
            x.setMaxValue(120+totalMinutes);//设定坐标轴最大的绝对刻度值，采样间隔乘以最大点数即是采点最大的时间宽度
            //这样坐标轴显示从最小值0开始，而开始采点后，预留1个小时的空曲线
            ArrayList<FixedTickContinuousDataChartAxis.FixedTick> xFixedTicks = new ArrayList<FixedTickContinuousDataChartAxis.FixedTick>();
            //指定坐标轴上需要打印出来的3个刻度值。
            xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(60f));//起始刻度为1小时
            xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(60f + totalMinutes/2 ));//中间刻度
            xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(60f + totalMinutes));//最大刻度
            x.setFixedTicks(xFixedTicks);
            x.setStartDateTime(stTime.getTime());//设定时间轴上的(60分钟以前)起始刻度值
            x.setFirstTickFormatStr(powerCurveChartBasicInfo.mXFirstTickFormatStr);
            x.setTickFormatStr(powerCurveChartBasicInfo.mXTickFormatStr);
            
            ArrayList<PowerCurveChart.PowerCurvePoint> curvePoints = new ArrayList<PowerCurveChart.PowerCurvePoint>();
            
            // Points are placed one interval apart from minute 60, so point i sits at 60 +
            // i*interval, its offset from the first sample plus the blank hour.
            float minute = 60f;//从第一个点时间正好是曲线起始点60分后开始描绘曲线。
            for (int i = 0; i < param.getSamplePointCurCount(); ++i) {
                curvePoints.add(new PowerCurveChart.PowerCurvePoint(minute, param.getSampleDatas()[i]));
                minute += param.getSampleIntervalMinutes();
            }
            
            chart.setCurvePoints(curvePoints, true);
            chart.setTag(Integer.valueOf(param.getVersion()));//将此时接收到的版本信息，记录在案。
        }
        else {//未收到数据，则不描绘曲线
            // With no samples, the curve is cleared and the tag is not updated, so this branch
            // runs again on each refresh until samples appear.
            chart.setCurvePoints(null, false);
        }
    }

    /**
     * Applies a basic info's no-data text, Y1 range, two fixed ticks and tooltip strings to a
     * chart. refreshCurveView later overwrites the values of the tick objects added here instead
     * of adding new ones.
     */
    private void setChart(PowerCurveChart chart, PowerCurveChartBasicInfo powerCurveChartBasicInfo) {
        chart.setNoDataTipMsg(powerCurveChartBasicInfo.mNoDataTipMsg);
        
        FixedTickNumberChartAxis y1 = (FixedTickNumberChartAxis) chart.getChartAxisY1();
        //获取Y1轴坐标信息进行初始化设置
        y1.setMinValue(powerCurveChartBasicInfo.mY1MinValue);
        y1.setMaxValue(powerCurveChartBasicInfo.mY1MaxValue);
        ArrayList<FixedTickContinuousDataChartAxis.FixedTick> fixedTicks = new ArrayList<FixedTickContinuousDataChartAxis.FixedTick>();
        fixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(powerCurveChartBasicInfo.mY1Ticks[0]));
        fixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(powerCurveChartBasicInfo.mY1Ticks[1]));
        y1.setFixedTicks(fixedTicks);
        // The tick label pattern comes from a string resource and is parsed by DecimalFormat.
        DecimalFormat tickTextFormat = new DecimalFormat(powerCurveChartBasicInfo.mY1TickTextFormatStr);
        y1.setTickValueFormat(tickTextFormat);
        //坐标数据和文本格式设置完成
        
        chart.setTipMsgMaxValueStr(powerCurveChartBasicInfo.mTipMsgMaxValueStr);
        chart.setTipMsgCurValueStr(powerCurveChartBasicInfo.mTipMsgCurValueStr);
        chart.setTipTimeFormatStr(powerCurveChartBasicInfo.mTipTimeFormatStr);
        chart.setTipValueFormatStr(powerCurveChartBasicInfo.mTipValueFormatStr);
        //给浮窗上的一些字符串进行设置
    }

    /**
     * Per-bar-view state, keyed by the view: its param, whether the max and min are final, and
     * their integer values once known. A fixed limit is final from initBarView. A limit driven by
     * a parameter becomes final on the first refresh where that parameter has a display value.
     */
    private HashMap<BarView, BarViewParam> mBarViewParamBindMap = new HashMap<BarView, BarViewParam>();
    private HashMap<BarView, Boolean> mBarViewMaxValueStateBindMap = new HashMap<BarView, Boolean>();
    private HashMap<BarView, Integer> mBarViewMaxValueBindMap = new HashMap<BarView, Integer>();
    private HashMap<BarView, Boolean> mBarViewMinValueStateBindMap = new HashMap<BarView, Boolean>();
    private HashMap<BarView, Integer> mBarViewMinValueBindMap = new HashMap<BarView, Integer>();

    /** 用柱状图描述参数数值 */
    private View initBarView(ViewParam viewParam) {
        BarViewParam barViewParam = (BarViewParam) viewParam;
        // BarView is sized to one row per BarParam, so its left titles, bar segments and middle
        // texts each have barParams.size() entries; the loops here and in refreshBarView index
        // them by the same i.
        BarView view = new BarView(getActivity(), barViewParam.getBarParams().size());
        //BarView类是按每行一根功率条带来绘制图形，有几根功率条就规划几行。
        view.setBackgroundResource(R.drawable.layerlist_card);
        
        // bar title
        String barTitleResName = barViewParam.getBarTitle();//barview最上面的标题
        // item title
        String itemTitleResName = barViewParam.getItemTitle();//barview左侧总标题，如电流、电压等
        // max value
        int maxValue = barViewParam.getMaxValue();//barview右侧的刻度值    
        String maxValueParam = barViewParam.getMaxValueParam();
        // min value
        int minValue = barViewParam.getMinValue();
        String minValueParam = barViewParam.getMinValueParam();
        
        // left title
        TextView[] leftTitleViews = view.getLeftTextViews();//每根功率条左边的名称，如相电流、相电压等。
        ArrayList<BarViewParam.BarParam> barParams = barViewParam.getBarParams();
        for (int i = 0; i < leftTitleViews.length; ++i) {//每个BarParam对象包含了它的title以及barParamID每个条形图只能用个标准最大/最小值。
            leftTitleViews[i].setText(getString(barParams.get(i).getTitle()));
        }
        
        // An empty max parameter name means the configured max is used and shown at once.
        // Otherwise, the label stays unset until refreshBarView reads the parameter.
        if (TextUtils.isEmpty(maxValueParam)) {
            // fixed max value
            view.getXAxisMaxView().setText(String.valueOf(maxValue));//bar刻度最右
            
            mBarViewMaxValueStateBindMap.put(view, true);
            mBarViewMaxValueBindMap.put(view, Integer.valueOf(maxValue));
        } else {
            mBarViewMaxValueStateBindMap.put(view, false);
        }

        // The min follows the same rule as the max, with its own flag and value map.
        if (TextUtils.isEmpty(minValueParam)) {
            // fixed min value
            view.getXAxisMinView().setText(String.valueOf(minValue));
            
            mBarViewMinValueStateBindMap.put(view, true);
            mBarViewMinValueBindMap.put(view, minValue);
        }
        else {
            mBarViewMinValueStateBindMap.put(view, false);
        }

        // The middle label is set here only when both limits are fixed, using integer division:
        // max 100 and min 0 give 50, and max 5 and min 0 give 2. Otherwise, refreshBarView sets it
        // once both limits are known.
        if (TextUtils.isEmpty(maxValueParam) && TextUtils.isEmpty(minValueParam)) {
            // fixed max and min value
            view.getXAxisMiddleView().setText(String.valueOf((maxValue+minValue)/2));//bar刻度中间部分
        }

        view.getBarTitleView().setText(getString(barTitleResName));//bar整体名称，如线电流等。
        view.getItemTitleView().setText(getString(itemTitleResName));
        
        mBarViewParamBindMap.put(view, barViewParam);
        
        return view;
    }

    /**
     * Looks up a string resource by name in the app's package. An unknown name gives resource id 0
     * and therefore an empty string rather than an exception. getString(resId) resolves to the
     * Fragment overload that takes an int.
     */
    private String getString(String resName) {
        int resId = getResources().getIdentifier(resName, "string", getActivity().getPackageName());
        return resId == 0 ? "" : getString(resId);
    }

    /** 显示信息类视图，如仪表名称 */
    private View initInfoView(ViewParam viewParam) {//以key-value形式显示参数，如本地ID。
        // Info rows show a resolved key label and the text N/A. refreshUI refreshes only tables,
        // bars and curves, so this value is not updated afterwards.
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
     * Table cells are bound by parameter id, with a flag per cell saying whether a unit is
     * appended. Because the map is keyed by id, when two cells name the same id only the later
     * cell is kept and refreshed.
     */
    private HashMap<String, TextView> mTableViewParamBindMap = new HashMap<String, TextView>();
    private HashMap<TextView, Boolean> mTableRowShowUnitMap = new HashMap<TextView, Boolean>();

    private View initTableView(ViewParam viewParam) {
        TableViewParam tableViewParam = (TableViewParam) viewParam;
        int[] rowWeight = tableViewParam.getRowWeight();
        // The column count comes from the first line's rows, so the table param needs at least one
        // line; the loops then walk each line's own row count.
        View view = new TableView(getActivity(), tableViewParam.getTableLines().size(), tableViewParam.getTableLines().get(0).getTableRows().size(), rowWeight);
        //创建显示几行几列的TableView类对象，rowWeight变量用来配置每行的权重。
        view.setBackgroundResource(R.drawable.layerlist_card);
        ArrayList<TableViewParam.TableLineParam> tableLines = tableViewParam.getTableLines();
        for (int row = 0; row < tableLines.size(); ++row) {
            for (int col = 0; col <tableLines.get(row).getTableRows().size(); ++col) {
                TextView tableItem = ((TableView) view).getTableItem(row, col);
                TableViewParam.TableRowParam tableRowParam = tableViewParam.getTableLines().get(row).getTableRows().get(col);
                String tableItemTitleResName = tableRowParam.getRowTitle();
                String tableItemParamId = tableRowParam.getRowParamId();
                boolean showUnit = tableRowParam.isShowUnit();

                // A cell with a title shows it in normal weight, and a cell with a param id is
                // bound for refreshTableView. A cell with both shows its title until the first
                // refresh overwrites it with the value.
                if (tableItemTitleResName != null) {
                    tableItem.setText(getString(tableItemTitleResName));
                    tableItem.setTypeface(null, Typeface.NORMAL);
                }
                if (tableItemParamId != null) {
                    mTableViewParamBindMap.put(tableItemParamId, tableItem);
                    mTableRowShowUnitMap.put(tableItem, showUnit);
                }
            }
        }
        
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The divider drawable is removed but its height is kept at 5 dp, which leaves a gap
        // between cards. The transparent selector shows no highlight on touch, and the background
        // is a mostly transparent colour.
        getListView().setDivider(null);
        getListView().setSelector(android.R.color.transparent);
        getListView().setDividerHeight(Utils.dip2px(getActivity(), 5));
        getListView().setBackgroundColor(Color.parseColor("#33EFEEF5"));
        
        int padding = Utils.dip2px(getActivity(), 5);
        // Padding of 5 dp on all sides, with clipToPadding so cards scrolling past the edge are
        // cut at the padding.
        getListView().setPadding(padding, padding, padding, padding);
        getListView().setClipToPadding(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // The flag is set before posting, so the first run proceeds. onPause clears it, and the
        // next run then returns without reposting, which ends the loop.
        mCanRefreshData = true;
        
        mHandler.post(refreshRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        mCanRefreshData = false;
    }
    
    /**
     * Delay between refresh passes, in milliseconds.
     */
    private static final int DISPLAY_DATA_REFRESH_PERIOD_MILLS = 1000;
    private Runnable refreshRunnable = new Runnable() {
        
        @Override
        public void run() {
            // The flag check covers a run already queued when onPause happened.
            if (mCanRefreshData) {
                refreshUI();
                
                // Removing pending callbacks before reposting keeps at most one queued run. This
                // also holds when refreshUI has already posted one because the device was still
                // null.
                mHandler.removeCallbacks(refreshRunnable);
                mHandler.postDelayed(refreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);
            }
        }
    };

    /** 根据设备所有参数的当前值对UI进行修改更新 */
    private void refreshUI() {
        if (mCanRefreshData) {
            // Until the activity has a device, nothing is drawn and a retry is queued. Once it has
            // one, tables, bars and curves are refreshed in that order, and notifyDataSetChanged
            // makes the list fetch and lay out the updated views again.
            Device dev = ((ConfigurableDeviceActivity)getActivity()).getDevice();//从ConfigurableDeviceActivity类获得此页面正在描绘的设备
            if (dev != null) {
                Map<String, Param> paramConfig = dev.getConfig().getParamConfig();//获得配置
                
                refreshTableView(paramConfig);
                refreshBarView(paramConfig);
                refreshCurveView(paramConfig);
                
                mAdapter.notifyDataSetChanged();
            }
            else {
                mHandler.postDelayed(refreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);
            }
        }
    }

    /** 描述曲线类型参数的数值 */
    private void refreshCurveView(Map<String, Param> paramConfig) {
        // Each chart whose max is not final reads its max parameter first; then the chart's curve
        // data is applied.
        if (mCurveViewParamBindMap.size() > 0) {
            Set<PowerCurveChart> curveCharts = mCurveViewParamBindMap.keySet();//每个对象与一个参数绑定
            for (PowerCurveChart powerCurveChart : curveCharts) {
                CurveViewParam curveViewParam = mCurveViewParamBindMap.get(powerCurveChart);//由powerCurveChart变量获得特定参数
                PowerCurveChartBasicInfo powerCurveChartBasicInfo = mCurveViewBasicInfoBindMap.get(powerCurveChart);//根据参数获取曲线描绘的基本信息，如坐标刻度等。
                Boolean powerCurveChartMaxValueInited = mCurveMaxValueStateBindMap.get(powerCurveChart);//另一个变量，指示坐标最大有效值是否已经初始化，初始化后为true
                //上面两个变量在initCurveView中赋值, 不需要指定参数来查找最大值的初始值为true
                if (!powerCurveChartMaxValueInited) {//如需要动态指定查找坐标系是否初始化(代表接收过一次读到的关键参数)
                    String maxIdParam = curveViewParam.getMaxIdParam();//获取跟曲线参数特定的命令内容
                    Param param = paramConfig.get(maxIdParam);//此命令跟关键参数如最大电流等相关，参数具体信息对象param返回
                    Double displayValue = param.getDisplayValue();//获取其相应的数值
                    // A null display value returns from the whole method, so charts later in the
                    // key set are not updated on this pass either. All of them are tried again on
                    // the next pass, a second later.
                    if (displayValue == null) {
                        return;
                    }
                    // The value is floored to an int; for example, 12.7 gives max 12 and ticks
                    // 3.96 and 7.92. The basic info is updated as well as the axis, so the detail
                    // activity receives the same range.
                    int maxValue = (int)Math.floor(displayValue);//找出不大于displayValue的最大整数

                    Log.e(TAG, String.format("current chart name=%s;maxValue=%d", powerCurveChart.getTitleText(), maxValue));
                    powerCurveChartBasicInfo.mY1MaxValue = maxValue;
                    powerCurveChartBasicInfo.mY1MinValue = 0f;
                    powerCurveChartBasicInfo.mY1Ticks[0] = maxValue*0.33f;
                    powerCurveChartBasicInfo.mY1Ticks[1] = maxValue*0.66f;
                    //根据坐标YMax值，描绘出坐标刻度点。
                    FixedTickNumberChartAxis y1 = (FixedTickNumberChartAxis) powerCurveChart.getChartAxisY1();
                    y1.setMinValue(powerCurveChartBasicInfo.mY1MinValue);//在功率曲线显示控件中设置坐标最小值
                    y1.setMaxValue(powerCurveChartBasicInfo.mY1MaxValue);//最大值
                    
                    // The tick objects created in setChart are edited in place, and tick i takes
                    // mY1Ticks[i].
                    List<FixedTickContinuousDataChartAxis.FixedTick> fixedTicks = y1.getFixedTicks();
                    for (int i = 0; i < fixedTicks.size(); ++i) {
                        fixedTicks.get(i).tickValue = powerCurveChartBasicInfo.mY1Ticks[i];
                    }
                    // Once marked final, the max parameter is not read again for this chart.
                    mCurveMaxValueStateBindMap.put(powerCurveChart, true);//指示坐标最大值已经初始化过
                }
                
                String paramId = curveViewParam.getParamId();
                // The curve param id must map to a PowerCurveParam in the config, because both
                // this cast and setChartData depend on it.
                PowerCurveParam param = (PowerCurveParam) paramConfig.get(paramId);//取出保存的曲线数据
                
                setChartData(powerCurveChart, param, powerCurveChartBasicInfo);//设定图表显示的数据
            }
        }
    }

    /** 描述柱状类型参数 */
    private void refreshBarView(Map<String, Param> paramConfig) {
        // Each pass first settles the view's max and min, then sizes and colours one bar per
        // BarParam.
        if (mBarViewParamBindMap.size() > 0) {
            Set<BarView> barViews = mBarViewParamBindMap.keySet();
            
            for (BarView barView : barViews) {
                // max value
                Boolean isMaxValueInited = mBarViewMaxValueStateBindMap.get(barView);
                BarViewParam barViewParam = mBarViewParamBindMap.get(barView);
                
				int barMaxValue = 0;
                // A final max comes from the map; otherwise, it is read from the parameter named
                // by maxValueParam and floored.
                if (isMaxValueInited) {
                    barMaxValue = mBarViewMaxValueBindMap.get(barView).intValue();
                }
                else {
                    String maxValueParam = barViewParam.getMaxValueParam();
                    Param param = paramConfig.get(maxValueParam);//按照标签值搜索
                    //maxValueParam指示以哪个参数作为基准来确定坐标最大值
                    
                    Double maxValueDouble = param.getDisplayValue();//获取其相应的数值
                    // A null display value returns from the whole method, so this bar view and any
                    // later ones keep their old labels and bars until a later pass.
                    if (maxValueDouble == null) {
                        return;
                    }
                    int maxValue = (int)Math.floor(maxValueDouble);//向下取整数
                    barView.getXAxisMaxView().setText(String.valueOf(maxValue));//bar刻度最右
                    barView.getXAxisMiddleView().setText(String.valueOf(maxValue / 2));//bar刻度中间部分
                    if (!mBarViewMinValueStateBindMap.get(barView)) {
                        barView.getXAxisMinView().setText(String.valueOf(0));//bar刻度最左
                    }
                    mBarViewMaxValueStateBindMap.put(barView, true);
                    mBarViewMaxValueBindMap.put(barView, Integer.valueOf(maxValue));

                    barMaxValue = maxValue; 
                }
                
                // min value
                Boolean isMinValueInited = mBarViewMinValueStateBindMap.get(barView);
                int barMinValue = 0;
                // A final min comes from the map; otherwise, it is read from minValueParam with
                // the same null return as the max.
                if (isMinValueInited) {
                    barMinValue = mBarViewMinValueBindMap.get(barView).intValue();
                }
                else {
                    String minValueParam = barViewParam.getMinValueParam();
                    Param param = paramConfig.get(minValueParam);
                    Double minValueDouble = param.getDisplayValue();
                    if (minValueDouble == null) {
                        return;
                    }
                    int minValue =(int)Math.floor(minValueDouble);
                    barView.getXAxisMinView().setText(String.valueOf(minValue));
                    // This middle label is overwritten a few lines later by the (max + min)/2
                    // computed from both limits.
                    barView.getXAxisMiddleView().setText(String.valueOf(minValue / 2));
                    barView.getXAxisMinView().setText(String.valueOf(minValue));//bar刻度最左
                    
                    mBarViewMinValueStateBindMap.put(barView, true);
                    mBarViewMinValueBindMap.put(barView, Integer.valueOf(minValue));
                    barMinValue = minValue;
                }
                // The middle label is computed from the final limits with integer division; for
                // example, max 250 and min -50 give 100.
                barView.getXAxisMiddleView().setText(String.valueOf((barMaxValue + barMinValue)/2));//bar刻度中间部分
                ArrayList<BarViewParam.BarParam> barParams = barViewParam.getBarParams();
                
                // One slot per bar row, used after the loop to pick each bar's colour.
                double[] barValues = new double[barView.getBar1Views().length];
                
                int i;
                // These start values make the first bar set both the running max and min.
                double pvMaxCurrent = -Double.MAX_VALUE;//设为无效最大值
                double pvMinCurrent = Double.MAX_VALUE;//设为无效最小值
                for (i = 0; i < barParams.size(); ++i) {
                	BarViewParam.BarParam barParam = barParams.get(i);
                    String barParamId = barParam.getBarParamId();
                    
                    Param param = paramConfig.get(barParamId);//按照命令的协议格式搜索映射表
                    String paramValueStr = param.getDisplayStr();
                    Double paramValue = param.getDisplayValue();
                    // A missing numeric value counts as 0 for both length and colour, and missing
                    // text shows "0". Map-type parameters hold a resource name as their display
                    // string, which is translated to its text through getString(String).
                    if (paramValue == null) {
						paramValue = 0.0;
					}
                    barValues[i] = paramValue;
                    if (paramValueStr == null) {
                        paramValueStr = "0";
                    }else if (param instanceof BitMapParam
                            || param instanceof DecimalMapParam) {//查表类型参数
                    	paramValueStr = getString(paramValueStr);//查找为文本显示，否则为整型的字符串显示
					}
                    if (paramValue > pvMaxCurrent) {
                        pvMaxCurrent = paramValue;//参数最大值
                    }
                    if (paramValue < pvMinCurrent) {
                        pvMinCurrent = paramValue;//参数最小值
                    }
                    
                    // The value is clamped to the axis limits for drawing only; the text still
                    // shows the real value.
                    double limitValue = paramValue;
                    if (paramValue < barMinValue) {
                        limitValue = barMinValue;
                    }
                    else if (paramValue > barMaxValue) {
                        limitValue = barMaxValue;
                    }
                    //当值不在限制的范围内时，采用坐标最大或最小值
                    
                    barView.getMiddleTextViews()[i].setText(paramValueStr);//参数最后显示为文本的字符串。
                    
                    //按百分比设定柱形图相对长度
                    float ration = (float)(Math.abs(limitValue - barMinValue) / (barMaxValue - barMinValue));
                    // The bar's fill is the clamped value's share of the range, and the second
                    // segment takes the rest; both are layout weights within the row. With min 0,
                    // max 250 and value 100, the ratio is 0.4, so the weights are 0.4 and 0.6; a
                    // value of 300 is clamped to 250 and fills the row.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, ration);
                    lp.setMargins(0, mTopBottomMargin, 0, mTopBottomMargin);//比行高小一点
                    barView.getBar1Views()[i].setLayoutParams(lp);
                    
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1-ration);
                    lp1.setMargins(0, mTopBottomMargin, 0, mTopBottomMargin);
                    barView.getBar2Views()[i].setLayoutParams(lp1);
                }
                
                // When all bars are equal, or there is only one bar, every bar gets the normal
                // colour. Otherwise, bars at the lowest value get the min colour and bars at the
                // highest get the max colour, with the min test first; the rest stay normal.
                if (pvMaxCurrent == pvMinCurrent) {
                    //如果所有的值都相等,就把所有值都设为正常颜色
                    for (i = 0; i < barView.getBar1Views().length; i++) {
                        barView.getBar1Views()[i].setBackgroundColor(getResources().getColor(R.color.color_devicepage_bar_normalvalue));
                    }
                }
                else {
                    for(i = 0; i < barView.getBar1Views().length; i++) {
                        if(barValues[i] == pvMinCurrent) {
                            barView.getBar1Views()[i].setBackgroundColor(getResources().getColor(R.color.color_devicepage_bar_minvalue));
                        }
                        else if(barValues[i] == pvMaxCurrent) {
                            barView.getBar1Views()[i].setBackgroundColor(getResources().getColor(R.color.color_devicepage_bar_maxvalue));
                        }
                        else {
                            barView.getBar1Views()[i].setBackgroundColor(getResources().getColor(R.color.color_devicepage_bar_normalvalue));
                        }
                    }
                }
            }
        }
    }

    /**
     * Both the unit and the mapped values are string resource names looked up in the
     * com.zalrinor.android.powerinsight package. Their ids are passed straight to getString, so
     * those names need to exist as resources.
     */
    private void refreshTableView(Map<String, Param> paramConfig) {
        if (mTableViewParamBindMap.size() > 0) {
            Set<String> keySet = mTableViewParamBindMap.keySet();//表视图控件包含的命令,字符串类型

            Resources res = getResources();//先去系统资源中取得加载的资源表
            for (String paramId : keySet) {
                Param param = paramConfig.get(paramId);
                String unitResName = param.getUnitResName();
                String paramValue = param.getDisplayStr();
                String paramUnit = null;
                if (unitResName != null) {
                    int resId = res.getIdentifier(unitResName, "string", "com.zalrinor.android.powerinsight");//找到对应字符串的ID
                    paramUnit = res.getString(resId);//根据字符串ID获取字符串
                }
                // A null display string shows "0"; map-type params are translated from resource
                // name to text, and other params show their display string as is.
                if (paramValue == null) {
                    paramValue = "0";
                }
                else {
                    if (param instanceof BitMapParam
                            || param instanceof DecimalMapParam) {
                        int resId = res.getIdentifier(paramValue, "string", "com.zalrinor.android.powerinsight");
                        paramValue = res.getString(resId);//根据字符串ID获取字符串
                    }
                }
                
                TextView tableRowView = mTableViewParamBindMap.get(paramId);//由命令ID获取TextView实例
                // The unit follows the value after one space, and only for cells that were bound
                // with showUnit set.
                if (paramUnit != null && mTableRowShowUnitMap.get(tableRowView)) {
                    paramValue += " "+paramUnit;
                }
                tableRowView.setText(paramValue);//更新显示
            }
        }
    }

    /**
     * Serves the prebuilt page views by position, so each row keeps its own view instance across
     * scrolls and refreshes; getItem returns the matching view param.
     */
    private class BaseFragmentAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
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
            // The stored view is returned and convertView is ignored; a position whose view type
            // was unknown yields null.
            return mPageViews.get(position);
        }
    }
}
