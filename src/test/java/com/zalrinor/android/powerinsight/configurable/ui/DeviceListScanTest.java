package com.zalrinor.android.powerinsight.configurable.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.R;

import com.zalrinor.android.powerinsight.configurable.ui.ble.BleDeviceHarness;
import com.zalrinor.android.powerinsight.configurable.ui.ble.ConfigurableDeviceActivity;
import com.zalrinor.android.powerinsight.device.ConfigurableDeviceBasicInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import device.StandInBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetoothGatt.class)
public class DeviceListScanTest {
    /**
     * A fresh rule per test means a fresh register store and fresh system properties, and every
     * activity it started is closed afterwards.
     */
    @Rule
    public BleDeviceHarness harness = new BleDeviceHarness();

    @Test
    public void scanListsTheDevice() {
        harness.openList();
        ListView devices = harness.deviceList();
        assertEquals(1, devices.getAdapter().getCount());
        // A null convertView makes the adapter inflate and bind a new row.
        View row = devices.getAdapter().getView(0, null, devices);
        // Model, serial and location come from the ASCII and Unicode registers the harness fills
        // in its constructor.
        assertEquals(BleDeviceHarness.MODEL, text(row, R.id.device_list_item_textview_model));
        assertEquals(BleDeviceHarness.SERIAL, text(row, R.id.device_list_item_textview_serialnumber));
        assertEquals(BleDeviceHarness.LOCATION, text(row, R.id.device_list_item_textview_user_defined_info));
        // running
        assertEquals(R.drawable.device_status_green, shadowOf(
                row.findViewById(R.id.device_list_item_textview_status).getBackground()).getCreatedFromResId());
    }

    @Test
    public void emptyScanSaysNoNewDevice() {
        ConfigurableDeviceListActivityCombined list = harness.openListWithoutDevice();
        assertEquals(0, harness.deviceList().getAdapter().getCount());
        // The dialog's texts are gathered in layout order, and only containment is checked, so
        // titles and buttons do not matter.
        assertNotNull(list.getSupportFragmentManager().findFragmentByTag("MessageDialogFragment"));
        assertTrue(BleDeviceHarness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(list.getString(R.string.devicelistpage_search_tip_ble_nofindnewdev)));
    }

    /**
     * Fails with a ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void tapOpensThatDevicesPage() {
        ConfigurableDeviceListActivityCombined list = harness.openList();
        ListView devices = harness.deviceList();
        // Robolectric records the intent the click listener starts instead of launching it, so the
        // next line can read it.
        shadowOf(devices).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ConfigurableDeviceActivity.class.getName(), intent.getComponent().getClassName());
        ConfigurableDeviceBasicInfo device = intent.getParcelableExtra(ConfigurableDeviceActivity.DEVICE_KEY);
        assertEquals(BleDeviceHarness.ADDRESS, device.getDeviceAddress());
        assertEquals(BleDeviceHarness.MODEL, device.getModel());
        // The asset the device page loads its register map from.
        assertEquals("device_config.xml", device.getDeviceConfigFileName());
    }
}
