package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.configurable.LabelViewParam;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiDevicePageTest {
    /**
     * A new rule per test gives each test its own store, device record and page, and tears them
     * down afterwards.
     */
    @Rule
    public WifiDeviceRule device = new WifiDeviceRule();

    /** Every text under v, including the rows of lists (through their adapters). */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        // AdapterView is itself a ViewGroup, so its rows come from the adapter instead, each built
        // fresh with a null convertView. The else branch keeps its on-screen children from being
        // counted a second time.
        if (v instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.addAll(texts(adapter.getView(i, null, (ViewGroup) v)));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    @Test
    public void showsTheDevicesValuesInHeaderLabelsAndTabs() {
        device.store.set(2030, 0x0001)                                   // running
                .set(2100, 1, 0x0318, 15 | 10 << 5 | 30 << 10, 0x05)     // fan fault, 2024-03-15 10:30:05
                .set(100, 3605, 812, 101, 102, 103)                      // PV 360.5 V 8.12 A; phase currents
                .set(105, 0, 4321, 0, 256)                               // 4.321 kW, 25.6 kWh today
                .set(109, 5000, 251);                                    // 50.00 Hz, 25.1 C
        // Four labels: the fourth takes the first colour again.
        device.info.getLabelViewParams().add(new LabelViewParam("devicepage_power", "devicepage_unit_power", "out_power"));
        // Labels must be added to info before openDevicePage, because that call puts this record
        // into the page's intent.
        device.info.getLabelViewParams().add(new LabelViewParam("devicepage_day_energy", "devicepage_unit_energy", "day_energy"));
        ConfigurableWifiDeviceActivity page = device.openDevicePage();

        assertEquals(WifiDeviceRule.MODEL, text(page, R.id.activity_device_textview_model));
        assertEquals(WifiDeviceRule.SERIAL, text(page, R.id.activity_device_textview_serialnumber));
        assertEquals(WifiDeviceRule.LOCATION, text(page, R.id.activity_device_textview_userdefinedinfo));
        assertEquals(page.getString(R.string.devicepage_connection_status_connected),
                text(page, R.id.activity_device_textview_connection_status));
        // With one alarm written at 2100, the alarm view is expected to read "1".
        assertEquals("1", text(page, R.id.activity_device_textview_alarm));
        // The status background must be the green drawable, checked through the resource id the
        // shadow recorded when the drawable was created.
        assertEquals(R.drawable.device_status_green,
                shadowOf(page.findViewById(R.id.activity_device_textview_status).getBackground()).getCreatedFromResId());

        LinearLayout labels = page.findViewById(R.id.ll_main_labelview_container);
        assertEquals(4, labels.getChildCount());
        // Texts come depth first, so the value comes before the title. 4321 is shown as 4.321 with
        // the unit joined without a space, and 256 as 25.6kWh.
        assertEquals(List.of("4.321kW", "Power"), texts(labels.getChildAt(0)));
        assertEquals(List.of("25.6kWh", "Today's energy"), texts(labels.getChildAt(1)));
        // The fourth label, at index 3, must carry the left colour as a plain ColorDrawable
        // background.
        assertEquals(page.getResources().getColor(R.color.color_device_labelview_left),
                ((ColorDrawable) labels.getChildAt(3).getBackground()).getColor());

        assertEquals(List.of("Output", "Info", "Alarms"), texts(page.findViewById(R.id.ll_main_pager_title_container)));
        List<String> tabs = texts(page.findViewById(R.id.device_viewPager));
        // containsAll ignores order and any extra texts, and the list itself is the failure
        // message. The phase currents 101, 102 and 103 are expected as 10.1, 10.2 and 10.3.
        assertTrue(tabs.toString(), tabs.containsAll(List.of("360.5 V", "8.12 A", "50.00", "25.1", "10.1", "10.2", "10.3",
                WifiDeviceRule.MODEL, WifiDeviceRule.SERIAL, WifiDeviceRule.SOFT_VERSION, "Fan fault")));
    }

    private static String text(ConfigurableWifiDeviceActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
