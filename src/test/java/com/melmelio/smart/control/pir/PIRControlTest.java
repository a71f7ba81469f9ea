package com.melmelio.smart.control.pir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melmelio.core.impl.MeshHome;
import com.melmelio.core.impl.Protocol;
import com.melmelio.core.model.Device;
import com.melmelio.meshradio.MeshRadio;
import com.melmelio.smart.control.DevicePIRControlActivity;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/**
 * J9: the settings of a mesh motion sensor of the home, opened as the controllers list opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class PIRControlTest {

    private static final String SENSOR = "A4:C1:38:00:00:32";

    @Before
    public void setUp() {
        MeshHome.setUp();
    }

    @After
    public void tearDown() {
        MeshHome.tearDown();
    }

    /**
     * The PIR settings, started by their intent: only the controllers page, which the cameras page
     * replaces in this build, opens them.
     */
    private static DevicePIRControlActivity open(Device sensor) {
        Intent intent = new Intent(MeshHome.context(), DevicePIRControlActivity.class)
                .putExtra(DevicePIRControlActivity.EXTRA_DEVICE, sensor);
        DevicePIRControlActivity activity = Robolectric.buildActivity(DevicePIRControlActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void switchingTheNightLightOnIsWrittenToTheSensor() throws Exception {
        LocalHome.room("Hall", 2);
        MeshHome.bridgePlug("Hall");
        MeshRadio.Node node = MeshHome.device("EPIRm", "Hall sensor", "Hall", SENSOR, 3);
        MeshHome.home(SENSOR);
        Device sensor = MeshHome.device(SENSOR);

        // The sensor as it leaves the factory: motion detection on, night light off. The screen
        // connects to the sensor itself.
        DevicePIRControlActivity activity = open(sensor);
        PIRControlFragment fragment = (PIRControlFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertTrue(activity.getDeviceController().isConnected());
        assertNotNull(fragment.currentPIRConfig);
        assertFalse(fragment.nightlightModeActiveSwitch.isChecked());
        assertTrue(fragment.motionSensorModeActiveSwitch.isChecked());

        fragment.nightlightModeActiveSwitch.performClick();
        ShadowLooper.idleMainLooper();

        // The sensor keeps it: the night light on, the rest as it was.
        JSONObject stored = new JSONObject(new String(node.blobs.get(Protocol.KEY_PIR_SETTINGS).get(0), StandardCharsets.UTF_8));
        assertEquals(1, stored.getInt("nightLightEnabled"));
        assertEquals(1, stored.getInt("motionSensorEnabled"));
        assertEquals(50, stored.getInt("luminosityThreshold"));
        assertEquals(60, stored.getInt("motionSensorTimeout"));
    }

    @Test
    public void aSensorOutOfReachClosesTheScreen() throws InterruptedException {
        LocalHome.room("Hall", 2);
        MeshHome.bridgePlug("Hall");
        MeshHome.device("EPIRm", "Hall sensor", "Hall", SENSOR, 3);
        MeshHome.home(SENSOR);
        MeshRadio.getInstance().setOnline(SENSOR, false);
        ShadowLooper.idleMainLooper();

        DevicePIRControlActivity activity = open(MeshHome.device(SENSOR));

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.popup_connection_interrupted), ShadowToast.getTextOfLatestToast());
    }
}
