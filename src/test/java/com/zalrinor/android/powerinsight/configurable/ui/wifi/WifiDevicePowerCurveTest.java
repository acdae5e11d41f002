/*
 * Opens the device page with four curve points in the registers and taps the curve shown in the
 * pager's list. It then starts the power curve screen from the intent the page issued, and checks
 * its title, its points and the PNG its save menu writes. The curve loads asynchronously, so each
 * chart is polled until it has points before it is used.
 */
package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ListView;

import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.chart.PowerCurveChart;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes the chart draw real pixels, so the saved PNG decodes to its true
 * size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiDevicePowerCurveTest {
    @Rule
    public WifiDeviceRule device = new WifiDeviceRule();

    @Test
    public void tappingTheCurveOpensTheWifiPowerCurveScreenWhoseChartSavesAsImage() throws Exception {
        // every 15 minutes from 2024-06-21 07:30, 12 points at most, 4 so far: 0.8, 1.6, 2.4, 1.2 kW
        int start = 24 << 26 | 6 << 22 | 21 << 17 | 7 << 12 | 30 << 6;
        // After the interval, maximum and count, the packed start is split into a high and a low
        // register word. The powers are in watts, so 800 is read back as 0.8 kW.
        device.store.set(112, 5).set(3000, 15, 12, 4, start >>> 16, start & 0xFFFF, 800, 1600, 2400, 1200);
        ConfigurableWifiDeviceActivity page = device.openDevicePage();
        // the mixed page's third view is the curve
        ListView mixed = page.findViewById(R.id.device_viewPager).findViewById(android.R.id.list);
        // Row 2 is built through the adapter, as texts does, to reach the chart inside it.
        PowerCurveChart curve = mixed.getAdapter().getView(2, null, mixed).findViewById(R.id.fragment_device_input_powerchart);
        WifiDeviceRule.waitFor(() -> curve.getCurvePoints() != null);
        curve.performClick();
        // Robolectric records the intent instead of launching it, so the rule starts the screen
        // itself and pauses the page first.
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(ConfigurableWifiDevicePowerCurveActivity.class.getName(), intent.getComponent().getClassName());
        ConfigurableWifiDevicePowerCurveActivity screen = device.start(ConfigurableWifiDevicePowerCurveActivity.class, intent);

        PowerCurveChart chart = screen.findViewById(R.id.activity_device_power_curve_chart);
        WifiDeviceRule.waitFor(() -> chart.getCurvePoints() != null);
        assertEquals("Output power", screen.getTitle().toString());
        assertEquals("Output power", chart.getTitleText());
        List<PowerCurveChart.PowerCurvePoint> points = chart.getCurvePoints();
        float[] kW = {0.8f, 1.6f, 2.4f, 1.2f};
        assertEquals(kW.length, points.size());
        for (int i = 0; i < kW.length; i++) {
            assertEquals(kW[i], points.get(i).pointPower, 1e-4);
            // Minutes start at 60 and step by the interval of 15: 60, 75, 90, 105.
            assertEquals(60 + 15 * i, points.get(i).pointMinute, 1e-4);
        }

        shadowOf(screen).clickMenuItem(R.id.devicepowercurvepage_menu_save);
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast ends with the saved file's absolute path, taken from its first slash onward.
        File saved = new File(toast.substring(toast.indexOf('/')));
        assertTrue(saved.getName(), saved.getName().matches("PIWIFI-5K_Roof_\\d{14}\\.png"));
        byte[] png = Files.readAllBytes(saved.toPath());
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(chart.getWidth(), image.getWidth());
        assertEquals(chart.getHeight(), image.getHeight());
    }
}
