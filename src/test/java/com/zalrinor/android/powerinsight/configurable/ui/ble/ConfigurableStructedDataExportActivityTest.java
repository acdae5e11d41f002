/*
 * Tests the structured-data export of a BLE device, which needs the device password.
 * enterExportPassword opens the Export sub-menu item and types a password into the input dialog. A
 * wrong password gives the check-failed message and starts no activity. The right one starts the
 * export activity, which shows 0% and a loading tip, then reaches 100% with a tip ending in the
 * saved file's path. The second test changes the location to one with "%" and empties the log, and
 * checks that the file is still saved.
 */
package com.zalrinor.android.powerinsight.configurable.ui.ble;

import static com.zalrinor.android.powerinsight.configurable.ui.ble.BleDeviceHarness.clickSubMenuItem;
import static com.zalrinor.android.powerinsight.configurable.ui.ble.BleDeviceHarness.takeText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import device.StandInBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetoothGatt.class)
public class ConfigurableStructedDataExportActivityTest {
    @Rule
    public BleDeviceHarness harness = new BleDeviceHarness();

    @Test
    public void afterTheDevicePasswordStructuredDataIsReadAndSaved() {
        ConfigurableDeviceActivity page = harness.openDevicePage();
        // a wrong password is refused and opens nothing
        enterExportPassword(page, "000000");
        Dialog refused = harness.awaitDialog(page, "MessageDialogFragment");
        assertEquals(page.getString(R.string.deviceparampage_password_check_failed_1), text(refused, R.id.fragment_dialog_message_textview_msg));
        refused.findViewById(R.id.fragment_dialog_message_button_ok).performClick();
        // After the refusal is dismissed, no activity intent is recorded.
        assertNull(shadowOf(page).getNextStartedActivity());

        enterExportPassword(page, BleDeviceHarness.PASSWORD);
        // peekNextStartedActivity does not consume the intent, so the next line can still take it.
        harness.pumpUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent started = shadowOf(page).getNextStartedActivity();
        ConfigurableStructedDataExportActivity export = harness.start(ConfigurableStructedDataExportActivity.class, started);
        TextView progress = (TextView) export.findViewById(R.id.activity_structed_data_export_textview_progress);
        TextView tip = (TextView) export.findViewById(R.id.activity_structed_data_export_textview_tip);
        assertEquals("Export", ((TextView) export.findViewById(R.id.activity_structed_data_export_textview_name)).getText().toString());
        // Before the harness is pumped the screen still shows its starting state.
        assertEquals("0%", progress.getText().toString());
        assertEquals(export.getString(R.string.structeddataexportpage_loaddata), tip.getText().toString());

        // Formatting the success text with an empty argument leaves the prefix before the path.
        // Cutting that prefix from the tip yields the file path.
        String finished = export.getString(R.string.structeddataexportpage_succeed, "");
        harness.pumpUntil(() -> tip.getText().toString().startsWith(finished));
        assertEquals("100%", progress.getText().toString());
        assertEquals(100, ((ProgressBar) export.findViewById(R.id.activity_structed_data_export_progressbar)).getProgress());
        File saved = new File(tip.getText().toString().substring(finished.length()));
        assertTrue(saved.getName(), saved.getName().matches("PIBLE-3K_Roof_east_\\d{14}\\.txt"));
        // 70 words 0x1000, 0x1001, ... in e2 from 0x100, 16 bytes a line
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 70; i++) {
            // Word i is written as "10 %02X": high byte 0x10, then i in hex. For example, i = 10
            // gives "10 0A". Every 8th word starts a new CRLF line, which gives 16 bytes a line.
            // 70 words make 8 full lines and one line of 6.
            data.append(i == 0 ? "" : i % 8 == 0 ? "\r\n" : " ").append(String.format("10 %02X", i));
        }
        // startaddr=256 is 0x100. The serial number appears once in the header and again alone on
        // the line before the blank line and the [sd_log] section.
        assertEquals("Model: PIBLE-3K\r\nSerial number: SN20251217\r\nLocation: Roof east\r\nSN20251217\r\n"
                + "\r\n[sd_log]\r\nstorage=e2\r\nbyteorder=bigendian\r\nstartaddr=256\r\naddrcount=70\r\ndatacount=70\r\n"
                + "writeindex=5\r\nsoftversion=V1.00\r\n" + data + "\r\n", takeText(saved));
    }

    @Test
    public void anEmptyLogOfADeviceWithAPercentInItsLocationIsSaved() {
        // The location becomes "Roof 50%", and the registers from 7000 are set with zero counts,
        // so the log is empty.
        harness.store.setUnicode(2350, 32, "Roof 50%").set(7000, 0, 0x0100, 0, 0, 0);
        ConfigurableDeviceActivity page = harness.openDevicePage();
        enterExportPassword(page, BleDeviceHarness.PASSWORD);
        harness.pumpUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        ConfigurableStructedDataExportActivity export = harness.start(ConfigurableStructedDataExportActivity.class,
                shadowOf(page).getNextStartedActivity());
        TextView tip = (TextView) export.findViewById(R.id.activity_structed_data_export_textview_tip);
        String finished = export.getString(R.string.structeddataexportpage_succeed, "");
        harness.pumpUntil(() -> tip.getText().toString().startsWith(finished));
        File saved = new File(tip.getText().toString().substring(finished.length()));
        // The space becomes "_" and the percent sign is kept in the name; the save must not fail
        // on it.
        assertTrue(saved.getName(), saved.getName().startsWith("PIBLE-3K_Roof_50%_"));
        // With no words to read, the file still carries the section with addrcount=0.
        assertTrue(takeText(saved).contains("\r\naddrcount=0\r\n"));
    }

    private void enterExportPassword(ConfigurableDeviceActivity page, String password) {
        clickSubMenuItem(page, "Export", "Export");
        // The input dialog is found by its fragment tag before the password is typed.
        Dialog dialog = harness.awaitDialog(page, "InputDialogFragment");
        ((EditText) dialog.findViewById(R.id.fragment_dialog_input_edittext_paramvalue)).setText(password);
        dialog.findViewById(R.id.fragment_dialog_input_button_ok).performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
