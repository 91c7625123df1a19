package com.pelvitec.Z7.service.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.pelvitec.Z7.service.DebugConfigFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/**
 * Server settings come from the brand store with the debug file (named by the DebugUri meta-data)
 * layered on top; a relay host in the debug file turns service discovery off.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Uri props(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return Uri.fromFile(f);
    }

    @Test
    public void debugFileOverridesBrandSettingsAndDisablesDiscovery() throws Exception {
        Uri brand = props("brand.properties", "relay_address=relay.brand.invalid\nrelay_port=7000\n");
        Uri debug = props("debug.properties", "relay_address=127.0.0.1\n");

        ServerConfigImpl plain = new ServerConfigImpl(DebugConfigFactory.create(brand), DebugConfigFactory.create(null));
        assertEquals("relay.brand.invalid:7000", plain.getRelayEndpoint());
        assertTrue(plain.isGsdEnabled());

        ServerConfigImpl debugged = new ServerConfigImpl(DebugConfigFactory.create(brand), DebugConfigFactory.create(debug));
        assertEquals("127.0.0.1", debugged.getRelayAddress());
        assertEquals(7000, debugged.getRelayPort());
        assertFalse(debugged.isGsdEnabled());
    }
}
