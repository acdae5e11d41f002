/*
 * Opens the device page, picks Data from the options sub-menu and starts the analog data screen
 * with the recorded intent, the way Android would. It then checks the listed values, the share
 * intent and the file saved from the save menu item. The share text and the saved file's content
 * must be identical.
 */
package com.zalrinor.android.powerinsight.configurable.ui.ble;

import static com.zalrinor.android.powerinsight.configurable.ui.ble.BleDeviceHarness.clickSubMenuItem;
import static com.zalrinor.android.powerinsight.configurable.ui.ble.BleDeviceHarness.savedFile;
import static com.zalrinor.android.powerinsight.configurable.ui.ble.BleDeviceHarness.takeText;
import static com.zalrinor.android.powerinsight.configurable.ui.ble.BleDeviceHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ActivityChooserModel;
import android.widget.ListView;
import android.widget.ShareActionProvider;

import com.zalrinor.android.powerinsight.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.StandInBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetoothGatt.class)
public class ConfigurableDeviceAnalogActivityTest {
    @Rule
    public BleDeviceHarness harness = new BleDeviceHarness();

    @Test
    public void dataPageShowsNamedValuesWithUnitsSharesAndSavesThem() {
        ConfigurableDeviceActivity page = harness.openDevicePage();
        // The menu item and its sub-menu entry share the same title string.
        clickSubMenuItem(page, page.getString(R.string.devicepage_menu_data), page.getString(R.string.devicepage_menu_data));
        Intent started = shadowOf(page).getNextStartedActivity();
        // start pauses the device page, the controller launched last, before creating this screen,
        // and stops it afterwards.
        ConfigurableDeviceAnalogActivity data = harness.start(ConfigurableDeviceAnalogActivity.class, started);
        ActivityChooserModel share = ActivityChooserModel.get(data, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        // Clearing the intent makes the wait below see only an intent set by this screen.
        share.setIntent(null);

        // fun_analog's params a general user may see (not the temperature), each with its unit
        ListView list = (ListView) data.findViewById(R.id.deviceInfoListView);
        // The list and the share intent are filled independently, so the test waits for both.
        harness.pumpUntil(() -> list.getAdapter().getCount() > 0 && share.getIntent() != null);
        assertEquals(data.getString(R.string.devicepage_menu_data), data.getTitle().toString());
        // Unlike the device page's "380.5 V", this screen joins number and unit without a space.
        assertEquals(Arrays.asList("Voltage", "380.5V", "Current", "8.12A", "Power", "3.000kW",
                "Grid frequency", "50.00", "Run status", "Running"), rows(list));

        String text = "Model: PIBLE-3K\r\nSerial number: SN20251217\r\nLocation: Roof east\r\n"
                + "Voltage: 380.5V\r\nCurrent: 8.12A\r\nPower: 3.000kW\r\nGrid frequency: 50.00\r\nRun status: Running\r\n";
        assertEquals(Intent.ACTION_SEND, share.getIntent().getAction());
        assertEquals(text, share.getIntent().getStringExtra(Intent.EXTRA_TEXT));

        // clickMenuItem returns true only if the menu handled the item.
        assertTrue(shadowOf(data).clickMenuItem(R.id.deviceanalogpage_menu_save));
        File saved = savedFile(data);
        // The name is model, then location with its space turned into an underscore, then "Data"
        // and 14 digits.
        assertTrue(saved.getName(), saved.getName().matches("PIBLE-3K_Roof_east_Data_\\d{14}\\.txt"));
        // takeText deletes the file after reading it, so no file is left behind.
        assertEquals(text, takeText(saved));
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
}
