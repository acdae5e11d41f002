package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import static com.zalrinor.android.powerinsight.configurable.ui.ble.ConfigurableDeviceParamActivityTest.enter;
import static com.zalrinor.android.powerinsight.configurable.ui.ble.ConfigurableDeviceParamActivityTest.mark;
import static com.zalrinor.android.powerinsight.configurable.ui.ble.ConfigurableDeviceParamActivityTest.row;
import static device.LooperPump.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceViewService;
import com.zalrinor.android.powerinsight.device.WifiDevice;
import com.zalrinor.android.powerinsight.util.PublicClass;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import device.ModbusRegisterStore;
import device.WifiDeviceStandIn;

/** J21: the settings of a Wi-Fi device are saved to the device. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurableWifiDeviceParamActivityTest {
    private static final String SSID = "PIWIFI-5K-001";

    @Test
    public void editsAreSavedToTheWifiDevice() throws Exception {
        ModbusRegisterStore store = new ModbusRegisterStore().set(4000, 50, 1).setAscii(4002, 8, "Roof");
        Application app = RuntimeEnvironment.getApplication();
        // The phone is on the device's hotspot, whose DHCP server (the device) is this machine.
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(SSID);
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.serverAddress = 0x0100007F;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
        Intent joined = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));

        try (WifiDeviceStandIn device = new WifiDeviceStandIn(store)) {
            // The device page has started the view service and views the device.
            ServiceController<ConfigurableWifiDeviceViewService> service =
                    Robolectric.buildService(ConfigurableWifiDeviceViewService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, ConfigurableWifiDeviceViewService.class), service.get().onBind(null));
            ConfigurableWifiDeviceBasicInfo info = new ConfigurableWifiDeviceBasicInfo("AA:BB:CC:DD:EE:FF",
                    "PIWIFI-5K", "SN2", "", 0, -50, "10203", "fpu_thumb", "device_config.xml",
                    String.valueOf(PublicClass.SECID_PSK), SSID, null, null, null, null);
            WifiDevice wifiDevice = service.get().viewDevice(info);

            Intent intent = new Intent(app, ConfigurableWifiDeviceParamActivity.class)
                    .putExtra(ConfigurableWifiDeviceParamActivity.ARG_DEVICE_KEY, info)
                    .putExtra(ConfigurableWifiDeviceParamActivity.ARG_FUN_ID_KEY, "fun_settings")
                    .putExtra(ConfigurableWifiDeviceParamActivity.ARG_FUN_NM_RES_ID_KEY, 0);
            ActivityController<ConfigurableWifiDeviceParamActivity> controller =
                    Robolectric.buildActivity(ConfigurableWifiDeviceParamActivity.class, intent).setup();
            ConfigurableWifiDeviceParamActivity activity = controller.get();
            ListView list = activity.findViewById(R.id.activity_device_param_listview);
            // The system reports the joined network until the device takes it as its own.
            assertTrue(pumpUntil(() -> {
                if (wifiDevice.getConnectState() != WifiDevice.CONNECT_STATE_CONNECTED) {
                    app.sendBroadcast(joined);
                }
                return list.getAdapter() != null && "Roof".equals(row(list, 2));
            }, 30000));

            enter(list, 0, "80");
            enter(list, 2, "Roof-East-7");
            shadowOf(activity).clickMenuItem(R.id.deviceparampage_menu_save);
            assertTrue(pumpUntil(() -> store.get(4000) == 80 && mark(list, 0) == R.drawable.unedited_param_mark, 10000));
            assertEquals("Roof-East-7", store.getAscii(4002, 8));

            controller.pause().stop().destroy();
            service.destroy();
        }
    }
}
