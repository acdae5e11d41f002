package com.zalrinor.android.powerinsight.configurable.ui.wifi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SubMenu;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;
import com.zalrinor.android.powerinsight.config.UIConfig;
import com.zalrinor.android.powerinsight.configurable.DeviceModelParam;
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.ConfigurableWifiDeviceViewService;
import com.zalrinor.android.powerinsight.device.WifiDevice;
import com.zalrinor.android.powerinsight.util.PublicClass;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import device.LooperPump;
import device.ModbusRegisterStore;
import device.WifiDeviceStandIn;

/**
 * One Wi-Fi device for one test: the phone is joined to the device's hotspot (WifiManager's
 * shadows give 127.0.0.1 for the phone and the DHCP server), the device stand-in answers from
 * {@link #store}, and the device page is opened as the list would open it, with the app's
 * ConfigurableWifiDeviceViewService really running. Everything is closed after the test, so
 * TCP 8899 and UDP 58899 are free for the next one.
 */
public class WifiDeviceRule extends ExternalResource {
    public static final String MODEL = "PIWIFI-5K", SERIAL = "WF5K000123", SOFT_VERSION = "10203",
            LOCATION = "Roof", SSID = "PIWIFI-5K_0123", BSSID = "ac:cf:23:00:01:23";
    private static final int LOOPBACK = 0x0100007F; // 127.0.0.1, first octet in the low byte
    private static final String REAL_SPINNER_SELECTION = "robolectric.useRealSpinnerSelection";

    /** The device's registers; set values before {@link #openDevicePage()}. */
    public final ModbusRegisterStore store = new ModbusRegisterStore()
            .setAscii(8000, 6, MODEL).setAscii(8011, 5, SOFT_VERSION).setAscii(8016, 10, SERIAL)
            .setUnicode(2350, 32, LOCATION);
    /** The device record the list would hand over, built from the shipped ui_config.xml. */
    public ConfigurableWifiDeviceBasicInfo info;

    private Application mApp;
    private WifiManager mWifiManager;
    private WifiDeviceStandIn mStandIn;
    private ServiceController<ConfigurableWifiDeviceViewService> mServiceController;
    private final List<ActivityController<?>> mActivities = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        // Spinner.setSelection calls onItemSelected as on a device
        System.setProperty(REAL_SPINNER_SELECTION, "true");
        mApp = RuntimeEnvironment.getApplication();
        mWifiManager = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(SSID);
        shadowOf(wifiInfo).setBSSID(BSSID);
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(mWifiManager).setConnectionInfo(wifiInfo);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.serverAddress = dhcpInfo.gateway = dhcpInfo.ipAddress = LOOPBACK;
        shadowOf(mWifiManager).setDhcpInfo(dhcpInfo);

        UIConfig ui = UIConfig.loadConfig(mApp.getAssets().open("ui_config.xml"));
        String deviceConfig = null;
        for (DeviceModelParam p : ui.getDeviceModelParams()) {
            if (p.versionContains(Long.parseLong(SOFT_VERSION))) deviceConfig = p.getDeviceConfigFileName();
        }
        info = new ConfigurableWifiDeviceBasicInfo(BSSID, MODEL, SERIAL, LOCATION, 2, -50, SOFT_VERSION,
                ui.getThumbMap().get(MODEL), deviceConfig, String.valueOf(PublicClass.SECID_PSK), SSID,
                ui.getLabelViewParams(), ui.getPageParams(), ui.getBaseParamNameIdMap(), ui.getMenuParam());
        mStandIn = new WifiDeviceStandIn(store);
    }

    /**
     * Opens the device page as the list does, delivers its startService intent to the real
     * service, joins the device's network when the app asks to (the OS's broadcast) and waits
     * until the socket is connected and the page's basic data has been read and shown.
     */
    public ConfigurableWifiDeviceActivity openDevicePage() {
        Intent intent = new Intent(mApp, ConfigurableWifiDeviceActivity.class)
                .putExtra(ConfigurableWifiDeviceActivity.DEVICE_KEY, info)
                .putExtra(ConfigurableWifiDeviceActivity.EXTRA_USER_PERMISSION, PublicClass.USER_PERMISSION_DEFAULT);
        ActivityController<ConfigurableWifiDeviceActivity> controller =
                Robolectric.buildActivity(ConfigurableWifiDeviceActivity.class, intent).create();
        mActivities.add(controller);
        Intent startIntent = shadowOf(mApp).getNextStartedService();
        mServiceController = Robolectric.buildService(ConfigurableWifiDeviceViewService.class, startIntent)
                .create().startCommand(0, 1);
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, ConfigurableWifiDeviceViewService.class),
                mServiceController.get().onBind(startIntent));
        ConfigurableWifiDeviceActivity page = controller.start().resume().visible().get();

        waitFor(() -> {
            WifiDevice dev = page.getDevice();
            if (dev == null) return false;
            if (dev.getConnectState() != WifiDevice.CONNECT_STATE_CONNECTED && joinRequested()) {
                sendNetworkConnected();
            }
            if (dev.isConnecting() || !dev.isSocketConnected()) return false;
            synchronized (dev.getDataLock()) {
                for (String id : dev.getConfig().getFunction("rsvd_device_basic_data_fun").getRefParamList()) {
                    if (dev.getConfig().getParamConfig().get(id).getOriginData() == null) return false;
                }
            }
            return true;
        });
        idleFor(1100); // the page's and its fragments' next refresh
        return page;
    }

    /** True once the app has asked WifiManager to join the device's network. */
    private boolean joinRequested() {
        for (WifiConfiguration c : mWifiManager.getConfiguredNetworks()) {
            if (("\"" + SSID + "\"").equals(c.SSID) && shadowOf(mWifiManager).isNetworkEnabled(c.networkId)) {
                return true;
            }
        }
        return false;
    }

    /** What the OS broadcasts once the phone has joined the device's hotspot. */
    private void sendNetworkConnected() {
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        mApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
    }

    /**
     * Starts an activity the app asked for (its intent), created, resumed and visible, as Android
     * does: the screen on top pauses first and stops once the new one is up.
     */
    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<?> top = mActivities.get(mActivities.size() - 1);
        top.pause();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        mActivities.add(controller);
        T activity = controller.setup().get();
        top.stop();
        return activity;
    }

    /**
     * Opens the options menu item itemId of activity, whose action provider fills a sub-menu, and
     * taps the entry titled entry (as a user picks a function from it).
     */
    public static void pickFromMenu(Activity activity, int itemId, String entry) {
        // the options menu as the window builds it
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        menu.performIdentifierAction(itemId, 0);
        SubMenu subMenu = menu.findItem(itemId).getSubMenu();
        for (int i = 0; i < subMenu.size(); i++) {
            if (entry.contentEquals(subMenu.getItem(i).getTitle())) {
                menu.performItemAction(subMenu.getItem(i), 0);
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    /** Lets the app, the stand-in and the fake clock run until done holds (20 s at most). */
    public static void waitFor(BooleanSupplier done) {
        try {
            assertTrue("timed out", LooperPump.pumpUntil(done, 20000));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets millis of fake and real time pass. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }


    @Override
    protected void after() {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            try {
                mActivities.get(i).pause().stop().destroy();
            } catch (Throwable ignored) {
                // already paused or stopped by the test
            }
        }
        if (mServiceController != null) {
            mServiceController.destroy();
        }
        mStandIn.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.clearProperty(REAL_SPINNER_SELECTION);
    }
}
