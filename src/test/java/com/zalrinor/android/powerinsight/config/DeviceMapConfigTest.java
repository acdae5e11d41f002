/*
 * Loads device maps from XML strings, checks how a device model picks its UI config file, and
 * checks that unparsable XML yields no map.
 */
package com.zalrinor.android.powerinsight.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceMapConfigTest {
    private static DeviceMapConfig load(String xml) {
        return DeviceMapConfig.loadConfig(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void picksTheUiConfigByModelPrefix() {
        // The first entry's tag is written DeviceMap and still matches. The entry with an empty
        // model is never chosen, since OTHER-1K gets no file.
        DeviceMapConfig map = load("<devicemaps><DeviceMap devicemodel=\"PIBLE\" deviceconfigfile=\"ui_ble.xml\"/>"
                + "<devicemap devicemodel=\"PIWIFI\" deviceconfigfile=\"ui_wifi.xml\"/>"
                + "<devicemap devicemodel=\"\" deviceconfigfile=\"skipped.xml\"/></devicemaps>");
        // A model matches an entry whose model is its prefix: PIBLE-3K starts with PIBLE.
        assertEquals("ui_ble.xml", map.getUIConfigFileName("PIBLE-3K"));
        assertEquals("ui_wifi.xml", map.getUIConfigFileName("PIWIFI-5K"));
        assertNull(map.getUIConfigFileName("OTHER-1K"));
        // A null model gives null, not an exception.
        assertNull(map.getUIConfigFileName(null));
    }

    @Test
    public void malformedXmlGivesNoMap() {
        assertNull(load("<devicemaps><devicemap devicemodel=\"PIBLE\""));
    }
}
