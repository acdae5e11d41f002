/*
 * Loads the config files bundled in assets the way the app chains them. The device map names a UI
 * config for a model, the UI config names a device config by version, and the device config is
 * filtered by a permission group. Resource names in the configs (titles, units, options, photos)
 * are checked with getIdentifier, which returns 0 for an unknown name. The second test loads the
 * same device config for two groups and compares what each may reach.
 */
package com.zalrinor.android.powerinsight.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.zalrinor.android.powerinsight.configurable.DeviceModelParam;
import com.zalrinor.android.powerinsight.configurable.LabelViewParam;
import com.zalrinor.android.powerinsight.configurable.MenuParam;
import com.zalrinor.android.powerinsight.configurable.PageParam;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The configs in assets/ load through the app's loaders, and every name they give is a resource. */
@RunWith(RobolectricTestRunner.class)
public class ShippedConfigTest {
    /**
     * Permission values passed to Config.loadConfig for the general and engineer groups.
     */
    private static final int GENERAL = 1;
    private static final int ENGINEER = 16;
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    /**
     * Takes the device config of the last device model whose versions include 10203, because later
     * matches overwrite earlier ones; the same file is loaded whatever the permission.
     */
    private Config loadDeviceConfig(int permission) throws IOException {
        UIConfig ui = UIConfig.loadConfig(context.getAssets().open("ui_config.xml"));
        String file = null;
        for (DeviceModelParam m : ui.getDeviceModelParams())
            if (m.versionContains(10203))
                file = m.getDeviceConfigFileName();
        return Config.loadConfig(context.getAssets().open(file), permission);
    }

    private void assertString(String name) {
        // getIdentifier returns 0 when no string resource has that name, and the failure message
        // names it.
        assertNotEquals("string " + name, 0, res.getIdentifier(name, "string", context.getPackageName()));
    }

    @Test
    public void bothModelsReachTheirConfigsAndEveryNameIsAResource() throws IOException {
        DeviceMapConfig map = DeviceMapConfig.loadConfig(context.getAssets().open("DEVICE_MAP_CONFIG.xml"));
        // Each model must map to a UI config that loads and to a drawable photo: its own thumbnail
        // when the thumb map lists it, the default photo otherwise.
        for (String model : Arrays.asList("PIBLE-3K", "PIWIFI-5K")) {
            UIConfig ui = UIConfig.loadConfig(context.getAssets().open(map.getUIConfigFileName(model)));
            assertNotNull(model, ui);
            String photo = ui.getThumbMap().containsKey(model) ? ui.getThumbMap().get(model) : ui.getDefaultPhotoName();
            assertNotEquals(photo, 0, res.getIdentifier(photo, "drawable", context.getPackageName()));
        }

        UIConfig ui = UIConfig.loadConfig(context.getAssets().open("ui_config.xml"));
        Config config = loadDeviceConfig(GENERAL);
        assertNotNull(config);
        // The device page reads the header params through the UI config's tags.
        for (String tag : Arrays.asList("deviceModel", "serialNumber", "softVersion", "location", "runStatus", "alarmInformation"))
            assertTrue(tag, config.getParamConfig().containsKey(ui.getBaseParamNameIdMap().get(tag)));
        // Page titles, menu titles, and label titles and units must all be string resources.
        for (PageParam page : ui.getPageParams())
            assertString(page.getPageTitle());
        for (MenuParam menu : ui.getMenuParam())
            assertString(menu.getTitleResName());
        for (LabelViewParam label : ui.getLabelViewParams()) {
            assertString(label.getTitle());
            assertString(label.getUnitName());
        }
        // Readable, write-only and export functions get the same check: each referenced param
        // needs a name string, a unit string when it has a unit, and a string for every option of
        // a decimal map.
        for (List<Function> functions : Arrays.asList(config.getReadableFunction(), config.getWriteonlyFunction(),
                config.getStructDataExportFunction())) {
            for (Function f : functions) {
                // Reserved functions are kept out of the menus and need no name.
                if (!f.getId().startsWith("rsvd_"))
                    assertString(f.getNameResName());
                for (String id : f.getRefParamList()) {
                    Param p = config.getParamConfig().get(id);
                    assertString(p.getNameResName());
                    if (p.getUnitResName() != null)
                        assertString(p.getUnitResName());
                    if (p instanceof DecimalMapParam)
                        for (String option : ((DecimalMapParam) p).getMap().values())
                            assertString(option);
                }
            }
        }
        // Each record type's name must be a string too; the record config is walked by position
        // with valueAt.
        for (int i = 0; i < config.getRecordConfig().size(); i++)
            assertString(config.getRecordConfig().valueAt(i).getNameResName());
    }

    @Test
    public void permissionFilterDropsWhatAGroupMayNotSee() throws IOException {
        // The same file is loaded for both groups, so any difference comes from the permission
        // filter alone.
        Config general = loadDeviceConfig(GENERAL);
        Config engineer = loadDeviceConfig(ENGINEER);

        // temperature is listed in fun_analog for the engineer group only.
        assertFalse(general.getFunction("fun_analog").getRefParamList().contains("temperature"));
        assertTrue(engineer.getFunction("fun_analog").getRefParamList().contains("temperature"));
        // Every job stays open to the general group.
        for (String id : Arrays.asList("rsvd_device_basic_data_fun", "fun_analog", "fun_settings", "fun_turn_on",
                "fun_turn_off", "rsvd_password_check_fun", "rsvd_energy_export_fun", "fun_export"))
            assertNotNull(id, general.getFunction(id));
        // The settings function lists the same params for both groups.
        assertEquals(engineer.getFunction("fun_settings").getRefParamList(), general.getFunction("fun_settings").getRefParamList());
        // The basic data function sees every param.
        assertEquals(7, general.getFunction("rsvd_device_basic_data_fun").getRefParamList().size());
    }
}
