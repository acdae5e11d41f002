/*
 * Drives the BLE device page through the Robolectric harness to send the "Turn on" command. It
 * picks the command from the Commands sub-menu, accepts the confirmation question, gets the
 * password input dialog after the refusal, types the harness password and confirms. Register 5000
 * of the harness store is expected to read 0 before the password and 1 after the success toast.
 */
package com.zalrinor.android.powerinsight.configurable.ui.ble;

import static com.zalrinor.android.powerinsight.configurable.ui.ble.BleDeviceHarness.clickSubMenuItem;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import device.StandInBluetoothGatt;

/** The device page's commands (ConfigurableDeviceActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetoothGatt.class)
public class ConfigurableDeviceCommandTest {
    @Rule
    public BleDeviceHarness harness = new BleDeviceHarness();

    @Test
    public void confirmedCommandAsksForThePasswordThenIsWritten() {
        ConfigurableDeviceActivity page = harness.openDevicePage();
        clickSubMenuItem(page, "Commands", "Turn on");
        // The question dialog is found by its fragment tag, so its message can be checked before
        // OK is pressed.
        Dialog question = harness.awaitDialog(page, "com.zalrinor.android.powerinsight.ConfigurableDeviceActivity.QuestionDialogFragment");
        assertEquals("Send the command \"Turn on\"?",
                ((TextView) question.findViewById(R.id.fragment_dialog_question_textview_msg)).getText().toString());
        question.findViewById(R.id.fragment_dialog_question_button_ok).performClick();

        // the device refuses the command (0xFD) until it has its password
        Dialog password = harness.awaitDialog(page, "InputDialogFragment");
        // The refused command must leave register 5000 untouched; a write sent without the
        // password would fail here.
        assertEquals(0, harness.store.get(5000));
        ((EditText) password.findViewById(R.id.fragment_dialog_input_edittext_paramvalue)).setText(BleDeviceHarness.PASSWORD);
        password.findViewById(R.id.fragment_dialog_input_button_ok).performClick();

        // The store is read only after the success toast appears, because the resent write
        // completes while the harness is pumped; reading earlier could still see 0.
        harness.pumpUntil(() -> "Command \"Turn on\" sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, harness.store.get(5000));
    }
}
