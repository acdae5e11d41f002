package com.zalrinor.android.powerinsight.configurable.ui.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.configurable.ui.ConfigurableDeviceListActivityCombined;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import device.LooperPump;
import device.ModbusRegisterStore;
import device.StandInBluetoothGatt;

/**
 * One BLE device (the stand-ins of stubs/device) that the app finds, lists and opens, with the
 * app's own scan and view services running. The test class needs
 * {@code @Config(shadows = StandInBluetoothGatt.class)}.
 * <ul>
 * <li>{@link #store} holds the device's registers, filled to match assets/device_config.xml;
 * change them before the scan or at any time after.</li>
 * <li>{@link #openList()} opens the list screen as login hands it to a level-2 user (no Dat),
 * which scans in onResume, and waits until the scan has finished.</li>
 * <li>{@link #openDevicePage()} also taps the device's row, starts the device page with the
 * intent the list sent and waits until it is connected and shows the device's values.</li>
 * <li>{@link #launch} starts a screen the page asked for, e.g. its data or settings screen.</li>
 * <li>{@link #start} does the same as Android does it: the screen on top pauses and stops.</li>
 * <li>{@link #pumpUntil} lets the looper and SystemClock run alongside real time.</li>
 * </ul>
 * Robolectric binds no app service by itself; the rule turns on its real service binding
 * (robolectric.bindRealServices) for the test, so bindService creates the app's
 * ConfigurableDeviceScanService and ConfigurableDeviceViewService and the last unbind destroys
 * them. After the test every activity started here is destroyed, which unbinds them.
 * Spinners select as on a device (robolectric.useRealSpinnerSelection): the listener hears of a
 * new selection later, from layout, rather than at once on every setSelection, which would loop
 * in the energy screen, whose listener sets the selection again.
 */
public class BleDeviceHarness extends ExternalResource {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final int RSSI = -55;
    public static final String MODEL = "PIBLE-3K";
    public static final String SERIAL = "SN20251217";
    public static final String LOCATION = "Roof east";
    /** Within ui_config.xml's devicemodel range 0..99999. */
    public static final String SOFT_VERSION = "10203";
    public static final String PASSWORD = "123456";

    private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";
    private static final String REAL_SPINNER_SELECTION = "robolectric.useRealSpinnerSelection";
    private static final long TIMEOUT_MILLIS = 20000;

    /** The device's registers (addresses of assets/device_config.xml). */
    public final ModbusRegisterStore store = new ModbusRegisterStore();

    private final List<ActivityController<?>> mControllers = new ArrayList<>();
    private ActivityController<ConfigurableDeviceListActivityCombined> mList;

    public BleDeviceHarness() {
        // model at both model addresses, soft version and serial number as ASCII
        store.setAscii(65000, 20, MODEL).setAscii(8000, 6, MODEL)
                .setAscii(8011, 5, SOFT_VERSION).setAscii(8016, 10, SERIAL)
                .setUnicode(2350, 32, LOCATION)
                // run status: on bit set (running)
                .set(2030, 0x0001, 0, 0)
                // one alarm (record_v2): id 1 (fan fault), 2025-12-23 08:30:05, raised
                .set(2100, 1, 0x0C19, 0x7917, 5)
                // live values 100..112: 380.5 V, 8.12 A, phase currents 10.1/9.9/10.0 A,
                // power 3.000 kW, day energy 12.5 kWh, 50.00 Hz, -5.2 degrees, work mode 1,
                // max power 5
                .set(100, 3805, 812, 101, 99, 100, 0, 3000, 0, 125, 5000, -52, 1, 5)
                // power curve: 5-minute interval, 12 points at most, 3 so far, from
                // 2025-12-17 06:00: 1.000, 2.000, 1.500 kW
                .set(3000, 5, 12, 3, 0x6722, 0x6000, 1000, 2000, 1500)
                // energy: date 2025-12-17, 2 months, 1 year, version 1
                .set(6000, 0x8E19, 2, 1, 0, 1)
                .setMonthEnergy(2025, 12, 100, 120, 90)
                .setMonthEnergy(2025, 11, 80, 85)
                .setYearEnergy(2025, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 650, 540)
                // structured data: 70 words in e2 from 0x100, 70 records, write index 5, "V1.00"
                .set(7000, 0, 0x0100, 70, 70, 5).setAscii(7005, 5, "V1.00")
                .setPassword(PASSWORD)
                // turn on / turn off need the password first
                .setCommandAddrs(5000, 5001);
        int[] structured = new int[70];
        for (int i = 0; i < structured.length; i++) {
            structured[i] = 0x1000 + i;
        }
        store.setStructuredData(0, 0x0100, structured);
    }

