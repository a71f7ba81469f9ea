/*
 * Checks two gateway-manager behaviours on a home that the test base provisions. Each test
 * registers a device with GatewareHome.provision, builds the home with home(), acts, and then
 * calls idle() so the queued gateway work has finished before the asserts. The first test keeps a
 * typed device handle across unprovisioning and shows that a later request on it fails. The second
 * test writes a calibration command through the controller the DeviceManager gives a calibrated
 * shutter, and shows that the resource's state stays unchanged.
 */
package com.melmelio.gateware;

import static com.melmelio.smart.control.GatewareHome.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.GatewareControllable;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.ActuatorRollingShutter;
import com.melmelio.core.model.devices.AirWifiPlugFR;
import com.melmelio.gateware.resource.device.IActuatorDevice;
import com.melmelio.jawGateware.GWRequestResponse;
import com.melmelio.smart.control.GatewareHome;
import com.melmelio.smart.control.GatewareHome.Answer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The manager as the app's GatewareScanner starts it: a device that leaves the gateway is
 * dropped, and a request to it ends in the caller's onError; the rules the typed resources carry,
 * through the controller the app gives a device.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewareManagerTest extends GatewareHome.JobTest {

    @Test
    public void putOnTheSwitchOfAnUnprovisionedDeviceEndsInOnError() throws Exception {
        String id = GatewareHome.newDeviceId("L4HActuator");
        String plug = GatewareHome.provision(id, AirWifiPlugFR.MODEL_NAME, "Plug", "Hall");
        home();
        // The handle is taken before unprovisioning, so the power-on below goes to a device the
        // manager no longer lists.
        IActuatorDevice gatewareDevice = (IActuatorDevice) mManager.getDeviceByReference("/v1/devices/" + id);
        Answer unprovision = new Answer();
        mManager.unprovisionDevice(id, unprovision);
        // Runs the queued unprovision so the manager lookup and the DeviceManager record below see
        // its outcome.
        idle();
        assertNull(mManager.getDeviceByReference("/v1/devices/" + id));
        // The app-side device record for the plug is still found by its uuid; only its
        // gateway-scan link is cleared.
        assertFalse(DeviceManager.getInstance().getDeviceByUUID(plug).getIsLinkedByGatewareScan());

        Answer put = new Answer();
        gatewareDevice.powerOn(put);
        idle();

        // Answer holds either a result or an error code; a null result together with
        // RESULT_NOT_FOUND shows the call took the onError path.
        assertNull(put.result);
        assertEquals(GWRequestResponse.RESULT_NOT_FOUND, put.errorCode);
    }

    @Test
    public void calibrationDownIsRefusedUntilTheCalibrationIsReset() throws Exception {
        String id = GatewareHome.newDeviceId("L4HActuator");
        // calibrated
        String uuid = GatewareHome.provision(id, ActuatorRollingShutter.MODEL_NAME, "Shutter", "Hall", new JSONObject()
                .put("calibration", new JSONObject().put("state", 0).put("reset", false).put("downTime", 12000).put("upTime", 11000)));
        home();
        Device device = DeviceManager.getInstance().getDeviceByUUID(uuid);
        // The controller is reached the way the app reaches it: DeviceManager's controller for the
        // stored device, cast to GatewareControllable.
        GatewareController shutter = ((GatewareControllable) DeviceManager.getInstance().getController(device, false)).getGatewareController();

        shutter.write("start_calibration_down");
        idle();

        // No value is stored for the refused command, and the calibration state is still the 0 it
        // was provisioned with.
        assertNull(shutter.getValues("start_calibration_down"));
        assertEquals(0, GatewareHome.resource(mManager, id, "calibration").getInt("state"));
    }
}
