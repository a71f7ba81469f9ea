package com.melmelio.gateware;

import static com.melmelio.smart.control.GatewareHome.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.GatewareControllable;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.ActuatorRollingShutter;
import com.melmelio.smart.control.GatewareHome;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the typed resources carry, through the controller the app gives a device of its
 * GatewareScanner.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewareControllerResourcesTest {

    private GatewareManager mManager;

    @Before
    public void setUp() throws Exception {
        GatewareHome.signIn();
        mManager = GatewareHome.startGatewareScan();
    }

    @After
    public void tearDown() throws Exception {
        GatewareHome.leave();
    }

    @Test
    public void calibrationDownIsRefusedUntilTheCalibrationIsReset() throws Exception {
        String id = GatewareHome.newDeviceId("L4HActuator");
        // calibrated
        Device device = GatewareHome.provision(mManager, id, ActuatorRollingShutter.MODEL_NAME, new JSONObject()
                .put("calibration", new JSONObject().put("state", 0).put("reset", false).put("downTime", 12000).put("upTime", 11000)));
        GatewareController shutter = ((GatewareControllable) DeviceManager.getInstance().getController(device, false)).getGatewareController();

        shutter.write("start_calibration_down");
        idle();

        assertNull(shutter.getValues("start_calibration_down"));
        assertEquals(0, GatewareHome.resource(mManager, id, "calibration").getInt("state"));
    }
}
