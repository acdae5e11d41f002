/*
 * Checks the energy screen of a Wi-Fi device. The test seeds the capacity, the save header and the
 * month and year energy, then opens the screen from menu item 6. It checks March, steps to
 * February with the next button and switches to the year. It checks the Y axis bound, then retries
 * save until the "Saved to " toast and compares the CSV. assertValues checks chart points and
 * columns builds the header columns.
 */
package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.chart.EnergyChart;
import com.zalrinor.android.powerinsight.chart.FixedTickNumberChartAxis;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiDeviceEnergyTest {
    @Rule
    public WifiDeviceRule device = new WifiDeviceRule();

    @Test
    public void monthsAndTheYearAreChartedAndSavedAsCsv() throws Exception {
        // capacity 5 kW; saved on 2024-03-05, 2 months and 1 year stored, version 1
        device.store.set(112, 5).set(6000, 24 | 3 << 7 | 5 << 11, 2, 1, 0, 1)
                .setMonthEnergy(2024, 3, 52, 61, 47).setMonthEnergy(2024, 2, 33)
                .setYearEnergy(2024, 520, 610, 300);
        ConfigurableWifiDeviceActivity page = device.openDevicePage();
        shadowOf(page).clickMenuItem(6); // the energy menu item
        Intent intent = shadowOf(page).getNextStartedActivity();
        ConfigurableWifiDeviceEnergyActivity energy = device.start(ConfigurableWifiDeviceEnergyActivity.class, intent);
        EnergyChart chart = energy.findViewById(R.id.activity_device_energy_chart);

        WifiDeviceRule.waitFor(() -> chart.getEnergyDatas() != null);
        assertEquals("2024-03", chart.getTitleText());
        // Month values are stored in tenths: 52, 61 and 47 chart as 5.2, 6.1 and 4.7.
        assertValues(chart.getEnergyDatas(), 31, 5.2f, 6.1f, 4.7f);
        energy.findViewById(R.id.activity_device_energy_button_next).performClick();
        WifiDeviceRule.waitFor(() -> "2024-02".equals(chart.getTitleText()) && chart.getEnergyDatas() != null);
        // February 2024 has 29 days, with 3.3 on the first day.
        assertValues(chart.getEnergyDatas(), 29, 3.3f);
        energy.findViewById(R.id.activity_device_energy_button_switchmode).performClick();
        WifiDeviceRule.waitFor(() -> "2024".equals(chart.getTitleText()) && chart.getEnergyDatas() != null);
        // Year values are charted as stored: 520, 610 and 300, then nine zeros.
        assertValues(chart.getEnergyDatas(), 12, 520f, 610f, 300f);
        // every month lies inside the plot (capacity 5 kW)
        assertTrue(((FixedTickNumberChartAxis) chart.getChartAxisY1()).getMaxValue() >= 610f);

        // saved once every month and year has been read
        WifiDeviceRule.waitFor(() -> {
            shadowOf(energy).clickMenuItem(R.id.deviceenergypage_menu_save);
            // A click made before every month and year is read gives no "Saved to " toast, so the
            // loop clicks again.
            return ShadowToast.getTextOfLatestToast().startsWith("Saved to ");
        });
        // The rest of the toast after "Saved to " is the file path.
        String path = ShadowToast.getTextOfLatestToast().substring("Saved to ".length());
        // March is 3 values plus 28 zeros (31), February is 1 plus 28 (29), and 2024 is 3 values
        // plus 9 zeros (12). The data date 2024-03-05 comes from the seeded save header.
        assertEquals("Model: PIWIFI-5K\r\nSerial number: WF5K000123\r\nLocation: Roof\r\nData date: 2024-03-05\r\n"
                + "\r\nMonth" + columns(31) + "\r\n2024-03,5.2,6.1,4.7" + ",0.0".repeat(28)
                + "\r\n2024-02,3.3" + ",0.0".repeat(28) + "\r\n"
                + "\r\nYear" + columns(12) + "\r\n2024,520.0,610.0,300.0" + ",0.0".repeat(9) + "\r\n",
                new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    /** count points: the values given, then zeros. */
    private static void assertValues(List<EnergyChart.EnergyData> data, int count, float... first) {
        assertEquals(count, data.size());
        // After the size check, count equals the list size, so every point is compared.
        for (int i = 0; i < count; i++) {
            assertEquals(i < first.length ? first[i] : 0f, data.get(i).energyValue, 1e-4);
        }
    }

    private static String columns(int count) {
        StringBuilder sb = new StringBuilder();
        // For example, count 2 gives ",01,02".
        for (int i = 1; i <= count; i++) sb.append(String.format(",%02d", i));
        return sb.toString();
    }
}
