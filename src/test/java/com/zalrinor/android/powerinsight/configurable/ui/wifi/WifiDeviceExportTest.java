/*
 * Exports the structured data of a Wi-Fi device. The test seeds the password, the section header
 * from 7000, the "V1.00" version and 70 words at 0x100. It picks Export from menu item 4 and types
 * the password. It starts the export activity from the recorded intent and waits until its tip
 * starts with the success text. It then reads the saved file from the path that follows that
 * prefix and checks the header, the [sd_log] section and both ends of the hex dump.
 */
package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import static com.zalrinor.android.powerinsight.configurable.ui.wifi.WifiDeviceCommandTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiDeviceExportTest {
    @Rule
    public WifiDeviceRule device = new WifiDeviceRule();

    @Test
    public void exportsTheStructuredDataAfterTheDevicePasswordToAFile() throws Exception {
        // 70 words in e2 from 0x100, 70 records, write index 5, "V1.00"
        int[] words = new int[70];
        // Word i is 0x1000 + i, so the last, i = 69, is 0x1045 and prints "10 45".
        for (int i = 0; i < words.length; i++) words[i] = 0x1000 + i;
        device.store.setPassword("123456").set(7000, 0, 0x0100, 70, 70, 5).setAscii(7005, 5, "V1.00")
                .setStructuredData(0, 0x0100, words);
        ConfigurableWifiDeviceActivity page = device.openDevicePage();
        String export = page.getString(R.string.devicepage_menu_export);
        WifiDeviceRule.pickFromMenu(page, 4, export);

        Dialog input = waitForDialog(R.id.fragment_dialog_input_edittext_paramvalue);
        // Nothing starts before the password is given.
        assertNull(shadowOf(page).peekNextStartedActivity());
        ((EditText) input.findViewById(R.id.fragment_dialog_input_edittext_paramvalue)).setText("123456");
        input.findViewById(R.id.fragment_dialog_input_button_ok).performClick();
        // peekNextStartedActivity leaves the intent in place for the next line.
        WifiDeviceRule.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent intent = shadowOf(page).getNextStartedActivity();
        ConfigurableWifiStructedDataExportActivity exportPage =
                device.start(ConfigurableWifiStructedDataExportActivity.class, intent);
        assertEquals(export, text(exportPage, R.id.activity_structed_data_export_textview_name));

        TextView tip = exportPage.findViewById(R.id.activity_structed_data_export_textview_tip);
        // Formatting with an empty argument yields the prefix that comes before the path in the
        // tip.
        String done = exportPage.getString(R.string.structeddataexportpage_succeed, "");
        WifiDeviceRule.waitFor(() -> tip.getText().toString().startsWith(done));
        assertEquals("100%", text(exportPage, R.id.activity_structed_data_export_textview_progress));
        assertEquals(100, ((ProgressBar) exportPage.findViewById(R.id.activity_structed_data_export_progressbar)).getProgress());
        String saved = new String(Files.readAllBytes(new File(tip.getText().toString().substring(done.length())).toPath()),
                StandardCharsets.UTF_8);
        // startaddr=256 is 0x100. 70 words at 8 a line leave six on the last line, 0x1040 to
        // 0x1045, ending in CRLF.
        assertTrue(saved, saved.startsWith("Model: PIWIFI-5K\r\nSerial number: WF5K000123\r\n")
                && saved.contains("[sd_log]\r\nstorage=e2\r\nbyteorder=bigendian\r\nstartaddr=256\r\naddrcount=70\r\n"
                        + "datacount=70\r\nwriteindex=5\r\nsoftversion=V1.00\r\n10 00 10 01 10 02")
                && saved.endsWith("10 40 10 41 10 42 10 43 10 44 10 45\r\n"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
