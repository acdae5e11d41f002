package com.zalrinor.android.powerinsight.configurable.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.zalrinor.android.powerinsight.configurable.ui.ble.BleDeviceHarness;
import com.zalrinor.android.powerinsight.configurable.ui.ble.ConfigurableDeviceActivity;
import com.zalrinor.android.powerinsight.device.ConfigurableDeviceBasicInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.StandInBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetoothGatt.class)
public class DeviceListScanTest {
    @Rule
    public BleDeviceHarness harness = new BleDeviceHarness();

    @Test
    public void tapOpensThatDevicesPage() {
        ConfigurableDeviceListActivityCombined list = harness.openList();
        ListView devices = harness.deviceList();
        shadowOf(devices).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ConfigurableDeviceActivity.class.getName(), intent.getComponent().getClassName());
        ConfigurableDeviceBasicInfo device = intent.getParcelableExtra(ConfigurableDeviceActivity.DEVICE_KEY);
        assertEquals(BleDeviceHarness.ADDRESS, device.getDeviceAddress());
        assertEquals(BleDeviceHarness.MODEL, device.getModel());
        assertEquals("device_config.xml", device.getDeviceConfigFileName());
    }
}
