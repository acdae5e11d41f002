/*
 * Checks the data page of a Wi-Fi device. The test seeds registers from 100, opens the page from
 * menu item 1 and waits until the page's texts contain the expected names and formatted values. It
 * checks that the temperature is hidden. After one more refresh it reads the share text from the
 * ShareActionProvider's history model, checks its lines and their count, then saves and compares
 * the file with that text.
 */
package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import static com.zalrinor.android.powerinsight.configurable.ui.wifi.WifiDevicePageTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ActivityChooserModel;
import android.widget.ShareActionProvider;

import com.zalrinor.android.powerinsight.R;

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
public class WifiDeviceDataPageTest {
    @Rule
    public WifiDeviceRule device = new WifiDeviceRule();

    @Test
    public void showsAFunctionsValuesWithNamesAndUnitsAndSharesAndSavesThem() throws Exception {
        // The values are stored scaled: 3605 shows as 360.5V, 812 as 8.12A and 5000 as 50.00.
        device.store.set(100, 3605, 812, 101, 102, 103, 0, 4321, 0, 256, 5000, 251, 2);
        ConfigurableWifiDeviceActivity page = device.openDevicePage();
        String data = page.getString(R.string.devicepage_menu_data);
        WifiDeviceRule.pickFromMenu(page, 1, data);
        Intent intent = shadowOf(page).getNextStartedActivity();
        ConfigurableWifiDeviceAnalogActivity dataPage = device.start(ConfigurableWifiDeviceAnalogActivity.class, intent);
        assertEquals(data, dataPage.getTitle().toString());

        // the temperature is not for general users
        List<String> rows = List.of("Voltage", "360.5V", "Current", "8.12A", "Power",
                "Grid frequency", "50.00", "Run status", "Warning");
        // texts gathers the page's visible strings; containsAll makes the wait pass only when
        // every name and value is shown.
        WifiDeviceRule.waitFor(() -> texts(dataPage.getWindow().getDecorView()).containsAll(rows));
        assertFalse(texts(dataPage.getWindow().getDecorView()).contains("System temperature"));

        WifiDeviceRule.idleFor(1600); // the next refresh sets the share text
        // The model for the default share history file returns the intent last set on the share
        // provider.
        String shared = ActivityChooserModel.get(dataPage, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME)
                .getIntent().getStringExtra(Intent.EXTRA_TEXT);
        List<String> lines = List.of(shared.split("\r\n"));
        assertTrue(shared, lines.containsAll(List.of("Model: PIWIFI-5K", "Serial number: WF5K000123", "Location: Roof",
                "Voltage: 360.5V", "Current: 8.12A", "Grid frequency: 50.00", "Run status: Warning")));
        // Eight lines means one line beyond the seven listed.
        assertEquals(8, lines.size());

        shadowOf(dataPage).clickMenuItem(R.id.deviceanalogpage_menu_save);
        String toast = ShadowToast.getTextOfLatestToast();
        // The path starts at the first "/" in the toast.
        String path = toast.substring(toast.indexOf('/'));
        // The file, read as UTF-8, must equal the shared text byte for byte, CRLFs included.
        assertEquals(shared, new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }
}
