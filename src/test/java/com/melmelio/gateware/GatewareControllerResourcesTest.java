package com.melmelio.gateware;

import static com.melmelio.gateware.AppGateware.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.ActuatorRollingShutter;
import com.melmelio.core.model.devices.ActuatorWallSwitch;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.model.devices.ThermostatPlugFR;
import com.melmelio.core.model.schedules.ThermoSchedule;
import com.melmelio.gateware.AppGateware.AppScanner;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules the typed resources carry, through GatewareController as the app drives it: write and
 * read of the app's properties on devices provisioned in the gateware.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GatewareControllerResourcesTest {

    private AppScanner mScanner;
    private GatewareManager mManager;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        SingletonApplication.INSTANCE.init(app);
        DeviceDescriptor.initDescriptorMap();
        mScanner = AppGateware.startScanner(app);
        mManager = mScanner.getGatewareManager();
    }

    /**
     * Provisions a device of the kind and gives it to a controller of the app's model.
     */
    private GatewareController controller(String kind, String modelName) throws Exception {
        String id = AppGateware.newDeviceId(kind);
        AppGateware.provision(mManager, id);
        IGWDevice gatewareDevice = mScanner.scannedDevice(id);
        assertNotNull(id + " scanned", gatewareDevice);
        GatewareController controller = new GatewareController(new Device(id, kind, modelName));
        controller.setGatewareDevice(gatewareDevice);
        return controller;
    }

    /** What a device reports by itself, put into the gateware under the device. */
    private void deviceReports(GatewareController controller, String resource, String state) {
        mManager.sendRequest("PUT", controller.getGatewareDevice().getReference() + "/" + resource, state, null);
        idle();
    }

    private Object read(GatewareController controller, String property) {
        controller.read(property);
        idle();
        Object[] values = controller.getValues(property);
        return values != null ? values[0] : null;
    }

    @Test
    public void switchValueGivenAsNumberReadsAsPowerStateAndPowerStateIsWrittenAsBoolean() throws Exception {
        GatewareController plug = controller("Actuator", ActuatorWallSwitch.MODEL_NAME);

        deviceReports(plug, "switch", "{\"value\": 1}");
        assertEquals(1, read(plug, "power_state"));

        plug.write("power_state", 0);
        idle();
        Object stored = mManager.getDeviceByReference(plug.getGatewareDevice().getReference()).getMessage()
                .getJSONArray("links").getJSONObject(0).get("value");
        assertEquals(Boolean.FALSE, stored);
        assertEquals(0, read(plug, "power_state"));
    }

    @Test
    public void thermostatTemperatureIsSentOnTheDeviceStepWithinItsRange() throws Exception {
        GatewareController thermostat = controller("Thermostat", ThermostatPlugFR.MODEL_NAME);

        thermostat.write("thermostat_temperature", 21.3);
        idle();

        assertEquals(21.3, thermostat.getValues("thermostat_temperature")[0]);
        assertEquals(21.5, read(thermostat, "thermostat_temperature"));
        JSONObject info = new JSONObject((String) read(thermostat, "thermostat_info_desired_temperature"));
        assertEquals(21.5, info.getDouble("temperature"), 0);
        assertEquals(5, info.getDouble("min"), 0);
        assertEquals(35, info.getDouble("max"), 0);
        assertEquals(19.5, read(thermostat, "thermostat_measured_temperature"));

        thermostat.write("thermostat_temperature", 40.0);
        idle();
        assertEquals(35.0, read(thermostat, "thermostat_temperature"));
    }

    @Test
    public void calibrationGoesResetDownUpAndEndsCalibrated() throws Exception {
        GatewareController shutter = controller("Shutter", ActuatorRollingShutter.MODEL_NAME);

        shutter.write("calibration_reset");
        idle();
        assertNotNull(shutter.getValues("calibration_reset"));
        assertEquals(-1, read(shutter, "calibration_state"));
        assertEquals(true, read(shutter, "calibration_reset"));

        shutter.write("start_calibration_down");
        idle();
        assertNotNull(shutter.getValues("start_calibration_down"));
        assertEquals(-2, read(shutter, "calibration_state"));

        // the shutter timed its down travel and goes on with the up travel
        deviceReports(shutter, "calibration", "{\"state\": 1, \"downTime\": 12345}");
        assertEquals(1, read(shutter, "calibration_state"));
        assertEquals(12345, read(shutter, "calibration_down_time"));

        // the up travel timed: calibration done
        deviceReports(shutter, "calibration", "{\"state\": 0, \"upTime\": 11000, \"reset\": false}");
        assertEquals(0, read(shutter, "calibration_state"));
        assertEquals(11000, read(shutter, "calibration_up_time"));
        assertEquals(false, read(shutter, "calibration_reset"));
    }

    @Test
    public void calibrationDownIsRefusedUntilTheCalibrationIsReset() throws Exception {
        GatewareController shutter = controller("Shutter", ActuatorRollingShutter.MODEL_NAME);
        deviceReports(shutter, "calibration", "{\"state\": 0, \"reset\": false, \"downTime\": 12000, \"upTime\": 11000}");

        shutter.write("start_calibration_down");
        idle();

        assertNull(shutter.getValues("start_calibration_down"));
        assertEquals(0, read(shutter, "calibration_state"));
        assertEquals(12000, read(shutter, "calibration_down_time"));
    }

    @Test
    public void weekProgramWrittenIsReadBack() throws Exception {
        GatewareController thermostat = controller("Thermostat", ThermostatPlugFR.MODEL_NAME);
        assertNull(read(thermostat, "thermostat_schedule"));
        JSONArray days = new JSONArray();
        for (int day = 0; day < 7; day++) {
            days.put(new JSONArray()
                    .put(new JSONObject().put("h", 6).put("v", 20.5))
                    .put(new JSONObject().put("h", 22 - day).put("v", 17.0)));
        }
        ThermoSchedule written = ThermoSchedule.getInstanceFromJSON(new JSONObject().put("days", days));

        thermostat.write("thermostat_schedule", written);
        idle();

        ThermoSchedule readBack = (ThermoSchedule) read(thermostat, "thermostat_schedule");
        assertNotNull(readBack);
        assertEquals(written.encodeDescriptionAsJSON().toString(), readBack.encodeDescriptionAsJSON().toString());
        assertEquals(16, readBack.getProgram(6, 1).getHour());
    }
}
