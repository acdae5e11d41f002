package com.zalrinor.android.powerinsight.configurable.ui.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import device.ModbusRegisterStore;
import device.StandInBluetoothGatt;

/** The settings of a BLE device are edited under their rules, saved to the device, or cleared. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetoothGatt.class)
public class ConfigurableDeviceParamActivityTest {
    /** Row position's value as the list shows it. */
    public static String row(ListView list, int position) {
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(R.id.param_list_item_textview_paramvalue)).getText().toString();
    }

    public static int mark(ListView list, int position) {
        View v = list.getAdapter().getView(position, null, list);
        return shadowOf(v.findViewById(R.id.param_list_item_view_editflag).getBackground()).getCreatedFromResId();
    }

    /** Taps a row and types value into the input dialog it opens (or into the dialog already open). */
    public static void enter(ListView list, int position, String value) {
        if (position >= 0) {
            shadowOf(list).performItemClick(position);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fragment_dialog_input_edittext_paramvalue)).setText(value);
        dialog.findViewById(R.id.fragment_dialog_input_button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a view in the latest dialog, or null. */
    public static String text(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null ? dialog.findViewById(id) : null;
        return v != null ? ((TextView) v).getText().toString() : null;
    }

    @Rule
    public BleDeviceHarness harness = new BleDeviceHarness();

    @Test
    public void editsAreCheckedSavedAfterThePasswordAndCleared() {
        // power_limit (0..100) at 4000 needs the device password; rs485_addr (1..247) at 4001;
        // device_name, 8 registers of text, at 4002.
        ModbusRegisterStore store = harness.store.set(4000, 50, 1).setAscii(4002, 8, "Roof").setCommandAddrs(4000);
        ConfigurableDeviceActivity page = harness.openDevicePage();
        BleDeviceHarness.clickSubMenuItem(page, "Settings", "Settings");
        ConfigurableDeviceParamActivity activity = harness.start(ConfigurableDeviceParamActivity.class,
                shadowOf(page).getNextStartedActivity());
        ListView list = activity.findViewById(R.id.activity_device_param_listview);
        harness.pumpUntil(() -> list.getAdapter() != null && "Roof".equals(row(list, 2)));
        assertEquals("50", row(list, 0));

        enter(list, 0, "80");
        enter(list, 1, "300");
        assertEquals("Invalid value", text(R.id.fragment_dialog_message_textview_msg));
        enter(list, 2, "Roof-East-7");
        assertEquals("80", row(list, 0));
        assertEquals("1", row(list, 1));
        assertEquals(R.drawable.edited_param_mark, mark(list, 0));
        assertEquals(R.drawable.unedited_param_mark, mark(list, 1));

        // The first block is refused with 0xFD; after the password the save is sent again.
        shadowOf(activity).clickMenuItem(R.id.deviceparampage_menu_save);
        harness.pumpUntil(() -> "Password check".equals(text(R.id.fragment_dialog_input_textview_paramname)));
        assertEquals(50, store.get(4000));
        enter(list, -1, BleDeviceHarness.PASSWORD);
        harness.pumpUntil(() -> store.get(4000) == 80 && mark(list, 2) == R.drawable.unedited_param_mark);
        assertEquals("Roof-East-7", store.getAscii(4002, 8));

        enter(list, 1, "5");
        assertEquals("5", row(list, 1));
        shadowOf(activity).clickMenuItem(R.id.deviceparampage_menu_clear);
        assertEquals("1", row(list, 1));
        assertEquals(R.drawable.unedited_param_mark, mark(list, 1));
    }
}
