package com.melmelio.smart.control.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.melmelio.core.impl.MeshHome;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.meshradio.MeshRadio;
import com.melmelio.smart.control.DevicesFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * J16: a mesh node's firmware update, from the update screen through MeshOTAService to the node.
 * The build bundles no mesh firmware (its firmware arrays are empty), so a bundled raw resource
 * stands for the image.
 */
@RunWith(RobolectricTestRunner.class)
public class MeshOTATest {

    private static final String ADDRESS = "A4:C1:38:00:00:41";
    private static final int IMAGE = R.raw.dingdong;

    @Before
    public void setUp() {
        MeshHome.setUp();
    }

    @After
    public void tearDown() {
        MeshHome.tearDown();
    }

    private static byte[] image() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = MeshHome.context().getResources().openRawResource(IMAGE)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The update screen as the device settings open it, started with the user's tap; returns it
     * with the update service it started running.
     */
    private static GenericOTAActivityBase startUpdate(Device device, int firmware) {
        Intent intent = GenericOTAFragmentBase.getMeshUpdate(MeshHome.context(), device);
        intent.putExtra(MeshOTAService.EXTRA_FILE_RES_ID, firmware);
        GenericOTAActivityBase activity = Robolectric.buildActivity(GenericOTAActivityBase.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.start_update).performClick());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MeshOTAService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(MeshOTAService.class, service).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        return activity;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String state(Activity activity) {
        return ((TextView) activity.findViewById(R.id.update_state)).getText().toString();
    }

    @Test
    public void theImageGoesToTheLightPacketByPacketAndTheScreenReportsCompletion() throws Exception {
        Device light = MeshHome.add(ADDRESS, "ESMLm-c9", 1);
        MeshHome.entryPoint(light);

        GenericOTAActivityBase activity = startUpdate(light, IMAGE);

        MeshRadio.Node node = MeshRadio.getInstance().getNode(ADDRESS);
        byte[] image = image();
        // 16 bytes a packet, the last one padded, then the check packet.
        assertEquals(image.length / 16 + 2, node.otaNext);
        assertNotNull(node.firmware);
        assertArrayEquals(image, Arrays.copyOf(node.firmware, image.length));
        assertEquals(activity.getString(R.string.firmware_update_completed), state(activity));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.firmware_update_completed), dialogMessage());
    }

    @Test
    public void aLightResetToTheFactoryRefusesTheLoginAndTheUpdateIsAborted() {
        Device light = MeshHome.add(ADDRESS, "ESMLm-c9", 1);
        MeshRadio.Node node = MeshRadio.getInstance().getNode(ADDRESS);
        node.meshName = MeshRadio.FACTORY_MESH_NAME;
        node.password = MeshRadio.FACTORY_MESH_PASSWORD;

        GenericOTAActivityBase activity = startUpdate(light, IMAGE);

        assertEquals(activity.getString(R.string.factory_reset), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.dfu_aborted), state(activity));
        assertEquals(activity.getString(R.string.firmware_update_aborted), dialogMessage());
        assertNull(node.firmware);
    }

    @Test
    public void withoutABundledImageTheUserIsSentBackToTheDeviceList() throws InterruptedException {
        Device light = MeshHome.add(ADDRESS, "ESMLm-c9", 1);
        MeshHome.entryPoint(light);

        startUpdate(light, -1);

        Intent next = shadowOf((Application) MeshHome.context()).getNextStartedActivity();
        assertEquals(SmartControlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(DevicesFragment.class.getName(), next.getStringExtra("fragment"));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, MeshRadio.getInstance().getNode(ADDRESS).otaNext);
    }

    @Test
    public void aPacketWithABadCrcIsRefusedAndTheImageNotTaken() throws InterruptedException {
        Device light = MeshHome.add(ADDRESS, "ESMLm-c9", 1);
        TelinkMeshController controller = MeshHome.entryPoint(light);
        MeshRadio.Node node = MeshRadio.getInstance().getNode(ADDRESS);
        byte[][] packets = new byte[3][];
        for (int i = 0; i < 2; i++) {
            packets[i] = new byte[20];
            packets[i][0] = (byte) i;
            Arrays.fill(packets[i], 2, 18, (byte) (0x10 + i));
            ByteUtils.fillCrc(packets[i], ByteUtils.crc16(packets[i]));
        }
        packets[2] = new byte[]{2, 0, (byte) 0xFF, (byte) 0xFF};
        ByteUtils.fillCrc(packets[2], ByteUtils.crc16(packets[2]));

        // One byte of the second packet changes on the way.
        packets[1][5] ^= 0x01;
        for (byte[] packet : packets) {
            controller.writeOta(packet);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(1, node.otaNext);
        assertNull(node.firmware);

        // Sent again intact, from the first packet, the image is taken.
        packets[1][5] ^= 0x01;
        for (byte[] packet : packets) {
            controller.writeOta(packet);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(3, node.otaNext);
        assertEquals(32, node.firmware.length);
        assertEquals(0x11, node.firmware[16]);
    }
}
