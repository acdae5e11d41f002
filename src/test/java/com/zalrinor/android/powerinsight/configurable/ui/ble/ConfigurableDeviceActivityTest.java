/*
 * Tests of the device page, opened through harness.openDevicePage, which scans, taps the only row
 * and waits until the page is connected and shows the serial and "380.5 V". The first test reads
 * the header, the label views, the tab titles, the view pager's mixed, info and alarm pages, and
 * the curve points behind the chart. The second waits for the share intent the page refreshes.
 * Every expected value is traced from the harness registers: 3805 shows as "380.5 V", 3000 as
 * "3.000kW" and 125 as "12.5kWh".
 */
package com.zalrinor.android.powerinsight.configurable.ui.ble;

import static com.zalrinor.android.powerinsight.configurable.ui.ble.BleDeviceHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ActivityChooserModel;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.chart.PowerCurveChart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import device.StandInBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetoothGatt.class)
public class ConfigurableDeviceActivityTest {
    @Rule
    public BleDeviceHarness harness = new BleDeviceHarness();

    @Test
    public void pageShowsHeaderLabelsAndTabs() {
        ConfigurableDeviceActivity page = harness.openDevicePage();
        ListView alarms = (ListView) page.findViewById(R.id.fragment_device_alarm_listview);
        // openDevicePage does not wait for alarms, so the alarm list can still be empty here; the
        // test pumps until it has a row.
        harness.pumpUntil(() -> alarms.getAdapter().getCount() > 0);

        // header
        assertEquals(BleDeviceHarness.MODEL, text(page, R.id.activity_device_textview_model));
        assertEquals(BleDeviceHarness.SERIAL, text(page, R.id.activity_device_textview_serialnumber));
        assertEquals(BleDeviceHarness.LOCATION, text(page, R.id.activity_device_textview_userdefinedinfo));
        assertEquals(page.getString(R.string.devicepage_connection_status_connected),
                text(page, R.id.activity_device_textview_connection_status));
        // The harness stores a single alarm record, so the count reads "1".
        assertEquals("1", text(page, R.id.activity_device_textview_alarm));
        // Green follows from the run status register having its on bit set.
        assertEquals(R.drawable.device_status_green, shadowOf(
                page.findViewById(R.id.activity_device_textview_status).getBackground()).getCreatedFromResId());
        // label views: value and unit, then title
        assertEquals(Arrays.asList("3.000kW", page.getString(R.string.devicepage_power),
                "12.5kWh", page.getString(R.string.devicepage_day_energy)),
                texts(page.findViewById(R.id.ll_main_labelview_container)));
        // The tab titles, in order: output, info, alarm.
        assertEquals(Arrays.asList(page.getString(R.string.devicepage_output), page.getString(R.string.devicepage_info),
                page.getString(R.string.devicepage_alarm)), texts(page.findViewById(R.id.ll_main_pager_title_container)));

        // mixed page: table, bars, curve
        List<String> pages = texts(page.findViewById(R.id.device_viewPager));
        // Each run of texts must appear in the pager contiguously and in this order.
        assertContains(pages, page.getString(R.string.deviceinputpage_voltage), "380.5 V",
                page.getString(R.string.deviceinputpage_current), "8.12 A");
        // A register value of 5000 is shown as "50.00", and -52 as "-5.2".
        assertContains(pages, page.getString(R.string.deviceoutputpage_grid_frequency), "50.00",
                page.getString(R.string.deviceinputpage_system_temperature), "-5.2");
        // The phase currents 101, 99 and 100 are shown with one decimal, as 10.1, 9.9 and 10.0.
        assertContains(pages, "0", "50", "100", page.getString(R.string.devicepage_a), "", "", "10.1");
        assertContains(pages, page.getString(R.string.devicepage_b), "", "", "9.9");
        assertContains(pages, page.getString(R.string.devicepage_c), "", "", "10.0");
        // The mixed page's ListView holds the table, the bars and the curve, so the curve is at
        // position 2.
        ListView mixed = (ListView) page.findViewById(R.id.device_viewPager).findViewById(android.R.id.list);
        View curveRow = mixed.getAdapter().getView(2, null, mixed);
        List<PowerCurveChart.PowerCurvePoint> curve =
                ((PowerCurveChart) curveRow.findViewById(R.id.fragment_device_input_powerchart)).getCurvePoints();
        // Curve registers 1000, 2000 and 1500 are read as 1.0, 2.0 and 1.5 kW.
        float[] kW = {1.0f, 2.0f, 1.5f};
        assertEquals(kW.length, curve.size());
        for (int i = 0; i < kW.length; i++) {
            // Float tolerance of 1e-4.
            assertEquals(kW[i], curve.get(i).pointPower, 1e-4);
        }

        // info page: the info items, then the Bluetooth address
        assertEquals(Arrays.asList(page.getString(R.string.deviceinfopage_model), BleDeviceHarness.MODEL,
                page.getString(R.string.deviceinfopage_serial_number), BleDeviceHarness.SERIAL,
                page.getString(R.string.deviceinfopage_soft_version), BleDeviceHarness.SOFT_VERSION,
                page.getString(R.string.deviceinfopage_bluetoothaddr), BleDeviceHarness.ADDRESS),
                rows((ListView) page.findViewById(R.id.deviceInfoListView)));
        // alarm page: the fan fault (no reason) with its time
        assertEquals(Arrays.asList(page.getString(R.string.mppt_record_name_fenshanguzhang), "", "2025-12-23 08:30:05"),
                rows(alarms));
    }

    @Test
    public void shareMenuSharesTheSummary() {
        ConfigurableDeviceActivity page = harness.openDevicePage();
        // the page refreshes its share action's intent every second once connected
        ActivityChooserModel model = ActivityChooserModel.get(page, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        // Clearing the intent makes the wait below see only an intent set after this point.
        model.setIntent(null);
        harness.pumpUntil(() -> model.getIntent() != null);
        Intent intent = model.getIntent();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // Every line ends with CRLF. The header fields come first, then the info items, the run
        // status, the alarm count and the two labels.
        assertEquals("Model: PIBLE-3K\r\nSerial number: SN20251217\r\nLocation: Roof east\r\n"
                + "Model: PIBLE-3K\r\nSerial number: SN20251217\r\nSoftware version: 10203\r\n"
                + "Run status: Running\r\nRecords: 1\r\nPower: 3.000kW\r\nToday's energy: 12.5kWh\r\n",
                intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static String text(ConfigurableDeviceActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The texts of every row the list's adapter makes. */
    private static List<String> rows(ListView list) {
        // Each row gets a new view from getView, and that row's texts are appended in layout
        // order.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /**
     * Collections.indexOfSubList needs the whole run to appear contiguously. For example,
     * ["a","b","c"] contains the run b,c but not a,c. On failure the message lists every text.
     */
    private static void assertContains(List<String> texts, String... run) {
        if (Collections.indexOfSubList(texts, Arrays.asList(run)) < 0) {
            throw new AssertionError(Arrays.asList(run) + " not in " + texts);
        }
    }
}