    @Override
    protected void before() {
        System.setProperty(BIND_REAL_SERVICES, "true");
        System.setProperty(REAL_SPINNER_SELECTION, "true");
    }

    @Override
    protected void after() {
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            mControllers.get(i).close();
        }
        // the last unbind posts the services' onDestroy, which stops their workers
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty(BIND_REAL_SERVICES);
        System.clearProperty(REAL_SPINNER_SELECTION);
    }


    /** Idles the main looper alongside real time until done holds; fails after 20 s. */
    public void pumpUntil(BooleanSupplier done) {
        try {
            if (!LooperPump.pumpUntil(done, TIMEOUT_MILLIS)) {
                throw new AssertionError("timed out");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The list screen after a scan that finds the stand-in device. */
    public ConfigurableDeviceListActivityCombined openList() {
        StandInBluetoothGatt.addDevice(ADDRESS, store, RSSI);
        return scan();
    }

    /** The list screen after a scan that finds no device. */
    public ConfigurableDeviceListActivityCombined openListWithoutDevice() {
        return scan();
    }

    private ConfigurableDeviceListActivityCombined scan() {
        mList = Robolectric.buildActivity(ConfigurableDeviceListActivityCombined.class, new Intent());
        mControllers.add(mList);
        ConfigurableDeviceListActivityCombined list = mList.setup().get();
        // The scan service starts the LE scan as soon as it is created; nothing happens in the
        // 6 s scan window after that, so the clock jumps over it.
        pumpUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        // the list shows the search button again once the scan has finished
        View search = list.findViewById(R.id.activity_device_list_button_search);
        pumpUntil(() -> search.getVisibility() == View.VISIBLE);
        return list;
    }

    /** The list screen's device list. */
    public ListView deviceList() {
        return (ListView) mList.get().findViewById(R.id.activity_device_list_listview_1);
    }

    /**
     * Scans, taps the stand-in device's row and starts the device page it asked for, then waits
     * until the page is connected and shows the device's values.
     */
    public ConfigurableDeviceActivity openDevicePage() {
        ConfigurableDeviceListActivityCombined list = openList();
        ListView devices = deviceList();
        shadowOf(devices).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        mList.pause();
        ConfigurableDeviceActivity activity = launch(ConfigurableDeviceActivity.class, intent);
        mList.stop();
        TextView connection = (TextView) activity.findViewById(R.id.activity_device_textview_connection_status);
        TextView serial = (TextView) activity.findViewById(R.id.activity_device_textview_serialnumber);
        String connected = activity.getString(R.string.devicepage_connection_status_connected);
        pumpUntil(() -> connected.contentEquals(connection.getText()) && SERIAL.contentEquals(serial.getText())
                && texts(activity.getWindow().getDecorView()).contains("380.5 V"));
        return activity;
    }

    /**
     * Creates, starts and resumes the activity an app screen asked for with intent (e.g. taken
     * with shadowOf(activity).getNextStartedActivity()); it is destroyed after the test.
     */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        mControllers.add(controller);
        return controller.setup().get();
    }

    /**
     * launch() as Android starts a screen from the one on top: that one pauses first and stops
     * once the new one is up.
     */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<?> top = mControllers.get(mControllers.size() - 1);
        top.pause();
        T activity = launch(type, intent);
        top.stop();
        return activity;
    }

    /**
     * Taps the options menu item titled item in the menu as the framework builds it, then the
     * entry titled entry in the sub-menu that the item's action provider fills.
     */
    public static void clickSubMenuItem(Activity activity, String item, String entry) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem top = findItem(menu, item);
        menu.performItemAction(top, 0);
        MenuBuilder subMenu = (MenuBuilder) top.getSubMenu();
        subMenu.performItemAction(findItem(subMenu, entry), 0);
    }

    private static MenuItem findItem(MenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Waits until activity shows the dialog fragment tagged tag, and returns its dialog. */
    public Dialog awaitDialog(FragmentActivity activity, String tag) {
        Dialog[] dialog = new Dialog[1];
        pumpUntil(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            dialog[0] = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            return dialog[0] != null && dialog[0].isShowing();
        });
        return dialog[0];
    }

    /** The file named by the latest toast, "Saved to PATH" (devicepovercurvepage_save_ok). */
    public static File savedFile(Context context) {
        String saved = context.getString(R.string.devicepovercurvepage_save_ok, "");
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast == null || !toast.startsWith(saved)) {
            throw new AssertionError("no saved file: " + toast);
        }
        return new File(toast.substring(saved.length()));
    }

    /** The text of file, which is deleted. */
    public static String takeText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        } finally {
            file.delete();
        }
    }

    /** The texts of all TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
