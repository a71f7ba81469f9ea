package com.melmelio.gateware;

import static com.melmelio.gateware.AppGateware.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melmelio.gateware.AppGateware.Answer;
import com.melmelio.gateware.AppGateware.AppScanner;
import com.melmelio.gateware.resource.device.IActuatorDevice;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.jawGateware.GWRequestResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The manager as the app starts it through GatewareScannerAbstract: provisioning of a device,
 * a change of one of its resources seen by the device listener, and the errors the callers get.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GatewareManagerTest {

    private AppScanner mScanner;
    private GatewareManager mManager;

    @Before
    public void setUp() {
        mScanner = AppGateware.startScanner(RuntimeEnvironment.getApplication());
        mManager = mScanner.getGatewareManager();
    }

    @Test
    public void provisionedDeviceIsScannedAndAPutOnItsSwitchReachesTheDeviceListener() throws Exception {
        String id = AppGateware.newDeviceId("Actuator");

        JSONObject done = AppGateware.provision(mManager, id);

        assertEquals("done", done.getString("action"));
        assertTrue(done.getJSONObject("parameters").getBoolean("success"));
        IActuatorDevice plug = (IActuatorDevice) mScanner.scannedDevice(id);
        assertNotNull("device scanned", plug);
        assertEquals(SwitchBinaryState.Off, plug.getPowerState());

        Answer put = new Answer();
        plug.powerOn(put);
        idle();

        assertNotNull(put.errorMessage, put.result);
        assertTrue("device listener told", mScanner.updated.contains(plug));
        assertEquals(SwitchBinaryState.On, plug.getPowerState());
    }

    @Test
    public void provisioningStepWithoutStartEndsInOnError() throws Exception {
        Answer wifi = new Answer();

        mManager.handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.WIFI_SET,
                new JSONObject().put("ssid", "home"), wifi);
        idle();

        assertNull(wifi.result);
        assertEquals(GWRequestResponse.RESULT_BAD_REQUEST, wifi.errorCode);
    }

    @Test
    public void putOnTheSwitchOfAnUnprovisionedDeviceEndsInOnError() throws Exception {
        String id = AppGateware.newDeviceId("Actuator");
        AppGateware.provision(mManager, id);
        IActuatorDevice plug = (IActuatorDevice) mScanner.scannedDevice(id);
        Answer unprovision = new Answer();
        mManager.unprovisionDevice(id, unprovision);
        idle();
        assertSame(plug, mScanner.removed.get(0));

        Answer put = new Answer();
        plug.powerOn(put);
        idle();

        assertNull(put.result);
        assertEquals(GWRequestResponse.RESULT_NOT_FOUND, put.errorCode);
    }
}
