/*
 * Checks the output power curve of a BLE device on its own screen. The test takes the chart from
 * the third row of the device page's mixed list, waits for curve points, taps it and starts the
 * curve activity from the recorded intent. It checks the title and the three points, then saves
 * through the menu. It decodes the saved PNG and compares its size with the chart's. Native
 * graphics mode makes Robolectric draw real pixels, so the saved image decodes to real dimensions.
 */
package com.zalrinor.android.powerinsight.configurable.ui.ble;

import static com.zalrinor.android.powerinsight.configurable.ui.ble.BleDeviceHarness.savedFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ListView;

import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.chart.PowerCurveChart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import device.StandInBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetoothGatt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigurableDevicePowerCurveActivityTest {
    @Rule
    public BleDeviceHarness harness = new BleDeviceHarness();

    @Test
    public void tappingTheCurveOpensItsScreenWhoseChartSavesAsImage() throws IOException {
        ConfigurableDeviceActivity page = harness.openDevicePage();
        // the mixed page's third view is the curve
        ListView mixed = (ListView) page.findViewById(R.id.device_viewPager).findViewById(android.R.id.list);
        // The row view for position 2 is taken straight from the adapter; its chart must receive
        // points before it is tapped.
        PowerCurveChart curve = (PowerCurveChart) mixed.getAdapter().getView(2, null, mixed)
                .findViewById(R.id.fragment_device_input_powerchart);
        harness.pumpUntil(() -> curve.getCurvePoints() != null);
        curve.performClick();
        Intent started = shadowOf(page).getNextStartedActivity();
        ConfigurableDevicePowerCurveActivity screen = harness.start(ConfigurableDevicePowerCurveActivity.class, started);

        PowerCurveChart chart = (PowerCurveChart) screen.findViewById(R.id.activity_device_power_curve_chart);
        assertEquals("Output power", screen.getTitle().toString());
        assertEquals("Output power", chart.getTitleText());
        // 1.000, 2.000, 1.500 kW every 5 minutes
        List<PowerCurveChart.PowerCurvePoint> points = chart.getCurvePoints();
        float[] kW = {1.0f, 2.0f, 1.5f};
        assertEquals(kW.length, points.size());
        for (int i = 0; i < kW.length; i++) {
            assertEquals(kW[i], points.get(i).pointPower, 1e-4);
            // The minutes step by 5 from 60: 60, 65 and 70 for i = 0, 1 and 2.
            assertEquals(60 + 5 * i, points.get(i).pointMinute, 1e-4);
        }

        // clickMenuItem returns true only when the save item was handled.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.devicepowercurvepage_menu_save));
        File saved = savedFile(screen);
        // The name is the model, the location with "_" for its space, and a 14-digit stamp.
        assertTrue(saved.getName(), saved.getName().matches("PIBLE-3K_Roof_east_\\d{14}\\.png"));
        byte[] png = Files.readAllBytes(saved.toPath());
        // The file is removed once read so it does not stay in the test's storage.
        saved.delete();
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The image has the same width and height as the drawn chart, so the save captured the
        // whole view at its size.
        assertEquals(chart.getWidth(), image.getWidth());
        assertEquals(chart.getHeight(), image.getHeight());
    }
}
