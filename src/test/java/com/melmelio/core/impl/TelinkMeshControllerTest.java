package com.melmelio.core.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.Checksum;
import com.melmelio.meshradio.MeshRadio;
import com.melmelio.smart.control.SmartControlApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A mesh light driven through the controller DeviceManager gives for it, down to the radio
 * stand-in, and the rules of the OTA packets.
 */
@RunWith(RobolectricTestRunner.class)
public class TelinkMeshControllerTest {

    private static final String ADDRESS = "A4:C1:38:00:00:01";

    @Before
    public void setUp() {
        MeshHome.setUp();
    }

    @After
    public void tearDown() {
        MeshHome.tearDown();
    }

    @Test
    public void lightPowerBrightnessAndColourAreWrittenAndReadBackAsTheDeviceState() {
        Device light = MeshHome.add(ADDRESS, "ESMLm-c9", 1);
        DeviceController controller = DeviceManager.getInstance().getController(light, false);
        assertTrue(controller instanceof MeshController);
        MeshHome.Events events = new MeshHome.Events();
        controller.registerDeviceListener(events);
        final List<Intent> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(MeshHome.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(DeviceManager.KEY_POWER_STATE)) {
                    states.add(intent);
                }
            }
        }, new IntentFilter(SmartControlApplication.class.getName()));

        controller.connect();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.isConnected());
        assertEquals("connected", events.log.get(0));

        controller.write("power_state", 1);
        controller.write("white_brightness", 50);
        controller.write("color", 0xFF102030);
        controller.write("color_brightness", 80);
        ShadowLooper.idleMainLooper();
        MeshRadio.Node node = MeshRadio.getInstance().getNode(ADDRESS);
        assertEquals(1, node.power);
        assertEquals(64, node.whiteBrightness);
        assertEquals(82, node.colorBrightness);
        assertEquals(1, node.lightMode);
        assertTrue(events.log.contains("write color_brightness"));

        for (String property : new String[]{"power_state", "white_brightness", "color", "color_brightness", "light_mode"}) {
            controller.read(property);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.read("power_state"));
        assertEquals(50, events.read("white_brightness"));
        assertEquals(0xFF102030, events.read("color"));
        assertEquals(80, events.read("color_brightness"));
        assertEquals(1, events.read("light_mode"));
        assertArrayEquals(new Object[]{80}, controller.getValues("color_brightness"));

        // The node's reports become the device's state in DeviceManager's broadcasts.
        Intent state = states.get(states.size() - 1);
        Device reported = state.getParcelableExtra("DEVICE");
        assertEquals(light.uuid, reported.uuid);
        assertTrue(light.getLinkedByMesh());
        assertEquals(1, state.getIntExtra(DeviceManager.KEY_POWER_STATE, -1));
        assertEquals(50, state.getIntExtra(DeviceManager.KEY_WHITE_BRIGHTNESS, -1));
        assertEquals(80, state.getIntExtra(DeviceManager.KEY_COLOR_BRIGHTNESS, -1));
        assertEquals(0xFF102030, state.getIntExtra(DeviceManager.KEY_COLOR, 0));
        assertEquals(1, state.getIntExtra(DeviceManager.KEY_LIGHT_MODE, -1));

        controller.write("power_state", 0);
        controller.read("power_state");
        ShadowLooper.idleMainLooper();
        assertEquals(0, node.power);
        assertEquals(0, events.read("power_state"));
    }

    @Test
    public void refusedMeshLoginIsReportedAfterTheRetries() {
        Device light = MeshHome.add(ADDRESS, "ESMLm-c9", 1);
        // The node was reset to the factory network: it refuses the home credentials.
        MeshRadio.Node node = MeshRadio.getInstance().getNode(ADDRESS);
        node.meshName = MeshRadio.FACTORY_MESH_NAME;
        node.password = MeshRadio.FACTORY_MESH_PASSWORD;
        int failed = DeviceManager.getInstance().getFailedMeshConnectionAttemptsCount();
        DeviceController controller = DeviceManager.getInstance().getController(light, false);
        MeshHome.Events events = new MeshHome.Events();
        controller.registerDeviceListener(events);

        controller.connect();
        ShadowLooper.idleMainLooper();

        assertFalse(controller.isConnected());
        assertFalse(controller.isConnecting());
        assertEquals("[disconnected]", events.log.toString());
        assertEquals(-11, events.disconnectStatus[0]);
        // Every try is counted: the first one and the five retries.
        assertEquals(failed + 6, DeviceManager.getInstance().getFailedMeshConnectionAttemptsCount());
        assertEquals(MeshHome.NAME, ((TelinkMeshController) controller).getMeshName());

        // Nothing reaches a node the phone is not logged in to.
        controller.write("power_state", 1);
        ShadowLooper.idleMainLooper();
        assertEquals(0, node.power);
    }

    @Test
    public void otaPacketsCarryTheirIndexLowFirstAndAModbusCrcLowFirst() {
        assertEquals(0x4B37, ByteUtils.crc16("123456789\0\0".getBytes(StandardCharsets.US_ASCII)));

        byte[] packet = new byte[20];
        for (int i = 0; i < 16; i++) {
            packet[2 + i] = (byte) i;
        }
        int crc = ByteUtils.crc16(packet);
        assertEquals(0xF37B, crc);
        ByteUtils.fillCrc(packet, crc);
        assertEquals((byte) 0x7B, packet[18]);
        assertEquals((byte) 0xF3, packet[19]);
        // The CRC slot itself is not covered.
        assertEquals(crc, ByteUtils.crc16(packet));

        byte[] check = {0x3F, 0x00, (byte) 0xFF, (byte) 0xFF};
        assertEquals(0x4010, ByteUtils.crc16(check));

        // The framed socket packets use another CRC-16.
        byte[] text = "x123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals((short) 0x29B1, Checksum.crc16(text, (short) 1, (short) 9));
    }

    @Test
    public void aLightReachedThroughTheEntryPointSharesItsConnection() throws InterruptedException {
        Device entry = MeshHome.add(ADDRESS, "ESMLm-c9", 1);
        Device other = MeshHome.add("A4:C1:38:00:00:02", "ESMLm-c9", 2);
        TelinkMeshController entryController = MeshHome.entryPoint(entry);
        assertTrue(entry.getLinkedByMesh());

        DeviceController controller = DeviceManager.getInstance().getController(other, false);
        assertNotNull(controller);
        assertFalse(controller == entryController);
        assertTrue(controller.isConnected());
        assertFalse(((TelinkMeshController) controller).isDirectConnection());
        assertSame(entryController, DeviceManager.getInstance().getController(entry, false));
        MeshHome.Events events = new MeshHome.Events();
        controller.registerDeviceListener(events);
        controller.write("power_state", 1);
        controller.read("power_state");
        ShadowLooper.idleMainLooper();

        assertEquals(1, MeshRadio.getInstance().getNode("A4:C1:38:00:00:02").power);
        assertEquals(0, MeshRadio.getInstance().getNode(ADDRESS).power);
        assertEquals(1, events.read("power_state"));
        assertTrue(other.getLinkedByMesh());
    }
}
