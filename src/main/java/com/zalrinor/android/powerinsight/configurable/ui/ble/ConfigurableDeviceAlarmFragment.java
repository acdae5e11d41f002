/*
 * Shows a device's alarm records as a list that refreshes once a second while the fragment is
 * resumed. The host ConfigurableDeviceActivity supplies the Device. refreshUI looks up the record
 * parameter named by the id given to newInstance and rebuilds the list only when that parameter's
 * version changes. Each record is paired with its RecordConfig to find its name and reason strings
 * by resource name, and AlarmListAdapter draws the level marker, texts and timestamp. onResume
 * starts the self-reposting refreshRunnable on mHandler, and onPause stops it.
 */
package com.zalrinor.android.powerinsight.configurable.ui.ble;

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
import com.zalrinor.android.powerinsight.device.Device;

import java.util.ArrayList;
import java.util.List;

public class ConfigurableDeviceAlarmFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the alarm parameter id that onCreate reads back.
     */
    private final static String ALARM_ID_KEY = "com.zalrinor.android.powerinsight.ConfigurableDeviceAlarmFrament.ALRAM_ID_KEY";

    private static final int DISPLAY_DATA_REFRESH_PERIOD_MILLS = 1000;

    /**
     * Key into the device's parameter config; refreshUI casts its entry to RecordParam.
     */
    private String mAlarmParamId;

    private Handler mHandler;
    private ListView mAlarmListView;
    private AlarmListAdapter mAlarmListAdapter;
    private LinearLayout mLinearLayoutEmptyTip;
    /**
     * Set in onResume and cleared in onPause; refreshRunnable checks it before refreshing and
     * rescheduling.
     */
    private boolean mCanRefreshData;

    /**
     * Version of the record set last shown. It is reset to -1 in onCreate and onCreateView so the
     * next refresh rebuilds the list, unless the parameter's version is itself -1.
     */
    private int mAlaramVersion;

    /**
     * Holds the built rows; refreshUI clears it, adds items, then calls notifyDataSetChanged.
     */
    private class AlarmListAdapter extends BaseAdapter {
        private ArrayList<AlarmListItem> mAlarmListItems;
        private LayoutInflater mInflator;

        public AlarmListAdapter() {
            super();
            mAlarmListItems = new ArrayList<AlarmListItem>();
            // Needs the fragment to be attached to an activity, which is why onCreateView creates
            // the adapter.
            mInflator = getActivity().getLayoutInflater();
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
            return i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused, so every field below is set on each call to overwrite its
            // old values.
            if (view == null) {
                view = mInflator.inflate(R.layout.alarm_list_item, null);
            }

            final AlarmListItem alarmListItem = mAlarmListItems.get(i);

            Resources resource = getActivity().getBaseContext().getResources();

            View viewStatus = view.findViewById(R.id.alarm_list_item_view_level);
            // Only LEVEL_FAULT gets the critical marker; every other level shows the normal one.
            if (alarmListItem.getLevel() == RecordConfig.LEVEL_FAULT) {
                viewStatus.setBackground(resource.getDrawable(R.drawable.alarm_level_critical));
            } else {
                viewStatus.setBackground(resource.getDrawable(R.drawable.alarm_level_normal));
            }

            TextView textViewAlarmName = (TextView) view.findViewById(R.id.alarm_list_item_textview_alarm_name);
            textViewAlarmName.setTextColor(Color.parseColor("#587B97"));
            textViewAlarmName.setText(alarmListItem.getName());

            TextView textViewAlarmReason = (TextView) view.findViewById(R.id.alarm_list_item_textview_alarm_reason);
            // A null reason hides the reason line. The else branch makes it visible again because
            // a recycled row may have been hidden.
            if (alarmListItem.getReason() == null) {
                textViewAlarmReason.setVisibility(View.GONE);
            } else {
                textViewAlarmReason.setVisibility(View.VISIBLE);
                textViewAlarmReason.setText(alarmListItem.getReason());
                textViewAlarmReason.setTextColor(Color.parseColor("#8B9FB0"));
            }

            TextView textViewTime = (TextView) view.findViewById(R.id.alarm_list_item_textview_alarm_time);
            textViewTime.setTextColor(Color.parseColor("#587B97"));

            // Zero-padded fields, so for example month 3 and minute 5 are shown as 03 and 05.
            textViewTime.setText(String.format("%04d-%02d-%02d %02d:%02d:%02d", alarmListItem.getYear(), alarmListItem.getMonth(), alarmListItem.getDay(),
                                               alarmListItem.getHour(), alarmListItem.getMinute(), alarmListItem.getSecond()));

            return view;
        }
    }

    public static ConfigurableDeviceAlarmFragment newInstance(String alarmParamId) {
        Bundle args = new Bundle();
        args.putString(ALARM_ID_KEY, alarmParamId);
        ConfigurableDeviceAlarmFragment fragment = new ConfigurableDeviceAlarmFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on the arguments set by newInstance; a fragment created otherwise has no
        // arguments bundle here.
        mAlarmParamId = getArguments().getString(ALARM_ID_KEY);
        mAlaramVersion = -1;
        mHandler = new Handler();
    }

    private void refreshUI() {
        // The cast requires the fragment to be hosted by ConfigurableDeviceActivity.
        ConfigurableDeviceActivity deviceActivity =(ConfigurableDeviceActivity)getActivity();
        Device device = deviceActivity.getDevice();
        // With no device only the empty tip is shown, and the list keeps its current rows.
        if(device == null) {
            mLinearLayoutEmptyTip.setVisibility(View.VISIBLE);
        } else {
            RecordParam recordParam =(RecordParam)(device.getConfig().getParamConfig().get(mAlarmParamId));

            // The list is rebuilt only when the version changes: if the last shown version is 4, a
            // current 4 does nothing, while a current 5 rebuilds and stores 5. The version is
            // stored before the null checks, so a null record set is not looked at again until the
            // version changes.
            if (recordParam.getVersion() != mAlaramVersion) {
                List<Record> recordSet = recordParam.getRecords();
                mAlaramVersion = recordParam.getVersion();
                if (recordSet == null || device.getConfig() == null) {
                    mLinearLayoutEmptyTip.setVisibility(View.VISIBLE);
                } else {
                    // An empty set shows the tip but still clears the adapter below, so old rows
                    // disappear.
                    if (recordSet.size() <= 0) {
                        mLinearLayoutEmptyTip.setVisibility(View.VISIBLE);
                    } else {
                        mLinearLayoutEmptyTip.setVisibility(View.INVISIBLE);
                    }

                    mAlarmListAdapter.clear();
                    final SparseArray<RecordConfig> recordConfigArray = device.getConfig().getRecordConfig();
                    final Resources resources = getResources();
                    String alarmNameStr;
                    String alarmReasonStr;
                    int alarmNameResId;
                    int alarmReasonResId;
                    for (Record record : recordSet) {
                        final RecordConfig recordConfig = recordConfigArray.get(record.getId());
                        // Records without a config, or whose name resource cannot be resolved
                        // (getIdentifier returns 0), are left out of the list.
                        if (recordConfig == null) {
                            continue;
                        }
                        alarmNameResId = resources.getIdentifier(recordConfig.getNameResName(), "string", "com.zalrinor.android.powerinsight");
                        if(alarmNameResId == 0) {
                            continue;
                        }
                        alarmNameStr = resources.getString(alarmNameResId);
                        // A missing reason name or an unresolved reason gives a null reason, which
                        // the adapter hides.
                        if(recordConfig.getReasonResName() == null) {
                            alarmReasonResId = 0;
                        } else {
                            alarmReasonResId = resources.getIdentifier(recordConfig.getReasonResName(), "string", "com.zalrinor.android.powerinsight");
                        }

                        alarmReasonStr = (alarmReasonResId == 0) ? null : resources.getString(alarmReasonResId);
                        mAlarmListAdapter.addAlarmListItem(new AlarmListItem(alarmNameStr, alarmReasonStr, recordConfig.getLevel(),
                                                                             record.getYear(), record.getMonth(), record.getDay(),
                                                                             record.getHour(), record.getMinute(), record.getSecond()));
                    }
                    mAlarmListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every DISPLAY_DATA_REFRESH_PERIOD_MILLS only while the flag is set;
            // once onPause clears it, a run already in progress does not reschedule.
            if(mCanRefreshData) {
                refreshUI();

                mHandler.postDelayed(refreshRunnable, DISPLAY_DATA_REFRESH_PERIOD_MILLS);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_device_alarm, container, false);

        mAlarmListView = (ListView) v.findViewById(R.id.fragment_device_alarm_listview);
        mAlarmListAdapter = new AlarmListAdapter();
        // A fresh adapter starts empty, so the version is reset to force a rebuild into it.
        mAlaramVersion = -1;
        mAlarmListView.setAdapter(mAlarmListAdapter);

        mLinearLayoutEmptyTip = (LinearLayout) v.findViewById(R.id.fragment_device_alarm_linearlayout_empty_tip);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCanRefreshData = true;
        // Posted at once so the first refresh does not wait a full period.
        mHandler.post(refreshRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        mCanRefreshData = false;
        // Drops the pending run so no refresh happens while the fragment is paused.
        mHandler.removeCallbacks(refreshRunnable);
    }
}
