package com.melmelio.smart.control.pir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.MeshHome;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.PIRConfig;
import com.melmelio.meshradio.MeshRadio;
import com.melmelio.smart.control.DevicePIRControlActivity;
import com.melmelio.smart.control.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * J9: the settings of a mesh motion sensor, opened from the controllers list.
 */
@RunWith(RobolectricTestRunner.class)
public class PIRControlTest {

    private static final String LIGHT = "A4:C1:38:00:00:31";
    private static final String SENSOR = "A4:C1:38:00:00:32";

    @Before
    public void setUp() {
        MeshHome.setUp();
    }

    @After
    public void tearDown() {
        MeshHome.tearDown();
    }

    private static DevicePIRControlActivity open(Device sensor) {
        Intent intent = new Intent(MeshHome.context(), DevicePIRControlActivity.class)
                .putExtra(DevicePIRControlActivity.EXTRA_DEVICE, sensor);
        DevicePIRControlActivity activity = Robolectric.buildActivity(DevicePIRControlActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static PIRConfig settings(int nightLight, int motion, int threshold) {
        PIRConfig config = PIRConfig.getDefaultPIRConfig();
        config.nightLightEnabled = nightLight;
        config.motionSensorEnabled = motion;
        config.luminosityThreshold = threshold;
        config.motionSensorTimeout = 60;
        return config;
    }

    @Test
    public void switchingTheNightLightOnIsWrittenToTheSensor() throws InterruptedException {
        Device light = MeshHome.add(LIGHT, "ESMLm-c9", 1);
        Device sensor = MeshHome.add(SENSOR, "EPIRm", 3);
        MeshHome.entryPoint(light);
        assertTrue(sensor.isValid());
        // The sensor as installed: motion detection on, night light off. The screen connects to
        // the sensor itself; here its settings go through the mesh.
        DeviceController controller = DeviceManager.getInstance().getMeshController(sensor);
        controller.write("pir_settings", settings(0, 1, 40));
        ShadowLooper.idleMainLooper();

        DevicePIRControlActivity activity = open(sensor);
        PIRControlFragment fragment = (PIRControlFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertTrue(activity.getDeviceController().isConnected());
        assertNotNull(fragment.currentPIRConfig);
        assertFalse(fragment.nightlightModeActiveSwitch.isChecked());
        assertTrue(fragment.motionSensorModeActiveSwitch.isChecked());

        fragment.nightlightModeActiveSwitch.performClick();
        ShadowLooper.idleMainLooper();

        // Read back from the sensor: the night light is on, the rest kept.
        MeshHome.Events events = new MeshHome.Events();
        controller.registerDeviceListener(events);
        controller.read("pir_settings");
        ShadowLooper.idleMainLooper();
        PIRConfig stored = (PIRConfig) events.read("pir_settings");
        assertEquals(1, stored.nightLightEnabled);
        assertEquals(1, stored.motionSensorEnabled);
        assertEquals(40, stored.luminosityThreshold);
        assertEquals(60, stored.motionSensorTimeout);
        assertEquals(0, MeshRadio.getInstance().getNode(LIGHT).blobs.size());
    }

    @Test
    public void aSensorOutOfReachClosesTheScreen() {
        Device sensor = MeshHome.add(SENSOR, "EPIRm", 3);
        MeshRadio.getInstance().setOnline(SENSOR, false);

        DevicePIRControlActivity activity = open(sensor);

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.popup_connection_interrupted), ShadowToast.getTextOfLatestToast());
    }
}
