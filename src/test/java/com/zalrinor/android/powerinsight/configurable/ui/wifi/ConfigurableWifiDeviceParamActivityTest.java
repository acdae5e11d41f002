/*
 * Edits the settings of a Wi-Fi device with the row, mark and enter helpers of the BLE settings
 * test. The test seeds three settings and opens Settings from the page menu. It starts the
 * settings activity from the recorded intent and waits until the list shows "Roof". It then edits
 * two rows and saves. No password or command address is set on this store, and the save is
 * expected to reach the store without a password dialog.
 */
package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import static com.zalrinor.android.powerinsight.configurable.ui.ble.ConfigurableDeviceParamActivityTest.enter;
import static com.zalrinor.android.powerinsight.configurable.ui.ble.ConfigurableDeviceParamActivityTest.mark;
import static com.zalrinor.android.powerinsight.configurable.ui.ble.ConfigurableDeviceParamActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.zalrinor.android.powerinsight.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings of a Wi-Fi device are saved to the device. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurableWifiDeviceParamActivityTest {
    @Rule
    public WifiDeviceRule device = new WifiDeviceRule();

    @Test
    public void editsAreSavedToTheWifiDevice() {
        // 50 goes to 4000, 1 to 4001, and "Roof" as 8 ASCII registers from 4002.
        device.store.set(4000, 50, 1).setAscii(4002, 8, "Roof");
        ConfigurableWifiDeviceActivity page = device.openDevicePage();
        // menu item 2 is the page's Settings, listing the read-write functions
        WifiDeviceRule.pickFromMenu(page, 2, page.getString(R.string.devicepage_menu_setting));
        ConfigurableWifiDeviceParamActivity activity = device.start(ConfigurableWifiDeviceParamActivity.class,
                shadowOf(page).getNextStartedActivity());
        ListView list = activity.findViewById(R.id.activity_device_param_listview);
        // The adapter is null until the values are read, so it is checked before row is called.
        WifiDeviceRule.waitFor(() -> list.getAdapter() != null && "Roof".equals(row(list, 2)));

        enter(list, 0, "80");
        enter(list, 2, "Roof-East-7");
        shadowOf(activity).clickMenuItem(R.id.deviceparampage_menu_save);
        // The test waits for the new value in the store and the cleared edit mark together, so
        // both the write and the list refresh are done.
        WifiDeviceRule.waitFor(() -> device.store.get(4000) == 80 && mark(list, 0) == R.drawable.unedited_param_mark);
        assertEquals("Roof-East-7", device.store.getAscii(4002, 8));
    }
}
