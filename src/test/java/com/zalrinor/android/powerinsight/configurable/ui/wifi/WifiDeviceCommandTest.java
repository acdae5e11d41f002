/*
 * Sends the "Turn on" command to a Wi-Fi device whose password is "123456". sendTurnOn picks the
 * command from menu item 5 and accepts the confirmation, and enterPassword fills the input dialog.
 * A wrong password brings the check-failed message and leaves register 5000 at 0. A second attempt
 * with the right password ends in the success toast, with 5000 set to 1. waitForDialog finds each
 * dialog by a view it holds.
 */
package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiDeviceCommandTest {
    @Rule
    public WifiDeviceRule device = new WifiDeviceRule();

    @Test
    public void aConfirmedCommandAsksForTheDevicePasswordThenIsWritten() {
        device.store.setPassword("123456").setCommandAddrs(5000, 5001);
        ConfigurableWifiDeviceActivity page = device.openDevicePage();
        String turnOn = page.getString(R.string.devicepage_menu_command_turnon);

        // the device refuses the command (0xFD) and a wrong password
        sendTurnOn(page, turnOn);
        enterPassword("654321");
        // Waiting for a dialog that has the message view tells the refusal apart from the input
        // dialog that was latest before it.
        Dialog refused = waitForDialog(R.id.fragment_dialog_message_textview_msg);
        assertEquals(page.getString(R.string.deviceparampage_password_check_failed_1),
                ((TextView) refused.findViewById(R.id.fragment_dialog_message_textview_msg)).getText().toString());
        refused.findViewById(R.id.fragment_dialog_message_button_ok).performClick();
        // The refused password leaves the command register unwritten.
        assertEquals(0, device.store.get(5000));

        // with the right password the command is sent again and written
        sendTurnOn(page, turnOn);
        enterPassword("123456");
        // The expected toast is built from the same resource and command name, so the check
        // follows the app's strings.
        String sent = page.getString(R.string.devicepage_command_send_succeed, turnOn);
        WifiDeviceRule.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, device.store.get(5000));
    }

    private static void sendTurnOn(ConfigurableWifiDeviceActivity page, String turnOn) {
        WifiDeviceRule.pickFromMenu(page, 5, turnOn);
        Dialog question = waitForDialog(R.id.fragment_dialog_question_textview_msg);
        // The confirmation text is the resource formatted with the command name.
        assertEquals(page.getString(R.string.devicepage_command_confirm, turnOn),
                ((TextView) question.findViewById(R.id.fragment_dialog_question_textview_msg)).getText().toString());
        question.findViewById(R.id.fragment_dialog_question_button_ok).performClick();
    }

    private static void enterPassword(String password) {
        Dialog input = waitForDialog(R.id.fragment_dialog_input_edittext_paramvalue);
        ((EditText) input.findViewById(R.id.fragment_dialog_input_edittext_paramvalue)).setText(password);
        input.findViewById(R.id.fragment_dialog_input_button_ok).performClick();
    }

    /** The showing dialog that has a view with this id. */
    static Dialog waitForDialog(int viewId) {
        WifiDeviceRule.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // isShowing skips a latest dialog that is already dismissed, such as the question
            // dialog just after OK, while the next dialog is still pending.
            return d != null && d.isShowing() && d.findViewById(viewId) != null;
        });
        return ShadowDialog.getLatestDialog();
    }
}
