/*
 * Opens the energy screen of a BLE device from the device page's menu and checks that month and
 * year energy are charted, browsed and saved. The activity is built from the intent the page
 * recorded, then the test waits until the chart holds data. Saving is retried inside the pump loop
 * until a "Saved to " toast appears, and the file is compared in full. The test then steps to
 * November with the next button and switches to year mode. The helpers build the expected CSV
 * header columns and zero runs, and check chart points.
 */
package com.zalrinor.android.powerinsight.configurable.ui.ble;

import static com.zalrinor.android.powerinsight.configurable.ui.ble.BleDeviceHarness.savedFile;
import static com.zalrinor.android.powerinsight.configurable.ui.ble.BleDeviceHarness.takeText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.chart.EnergyChart;
import com.zalrinor.android.powerinsight.chart.FixedTickNumberChartAxis;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import device.StandInBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetoothGatt.class)
public class ConfigurableDeviceEnergyActivityTest {
    @Rule
    public BleDeviceHarness harness = new BleDeviceHarness();

    @Test
    public void monthAndYearEnergyAreChartedBrowsedAndSavedAsCsv() {
        ConfigurableDeviceActivity page = harness.openDevicePage();
        shadowOf(page).clickMenuItem(6); // Energy (MENU_ITEM_ID_ENERGY)
        Intent started = shadowOf(page).getNextStartedActivity();
        // Robolectric only records the started intent, so the harness has to start the energy
        // activity from it.
        ConfigurableDeviceEnergyActivity energy = harness.start(ConfigurableDeviceEnergyActivity.class, started);
        EnergyChart chart = (EnergyChart) energy.findViewById(R.id.activity_device_energy_chart);
        Spinner spinner = (Spinner) energy.findViewById(R.id.activity_device_energy_spinner);

        // the device's save month comes first: 10.0, 12.0, 9.0 kWh on its first days
        harness.pumpUntil(() -> chart.getEnergyDatas() != null);
        assertEquals("2025-12", chart.getTitleText());
        // December has 31 points: the three stored days followed by 28 zeros.
        assertValues(chart.getEnergyDatas(), 31, 10f, 12f, 9f);

        // saving waits for every month and year to be read
        harness.pumpUntil(() -> {
            // Each pass clicks save again; a click made before all data is read produces no "Saved
            // to " toast, so the loop keeps going.
            shadowOf(energy).clickMenuItem(R.id.deviceenergypage_menu_save);
            return ShadowToast.getTextOfLatestToast().startsWith("Saved to ");
        });
        File saved = savedFile(energy);
        // The name joins the model, the location with its space turned into "_", "Energy" and a
        // 14-digit stamp.
        assertTrue(saved.getName(), saved.getName().matches("PIBLE-3K_Roof_east_Energy_\\d{14}\\.csv"));
        // Lines end in CRLF. December is 3 values plus 28 zeros (31 columns). November is 2 values
        // plus 28 zeros, which is 30 days under a 31-column header. The year row is 10 zeros then
        // 650.0 and 540.0, so the two values fall in November and December.
        assertEquals("Model: PIBLE-3K\r\nSerial number: SN20251217\r\nLocation: Roof east\r\nData date: 2025-12-17\r\n"
                + "\r\nMonth" + columns(31) + "\r\n2025-12,10.0,12.0,9.0" + zeros(28) + "\r\n2025-11,8.0,8.5" + zeros(28) + "\r\n"
                + "\r\nYear" + columns(12) + "\r\n2025" + zeros(10) + ",650.0,540.0\r\n", takeText(saved));

        // ">" goes one month back, the switch button to the years
        energy.findViewById(R.id.activity_device_energy_button_next).performClick();
        harness.pumpUntil(() -> "2025-11".equals(chart.getTitleText()));
        // November yields 30 points, not the 31 columns of the CSV header.
        assertValues(chart.getEnergyDatas(), 30, 8f, 8.5f);
        energy.findViewById(R.id.activity_device_energy_button_switchmode).performClick();
        harness.pumpUntil(() -> "2025".equals(chart.getTitleText()));
        // Only 2025 is stored, so the year spinner has one entry.
        assertEquals(1, spinner.getCount());
        assertValues(chart.getEnergyDatas(), 12, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 650f, 540f);
        // every month lies inside the plot (capacity 5 kW)
        assertTrue(((FixedTickNumberChartAxis) chart.getChartAxisY1()).getMaxValue() >= 650f);
    }

    /** count points: the values given, then zeros. */
    private static void assertValues(List<EnergyChart.EnergyData> data, int count, float... first) {
        // The size is checked first so the loop covers every point; a point past the given values
        // must be 0 within 1e-4.
        assertEquals(count, data.size());
        for (int i = 0; i < data.size(); i++) {
            assertEquals(i < first.length ? first[i] : 0f, data.get(i).energyValue, 1e-4);
        }
    }

    private static String columns(int count) {
        // For example, columns(3) gives ",01,02,03".
        return IntStream.rangeClosed(1, count).mapToObj(i -> String.format(",%02d", i)).collect(Collectors.joining());
    }

    private static String zeros(int count) {
        // For example, zeros(2) gives ",0.0,0.0".
        return ",0.0".repeat(count);
    }
}
