/*
 * Shows a Wi-Fi device's stored energy data, one month (per day) or one year (per month) at a
 * time, as a chart, a three-column list, a share intent and a CSV export. onStart binds
 * ConfigurableWifiDeviceViewService, and onServiceConnected looks up the device and its
 * EnergyDataExportFunction, resets the drawn-chart state and starts mRefreshRunnable. The runnable
 * sends a single EnergyDataExportModbusFrame once the socket is up, builds the selector UI when
 * basic info arrives, and redraws while the frame works. Spinner, prev, next and switch actions
 * all go through refreshChart, which queues reads on that frame and calls setChartData. The view
 * indices hold what the user picked and the chart indices hold what is drawn, with -1 meaning
 * nothing loaded is drawn yet.
 */
package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import android.annotation.SuppressLint;
import android.content.ComponentName;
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
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceViewService;
import com.zalrinor.android.powerinsight.device.WifiDevice;
import com.zalrinor.android.powerinsight.device.comm.EnergyDataExportModbusFrame;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements MessageDialogListener so that pressing OK on the "no data" dialog, shown by the
 * refresh runnable, closes the screen.
 */
public class ConfigurableWifiDeviceEnergyActivity extends FragmentActivity 
    implements MessageDialogFragment.MessageDialogListener {
  
  /**
   * Key for the Parcelable ConfigurableWifiDeviceBasicInfo, read from the intent on first start
   * and from the saved state afterwards.
   */
  public static final String ARG_DEVICE_KEY = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceEnergyActivity.ARG_DEVICE_KEY";
  /**
   * Key for the id that onServiceConnected looks up in the device config; that function is cast to
   * EnergyDataExportFunction.
   */
  public static final String ARG_FUNCTION_ID = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceEnergyActivity.ARG_FUNCTION_ID";
  /**
   * Key for the starting view mode, one of the VIEW_MODE_ constants; month is the default when the
   * intent lacks it.
   */
  public static final String ARG_VIEW_MODE = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceEnergyActivity.ARG_VIEW_MODE";
  
  public static final int VIEW_MODE_MONTH = 0;
  /**
   * Year mode is replaced by month mode once basic info reports no stored years.
   */
  public static final int VIEW_MODE_YEAR = 1;
  
  /**
   * Used only for the saved instance state; a fresh start always begins at index 0, the most
   * recent period.
   */
  private static final String ARG_VIEW_YEAR_INDEX = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceEnergyActivity.ARG_VIEW_YEAR_INDEX";
  private static final String ARG_VIEW_MONTH_INDEX = "com.zalrinor.android.powerinsight.ConfigurableWifiDeviceEnergyActivity.ARG_VIEW_MONTH_INDEX";
  /**
   * Polling period of mRefreshRunnable and the delay before its first run after the service
   * connects.
   */
  private static final int DISPLAY_DATA_REFRESH_PERIOD_MILLS = 500;
  
  private EnergyChart mChart;
  private EnergyDataListAdapter mListViewAdapter;
  private ArrayAdapter<String> mArrayAdapter = null;
  private Button mButtonPrev;
  private Button mButtonNext;
  private Button mButtonSwitch;
  private Spinner mSpinner;
  private ListView mListView;
  /**
   * Assigned in onCreateOptionsMenu; setChartData and the busy/empty paths set or clear its share
   * intent.
   */
  private ShareActionProvider mShareActionProvider;
  /**
   * Holds the chart, selector and list; visible only after basic info has been read.
   */
  private RelativeLayout mRelativeLayout;
  /**
   * Holds the tip text and progress bar shown while connecting, reading or reporting no data.
   */
  private LinearLayout mLinearLayout;
  private TextView mTextViewTip;
  private ProgressBar mProgressBar;
  
  /**
   * Read-result store for the device; the runnable, the convert helpers, setChartData and the save
   * action all read its counts and cached EnergyData.
   */
  private EnergyDataExportFunction mFunction;
  /**
   * The one frame written per service connection, created by the runnable once the socket is
   * connected; refreshChart asks it for months or years not yet read, and the save action requires
   * it to be done.
   */
  private EnergyDataExportModbusFrame mFrame;
  
  private Handler mHandler;
  /**
   * Makes the runnable set up the selector only once per connection; onServiceConnected clears it.
   */
  private boolean mHasInitUI;
  
  private ConfigurableWifiDeviceBasicInfo mDeviceBasicInfo = null;
  private WifiDevice mDevice;
  private int mViewMode;
  private String mFunctionId;
  /**
   * Id of the last menu param whose mode is "energy"; that param's display value times 10 is the
   * Y-axis maximum of the month chart.
   */
  private String mEnergyParamId;
  /**
   * Reused output holder for the convert helpers so no object is allocated on each poll.
   */
  private YearMonth mYearMonth = new YearMonth();
  /**
   * Selected list position in year mode; 0 is the year of the last save, higher values are older
   * years.
   */
  private int mViewYearIndex;
  /**
   * Selected list position in month mode; 0 is the month of the last save, higher values are older
   * months.
   */
  private int mViewMonthIndex;
  /**
   * Index whose loaded year data is currently drawn; -1 makes the runnable redraw once the
   * selected year's read result arrives.
   */
  private int mChartYearIndex;
  /**
   * Same as mChartYearIndex for month mode.
   */
  private int mChartMonthIndex;
  
  /**
   * Output of the convert helpers; month is 1-based (1 to 12), and year mode ignores it.
   */
  private static class YearMonth {
    public int year;
    public int month;
  }
  
  private ConfigurableWifiDeviceViewService mDeviceViewService;
  private final ServiceConnection mServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
      // The cast to LocalBinder works only because the service is bound within this process.
      mDeviceViewService = ((ConfigurableWifiDeviceViewService.LocalBinder) service).getService();
      
      // A null device means the service cannot show this device, so the screen tells the user and
      // closes.
      mDevice = mDeviceViewService.viewDevice(mDeviceBasicInfo);
      if (mDevice == null) {
        Toast.makeText(ConfigurableWifiDeviceEnergyActivity.this, R.string.devicepage_no_view_device, Toast.LENGTH_SHORT).show();
        ConfigurableWifiDeviceEnergyActivity.this.finish();
      } else {
        // The id must name an EnergyDataExportFunction in the device config, or this cast fails.
        mFunction = (EnergyDataExportFunction)mDevice.getConfig().getFunction(mFunctionId);
        // Clearing the basic info result sends the runnable back to its reading state, so each new
        // connection reads from the device again.
        mFunction.setBasicInfoReadResult(null);
        // -1 marks both charts as not drawn, so nothing from a previous connection counts as
        // current.
        mChartYearIndex = -1;
        mChartMonthIndex = -1;
        mHasInitUI = false;
        // A null frame lets the runnable create and write a new one once the socket is connected.
        mFrame = null;
        mCanRefresh = true;
        // The first poll runs one period after connecting; later polls are posted by the runnable
        // itself.
        mHandler.postDelayed(mRefreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);
      }
    }
      
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only drops the service reference; polling keeps running until onStop clears mCanRefresh.
      mDeviceViewService = null;
    }
  };
  
  /**
   * Polls every DISPLAY_DATA_REFRESH_PERIOD_MILLS on the main thread and drives the whole page as
   * a small state machine. While the basic info result is null it waits for the socket and sends
   * one frame. Once basic info is read, it builds the UI once and keeps redrawing the chart until
   * the frame is done, the run that finds it done included (it draws the last read). After that no
   * further run is posted, so the chart changes only through refreshChart.
   */
  private Runnable mRefreshRunnable = new Runnable() {

    @Override
    public void run() {
      
      // After onStop clears this flag, a run that is already queued does nothing and posts no
      // further run, so polling ends.
      if (mCanRefresh) {
        if (mFunction.getBasicInfoReadResult() == null) {
          
          // read basic info
          
          mRelativeLayout.setVisibility(View.INVISIBLE);
          mLinearLayout.setVisibility(View.VISIBLE);
          
          // Until the socket is connected no frame is sent and the connecting tip stays; the poll
          // is rescheduled below and checks again.
          if (mDevice.isConnecting() || (mDevice.isSocketConnected() == false)) {
            mTextViewTip.setText(R.string.deviceenergypage_tip_connecting);
          } else {
            // The null check sends the frame only once while waiting for basic info; later polls
            // only reschedule.
            if (mFrame == null) {
              mFrame = new EnergyDataExportModbusFrame(mFunction, mDevice.getConfig(), null, null);
              mDevice.writeFrame(mFrame);
              mTextViewTip.setText(R.string.deviceenergypage_tip_reading);
            }
          }
          
          // schedule next
          mHandler.postDelayed(mRefreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);    
          
        } else {
          // A read result that holds no basic info ends polling: no further run is posted and the
          // no-data dialog closes the screen on OK.
          if (mFunction.hasBasicInfo()) {
            if (mHasInitUI == false) {
              // init UI
              mHasInitUI = true;
              
              mRelativeLayout.setVisibility(View.VISIBLE);
              mLinearLayout.setVisibility(View.INVISIBLE);
              
              // With no stored years, month mode is forced and the mode switch is hidden, so year
              // mode cannot be reached.
              if (mFunction.getYearCount() <= 0) {
                mViewMode = VIEW_MODE_MONTH;
                mButtonSwitch.setVisibility(View.GONE);
              }
              
              // Fills the selector for the mode and shows the chosen period, either by calling
              // refreshChart or through the spinner listener.
              swicthViewMode(mViewMode);
            }
            
            // The next run is posted before the redraw check, so the run that finds the frame done
            // still draws the result that completed it.
            if (mFrame.isDone() == false) {
              // schedule next
              mHandler.postDelayed(mRefreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);    
            }
              
              // check if user select new chart data
              if (mViewMode == VIEW_MODE_MONTH) {
                // The indices differ after refreshChart has queued a read and set mChartMonthIndex
                // to -1; the chart is redrawn only once readResult is no longer null, and
                // setChartData then records the index.
                if (mViewMonthIndex != mChartMonthIndex) {
                  if (convertMonthIndexToDate(mViewMonthIndex, mYearMonth) == true) {
                    EnergyDataExportFunction.EnergyData energyData = mFunction.getMonthEnergy(mYearMonth.year, mYearMonth.month);
                    if ((energyData != null) && (energyData.readResult != null)) {
                      setChartData(mChart, mViewMode, energyData, mViewMonthIndex, mYearMonth.year, mYearMonth.month);
                    }
                  }
                }
              } else {
                if (mViewYearIndex != mChartYearIndex) {
                  if (convertYearIndexToDate(mViewYearIndex, mYearMonth) == true) {
                    EnergyDataExportFunction.EnergyData energyData = mFunction.getYearEnergy(mYearMonth.year);
                    if ((energyData != null) && (energyData.readResult != null)) {
                      // Year mode has no month, so 0 is passed; setChartData ignores it for years.
                      setChartData(mChart, mViewMode, energyData, mViewYearIndex, mYearMonth.year, 0);
                    }
                  }
                }
              }
          } else {
            // Hides the progress bar and opens a dialog whose OK button finishes the activity
            // through onDialogOkClick.
            mTextViewTip.setText(R.string.deviceenergypage_tip_nodata);
            mProgressBar.setVisibility(View.INVISIBLE);
            MessageDialogFragment.newInstance(getResources().getString(R.string.deviceenergypage_tip_nodata)).show(getSupportFragmentManager(), "MessageDialogFragment");
          }
        }
      }
    }
    
  };
  
  /**
   * True only between onServiceConnected and onStop; it gates every action of mRefreshRunnable.
   */
  private boolean mCanRefresh = false;
  
  /**
   * Maps a list position to a year and 1-based month by counting back from the save month: the
   * calendar starts one month ahead and each loop step goes back one, so position 0 gives the save
   * month. With save month 3 of year Y, index 2 gives Y/1 and index 3 gives Y-1/12. Returns false
   * and leaves yearMonth untouched when the index is negative or not below getMonthCount().
   */
  private boolean convertMonthIndexToDate(int index, YearMonth yearMonth) {
    boolean result = false;
    
    Calendar cal = Calendar.getInstance();
    cal.set(mFunction.getCurSaveYear(), mFunction.getCurSaveMonth() - 1, mFunction.getCurSaveDay());
    // Starting one month ahead lets the first decrement in the loop land on the save month itself.
    cal.add(Calendar.MONTH, 1);
    
    int curYear;
    int curMonth;
    for (int i = 0; i < mFunction.getMonthCount(); i++) {
      cal.add(Calendar.MONTH, -1);
      
      curYear = cal.get(Calendar.YEAR);
      curMonth = cal.get(Calendar.MONTH) + 1; 
      
      if (index == i) {
        yearMonth.year = curYear;
        yearMonth.month = curMonth;
        
        result = true;
        break;
      }
    }
    
    return result;
  }
  
  /**
   * Maps a list position to a year by counting back from the save year: index 0 is the save year
   * and index 2 is two years earlier. Returns false for an index outside 0 to getYearCount()-1.
   */
  private boolean convertYearIndexToDate(int index, YearMonth yearMonth) {
    boolean result = false;
    
    Calendar cal = Calendar.getInstance();
    cal.set(mFunction.getCurSaveYear(), mFunction.getCurSaveMonth() - 1, mFunction.getCurSaveDay());
    cal.add(Calendar.YEAR, 1);
    
    int curYear;
    for (int i = 0; i < mFunction.getYearCount(); i++) {
      cal.add(Calendar.YEAR, -1);
      
      curYear = cal.get(Calendar.YEAR);
      
      if (index == i) {
        yearMonth.year = curYear;
        
        result = true;
        break;
      }
    }
    
    return result;
  }
  
  /**
   * Rebuilds the spinner for a mode using the same newest-first calendar walk as the convert
   * helpers, so spinner positions and indices match. An out-of-range saved index (for example
   * after fewer periods are reported) is reset to 0 first.
   */
  private void swicthViewMode(int newMode) {
    if (newMode == VIEW_MODE_MONTH) {
      mButtonSwitch.setText(R.string.deviceenergypage_year);
      
      // load month data
      if ((mViewMonthIndex < 0) || (mViewMonthIndex >= mFunction.getMonthCount())) {
        mViewMonthIndex = 0;
      }
      
      mArrayAdapter.clear();
      Calendar cal = Calendar.getInstance();
      cal.set(mFunction.getCurSaveYear(), mFunction.getCurSaveMonth() - 1, mFunction.getCurSaveDay());
      cal.add(Calendar.MONTH, 1);
      
      int curYear;
      int curMonth;
      for (int i = 0; i < mFunction.getMonthCount(); i++) {
        cal.add(Calendar.MONTH, -1);
        
        curYear = cal.get(Calendar.YEAR);
        curMonth = cal.get(Calendar.MONTH) + 1;
        
        mArrayAdapter.add(String.format(getResources().getString(R.string.deviceenergypage_list_month_formatstr), curYear, curMonth));
      }

      // If the spinner already sits on the index, setSelection would not change the selection, so
      // the chart is refreshed directly; otherwise the selection listener calls refreshChart.
      if (mSpinner.getSelectedItemPosition() == mViewMonthIndex) {
        refreshChart(mViewMonthIndex);
      } else {
        mSpinner.setSelection(mViewMonthIndex);
      }
    } else {
      mButtonSwitch.setText(R.string.deviceenergypage_month);
      
      // load year data
      if ((mViewYearIndex < 0) || (mViewYearIndex >= mFunction.getYearCount())) {
        mViewYearIndex = 0;
      }
      
      mArrayAdapter.clear();
      Calendar cal = Calendar.getInstance();
      cal.set(mFunction.getCurSaveYear(), mFunction.getCurSaveMonth() - 1, mFunction.getCurSaveDay());
      cal.add(Calendar.YEAR, 1);
      
      int curYear;
      for (int i = 0; i < mFunction.getYearCount(); i++) {
        cal.add(Calendar.YEAR, -1);
        
        curYear = cal.get(Calendar.YEAR);
        
        mArrayAdapter.add(String.format(getResources().getString(R.string.deviceenergypage_list_year_formatstr), curYear));
      }
      
      if (mSpinner.getSelectedItemPosition() == mViewYearIndex) {
        refreshChart(mViewYearIndex);
      } else {
        mSpinner.setSelection(mViewYearIndex);
      }
    }
  }
  
  /**
   * Resolves the index to a period and gets its EnergyData; an out-of-range index or a null
   * EnergyData leaves everything as it was. If that period has no read result yet, the frame is
   * asked to read it and the chart index is set to -1, so setChartData shows loading now and the
   * runnable redraws once the result arrives. The spinner is then moved to the index.
   */
  private void refreshChart(int newIndex) {
    if (mViewMode == VIEW_MODE_MONTH) {
      int newViewMonthIndex = newIndex;
      if (convertMonthIndexToDate(newViewMonthIndex, mYearMonth) == true) {
        EnergyDataExportFunction.EnergyData energyData = mFunction.getMonthEnergy(mYearMonth.year, mYearMonth.month); 
        if (energyData != null) {
          mViewMonthIndex = newViewMonthIndex;
          
          if (energyData.readResult == null) {
            mFrame.readMonthEnergy(mYearMonth.year, mYearMonth.month);
            mChartMonthIndex = -1;
          } 
          
          setChartData(mChart, mViewMode, energyData, mViewMonthIndex, mYearMonth.year, mYearMonth.month);
          mSpinner.setSelection(mViewMonthIndex);
        }
      }
    } else {
      int newViewYearIndex = newIndex;
      if (convertYearIndexToDate(newViewYearIndex, mYearMonth) == true) {
        EnergyDataExportFunction.EnergyData energyData = mFunction.getYearEnergy(mYearMonth.year); 
        if (energyData != null) {
          mViewYearIndex = newViewYearIndex;
          
          if (energyData.readResult == null) {
            mFrame.readYearEnergy(mYearMonth.year);
            mChartYearIndex = -1;
          }
          
          setChartData(mChart, mViewMode, energyData, mViewYearIndex, mYearMonth.year, 0);
          mSpinner.setSelection(mViewYearIndex);
        }
      }
    }
  }

  
  /**
   * Restores identity and selection from the saved state or the intent and wires up the views. No
   * device work starts here; the service is bound in onStart.
   */
  @Override  
  protected void onCreate(Bundle savedInstanceState) {  
    super.onCreate(savedInstanceState);  
    setContentView(R.layout.activity_device_energy);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setDisplayShowHomeEnabled(false);
    setTitle(R.string.deviceenergypage_title);
    
    // for saved instance
    if (savedInstanceState != null) {
      mDeviceBasicInfo = savedInstanceState.getParcelable(ConfigurableWifiDeviceEnergyActivity.ARG_DEVICE_KEY);
      mViewMode = savedInstanceState.getInt(ConfigurableWifiDeviceEnergyActivity.ARG_VIEW_MODE);
      mFunctionId = savedInstanceState.getString(ConfigurableWifiDeviceEnergyActivity.ARG_FUNCTION_ID);
      mViewYearIndex = savedInstanceState.getInt(ConfigurableWifiDeviceEnergyActivity.ARG_VIEW_YEAR_INDEX, 0);
      mViewMonthIndex = savedInstanceState.getInt(ConfigurableWifiDeviceEnergyActivity.ARG_VIEW_MONTH_INDEX, 0);
    } else {
      final Intent intent = getIntent();
      mDeviceBasicInfo = intent.getParcelableExtra(ConfigurableWifiDeviceEnergyActivity.ARG_DEVICE_KEY);
      mViewMode = intent.getIntExtra(ConfigurableWifiDeviceEnergyActivity.ARG_VIEW_MODE, ConfigurableWifiDeviceEnergyActivity.VIEW_MODE_MONTH);
      mFunctionId = intent.getStringExtra(ConfigurableWifiDeviceEnergyActivity.ARG_FUNCTION_ID);
      mViewYearIndex = 0;
      mViewMonthIndex = 0;
    }
    
    ArrayList<MenuParam> menuParams = mDeviceBasicInfo.getMenuParams();
    String mode;
    // If several menu params have mode "energy", the last one wins; if none does, mEnergyParamId
    // stays null.
    for (MenuParam menuParam : menuParams) {
      mode = menuParam.getMode();
      if ("energy".equalsIgnoreCase(mode)) {
        mEnergyParamId = menuParam.getParamId();
      }
    }
    
    // The dropdown rows show a flag view only on the row that matches the spinner's current
    // selection.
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
    // The adapter starts empty; swicthViewMode fills it once basic info has been read.
    mArrayAdapter.clear(); 
    
    mSpinner = (Spinner)findViewById(R.id.activity_device_energy_spinner);
    mSpinner.setAdapter(mArrayAdapter);
    // Every selection change, whether from touch, the arrow buttons or setSelection, goes through
    // refreshChart.
    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view,
          int position, long id) {
        refreshChart(position);          
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {       
      }
      
    });

    mChart = (EnergyChart)findViewById(R.id.activity_device_energy_chart);  
    initChart(mChart);
    
    mButtonPrev = (Button) findViewById(R.id.activity_device_energy_button_prev);
    mButtonPrev.setText("<");
    // Index 0 is the newest period, so the "<" button moves one step toward the most recent period
    // and stops at index 0.
    mButtonPrev.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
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
    // Moves one step toward older periods and stops at the last stored month or year.
    mButtonNext.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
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
    // Toggles between month and year mode and rebuilds the selector through swicthViewMode, which
    // keeps each mode's own selected index.
    mButtonSwitch.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        if (mViewMode == VIEW_MODE_MONTH) {
          mViewMode = VIEW_MODE_YEAR;
        } else {
          mViewMode = VIEW_MODE_MONTH;
        }
        
        swicthViewMode(mViewMode);
      }
      
    });
    
    mListView = (ListView)findViewById(R.id.activity_device_energy_listview_alarm);  
    mListViewAdapter = new EnergyDataListAdapter();  
    mListView.setAdapter(mListViewAdapter);
    
    mRelativeLayout = (RelativeLayout) findViewById(R.id.activity_device_energy_relativelayout);
    mLinearLayout = (LinearLayout) findViewById(R.id.activity_device_energy_linearlayout);
    mTextViewTip = (TextView) findViewById(R.id.activity_device_energy_textview_tip);
    mProgressBar = (ProgressBar) findViewById(R.id.activity_device_energy_progressbar);
    // Created on the main thread, so mRefreshRunnable and the UI changes it makes run on that
    // thread.
    mHandler = new Handler();
  }
  
  /**
   * Only identity, mode and selection are kept; read data is fetched again after the service
   * reconnects.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable(ConfigurableWifiDeviceEnergyActivity.ARG_DEVICE_KEY, mDeviceBasicInfo);
    outState.putInt(ConfigurableWifiDeviceEnergyActivity.ARG_VIEW_MODE, mViewMode);
    outState.putString(ConfigurableWifiDeviceEnergyActivity.ARG_FUNCTION_ID, mFunctionId);
    outState.putInt(ConfigurableWifiDeviceEnergyActivity.ARG_VIEW_YEAR_INDEX, mViewYearIndex);
    outState.putInt(ConfigurableWifiDeviceEnergyActivity.ARG_VIEW_MONTH_INDEX, mViewMonthIndex);
  }
  
  /**
   * Sets formats and tip strings that stay the same in both modes, then shows the chart in loading
   * mode until the first data is set.
   */
  private void initChart(EnergyChart chart) {
    // set no tag
    chart.setTag(null);
    
    // set no data tip
    chart.setNoDataTipMsg(getResources().getString(R.string.deviceenergypage_chart_nodata));
          
    // set y tick format
    FixedTickNumberChartAxis y1Axis = (FixedTickNumberChartAxis)chart.getChartAxisY1();
    // Y tick labels and the touch-tip values share one number format string, so both show the same
    // precision.
    DecimalFormat tickTextFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_valueformatstr)); 
    y1Axis.setTickValueFormat(tickTextFormat);
    
    //set touch event tip message
    chart.setTipMsgCurValueStr(getResources().getString(R.string.deviceenergypage_chart_currentvaluetipmsgstr));
    chart.setTipValueFormatStr(getResources().getString(R.string.deviceenergypage_chart_valueformatstr));
    
    mChart.setToLoadingMode();
  }
  
  /**
   * Draws the given period and keeps the list and share intent in step with it. A null readResult
   * shows loading and leaves the chart index unchanged, so the runnable checks again. A false
   * result or null data shows an empty chart. In both non-null cases the chart index is set to
   * index. A null capacity returns early without updating the chart index, so later polls retry
   * the drawing.
   */
  private void setChartData(EnergyChart chart, int viewMode, EnergyDataExportFunction.EnergyData energyData, int index, int year, int month) {
    if (viewMode == VIEW_MODE_MONTH) {
      // set chart title
      mChart.setTitleText(mArrayAdapter.getItem(mSpinner.getSelectedItemPosition()));
      
      if (energyData.readResult == null) {
        // busy
        mChart.setToLoadingMode();
        mListViewAdapter.clear();
        mListViewAdapter.notifyDataSetChanged();
        mShareActionProvider.setShareIntent(null);
      } else {
        if (energyData.readResult) {
          // has data
          
          if (energyData.data != null) {
            // get param capacity as max value of y
            Double deviceCapacity = mDevice.getConfig().getParamConfig().get(mEnergyParamId).getDisplayValue();
            if (deviceCapacity == null) {
              return;
            }
            // The daily Y maximum is ten times the capacity value: a capacity of 5 gives a maximum
            // of 50 with ticks at 12.5, 25, 37.5 and 50.
            float maxValue = deviceCapacity.floatValue() * 10;
            
            // set average tip
            chart.setTipMsgAverageValueStr(getResources().getString(R.string.deviceenergypage_chart_month_averagevaluetipmsgstr));
            
            // set y axis
            FixedTickNumberChartAxis y1Axis = (FixedTickNumberChartAxis)chart.getChartAxisY1();
            y1Axis.setMinValue(0);
            y1Axis.setMaxValue(maxValue);
            
            ArrayList<FixedTickContinuousDataChartAxis.FixedTick> yFixedTicks = new ArrayList<FixedTickContinuousDataChartAxis.FixedTick>();
            yFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(maxValue * 0.25f));
            yFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(maxValue * 0.50f));
            yFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(maxValue * 0.75f));
            yFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(maxValue));
            y1Axis.setFixedTicks(yFixedTicks);
            
            // set x axis
            float minXValue = 1;
            float maxXValue = 31;
            float stepValue = 7;
            
            FixedTickNumberChartAxis xAxis = (FixedTickNumberChartAxis)chart.getChartAxisX();        
            DecimalFormat xTickFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_month_dateformatstr));
            xAxis.setTickValueFormat(xTickFormat);
            
            // Adds 5% of the span on each side: a span of 30 pads by 1.5, so the axis runs from
            // -0.5 to 32.5 and the end points are not drawn on the frame.
            xAxis.setMinValue(minXValue - ((maxXValue - minXValue) * 0.05f));
            xAxis.setMaxValue(maxXValue + ((maxXValue - minXValue) * 0.05f));
            
            ArrayList<FixedTickContinuousDataChartAxis.FixedTick> xFixedTicks = new ArrayList<FixedTickContinuousDataChartAxis.FixedTick>();
            xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(minXValue));
            xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(minXValue + stepValue));
            xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(minXValue + stepValue * 2));
            xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(minXValue + stepValue * 3));
            xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(minXValue + stepValue * 4));
            xAxis.setFixedTicks(xFixedTicks);
            
            // set data
            int i;
            EnergyChart.EnergyData chartData;
            ArrayList<EnergyChart.EnergyData> chartDatas = new ArrayList<EnergyChart.EnergyData>(); 
            
            // set list data
            mListViewAdapter.clear();
            EnergyDataItem listItem;
            
            DecimalFormat dateTickValuFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_month_dateformatstr));
            DecimalFormat valueTickValuFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_valueformatstr)); 
            ArrayList<String> listStrDatas = new ArrayList<String>(31);
            
            String day;
            String value;
            String tempStr;
            int thisTimeAddCount;
            int hasAddCount;
            // Only the month's real days are read from data, so data must hold at least that many
            // values (28 to 31).
            int dayCount = Utils.getDayCountOfMonth(year, month);
            String valueTipFormatStr = getResources().getString(R.string.deviceenergypage_chart_currentvaluetipmsgstr);  
            for (i = 1; i <= dayCount; i++) {
              chartData = new EnergyChart.EnergyData(i, energyData.data[i - 1]);
              chartDatas.add(chartData);
              
              day = dateTickValuFormat.format(i);
              value = valueTickValuFormat.format(energyData.data[i - 1]);
              tempStr = String.format(valueTipFormatStr, day, value);
              listStrDatas.add(tempStr);
            }
            
            // add list data, up to three values per row
            hasAddCount = 0;
            // 31 days give ten rows of three plus one row of one; 29 days give nine full rows plus
            // one row of two; 30 days give exactly ten rows.
            while (hasAddCount < listStrDatas.size()) {
              thisTimeAddCount = listStrDatas.size() - hasAddCount;
              if (thisTimeAddCount > 3) {
                thisTimeAddCount = 3;
              }
              
              if (thisTimeAddCount == 3) {
                listItem = new EnergyDataItem(listStrDatas.get(hasAddCount), listStrDatas.get(hasAddCount + 1), listStrDatas.get(hasAddCount + 2));
                mListViewAdapter.addListItem(listItem);
              } else if (thisTimeAddCount == 2) {
                listItem = new EnergyDataItem(listStrDatas.get(hasAddCount), listStrDatas.get(hasAddCount + 1), null);
                mListViewAdapter.addListItem(listItem);
              } else if (thisTimeAddCount == 1) {
                listItem = new EnergyDataItem(listStrDatas.get(hasAddCount), null, null);
                mListViewAdapter.addListItem(listItem);
              }
              
              hasAddCount += thisTimeAddCount;
            }
            
            // set chart data
            chart.setEnergyDatas(chartDatas, true);
            mListViewAdapter.notifyDataSetChanged();
            
            // set share data
            ArrayList<String> shareStrings = new ArrayList<String>();
            // The shared text starts with the page title and the period label, followed by one
            // formatted line per day.
            shareStrings.add(getResources().getString(R.string.deviceenergypage_title) + ": " + mArrayAdapter.getItem(mSpinner.getSelectedItemPosition()));
            shareStrings.addAll(listStrDatas);
            String shareText = Utils.getShareText(mDevice, mDeviceBasicInfo, getResources(), shareStrings);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            mShareActionProvider.setShareIntent(shareIntent);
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
        
        // Records that this index's loaded result is now drawn, which stops the runnable from
        // redrawing it.
        mChartMonthIndex = index;
      }
    } else {
      // set chart title
      mChart.setTitleText(mArrayAdapter.getItem(mSpinner.getSelectedItemPosition()));
      
      if (energyData.readResult == null) {
        // busy
        mChart.setToLoadingMode();
        mListViewAdapter.clear();
        mListViewAdapter.notifyDataSetChanged();
        mShareActionProvider.setShareIntent(null);
      } else {
        if (energyData.readResult) {
          // has data
          
          if (energyData.data != null) {
            Double deviceCapacity = mDevice.getConfig().getParamConfig().get(mEnergyParamId).getDisplayValue();
            if (deviceCapacity == null) {
              return;
            }
            // The yearly Y maximum scales the daily maximum by 31 days: a capacity of 5 gives 5 ×
            // 10 × 31 = 1550.
            float maxValue = deviceCapacity.floatValue() * 10 * 31;
            
            chart.setTipMsgAverageValueStr(getResources().getString(R.string.deviceenergypage_chart_year_averagevaluetipmsgstr));
            
            FixedTickNumberChartAxis y1Axis = (FixedTickNumberChartAxis)chart.getChartAxisY1();
            y1Axis.setMinValue(0);
            y1Axis.setMaxValue(maxValue);
            
            ArrayList<FixedTickContinuousDataChartAxis.FixedTick> yFixedTicks = new ArrayList<FixedTickContinuousDataChartAxis.FixedTick>();
            yFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(maxValue * 0.25f));
            yFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(maxValue * 0.50f));
            yFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(maxValue * 0.75f));
            yFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(maxValue));
            y1Axis.setFixedTicks(yFixedTicks);
            
            // set x axis
            float minXValue = 1;
            float maxXValue = 12;
            float stepValue = 3;
            
            FixedTickNumberChartAxis xAxis = (FixedTickNumberChartAxis)chart.getChartAxisX();
            DecimalFormat xTickFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_year_dateformatstr));
            xAxis.setTickValueFormat(xTickFormat);
            
            xAxis.setMinValue(minXValue - ((maxXValue - minXValue) * 0.05f));
            xAxis.setMaxValue(maxXValue + ((maxXValue - minXValue) * 0.05f));
            
            ArrayList<FixedTickContinuousDataChartAxis.FixedTick> xFixedTicks = new ArrayList<FixedTickContinuousDataChartAxis.FixedTick>();
            xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(minXValue));
            xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(minXValue + stepValue));
            xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(minXValue + stepValue * 2));
            xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(minXValue + stepValue * 3));
            xFixedTicks.add(new FixedTickContinuousDataChartAxis.FixedTick(maxXValue));
            xAxis.setFixedTicks(xFixedTicks);
            
            // set data
            int i;
            EnergyChart.EnergyData chartData;
            ArrayList<EnergyChart.EnergyData> chartDatas = new ArrayList<EnergyChart.EnergyData>();
            
            // set list data
            mListViewAdapter.clear();
            EnergyDataItem listItem;
            
            DecimalFormat dateTickValuFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_year_dateformatstr));
            DecimalFormat valueTickValuFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_valueformatstr)); 
            ArrayList<String> listStrDatas = new ArrayList<String>(12);
            
            String valueTipFormatStr = getResources().getString(R.string.deviceenergypage_chart_currentvaluetipmsgstr);
            String monthStr;
            String value;
            String tempStr;
            // Always twelve values, so data must hold at least twelve entries.
            for (i = 1; i <= 12; i++) {
              chartData = new EnergyChart.EnergyData(i, energyData.data[i - 1]);
              chartDatas.add(chartData);
              
              monthStr = dateTickValuFormat.format(i);
              value = valueTickValuFormat.format(energyData.data[i - 1]);
              tempStr = String.format(valueTipFormatStr, monthStr, value);
              listStrDatas.add(tempStr);
            }
            
            // add list data
            int thisTimeAddCount;
            int hasAddCount = 0;
            // Twelve months always make four full rows of three.
            while (hasAddCount < listStrDatas.size()) {
              thisTimeAddCount = listStrDatas.size() - hasAddCount;
              if (thisTimeAddCount > 3) {
                thisTimeAddCount = 3;
              }
              
              if (thisTimeAddCount == 3) {
                listItem = new EnergyDataItem(listStrDatas.get(hasAddCount), listStrDatas.get(hasAddCount + 1), listStrDatas.get(hasAddCount + 2));
                mListViewAdapter.addListItem(listItem);
              } else if (thisTimeAddCount == 2) {
                listItem = new EnergyDataItem(listStrDatas.get(hasAddCount), listStrDatas.get(hasAddCount + 1), null);
                mListViewAdapter.addListItem(listItem);
              } else if (thisTimeAddCount == 1) {
                listItem = new EnergyDataItem(listStrDatas.get(hasAddCount), null, null);
                mListViewAdapter.addListItem(listItem);
              }
              
              hasAddCount += thisTimeAddCount;
            }
            
            chart.setEnergyDatas(chartDatas, true);
            mListViewAdapter.notifyDataSetChanged();
            
            // set share data
            ArrayList<String> shareStrings = new ArrayList<String>();
            shareStrings.add(getResources().getString(R.string.deviceenergypage_title) + ": " + mArrayAdapter.getItem(mSpinner.getSelectedItemPosition()));
            shareStrings.addAll(listStrDatas);
            String shareText = Utils.getShareText(mDevice, mDeviceBasicInfo, getResources(), shareStrings);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            mShareActionProvider.setShareIntent(shareIntent);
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
        
        // Marks this year index as drawn so the runnable stops redrawing it.
        mChartYearIndex = index;
      }   
    }
  }

  @Override  
  public boolean onCreateOptionsMenu(Menu menu) {  
    getMenuInflater().inflate(R.menu.device_energy, menu);  
    
    // Locate MenuItem with ShareActionProvider  
    MenuItem item = menu.findItem(R.id.deviceenergypage_menu_share);  
    // The provider starts with no share intent; setChartData sets one only after a period with
    // data is drawn.
    mShareActionProvider = (ShareActionProvider) item.getActionProvider();  
    mShareActionProvider.setShareIntent(null);  
    
    return true;  
  }  
  
  /**
   * Home closes the screen. Save writes a CSV only once the frame has finished; otherwise the
   * first save tip is shown, and a finished frame without basic info shows the second tip.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    
    final int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
      result = true;
    } else if (id == R.id.deviceenergypage_menu_save) {
      if ((mFrame != null) && (mFrame.isDone())) {
        if (mFunction.hasBasicInfo() == false) {
          Toast.makeText(this, R.string.deviceenergypage_save_tip2, Toast.LENGTH_SHORT).show();
        } else {
          
          // get file data
        
          StringBuilder sb = Utils.getShareStringBuilder(mDevice, mDeviceBasicInfo, getResources());
          // The CSV begins with the device header from Utils, then a line with the save date; the
          // month and year sections follow, each only when that count is above zero.
          if (sb != null) {
            sb.append(String.format(getResources().getString(R.string.deviceenergypage_save_yearmonthday), mFunction.getCurSaveYear(), mFunction.getCurSaveMonth(), mFunction.getCurSaveDay()));
            sb.append("\r\n");
            
            DecimalFormat monthDateFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_month_dateformatstr));
            DecimalFormat yearDateFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_year_dateformatstr));
            String monthDayFormatStr = getResources().getString(R.string.deviceenergypage_list_month_formatstr);
            String yearFormatStr = getResources().getString(R.string.deviceenergypage_list_year_formatstr);
            DecimalFormat numberFormat = new DecimalFormat(getResources().getString(R.string.deviceenergypage_chart_valueformatstr));
            
            // month data
            
            int i;
            int year;
            int month;
            EnergyDataExportFunction.EnergyData energyData;
            
            if (mFunction.getMonthCount() > 0) {
              sb.append("\r\n");
              sb.append(getResources().getString(R.string.deviceenergypage_save_month));
              // The month header always has 31 day columns, while each row has only as many values
              // as its month has days, so shorter months end early.
              for (i = 1; i <= 31; i++) {
                sb.append(",");
                sb.append(monthDateFormat.format(i));
              }
              sb.append("\r\n");
              
              Calendar cal = Calendar.getInstance();
              cal.set(mFunction.getCurSaveYear(), mFunction.getCurSaveMonth() - 1, mFunction.getCurSaveDay());
              cal.add(Calendar.MONTH, 1);
              
              // Months are walked newest first, as in the selector, and only months read with a
              // true result and non-null data get a row.
              for (i = 0; i < mFunction.getMonthCount(); i++) {
                cal.add(Calendar.MONTH, -1);
                
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH) + 1; 
                
                energyData = mFunction.getMonthEnergy(year, month);
                // readResult is a Boolean, so it is checked for null before it is compared to
                // true.
                if ((energyData.readResult != null) && (energyData.readResult == true) && (energyData.data != null)) {
                  sb.append(String.format(monthDayFormatStr, year, month));
                  
                  int j;
                  int dayCount = Utils.getDayCountOfMonth(year, month);
                  for (j = 1; j <= dayCount; j++) {
                    sb.append(",");
                    sb.append(numberFormat.format(energyData.data[j - 1]));
                  }
                  sb.append("\r\n");
                }
              }
            }
            
            // year data
            
            if (mFunction.getYearCount() > 0) {
              sb.append("\r\n");
              sb.append(getResources().getString(R.string.deviceenergypage_save_year));
              for (i = 1; i <= 12; i++) {
                sb.append(",");
                sb.append(yearDateFormat.format(i));
              }
              sb.append("\r\n");
              
              Calendar cal = Calendar.getInstance();
              cal.set(mFunction.getCurSaveYear(), mFunction.getCurSaveMonth() - 1, mFunction.getCurSaveDay());
              cal.add(Calendar.YEAR, 1);
              
              // One row of twelve monthly values per year, newest first, skipping years without a
              // successful read.
              for (i = 0; i < mFunction.getYearCount(); i++) {
                cal.add(Calendar.YEAR, -1);
                
                year = cal.get(Calendar.YEAR);
                
                energyData = mFunction.getYearEnergy(year);
                if ((energyData.readResult != null) && (energyData.readResult == true) && (energyData.data != null)) {
                  sb.append(String.format(yearFormatStr, year));
                  
                  int j;
                  for (j = 1; j <= 12; j++) {
                    sb.append(",");
                    sb.append(numberFormat.format(energyData.data[j - 1]));
                  }
                  sb.append("\r\n");
                }
              }
            }
                        
            // save file
            Utils.saveTextToFile(this, sb.toString(), getResources(), mDeviceBasicInfo.getModel(), mDeviceBasicInfo.getSerialNumber(), mDeviceBasicInfo.getLocation(), getResources().getString(R.string.deviceenergypage_title), "csv");
          } 
        }
      } else {
        Toast.makeText(this, R.string.deviceenergypage_save_tip1, Toast.LENGTH_SHORT).show();
      }
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }
    
    return result;
  }
  
  /**
   * Shows the connecting tip and binds the service; BIND_AUTO_CREATE creates the service if
   * needed, and each bind leads to onServiceConnected, which resets the page state.
   */
  @Override  
  protected void onStart() {  
    super.onStart();
    
    mRelativeLayout.setVisibility(View.INVISIBLE);
    mLinearLayout.setVisibility(View.VISIBLE);
    mTextViewTip.setText(R.string.deviceenergypage_tip_connecting);
    
    Intent serviceIntent = new Intent(this, ConfigurableWifiDeviceViewService.class);
    bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
  }
  
  @Override  
  protected void onStop() {  
    super.onStop();
    
    // Stops polling before the device reference is dropped; a run still queued sees the false flag
    // and does nothing.
    mCanRefresh = false;
    
    mDevice = null;
    unbindService(mServiceConnection);
    mDeviceViewService = null;
    
    if (mFrame != null) {
      // Cancels the frame's outstanding reads; the next connection creates a new frame.
      mFrame.cancel();
    }
  }

  /**
   * Called by the no-data dialog, so OK there closes the screen.
   */
  @Override
  public void onDialogOkClick(MessageDialogFragment dialog) {
    finish();
  }
  
  /**
   * Backs the list of formatted values, with up to three per row; setChartData fills it and calls
   * notifyDataSetChanged.
   */
  private class EnergyDataListAdapter extends BaseAdapter {  
    private ArrayList<EnergyDataItem> mListItems = new ArrayList<EnergyDataItem>();
    private LayoutInflater mInflator;
    
    public EnergyDataListAdapter() {
      super();
      mInflator = ConfigurableWifiDeviceEnergyActivity.this.getLayoutInflater();
    }  
    
    public void addListItem(EnergyDataItem listItem) {
      mListItems.add(listItem);  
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
      View rowView = view;
      if (rowView == null) {
        // Rows are inflated only when there is no recycled view to reuse.
        rowView = mInflator.inflate(R.layout.string_key_value_list_item, null);  
      } 
        
      EnergyDataItem listItem = mListItems.get(i); 
      
      TextView textView1 = ((TextView) rowView.findViewById(R.id.textview1));
      // Null or empty cells are set to blank text explicitly, so a recycled row does not show old
      // values in the spare cells of a partial last row.
      if (Utils.isNullOrEmptyString(listItem.s1)) {
        textView1.setText("");
      } else {
        textView1.setText(listItem.s1);
      }
      
      TextView textView2 = ((TextView) rowView.findViewById(R.id.textview2));
      if (Utils.isNullOrEmptyString(listItem.s2)) {
        textView2.setText("");
      } else {
        textView2.setText(listItem.s2);
      }
      
      TextView textView3 = ((TextView) rowView.findViewById(R.id.textview3));
      if (Utils.isNullOrEmptyString(listItem.s3)) {
        textView3.setText("");
      } else {
        textView3.setText(listItem.s3);
      }
      
      return rowView;  
    }  
    
  }
  
  /**
   * One list row; s2 and s3 are null when the last row holds only one or two values.
   */
  private class EnergyDataItem {
    public String s1;
    public String s2;
    public String s3;
    
    public EnergyDataItem(String string1, String string2, String string3) {
      s1 = string1;
      s2 = string2;
      s3 = string3;
    }
  }
  
}
