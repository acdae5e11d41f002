/*
 * Shows a device's alarm records as a list that refreshes once per second while the fragment is
 * resumed. onResume posts a runnable to a Handler, and each run calls refreshUI and then reposts
 * itself 1000 ms later, until onPause clears the flag and removes the callback. refreshUI reads
 * the device from the hosting ConfigurableWifiDeviceActivity and looks up the record parameter by
 * the id passed to newInstance. It rebuilds the list only when that parameter's version has
 * changed. Each record is matched to its RecordConfig and resolved to string resources by name,
 * then the inner adapter draws it with a level drawable, an optional reason and a formatted time.
 */
package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.AlarmListItem;
import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.config.Record;
import com.zalrinor.android.powerinsight.config.RecordConfig;
import com.zalrinor.android.powerinsight.config.RecordParam;
import com.zalrinor.android.powerinsight.device.WifiDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示设备告警。包括如下信息：
 *  -- 告警名称
 *  -- 告警事由（用于辅助说明告警产生的原因，可为空）
 *  -- 告警级别
 *  -- 告警时间
 *
 */
public class ConfigurableWifiDeviceAlarmFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the parameter id and onCreate reads it back.
     */
    private static final String ALARM_ID_KEY = "com.zalrinor.android.powerinsight.ConfigurableDeviceAlarmFrament.ALRAM_ID_KEY";

    private static final int DISPLAY_DATA_REFRESH_PERIOD_MILLS = 1000;

    private String mAlarmParamId;
    /**
     * Version of the RecordParam last rendered; onCreate sets it to -1, so the first refresh
     * rebuilds the list unless the parameter itself reports -1.
     */
    private int mAlaramVersion;

    private ListView mAlarmListView;
    private LinearLayout mLinearLayoutEmptyTip;
    private AlarmListAdapter mAlarmListAdapter;
    private Handler mHandler;

    /**
     * Checked by refreshRunnable; true only between onResume and onPause.
     */
    private boolean mCanRefreshData;

    /**
     * Create the fragment through this factory, because onCreate reads the id from the arguments
     * and getArguments() returns null when none were set.
     */
    public static ConfigurableWifiDeviceAlarmFragment newInstance(String paramId) {
        Bundle args = new Bundle();
        args.putString(ALARM_ID_KEY, paramId);

        ConfigurableWifiDeviceAlarmFragment fragment = new ConfigurableWifiDeviceAlarmFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlarmParamId = getArguments().getString(ALARM_ID_KEY);
        mAlaramVersion = -1;
        mHandler = new Handler();
    }

    @SuppressWarnings("ConstantConditions")
    private void refreshUI() {
        // The cast requires the host activity to be a ConfigurableWifiDeviceActivity; any other
        // host throws ClassCastException.
        WifiDevice dev = ((ConfigurableWifiDeviceActivity) getActivity()).getDevice();

        if(dev == null) {
            mLinearLayoutEmptyTip.setVisibility(View.VISIBLE);
        } else {

            // Dereferences the config, so the config must exist and must map mAlarmParamId to a
            // RecordParam before this point.
            RecordParam recordParam = (RecordParam) dev.getConfig().getParamConfig().get(mAlarmParamId);

            // An unchanged version returns early, leaving the list and the empty tip as they are,
            // so the once-per-second loop does not rebuild the list every tick.
            if(recordParam.getVersion() == mAlaramVersion) {
                return;
            } else {
                // The version is recorded before the records are inspected, so a null record list
                // is handled once per version, not on every tick.
                mAlaramVersion = recordParam.getVersion();
                List<Record> records = recordParam.getRecords();
                if (records != null && dev.getConfig() != null) {
                    if(records.size() > 0) {
                        mLinearLayoutEmptyTip.setVisibility(View.INVISIBLE);
                    } else {
                        mLinearLayoutEmptyTip.setVisibility(View.VISIBLE);
                    }
                    // The list is cleared and fully repopulated, so records removed from the
                    // parameter disappear from the screen.
                    mAlarmListAdapter.clear();
                    SparseArray<RecordConfig> recordConfig = dev.getConfig().getRecordConfig();

                    Resources res = getResources();
                    for (Record record : records) {
                        // Records whose id has no RecordConfig are skipped.
                        RecordConfig tempRecordConfig = recordConfig.get(record.getId());
                        if(tempRecordConfig != null) {

                            // Looks up the name string by its resource entry name in the app
                            // package; getIdentifier returns 0 when no such string exists, and the
                            // record is then left out.
                            int tempId = res.getIdentifier(tempRecordConfig.getNameResName(), "string", "com.zalrinor.android.powerinsight");

                            if(tempId != 0) {

                                String name = res.getString(tempId);
                                String reason;
                                // A missing reason resource name and one that cannot be resolved
                                // both leave tempId at 0, giving a null reason that getView hides.
                                if (tempRecordConfig.getReasonResName() == null) {
                                    tempId = 0;
                                } else {
                                    tempId = res.getIdentifier(tempRecordConfig.getReasonResName(), "string", "com.zalrinor.android.powerinsight");
                                }
                                if (tempId == 0) {
                                    reason = null;
                                } else {
                                    reason = res.getString(tempId);
                                }

                                mAlarmListAdapter.addAlarmListItem(
                                        new AlarmListItem(
                                                name,
                                                reason,
                                                tempRecordConfig.getLevel(),
                                                record.getYear(),
                                                record.getMonth(),
                                                record.getDay(),
                                                record.getHour(),
                                                record.getMinute(),
                                                record.getSecond()
                                        ));
                            }
                        }
                    }

                    // Notifies once after every item is added, so the ListView redraws a single
                    // time per rebuild.
                    mAlarmListAdapter.notifyDataSetChanged();

                } else {
                    mLinearLayoutEmptyTip.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_device_alarm, parent, false);

        mAlarmListView = (ListView) v.findViewById(R.id.fragment_device_alarm_listview);
        // Built here because its constructor needs the activity's inflater; refreshUI uses this
        // adapter and the empty tip, both of which exist before onResume starts the loop.
        mAlarmListAdapter = new AlarmListAdapter();
        mAlarmListView.setAdapter(mAlarmListAdapter);
        mLinearLayoutEmptyTip = (LinearLayout) v.findViewById(R.id.fragment_device_alarm_linearlayout_empty_tip);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCanRefreshData = true;
        // Posting instead of calling runs the first refresh on the next pass of the main message
        // loop, and then the loop keeps itself going.
        mHandler.post(refreshRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag and removing the pending callback ends the loop.
        mCanRefreshData = false;
        mHandler.removeCallbacks(refreshRunnable);
    }

    /**
     * A self-rescheduling loop: each run refreshes and then queues the next run
     * DISPLAY_DATA_REFRESH_PERIOD_MILLS later.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Without this check, a run arriving after onPause would repost itself and keep the
            // loop alive.
            if (!mCanRefreshData) {
                return;
            }
            refreshUI();
            mHandler.postDelayed(refreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);
        }
    };

    /**
     * Keeps items in the order refreshUI adds them, which is the order of the parameter's records.
     */
    private class AlarmListAdapter extends BaseAdapter {

        private ArrayList<AlarmListItem> mAlarmListItems;
        private LayoutInflater mInflator;

        public AlarmListAdapter() {
            super();
            mAlarmListItems = new ArrayList<>();
            mInflator = ConfigurableWifiDeviceAlarmFragment.this.getActivity().getLayoutInflater();
        }

        public void addAlarmListItem(AlarmListItem alarmListItem) {
            mAlarmListItems.add(alarmListItem);
        }

        public void clear() {
            mAlarmListItems.clear();
        }

        @Override
        public int getCount() {
            return mAlarmListItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mAlarmListItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable across rebuilds.
            return i;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int i, View view, ViewGroup viewGroup) {
            // General ListView optimization code.
            if (view == null) {
                // Inflated without a parent. Recycled views are reused as they are, so every field
                // below is set on each call.
                view = mInflator.inflate(R.layout.alarm_list_item, null);
            }

            AlarmListItem alarmListItem = mAlarmListItems.get(i);

            // Resources from the host activity's base context, so this needs the fragment to be
            // attached.
            Resources resource = ConfigurableWifiDeviceAlarmFragment.this.getActivity().getBaseContext().getResources();

            View viewStatus = view.findViewById(R.id.alarm_list_item_view_level);
            // LEVEL_FAULT is drawn as critical; every other level uses the normal drawable.
            if(alarmListItem.getLevel() == RecordConfig.LEVEL_FAULT) {
                viewStatus.setBackground(resource.getDrawable(R.drawable.alarm_level_critical));
            } else {
                viewStatus.setBackground(resource.getDrawable(R.drawable.alarm_level_normal));
            }

            TextView textViewAlarmName = (TextView) view.findViewById(R.id.alarm_list_item_textview_alarm_name);
            textViewAlarmName.setTextColor(Color.parseColor("#587B97"));
            textViewAlarmName.setText(alarmListItem.getName());

            TextView textViewAlarmReason = (TextView) view.findViewById(R.id.alarm_list_item_textview_alarm_reason);
            // Both branches set visibility because a recycled row may have hidden or shown the
            // reason for an earlier item.
            if(alarmListItem.getReason() == null) {
                textViewAlarmReason.setVisibility(View.GONE);
            } else {
                textViewAlarmReason.setVisibility(View.VISIBLE);
                textViewAlarmReason.setText(alarmListItem.getReason());
                textViewAlarmReason.setTextColor(Color.parseColor("#8B9FB0"));
            }

            TextView textViewTime = (TextView) view.findViewById(R.id.alarm_list_item_textview_alarm_time);
            textViewTime.setTextColor(Color.parseColor("#587B97"));
            // Zero-pads each field: a year of 5, month 3, day 1, hour 7, minute 0 and second 9
            // render as "0005-03-01 07:00:09".
            textViewTime.setText(String.format("%04d-%02d-%02d %02d:%02d:%02d",
                    alarmListItem.getYear(),
                    alarmListItem.getMonth(),
                    alarmListItem.getDay(),
                    alarmListItem.getHour(),
                    alarmListItem.getMinute(),
                    alarmListItem.getSecond()));

            return view;
        }
    }

}
